package com.lanveria.data;

import com.lanveria.Tote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads data into a Tote, from the options handed in or, where none were, from
 * loadParameters().
 */
public abstract class BasicToteDataProvider {

	protected final Logger LOG = LoggerFactory.getLogger(getClass());
	private Tote options;

	public abstract Tote loadData();

	public abstract Tote loadParameters();

	public abstract Tote loadConstantParameters();

	public BasicToteDataProvider setOptions(Tote options) {
		this.options = options;
		return this;
	}

	public Tote getOptions() {
		// Not cached: with no options set, each call runs loadParameters() again.
		return options != null ? options : loadParameters();
	}
}
