/*
 * Hashes a file's content; RecPlay.updateDB stores the result as the video id.
 */
package com.ZaldaTo.common.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Utils {

    /**
     * MD5 of the file's content as 32 lowercase hex digits, or null for a null path, a missing or
     * unreadable file.
     */
    public static String getFileMd5(String path) {
        if (path == null) {
            return null;
        }
        // try-with-resources closes the stream even when reading fails part way.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reading in 8 KB blocks hashes large recordings without loading the whole file into
            // memory.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md5.update(buffer, 0, count);
            }
            // Sign 1 makes the digest a positive number, and %032x pads with leading zeros, so a
            // digest starting with byte 0x0a still prints as 32 digits beginning 0a.
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (Exception e) {
            LogUtils.w("getFileMd5 failed for " + path + ": " + e.getMessage());
            return null;
        }
    }
}
