/*
 * Base for the video-sharing back end: one implementation, named by the recplay_share plugin
 * setting, is built by reflection with the context, authorizer and database manager, then reused
 * for every later call. Subclasses implement publishing, pausing, resuming and status queries.
 * getShareUrl builds the public play link from a play key.
 */
package com.ZaldaTo.core;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.ConfigUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class IShare {
    /**
     * Set once by the first successful getInstance; the arguments of later calls are ignored.
     */
    private static IShare mShare;

    protected abstract void removeShareListener(RecPlay.Sharer.SharerListener sharerListener);

    protected abstract void addShareListener(RecPlay.Sharer.SharerListener sharerListener);

    protected abstract void initialize();

    protected abstract void release();
    /**
     * 分享视频接口
     */
    protected abstract String publishVideo(String filePath, String title, String description, String videoId);

    protected abstract int getVideoStatus(String videoId);

    protected abstract void setShareContent(String videoId);

    protected abstract void resumePublishVideo(String videoId);

    protected abstract void setDefaultTitle(String title);

    protected abstract void setDefaultDesc(String desc);

    protected abstract void pausePublishVideo(String videoId);

    protected abstract List<Video> getUnFinishedFileList();

    protected static IShare getInstance(Context context, Authorizer authorizer, SdkDbManager smanager) {
        if (mShare == null) {
            Constructor<?> constructor;
            try {

                String className = new ConfigUtils(context).getValueWithKeyFromPlugin("recplay_share");
                Class<?> claz = Class.forName(className);
                // The implementation must declare a (Context, Authorizer, SdkDbManager)
                // constructor. Any reflection failure is only printed and null is returned, and
                // the next call tries again.
                constructor = claz.getDeclaredConstructor(Context.class, Authorizer.class, SdkDbManager.class);
                constructor.setAccessible(true);
                mShare = (IShare) constructor.newInstance(context, authorizer, smanager);
                constructor.setAccessible(false);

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
        return mShare;
    }

    public String getShareUrl(String playkey) {
        String url = null;
        // An empty or null key yields null instead of a link with no key.
        if (TextUtils.isEmpty(playkey))
            return url;
        // For the key abc the result is SHARE_HOST followed by /video/play/abc.
        url = Constants.SHARE_HOST + "/video/play/" + playkey;
        return url;

    }

	public abstract boolean isUploading(String playCode);

}
