package com.lanveria.json.get;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Reads the value at a dot path ("_id", "address.city") of a JSON text.
 */
public class GetJson {

	private final String json;

	public GetJson(String json) {
		this.json = json;
	}

	/**
	 * @return the JSON text of the value at location
	 * @throws IllegalArgumentException where location is not in the JSON
	 */
	public String retrieve(String location) {
		JsonElement element = JsonParser.parseString(json);
		// Descends only through objects, so an array index such as "tags.0" throws.
		for (String part : location.split("\\.")) {
			element = element.isJsonObject() ? element.getAsJsonObject().get(part) : null;
			if (element == null) {
				throw new IllegalArgumentException("no value at " + location + " in " + json);
			}
		}
		// JSON text, so a string comes back quoted: "\"plum\"".
		return element.toString();
	}
}
