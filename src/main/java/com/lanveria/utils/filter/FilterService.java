package com.lanveria.utils.filter;

import java.util.ArrayList;

/**
 * Collects filters with on(), then applies them with filter().
 */
public interface FilterService {

	/**
	 * FilterJson returns itself, so on() calls chain before filter().
	 */
	FilterService on(Object filter);

	ArrayList<String> filter();
}
