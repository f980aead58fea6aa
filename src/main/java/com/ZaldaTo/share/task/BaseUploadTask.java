/*
 * Abstract base for upload tasks: a subclass receives the share manager and the video row in its
 * constructor and implements start and stop.
 */
package com.ZaldaTo.share.task;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.share.ShareManager;

/**
 * One video's upload, reporting to the share manager.
 */
public abstract class BaseUploadTask {
	/**
	 * Subclasses report progress and results through this manager.
	 */
	protected ShareManager mShareManager;
	protected Video mShareFile;

	protected BaseUploadTask(ShareManager shareManager, Video video) {
		mShareManager = shareManager;
		mShareFile = video;
	}

	/** Runs the whole upload on the calling thread. */
	public abstract void startUpload();

	public abstract void stopUpload();
}
