/*
 * Helpers around one shared, pooled Apache HttpClient for API posts whose bodies and replies are
 * AES-wrapped JSON. A request is built by setHeaders, then addParams merges device and app fields
 * from preferences into the argument map, serializes it to JSON, encrypts it, and sends it as a
 * single "encrypt" field, either form-encoded or in a multipart body next to a file. The reply is
 * JSON whose "result" string decrypts with the same key into JSON carrying result_code and, for
 * some calls, result_data. requestFloatViewFlag and sendErrorLogs run this whole path, and
 * fromResponse and DecString unwrap replies into Result subclasses for other callers.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.common.AES;
import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.User;
import com.ZaldaTo.core.RecPlay;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    final static private String RESULT = "result";
    final static private String RESULT_CODE = "result_code";
    final static private String RESULT_DATA = "result_data";

    /**
     * One key serves both directions: addParams encrypts with it, and requestFloatViewFlag,
     * sendErrorLogs and DecString decrypt with it, so request and reply must agree on it.
     */
    final static private String AES_KEY = "AES_KEY_PLACEHOLDER";

    /**
     * Lazily builds the client once under the class lock, and every later call returns that same
     * instance, so these settings are fixed at first use. The pool allows 30 connections in total
     * and 10 per host. Connecting and reading each time out after 20 s, while waiting for a free
     * pooled connection gives up after 1000 ms. Redirects are off, so a 3xx reply reaches the
     * caller unchanged.
     */
    public synchronized static HttpClient getHttpClient() {
        if (httpClient == null) {
            BasicHttpParams params = new BasicHttpParams();
            ConnManagerParams.setTimeout(params, 1000);
            HttpConnectionParams.setConnectionTimeout(params, DEFAULT_SOCKET_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
            ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);

            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpConnectionParams.setStaleCheckingEnabled(params, true);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpClientParams.setRedirecting(params, false);
            HttpProtocolParams.setUserAgent(params, "android/sdk-V1.0.21_1522_1119");
            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);

            SchemeRegistry schReg = new SchemeRegistry();
            // 如果是http请求，则默认端口使用80
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // 如果是https请求，则默认端口使用443
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // The thread-safe manager lets concurrent callers share the client. Each response
            // entity must be fully read or consumed to return its connection to the pool.
            ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);

            httpClient = new DefaultHttpClient(conMgr, params);

            httpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {

                @Override
                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    // Only NoHttpResponseException is retried. executionCount is 1 after the first
                    // failure, so counts 1 to 3 retry and the fourth failure stops, giving at most
                    // four attempts. Any other IOException fails at once.
                    if (exception instanceof NoHttpResponseException) {
                        if (executionCount <= RETRY_COUNT) {
                            LogUtils.i("NoHttpResponseException retry count = " + executionCount);
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
        return httpClient;
    }

    public static void setHeaders(HttpRequestBase request, String token) {
        // Defaults to form encoding, which matches the UrlEncodedFormEntity that addParams sets
        // when no file is attached.
        setHeaders(request, "application/x-www-form-urlencoded", token);
    }

    /**
     * setHeader replaces any earlier header of the same name. A null or empty token or content
     * type leaves that header unset.
     */
    public static void setHeaders(HttpRequestBase request, String contentType, String token) {
        if (!TextUtils.isEmpty(token)) {
            request.setHeader("Authorization", token);
        }

        request.setHeader("User-Agent", "android/sdk-V1.0.21_1522_1119");
        if (!TextUtils.isEmpty(contentType)) {
            request.setHeader("Content-Type", contentType);
        }
        request.setHeader("charset", "UTF-8");
    }

    /**
     * A non-200 status yields an empty instance whose result_code is the HTTP status. A 200 body
     * is parsed. Gzip bodies are read straight from the stream with no AES decryption, even when
     * enAES is set. If parsing fails, an empty instance with result_code 200 is returned. Null
     * only when resultClass cannot be instantiated.
     */
    public static <T extends Result> T fromResponse(HttpResponse response, Class<T> resultClass, boolean enAES) {
        HttpEntity resEntity = response == null ? null : response.getEntity();
        int httpCode = response.getStatusLine().getStatusCode();
        if (resEntity != null) {
            T resultObj = null;
            InputStream instream = null;
            try {
                // On a non-200 status the body is never parsed, and the finally block below still
                // consumes it.
                if (httpCode != HttpStatus.SC_OK) {
                    resultObj = resultClass.newInstance();
                    resultObj.setResult_code(httpCode);
                } else {
                    Gson gson = new Gson();
                    Header header = response.getFirstHeader("Content-Encoding");
                    // The encoding name is lowercased first, so "GZIP" and "gzip" both take this
                    // branch.
                    if (header != null && header.getValue().toLowerCase().equals("gzip")) {
                        instream = new GZIPInputStream(resEntity.getContent());
                        InputStreamReader reader = new InputStreamReader(instream);
                        resultObj = gson.fromJson(reader, resultClass);
                    } else {
                        String result = EntityUtils.toString(resEntity);
                        // With enAES set, DecString unwraps the "result" field and decrypts it
                        // before Gson sees the text.
                        result = enAES ? DecString(result) : result;
                        resultObj = gson.fromJson(result, resultClass);
                    }
                }
                // The finally block still runs after this return, so the entity is consumed and
                // the connection is released on success as well as on failure.
                return resultObj;
            } catch (IllegalStateException e) {
                LogUtils.w("IllegalStateException:" + e.getMessage());
            } catch (IOException e) {
                LogUtils.w("IOException:" + e.getMessage());
            } catch (JsonSyntaxException e) {
                LogUtils.w("JsonSyntaxException:" + e.getMessage());
            } catch (InstantiationException e) {
                LogUtils.w("InstantiationException:" + e.getMessage());
            } catch (IllegalAccessException e) {
                LogUtils.w("IllegalAccessException:" + e.getMessage());
            } finally {
                try {
                    resEntity.consumeContent();
                } catch (IOException e) {
                }
                if (instream != null && instream instanceof GZIPInputStream) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Reached when the entity is null or any caught exception fell through. The instance
        // carries only the HTTP status as its code.
        try {
            T result = resultClass.newInstance();
            result.setResult_code(httpCode);
            return result;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    /**
     * Parses an already-read string. Any parse failure yields an empty instance with result_code
     * 0, unlike the HttpResponse version, which reports the HTTP status.
     */
    public static <T extends Result> T fromResponse(String json, Class<T> resultClass) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, resultClass);
        } catch (Exception e) {
            try {
                T result = resultClass.newInstance();
                result.setResult_code(0);
                return result;
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
            }
        }
        return null;
    }

    public static void addParams(Context context, HttpPost httpPost, HashMap<String, String> args) {
        LogUtils.d("addParams 1");
        addParams(context, httpPost, args, null, null);
    }

    /**
     * The caller's map is changed in place, because the common device and app keys are added to it
     * before it is serialized. Gson writes indented JSON with HTML escaping off, and the encrypted
     * text is the only field sent.
     */
    public static void addParams(Context context, HttpPost httpPost, HashMap<String, String> args, File file, String fileKey) {
        LogUtils.d("addParams 2");
        addParams(context, args);
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        String params = gson.toJson(args);

        try {
            String encrypt = AES.encrypt(AES_KEY, params);

            // A file that is null or absent on disk is dropped without notice, and the arguments
            // go as a plain form instead. The part name falls back to "file" when fileKey is null
            // or empty.
            if (file != null && file.exists()) {
                MultipartEntity mpEntity = new MultipartEntity();
                mpEntity.addPart("encrypt", new StringBody(encrypt, Constants.UTF_8));
                if (TextUtils.isEmpty(fileKey)) {
                    mpEntity.addPart("file", new FileBody(file));
                } else {
                    mpEntity.addPart(fileKey, new FileBody(file));
                }

                httpPost.setEntity(mpEntity);
            } else {
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("encrypt", encrypt));
                httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * HashMap.put overwrites, so a caller value under any of these keys is replaced by the common
     * one. ysx_os is always "1".
     */
    public static void addParams(Context context, HashMap<String, String> args) {
        if (args == null) {
            args = new HashMap<String, String>();
        }

        args.put("ysx_ua", AndroidUtils.getPhoneInfo());      // 设备型号
        args.put("ysx_os", "1");                                       // 系统: 1: Android
        args.put("ysx_appid", PreferencesUtils.getString(context, "appId"));
        args.put("ysx_appkey", PreferencesUtils.getString(context, "appKey"));
        args.put("channel_key", PreferencesUtils.getString(context, "channelKey"));
        args.put("channel_id", PreferencesUtils.getString(context, "channelId"));
        args.put("ysx_version", "sdk_V1.0.21_1522_1119");
    }

    /**
     * Adds plain, unencrypted fields under names unlike those in addParams (udid, app_id,
     * app_key). A null list adds nothing.
     */
    public static void addCommonParams(Context context, List<NameValuePair> args) {
        LogUtils.d("addCommonParams 1");
        if (args == null) {
            return;
        }

        LogUtils.d(" addCommonParams === "+ PreferencesUtils.getString(context, "channelId"));
        args.add(new BasicNameValuePair("udid", AndroidUtils.getAndroidId(context)));
        args.add(new BasicNameValuePair("app_id", PreferencesUtils.getString(context, "appId")));
        args.add(new BasicNameValuePair("app_key", PreferencesUtils.getString(context, "appKey")));
        args.add(new BasicNameValuePair("channel_id", PreferencesUtils.getString(context, "channelId")));
        args.add(new BasicNameValuePair("channel_key", PreferencesUtils.getString(context, "channelKey")));
    }

    /**
     * A null context adds no parts. If encoding fails partway, the parts already added stay in the
     * entity.
     */
    public static void addCommonParams(Context context, MultipartEntity entity) {
        LogUtils.d("addCommonParams 2");
        if (context == null) {
            return;
        }

        try {
            entity.addPart("udid", new StringBody(AndroidUtils.getAndroidId(context), Constants.UTF_8));
            entity.addPart("app_id", new StringBody(PreferencesUtils.getString(context, "appId"), Constants.UTF_8));
            entity.addPart("app_key", new StringBody(PreferencesUtils.getString(context, "appKey"), Constants.UTF_8));
            entity.addPart("channel_id", new StringBody(PreferencesUtils.getString(context, "channelId"), Constants.UTF_8));
            entity.addPart("channel_key", new StringBody(PreferencesUtils.getString(context, "channelKey"), Constants.UTF_8));

        } catch (UnsupportedEncodingException e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
        }
    }

    // 请求浮窗开关
    public static int requestFloatViewFlag(Context context) {
        // Stays 0 on a non-200 status, on any caught exception, or when result_code is anything
        // but "1".
        int flag = 0;

        HttpPost httpPost = new HttpPost(Constants.API_HOST + "/v2_switchs/get_channel_switch" + "?ysx_api_version=2.0");

        HttpUtils.setHeaders(httpPost, null);

        HashMap<String, String> args = new HashMap<String, String>();

        try {
            args.put("appid",PreferencesUtils.getString(context, "appId"));
            String channelId = PreferencesUtils.getString(context, "channelId");
            LogUtils.d("test","channelId == " + channelId);
            args.put("channel_id", channelId);
            HttpUtils.addParams(context, httpPost, args);

            HttpResponse response = HttpUtils.getHttpClient().execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");

                // The outer reply holds the ciphertext under "result". Decrypting it gives inner
                // JSON such as result_code "1" with result_data "1", which returns 1.
                JSONObject json = new JSONObject(result);
                result = json.getString(RESULT);
                // 解密
                result = AES.decrypt(AES_KEY, result);
                json = new JSONObject(result);
                // org.json getString also accepts a numeric value and returns its text, so a
                // result_code of 1 sent as a number still matches "1".
                switch (json.getString(RESULT_CODE)) {
                case "1":
                    flag = Integer.parseInt(json.getString(RESULT_DATA));
                    break;

                default:
                    break;
                }
            } else {
                // Reading the reply hands the connection back to the shared pool.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        } catch (ClientProtocolException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        } catch (IOException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        } catch (JSONException e) {
            LogUtils.w("Exception=\n" + LogUtils.getStackTraceString(e));
        }

        return flag;
    }

    /**
     * Returns -2 when error files are needed but none exist or the archive was not created, 0 when
     * there is no signed-in user or the request fails, and otherwise the server's result_code.
     */
    public static int sendErrorLogs(Context context, String phone, String description, boolean isRMErrorFile) {
        int code = 0;
        File zip = null;
        if (isRMErrorFile) {
            if (!FileUtils.checkErrorFiles()) {
                return -2;
            }
            FileUtils.filterErrorFiles(0);
            File errorDir = new File(FileUtils.ERR_PATH);
            // The archive name carries the current time in YMDHMS_FORMAT, so uploads made in
            // different seconds get different file names.
            zip = FileUtils.zipFile(FileUtils.YOUSHIXIU_PATH + DateUtil.getDateFormat(System.currentTimeMillis(), DateUtil.YMDHMS_FORMAT) + FileUtils.ZIP_FILE_ENDS, errorDir);
            if (!zip.exists()) {
                return -2;
            }
        }
        HttpPost httpPost = new HttpPost(Constants.API_HOST + "/v2_user/save_user_error_file_log" + "?ysx_api_version=2.0");
        // Content-Type is left unset so the multipart entity can supply its own header with the
        // boundary. A form body supplies its own type as well.
        HttpUtils.setHeaders(httpPost, null, null);
        HashMap<String, String> args = new HashMap<String, String>();
        // The user is checked only after the archive exists, which is why the early return below
        // has to delete it.
        User user = RecPlay.getAuthorizer().getUser();
        if (user == null) {
            // The archive is removed here too, as at the end.
            if (zip != null)
                zip.delete();
            return 0;
        }
        args.put("uid", String.valueOf(user.getUid()));
        args.put("contact", phone);
        args.put("memo", description);

        // When isRMErrorFile is false, zip is null and the arguments go as a form without an
        // attachment.
        HttpUtils.addParams(context, httpPost, args, zip, null);

        try {
            HttpResponse response = HttpUtils.getHttpClient().execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject json = new JSONObject(result);
                result = json.getString(RESULT);
                // 解密
                result = AES.decrypt(AES_KEY, result);
                json = new JSONObject(result);
                code = Integer.parseInt(json.getString(RESULT_CODE));
            } else {
                // Reading the reply hands the connection back to the shared pool.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The archive is deleted whether or not the upload succeeded.
        if (zip != null && zip.exists())
            zip.delete();
        return code;
    }

    /**
     * Created only inside getHttpClient, whose synchronized modifier keeps two threads from
     * building it at once.
     */
    private static DefaultHttpClient httpClient;
    final private static int DEFAULT_MAX_CONNECTIONS = 30;
    final private static int DEFAULT_HOST_CONNECTIONS = 10;
    final private static int DEFAULT_SOCKET_TIMEOUT = 20 * 1000;
    final private static int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    final private static int RETRY_COUNT = 3;

    /**
     * A null or empty input returns null. Text that is not JSON, or JSON without a "result" key,
     * comes back unchanged, and so does {"result":""}, since an empty result value is not
     * decrypted. Only a non-empty "result" string is decrypted and returned.
     */
    public static String DecString(String result) {
        String json = null;
        if (TextUtils.isEmpty(result))
            return json;

        try {
            JSONObject jsonObject = new JSONObject(result);
            json = jsonObject.getString(HttpUtils.RESULT);
        } catch (JSONException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
            json = result;
            return json;
        }

        json = TextUtils.isEmpty(json) ? result : AES.decrypt(AES_KEY, json);

        return json;
    }


}
