/*
 * Sends one POST of raw bytes and reads the whole answer into memory. The same timeout bounds the
 * connect and each read, and the finally block disconnects on every path.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a cloud query.
 */
public class CloudHttpClient {
    /**
     * The answer's bytes, or null when the server does not answer 200.
     */
    public static byte[] post(Context context, String url, byte[] body, int timeoutMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            // A null body is sent as zero bytes, so the request still carries a body.
            out.write(body == null ? new byte[0] : body);
            out.close();
            // Any status other than 200, including other 2xx codes, gives null. Network and I/O
            // failures still throw to the caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
