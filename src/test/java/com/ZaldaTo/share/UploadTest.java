/*
 * Drives the publish and upload pipeline through RecPlay.Sharer against a StubServer prepared by
 * RecPlayEnv. The tests check the finished file on the server, the per-video state seen through
 * RecPlayEnv.status and Sharer.getVideoInfo, and the upload events. Listener callbacks run on the
 * upload workers, and blocking them on a CountDownLatch holds an upload mid-way. That lets the
 * test change the network, pause or stop the service at a known point, and then release the
 * worker. A finished upload is recognised when the server reports it complete and Sharer no longer
 * has info for the id.
 */
package com.ZaldaTo.share;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.task.UploadTask;
import com.qiniu.conf.Conf;
import com.welmelin.bbrr.ChannelLauncher;
import com.welmelin.bbrr.RecPlayEnv;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StubServer;

/** Upload pipeline: publish, the two backends, completion, pause and resume, the network rule. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void recordingsReachTheServerThroughBothBackendsAndAreRemoved() {
        StubServer server = RecPlayEnv.prepare();
        RecPlayEnv.launch();
        RecPlayEnv.await("the white-list answer", ChannelLauncher::RCIsRecordEnabled);
        for (int backend = 0; backend <= 1; backend++) {
            // uploadSwitch selects which backend the upload goes through: 0 or 1.
            server.uploadSwitch = backend;
            String path = RecPlayEnv.startRecording();
            ChannelLauncher.RCStopRecord(false);
            byte[] recording = RecPlayEnv.bytes(path);
            String id = RecPlay.Sharer.publishVideo(path, "title", "desc");
            // The published id is the MD5 of the recording.
            assertEquals(MD5Utils.getFileMd5(path), id);
            RecPlayEnv.await("upload " + backend, () -> server.isCompleted(id) && RecPlay.Sharer.getVideoInfo(id) == null);
            // The local file is deleted once the upload has finished.
            assertFalse(new File(path).exists());
            assertArrayEquals(recording, RecPlayEnv.bytes(server.uploadedFile(id).getPath()));
            // Only backend 0 leaves a chunk folder on the server.
            assertEquals("chunks kept by the SDK server", backend == 0, new File("target/stub-server/chunks", id).isDirectory());
            // The finished video has no record left: pausing and resuming it do nothing, also twice.
            for (int i = 0; i < 2; i++) {
                RecPlay.Sharer.pausePublishVideo(id);
                RecPlay.Sharer.resumePublishVideo(id);
            }
        }
    }

    @Test
    public void lostConnectivityPausesARunningUploadAndWifiResumesIt() {
        StubServer server = RecPlayEnv.prepare();
        RecPlayEnv.launch();
        // Wi-Fi lost with no network left, then with mobile data that uploads may not use.
        for (boolean mobile : new boolean[] { false, true }) {
            // Three chunks keep the upload running long enough to be interrupted.
            Video video = RecPlayEnv.storedVideo("long" + mobile, 3 * Conf.CHUNK_SIZE);
            byte[] original = RecPlayEnv.bytes(video.getVideoUrl());
            // sending is released on the first progress report. goOn keeps that worker blocked
            // inside the callback until the network change has been handled.
            final CountDownLatch sending = new CountDownLatch(1);
            final CountDownLatch goOn = new CountDownLatch(1);
            RecPlayEnv.listen(new RecPlayEnv.Uploads() {
                @Override
                public void onUploadProgress(String videoId, float progress) {
                    sending.countDown();
                    RecPlayEnv.await(goOn);
                }
            });
            String id = RecPlay.Sharer.publishVideo(video.getVideoUrl(), "title", "desc");
            RecPlayEnv.await(sending);

            RecPlayEnv.setNetwork(ConnectivityManager.TYPE_WIFI, false);
            RecPlayEnv.setNetwork(ConnectivityManager.TYPE_MOBILE, mobile);
            RecPlayEnv.sendConnectivityChange();
            // The task is taken from the share manager's map, keyed by video id.
            UploadTask task = (UploadTask) RecPlayEnv.shareManager().getUploadTaskMaps().get(id);
            // The connectivity receiver must cancel the task while its worker is still blocked.
            RecPlayEnv.await("the receiver to stop the upload", task::isCancelled);
            // Freeing the worker lets the cancelled task end and the video switch to PAUSE.
            goOn.countDown();
            RecPlayEnv.await("the pause", () -> RecPlayEnv.status(id) == ShareType.PAUSE.value());
            assertFalse(server.isCompleted(id));

            // Wi-Fi coming back is enough to resume, whatever the mobile state.
            RecPlayEnv.setNetwork(ConnectivityManager.TYPE_WIFI, true);
            RecPlayEnv.sendConnectivityChange();
            RecPlayEnv.await("the resumed upload", () -> server.isCompleted(id) && RecPlay.Sharer.getVideoInfo(id) == null);
            // The resumed upload must deliver the whole file byte for byte, not only the part sent
            // after the pause.
            assertArrayEquals(original, RecPlayEnv.bytes(server.uploadedFile(id).getPath()));
        }
    }

    @Test
    public void queuedUploadPausesAloneAndStoppingTheServicePausesTheRunningOnes() {
        StubServer server = RecPlayEnv.prepare();
        RecPlayEnv.launch();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        // Callbacks arrive from several worker threads, so concurrent collections are used.
        final Set<String> sending = ConcurrentHashMap.newKeySet();
        final List<String> preparing = new CopyOnWriteArrayList<String>();
        final CountDownLatch goOn = new CountDownLatch(1);
        RecPlayEnv.Uploads uploads = RecPlayEnv.listen(new RecPlayEnv.Uploads() {
            @Override
            public void onUploadPreparing(String videoId) {
                preparing.add(videoId);
            }

            @Override
            public void onUploadProgress(String videoId, float progress) {
                sending.add(videoId);
                RecPlayEnv.await(goOn);
            }
        });
        String[] ids = new String[4];
        for (int i = 0; i < 3; i++) {
            // Each two-chunk video blocks its worker on goOn, so all three workers stay busy.
            ids[i] = RecPlay.Sharer.publishVideo(RecPlayEnv.storedVideo("running" + i, 2 * Conf.CHUNK_SIZE).getVideoUrl(), "t", "d");
        }
        RecPlayEnv.await("the three workers to be busy", () -> sending.size() == 3);
        // A fourth video finds no free worker and waits in PREING state.
        ids[3] = RecPlay.Sharer.publishVideo(RecPlayEnv.storedVideo("queued", 1000).getVideoUrl(), "t", "d");
        assertEquals(ShareType.PREING.value(), RecPlayEnv.status(ids[3]));
        // Resuming all while it waits does not queue it a second time.
        RecPlay.Sharer.resumePublishVideo(null);
        // The video was prepared exactly once, so it was not queued a second time.
        assertEquals(1, Collections.frequency(preparing, ids[3]));

        // Pausing the queued video takes effect at once, with no worker involved.
        RecPlay.Sharer.pausePublishVideo(ids[3]);
        assertEquals(ShareType.PAUSE.value(), RecPlayEnv.status(ids[3]));
        assertTrue(uploads.events.contains("paused " + ids[3]));
        // Destroying the service while the workers are blocked must pause the three running
        // uploads once they are released.
        service.destroy();
        goOn.countDown();
        // Four events are expected once the running uploads have paused as well.
        RecPlayEnv.await("the running uploads to pause", () -> uploads.events.size() == 4);
        for (String id : ids) {
            assertEquals(ShareType.PAUSE.value(), RecPlayEnv.status(id));
            assertFalse(server.isCompleted(id));
        }
        // The queued video was paused before any of its data was sent.
        assertNull("the queued video never reached the server", server.videoInfo(ids[3]));

        // Passing null resumes all four paused videos.
        RecPlay.Sharer.resumePublishVideo(null);
        for (String id : ids) {
            RecPlayEnv.await("upload of " + id, () -> server.isCompleted(id) && RecPlay.Sharer.getVideoInfo(id) == null);
        }
    }

    @Test
    public void uploadsGoOnAfterTenInOneSession() {
        StubServer server = RecPlayEnv.prepare();
        RecPlayEnv.launch();
        // Each finished upload must give its connection back to the SDK's pool (10 per host).
        for (int i = 1; i <= 11; i++) {
            String id = RecPlay.Sharer.publishVideo(RecPlayEnv.storedVideo("clip" + i, 1000).getVideoUrl(), "t", "d");
            // Waiting for each upload before the next keeps one upload at a time, so the eleventh
            // passes the 10-connection limit only if earlier connections were returned.
            RecPlayEnv.await("upload " + i + " of 11", () -> server.isCompleted(id) && RecPlay.Sharer.getVideoInfo(id) == null);
        }
    }

    @Test
    public void mobileDataIsRefusedUnlessUploadsWithoutWifiAreAllowed() {
        StubServer server = RecPlayEnv.prepare();
        RecPlayEnv.launch();
        RecPlayEnv.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // Only mobile data is left available.
        RecPlayEnv.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        RecPlayEnv.Uploads uploads = RecPlayEnv.listen(new RecPlayEnv.Uploads());
        String id = RecPlay.Sharer.publishVideo(RecPlayEnv.storedVideo("mobile", 1000).getVideoUrl(), "t", "d");
        // The upload is refused with code -4 and nothing reaches the server.
        RecPlayEnv.await("the refusal", () -> uploads.events.contains("failed " + id + " -4"));
        assertNull(server.videoInfo(id));

        ShareManager manager = RecPlayEnv.shareManager();
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("recplay_sdk", 0);
        // Either of these two preference names lets checkNetwork accept mobile data. Each one is
        // removed again before the next check.
        for (String flag : new String[] { "share_not_wifi_can_upload", "nowificanupload" }) {
            prefs.edit().putBoolean(flag, true).commit();
            assertTrue(flag, manager.checkNetwork(id));
            prefs.edit().remove(flag).commit();
        }
        // With neither flag set, mobile data is refused.
        assertFalse(manager.checkNetwork(id));
        // With this third name set, a connectivity change retries the refused upload, and it
        // completes over mobile data.
        prefs.edit().putBoolean("notwificanupload", true).commit();
        RecPlayEnv.sendConnectivityChange();
        RecPlayEnv.await("the upload over mobile data", () -> server.isCompleted(id) && RecPlay.Sharer.getVideoInfo(id) == null);
    }
}
