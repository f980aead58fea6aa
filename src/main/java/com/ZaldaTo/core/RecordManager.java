/*
 * Runs screen recording through one subclass that is picked at runtime and created once:
 * getInstance reads a class name from the plugin config under "recplay_recorder" and builds it by
 * reflection. The subclass reports support, recording and paused state, while this base class
 * checks support, registers the file and collects metadata. startRecording stores the save path
 * and adds a Video row through RecPlay.sSdkDbManager. While recording, setMetadata adds key/value
 * pairs to a list. The recorder callbacks clear that list, or store it by the file's MD5 and
 * update the database, before passing each event on to the registered listeners.
 */
package com.ZaldaTo.core;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.ZaldaTo.common.Metadata;
import com.ZaldaTo.common.MetadataMap;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.MD5Utils;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the RecorderListener callbacks itself, does its own bookkeeping first, and then passes
 * each event to every registered listener.
 */
public abstract class RecordManager implements RecPlay.Recorder.RecorderListener {

    protected static final String KEY_VIDEO_PATH = "filePath";
    protected static final String KEY_AUDIO_ENABLE = "audioEnable";

    protected static final String KEY_VIDEO_QUALITY = "videoDefinition";
    protected static final String KEY_BIT_RATE = "videoBitrate";
    protected static final String KEY_FRAME_RATE = "videoFramerate";

    /**
     * Only stored and returned here, through setMediaProjection and getMediaProjection; the base
     * class itself never reads it.
     */
    private MediaProjection mediaProjection;

    /**
     * 视频保存路径
     */
    protected String mVideoSavePath;

    /**
     * 当前录制的视频元数据
     */
    private List<Metadata> mMetadataList = new ArrayList<Metadata>();

    /**
     * 视频元数据信息 map<视频文件md5,元数据list>
     */
    protected Map<String, List<Metadata>> mMetadataMap;

    /**
     * Created lazily by getInstance and shared by the whole process; it stays null when the
     * configured class cannot be built, so the next getInstance call tries again.
     */
    private static RecordManager manager;

    /**
     * Copy-on-write, so the callback loops walk a snapshot and a listener can register or
     * unregister during a callback without a ConcurrentModificationException.
     */
    private List<RecPlay.Recorder.RecorderListener> recorderListeners = new CopyOnWriteArrayList<>();

    protected RecordManager(Context context) {
        // onRecordingStopped writes each finished recording's metadata into this map, which is
        // looked up by the app's package name.
        mMetadataMap = MetadataMap.getMap(context.getPackageName());
    }

    /**
     * The configured class must extend RecordManager and declare a constructor taking a Context.
     * Any visibility works because the constructor is made accessible only for the call. Every
     * reflection failure is only printed, and null is returned.
     */
    protected static RecordManager getInstance(Context context) {
        if (manager == null) {
            try {
                ConfigUtils configUtils = new ConfigUtils(context);
                String path = configUtils.getValueWithKeyFromPlugin("recplay_recorder");
                // A missing or empty config value is logged and leaves manager null, so callers
                // get null.
                if (TextUtils.isEmpty(path)) {
                    LogUtils.e("the value of recplay_recorder in plugin_config is null");
                } else {
                    Class<?> clazz = Class.forName(path);
                    Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class);
                    constructor.setAccessible(true);
                    manager = (RecordManager) constructor.newInstance(context);
                    constructor.setAccessible(false);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return manager;
    }

    /**
     * 注册监听器
     * @param listener listener
     */
    protected synchronized void registerListener(RecPlay.Recorder.RecorderListener listener) {
        // The contains check keeps a listener from being added twice, so it receives each callback
        // only once.
        if (recorderListeners != null) {
            if (!recorderListeners.contains(listener)) {
                recorderListeners.add(listener);
            }
        }
    }

    /**
     * 取消注册监听器
     * @param listener
     */
    protected synchronized void unRegisterListener(RecPlay.Recorder.RecorderListener listener) {
        if (recorderListeners != null) {
            if (recorderListeners.contains(listener)) {
                recorderListeners.remove(listener);
            }
        }
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    /**
     * 获取本次录像时长
     * @return
     */
    protected abstract long getRecordTime();

    /**
     * 检测 SDK 是否支持录屏功能
     *
     * @return 大于 -1 表示支持
     */
    protected abstract int isSupported();

    /**
     * 快速检测 SDK 是否支持 HD 录屏功能。
     *
     * @return 如果支持则返回 true，否则返回 false。
     */
    protected abstract boolean isHDSupported();

    public boolean isSdk() {
        return true;
    }

    protected int getType() {
        return 0;
    }

    /**
     * 初始化
     */
    protected abstract void initialize();

    /**
     * 清理资源
     */
    protected abstract void release();

    /**
     * 开始直播。
     * @return 如果调用成功则返回 true
     */
    protected boolean startLiveRecording(int screenWidth) {
        // isSupported signals support with any value above -1: 0 passes, -1 fails. A failure goes
        // through onRecordingFailed, which also clears collected metadata and notifies listeners.
        final boolean availableForLive = (this.isSupported() > -1);
        if (!availableForLive) {
            onRecordingFailed(ErrorCode.RECORDING_NOT_SUPPORTED, "RECORDING_NOT_SUPPORTED [" + availableForLive + "]");
            return false;
        }
        return true;
    }

    /**
     * 开始录制 video recording (screen + mic audio)
     */
    protected boolean startRecording(String saveFilePath) {
        // The path is stored even when it is empty, because onRecordingStopped later hashes and
        // reports whatever is held here.
        mVideoSavePath = saveFilePath;
        LogUtils.d("test","startRecording ; mVideoSavePath = " + mVideoSavePath);
        if(!TextUtils.isEmpty(saveFilePath)){
            File videoFile = new File(saveFilePath);
            Video video = new Video();
            String fileName = videoFile.getName();
            // Only the last dot is dropped, so "a.clip.mp4" gives the name "a.clip"; a name with
            // no dot is used whole.
            int dotIndex = fileName.lastIndexOf(".");
            video.setVideoName(dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName);
            video.setVideoUrl(saveFilePath);
            // Relies on RecPlay.sSdkDbManager already being set when recording starts.
            RecPlay.sSdkDbManager.addDataToDb(video);
        }else{
            LogUtils.w("startRecording : video path is null!");
            return false;
        }
        return true;
    }

    /**
     * 暂停录制。
     *
     * @return 如果调用成功则返回 true。
     */
    protected boolean pauseRecording() {
        final boolean availableForLive = (this.isSupported() > -1);
        if (!availableForLive) {
            onRecordingFailed(ErrorCode.RECORDING_NOT_SUPPORTED, "RECORDING_NOT_SUPPORTED [" + availableForLive + "]");
            return false;
        }
        return true;
    }

    /**
     * 继续上次的录制。
     * @return 如果调用成功则返回 true
     */
    protected boolean resumeRecording() {
        final boolean availableForLive = (this.isSupported() > -1);
        if (!availableForLive) {
            onRecordingFailed(ErrorCode.RECORDING_NOT_SUPPORTED, "RECORDING_NOT_SUPPORTED [" + availableForLive + "]");
            return false;
        }
        return true;
    }

    /**
     * 结束录制。
     *
     * @return 如果当前既未录制也未暂停则返回 true
     */
    protected boolean stopRecording() {
        // Returns true only once the subclass reports neither recording nor paused; while either
        // is true the base call returns false.
        return !this.isRecording() && !this.isPaused();
    }

    /**
     * 检测是否正在录制
     *
     * @return 是否正在录制
     */
    protected abstract boolean isRecording();

    /**
     * 检测录屏是否暂停
     *
     * @return 是否暂停
     */
    protected abstract boolean isPaused();

    /**
     * 设置元数据
     * @param key
     * @param value
     */
    void setMetadata(String key, Object value) {
        // Pairs are accepted only while isRecording is true, so they attach to the current file. A
        // repeated key is kept as a separate entry, not overwritten.
        if(TextUtils.isEmpty(key) || value == null) return;
        if(!isRecording()) {
            LogUtils.i("set metadata ["+ key +"] failed. current not recording.");
            return;
        }
        LogUtils.i("set metadata ["+ key +","+ value +"]");
        mMetadataList.add(new Metadata(key, value));
    }

    /**
     * 设置元数据
     * @param params
     */
    void setMetadata(HashMap<String, Object> params) {
        // Unlike the single-pair version, null values inside the map are not filtered out.
        if(params == null || params.isEmpty()) return;
        if(!isRecording()) {
            LogUtils.i("set metadata ["+ new Gson().toJson(params) +"] failed. current not recording.");
            return;
        }
        for(Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            LogUtils.i("set metadata ["+ key +","+ value +"]");
            mMetadataList.add(new Metadata(key, value));
        }
    }

    /**
     * Clears metadata left over from a previous run before notifying listeners, so only pairs set
     * after this start are saved.
     */
    @Override
    public void onRecordingStarted() {
        //清理掉上次的metadata的内容
        mMetadataList.clear();
        //调用注册的监听器进行回调
        if(recorderListeners != null){
            for(RecPlay.Recorder.RecorderListener listener : recorderListeners){
               if(listener != null)
                   listener.onRecordingStarted();
            }
        }
    }

    @Override
    public void onRecordingStopped() {

        // Metadata is stored only when pairs were collected and an MD5 of the saved file could be
        // computed. A copy is stored, so the clear at the next start does not empty the saved
        // entry.
        if(!mMetadataList.isEmpty()){
            //有元数据，进行保存
            String code = MD5Utils.getFileMd5(mVideoSavePath);
            if (code != null) {
                //map中以视频文件的MD5值为key值，所以进行查询的时候也应该使用MD5
                //没有调用setMetaData方法，则没有保存元数据信息
                mMetadataMap.put(code, new ArrayList<Metadata>(mMetadataList));
            }
        }
        LogUtils.d("test","mVideoSavePath == " + mVideoSavePath);
        // The database is updated even when there is no metadata. The path is cleared only after
        // listeners run, so they still see this recording's state.
        RecPlay.updateDB(mVideoSavePath);
        //调用注册的监听器进行回调
        if(recorderListeners != null){
            for(RecPlay.Recorder.RecorderListener listener : recorderListeners){
                if(listener != null)
                    listener.onRecordingStopped();
            }
        }
        //录屏结束后重置save file置为null，防止数据被污染
        mVideoSavePath = null;
    }

    @Override
    public void onRecordingWarning(int code, String description) {
            if(recorderListeners != null){
                for(RecPlay.Recorder.RecorderListener listener : recorderListeners){
                if(listener != null)
                    listener.onRecordingWarning(code,description);
            }
        }
    }

    /**
     * Drops collected metadata but keeps mVideoSavePath, so a failed run does not leave pairs for
     * the next file.
     */
    @Override
    public void onRecordingFailed(int code, String description) {
        //清理metaData，防止上次缓存文件污染本次新建的文件
        mMetadataList.clear();
        if(recorderListeners != null){
            for(RecPlay.Recorder.RecorderListener listener : recorderListeners){
                if(listener != null)
                    listener.onRecordingFailed(code,description);
            }
        }
    }

}
