/*
 * Runs the crash-report and error-log path against a StubServer that RecPlayEnv prepares. A silent
 * ACRA report must land in today's error file under FileUtils.ERR_PATH. sendErrorLogs must then
 * upload that file zipped and leave no zip behind. The second test checks that refused requests do
 * not stop later ones. The third test checks that the saved password is not stored as plain text
 * while still reading back intact. All three rely on RecPlayEnv.launch and, where requests are
 * sent, on initAuthorizer having run first.
 */
package com.ZaldaTo.core;

import static org.junit.Assert.*;

import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.FileUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.welmelin.bbrr.RecPlayEnv;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StubServer;

/** Crash reports and error logs. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void crashIsWrittenToTheDailyFileAndTheLogsAreSentZipped() throws Exception {
        // Remembers the outermost folder this test creates, so that the finally block removes only
        // that branch.
        File created = firstMissing(new File(FileUtils.ERR_PATH));
        File daily = new File(FileUtils.ERR_PATH, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_error.txt");
        // A file already present would have been written by an earlier crash, and it would make
        // the content checks below meaningless.
        assertFalse("a crash was reported earlier in this run: " + daily, daily.exists());
        try {
            StubServer server = RecPlayEnv.prepare();
            // The server answers the float-view request with 1, which is checked at the end.
            server.floatViewFlag = 1;
            RecPlayEnv.launch();
            Context app = RuntimeEnvironment.getApplication();

            ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom in the replay"));
            // The report is written off the calling thread, so the test polls until the file has
            // content.
            RecPlayEnv.await("the error file", () -> daily.length() > 0);
            String text = new String(Files.readAllBytes(daily.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("STACK_TRACE\njava.lang.IllegalStateException: boom in the replay\n"));

            // Counting the logs first lets the test find the one just sent as the newest.
            int logsBefore = server.errorLogs().length;
            RecPlay.getAuthorizer().initAuthorizer();
            // A return of 1 means the server accepted the upload.
            assertEquals(1, HttpUtils.sendErrorLogs(app, "13800000000", "it crashed", true));
            File[] logs = server.errorLogs();
            assertEquals(logsBefore + 1, logs.length);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(logs[logs.length - 1]))) {
                ZipEntry entry = zip.getNextEntry();
                // Inside the zip the file is named with a leading "/" followed by the daily file
                // name, and its bytes match the file exactly.
                assertEquals("/" + daily.getName(), entry.getName());
                assertArrayEquals(Files.readAllBytes(daily.toPath()), zip.readAllBytes());
            }
            // The zip built for sending is not left in FileUtils.YOUSHIXIU_PATH.
            assertEquals(0, new File(FileUtils.YOUSHIXIU_PATH).list((dir, name) -> name.endsWith(FileUtils.ZIP_FILE_ENDS)).length);

            assertEquals(1, HttpUtils.requestFloatViewFlag(app));
        } finally {
            // The daily file is always deleted, so later runs do not fail the check at the start
            // of this test.
            daily.delete();
            if (created != null) {
                // Reverse path order removes files before their folders.
                try (Stream<File> files = Files.walk(created.toPath()).map(p -> p.toFile())) {
                    files.sorted(Comparator.reverseOrder()).forEach(File::delete);
                }
            }
        }
    }

    @Test
    public void refusedRequestsHandTheirConnectionBackToThePool() throws Exception {
        StubServer server = RecPlayEnv.prepare();
        server.floatViewFlag = 1;
        RecPlayEnv.launch();
        Context app = RuntimeEnvironment.getApplication();
        RecPlay.getAuthorizer().initAuthorizer();
        String host = Constants.API_HOST;
        // API_HOST is a static field, which is why the old value is kept and put back in the
        // finally block.
        Constants.API_HOST = host + "/none"; // the stand-in answers 404 below it
        try {
            // Twenty refused requests are made in all. The last call, after the host is restored,
            // succeeds only if each refused request gave its connection back.
            for (int i = 0; i < 10; i++) {
                assertEquals(0, HttpUtils.requestFloatViewFlag(app));
                assertEquals(0, HttpUtils.sendErrorLogs(app, "13800000000", "refused", false));
            }
        } finally {
            Constants.API_HOST = host;
        }
        assertEquals(1, HttpUtils.requestFloatViewFlag(app));
    }

    @Test
    public void savedPasswordIsNotKeptInPlainText() {
        Context app = RuntimeEnvironment.getApplication();
        Authorizer authorizer = new SdkAuthorizer(app);
        User user = new User();
        user.setUid(7);
        user.setPassword("pa55word");
        authorizer.save(user);
        // No stored preference may equal the clear-text password.
        assertFalse(app.getSharedPreferences("recplay_sdk", 0).getAll().containsValue("pa55word"));
        // Reading the user back still yields the original password.
        assertEquals("pa55word", authorizer.getUser().getPassword());
    }

    /** The outermost missing folder of this path, or null. */
    private static File firstMissing(File dir) {
        File missing = null;
        // The absolute form matters because getParentFile on a relative path reaches null before
        // it reaches the real root folders.
        for (File f = dir.getAbsoluteFile(); f != null && !f.exists(); f = f.getParentFile()) {
            missing = f;
        }
        return missing;
    }
}
