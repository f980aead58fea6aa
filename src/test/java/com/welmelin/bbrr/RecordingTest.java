/*
 * Drives screen recording and the replay preview under Robolectric. RecPlayEnv.prepare sets up a
 * StubServer and launch starts the game. The checks then go through ChannelLauncher's RC calls,
 * RecPlay's listener and database, and the server's upload record. Each test first waits for the
 * server's white-list answer, since recording is only enabled once it arrives. Later state is
 * polled with RecPlayEnv.await because the recorder reports afterwards.
 */
package com.welmelin.bbrr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.RecPlay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StubServer;

/** Screen recording and preview, through the game's static calls. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void listedDeviceRecordsInHdWithTheMicrophone() {
        // The default white list from prepare holds this device, which is why recording is
        // expected to be enabled.
        RecPlayEnv.prepare();
        RecPlayEnv.launch();
        // Waits for the stored preference rather than for RCIsRecordEnabled alone, so the second
        // launch below is sure to find the answer saved.
        awaitStoredWhiteListAnswer();
        assertTrue(ChannelLauncher.RCIsRecordEnabled());
        // A later launch starts from the stored answer, so late init already finds HD support.
        RecPlayEnv.prepare();
        RecPlayEnv.launch();
        assertTrue(ChannelLauncher.RCIsRecordEnabled());

        String path = RecPlayEnv.startRecording();
        assertTrue(ChannelLauncher.RCIsRecording());
        assertTrue("the device stays awake while recording", ShadowPowerManager.getLatestWakeLock().isHeld());
        ChannelLauncher.RCStopRecord(true);
        assertFalse(ChannelLauncher.RCIsRecording());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        byte[] file = RecPlayEnv.bytes(path);
        // ISO_8859_1 turns each byte into exactly one char, so the header's length in chars equals
        // its length in bytes and can serve as an offset into the file.
        String header = new String(file, StandardCharsets.ISO_8859_1).split("\n")[0];
        assertTrue(header, header.contains(" videoDefinition=uhd audioEnable=1 filePath=" + path));
        // The recorded audio starts just past the header's newline: a 40-char header puts its
        // first byte at index 41.
        int audio = header.length() + 1;
        assertTrue(file.length > audio);
        for (int i = audio; i < file.length; i++) {
            // Expected bytes count 0 to 250 and wrap: at offset 250 the value is (byte) 250, which
            // is -6, and at offset 251 it is 0 again.
            assertEquals((byte) ((i - audio) % 251), file[i]);
        }
    }

    @Test
    public void deviceMissingFromTheWhiteListCannotRecord() {
        StubServer server = RecPlayEnv.prepare();
        server.whiteList.clear();
        RecPlayEnv.launch();
        // The wait still ends here, so a refusal is expected to store a positive
        // supportFromServerFlag too; waiting on RCIsRecordEnabled, as the later tests do, would
        // never end.
        awaitStoredWhiteListAnswer();
        assertFalse(ChannelLauncher.RCIsRecordEnabled());
        assertFalse(ChannelLauncher.RCStartRecord());
        assertFalse(ChannelLauncher.RCIsRecording());
    }

    @Test
    public void lowStorageWarnsAndRefusesOrStopsTheRecording() {
        RecPlayEnv.prepare();
        RecPlayEnv.launch();
        RecPlayEnv.await("the white-list answer", ChannelLauncher::RCIsRecordEnabled);
        // Callbacks may add entries while await polls the list, so a copy-on-write list keeps each
        // read whole.
        final List<String> events = new CopyOnWriteArrayList<String>();
        RecPlay.Recorder.registerListener(new RecPlay.Recorder.RecorderListener() {
            @Override public void onRecordingStarted() { events.add("started"); }
            @Override public void onRecordingStopped() { events.add("stopped"); }
            @Override public void onRecordingFailed(int code, String message) { events.add("failed " + code); }
            @Override public void onRecordingWarning(int code, String message) { events.add("warning " + code + " " + message); }
        });
        // 99 MB is one below the 100 MB floor named in the warning, so the start is refused with
        // warning 10 and no started event.
        RecPlayEnv.setFreeSpaceMb(99);
        assertFalse(ChannelLauncher.RCStartRecord());
        assertFalse(ChannelLauncher.RCIsRecording());
        assertEquals(List.of("warning 10 AVAILABLE_SDCARD_TOO_LOW [100M]"), events);

        RecPlayEnv.setFreeSpaceMb(100);
        assertTrue(ChannelLauncher.RCStartRecord());
        RecPlayEnv.setFreeSpaceMb(99);
        // The recorder looks at the free space once a minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        RecPlayEnv.await("the recording to stop", () -> events.size() == 4);
        assertFalse(ChannelLauncher.RCIsRecording());
        assertEquals(List.of("warning 10 AVAILABLE_SDCARD_TOO_LOW [100M]", "started", "warning 10 AVAILABLE_SDCARD_TOO_LOW [100M]", "stopped"),
                events);
        // Once the recording has stopped, the check does not come back a minute later.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        RecPlayEnv.sleep(500);
        assertEquals(4, events.size());
    }

    @Test
    public void previewShowsTheNewestRecordingAndPublishesIt() {
        StubServer server = RecPlayEnv.prepare();
        RecPlayEnv.launch();
        RecPlayEnv.await("the white-list answer", ChannelLauncher::RCIsRecordEnabled);
        // An older video, dated a minute back, is stored first so the preview has to pick the new
        // recording as the newest.
        Video older = RecPlayEnv.storedVideo("older", 1000);
        older.setVideoIconUrl("older.jpg");
        older.setVideoCreateTime(System.currentTimeMillis() - 60000);
        RecPlay.getSdkDbManager().updateDbWithRecorded(older);

        String path = RecPlayEnv.startRecording();
        ChannelLauncher.RCStopRecord(true);
        // The preview dialog is posted to the main thread after the stop, so the looper must run
        // before it can be found.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(preview.isShowing());
        assertEquals(new File(path).getName().replace(".mp4", ""), shadowOf(preview).getTitle().toString());
        assertEquals("REPLAY_CONTENT", shadowOf(preview).getMessage().toString());
        String id = RecPlay.getSdkDbManager().getLastVideo().getVideoId();
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The upload counts as done once the server marks it completed and Sharer no longer holds
        // info for that id.
        RecPlayEnv.await("the upload", () -> server.isCompleted(id) && RecPlay.Sharer.getVideoInfo(id) == null);
        assertEquals("REPLAY_TITLE", server.videoInfo(id).get("title"));
        assertEquals("REPLAY_DESC", server.videoInfo(id).get("content"));
        assertEquals(new File(path).getName(), server.videoInfo(id).get("name"));
    }

    private static void awaitStoredWhiteListAnswer() {
        RecPlayEnv.await("the white-list answer", () -> PreferencesUtils.getInt(RuntimeEnvironment.getApplication(), "supportFromServerFlag") > 0);
    }
}
