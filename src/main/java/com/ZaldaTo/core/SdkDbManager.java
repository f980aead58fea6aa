/*
 * Defines the storage contract for recorded videos: adding, renaming and deleting entries,
 * querying names, ids, URLs and details, tracking upload progress, status and share URLs, and the
 * number of auto-recorded videos to keep. The class that does the work is named in the plugin
 * config under "recplay_db" and is created once by reflection in getInstance. DbManager implements
 * the contract, opening its database in initVideoDB and closing it in release.
 */
package com.ZaldaTo.core;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.ConfigUtils;

import java.lang.reflect.Constructor;
import java.util.List;

public abstract class SdkDbManager {

    public abstract List<String> deleteDataWithEarliest(int videoNum);//删除autoVideoNum以外的视频并及时更新数据库

    public abstract void updateDbBeforeUpload(String title, String desc, String videoId, String cid);

    public abstract void updateDbForShareUrl(String shareUrl, String videoId);

    public abstract void deleteAndUpdateDb(String videoId);

    public abstract int getNumWithAutoRecord();

    public abstract void addDataToDb(Video video);

    public abstract void updateDbWithUpload(String videoId, int progress);

    public abstract void updateDbWithRecorded(Video video);

    public abstract void renameAndUpdateDb(String videoId, String newName);

    public abstract void deleteAndUpdateDbByPath(String path);

    public abstract String getVideoName(String videoId);

    public abstract void updateDbWithHandRecord();

    public abstract List<Video> getVideoFromDb();

    public abstract void setAutoRecordNum(int autoRecordNum);

    public abstract int getAutoRecordNum();

    public abstract Video getVideoInfo(String videoId);

    public abstract Video getVideoInfoWithPath(String path);

    public abstract Video getLastVideo();

    public abstract List<String> getShowNameOfVideo();

    public abstract List<Video> getUnFinishVideoList();

    public abstract boolean isVideoExist(String videoId);

    public abstract List<String> getVideoIds();

    public abstract void release();

    public abstract List<String> getVideoNames();

    public abstract List<String> getVideoUrls();

    public abstract void addVideoFormSDCard(Video video);

    public abstract void updataVideoStatus(String videoId, int status);

    public abstract int getVideoUploadProgress(String videoMd5);

    public abstract void initVideoDB(Context context);

    /**
     * Shared instance; it stays null until a configured class is built successfully.
     */
    private static SdkDbManager manager;

    /**
     * Returns null without caching when "recplay_db" is empty, and returns null after printing any
     * exception, so the next call tries again. The named class needs a constructor taking a
     * Context.
     */
    public static SdkDbManager getInstance(Context context) {
        if (manager == null) {
            try {
                ConfigUtils configUtils = new ConfigUtils(context);
                String path = configUtils.getValueWithKeyFromPlugin("recplay_db");
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                Class<?> clazz = Class.forName(path);
                Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class);
                constructor.setAccessible(true);
                //通过反射创建插件配置中指定的实现类实例
                manager = (SdkDbManager) constructor.newInstance(context);
                constructor.setAccessible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return manager;
    }

}
