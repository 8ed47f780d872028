/*
 * Tracks one MongoDB document as JSON, together with pending field changes, and pushes those
 * changes to a MongoTote collection. document() loads the current state and derives an _id filter
 * from it. append and appendToArray gather $set and $addToSet changes. They send each change at
 * once, or, after batch(true), hold them until update() is called. update() inserts the document
 * first when it has no _id filter yet, then applies getUpdate() and reloads the stored copy.
 */
package com.lanveria.mongo;

import com.lanveria.Tote;
import com.lanveria.json.filter.FilterJson;
import com.lanveria.json.get.GetJson;
import com.lanveria.json.insert.InsertJson;
import com.lanveria.utils.filter.FilterService;
import com.lanveria.utils.insert.InsertLocationException;

import java.util.ArrayList;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDoc {

	protected final Logger LOG = LoggerFactory.getLogger(getClass());
	private MongoTote client;
	/**
	 * docJson is the last-known stored state, and a searchString of "{}" means no _id is known
	 * yet.
	 */
	private String docJson = "{}";
	private String searchString = "{}";
	private String updates = "{}";
	/**
	 * Maps dotted array paths to the JSON array text of values waiting to be added.
	 */
	private Tote updatesArray = new Tote();
	private boolean batchUpdate = false;

	public MongoDoc(MongoTote client) {
		client(client);
	}

	public MongoDoc client(MongoTote client) {
		this.client = client;
		return this;
	}

	public MongoDoc document(Document document) {
		docJson = document.toJson();
		try {
			// Builds a filter on the value that GetJson retrieves for _id. If retrieval throws,
			// the filter stays "{}", which update() treats as an unsaved document.
			searchString = "{_id:" + new GetJson(docJson).retrieve("_id") + "}";
		} catch (Exception e) {
			LOG.warn("no id found, may be a new document.");
			searchString = "{}";
		}
		LOG.debug("search = " + searchString);
		return this;
	}

	public MongoDoc append(String key, Object value) {
		try {
			// Merges the pair into the pending $set object. With batching off, it is sent
			// immediately.
			updates = new InsertJson(key, value).into(updates).append().insert();
			if (!batchUpdate) {
				update();
			}
		} catch (Exception e) {
			LOG.error("failed to append " + key + ":" + value + " to the document for updating.", e);
		}
		return this;
	}

	public MongoDoc batch(boolean batchUpdate) {
		this.batchUpdate = batchUpdate;
		return this;
	}

	public MongoDoc appendToArray(String locationOfArray, String array, Object value) {
		try {
			// Joins the parent path and array name: "a.b" with "tags" gives "a.b.tags", while ""
			// with "tags" gives ".tags", which is trimmed to "tags".
			String ak = locationOfArray + "." + array;
			if (ak.startsWith(".")) {
				ak = ak.substring(1);
			}
			// Starts from the values already pending for this path, with "[]" passed as the
			// fallback, so repeated calls accumulate until the next update.
			String ups = "" + updatesArray.get(ak, "[]");
			ups = new InsertJson(array, value).into(ups).append().insert();
			updatesArray.add(ak, ups);
			if (!batchUpdate) {
				update();
			}
		} catch (InsertLocationException e) {
			e.printStackTrace();
		}
		return this;
	}

	public MongoDoc write() {
		Document d = getDocument();
		// Inserts the whole document and throws if the insert fails, so the state is never
		// reloaded after a failed write.
		if (!client.insert(d)) {
			throw new IllegalStateException("failed to write the document.");
		}
		// insertOne adds a generated _id to the Document when it has none, so re-reading it gives
		// searchString a real _id filter.
		document(d);
		return this;
	}

	public MongoDoc update() {
		// An unsaved document is inserted first. The recursive call then finds the filter set and
		// sends the pending changes.
		if (searchString.equals("{}")) {
			write();
			update();
		} else if (!updates.replaceAll(" ", "").equals("{}") || updatesArray.size() > 0) {
			client.update(getSearchDocument(), getUpdate());

			LOG.debug("search string for document that was updated: " + searchString);
			// Reloads the first match for the filter so docJson reflects the server's state, then
			// clears both kinds of pending changes.
			docJson = client.find(searchString).iterator().next().toJson();
			updates = "{}";
			updatesArray = new Tote();
		}
		return this;
	}

	/**
	 * Example: with updates {a:1} and a single array path tags holding [x], this produces
	 * {$set:{a:1},$addToSet:{"tags":{$each:[x]}}}.
	 */
	public Document getUpdate() {
		String update = "{";
		if (!updates.equals("{}")) {
			update += "$set:" + updates;
		}
		LOG.debug("current update after checking updates: " + update);
		if (updatesArray.size() > 0) {
			// The comma separating $addToSet from $set is added only when a $set clause was
			// written.
			if (update.contains("set:")) {
				update += ",";
			}
			LOG.debug("current update arrays, check if set: " + update);
			update += "$addToSet:{";
			for (String key : updatesArray.keys()) {
				if (key.indexOf(".") == 0) {
					key = key.substring(1);
				}
				update += "\"" + key + "\":{$each:" + updatesArray.get(key) + "},";
			}
			// Drops the comma left after the last $each entry before the object is closed.
			int i = update.lastIndexOf(",");
			if (i == update.length() - 1) {
				update = update.substring(0, i);
			}
			update += "}";
		}
		update += "}";
		LOG.debug("current update done: " + update);
		return Document.parse(update);
	}

	public Document getSearchDocument() {
		return Document.parse(searchString);
	}

	public Document getDocument() {
		return Document.parse(docJson);
	}

	public String prettify() {
		return getDocument().toJson(new JsonWriterSettings(true));
	}

	public String json() {
		return docJson;
	}

	public String findKeyByValue(String value) {
		return findKeyByValue(value, true);
	}

	/**
	 * Takes the first key whose entry matches ":" plus the value, or null when none matches. With
	 * ofSelf false, it returns the parent path: "a.b.c" gives "a.b", and a top-level "c" gives ""
	 * because -1 is clamped to 0.
	 */
	public String findKeyByValue(String value, boolean ofSelf) {
		String key = "";
		FilterService filter = new FilterJson(docJson);
		ArrayList<String> keys = filter.on(":" + value).on(FilterJson.JsonFilters.KEY).filter();
		key = keys.size() > 0 ? keys.get(0) : null;
		if (key != null && !ofSelf) {
			int last = key.lastIndexOf(".");
			if (last <= 0) {
				last = 0;
			}
			key = key.substring(0, last);
		}
		return key;
	}
}
