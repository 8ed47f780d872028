package com.lanveria.json.filter;

import com.lanveria.Tote;
import com.lanveria.json.explode.ExplodeJson;
import com.lanveria.utils.filter.FilterService;

import java.util.ArrayList;

/**
 * Filters the leaf values of a JSON text, each seen as "path:value": on(text)
 * keeps those that end with text, on(JsonFilters.KEY) gives their paths.
 */
public class FilterJson implements FilterService {

	public enum JsonFilters {
		KEY
	}

	private final String json;
	private final ArrayList<String> endings = new ArrayList<>();
	private boolean keys = false;

	public FilterJson(String json) {
		this.json = json;
	}

	@Override
	public FilterJson on(Object filter) {
		// Compared by identity, so only the enum constant switches to paths, never the text "KEY".
		if (filter == JsonFilters.KEY) {
			keys = true;
		} else {
			// Concatenation, so a null filter becomes the ending "null".
			endings.add("" + filter);
		}
		return this;
	}

	@Override
	public ArrayList<String> filter() {
		ArrayList<String> found = new ArrayList<>();
		Tote exploded = new ExplodeJson(json).explode();
		for (String path : exploded.keys()) {
			// A null leaf reads as "path:null".
			String entry = path + ":" + exploded.get(path);
			// Every ending must match. With no endings, allMatch is true and every entry is kept.
			if (endings.stream().allMatch(entry::endsWith)) {
				found.add(keys ? path : entry);
			}
		}
		return found;
	}
}
