// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.utils.Http.
// One shared, thread-safe Apache HttpClient with the timeouts from Conf.
package com.qiniu.utils;

import com.qiniu.conf.Conf;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class Http {
    private static HttpClient client;

    private Http() {
    }

    public static synchronized HttpClient getHttpClient() {
        if (client == null) {
            PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
            manager.setMaxTotal(20);
            manager.setDefaultMaxPerRoute(5);
            HttpParams params = new BasicHttpParams();
            params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, Conf.SO_TIMEOUT);
            params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Conf.CONNECTION_TIMEOUT);
            client = new DefaultHttpClient(manager, params);
        }
        return client;
    }
}
