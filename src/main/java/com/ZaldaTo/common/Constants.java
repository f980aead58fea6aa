/*
 * Process-wide values shared across the SDK: server hosts filled in once at start and the charset
 * used for all text encoding.
 */
package com.ZaldaTo.common;

import java.nio.charset.Charset;

public class Constants {
	/** Set by RecPlay.initialize from api_host / share_host in plugin_config. */
	public static String API_HOST;
	public static String SHARE_HOST;

	public static final Charset UTF_8 = Charset.forName("UTF-8");
}
