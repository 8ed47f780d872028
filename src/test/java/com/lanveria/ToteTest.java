/*
 * Checks that "*#" keys take the lowest free index per key, and that a later exact key overwrites
 * in place without moving. It also checks that null values and defaults read back, and that filter
 * keeps prefix matches in order.
 */
package com.lanveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ToteTest {

	@Test
	void numbersStarHashKeysAndFiltersByPrefix() {
		Tote tote = new Tote().add("mongoServer*#", "a").add("mongoPort*#", 1).add("mongoServer*#", "b").add("run_*#", null)
				.add("mongoServer0", "c");
		assertEquals(List.of("mongoServer0", "mongoPort0", "mongoServer1", "run_0"), List.copyOf(tote.keys()));
		assertNull(tote.get("run_0"));
		assertEquals("none", tote.get("run_1", "none"));
		Tote servers = tote.filter("mongoServer");
		assertEquals(List.of("mongoServer0", "mongoServer1"), List.copyOf(servers.keys()));
		assertEquals("c", servers.get("mongoServer0"));
	}
}
