// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.conf.Conf.
// Upload settings; UP_HOST is set at run time (RecPlay.initialize) from a setting.
package com.qiniu.conf;

public class Conf {
    /** Base URL of the upload host, without a trailing slash; null until set. */
    public static String UP_HOST = null;

    /** Bytes per chunk inside a block (blocks are 4 MiB). */
    public static final int CHUNK_SIZE = 256 * 1024;

    /** Extra attempts for one chunk request. */
    public static final int CHUNK_TRY_TIMES = 3;

    /** Message of the result returned for a cancelled upload. */
    public static final String PROCESS_MSG = "upload cancelled or already in process";

    /** Socket read timeout, in milliseconds. */
    public static final int SO_TIMEOUT = 30 * 1000;

    /** Connect timeout, in milliseconds. */
    public static final int CONNECTION_TIMEOUT = 30 * 1000;

    private Conf() {
    }
}
