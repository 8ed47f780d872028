/*
 * Tests MongoDataProvider, which without options reads its settings from system properties. Each
 * document becomes a run_N Tote of dot-path fields plus the Document under "$document", and
 * dataSearch narrows the query. dataAsASet and the dataConstant keys merge all documents into one
 * run with numbered fields. A missing database or collection gives null.
 */
package com.lanveria.mongo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanveria.Tote;
import com.lanveria.mongo.MongoTote;
import com.lanveria.mongo.StandInTest;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoDataProviderTest extends StandInTest {

	/**
	 * Lists every property any test sets, so clearProperties can reset them all and none leaks
	 * into the next test.
	 */
	private static final List<String> PROPERTIES = List.of("dataServer", "dataPort", "dataDB", "dataCollection", "dataSearch",
			"dataAsASet", "dataConstantServer", "dataConstantPort", "dataConstantDB", "dataConstantCollection");

	/**
	 * Inserts two documents once for the class; tests only read them, so plum then pear maps to
	 * run_0/run_1 and to name_0/name_1.
	 */
	@BeforeAll
	static void fill() {
		MongoTote mongo = tote("fruit");
		mongo.insert(Document.parse("{name:'plum', address:{city:'Oslo'}}"));
		mongo.insert(Document.parse("{name:'pear', address:{city:'Bergen'}}"));
		mongo.close();
	}

	private static void pointAtStandIn(String prefix) {
		System.setProperty(prefix + "Server", address.getHostString());
		System.setProperty(prefix + "Port", "" + address.getPort());
		System.setProperty(prefix + "DB", "test");
		System.setProperty(prefix + "Collection", "fruit");
	}

	@AfterEach
	void clearProperties() {
		PROPERTIES.forEach(System::clearProperty);
	}

	@Test
	void loadsEachDocumentAsARun() {
		pointAtStandIn("data");
		Tote data = new MongoDataProvider().loadData();
		assertEquals(List.of("run_0", "run_1"), List.copyOf(data.keys()));
		Tote run = data.get("run_1");
		assertEquals("pear", run.get("name"));
		assertEquals("Bergen", run.get("address.city"));
		assertEquals("pear", run.<Document>get("$document").getString("name"));
	}

	@Test
	void dataSearchSelectsAsJsonOrAsADocument() {
		pointAtStandIn("data");
		System.setProperty("dataSearch", "{name:'plum'}");
		MongoDataProvider provider = new MongoDataProvider();
		Tote data = provider.loadData();
		assertEquals(1, data.size());
		assertEquals("Oslo", data.<Tote>get("run_0").get("address.city"));

		// A dataSearch given as a Document in the options is expected to work like JSON text.
		// loadParameters() reads the same properties, so the server settings carry over.
		provider.setOptions(provider.loadParameters().add("dataSearch", new Document("name", "pear")));
		assertEquals("pear", provider.loadData().<Tote>get("run_0").get("name"));
	}

	@Test
	void asASetGivesOneRunOfNumberedFields() {
		pointAtStandIn("data");
		System.setProperty("dataAsASet", "true");
		Tote run = new MongoDataProvider().loadData().get("run_0");
		// The suffix follows the document's position: pear's fields, nested paths included, end in
		// _1.
		assertEquals("plum", run.get("name_0"));
		assertEquals("pear", run.get("name_1"));
		assertEquals("Bergen", run.get("address.city_1"));
	}

	@Test
	void constantParametersLoadAsASet() {
		pointAtStandIn("dataConstant");
		MongoDataProvider provider = new MongoDataProvider();
		provider.setOptions(provider.loadConstantParameters());
		Tote data = provider.loadData();
		assertEquals(1, data.size());
		assertEquals("pear", data.<Tote>get("run_0").get("name_1"));
	}

	@Test
	void noDatabaseOrCollectionGivesNull() {
		pointAtStandIn("data");
		System.clearProperty("dataDB");
		assertNull(new MongoDataProvider().loadData());
		System.setProperty("dataDB", "test");
		System.clearProperty("dataCollection");
		assertNull(new MongoDataProvider().loadData());
	}
}
