/*
 * One key/value pair, set only in the constructor and never changed; whole lists of these are
 * written with Java serialization.
 */
package com.ZaldaTo.common;

import java.io.Serializable;

/**
 * One key/value pair set during a recording, saved in the metadata file, so the value should be
 * Serializable.
 */
public class Metadata implements Serializable {
	/**
	 * Fixed so that saved metadata files still match this class after it is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	private String key;

	private Object value;

	public Metadata(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
