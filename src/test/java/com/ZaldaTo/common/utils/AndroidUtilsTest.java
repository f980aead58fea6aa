package com.ZaldaTo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Test
    public void toIntGivesZeroForAnythingButAnIntInRange() {
        assertEquals(42, AndroidUtils.toInt("42"));
        assertEquals(0, AndroidUtils.toInt(""));
        assertEquals(0, AndroidUtils.toInt("-5"));
        assertEquals(0, AndroidUtils.toInt("3000000000"));
    }

    @Test
    public void calcTextSizeCountsCharactersAbove0xffTwice() {
        assertEquals(6, AndroidUtils.calcTextSize("ab中文"));
        assertEquals(2, AndroidUtils.calcTextSize("\u00ffa"));
    }

    @Test
    public void formatDurationDropsPartSecondsAndDoesNotCapHours() {
        assertEquals("01:02:03", AndroidUtils.formatDuration(3723999));
        assertEquals("100:00:00", AndroidUtils.formatDuration(360000000L));
    }

    @Test
    public void fileNameFromUrlStripsTheQueryAndNeverIsBlank() {
        assertEquals("v.mp4", AndroidUtils.getFileNameFromUrl("http://h/a/v.mp4?t=1&x=2"));
        assertEquals("v.mp4", AndroidUtils.getFileNameFromUrl("http://h/a/v.mp4"));
        assertTrue(AndroidUtils.getFileNameFromUrl("http://h/a/").matches("[0-9a-f-]{36}\\.apk"));
    }

    @Test
    public void checkNetWorkTakesWifiAlwaysAndOtherNetworksOnlyWhen3gIsAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, true);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, true);

        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertFalse(AndroidUtils.checkNetWork(context, true));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertTrue(AndroidUtils.checkNetWork(context, false));

        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        assertFalse(AndroidUtils.checkNetWork(context, false));
        assertTrue(AndroidUtils.checkNetWork(context, true));
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
