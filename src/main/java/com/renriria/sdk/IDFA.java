package com.renriria.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.ValueCallback;

/**
 * The device's advertising id. Until one is fetched, and whenever the user limits ad tracking, it
 * is the zero id, and the SDK goes on with that.
 */
class IDFA {
    static final String DEFAULT_IDFA = "00000000-0000-0000-0000-000000000000";

    private static String idfa = null;

    /**
     * Fetches the id off the main thread, then tells the callback, on the main thread, that the
     * id is ready (true whether or not one could be had). Without refresh, a known id answers at
     * once.
     */
    static void init(Context context, final ValueCallback<Boolean> callback, boolean refresh) {
        if (!refresh && idfa != null) {
            if (callback != null) callback.onReceiveValue(true);
            return;
        }
        new FetchIdfaTask(context, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null) {
                    idfa = value;
                }
                if (callback != null) callback.onReceiveValue(true);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static String get() {
        return idfa == null ? DEFAULT_IDFA : idfa;
    }
}
