/*
 * Exercises FileUtils on real files: zipping and unzipping, removal, daily error logs, folder
 * helpers and copying raw resources. Most tests work inside a JUnit TemporaryFolder. The error-log
 * tests instead use the fixed FileUtils.ERR_PATH. errDir skips those tests when that folder
 * already exists, and it records the highest folder the test creates so @After can delete that
 * whole branch afterwards. Error file names are built through DateUtil in the same yyyy-MM-dd form
 * that FileUtils is expected to use.
 */
package com.ZaldaTo.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import android.content.Context;

import com.torrerel.RecPlay.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One day in milliseconds, used to make error file names for earlier days.
     */
    private static final long DAY = 86400000L;
    /**
     * Outermost folder on the ERR_PATH branch that did not exist before the test. It stays null
     * when the error tests are not run.
     */
    private File createdTop;

    /** Makes sure ERR_PATH is ours to use; remembers the highest folder this test will create. */
    private File errDir() {
        File dir = new File(FileUtils.ERR_PATH);
        // Skipping the test when the folder exists keeps the cleanup from deleting files the test
        // did not create.
        assumeFalse("error folder already in use", dir.exists());
        // Climbs from ERR_PATH toward the root and stops at the first folder that exists. The last
        // missing folder seen is the top of the new branch.
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
            createdTop = f;
        }
        return dir;
    }

    @After
    public void removeCreated() throws IOException {
        if (createdTop != null && createdTop.exists()) {
            try (Stream<java.nio.file.Path> s = Files.walk(createdTop.toPath())) {
                // Reverse path order lists children before their parents, so each folder is
                // already empty when File.delete reaches it.
                s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    private static String errName(long millis) {
        return DateUtil.getDateFormat(millis, "yyyy-MM-dd") + "_error.txt";
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void zipOfAFolderUnzipsToTheSameTree() throws IOException {
        File src = tmp.newFolder("src");
        // A 10000-character body checks that a long file survives the round trip in full, not only
        // its first part.
        char[] big = new char[10000];
        Arrays.fill(big, 'x');
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "sub/b.txt"), new String(big));
        write(new File(src, "sub/c.txt"), "gamma");
        // An empty folder has no files in it, so only a directory entry can bring it back after
        // unzipping.
        new File(src, "empty").mkdirs();

        // zipFile returns the archive it wrote, and the test unzips it into a separate folder.
        File zip = FileUtils.zipFile(new File(tmp.getRoot(), "out.zip").getPath(), src);
        File dest = new File(tmp.getRoot(), "dest");
        FileUtils.unZipFile(zip.getPath(), dest.getPath());

        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals(new String(big), read(new File(dest, "sub/b.txt")));
        assertEquals("gamma", read(new File(dest, "sub/c.txt")));
        assertTrue(new File(dest, "empty").isDirectory());
    }

    @Test
    public void aSingleFileIsZippedUnderItsNameAndRemoved() throws IOException {
        File src = write(new File(tmp.getRoot(), "a.txt"), "alpha");
        File zip = FileUtils.zipFile(new File(tmp.getRoot(), "one.zip").getPath(), src);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // A single file is stored under its bare name, with no folder prefix.
            assertEquals("a.txt", in.getNextEntry().getName());
            assertEquals("alpha", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        FileUtils.removeFile(src.getPath());
        assertFalse(src.exists());
    }

    @Test
    public void unzipSkipsEntriesThatWouldLandOutsideTheTarget() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // Three names climb out of the target. "../evil.txt" resolves to work/evil.txt,
            // "in/../../../evil2.txt" to the temp root, and "../out2/x.txt" to work/out2. Only
            // "in/ok.txt" stays inside.
            for (String name : new String[] { "../evil.txt", "in/../../../evil2.txt", "../out2/x.txt", "in/ok.txt" }) {
                zos.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so the kept file can be checked by reading
                // it.
                zos.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        File dest = new File(tmp.getRoot(), "work/out");
        dest.mkdirs();
        // This overload takes an InputStream, so the archive never touches the disk.
        FileUtils.unZipFile(new ByteArrayInputStream(bytes.toByteArray()), dest.getPath());

        assertEquals("in/ok.txt", read(new File(dest, "in/ok.txt")));
        assertFalse(new File(dest.getParentFile(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil2.txt").exists());
        assertFalse(new File(dest.getParentFile(), "out2").exists());
    }

    @Test
    public void errorFileAppendsPerDayAndRejectsAnEmptyBuffer() throws IOException {
        File dir = errDir();
        // A null buffer and an empty buffer must both end in NullPointerException.
        for (StringBuffer sb : new StringBuffer[] { null, new StringBuffer() }) {
            try {
                FileUtils.writeErrorFile(sb);
                fail("empty buffer accepted");
            } catch (NullPointerException expected) {
            }
        }
        // A rejected report must not create the error folder.
        assertFalse(dir.exists());

        FileUtils.writeErrorFile(new StringBuffer("first report\n"));
        // Two reports on the same day go into one file named after today's date.
        FileUtils.writeErrorFile(new StringBuffer("second report\n"));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertEquals(errName(System.currentTimeMillis()), files[0].getName());
        String text = read(files[0]);
        // Each report is followed by a timestamp line (10 date characters, a space, 8 time
        // characters) and then two empty lines before the next report.
        assertTrue(text, text.matches("(?s)first report\n[-0-9]{10} [:0-9]{8}\n\n\nsecond report\n.*"));
    }

    @Test
    public void onlyErrorTextsCountAndFilterKeepsTheLastDays() throws IOException {
        File dir = errDir();
        // With no error folder present, the check reports nothing, and filterErrorFiles(0) returns
        // without throwing.
        assertFalse(FileUtils.checkErrorFiles());
        FileUtils.filterErrorFiles(0);
        long now = System.currentTimeMillis();
        // A .zip file and a folder named like an error text are not counted as error files.
        write(new File(dir, "2000-01-01_error.zip"), "z");
        new File(dir, "x_error.txt").mkdirs();
        assertFalse(FileUtils.checkErrorFiles());

        for (int i = 0; i <= 2; i++) {
            // Writes files for today, yesterday and two days ago.
            write(new File(dir, errName(now - i * DAY)), "e" + i);
        }
        assertTrue(FileUtils.checkErrorFiles());

        // Keeping 1 day leaves today and yesterday. The older text, the zip and the folder are all
        // gone afterward.
        FileUtils.filterErrorFiles(1);
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] { errName(now - DAY), errName(now) }, left);
        // 0 is accepted above, but -1 and 11 are refused, so the day count must lie between 0 and
        // 10.
        for (int days : new int[] { -1, 11 }) {
            try {
                FileUtils.filterErrorFiles(days);
                fail("accepted " + days);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void folderNameAndMakeDirsEdges() throws IOException {
        assertNull(FileUtils.getFolderName(null));
        assertEquals("", FileUtils.getFolderName(""));
        assertEquals("", FileUtils.getFolderName("c.txt"));
        // The folder part is everything before the last slash. Without a slash it is empty, and
        // null stays null.
        assertEquals("/a/b", FileUtils.getFolderName("/a/b/c.txt"));

        assertFalse(FileUtils.makeDirs("c.txt"));
        // Neither a bare name nor a file directly under "/" yields a folder that makeDirs can
        // create, so both return false.
        assertFalse(FileUtils.makeDirs("/c.txt"));
        String path = tmp.getRoot() + "/x/y/f.txt";
        assertTrue(FileUtils.makeDirs(path));
        assertTrue(new File(tmp.getRoot(), "x/y").isDirectory());
        // Calling it again on an existing folder still returns true.
        assertTrue(FileUtils.makeDirs(path));
        tmp.newFile("plain");
        // A plain file sits where a folder is needed, so makeDirs fails.
        assertFalse(FileUtils.makeDirs(tmp.getRoot() + "/plain/f.txt"));
    }

    @Test
    public void moveRawFileCopiesOnlyWhenTheTargetIsMissingOrEmpty() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        byte[] raw;
        // The resource's own bytes are the expected content of every copy.
        try (InputStream in = context.getResources().openRawResource(R.raw.recorder_config)) {
            raw = in.readAllBytes();
        }
        File dest = new File(context.getFilesDir(), "recorder_config.properties");
        // The target is missing, so the raw resource is copied in.
        assertTrue(FileUtils.moveRawFile(context, dest.getName(), R.raw.recorder_config));
        assertArrayEquals(raw, Files.readAllBytes(dest.toPath()));

        write(dest, "");
        // An empty target counts as missing and is overwritten.
        assertTrue(FileUtils.moveRawFile(context, dest.getName(), R.raw.recorder_config));
        assertArrayEquals(raw, Files.readAllBytes(dest.toPath()));

        write(dest, "videoQuality=hd\n");
        // A non-empty target is left as it is, yet the call still returns true.
        assertTrue(FileUtils.moveRawFile(context, dest.getName(), R.raw.recorder_config));
        assertEquals("videoQuality=hd\n", read(dest));
    }
}
