/*
 * Holds one Volley request queue for the whole process, created lazily by the first getInstance
 * call. The queue is built from the application context of the context passed on that first call;
 * contexts passed later are ignored.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

class NetworkQueue {
    private static NetworkQueue instance;
    private Context context;
    private RequestQueue requestQueue;

    private NetworkQueue(Context context) {
        this.context = context;
        this.requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so two threads cannot each build a queue on first use.
     */
    public static synchronized NetworkQueue getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkQueue(context);
        }
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this.context.getApplicationContext());
        }
        return this.requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        Logger.log(false, "com.bridano.sdkandroid", "[NetworkQueue] Adding request into the queue", Logger.LogLevel.LOG_DEV);
        getRequestQueue().add(request);
    }

    public void cancelRequests(Context context) {
        // Cancels only requests whose tag equals the given context.
        this.requestQueue.cancelAll(context);
    }
}
