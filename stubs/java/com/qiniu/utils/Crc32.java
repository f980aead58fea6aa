// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.utils.Crc32.
package com.qiniu.utils;

import java.util.zip.CRC32;

public class Crc32 {

    private Crc32() {
    }

    /** CRC-32 of the whole array (0 for null). */
    public static long calc(byte[] data) {
        CRC32 crc = new CRC32();
        if (data != null) {
            crc.update(data, 0, data.length);
        }
        return crc.getValue();
    }
}
