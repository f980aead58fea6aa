/*
 * Holds the fields of the upload host's reply, filled by JSON mapping and only read through
 * getters.
 */
package com.ZaldaTo.share;

/**
 * Reply of the Qiniu host's mkfile call.
 */
public class QnResult {
	private String hash;

	private String key;

	private String persistentId;

	public String getHash() {
		return hash;
	}

	public String getKey() {
		return key;
	}

	public String getPersistentId() {
		return persistentId;
	}
}
