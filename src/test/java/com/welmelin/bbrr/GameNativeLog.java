/*
 * Lets a test read only the lines the native game stub appended after the reader was made. The
 * constructor records the current line count as a mark, and every later read rereads the whole
 * file and skips that many lines.
 */
package com.welmelin.bbrr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Reads the lines the native game stand-in writes, from the point where a test marked it.
 */
public final class GameNativeLog {
    private static final Path FILE = Paths.get("target/game-native.log");
    private int mark;

    public GameNativeLog() {
        mark = all().size();
    }

    /**
     * Math.min keeps subList in range if the file now holds fewer lines than the mark.
     */
    public List<String> newLines() {
        List<String> lines = all();
        return lines.subList(Math.min(mark, lines.size()), lines.size());
    }

    /** Waits up to five seconds for at least count new lines (calls from worker threads). */
    public List<String> await(int count) throws InterruptedException {
        // At most 100 checks 50 ms apart, about five seconds; on timeout it returns what has
        // arrived, which may be fewer than count lines.
        for (int i = 0; i < 100 && newLines().size() < count; i++) {
            Thread.sleep(50);
        }
        return newLines();
    }

    private static List<String> all() {
        try {
            // A missing file counts as no lines, so a mark taken before the first write is 0.
            return Files.exists(FILE) ? Files.readAllLines(FILE, StandardCharsets.UTF_8) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
