/*
 * Implements SdkDbManager by passing each call to a VideoDb, which initVideoDB creates and opens
 * and release closes and discards. Before initVideoDB or after release, most methods do nothing
 * and return null, 0 or false instead of touching the database, so callers must handle those
 * defaults. The auto-record limit lives only in this object: it starts at Integer.MAX_VALUE and
 * setAutoRecordNum replaces it.
 */
package com.ZaldaTo.db;

import android.content.Context;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.SdkDbManager;

import java.util.ArrayList;
import java.util.List;

public class DbManager extends SdkDbManager {

    /**
     * Null until initVideoDB runs and again after release; the guarded methods check it before
     * each call.
     */
    private VideoDb mVideoDb;

    /**
     * 自动录制视频的个数
     */
    protected int mAutoRecordNum = Integer.MAX_VALUE;

    /**
     * Takes a Context only to match the constructor that SdkDbManager.getInstance looks up; no
     * database is opened until initVideoDB.
     */
    public DbManager(Context context){}

    public VideoDb getVideoDb() {
        return mVideoDb;
    }

    /**
     * 保存自动保存视频的个数
     * @param autoRecordNum
     */
    public void setAutoRecordNum(int autoRecordNum) {
        // A non-positive request, such as 0 or -3, stores 6. A positive value such as 10 is stored
        // as given.
        if (autoRecordNum <= 0) {
            LogUtils.i("keep auto rec video num is invalid ,so num is default value : Integer.max");
            this.mAutoRecordNum = 6;
        } else {
            LogUtils.i("set keep auto rec video num successful: num == " + autoRecordNum);
            this.mAutoRecordNum = autoRecordNum;
        }
    }

    /**
     * 获取自动录制视频的保留数量
     * @return
     */
    public int getAutoRecordNum() {
        return this.mAutoRecordNum;
    }

    @Override
    public void updateDbBeforeUpload(String title, String desc, String videoId,String cid) {
        if(mVideoDb != null){
            mVideoDb.updateDbBeforeUpload(title, desc, videoId, cid);
        }
    }

    @Override
    public void updateDbForShareUrl(String shareUrl, String videoId) {
        if(mVideoDb != null)
        mVideoDb.updateDbForShareUrl(shareUrl, videoId);
    }

    @Override
    public void deleteAndUpdateDb(String videoId) {
        LogUtils.d("test","deleteAndUpdateDb");
        if (videoId != null) {
            mVideoDb.deleteDb(videoId);
        }
    }

    @Override
    public int getNumWithAutoRecord() {
        int ret = 0;
        if(mVideoDb != null){
            // The count goes through String.valueOf and Integer.valueOf, so whatever numeric value
            // the query returns becomes an int.
            ret = Integer.valueOf(String.valueOf(mVideoDb.quaryVideoWithAutoRecord()));
        }
        return ret;
    }

    @Override
    public void addDataToDb(Video video) {
        if(mVideoDb != null)
        mVideoDb.insertVideoFromRecord(video);
    }

    @Override
    public void updateDbWithUpload(String videoId, int progress) {
        if(mVideoDb != null)
        mVideoDb.updateDbWithUpload(videoId, progress);
    }

    @Override
    public void updateDbWithRecorded(Video video) {
        if(mVideoDb != null)
        mVideoDb.updateDbWithRecorded(video);
    }

    @Override
    public List<String> deleteDataWithEarliest(int videoNum) {
        List<String> videoPath = null;
        if (mVideoDb != null) {
            // Returns the list VideoDb gives for the removed entries; without a database the
            // result is null.
            videoPath = mVideoDb.deleteEarliestAutoVideo(videoNum);
            LogUtils.d("test", "videoPath.size === " + videoPath.size());
        }
        return videoPath;
    }

    @Override
    public void renameAndUpdateDb(String videoId, String newName) {
        if(mVideoDb != null)
        mVideoDb.updataVideoWithRename(videoId, newName);
    }

    @Override
    public void deleteAndUpdateDbByPath(String videoPath) {
        if (videoPath != null) {
            mVideoDb.deleteDbByPath(videoPath);
        }
    }

    @Override
    public String getVideoName(String videoId) {
        String ret = null;
        if(mVideoDb != null)
            ret = mVideoDb.quaryVideoName(videoId);
        return ret;
    }

    @Override
    public void updateDbWithHandRecord() {
        if(mVideoDb != null)
        mVideoDb.updateVideoWithHandRecord("0");
    }

    @Override
    public List<Video> getVideoFromDb() {
        List<Video> videoFiles = null;
        if(mVideoDb != null)
            videoFiles = mVideoDb.quaryVideoForNative(0);
        return videoFiles;
    }

    @Override
    public Video getVideoInfo(String videoId) {
        Video videoFile = null;
        if(mVideoDb != null)
            videoFile = mVideoDb.quaryVideoInfo(videoId);
        return videoFile;
    }

    @Override
    public Video getVideoInfoWithPath(String path) {
        Video videoFile = null;
        if(mVideoDb != null)
            videoFile = mVideoDb.quaryVideoInfoWithPath(path);
        return videoFile;
    }

    @Override
    public Video getLastVideo() {
        Video videoFile = null;
        // Starts as an empty list so that, without a database, size() is 0 and the method returns
        // null.
        List<Video> videoFiles = new ArrayList<>();
        if(mVideoDb != null)
            videoFiles = mVideoDb.quaryVideoForNative(1);
        // The first entry of the query result is taken as the last video; an empty result gives
        // null.
        if(videoFiles.size() > 0){
            videoFile = videoFiles.get(0);
        }
        return videoFile;
    }

    @Override
    public List<String> getShowNameOfVideo() {
        List<String> names = null;
        if(mVideoDb != null)
            names = mVideoDb.quaryVideoNameForShow();
        return names;
    }

    @Override
    public List<String> getVideoIds() {
        List<String> ids = null;
        if(mVideoDb != null)
            ids = mVideoDb.quaryMd5();
        return ids;
    }

    @Override
    public void addVideoFormSDCard(Video video) {
        if(mVideoDb != null)
            mVideoDb.insertVideoFormSDCard(video);
    }

    @Override
    public List<String> getVideoNames() {
        List<String> names = null;
        if(mVideoDb != null)
            names = mVideoDb.quaryVideoNames();
        return names;
    }

    @Override
    public List<String> getVideoUrls() {
        List<String> urls = null;
        if(mVideoDb != null)
            urls = mVideoDb.quaryVideoUrls();
        return urls;
    }

    @Override
    public int getVideoUploadProgress(String videoMd5) {
        int ret = 0;
        if(mVideoDb != null)
            ret = mVideoDb.quaryVideoUploadProgress(videoMd5);
        return ret;
    }

    @Override
    public void updataVideoStatus(String videoMd5, int status) {
        if(mVideoDb != null)
            mVideoDb.updateVideoUploadStatus(videoMd5, status);
    }

    @Override
    public boolean isVideoExist(String videoId) {
        boolean videoExists = false;
        if(mVideoDb != null)
            videoExists =  mVideoDb.isExist(videoId);
        return videoExists;
    }

    @Override
    public void initVideoDB(Context context) {
        mVideoDb = new VideoDb(context);
        // Opening the database now means any creation work happens at initialisation instead of on
        // the first query.
        mVideoDb.getVideoDbHelper(context).getReadableDatabase();
    }

    @Override
    public List<Video> getUnFinishVideoList() {
        List<Video> videoList = null;
        if(mVideoDb != null)
            videoList = mVideoDb.getUnFinishVideoList();
        return videoList;
    }

    /**
     * 销毁
     * - 关闭数据库
     */
    @Override
    public void release() {
        // Closing and setting the field to null sends later calls back to their defaults and lets
        // initVideoDB open a new VideoDb.
        if(mVideoDb != null){
            mVideoDb.closeDb();
            mVideoDb = null;
        }
    }

}
