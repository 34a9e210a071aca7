/*
 * Resolves an advertising identifier once per process, caches it in a static field and hands it to
 * callers through a callback. The first request starts a worker thread that asks Google Play
 * Services for the advertising info. If that lookup returns null or throws, the thread builds an
 * Info from Settings.Secure.ANDROID_ID instead. Requests that arrive while that thread is still
 * running are retried one second later on a Timer. The context used for both lookups is taken from
 * the manager singleton when the class is loaded.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Timer;
import java.util.TimerTask;

class AdvertisingIdProvider {
    // =========================================================================
    // VARS
    // =========================================================================
    private static Context appContext = BridaNoManagerBase.getInstance().getContext();
    /**
     * Once set, this is never cleared here, so every later request gets it at once without
     * starting a new lookup.
     */
    private static AdvertisingIdClient.Info advertisingInfo;
    /**
     * Keeps at most one lookup thread running; it is raised under the class lock and lowered by
     * the worker thread.
     */
    private static boolean fetching = false;

    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================
    private AdvertisingIdProvider() {
    }

    // =========================================================================
    // PUBLIC METHODS
    // =========================================================================
    /**
     * If Google Play Services is available on the device, gets its Advertising ID.
     * If not, gets the device's Android ID.
     * @param callback the callback that will receive the advertising info.
     */
    static synchronized void requestAdvertisingId(final AdvertisingIdCallback callback) {
        // A null callback makes the whole call a no-op, including no fetch.
        if (callback != null) {
            if (advertisingInfo != null) {
                callback.onAdvertisingInfo(advertisingInfo);
            } else if (!fetching) {
                // Raised before the thread starts so that the next synchronized caller takes the
                // retry branch instead of starting a second lookup.
                fetching = true;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read before the Play Services call so the fallback value is ready in
                        // both catch paths.
                        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                        try {
                            // Get AdvertisingIdClient.Info
                            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                            // When no info is returned, fall back to the Android ID.
                            if (info == null) {
                                // Throwing sends a null result down the same fallback path as a
                                // failed lookup.
                                throw new AdvertisingIdUnavailableException("Play Services Unavailable. (v9.8+ fix)");
                            }
                            else{
                                advertisingInfo = info;
                            }
                        } catch (AdvertisingIdUnavailableException e) {
                            // The second constructor argument marks limit-ad-tracking as enabled
                            // for the fallback identifier.
                            advertisingInfo = new AdvertisingIdClient.Info(androidId, true);
                        } catch (Exception e) {
                            advertisingInfo = new AdvertisingIdClient.Info(androidId, true);
                        }

                        // The callback runs on this worker thread, not on the thread that asked.
                        callback.onAdvertisingInfo(advertisingInfo);
                        // Lowered only after the callback returns, so a request made inside the
                        // callback sees the cached info and is answered at once.
                        fetching = false;
                    }
                });
                thread.start();
            } else {
                // A fetch is already running: retry later.
                Timer timer = new Timer();
                // After 1000 ms the request re-enters this method and gets the cached info, or
                // schedules another retry if the lookup is still running.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requestAdvertisingId(callback);
                        // The task is one-shot, so cancelling lets the Timer's own thread end
                        // instead of idling.
                        timer.cancel();
                    }
                }, 1000);
            }
        }
    }

    // =========================================================================
    // INTERNAL CLASSES
    // =========================================================================
    private static class AdvertisingIdUnavailableException extends Exception {
        public AdvertisingIdUnavailableException(String details) {
            super(details);
        }
    }

}
