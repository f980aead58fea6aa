/*
 * Serializable record of one video, holding its file details plus upload and sharing fields with
 * plain getters and setters. Equality and hashing use only the six fields the full constructor
 * takes: create time, duration, icon URL, name, size and URL. Title, description, share URL, id,
 * progress, cid, status, new name and owner can change without affecting equals or hashCode, so an
 * instance used as a hash key stays findable when only those fields change.
 */
package com.ZaldaTo.common;

import java.io.Serializable;

public class Video implements Serializable {
	/**
	 * Fixed so stored instances still deserialize after compatible changes to the class; changing
	 * it makes previously written objects unreadable.
	 */
	private static final long serialVersionUID = -3557567090879823210L;

	private String videoIconUrl;

	private String videoName;

	private String videoUrl;

	private long videoCreateTime;

	private long videoDuration;

	private long videoSize;

	private String videoTitle;

	private String videoDesc;

	private String videoShareUrl;

	private String videoId;

	private int uploadProgress;

	private String cid;

	/**
	 * Starts at -1 and is reached only through getShareType and setShareType.
	 */
	private int status = -1;

	private String videoNewName;

	private int ownerId;

	public Video() {

	}

	/**
	 * Sets cid to "0"; the no-argument constructor leaves cid null and all other fields at their
	 * defaults.
	 */
	public Video(String videoIconUrl, String videoName, String videoUrl, long videoCreateTime,
			long videoDuration, long videoSize) {
		super();
		this.videoIconUrl = videoIconUrl;
		this.videoName = videoName;
		this.videoUrl = videoUrl;
		this.videoCreateTime = videoCreateTime;
		this.videoDuration = videoDuration;
		this.videoSize = videoSize;
		this.cid = "0";
	}

	public String getVideoIconUrl() {
		return videoIconUrl;
	}

	public void setVideoIconUrl(String videoIconUrl) {
		this.videoIconUrl = videoIconUrl;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public long getVideoCreateTime() {
		return videoCreateTime;
	}

	public void setVideoCreateTime(long videoCreateTime) {
		this.videoCreateTime = videoCreateTime;
	}

	public long getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(long videoDuration) {
		this.videoDuration = videoDuration;
	}

	public long getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(long videoSize) {
		this.videoSize = videoSize;
	}

	public String getVideoTitle() {
		return videoTitle;
	}

	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}

	public String getVideoDesc() {
		return videoDesc;
	}

	public void setVideoDesc(String videoDesc) {
		this.videoDesc = videoDesc;
	}

	public String getVideoShareUrl() {
		return videoShareUrl;
	}

	public void setVideoShareUrl(String videoShareUrl) {
		this.videoShareUrl = videoShareUrl;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(int uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	public int getShareType() {
		return status;
	}

	public void setShareType(int status) {
		this.status = status;
	}

	public String getVideoNewName() {
		return videoNewName;
	}

	public void setVideoNewName(String videoNewName) {
		this.videoNewName = videoNewName;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded by XOR with its upper 32 bits before the int cast: a videoSize of
		// 2^32 + 5 becomes (2^32 + 5) ^ 1 = 2^32 + 4, which casts to 4.
		result = prime * result + (int) (videoCreateTime ^ (videoCreateTime >>> 32));
		result = prime * result + (int) (videoDuration ^ (videoDuration >>> 32));
		result = prime * result + ((videoIconUrl == null) ? 0 : videoIconUrl.hashCode());
		result = prime * result + ((videoName == null) ? 0 : videoName.hashCode());
		result = prime * result + (int) (videoSize ^ (videoSize >>> 32));
		result = prime * result + ((videoUrl == null) ? 0 : videoUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact runtime classes means a subclass instance is never equal to a plain
		// Video, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		Video other = (Video) obj;
		// Compares the same six fields that hashCode mixes, which keeps equal objects at equal
		// hash codes.
		if (videoCreateTime != other.videoCreateTime)
			return false;
		if (videoDuration != other.videoDuration)
			return false;
		if (videoIconUrl == null) {
			if (other.videoIconUrl != null)
				return false;
		} else if (!videoIconUrl.equals(other.videoIconUrl))
			return false;
		if (videoName == null) {
			if (other.videoName != null)
				return false;
		} else if (!videoName.equals(other.videoName))
			return false;
		if (videoSize != other.videoSize)
			return false;
		if (videoUrl == null) {
			if (other.videoUrl != null)
				return false;
		} else if (!videoUrl.equals(other.videoUrl))
			return false;
		return true;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@Override
	public String toString() {
		// Leaves out title, description, share URL, id, progress, cid and status, so two different
		// videos can print the same text.
		return "Video [videoIconUrl=" + videoIconUrl + ", videoName=" + videoName + ", videoUrl="
				+ videoUrl + ", videoCreateTime=" + videoCreateTime + ", videoDuration="
				+ videoDuration + ", videoSize=" + videoSize + ", videoNewName=" + videoNewName
				+ ", ownerId = "+ ownerId +"]";
	}

}
