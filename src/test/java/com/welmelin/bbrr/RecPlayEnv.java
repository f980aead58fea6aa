/*
 * Gives each recording and upload test a fresh device and SDK state, plus small helpers around the
 * SDK. prepare must run before launch: it sets the fakes the SDK reads at start, resets the stub
 * server, releases and nulls the static singletons left by earlier tests, and points the SDK's
 * library folder at one shared folder, so the launch that follows builds new singletons on this
 * test's application. The other helpers poll for asynchronous results, create stored videos, read
 * a video's share status, and reach the SDK's upload listeners and static fields by reflection.
 */
package com.welmelin.bbrr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.ZaldaTo.common.MetadataMap;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.StubServer;

/**
 * Set-up shared by the recording-SDK tests: a device that may record (permissions, mounted storage
 * with 1 GB free, a microphone giving the bytes i % 251) and upload (Wi-Fi, an Android id), the
 * stand-in server at its defaults listing this model, and the SDK singletons of earlier tests
 * released and forgotten, so that the launch initialises the SDK on this test's application.
 */
public final class RecPlayEnv {

    /** Static singletons of the SDK (and ACRA), with what releases the old instance. */
    private static final String[][] SINGLETONS = {
            { "com.ZaldaTo.core.RecPlay", "sShare", "release" },
            { "com.ZaldaTo.core.RecPlay", "sRecordManager", "stopRecording,release" },
            { "com.ZaldaTo.core.RecPlay", "sSdkDbManager", "release" },
            { "com.ZaldaTo.core.RecPlay", "sAuthorizer", "" },
            { "com.ZaldaTo.core.RecPlay", "context", "" },
            { "com.ZaldaTo.core.RecordManager", "manager", "" },
            { "com.ZaldaTo.core.SdkDbManager", "manager", "" },
            { "com.ZaldaTo.core.Authorizer", "authorizer", "" },
            { "com.ZaldaTo.core.IShare", "mShare", "" },
            { "com.ZaldaTo.share.ShareManager", "manager", "" },
            { "com.ZaldaTo.db.VideoDbHelper", "mVDBHelper", "" },
            { "com.ZaldaTo.rec.Recorder", "mRecordJNI", "" },
            { "org.acra.ACRA", "mApplication", "" },
            { "org.acra.ACRA", "errorReporterSingleton", "" },
    };

    /**
     * Stays true after the first call, so later prepares keep the shared folder's contents.
     */
    private static boolean sharedFolderEmptied;

    private RecPlayEnv() {
    }

    /**
     * Returns the running stub server so that a test can change its settings before launching; all
     * of this must happen before launch, because the launch is what starts the SDK.
     */
    public static StubServer prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1024 MB free on external storage, through setFreeSpaceMb below.
        setFreeSpaceMb(1024);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // One counter runs across all reads, so the stream is 0, 1, … 250, 0, 1, …;
                    // values above 127 turn negative in the byte cast.
                    data[offset + i] = (byte) (next++ % 251);
                }
                // Always fills the whole request, never a short read.
                return size;
            }
        });
        // The device's MediaStore deletes by selection what matches; Robolectric's fake one throws
        // for any delete on a collection URI.
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        // ACRA (silent mode) passes a crash on to the default handler, or else ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        StubServer server = StubServer.start();
        // Only this device's model in the white list, whatever earlier tests put there.
        server.whiteList.clear();
        server.whiteList.add(Build.MODEL);
        // Server settings go back to 0 each time because a test may change them; the Qiniu resume
        // test sets uploadSwitch to 1 after prepare.
        server.uploadSwitch = 0;
        server.floatViewFlag = 0;
        try {
            for (String[] s : SINGLETONS) {
                Object old = field(s[0], s[1], true, null);
                // The field is already null when its old instance is released. Release methods run
                // only when an old value exists and methods are listed, in list order, as
                // stopRecording then release for sRecordManager; other fields are just nulled.
                for (String release : old == null || s[2].isEmpty() ? new String[0] : s[2].split(",")) {
                    old.getClass().getMethod(release).invoke(old);
                }
            }
            field("com.ZaldaTo.rec.Recorder", "isLoadSystemLib", true, false);
            shareRecorderFolder(app);
        } catch (ReflectiveOperationException | IOException e) {
            // A reflection or file error fails the test at once.
            throw new AssertionError(e);
        }
        // storedVideo writes its files under this folder.
        MetadataMap.UPLOAD_SAVE_PATH = Environment.getExternalStorageDirectory() + "/youshixiu/";
        return server;
    }

    /**
     * Robolectric gives each test its own files folder, from which the SDK unzips and loads the
     * recorder library; the JVM would map one more copy per test and bind each native method to
     * any of them. The SDK's folder is made a link to one fixed folder instead, emptied for the
     * first test only: that test's SDK unzips the library, later ones find it as on a later start.
     */
    private static void shareRecorderFolder(Application app) throws IOException {
        Path shared = Paths.get("target/recplay-files").toAbsolutePath();
        // The folder's contents are deleted on the first call only.
        if (!sharedFolderEmptied && Files.exists(shared)) {
            try (Stream<Path> files = Files.walk(shared)) {
                // Reverse path order puts every file before its parent folder, so each folder is
                // already empty when its turn comes.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        sharedFolderEmptied = true;
        Files.createDirectories(shared);
        Path sdkFolder = app.getFilesDir().toPath().resolve("V1.0.21_1522_1119");
        // The link is made only if the files folder does not already hold a link under that name.
        if (!Files.isSymbolicLink(sdkFolder)) {
            Files.createSymbolicLink(sdkFolder, shared);
        }
    }

    /** Launches past the policy dialog; late init runs RecPlay.initialize. */
    public static Launcher launch() {
        return LauncherTest.launchAccepted();
    }

    public static void setFreeSpaceMb(int mb) {
        // Robolectric's StatFs fake uses 4096-byte blocks, so mb × 256 blocks is mb MiB free: 1024
        // gives 262144 free and available blocks, out of 1 << 20 blocks in all.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, mb * 256, mb * 256);
    }

    /** A connected network also becomes the active one. */
    public static void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Disconnecting only replaces that type's info; the active network stays as it was last
        // set.
        shadowOf(cm).setNetworkInfo(type, info);
        if (connected) {
            shadowOf(cm).setActiveNetworkInfo(info);
        }
    }

    public static void sendConnectivityChange() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main queue so receivers registered for the broadcast have handled it by the
        // time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(String what, BooleanSupplier condition) {
        // Each round checks the condition, then the 8-second deadline, then sleeps 10 ms; a
        // condition that is already true returns at once without sleeping.
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    public static void await(CountDownLatch latch) {
        await("a latch", () -> latch.getCount() == 0);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** RCStartRecord, then microphone bytes in the file; its thumbnail frame is made known. */
    public static String startRecording() {
        // The new recording is the last URL that the SDK database lists.
        assertTrue(ChannelLauncher.RCStartRecord());
        List<String> urls = RecPlay.getSdkDbManager().getVideoUrls();
        String path = urls.get(urls.size() - 1);
        // Registers a 3000 ms duration and a frame at 2,000,000 µs, which is 2 seconds, for this
        // path in the media retriever fake.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // More than 4096 bytes in the file shows that microphone data is being written.
        await("audio in " + path, () -> new File(path).length() > 4096);
        return path;
    }

    /** A video found on storage: a file of random bytes with its library row, id = MD5. */
    public static Video storedVideo(String name, int size) {
        // The seed is the name's hash, so the same name and size always give the same bytes, and
        // so the same MD5 id.
        File file = new File(MetadataMap.UPLOAD_SAVE_PATH, name + ".mp4");
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Video video = new Video();
        video.setVideoId(MD5Utils.getFileMd5(file.getPath()));
        video.setVideoName(name);
        video.setVideoUrl(file.getPath());
        video.setShareType(0);
        RecPlay.getSdkDbManager().addVideoFormSDCard(video);
        return video;
    }

    public static byte[] bytes(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static int status(String videoId) {
        Video video = RecPlay.Sharer.getVideoInfo(videoId);
        // -1 stands for no row under this id, as after a finished upload.
        return video == null ? -1 : video.getShareType();
    }

    public static ShareManager shareManager() {
        // Reads the field without writing it; the null value passed is ignored.
        return (ShareManager) field("com.ZaldaTo.core.RecPlay", "sShare", false, null);
    }

    /** Adds an upload listener (RecPlay.Sharer offers no call for it). */
    public static <T extends RecPlay.Sharer.SharerListener> T listen(T listener) {
        try {
            // Looked up as a declared method and made accessible, so the call works whatever its
            // visibility.
            Method add = ShareManager.class.getDeclaredMethod("addShareListener", RecPlay.Sharer.SharerListener.class);
            add.setAccessible(true);
            add.invoke(shareManager(), listener);
            return listener;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads, or writes when asked, a static field; answers its earlier value. */
    private static Object field(String className, String name, boolean write, Object value) {
        // Static fields only: the target object is null throughout.
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            // The old value is read before any write, so the caller gets what was there before.
            Object old = f.get(null);
            if (write) {
                f.set(null, value);
            }
            return old;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Upload events as text: "paused id", "failed id code". */
    public static class Uploads implements RecPlay.Sharer.SharerListener {
        /**
         * A copy-on-write list, so upload callbacks can add events while a test reads the list.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();

        @Override public void onUploadFailed(String videoId, int code, String message) { events.add("failed " + videoId + " " + code); }
        @Override public void onUploadPaused(String videoId) { events.add("paused " + videoId); }
        @Override public void onUploadCompleted(String videoId) { }
        @Override public void onUploadPreparing(String videoId) { }
        @Override public void onUploadPrepared(String videoId, String shareUrl) { }
        @Override public void onUploadProgress(String videoId, float progress) { }
        @Override public void onUploadStarted(String videoId) { }
    }

    /** The device's MediaStore for these tests: it has indexed none of the files, so deletes none. */
    public static class MediaStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * Reports no rows deleted for any URI, so the SDK's deletes never throw.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
