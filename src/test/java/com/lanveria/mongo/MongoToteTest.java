/*
 * Tests MongoTote's connection paths and CRUD calls against the in-memory server. It covers the
 * driver's default address, setup from numbered Tote keys, credentials from those keys and reuse
 * of getSettings(). It also runs insert, find, update, replace and remove with strings, Documents
 * and BasicDBObjects, plus a GridFS round trip.
 */
package com.lanveria.mongo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanveria.Tote;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoCredential;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MongoToteTest extends StandInTest {

	/**
	 * Both a null search and the text "null" are expected to count every document.
	 */
	private static int count(MongoTote mongo, String search) {
		return mongo.find(search).into(new ArrayList<>()).size();
	}

	@Test
	void connectsToTheDriversDefaultAddressWithNoServer() {
		MongoServer standIn = new MongoServer(new MemoryBackend());
		standIn.bind("127.0.0.1", 27017);
		try {
			MongoTote mongo = new MongoTote().connect().db("test").collection("default");
			mongo.insert(new Document("name", "plum"));
			assertEquals(1, count(mongo, "{name:'plum'}"));
			mongo.close();
		} finally {
			// Shutting down in finally frees port 27017 even when an assertion fails.
			standIn.shutdownNow();
		}
	}

	@Test
	void setupConnectsFromTheToteKeys() {
		// The port goes in as text, so setup is expected to parse it.
		Tote data = new Tote().add("mongoServer0", address.getHostString()).add("mongoPort0", "" + address.getPort());
		MongoTote mongo = MongoTote.setup(data).db("test").collection("setup");
		mongo.insert(new Document("name", "fig"));
		assertEquals(1, count(mongo, null));
		mongo.close();
	}

	@Test
	void getCredentialsPairsTheNumberedKeysAndTakesEmptyOrNullAsNoPassword() {
		// Four usernames but three expected credentials: dee, with neither a password nor a DB
		// key, is left out. The "_empty" marker and a null password both give an empty password.
		Tote data = new Tote().add("mongoUsername0", "ann").add("mongoPassword0", "secret").add("mongoDB0", "admin")
				.add("mongoUsername1", "bob").add("mongoPassword1", "_empty").add("mongoDB1", "shop").add("mongoUsername2", "cy")
				.add("mongoPassword2", null).add("mongoDB2", "shop").add("mongoUsername3", "dee");
		List<MongoCredential> credentials = MongoTote.getCredentials(data);
		assertEquals(3, credentials.size());
		assertEquals("ann", credentials.get(0).getUserName());
		assertEquals("admin", credentials.get(0).getSource());
		assertArrayEquals("secret".toCharArray(), credentials.get(0).getPassword());
		assertEquals(0, credentials.get(1).getPassword().length);
		assertEquals(0, credentials.get(2).getPassword().length);
	}

	@Test
	void settingsConnectAnotherToteToTheSameCollection() {
		MongoTote mongo = new MongoTote().addMongoServer(address.getHostString(), address.getPort()).connect().db("test")
				.collection("settings");
		mongo.insert(new Document("name", "kiwi"));
		// The copy opens its own connection from the settings yet reaches the same collection, so
		// each tote is closed on its own.
		MongoTote copy = new MongoTote(mongo.getSettings());
		assertEquals("settings", copy.getCollection());
		assertEquals(1, count(copy, "{name:'kiwi'}"));
		copy.close();
		mongo.close();
	}

	@Test
	void crud() {
		MongoTote mongo = tote("crud");
		mongo.insert(new Document("name", "plum").append("qty", 1));
		mongo.insert(new BasicDBObject("name", "pear").append("qty", 2));
		// Documents inserted as a Document and as a BasicDBObject both count.
		assertEquals(2, count(mongo, "null"));
		assertEquals(1, mongo.find(new BasicDBObject("name", "pear")).into(new ArrayList<>()).size());
		assertEquals(1, mongo.find(new Document("qty", 1)).into(new ArrayList<>()).size());

		assertEquals(1, mongo.update("{name:'plum'}", "{$set:{qty:5}}").getModifiedCount());
		assertEquals(5, mongo.find("{name:'plum'}").first().getInteger("qty"));
		// replace swaps the whole pear document, so no pear remains afterwards.
		mongo.replace(new BasicDBObject("name", "pear"), new BasicDBObject("name", "apple"));
		assertEquals(1, count(mongo, "{name:'apple'}"));
		assertEquals(0, count(mongo, "{name:'pear'}"));

		assertEquals(2, mongo.removeAll().getDeletedCount());
		assertEquals(0, count(mongo, null));
		mongo.close();
	}

	@Test
	void gridFSSavesAFileAndGivesItBack(@TempDir File dir) throws Exception {
		File local = new File(dir, "note.txt");
		Files.writeString(local.toPath(), "hello grid");
		GridFS gridFS = new GridFS(tote("files"), ".fs").saveFile(local, "note");
		// The ".fs" suffix is added to the tote's collection name, giving "files.fs".
		assertEquals("files.fs", gridFS.collection);
		assertArrayEquals(Files.readAllBytes(local.toPath()), gridFS.getFile("note").readAllBytes());
	}
}
