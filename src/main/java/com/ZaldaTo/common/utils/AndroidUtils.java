/*
 * Static Android helpers for converting display units, checking network, storage and memory,
 * reading video durations, grabbing and saving video frames, parsing strings and reading device
 * and app details. The class keeps no mutable state; the only field is the constant log tag. Each
 * media method builds its own MediaMetadataRetriever and releases it in a finally block, so calls
 * are independent and need no set-up order. The saving thumbnail methods write a JPEG next to the
 * video and return its path, or null on failure. checkNetWork builds on isConnect and
 * isWifiConnected.
 */
package com.ZaldaTo.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Android工具类
 */
public class AndroidUtils {

    /**
     * Log tag for this class's messages; the two FileNotFoundException branches log under their
     * own literal tag instead.
     */
    private static final String TAG = "AndroidUtils";

    /**
     * 隐藏软键盘
     *
     * @param view 当前控件
     */
    public static void hideKeyboard(View view) {
        // A null view is ignored. The keyboard is hidden through the view's window token, so the
        // view must be attached to the window holding focus.
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    /**
     * 获取文本字符长度（一个中文字符算2长度）
     *
     * @param text 文本
     * @return 字符长度
     */

    public static int calcTextSize(CharSequence text) {
        // Starts from the UTF-16 length and adds one for each match, so each matched char counts
        // twice; "ab中" gives 3 + 1 = 4. A null text throws NullPointerException here.
        int textSize = text.length();
        // Matches any char above U+00FF, so Latin-1 letters such as é still count once.
        String regex = "[^\\x00-\\xff]";// 双字节字符
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find()) {
            textSize++;
        }
        return textSize;
    }

    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to nearest: at density 2.75, 10dp
        // gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px转dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as dip2px: 28 px at density 2.75 gives 10.18 + 0.5, truncated to 10.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取网络文件名
     *
     * @param url 网络文件地址
     * @return 网络文件名
     */

    public static String getFileNameFromUrl(String url) {
        String fileName = null;
        // Only the last '?' counts as the query start; a '?' at index 0 or 1 is treated as having
        // no query.
        int index = url.lastIndexOf('?');
        if (index > 1) {
            // The name is the text between the last '/' before the query and the '?':
            // "dl/a.apk?v=2" gives "a.apk". With no '/', lastIndexOf returns -1, so the name
            // starts at 0.
            fileName = url.substring(url.lastIndexOf('/', index) + 1, index);
        } else {
            // Without a query the name follows the last '/'; a trailing slash yields an empty
            // name.
            fileName = url.substring(url.lastIndexOf('/') + 1);
        }

        // An empty or blank name is replaced by a random UUID with ".apk" appended.
        return fileName == null || "".equals(fileName.trim()) ? UUID
                .randomUUID() + ".apk"
                : fileName;
    }

    /**
     * 将pix值转换为sp值（按density换算）
     */

    public static int px2sp(Context context, float pxValue) {
        // Scales by density, as px2dip does, so px2sp and px2dip return the same number for the
        // same input.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * 将sp值转换为pix值（按density换算）
     */

    public static int sp2px(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Identical to dip2px: the value is multiplied by density and rounded half up.
        return (int) (spValue * scale + 0.5f);
    }


    /**
     * 获取android可用内存
     *
     * @return MB
     */

    public static float getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // availMem is in bytes; dividing by 1048576 (1024 × 1024) gives MB, so 2147483648 bytes
        // gives 2048.0.
        am.getMemoryInfo(mi);
        // 将获取的内存大小规格化
        return ((float) mi.availMem / 1048576);
    }

    /**
     * 获取某目录可用空间的大小
     *
     * @param path 目录路径
     * @return 可用字节数
     */

    private static long getAvailableSize(String path) {
        StatFs statFs = new StatFs(path);
        // restat refreshes the counts so the figure reflects the current free space.
        statFs.restat(path);
        // The long cast comes before the multiply, so 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000 rather than an overflowed int.
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    /**
     * 获取sd卡可用空间大小 单位mb
     *
     * @return sd卡可用空间大小 单位mb，未挂载时为0
     */

    public static float getSDAvailableSize() {
        // 得到该路径可使用的存储空间
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Bytes are divided by 1048576 to give MB as a float.
            return ((float) getAvailableSize(Environment.getExternalStorageDirectory().toString()) / 1048576);
        } else {
            return 0f;
        }
    }


    /**
     * 检查网络是否可用
     */

    public static boolean isConnect(Context context) {
        // Any exception from the lookup is swallowed, and the method then reports false.
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo networkinfo = manager.getActiveNetworkInfo();
                if (networkinfo != null && networkinfo.isConnected()) {
                    // True only when the active network reports both isConnected and the CONNECTED
                    // state.
                    if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * 判断是不是wifi网络
     */

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Checks the Wi-Fi network directly, whatever network is active; a missing Wi-Fi entry
        // gives false.
        return netWorkInfo != null && netWorkInfo.isConnected();
    }

    /***
     * 判断是否是移动网络
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo dataNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Mirrors isWifiConnected for the mobile data network.
        return dataNetwork != null && dataNetwork.isConnected();
    }

    /**
     * 获取媒资文件时长
     *
     * @param strFileUrl 文件URL地址
     */

    public static String getMediaDuration(String strFileUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Returned unchanged when the duration metadata is empty or any exception is caught.
        String strDuration = "00:00";
        try {
            retriever.setDataSource(strFileUrl);
            String duration = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(duration)) {
                LogUtils.e(TAG, "Extract metadata failed.");
                return strDuration;
            }
            // The metadata string is milliseconds; DateUtil.formatTime turns it into the returned
            // text.
            long nDuration = Long.parseLong(duration);
            strDuration = DateUtil.formatTime(nDuration);
        } catch (java.lang.IllegalArgumentException e) {
            LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
        } catch (java.lang.RuntimeException e) {
            LogUtils.e(TAG, "RuntimeException = " + e.getMessage());
        } catch (Exception e) {
            LogUtils.e(TAG, "exception = " + e.getMessage());
        } finally {
            try {
                // Runs on every path, including the early return for empty metadata, so the
                // retriever is always released.
                retriever.release();
            } catch (java.lang.RuntimeException | IOException e) {
                LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
            }
        }
        return strDuration;
    }

    /**
     * 获取媒资文件时长
     *
     * @param strFileUrl 文件URL地址
     */

    public static long getMediaDurationTime(String strFileUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Returned as 0 when the metadata is empty or extraction fails.
        long nDuration = 0;
        try {
            retriever.setDataSource(strFileUrl);
            String duration = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(duration)) {
                LogUtils.e(TAG, "Extract metadata failed.");
                return nDuration;
            }
            // Milliseconds, as given by METADATA_KEY_DURATION.
            nDuration = Long.parseLong(duration);
        } catch (java.lang.IllegalArgumentException e) {
            LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
        } catch (java.lang.RuntimeException e) {
            LogUtils.e(TAG, "RuntimeException = " + e.getMessage());
        } catch (Exception e) {
            LogUtils.e(TAG, "exception = " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (java.lang.RuntimeException | IOException e) {
                LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
            }
        }
        return nDuration;
    }


    /**
     * 获得视频2/3时长处的截图，生成图片，在本地保存
     *
     * @param videoPath 视频路径
     * @return ThumbnailsPath 缩略图路径
     */

    public static String createVideoThumbnail(String videoPath, float scale) {
        // Keeps the given scale and names the output without the dash.
        return createVideoThumbnail(videoPath, scale, false);
    }

    /**
     * 获得视频2/3时长处的截图，生成图片，在本地保存
     *
     * @param videoPath 视频路径
     * @return ThumbnailsPath 缩略图路径
     */

    public static String createVideoThumbnail(String videoPath, boolean needAddDash) {
        // Uses a fixed scale of 0.5, so the saved frame is half size in each dimension.
        return createVideoThumbnail(videoPath, 0.5f, needAddDash);
    }

    /**
     * 获得视频2/3时长处的截图，生成图片，在本地保存
     *
     * @param videoPath 视频路径
     * @return ThumbnailsPath 缩略图路径
     */

    private static String createVideoThumbnail(String videoPath, float scale, boolean needAddDash) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever
                    .METADATA_KEY_DURATION);
            // Milliseconds × 1000 gives microseconds for getFrameAtTime, and × 2 / 3 picks the
            // two-thirds mark: 9000 ms gives 6,000,000 µs. A missing duration makes parseLong
            // throw, which the outer catch logs, leaving bitmap null.
            bitmap = retriever.getFrameAtTime(Long.parseLong(duration) * 1000
                    * 2 / 3);
            // A scale of exactly 1 keeps the frame as captured, without copying.
            if (scale != 1f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // 缩放失败时保留原截图
                try {
                    // If the frame came back null, this call throws and the inner catch keeps
                    // bitmap as it was, so the null check below returns null.
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    if (null != bitmap) {
                        bitmap.recycle();
                    }
                    // The unscaled frame is recycled first, so only the scaled copy stays live.
                    bitmap = scaledBitmap;
                } catch (Exception e) {
                    LogUtils.w(TAG, "Exception = " + e.getMessage());
                }
            }

        } catch (Exception ex) {
            LogUtils.e(TAG, LogUtils.getStackTraceString(ex));
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                LogUtils.e(TAG, "Exception = " + ex.getMessage());
            }
        }
        // Without a frame nothing is written, and callers get null instead of a path.
        if (bitmap == null) {
            return null;
        }

        // The output path replaces every ".mp4" in the video path. With needAddDash, "/a/v.mp4"
        // becomes "/a/v_.jpg" instead of "/a/v.jpg". A path without ".mp4" gets the suffix
        // appended, so the video itself is never overwritten: "/a/v.MP4" becomes "/a/v.MP4.jpg".
        String base = videoPath.contains(".mp4") ? videoPath : videoPath + ".mp4";
        String fileName = needAddDash ? base.replace(".mp4", "_.jpg") : base.replace(".mp4", ".jpg");

        // FileOutputStream creates or truncates the target, so an older thumbnail at the same path
        // is replaced.
        File f = new File(fileName);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            // Quality 100 is the highest JPEG setting; flush pushes the buffered bytes out before
            // the streams close.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (FileNotFoundException e) {
            LogUtils.e("FileNotFoundException!", "e = " + e.getMessage());
            // Each failure branch returns null. The finally block still runs and closes whichever
            // streams were opened.
            return null;
        } catch (IOException e) {
            LogUtils.e(TAG, "e = " + e.getMessage());
            return null;
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "OOM is Show ");
            return null;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                }

            }
        }
        LogUtils.d(TAG, "pic is finish!");
        // Returns the derived .jpg path, not the video path.
        return fileName;
    }


    /**
     * 根据视频路径加载其2/3时长处的截图
     *
     * @param filePath 文件路径
     * @return Bitmap
     */

    public static Bitmap createVideoThumbnail(String filePath) {
        // Empty paths and missing files are rejected before any retriever is created.
        if (TextUtils.isEmpty(filePath)) {
            LogUtils.i(TAG, "loadThumbnailFromFilePath filePath == null");
            return null;
        }
        final File file = new File(filePath);
        if (!file.exists()) {
            LogUtils.i(TAG, "loadThumbnailFromFilePath !file.exists()");
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Same two-thirds arithmetic in microseconds as the saving variant, done in long
            // literals. The returned Bitmap belongs to the caller, and null means any failure.
            return retriever.getFrameAtTime(Long.parseLong(duration) * 1000L * 2L / 3L);
        } catch (java.lang.IllegalArgumentException e) {
            LogUtils.e(TAG, "IllegalArgumentException e = " + e.getMessage());
        } catch (java.lang.RuntimeException e) {
            LogUtils.e(TAG, "RuntimeException e = " + e.getMessage());
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "OutOfMemoryError e = " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (java.lang.RuntimeException | IOException e) {
            }
        }
        return null;
    }

    /**
     * 通过视频文件获取视频缩略图并保存
     *
     * @param filePath 视频文件本地路径
     * @return 缩略图路径
     */

    public static String getVideoThumbnail(String filePath) {
        // The platform builds the mini thumbnail before the cache check below, so the work is done
        // even when a saved file exists.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        // Replaces every ".mp4" in the path, or else appends ".jpg", so "/a/v.mp4" maps to
        // "/a/v.jpg" and "/a/v.mov" to "/a/v.mov.jpg".
        String fileName = filePath.contains(".mp4") ? filePath.replace(".mp4", ".jpg") : filePath + ".jpg";

        File f = new File(fileName);
        // An existing file at that path is returned as-is, acting as a cache even when thumbnail
        // creation failed.
        if (f.exists()) {
            return fileName;
        }
        // Only reached when no cached file exists; a null thumbnail means nothing can be saved.
        if (bitmap == null) {
            return null;
        }
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (FileNotFoundException e) {
            LogUtils.e("FileNotFoundException!", "e = " + e.getMessage());
            return null;
        } catch (IOException e) {
            LogUtils.e(TAG, "e = " + e.getMessage());
            return null;
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "OOM is Show ");
            return null;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                }

            }
        }
        LogUtils.d(TAG, "system get Thumbnail pic is finish!");
        return fileName;
    }

    /**
     * 把毫秒数转换为 00:00:00 的时分秒格式
     *
     * @param duration 毫秒数
     * @return 00:00:00 的时分秒格式
     */

    public static String formatDuration(long duration) {
        // Truncates to whole seconds, then splits off hours and minutes: 3725000 ms is 3725 s,
        // giving 1 h, 2 min and 5 s, so "01:02:05". Hours past 99 simply widen the first field.
        long timeSecond = duration / 1000;
        int hour = (int) (timeSecond / 3600);
        timeSecond = timeSecond % 3600;
        int min = (int) (timeSecond / 60);
        timeSecond = timeSecond % 60;
        int second = (int) timeSecond;
        return String.format("%02d:%02d:%02d", hour, min, second);
    }

    /**
     * 获取手机的厂商和型号
     *
     * @return 厂商-型号
     */

    public static String getPhoneInfo() {
        String phoneVendor = Build.MANUFACTURER;
        String phoneModel = Build.MODEL;
        // Joins the manufacturer and model with a hyphen and no other formatting.
        return phoneVendor + "-" + phoneModel;
    }

    /**
     * 获取手机的系统版本号
     *
     * @return 手机的系统版本号
     */

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * 将字符串类型转为int类型，如果转换失败返回0
     *
     * @param num 需要转换的字符
     */
    public static int toInt(String num) {
        // isDigitsOnly rejects signs and spaces, so "-5" and " 5" both give 0.
        if (TextUtils.isEmpty(num) || !TextUtils.isDigitsOnly(num)) {
            return 0;
        }
        try {
            // Digit strings beyond the int range, such as "9999999999", pass the digit check but
            // make parseInt throw, giving 0.
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 将字符串类型转为boolean类型
     *
     * @param strValue 需要转换的字符
     */
    public static boolean toBoolean(String strValue) {
        if (TextUtils.isEmpty(strValue)) {
            return false;
        }
        try {
            // True only for "true" in any letter case; every other string gives false.
            return Boolean.parseBoolean(strValue);
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * 判断网络是否可用
     *
     * @return {@code true} 可用，{@code false} 不可用
     */
    public static boolean checkNetWork(Context context, boolean isSupport3G) {
        // Wi-Fi always passes; any other connection passes only when isSupport3G is true, which
        // makes every live connection acceptable.
        if (AndroidUtils.isConnect(context)) {
            if (AndroidUtils.isWifiConnected(context)) {
                return true;
            } else if (isSupport3G) {
                return true;
            }
        }
        return false;
    }

    public static String getAppVersion(Context context) {
        String versionName = "unknown";
        try {
            // Reads this app's own package with no extra flags; "unknown" is kept if the lookup
            // throws.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static boolean hasPermission(final Context context, final String permission) {
        try {
            // Checks the permission for this process's own pid and uid, so the result describes
            // the running app.
            if (
                    context.checkPermission(permission,
                            android.os.Process.myPid(), android.os.Process.myUid())
                            == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } catch (final SecurityException e) {
        }
        return false;
    }

    /**
     * 获取sd卡是否存在
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only media report a different state and give
        // false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 判断系统版本是否不低于 API 14
     */
    public static boolean isSysVersionSupported() {
        // ICE_CREAM_SANDWICH is API level 14.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }


    public static boolean isCocos2dx() {
        boolean result = false;
        try {
            // Detection works by loading the class by name; when the class is absent, forName
            // throws ClassNotFoundException, the catch swallows it, and false is returned.
            Class<?> clazz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            if (null != clazz) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }


    public static boolean isUnity3d() {
        boolean result = false;
        try {
            // Same class-loading probe as isCocos2dx, for the Unity player class.
            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
            if (null != clazz) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 获取androidId
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ID is normalised to "", so callers never receive null.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }
        return androidId;
    }
}
