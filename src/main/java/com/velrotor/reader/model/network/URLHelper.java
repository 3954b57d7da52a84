package com.velrotor.reader.model.network;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opening URLs and reading their query parameters.
 */
public final class URLHelper {

    private static final String TAG = URLHelper.class.toString();

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private URLHelper() {
    }

    /**
     * Opens the URL and returns its body. An HTTP answer outside 2xx is an IOException, as is a
     * null or malformed URL. The caller closes the stream.
     */
    public static InputStream getInputStream(String url) throws IOException {
        if (url == null) {
            throw new IOException("No URL");
        }
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            int code = httpConnection.getResponseCode();
            if (code < 200 || code > 299) {
                httpConnection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
        }
        return connection.getInputStream();
    }

    /**
     * The query parameters of the uri, decoded, in their order; a repeated name keeps its first
     * value.
     */
    public static Map<String, String> splitQuery(Uri uri) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                result.put(name, uri.getQueryParameter(name));
            }
        }
        return result;
    }
}
