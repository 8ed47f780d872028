package com.lanveria;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An ordered key/value container. A "*#" in a key added stands for the next
 * free index of that key: "run_*#" gives run_0, then run_1.
 */
public class Tote {

	private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	public Tote add(String key, Object value) {
		// "*#" takes the lowest index not yet used for that key. A key without "*#" overwrites an
		// existing entry and keeps its position.
		if (key.contains("*#")) {
			int i = 0;
			while (values.containsKey(key.replace("*#", "" + i))) {
				i++;
			}
			key = key.replace("*#", "" + i);
		}
		values.put(key, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// Unchecked: a wrong T fails with ClassCastException at the caller, not here.
		return (T) values.get(key);
	}

	public Object get(String key, Object defaultValue) {
		// containsKey rather than a null check, so a stored null is returned instead of the
		// default.
		return values.containsKey(key) ? values.get(key) : defaultValue;
	}

	public int size() {
		return values.size();
	}

	public Set<String> keys() {
		return values.keySet();
	}

	public Tote filter(String prefix) {
		Tote filtered = new Tote();
		for (String key : keys()) {
			if (key.startsWith(prefix)) {
				filtered.add(key, values.get(key));
			}
		}
		return filtered;
	}
}
