/*
 * Runs each GET on a shared cached thread pool and posts the outcome to the listener on the main
 * thread. Only status 200 counts as success, yet an error response's body is still read and passed
 * on. An exception is logged and reported as failure.
 */
package com.renriria.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous GET requests; the answer reaches the listener on the main thread.
 */
class NetworkConnector {
    private static final int TIMEOUT_MS = 10000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    interface NetworkResponseListener {
        void onResponse(boolean operationSuccessful, String response);
    }

    static void getNetworkResponse(final String url, final NetworkResponseListener listener) {
        // Bound to the main looper, so the result arrives there whatever thread called this
        // method.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String response = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // The two limits apply separately: up to 10 s to connect, then up to 10 s for
                    // each read.
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Any other code, for example 204 or 404, leaves success false, and the error
                    // stream is read instead.
                    success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    try (InputStream in = success ? connection.getInputStream() : connection.getErrorStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while (in != null && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                        response = out.toString("UTF-8");
                    }
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().debug("NetworkConnector", "Request to " + url + " failed: " + e);
                    success = false;
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // Final copies let the posted Runnable capture them. The body stays null when the
                // failure came before it was read.
                final boolean ok = success;
                final String body = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onResponse(ok, body);
                    }
                });
            }
        });
    }
}
