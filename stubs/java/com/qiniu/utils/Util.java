// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.utils.Util.
// Request building, reply reading and URL-safe Base64.
package com.qiniu.utils;

import com.qiniu.rs.CallRet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class Util {

    private Util() {
    }

    public static HttpPost newPost(String url) {
        return new HttpPost(url);
    }

    /**
     * Reads the status and the whole body (which releases the connection). A failure while reading
     * the body gives a result holding that exception.
     */
    public static CallRet handleResult(HttpResponse response) {
        if (response == null || response.getStatusLine() == null) {
            return new CallRet(0, new IllegalStateException("no response"));
        }
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        try {
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            return new CallRet(status, body);
        } catch (Exception e) {
            return new CallRet(status, e);
        }
    }

    /** URL-safe Base64 ('-' and '_', padded) of the UTF-8 bytes of the text. */
    public static String urlsafeBase64(String data) {
        return Base64.getUrlEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
}
