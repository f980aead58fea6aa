/*
 * Drives the Qiniu upload task against two servers and checks which blocks it resends and which
 * failure answers it retries. The first test cuts the Wi-Fi just after the first of two blocks,
 * then resumes the upload and counts how many blocks reach the stub server's block folder. The
 * second points Conf.UP_HOST at a local HTTP server that answers one chosen operation with a
 * chosen status, and counts the requests made per operation.
 */
package com.ZaldaTo.share.task;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;
import android.os.Environment;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareType;
import com.qiniu.conf.Conf;
import com.sun.net.httpserver.HttpServer;
import com.welmelin.bbrr.RecPlayEnv;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServer;

/** Rules of the Qiniu backend: resumable blocks and the retry codes. */
@RunWith(RobolectricTestRunner.class)
public class QiNiuTaskTest {

    /**
     * Size of one resumable block; a file of BLOCK + 1000 bytes therefore needs one full block and
     * then a second block of 1000 bytes.
     */
    private static final int BLOCK = 4 * 1024 * 1024;

    @Test
    public void blocksSentBeforeAnInterruptionAreNotSentAgain() {
        StubServer server = RecPlayEnv.prepare();
        server.uploadSwitch = 1;
        RecPlayEnv.launch();
        final Video video = RecPlayEnv.storedVideo("twoblocks", BLOCK + 1000);
        byte[] original = RecPlayEnv.bytes(video.getVideoUrl());
        // Percentage reached once the first block is done: 100 × 4194304 / 4195304 ≈ 99.976, so
        // only the end of the first block crosses it.
        final float firstBlockDone = 100.0f * BLOCK / (BLOCK + 1000);
        final AtomicBoolean cut = new AtomicBoolean();
        RecPlayEnv.listen(new RecPlayEnv.Uploads() {
            @Override
            public void onUploadProgress(String videoId, float progress) {
                // Progress keeps arriving after the cut, and compareAndSet makes the network go
                // down only once.
                if (progress >= firstBlockDone && cut.compareAndSet(false, true)) {
                    RecPlayEnv.setNetwork(ConnectivityManager.TYPE_WIFI, false);
                }
            }
        });
        // The block folder outlives the test, so the counts below are taken relative to what it
        // already holds.
        int blocksBefore = serverBlocks();
        String id = RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        RecPlayEnv.await("the interruption", () -> RecPlayEnv.status(id) == ShareType.ERROR.value());
        File record = new File(Environment.getExternalStorageDirectory(), "youshixiu/._qn_upload_cache/" + id);
        assertTrue(record.isFile());
        // Exactly one new block reached the server before the interruption.
        assertEquals(blocksBefore + 1, serverBlocks());

        RecPlayEnv.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        RecPlay.Sharer.resumePublishVideo(id);
        // Done means the server holds the whole file and the SDK has dropped the video's row, so
        // status would give -1.
        RecPlayEnv.await("the resumed upload", () -> server.isCompleted(id) && RecPlay.Sharer.getVideoInfo(id) == null);
        assertEquals("only the second block is sent again", blocksBefore + 2, serverBlocks());
        assertArrayEquals(original, RecPlayEnv.bytes(server.uploadedFile(id).getPath()));
        assertFalse(record.exists());
    }

    @Test
    public void onlyRetryableAnswersAreRetried() throws Exception {
        RecPlayEnv.prepare();
        RecPlayEnv.launch();
        final Map<String, Integer> answer = new ConcurrentHashMap<String, Integer>();
        final Map<String, Integer> calls = new ConcurrentHashMap<String, Integer>();
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String url = "http://127.0.0.1:" + host.getAddress().getPort();
        host.createContext("/", exchange -> {
            // The path starts with a slash, so element 0 of the split is empty and element 1 is
            // the operation, as "mkblk" for "/mkblk/1000".
            String op = exchange.getRequestURI().getPath().split("/")[1];
            calls.merge(op, 1, Integer::sum);
            // The stored video is 1000 bytes, a single block, so any mkblk body of another length
            // is counted as a short one.
            if (exchange.getRequestBody().readAllBytes().length != 1000 && "mkblk".equals(op)) {
                calls.merge("short mkblk", 1, Integer::sum);
            }
            // Every operation gets the same body, with offset 1000 and this local server as host,
            // so any follow-up request comes back here.
            byte[] body = ("{\"ctx\":\"ctx0\",\"offset\":1000,\"host\":\"" + url + "\",\"hash\":\"h\"}").getBytes(StandardCharsets.UTF_8);
            // Only the operation named in the current case gets the chosen status; every other
            // request gets 200.
            exchange.sendResponseHeaders(answer.getOrDefault(op, 200), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        try {
            Conf.UP_HOST = url;
            Video video = RecPlayEnv.storedVideo("oneblock", 1000);
            // The chunk requests (mkblk) first; a mkfile failure keeps the block record, so later
            // tasks go straight to mkfile.
            String[] cases = { "mkblk 406 4", "mkblk 996 4", "mkblk 502 4", "mkblk 701 4", "mkblk 401 1",
                    "mkfile 503 5", "mkfile 400 5", "mkfile 579 1", "mkfile 401 1" };
            // Each case reads "operation status expected-requests": for "mkblk 406 4" mkblk
            // answers 406 and must be sent four times in all, while a 1 means the task gave up
            // after the first answer.
            for (String c : cases) {
                String[] f = c.split(" ");
                answer.clear();
                calls.clear();
                answer.put(f[0], Integer.valueOf(f[1]));
                // A fresh task per case; the checks right after it rely on startUpload returning
                // only when the task has ended.
                new QiNiuTask(RecPlayEnv.shareManager(), video, "token").startUpload();
                assertEquals(c, Integer.valueOf(f[2]), calls.get(f[0]));
                assertNull(c + ": each attempt sends the whole block", calls.get("short mkblk"));
                assertEquals(ShareType.ERROR.value(), RecPlayEnv.status(video.getVideoId()));
            }
        } finally {
            host.stop(0);
        }
    }

    /**
     * Counts the entries in the stub server's block folder; a folder not yet created gives 0.
     */
    private static int serverBlocks() {
        String[] names = new File("target/stub-server/blocks").list();
        return names == null ? 0 : names.length;
    }
}
