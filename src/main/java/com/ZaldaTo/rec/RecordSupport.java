/*
 * Holds the device white-list reply; hw_support is reached through
 * RecordSupportResult.getResult_data.
 */
package com.ZaldaTo.rec;

import com.ZaldaTo.common.utils.Result;

/**
 * White-list answer for this device: {"result_code":1,"result_data":{"hw_support":1}}.
 */
public class RecordSupport {
	private int hw_support;

	public int getHw_support() {
		return hw_support;
	}

	public static class RecordSupportResult extends Result {
		private RecordSupport result_data;

		/**
		 * Null when the reply has no result_data.
		 */
		public RecordSupport getResult_data() {
			return result_data;
		}
	}
}
