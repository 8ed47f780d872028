package com.lanveria.json.explode;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanveria.Tote;

import java.util.Map;

/**
 * Turns a JSON text into a Tote of its leaf values, keyed by their dot path
 * ("_id.$oid", "address.city", "tags.0"), in document order.
 */
public class ExplodeJson {

	private final String json;

	public ExplodeJson(String json) {
		this.json = json;
	}

	public Tote explode() {
		Tote tote = new Tote();
		explode("", JsonParser.parseString(json), tote);
		return tote;
	}

	private void explode(String path, JsonElement element, Tote tote) {
		// Top-level keys get no leading dot.
		String prefix = path.isEmpty() ? "" : path + ".";
		if (element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				explode(prefix + entry.getKey(), entry.getValue(), tote);
			}
		} else if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				// The array index becomes a path segment: "tags.0".
				explode(prefix + i, array.get(i), tote);
			}
		} else {
			// Numbers and booleans become strings (3 gives "3"), and JSON null stays null. Empty
			// objects and arrays add nothing. A later duplicate path overwrites an earlier one.
			tote.add(path, element.isJsonNull() ? null : element.getAsString());
		}
	}
}
