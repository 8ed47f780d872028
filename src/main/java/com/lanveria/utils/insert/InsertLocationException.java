package com.lanveria.utils.insert;

/**
 * Thrown when there is no place to insert a value.
 */
public class InsertLocationException extends Exception {

	/**
	 * Checked, so every caller of insert() must handle it.
	 */
	public InsertLocationException(String message) {
		super(message);
	}
}
