/*
 * Follows rows of the SdkDbManager video library through their life. A row appears when recording
 * starts. It gains its MD5 id, size, duration and thumbnail when recording stops. It is then
 * renamed, marked for upload, finished and deleted. The second test fills the library directly and
 * checks that pruning removes only auto-recorded rows, oldest first. Both tests rely on RecPlayEnv
 * having launched the SDK before RecPlay.getSdkDbManager is called.
 */
package com.ZaldaTo.db;

import static org.junit.Assert.*;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.SdkDbManager;
import com.ZaldaTo.share.ShareType;
import com.welmelin.bbrr.ChannelLauncher;
import com.welmelin.bbrr.RecPlayEnv;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Video library: the rows of recordings and what the library does with them. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    @Test
    public void recordingRowFromStartToDelete() {
        RecPlayEnv.prepare();
        RecPlayEnv.launch();
        RecPlayEnv.await("the white-list answer", ChannelLauncher::RCIsRecordEnabled);
        SdkDbManager db = RecPlay.getSdkDbManager();

        String path = RecPlayEnv.startRecording();
        // The listed name is the file name without ".mp4".
        String name = new File(path).getName().replace(".mp4", "");
        assertEquals(List.of(name), db.getVideoNames());
        // A freshly started recording counts as an auto-recording.
        assertEquals(1, db.getNumWithAutoRecord());
        // A row without its thumbnail is not yet returned as the last video.
        assertNull("a row without its thumbnail is not listed", db.getLastVideo());

        ChannelLauncher.RCStopRecord(false);
        // The id is the MD5 of the finished file, so it is computed after the stop.
        String md5 = MD5Utils.getFileMd5(path);
        Video row = db.getLastVideo();
        assertEquals(md5, row.getVideoId());
        assertEquals(name, row.getVideoName());
        assertEquals(path, row.getVideoUrl());
        assertEquals(new File(path).length(), row.getVideoSize());
        assertEquals(3000, row.getVideoDuration());
        assertTrue(new File(row.getVideoIconUrl()).isFile());
        // The share type stays UNKNOW until the video is published.
        assertEquals(ShareType.UNKNOW.value(), row.getShareType());
        assertEquals(List.of(md5), db.getVideoIds());
        assertEquals(path, db.getVideoInfoWithPath(path).getVideoUrl());

        db.renameAndUpdateDb(md5, "boss fight");
        assertEquals("boss fight", db.getVideoName(md5));
        assertEquals(List.of("boss fight"), db.getShowNameOfVideo());
        // A renamed row no longer counts as an auto-recording.
        assertEquals(0, db.getNumWithAutoRecord());

        db.updataVideoStatus(md5, ShareType.STARTUPLOAD.value());
        // Progress is stored only while the status marks an upload in progress, which is why the
        // status is set first.
        db.updateDbWithUpload(md5, 42);
        assertEquals(42, db.getVideoUploadProgress(md5));
        // A row with STARTUPLOAD status is listed as unfinished, and FINISH removes it from that
        // list.
        assertEquals(md5, db.getUnFinishVideoList().get(0).getVideoId());
        db.updataVideoStatus(md5, ShareType.FINISH.value());
        assertTrue(db.getUnFinishVideoList().isEmpty());

        // After the delete, the row is gone both by id and from the full list.
        db.deleteAndUpdateDb(md5);
        assertFalse(db.isVideoExist(md5));
        assertTrue(db.getVideoFromDb().isEmpty());
    }

    @Test
    public void pruningRemovesTheOldestAutoRecordingsOnly() {
        RecPlayEnv.prepare();
        RecPlayEnv.launch();
        SdkDbManager db = RecPlay.getSdkDbManager();
        long now = System.currentTimeMillis();
        String[] names = { "newest", "oldest", "middle" };
        // Insertion order differs from age order, so pruning must sort by create time and not by
        // row order.
        long[] ages = { 0, 3000, 2000 };
        for (int i = 0; i < names.length; i++) {
            Video video = new Video();
            video.setVideoName(names[i]);
            video.setVideoUrl("/videos/" + names[i] + ".mp4");
            // The row is added first and then completed, the same two steps a real recording goes
            // through.
            db.addDataToDb(video);
            video.setVideoId("id-" + names[i]);
            video.setVideoIconUrl("/videos/" + names[i] + ".jpg");
            video.setVideoCreateTime(now - ages[i]);
            db.updateDbWithRecorded(video);
        }
        // A stored video is not an auto-recording, so the count stays 3 and pruning never touches
        // it.
        RecPlayEnv.storedVideo("found", 100);
        assertEquals(3, db.getNumWithAutoRecord());

        // Removing 2 takes out "oldest" (3000 ms old) and "middle" (2000 ms old), leaving
        // "newest".
        db.deleteDataWithEarliest(2);
        assertEquals(1, db.getNumWithAutoRecord());
        assertEquals(List.of("newest", "found"), db.getVideoNames());

        // Asking for more than remain removes every auto-recording and nothing else.
        db.deleteDataWithEarliest(5);
        assertEquals(0, db.getNumWithAutoRecord());
        assertEquals(List.of("found"), db.getVideoNames());
    }
}
