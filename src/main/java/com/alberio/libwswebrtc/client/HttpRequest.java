/*
 * Sends one request with a JSON body on a new background thread and reports the outcome through
 * one of the two callbacks. a() only starts the thread, so both callbacks run on that thread and
 * not on the caller's. A caller that needs another thread has to switch to it itself.
 */
package com.alberio.libwswebrtc.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One signalling request with a JSON body, sent on its own thread. A 2xx body goes to
 * onPostResponse; any other status or an I/O failure goes to onPostError.
 */
public class HttpRequest {
    public interface HttpCallback {
        void onPostError(String errMsg);

        void onPostResponse(String response);
    }

    /**
     * Applies to both connecting and reading, so a server that stalls makes send() fail after
     * about ten seconds in either phase instead of blocking the thread.
     */
    private static final int TIMEOUT_MS = 10000;
    private final String method;
    private final String url;
    private final String body;
    private final HttpCallback callback;

    public HttpRequest(String method, String url, String body, HttpCallback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    /**
     * Returns at once. Each call starts a new thread, so calling it twice sends the request twice.
     */
    public void a() {
        new Thread(this::send, "HttpRequest").start();
    }

    private void send() {
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Output is always enabled and the body is always written. A null body makes getBytes
            // throw, and the catch below turns that into onPostError.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps 200 to 299 as success. For example, 400 / 100 = 4, so a 400
            // goes to onPostError with the status and URL, and its body is never read.
            if (status / 100 != 2) {
                connection.disconnect();
                callback.onPostError("HTTP " + status + " from " + url);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                response = bytes.toString(StandardCharsets.UTF_8.name());
            }
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            callback.onPostError(e.toString());
            return;
        }
        // Called outside the try, so an exception thrown by the response callback is not reported
        // back as a request error.
        callback.onPostResponse(response);
    }
}
