/*
 * Pins the edge-case behaviour of AndroidUtils helpers under Robolectric: number parsing, text
 * width, duration text, names from URLs, thumbnails and the network check. Shadows fake the media
 * metadata and connectivity state.
 */
package com.ZaldaTo.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void toIntGivesZeroForAnythingButAnIntInRange() {
        assertEquals(42, AndroidUtils.toInt("42"));
        assertEquals(0, AndroidUtils.toInt(""));
        // -5 is negative and 3000000000 is above Integer.MAX_VALUE (2147483647), so both give 0
        // and the result is never negative.
        assertEquals(0, AndroidUtils.toInt("-5"));
        assertEquals(0, AndroidUtils.toInt("3000000000"));
    }

    @Test
    public void calcTextSizeCountsCharactersAbove0xffTwice() {
        // a and b count 1 each and each Chinese character counts 2: 1 + 1 + 2 + 2 = 6.
        assertEquals(6, AndroidUtils.calcTextSize("ab中文"));
        assertEquals(2, AndroidUtils.calcTextSize("\u00ffa"));
    }

    @Test
    public void formatDurationDropsPartSecondsAndDoesNotCapHours() {
        // 3723999 ms is 3723 s once the 999 ms are dropped, which is 1 h, 2 min and 3 s.
        assertEquals("01:02:03", AndroidUtils.formatDuration(3723999));
        // 360000000 ms is exactly 100 hours, shown in full rather than wrapping at 99 or 24.
        assertEquals("100:00:00", AndroidUtils.formatDuration(360000000L));
    }

    @Test
    public void fileNameFromUrlStripsTheQueryAndNeverIsBlank() {
        assertEquals("v.mp4", AndroidUtils.getFileNameFromUrl("http://h/a/v.mp4?t=1&x=2"));
        assertEquals("v.mp4", AndroidUtils.getFileNameFromUrl("http://h/a/v.mp4"));
        // A slash inside the query must not be taken as the last path segment.
        assertEquals("v.mp4", AndroidUtils.getFileNameFromUrl("http://h/a/v.mp4?next=/b/c"));
        // With no name after the last slash, a random UUID plus .apk is produced; 36 characters is
        // the length of a UUID's text form.
        assertTrue(AndroidUtils.getFileNameFromUrl("http://h/a/").matches("[0-9a-f-]{36}\\.apk"));
    }

    @Test
    public void thumbnailOfAVideoNotEndingInMp4LeavesTheVideoAlone() throws IOException {
        // The upper-case .MP4 is what makes this name fail the mp4 ending check.
        File video = tmp.newFile("clip.MP4");
        Files.write(video.toPath(), new byte[] { 1, 2, 3 });
        String path = video.getPath();
        // The 3000 ms length and a frame at 2000000, in the microseconds getFrameAtTime uses, give
        // the thumbnail code a frame 2 s in.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        // The thumbnail is written beside the video, with .jpg appended to the full file name.
        assertEquals(path + ".jpg", AndroidUtils.createVideoThumbnail(path, 1f));
        assertNotEquals(path, AndroidUtils.getVideoThumbnail(path));
        // The video's bytes must be unchanged, so writing the thumbnail never overwrites the
        // source file.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(video.toPath()));
    }

    @Test
    public void checkNetWorkTakesWifiAlwaysAndOtherNetworksOnlyWhen3gIsAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, true);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, true);

        // With no active network the check fails even though a connected wifi entry exists and
        // mobile data is allowed, so it starts from the active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertFalse(AndroidUtils.checkNetWork(context, true));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Active wifi passes even when mobile data is not allowed.
        assertTrue(AndroidUtils.checkNetWork(context, false));

        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        // Active mobile with wifi down fails when mobile data is disallowed and passes once it is
        // allowed.
        assertFalse(AndroidUtils.checkNetWork(context, false));
        assertTrue(AndroidUtils.checkNetWork(context, true));
    }

    /**
     * Builds a NetworkInfo whose detailed and coarse states agree, with subtype 0 and available
     * set to true.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
