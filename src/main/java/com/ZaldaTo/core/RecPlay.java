/*
 * Entry point of the recording SDK. initialize wires static singletons for the database, recorder,
 * authorizer and share manager, and the nested Recorder and Sharer classes forward to them. All
 * state lives in static fields, so one set serves the whole process, and the null checks on each
 * field let calls made before initialize return defaults rather than throw. updateDB fills in a
 * recording's row after the file is written, and showUI offers the newest row for publishing.
 */
package com.ZaldaTo.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.MetadataMap;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.DateUtil;
import com.ZaldaTo.common.utils.FileUtils;
import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.share.ShareConfig;
import com.ZaldaTo.share.ShareType;
import com.qiniu.conf.Conf;
import com.torrerel.RecPlay.R;

import java.io.File;

/**
 * Facade of the recording SDK. Until initialize has run, the Recorder and Sharer calls do nothing
 * and answer false, null or ErrorCode.RECPLAY_NOT_INIT.
 */
public class RecPlay {

    /**
     * Application context set by initialize; setVideoQuality checks it for null.
     */
    public static Context context;

    /**
     * Also returned by getSdkDbManager; updateDB, showUI and getVideoInfo check it for null.
     */
    public static SdkDbManager sSdkDbManager;

    public static boolean USE_BAIDU_STAT;

    /**
     * Assigned only after RecordManager.initialize has returned; every Recorder method treats null
     * as not initialised.
     */
    private static RecordManager sRecordManager;

    private static Authorizer sAuthorizer;

    /**
     * Doubles as the initialized flag: it is assigned last, and initialize returns early once it
     * is set.
     */
    private static IShare sShare;

    public static SdkDbManager getSdkDbManager() {
        return sSdkDbManager;
    }

    /**
     * Null until initialize has created the authorizer.
     */
    public static Authorizer getAuthorizer() {
        return sAuthorizer;
    }

    /**
     * Copies the raw configs into the files folder, takes the server hosts and app credentials from
     * plugin_config, then creates the database, recorder, authorizer and share manager named there.
     * Later calls do nothing once the share manager is running.
     */
    public static void initialize(Application app) {
        // Because sShare is set last, a call that throws part way through leaves it null, and a
        // later call runs every step again.
        if (sShare != null) {
            return;
        }
        context = app;
        // The copies come first because the ConfigUtils reads below take their values from
        // plugin_config.
        FileUtils.moveRawFile(app, "plugin_config.properties", R.raw.plugin_config);
        FileUtils.moveRawFile(app, "recorder_config.properties", R.raw.recorder_config);
        ACRAUtil.init(app);

        ConfigUtils config = new ConfigUtils(app);
        Constants.API_HOST = config.getValueWithKeyFromPlugin("api_host");
        Constants.SHARE_HOST = config.getValueWithKeyFromPlugin("share_host");
        // Conf.UP_HOST is a static of the upload library, so this sets the upload host for the
        // whole process.
        Conf.UP_HOST = config.getValueWithKeyFromPlugin("qiniu_up_host");
        // HttpUtils and UploadTaskThread read these from the preferences.
        for (String key : new String[] { "appId", "appKey", "channelId", "channelKey" }) {
            PreferencesUtils.putString(app, key, config.getValueWithKeyFromPlugin(key));
        }

        // The database is created first because the share manager below is given it.
        sSdkDbManager = SdkDbManager.getInstance(app);
        sSdkDbManager.initVideoDB(app);
        RecordManager recordManager = RecordManager.getInstance(app);
        recordManager.initialize();
        sRecordManager = recordManager;
        // The authorizer must exist before the share manager, which takes it as an argument.
        sAuthorizer = Authorizer.getInstance(app);
        // Published only once initialized, so another thread never sees a share manager without
        // its queue.
        IShare share = IShare.getInstance(app, sAuthorizer, sSdkDbManager);
        share.initialize();
        sShare = share;
    }

    /**
     * Completes the row that RecordManager.startRecording added for this file (matched by name):
     * MD5 id, size, time, duration, thumbnail and status UNKNOW.
     */
    public static void updateDB(String path) {
        if (sSdkDbManager == null || TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        Video video = new Video();
        // The row name is the file name without its last extension: clip.mp4 gives clip and
        // a.b.mp4 gives a.b, while a name without a dot is kept whole.
        video.setVideoName(dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName);
        video.setVideoUrl(path);
        // Null when the file cannot be read; otherwise this is the id that Sharer.getVideoInfo
        // looks the row up by.
        video.setVideoId(MD5Utils.getFileMd5(path));
        // For a missing file, length and lastModified both give 0 rather than throwing.
        video.setVideoSize(file.length());
        video.setVideoCreateTime(file.lastModified());
        video.setVideoDuration(AndroidUtils.getMediaDurationTime(path));
        video.setVideoIconUrl(AndroidUtils.createVideoThumbnail(path, false));
        // UNKNOW (0) is outside the statuses getUnFinishVideoList selects, so a resume of every
        // unfinished upload does not pick this row up.
        video.setShareType(ShareType.UNKNOW.value());
        sSdkDbManager.updateDbWithRecorded(video);
    }

    /**
     * Shows the newest recording with the share content, offering to publish it with the default
     * title and description. The type is not used by this preview.
     */
    public static void showUI(final Activity activity, int type) {
        // The whole body runs on the UI thread, where the dialog has to be built, so showUI may be
        // called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The newest row is read when the Runnable runs, not when showUI is called.
                final Video video = sSdkDbManager == null ? null : sSdkDbManager.getLastVideo();
                final ShareConfig config = new ShareConfig(activity);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(video == null ? "没有录像" : video.getVideoName())
                        .setMessage(config.getShareContent())
                        .setNegativeButton("关闭", null);
                // Without a video only the close button is offered, so publishVideo is never
                // called with a null path from here.
                if (video != null) {
                    builder.setPositiveButton("发布", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The default title and description are read at tap time, so a change
                            // made while the dialog is open is used.
                            Sharer.publishVideo(video.getVideoUrl(), config.getDefaultTitle(), config.getDefaultDesc());
                        }
                    });
                }
                builder.show();
            }
        });
    }

    /**
     * Static recorder controls that forward to the RecordManager; before initialize they return
     * false or do nothing.
     */
    public static class Recorder {

        /** -1 unsupported, 0 supported, 1 supported in HD; RECPLAY_NOT_INIT before initialize. */
        public static int isSupported() {
            return sRecordManager == null ? ErrorCode.RECPLAY_NOT_INIT : sRecordManager.isSupported();
        }

        public static boolean isHDSupported() {
            return sRecordManager != null && sRecordManager.isHDSupported();
        }

        public static void setVideoQuality(String quality) {
            if (context != null) {
                // Needs only the context, so it works as soon as initialize has set it, even if a
                // later initialize step threw.
                new ConfigUtils(context).setVideoQuality(quality);
            }
        }

        /** Records into a new file named after the current time in the SDK folder. */
        public static boolean startRecording() {
            if (sRecordManager == null) {
                return false;
            }
            // mkdirs does nothing when the folder already exists.
            File dir = new File(MetadataMap.UPLOAD_SAVE_PATH);
            dir.mkdirs();
            // The name is the start time in DateUtil.YMDHMS_FORMAT plus .mp4, and updateDB strips
            // the .mp4 again to name the row.
            String name = DateUtil.getDateFormat(System.currentTimeMillis(), DateUtil.YMDHMS_FORMAT) + ".mp4";
            return sRecordManager.startRecording(new File(dir, name).getAbsolutePath());
        }

        public static boolean stopRecording() {
            return sRecordManager != null && sRecordManager.stopRecording();
        }

        public static boolean isRecording() {
            return sRecordManager != null && sRecordManager.isRecording();
        }

        public static void registerListener(RecorderListener listener) {
            if (sRecordManager != null) {
                sRecordManager.registerListener(listener);
            }
        }

        public static void unRegisterListener(RecorderListener listener) {
            if (sRecordManager != null) {
                sRecordManager.unRegisterListener(listener);
            }
        }

        /**
         * Callbacks added through registerListener; the error and warning codes come from the
         * recorder.
         */
        public interface RecorderListener {
            void onRecordingStarted();

            void onRecordingStopped();

            void onRecordingFailed(int errorCode, String message);

            void onRecordingWarning(int warningCode, String message);
        }
    }

    /**
     * Upload controls that forward to the share manager; before initialize they do nothing or
     * return null.
     */
    public static class Sharer {

        /** A null or empty id pauses every queued and running upload. */
        public static void pausePublishVideo(String videoId) {
            if (sShare != null) {
                sShare.pausePublishVideo(videoId);
            }
        }

        /** A null or empty id resumes every unfinished upload. */
        public static void resumePublishVideo(String videoId) {
            if (sShare != null) {
                sShare.resumePublishVideo(videoId);
            }
        }

        public static Video getVideoInfo(String videoId) {
            // Null before initialize and for an id that has no row.
            return sSdkDbManager == null ? null : sSdkDbManager.getVideoInfo(videoId);
        }

        /** Queues the file for upload without a category; returns its video id. */
        public static String publishVideo(String path, String title, String desc) {
            // The returned id is the one that pausePublishVideo, resumePublishVideo and
            // getVideoInfo take.
            return sShare == null ? null : sShare.publishVideo(path, title, desc, "0");
        }

        /**
         * Upload callbacks, each keyed by the id publishVideo returned; the share URL arrives with
         * onUploadPrepared.
         */
        public interface SharerListener {
            void onUploadFailed(String videoId, int errorCode, String message);

            void onUploadPreparing(String videoId);

            void onUploadPrepared(String videoId, String shareUrl);

            void onUploadProgress(String videoId, float progress);

            void onUploadStarted(String videoId);

            void onUploadCompleted(String videoId);

            void onUploadPaused(String videoId);
        }
    }
}
