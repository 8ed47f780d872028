/*
 * Parses both the target JSON and the value's Gson tree only when insert() runs. Key and value
 * come from the constructor, and the target and append flag come from the chained into() and
 * append() calls.
 */
package com.lanveria.json.insert;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanveria.utils.insert.InsertLocationException;

/**
 * Inserts a value into a JSON text: under its key into an object, as a new
 * element into an array.
 */
public class InsertJson {

	private final String key;
	private final Object value;
	private String json;
	private boolean append = false;

	public InsertJson(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public InsertJson into(String json) {
		this.json = json;
		return this;
	}

	public InsertJson append() {
		append = true;
		return this;
	}

	public String insert() throws InsertLocationException {
		JsonElement target = JsonParser.parseString(json);
		JsonElement element = new Gson().toJsonTree(value);
		// An object takes the key even without append() and overwrites an existing key. An array
		// takes the value only with append(), so "[]" alone fails, as does a bare value like
		// "\"plum\"".
		if (target.isJsonObject()) {
			target.getAsJsonObject().add(key, element);
		} else if (append && target.isJsonArray()) {
			target.getAsJsonArray().add(element);
		} else {
			throw new InsertLocationException("no place to insert " + key + " into " + json);
		}
		return target.toString();
	}
}
