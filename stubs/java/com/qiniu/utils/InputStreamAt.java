// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.utils.InputStreamAt.
// Positional reads of a file: readNext(n) hands out the next n bytes as an Input read in chunks.
package com.qiniu.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class InputStreamAt implements Closeable {
    private final RandomAccessFile file;
    private final FileChannel channel;
    private final long length;
    private long offset;

    private InputStreamAt(File f) throws FileNotFoundException {
        this.file = new RandomAccessFile(f, "r");
        this.channel = file.getChannel();
        this.length = f.length();
    }

    public static InputStreamAt fromFile(File f) throws FileNotFoundException {
        if (f == null || !f.isFile()) {
            throw new FileNotFoundException(String.valueOf(f));
        }
        return new InputStreamAt(f);
    }

    public long length() {
        return length;
    }

    public synchronized void setOffset(long offset) {
        this.offset = offset;
    }

    /** The range [offset, offset + len) (cut at the end of the file); moves the offset past it. */
    public synchronized Input readNext(int len) {
        long start = offset;
        long end = Math.min(length, start + Math.max(0, len));
        offset = Math.max(end, start);
        return new Input(start, Math.max(0, end - start));
    }

    /** Reads exactly len bytes at pos (fewer only at the end of the file). */
    byte[] read(long pos, int len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(len);
        while (buf.hasRemaining()) {
            int n = channel.read(buf, pos + buf.position());
            if (n < 0) {
                break;
            }
        }
        if (buf.position() == len) {
            return buf.array();
        }
        byte[] out = new byte[buf.position()];
        System.arraycopy(buf.array(), 0, out, 0, out.length);
        return out;
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** A byte range of the file, read front to back. */
    public class Input {
        private final long start;
        private final long size;
        private long pos;

        Input(long start, long size) {
            this.start = start;
            this.size = size;
        }

        /** The next len bytes of the range (fewer at its end, empty when it is used up). */
        public synchronized byte[] readNext(int len) throws IOException {
            int n = (int) Math.min(Math.max(0, len), size - pos);
            byte[] data = read(start + pos, n);
            pos += data.length;
            return data;
        }
    }
}
