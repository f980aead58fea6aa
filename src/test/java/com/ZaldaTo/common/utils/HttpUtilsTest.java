/*
 * Checks how HttpUtils turns an HTTP response into a Result and how DecString unwraps encrypted
 * payloads. Responses are built in memory with BasicHttpResponse, so no network is used. Encrypted
 * bodies are made with the same AES key HttpUtils holds, read through reflection, so that
 * decryption can succeed.
 */
package com.ZaldaTo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ZaldaTo.common.AES;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private static String encrypt(String text) throws Exception {
        // AES_KEY is private and static, so reflection reads it from the class with a null
        // instance.
        Field key = HttpUtils.class.getDeclaredField("AES_KEY");
        key.setAccessible(true);
        return AES.encrypt((String) key.get(null), text);
    }

    private static HttpResponse response(int status, HttpEntity entity) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        response.setEntity(entity);
        return response;
    }

    private static int code(HttpResponse response, boolean enAES) {
        // Only result_code is compared, taken from the Result that fromResponse builds.
        return HttpUtils.fromResponse(response, Result.class, enAES).getResult_code();
    }

    @Test
    public void fromResponseReadsPlainWrappedAndGzipBodiesAndFallsBackToTheStatus() throws Exception {
        // A non-200 status becomes the code even when the body holds JSON with another code.
        assertEquals(404, code(response(404, new StringEntity("{\"result_code\":1}")), false));
        // A missing body with AES enabled also falls back to the status.
        assertEquals(500, code(response(500, null), true));
        assertEquals(3, code(response(200, new StringEntity("{\"result_code\":3}")), false));
        // The encrypted JSON sits in a "result" field. With enAES true it is decrypted before
        // parsing.
        String wrapped = "{\"result\":\"" + encrypt("{\"result_code\":4}") + "\"}";
        assertEquals(4, code(response(200, new StringEntity(wrapped)), true));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("{\"result_code\":5}".getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse gzip = response(200, new ByteArrayEntity(bytes.toByteArray()));
        // The header value is upper case, so gzip is recognised without regard to case.
        gzip.setHeader("Content-Encoding", "GZIP");
        // The unzipped body is plain JSON without a "result" field, and it is still parsed
        // although enAES is true.
        assertEquals(5, code(gzip, true));

        // A 200 body that is not JSON cannot be parsed, so the status 200 is returned.
        assertEquals(200, code(response(200, new StringEntity("<html>busy</html>")), false));
    }

    @Test
    public void decStringDecryptsOnlyANonEmptyResult() throws Exception {
        // An empty input gives null.
        assertNull(HttpUtils.DecString(""));
        assertEquals("plain text", HttpUtils.DecString("plain text"));
        // Text that is not JSON, or JSON with an empty "result", is returned unchanged. Only a
        // non-empty "result" is decrypted.
        assertEquals("{\"result\":\"\"}", HttpUtils.DecString("{\"result\":\"\"}"));
        assertEquals("{\"result_code\":1}", HttpUtils.DecString("{\"result\":\"" + encrypt("{\"result_code\":1}") + "\"}"));
    }
}
