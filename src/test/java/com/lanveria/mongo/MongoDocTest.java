/*
 * Tests MongoDoc against its own collection per test on the in-memory server. It covers appends
 * that insert or update the stored document, array additions without duplicates, batched updates,
 * choosing an existing document and JSON output. The last test covers GetJson and InsertJson
 * failures.
 */
package com.lanveria.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanveria.json.get.GetJson;
import com.lanveria.json.insert.InsertJson;
import com.lanveria.utils.insert.InsertLocationException;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

class MongoDocTest extends StandInTest {

	/**
	 * Reads the stored copy with the doc's own search document; if that matches nothing, first()
	 * gives null and the caller's assertions fail on it.
	 */
	private static Document stored(MongoTote mongo, MongoDoc doc) {
		return mongo.find(doc.getSearchDocument()).first();
	}

	@Test
	void appendOnANewDocumentInsertsAndSetsTheField() {
		MongoTote mongo = tote("append");
		MongoDoc doc = new MongoDoc(mongo).append("name", "plum");
		assertEquals("plum", stored(mongo, doc).getString("name"));
		assertEquals("plum", Document.parse(doc.json()).getString("name"));
		// Counting with a null filter shows the append stored exactly one document.
		assertEquals(1, mongo.find((String) null).into(new ArrayList<>()).size());
	}

	@Test
	void appendToArrayAddsEachValueOnceAtTopLevelAndNested() {
		MongoTote mongo = tote("arrays");
		MongoDoc doc = new MongoDoc(mongo).append("name", "plum");
		// The second "red" is not added again, so the stored array stays ["red","sweet"].
		doc.appendToArray("", "tags", "red").appendToArray("", "tags", "sweet").appendToArray("", "tags", "red");
		// An empty first argument means the top level, while "address" puts the array inside a
		// nested address document.
		doc.appendToArray("address", "tags", "x");
		Document saved = stored(mongo, doc);
		assertEquals(List.of("red", "sweet"), saved.getList("tags", String.class));
		assertEquals(List.of("x"), saved.get("address", Document.class).getList("tags", String.class));
	}

	@Test
	void batchWritesNothingUntilUpdateSendsSetAndAddToSetTogether() {
		MongoTote mongo = tote("batch");
		MongoDoc doc = new MongoDoc(mongo).append("name", "plum").batch(true);
		doc.append("colour", "purple").appendToArray("", "tags", "ripe");
		// In batch mode the colour is held back, so the stored copy lacks it until update() runs.
		assertNull(stored(mongo, doc).get("colour"));
		Document update = doc.getUpdate();
		assertTrue(update.containsKey("$set") && update.containsKey("$addToSet"));
		doc.update();
		Document saved = stored(mongo, doc);
		assertEquals("purple", saved.getString("colour"));
		assertEquals(List.of("ripe"), saved.getList("tags", String.class));
	}

	@Test
	void documentThenAppendUpdatesThatStoredDocument() {
		MongoTote mongo = tote("existing");
		mongo.insert(new Document("_id", "fig-1").append("name", "fig"));
		ObjectId other = new ObjectId();
		mongo.insert(new Document("_id", other).append("name", "pear"));
		// One document has a string _id and the other an ObjectId, so the search built from each
		// chosen document must match either id type.
		new MongoDoc(mongo).document(mongo.find("{name:'fig'}").first()).append("qty", 3);
		new MongoDoc(mongo).document(mongo.find(new Document("_id", other)).first()).append("qty", 4);
		assertEquals(3, mongo.find("{_id:'fig-1'}").first().getInteger("qty"));
		assertEquals(4, mongo.find(new Document("_id", other)).first().getInteger("qty"));

		// The second document() call, with an unsaved document, replaces fig as the target: fig
		// keeps qty 3 and the lime document gets the append.
		MongoDoc doc = new MongoDoc(mongo).document(mongo.find("{name:'fig'}").first()).document(new Document("name", "lime")).append("qty", 5);
		assertEquals(3, mongo.find("{_id:'fig-1'}").first().getInteger("qty"));
		assertEquals("lime", stored(mongo, doc).getString("name"));
	}

	@Test
	void aFailedInsertIsReportedAndNotRetried() {
		// No db or collection is chosen, so write() is expected to throw IllegalStateException and
		// an append leaves the search document empty.
		MongoTote noCollection = new MongoTote().addMongoServer(address.getHostString(), address.getPort()).connect();
		assertThrows(IllegalStateException.class, () -> new MongoDoc(noCollection).write());
		assertEquals(new Document(), new MongoDoc(noCollection).append("name", "plum").getSearchDocument());
		noCollection.close();
	}

	@Test
	void writeInsertsTheDocumentAndPrettifyIndents() {
		MongoTote mongo = tote("write");
		MongoDoc doc = new MongoDoc(mongo).document(new Document("name", "lime")).write();
		assertEquals("lime", stored(mongo, doc).getString("name"));
		// prettify is expected to indent fields by two spaces.
		assertTrue(doc.prettify().contains("\n  \"name\": \"lime\""));
	}

	@Test
	void findKeyByValueGivesThePathOrItsParent() {
		MongoDoc doc = new MongoDoc(tote("find")).document(Document.parse("{name:'plum', tags:['red','sweet']}"));
		assertEquals("tags.1", doc.findKeyByValue("sweet"));
		// With false the parent path is given: "tags" for a list element, an empty string for a
		// top-level field; an absent value gives null.
		assertEquals("tags", doc.findKeyByValue("sweet", false));
		assertEquals("", doc.findKeyByValue("plum", false));
		assertNull(doc.findKeyByValue("sour"));
	}

	@Test
	void retrieveOfAMissingPathThrowsAndInsertGoesIntoAContainer() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new GetJson("{name:'plum'}").retrieve("_id"));
		assertThrows(InsertLocationException.class, () -> new InsertJson("a", 1).into("\"plum\"").append().insert());
		assertThrows(InsertLocationException.class, () -> new InsertJson("a", 1).into("[]").insert());
		assertEquals("{\"a\":1}", new InsertJson("a", 1).into("{}").insert());
	}
}
