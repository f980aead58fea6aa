/*
 * Carries get_chunk's reply: which upload host to use, the token for it, and which chunks the
 * server already stores.
 */
package com.ZaldaTo.share;

import com.ZaldaTo.common.utils.Result;

import java.util.List;

/**
 * Reply of get_chunk: {"result_code":1,"result_data":{"qiniu_switch":0,"qiniu_token":"...",
 * "chunks":["0","2"]}}. Without result_data the getters answer 0 and null.
 */
public class UploadInfoResult extends Result {
	private UploadInfo result_data;

	/** 0 uploads to the SDK server, any other value to the Qiniu host. */
	public int useQiniu() {
		return result_data == null ? 0 : result_data.qiniu_switch;
	}

	public String getQiniuToken() {
		return result_data == null ? null : result_data.qiniu_token;
	}

	/** Indices of the chunks the server already holds. */
	public List<String> getChunks() {
		// The indices come as strings: ["0","2"] means chunks 0 and 2 are stored and chunk 1 is
		// not.
		return result_data == null ? null : result_data.chunks;
	}

	/**
	 * No getters here; only the outer class reads these fields after JSON mapping has filled them.
	 */
	private static class UploadInfo {
		int qiniu_switch;
		String qiniu_token;
		List<String> chunks;
	}
}
