/*
 * Keeps one SQLiteOpenHelper for the recplay.db database, creating the video table on first open
 * and adding two columns when upgrading from version 1. Callers get it through getInstance, and
 * close clears the shared instance so the next call builds a fresh helper.
 */
package com.ZaldaTo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoDbHelper extends SQLiteOpenHelper {

    private static VideoDbHelper mVDBHelper;

    private static final String DATABASE_NAME = "recplay.db";

    //数据库版本号必须大于1才会执行onUpgrade()
    private static final int DATABASE_VERSION = 2;

    /**
     * Returns the same helper until close clears the field; the context matters only on the call
     * that creates it.
     */
    protected static VideoDbHelper getInstance(Context context) {
        if (mVDBHelper == null) {
            mVDBHelper = new VideoDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return mVDBHelper;
    }

    private VideoDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get video_cid and video_ownerid directly; every column except _id is
        // varchar, so SQLite stores values with text affinity.
        db.execSQL("create table video(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " video_id varchar(10),"
                + "video_name varchar(100),"
                + "video_path varchar(100),"
                + "video_icon_url varchar(100),"
                + "video_create_time varchar(50),"
                + "video_duration varchar(100),"
                + "video_size varchar(100),"
                + "is_uploading varchar(1),"
                + "video_upload_pregress varchar(3),"
                + "is_rename varchar(1),"
                + "video_new_name varchar(100),"
                + "video_title varchar(100),"
                + "video_desc varchar(300),"
                + "video_share_path varchar(100),"
                + "video_status varchar(10),"
                + "video_source varchar(1),"
                + "video_cid varchar(10),"
                + "video_ownerid varchar(30))");
    }

    @Override
    public synchronized void close() {
        super.close();
        mVDBHelper = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a database at version 1 is altered, and the added columns have no declared type;
        // any other old version is left unchanged.
        switch (oldVersion) {
            case 1: // 增加2个字段
                db.execSQL("ALTER TABLE video ADD COLUMN " + VideoDb.VIDEO_CID);
                db.execSQL("ALTER TABLE video ADD COLUMN " + VideoDb.VIDEO_OWNERID);
                break;
            default:
                break;
        }
    }

}
