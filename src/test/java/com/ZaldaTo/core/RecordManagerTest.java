/*
 * Checks RecordManager rules against a recording started through RecPlayEnv. Paused time must be
 * excluded from the record time. Metadata set during a recording must be stored under the MD5 of
 * the finished file and then travel with the video when it is published. Each test waits for
 * ChannelLauncher.RCIsRecordEnabled before recording, because recording depends on that answer.
 */
package com.ZaldaTo.core;

import static org.junit.Assert.*;

import com.ZaldaTo.common.Metadata;
import com.ZaldaTo.common.MetadataMap;
import com.ZaldaTo.common.utils.MD5Utils;
import com.welmelin.bbrr.ChannelLauncher;
import com.welmelin.bbrr.RecPlayEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StubServer;

/** Rules of the recorder: pause and record time, metadata kept by the recording's MD5. */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    @Test
    public void pausedTimeIsLeftOutOfTheRecordTime() {
        RecPlayEnv.prepare();
        RecPlayEnv.launch();
        RecPlayEnv.await("the white-list answer", ChannelLauncher::RCIsRecordEnabled);
        RecordManager recorder = RecordManager.getInstance(RuntimeEnvironment.getApplication());
        RecPlayEnv.startRecording();
        // About 100 ms recorded, 500 ms paused, then 100 ms more, so roughly 200 ms should count.
        RecPlayEnv.sleep(100);
        assertTrue(recorder.pauseRecording());
        assertTrue(recorder.isPaused());
        // A paused recorder still reports that it is recording.
        assertTrue(recorder.isRecording());
        RecPlayEnv.sleep(500);
        assertTrue(recorder.resumeRecording());
        assertFalse(recorder.isPaused());
        RecPlayEnv.sleep(100);
        long time = recorder.getRecordTime();
        // The upper bound of 600 ms rejects any count that includes the 500 ms pause, since the
        // total elapsed time is about 700 ms.
        assertTrue("record time " + time, time >= 200 && time < 600);
        assertTrue(recorder.stopRecording());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void metadataSetWhileRecordingIsKeptByTheFileMd5AndSentWithTheVideo() {
        StubServer server = RecPlayEnv.prepare();
        RecPlayEnv.launch();
        RecPlayEnv.await("the white-list answer", ChannelLauncher::RCIsRecordEnabled);
        RecordManager recorder = RecordManager.getInstance(RuntimeEnvironment.getApplication());
        // Metadata set before recording starts is not kept.
        recorder.setMetadata("before", 1);
        String path = RecPlayEnv.startRecording();
        recorder.setMetadata("level", 7);
        HashMap<String, Object> more = new HashMap<String, Object>();
        more.put("boss", "dragon");
        // A map adds its entries after the single value, in the order they arrive.
        recorder.setMetadata(more);
        ChannelLauncher.RCStopRecord(false);
        // Metadata set after the stop is not kept either.
        recorder.setMetadata("after", 2);

        // Metadata is keyed by the MD5 of the finished file, so it can only be found after the
        // stop.
        String md5 = MD5Utils.getFileMd5(path);
        // The MetadataMap is looked up by the app's package name.
        List<Metadata> saved = MetadataMap.getMap(RuntimeEnvironment.getApplication().getPackageName()).get(md5);
        assertNotNull("no metadata saved for " + md5, saved);
        List<String> kept = new ArrayList<String>();
        for (Metadata m : saved) {
            kept.add(m.getKey() + "=" + m.getValue());
        }
        assertEquals(List.of("level=7", "boss=dragon"), kept);

        RecPlay.Sharer.publishVideo(path, "t", "d");
        RecPlayEnv.await("the upload", () -> server.isCompleted(md5) && RecPlay.Sharer.getVideoInfo(md5) == null);
        // The number 7 stays a JSON number in the uploaded metadata, and the string stays a
        // string.
        assertEquals("[{\"key\":\"level\",\"value\":7},{\"key\":\"boss\",\"value\":\"dragon\"}]", server.videoInfo(md5).get("metadata"));
    }
}
