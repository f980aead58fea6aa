/*
 * Stores and looks up video records in one SQLite table, one row per video, through the shared
 * VideoDbHelper. Rows come in two ways: from a Video that already has full metadata, or from a
 * recording that has only a name and path, which updateDbWithRecorded can complete later by
 * matching the name. The upload, rename, share and status methods each rewrite a few columns of
 * every row that matches a video_id. The query methods turn rows back into strings, counts or
 * Video objects. Most methods reassign the db field from the helper on entry and then use it for
 * the rest of that call.
 */
package com.ZaldaTo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoDb {
    private static final String TAG = "VideoDb";

    /**
     * Table name also used by the CREATE TABLE and ALTER TABLE statements in VideoDbHelper, so
     * both must stay in step.
     */
    public static final String DATABASE_TABLE = "video";

    /**
     * The column most updates and lookups match on; the schema does not declare it unique, so a
     * method matching on it touches every row with that value.
     */
    public static final String VIDEO_ID = "video_id";

    public static final String VIDEO_NAME = "video_name";

    public static final String VIDEO_PATH = "video_path";

    public static final String VIDEO_ICON_URL = "video_icon_url";

    public static final String VIDEO_DURATION = "video_duration";

    public static final String VIDEO_CREATE_TIME = "video_create_time";

    public static final String VIDEO_SIZE = "video_size";

    public static final String IS_UPLOADING = "is_uploading";

    /**
     * Spelled exactly as the column created by VideoDbHelper; changing either alone makes reads
     * and writes of this column fail.
     */
    public static final String VIDEO_UPLOAD_PROGRESS = "video_upload_pregress";

    public static final String IS_RENAME = "is_rename";

    public static final String VIDEO_NEW_NAME = "video_new_name";

    public static final String VIDEO_TITLE = "video_title";

    public static final String VIDEO_DESC = "video_desc";

    public static final String VIDEO_SHARE_PATH = "video_share_path";

    /**
     * Filled from Video.getShareType on insert and read back through setShareType;
     * updateVideoUploadStatus rewrites it and getUnFinishVideoList selects rows by its values.
     */
    public static final String VIDEO_STATUS = "video_status";

    /**
     * Written as "0" by insertVideoFormSDCard and "2" by insertVideoFromRecord, and switched to
     * "1" by the rename and hand-record updates; only "2" rows are counted and cleaned up by the
     * auto-record methods.
     */
    public static final String VIDEO_SOURCE = "video_source";

    public static final String VIDEO_CID = "video_cid";

    public static final String VIDEO_OWNERID = "video_ownerid";

    /**
     * Shared singleton from VideoDbHelper.getInstance, so every VideoDb built from it works on the
     * same open database.
     */
    private VideoDbHelper helper;

    /**
     * Handle for the current call, reassigned from helper on entry to most methods; deleteDbByPath
     * uses whatever isExistByPath left here.
     */
    private SQLiteDatabase db;

    /**
     * Only the helper is fetched here; the database itself is opened lazily by the first
     * getReadableDatabase call in a method.
     */
    public VideoDb(Context context) {
        helper = VideoDbHelper.getInstance(context);
    }

    /**
     * The context is used only when the helper field is null; otherwise the existing helper is
     * returned unchanged.
     */
    public VideoDbHelper getVideoDbHelper(Context context) {
        if (helper == null) {
            helper = VideoDbHelper.getInstance(context);
        }
        return helper;
    }

    /**
     * The defaults written here are what later readers rely on: IS_RENAME "0" makes quaryVideoName
     * return VIDEO_NAME, and an empty VIDEO_NEW_NAME makes quaryVideoNameForShow do the same. A
     * SQLiteException from the insert is logged and swallowed, so the caller gets no signal.
     */
    public void insertVideoFormSDCard(Video video) {
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_ID, video.getVideoId());
        values.put(VIDEO_NAME, video.getVideoName());
        values.put(VIDEO_PATH, video.getVideoUrl());
        values.put(VIDEO_ICON_URL, video.getVideoIconUrl());
        values.put(VIDEO_CREATE_TIME, video.getVideoCreateTime());
        values.put(VIDEO_DURATION, video.getVideoDuration());
        values.put(VIDEO_SIZE, video.getVideoSize());
        values.put(IS_UPLOADING, "0");
        values.put(VIDEO_UPLOAD_PROGRESS, "0");
        values.put(IS_RENAME, "0");
        values.put(VIDEO_NEW_NAME, "");
        values.put(VIDEO_TITLE, "");
        values.put(VIDEO_DESC, "");
        values.put(VIDEO_SHARE_PATH, "");
        values.put(VIDEO_STATUS, video.getShareType());
        values.put(VIDEO_SOURCE, "0");

        try {
            db.insert(DATABASE_TABLE, null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Inserts a placeholder row in which icon, create time, duration, size and status stay empty
     * until updateDbWithRecorded finds the row by name. While the icon is empty
     * quaryVideoForNative skips the row, and with an empty create time the row sorts first in
     * deleteEarliestAutoVideo.
     */
    public void insertVideoFromRecord(Video video) {
        LogUtils.d("test", "insertVideoFromRecord : video.name == " + video.getVideoName());
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_ID, video.getVideoCreateTime());//以createTime作为id
        values.put(VIDEO_NAME, video.getVideoName());
        values.put(VIDEO_PATH, video.getVideoUrl());
        values.put(VIDEO_ICON_URL, "");
        values.put(VIDEO_CREATE_TIME, "");
        values.put(VIDEO_DURATION, "");
        values.put(VIDEO_SIZE, "");
        values.put(IS_UPLOADING, "0");
        values.put(VIDEO_UPLOAD_PROGRESS, "0");
        values.put(IS_RENAME, "0");
        values.put(VIDEO_NEW_NAME, "");
        values.put(VIDEO_TITLE, "");
        values.put(VIDEO_DESC, "");
        values.put(VIDEO_SHARE_PATH, "");
        values.put(VIDEO_STATUS, "");
        values.put(VIDEO_SOURCE, "2");//代表自动录制生成的视频
        try {
            db.insert(DATABASE_TABLE, null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Returns the icon path of the removed row, not its video path. It returns null when videoId
     * is empty or no row matches. The icon path is read before the delete so the row still exists;
     * if several rows share the id, all are deleted and the path comes from the last one read.
     */
    public String deleteDb(String videoId) {
        LogUtils.d("test", "deleteDb");
        if (TextUtils.isEmpty(videoId)) return null;
        String path = null;
        if (isExist(videoId)) {
            db = helper.getReadableDatabase();
            path = quaryVideoIconPath(videoId);
            db.delete(DATABASE_TABLE, VIDEO_ID + " = ?", new String[]{videoId});
        }
        return path;
    }

    public void deleteVideo(Video video) {
    }

    public void deleteDbByPath(String path) {
        if (TextUtils.isEmpty(path)) return;
        if (isExistByPath(path)) {
            // db here is the handle isExistByPath just assigned; every row with this path is
            // removed, not only the first.
            db.delete(DATABASE_TABLE, VIDEO_PATH + " = ?", new String[]{path});
        }
    }

    /**
     * Every row with videoId gets the new title, description and cid; when no row matches, nothing
     * changes and no error is raised.
     */
    public void updateDbBeforeUpload(String title, String video_desc, String videoId, String cid) {
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_TITLE, title);
        values.put(VIDEO_DESC, video_desc);
        values.put(VIDEO_CID, cid);
        db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?", new String[]{videoId});
    }

    public void updateDbForShareUrl(String shareUrl, String videoId) {
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_SHARE_PATH, shareUrl);
        db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?", new String[]{videoId});
    }

    /**
     * progress is stored in a text column. quaryVideoUploadProgress reads it back with getInt, and
     * the insert default "0" also reads as 0.
     */
    public void updateDbWithUpload(String videoId, int progress) {
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_UPLOAD_PROGRESS, progress);
        db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?", new String[]{videoId});
    }

    //录制完成，按 videoName 更新数据库
    public void updateDbWithRecorded(Video video) {
        LogUtils.d("test", "updateDbWithRecorded : video.name == " + video.getVideoName());
        // Also overwrites VIDEO_ID, replacing the create-time id from insertVideoFromRecord, and
        // sets the icon that lets quaryVideoForNative show the row; every row with that name is
        // updated.
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_ID, video.getVideoId());
        values.put(VIDEO_ICON_URL, video.getVideoIconUrl());
        values.put(VIDEO_CREATE_TIME, video.getVideoCreateTime());
        values.put(VIDEO_DURATION, video.getVideoDuration());
        values.put(VIDEO_SIZE, video.getVideoSize());
        values.put(VIDEO_STATUS, video.getShareType());
        db.update(DATABASE_TABLE, values, VIDEO_NAME + " = ?", new String[]{video.getVideoName()});
    }

    /**
     * Returns each VIDEO_ID that is neither null, empty nor "0", in the order the unsorted query
     * yields; duplicate ids are kept.
     */
    public List<String> quaryMd5() {
        db = helper.getReadableDatabase();
        List<String> videoIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE, null);
            while (cursor.moveToNext()) {
                String videoid = cursor.getString(cursor.getColumnIndex(VIDEO_ID));
                if (!TextUtils.isEmpty(videoid) && !"0".equals(videoid)) {
                    videoIds.add(videoid);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return videoIds;
    }


    /**
     * One entry per row, including null names and duplicates, and renames are ignored;
     * quaryVideoNameForShow is the variant that prefers new names.
     */
    public List<String> quaryVideoNames() {
        db = helper.getReadableDatabase();
        List<String> videoNames = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + DATABASE_TABLE, null);
            while (cursor.moveToNext()) {
                String video_name = cursor.getString(cursor.getColumnIndex(VIDEO_NAME));
                videoNames.add(video_name);
            }
        } finally {
            if (cursor != null) {
                cursor.close();//释放cursor
            }
        }
        LogUtils.d("test", " videosNames == " + videoNames + ", videoNames.size == " + videoNames.size());
        return videoNames;

    }

    /**
     * One VIDEO_PATH per row in query order, nulls included.
     */
    public List<String> quaryVideoUrls() {
        db = helper.getReadableDatabase();
        List<String> videoUrls = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + DATABASE_TABLE, null);
            while (cursor.moveToNext()) {
                String video_url = cursor.getString(cursor.getColumnIndex(VIDEO_PATH));
                videoUrls.add(video_url);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videoUrls;
    }

    /**
     * If several rows share videoId, the loop keeps the last row's progress; with no match it
     * returns 0.
     */
    public int quaryVideoUploadProgress(String videoId) {
        db = helper.getReadableDatabase();
        int progressPer = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE + " where video_id=?", new String[]{videoId});
            while (cursor.moveToNext()) {
                progressPer = cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return progressPer;
    }

    /**
     * IS_RENAME "1" is what makes quaryVideoName return the new name. Setting VIDEO_SOURCE to "1"
     * takes the row out of the "2" set, so quaryVideoWithAutoRecord no longer counts it and
     * deleteEarliestAutoVideo no longer removes it.
     */
    public void updataVideoWithRename(String videoId, String videoName) {
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_NEW_NAME, videoName);
        values.put(IS_RENAME, "1");
        values.put(VIDEO_SOURCE, "1");
        db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?", new String[]{videoId});
    }

    /**
     * True when at least one row matches; the finally block closes the cursor even if the query
     * throws.
     */
    public boolean isExist(String videoId) {
        db = helper.getReadableDatabase();
        Cursor cursor = null;
        boolean isExist = false;
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE + " where video_id=?", new String[]{videoId});
            isExist = cursor.moveToNext();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isExist;
    }

    /**
     * Same check as isExist but by VIDEO_PATH; it also leaves db assigned for deleteDbByPath.
     */
    private boolean isExistByPath(String path) {
        db = helper.getReadableDatabase();
        Cursor cursor = null;
        boolean isExist = false;
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE + " where video_path=?", new String[]{path});
            isExist = cursor.moveToNext();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isExist;
    }

    /**
     * Reads only the first matching row. IS_RENAME is read with getInt, so the stored text "1"
     * compares equal to 1. Returns "" when no row matches, though a null column value can still be
     * returned.
     */
    public String quaryVideoName(String videoId) {
        db = helper.getReadableDatabase();
        Cursor cursor = null;
        String videoName = "";
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE + " where video_id= ?", new String[]{videoId});
            if (cursor.moveToFirst()) {
                int flag = cursor.getInt(cursor.getColumnIndex(IS_RENAME));
                if (flag == 1) {
                    videoName = cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME));
                } else {
                    videoName = cursor.getString(cursor.getColumnIndex(VIDEO_NAME));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return videoName;
    }

    //将视频来源改为手动录制
    public void updateVideoWithHandRecord(String videoId) {
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        // As in updataVideoWithRename, moving the source to "1" removes the row from the
        // auto-record count and cleanup.
        values.put(VIDEO_SOURCE, "1");
        db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?", new String[]{videoId});
    }

    /**
     * Returns VIDEO_ICON_URL of the last matching row, or null when none match.
     */
    public String quaryVideoIconPath(String videoId) {
        LogUtils.d("test", "quaryVideoIconPath");
        db = helper.getReadableDatabase();
        String path = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE + " where video_id= ?", new String[]{videoId});
            while (cursor.moveToNext()) {
                path = cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        LogUtils.d("test", "path == " + path);
        return path;
    }

    /**
     * Counts rows whose source is "2". Example: three recordings, one of them later renamed, gives
     * 2.
     */
    public long quaryVideoWithAutoRecord() {
        db = helper.getReadableDatabase();
        Cursor cursor = null;
        long dbCount = 0;
        try {
            cursor = db.rawQuery("select * from " + DATABASE_TABLE + " where video_source= ?",
                    new String[]{"2"});
            dbCount = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.d("test", "db count === " + dbCount);
        return dbCount;
    }

    /**
     * Reads the paths of auto-recorded rows oldest first and deletes the rows for the first x of
     * them, or for all of them when there are fewer. The returned list holds every auto-recorded
     * path, not only the deleted ones. When x is 0 or below, nothing is deleted.
     */
    public List<String> deleteEarliestAutoVideo(int x) {
        db = helper.getReadableDatabase();
        List<String> paths = new ArrayList<>();
        Cursor cursor = null;
        try {
            // video_create_time is a text column, so rows sort as strings: placeholders with an
            // empty time come first, and digit strings of equal length sort like numbers.
            cursor = db.rawQuery("select * from " + DATABASE_TABLE + " where video_source= ? order by video_create_time", new String[]{"2"});
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(VIDEO_PATH));
                paths.add(path);
            }
        } finally {
            if (cursor != null) {
                cursor.close();//释放cursor
            }
        }
        LogUtils.d("test", "videoPaths == " + paths.size() + ", x == " + x);
        if (x > 0) {
            // Example: with 5 paths and x = 2, the rows for paths 0 and 1 are deleted and all 5
            // paths are returned; each delete removes every row sharing that path.
            for (int i = 0; i < x && i < paths.size(); i++) {
                db.delete(DATABASE_TABLE, VIDEO_PATH + " = ?", new String[]{paths.get(i)});
            }
            return paths;
        }
        return paths;
    }

    /**
     * num 0 returns every row, while a positive num caps the query before rows without an icon are
     * dropped. Example: num 5 with two icon-less rows among the first five yields 3 videos. Newest
     * create time comes first, and ties follow insertion order by _id.
     */
    public List<Video> quaryVideoForNative(int num) {
        db = helper.getReadableDatabase();
        List<Video> videoList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (num == 0) {//0 表示不限制条数
                cursor = db.rawQuery("select * from " + DATABASE_TABLE + " order by " + VIDEO_CREATE_TIME + " DESC " + ",_id ASC", null);
            } else {
                // A negative num becomes a negative SQLite LIMIT, which also places no cap on the
                // rows.
                cursor = db.rawQuery("select * from " + DATABASE_TABLE + " order by " + VIDEO_CREATE_TIME + " DESC " + ",_id ASC" + " limit " + num, null);
            }
            while (cursor.moveToNext()) {
                Video video = new Video();
                String videoId = cursor.getString(cursor.getColumnIndex(VIDEO_ID));
                String videoName = cursor.getString(cursor.getColumnIndex(VIDEO_NAME));
                String videoIconUrl = cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL));
                String videoUrl = cursor.getString(cursor.getColumnIndex(VIDEO_PATH));
                // Numeric getters on these text columns rely on SQLite conversion; an empty string
                // reads as 0.
                long videoDuration = cursor.getLong(cursor.getColumnIndex(VIDEO_DURATION));
                String videoNName = cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME));
                long videoCreateTime = cursor.getLong(cursor.getColumnIndex(VIDEO_CREATE_TIME));
                long videoSize = cursor.getLong(cursor.getColumnIndex(VIDEO_SIZE));
                int uploadProgress = cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS));
                int shareType = cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS));
                String cid = cursor.getString(cursor.getColumnIndex(VIDEO_CID));
                video.setVideoId(videoId);
                video.setVideoName(videoName);
                video.setVideoIconUrl(videoIconUrl);
                video.setVideoUrl(videoUrl);
                video.setVideoDuration(videoDuration);
                video.setVideoNewName(videoNName);
                video.setVideoCreateTime(videoCreateTime);
                video.setVideoSize(videoSize);
                video.setUploadProgress(uploadProgress);
                video.setShareType(shareType);
                video.setCid(cid);
                LogUtils.d("progress", " video progress == " + video.getUploadProgress());
                // Rows with a null or empty icon, such as insertVideoFromRecord placeholders, are
                // left out.
                if (!TextUtils.isEmpty(video.getVideoIconUrl()))
                    videoList.add(video);
            }
        } finally {
            if (cursor != null) {
                cursor.close();//释放cursor
            }
        }
        return videoList;
    }

    /**
     * Each loop pass replaces the object, so with several matches the last row wins, and null
     * means no match. Unlike quaryVideoForNative, it also fills title, description and share URL.
     */
    public Video quaryVideoInfo(String videoId) {
        db = helper.getReadableDatabase();
        Video video = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE + " where video_id=?", new String[]{videoId});
            while (cursor.moveToNext()) {
                video = new Video();
                video.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
                video.setVideoName(cursor.getString(cursor.getColumnIndex(VIDEO_NAME)));
                video.setVideoIconUrl(cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL)));
                video.setVideoUrl(cursor.getString(cursor.getColumnIndex(VIDEO_PATH)));
                video.setVideoDuration(cursor.getLong(cursor.getColumnIndex(VIDEO_DURATION)));
                video.setVideoNewName(cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME)));
                video.setVideoCreateTime(cursor.getLong(cursor.getColumnIndex(VIDEO_CREATE_TIME)));
                video.setVideoSize(cursor.getLong(cursor.getColumnIndex(VIDEO_SIZE)));
                video.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));
                video.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));
                video.setVideoDesc(cursor.getString(cursor.getColumnIndex(VIDEO_DESC)));
                video.setVideoShareUrl(cursor.getString(cursor.getColumnIndex(VIDEO_SHARE_PATH)));
                video.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
                video.setCid(cursor.getString(cursor.getColumnIndex(VIDEO_CID)));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return video;
    }

    /**
     * Same mapping as quaryVideoInfo, selected by VIDEO_PATH: the last matching row wins and null
     * means no match.
     */
    public Video quaryVideoInfoWithPath(String path) {
        db = helper.getReadableDatabase();
        Video video = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " +
                    DATABASE_TABLE + " where video_path=?", new String[]{path});
            while (cursor.moveToNext()) {
                video = new Video();
                video.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
                video.setVideoName(cursor.getString(cursor.getColumnIndex(VIDEO_NAME)));
                video.setVideoIconUrl(cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL)));
                video.setVideoUrl(cursor.getString(cursor.getColumnIndex(VIDEO_PATH)));
                video.setVideoDuration(cursor.getLong(cursor.getColumnIndex(VIDEO_DURATION)));
                video.setVideoNewName(cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME)));
                video.setVideoCreateTime(cursor.getLong(cursor.getColumnIndex(VIDEO_CREATE_TIME)));
                video.setVideoSize(cursor.getLong(cursor.getColumnIndex(VIDEO_SIZE)));
                video.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));
                video.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));
                video.setVideoDesc(cursor.getString(cursor.getColumnIndex(VIDEO_DESC)));
                video.setVideoShareUrl(cursor.getString(cursor.getColumnIndex(VIDEO_SHARE_PATH)));
                video.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
                video.setCid(cursor.getString(cursor.getColumnIndex(VIDEO_CID)));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return video;
    }

    /**
     * For each row, shows VIDEO_NEW_NAME when it is non-empty and differs from VIDEO_NAME, and
     * VIDEO_NAME otherwise; unlike quaryVideoName it ignores IS_RENAME. Example: name "a" with new
     * name "" gives "a", and with new name "b" gives "b".
     */
    public List<String> quaryVideoNameForShow() {
        db = helper.getReadableDatabase();
        List<String> videoNames = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + DATABASE_TABLE, null);
            while (cursor.moveToNext()) {
                String video_name = cursor.getString(cursor.getColumnIndex(VIDEO_NAME));
                String video_new_name = cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME));
                if (!TextUtils.isEmpty(video_new_name) && !video_new_name.equals(video_name)) {
                    videoNames.add(video_new_name);
                } else {
                    videoNames.add(video_name);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();//释放cursor
            }
        }
        return videoNames;
    }

    /**
     * The int is stored as text in VIDEO_STATUS, which is why getUnFinishVideoList can match it
     * against quoted values.
     */
    public void updateVideoUploadStatus(String videoId, int status) {
        db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(VIDEO_STATUS, status);
        db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?", new String[]{videoId});
    }

    /**
     * Selects rows whose status is "1", "2", "3", "4" or "6" and sorts them descending as text.
     * With single-character values that equals numeric order, so "6" rows come first. Each row
     * becomes a full Video, as in quaryVideoInfo.
     */
    public List<Video> getUnFinishVideoList() {
        db = helper.getReadableDatabase();
        List<Video> videoList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + DATABASE_TABLE + " where " + VIDEO_STATUS + " in ('1'," + "'2'," + "'3'," + "'4'," + "'6')" + " Order by " + VIDEO_STATUS + " DESC ", null);
            while (cursor.moveToNext()) {
                Video video = new Video();
                video.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
                video.setVideoName(cursor.getString(cursor.getColumnIndex(VIDEO_NAME)));
                video.setVideoIconUrl(cursor.getString(cursor.getColumnIndex(VIDEO_ICON_URL)));
                video.setVideoUrl(cursor.getString(cursor.getColumnIndex(VIDEO_PATH)));
                video.setVideoDuration(cursor.getLong(cursor.getColumnIndex(VIDEO_DURATION)));
                video.setVideoNewName(cursor.getString(cursor.getColumnIndex(VIDEO_NEW_NAME)));
                video.setVideoCreateTime(cursor.getLong(cursor.getColumnIndex(VIDEO_CREATE_TIME)));
                video.setVideoSize(cursor.getLong(cursor.getColumnIndex(VIDEO_SIZE)));
                video.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));
                video.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));
                video.setVideoDesc(cursor.getString(cursor.getColumnIndex(VIDEO_DESC)));
                video.setVideoShareUrl(cursor.getString(cursor.getColumnIndex(VIDEO_SHARE_PATH)));
                video.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
                video.setCid(cursor.getString(cursor.getColumnIndex(VIDEO_CID)));
                videoList.add(video);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return videoList;
    }

    /**
     * Closes the shared helper, which also clears VideoDbHelper's singleton so the next
     * getInstance builds a new one; other VideoDb objects holding this helper share the closed
     * database.
     */
    public void closeDb() {
        if (helper != null) {
            LogUtils.d(TAG, "closeDb");
            helper.close();

        }
    }
}
