/*
 * Looks up the device's advertising ID off the main thread and hands the result to a callback on
 * the main thread. AsyncTask runs fetchAdvertisingId in the background, then passes whatever
 * string came back, possibly null, to deliverResult.
 */
package com.renriria.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class FetchIdfaTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final ValueCallback<String> callback;

    FetchIdfaTask(final Context context, final ValueCallback<String> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchAdvertisingId(params);
    }

    @Override
    protected void onPostExecute(String adInfo) {
        deliverResult(adInfo);
    }


    protected String fetchAdvertisingId(Void... params) {
        try {
            String idfa = null;
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (null != info) {
                // When the user has limited ad tracking, the device's own ID is not used and
                // IDFA.get() is returned in its place.
                idfa = !info.isLimitAdTrackingEnabled() ? info.getId() : IDFA.get();
            }
            return idfa;
        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().error("FetchIDFATask", "Failed to obtain Advertizing Id for device, " + ex.getMessage());
        }
        return null;
    }

    protected void deliverResult(String idfa) {
        if (null != callback) {
            callback.onReceiveValue(idfa);
        }
    }
}
