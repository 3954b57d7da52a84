/*
 * Opens URLs with fixed timeouts, rejects HTTP answers outside the success range, and turns a
 * Uri's query into a name-to-value map.
 */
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

    private URLHelper() {
    }

    // A null or malformed URL and an answer outside 2xx are IOExceptions.
    public static InputStream getInputStream(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Connecting may take up to 15 s and each read up to 30 s before a timeout exception.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            // Asking for the code connects; a 404, for example, disconnects and throws "HTTP 404
            // for" the URL. Non-HTTP schemes skip this check.
            int code = httpConnection.getResponseCode();
            if (code < 200 || code > 299) {
                httpConnection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
        }
        return connection.getInputStream();
    }

    public static Map<String, String> splitQuery(Uri uri) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // A null or opaque Uri, such as mailto:, yields an empty map; each name appears once, with
        // its first value, in order of first appearance.
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                result.put(name, uri.getQueryParameter(name));
            }
        }
        return result;
    }
}
