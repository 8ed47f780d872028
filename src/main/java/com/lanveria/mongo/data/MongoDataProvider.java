/*
 * Loads test data from a MongoDB collection into a Tote. loadData() reads connection options from
 * getOptions() and stops with null if the database or collection is missing. Otherwise it opens a
 * MongoTote and runs the search, optionally folding all results into one run. loadParameters and
 * loadConstantParameters build those options from system properties, differing in property names
 * and the dataAsASet default.
 */
package com.lanveria.mongo.data;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.lanveria.Tote;
import com.lanveria.data.BasicToteDataProvider;
import com.lanveria.json.explode.ExplodeJson;
import com.lanveria.mongo.MongoTote;

import org.bson.Document;

public class MongoDataProvider extends BasicToteDataProvider {

	@Override
	public Tote loadData() {
		Tote information = getOptions();
		Tote dataSet = null;
		
		// Concatenating with "" turns a null option into the string "null", which the checks below
		// test for.
		String dataServer = "" + information.get("dataServer", "localhost");
		String dataPort = "" + information.get("dataPort", "27017");
		String dataDB = "" + information.get("dataDB");
		String dataCollection = "" + information.get("dataCollection");
		Object dataSearch = information.get("dataSearch");
		String asSet = "" + information.get("dataAsASet", "false");
		Tote mc = new Tote();
		
		if(dataDB.equals("null")) {
			LOG.error("The mongo database was not set.");
			return null;
		}

		if(dataCollection.equals("null")) {
			LOG.error("The mongo collection was not set.");
			return null;
		}
		
		LOG.debug("mongo server: " + dataServer );
		LOG.debug("mongo port: " + dataPort );
		LOG.debug("mongo database: " + dataDB );
		LOG.debug("mongo collection: " + dataCollection );
		
		// Only one server and port pair is registered, under index 0.
		mc.add(MongoTote.serverLabel + 0, dataServer).add(MongoTote.portLabel + 0, dataPort);
		MongoTote mongo = MongoTote.setup(mc);
		mongo.db(dataDB).collection(dataCollection);
				
		Tote dbData = loadData(mongo, dataSearch);
		if(dbData != null) {
			if(asSet.equals("true")) {
				dataSet = doAsSet(dbData);
			}
			else {
				dataSet = dbData; 
			}				
		}
		
		return dataSet;
	}
	
	/**
	 * Copies every field of every run into a single Tote stored as "run_0", so two results each
	 * with field "a" add two "a_*#" entries to the same Tote.
	 */
	public Tote doAsSet(Tote tote) {
		Tote dataSet = new Tote();
		Tote data = new Tote();
		for(String key1 : tote.keys()) {
			Tote o = tote.get(key1);
			for(String key2 : o.keys()) {
				// A null value is reported but still added.
				if(o.get(key2) == null) System.out.println("the generated test object from mongo was null");
				data.add(key2+"_*#",  o.get(key2));
			}
		}
		dataSet.add("run_0", data);
		return dataSet;
	}
	
	public Tote loadData(MongoTote mongo, Object search) {
		Tote tote = new Tote();
		
		try {
			FindIterable<Document> results;
			// A Document is used as the query as is; any other value, null included, is passed as
			// its string form.
			if(search instanceof Document) {
				results = mongo.find((Document) search);
			}
			else {
				results = mongo.find(""+search);
			}
			
			MongoCursor<Document> cursor = results.iterator();
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				String json = doc.toJson();
				// Each result holds its exploded JSON plus the raw document under "$document".
				tote.add("run_*#", new ExplodeJson(json).explode().add("$document", doc));
			}
			mongo.close();
		}
		catch(Exception e) {
			LOG.error("there was a problem generating data from mongo: " + e);
		}

		return tote;
	}

	@Override
	public Tote loadParameters() {
		Tote params = new Tote();
		params.add("dataServer", System.getProperty("dataServer", "localhost"));
		params.add("dataPort", System.getProperty("dataPort", "27017"));
		params.add("dataDB", System.getProperty("dataDB"));
		params.add("dataCollection", System.getProperty("dataCollection"));
		params.add("dataSearch", System.getProperty("dataSearch", ""));
		params.add("dataAsASet", System.getProperty("dataAsASet", "false"));
		return params;
	}

	@Override
	public Tote loadConstantParameters() {
		Tote params = new Tote();
		params.add("dataServer", System.getProperty("dataConstantServer", "localhost"));
		params.add("dataPort", System.getProperty("dataConstantPort", "27017"));
		params.add("dataDB", System.getProperty("dataConstantDB"));
		params.add("dataCollection", System.getProperty("dataConstantCollection"));
		params.add("dataSearch", System.getProperty("dataConstantSearch", ""));
		// Unlike loadParameters, this defaults to folding all results into one run.
		params.add("dataAsASet", System.getProperty("dataConstantAsASet", "true"));
		return params;
	}
	
}
