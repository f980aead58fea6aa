/*
 * Maps upload states to the integers stored in the table. value() is what gets written, so each
 * number must stay fixed even if constants are reordered.
 */
package com.ZaldaTo.share;

/**
 * Upload status as stored in the video table's status column. PREING, PREPARED, STARTUPLOAD,
 * PAUSE and ERROR (1, 2, 3, 4, 6) are the unfinished ones VideoDb.getUnFinishVideoList selects;
 * an unfilled status reads as 0, UNKNOW.
 */
public enum ShareType {
	/**
	 * FINISH (5) is the only completed status and is the one left out of the unfinished set.
	 */
	UNKNOW(0), PREING(1), PREPARED(2), STARTUPLOAD(3), PAUSE(4), FINISH(5), ERROR(6);

	private final int value;

	ShareType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
