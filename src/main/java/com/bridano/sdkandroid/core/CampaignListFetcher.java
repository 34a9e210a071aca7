/*
 * Builds and sends one campaign-list request from the constructor. After checking its inputs and
 * the network, it asks AdvertisingIdProvider for the advertising ID. In that callback it appends
 * device, locale, user-profile and screen details as query parameters to baseUrl. The result is a
 * GsonRequest parsed into ApiResponse and queued on the shared NetworkQueue with a retry policy. A
 * success goes to the listener, while failures are only logged or reported, so the listener is
 * never told of a failure.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work happens in the constructor and the class keeps no fields, so creating an instance is
 * what triggers the fetch.
 */
class CampaignListFetcher {

    private static final String TAG = "FetchCampaignsTask";

    public CampaignListFetcher(final BridaNoManagerBase sdkCore, final String baseUrl, final SdkSettings settings, final CampaignListener listener) {
        // A missing core or settings ends construction silently: no request is made and the
        // listener is not called.
        if (sdkCore == null || settings == null) { return; }

        // Checked once, before the advertising-ID lookup; with no connection the fetch is skipped
        // entirely rather than deferred.
        if (!CoreUtils.isNetworkAvailable(sdkCore.getContext().getApplicationContext())) { return; }

        AdvertisingIdCallback callback = new AdvertisingIdCallback() {
            @Override
            public void onAdvertisingInfo(AdvertisingIdClient.Info advertisingInfo) {

                // construct request with configuration params
                final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
                builder.appendQueryParameter("uuid", advertisingInfo.getId());
                // Limit-ad-tracking is sent as 1 when enabled and 0 otherwise, e.g. lmt=1.
                builder.appendQueryParameter("lmt", "" + (advertisingInfo.isLimitAdTrackingEnabled() ? 1 : 0));
                builder.appendQueryParameter("locale", sdkCore.getLocale() != null ? sdkCore.getLocale().toString() : "unknown");
                builder.appendQueryParameter("os", "android");
                builder.appendQueryParameter("deviceCode", Build.MODEL);
                builder.appendQueryParameter("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                builder.appendQueryParameter("sdkVersion", sdkCore.getSdkVersion());
                builder.appendQueryParameter("language", Locale.getDefault().getLanguage().isEmpty() ? "unknown" : Locale.getDefault().getLanguage());
                builder.appendQueryParameter("connectivity", sdkCore.getNetworkType());

                // nb caps how many campaigns the server is asked for, and is read from settings on
                // each fetch.
                final int nb = settings.getGetCampaignsMax();
                builder.appendQueryParameter("nb", String.valueOf(nb));

                //get userprofile
                builder.appendQueryParameter("gender", (sdkCore.getUserInfo() != null && sdkCore.getUserInfo().getGender() != null) ? sdkCore.getUserInfo().getGender().toString() : UserProfile.Gender.UNDEFINED.toString());
                // birth_year and user_app_id are always sent; a missing profile or value yields an
                // empty parameter such as birth_year= instead of omitting it.
                builder.appendQueryParameter("birth_year", (sdkCore.getUserInfo() != null && sdkCore.getUserInfo().getBirthYear() != null) ? sdkCore.getUserInfo().getBirthYear() : "");
                builder.appendQueryParameter("user_app_id", (sdkCore.getUserInfo() != null && sdkCore.getUserInfo().getUserAppId() != null) ? sdkCore.getUserInfo().getUserAppId() : "");

                // Starts zeroed and stays zeroed when no window manager is available, which the
                // density and screenSize checks below use to omit those parameters.
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                if (sdkCore.getContext() != null && sdkCore.getContext().getApplicationContext() != null && sdkCore.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE) != null) {
                    final WindowManager wm = (WindowManager) sdkCore.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.getDefaultDisplay().getMetrics(displayMetrics);
                    }
                }

                if (displayMetrics.densityDpi > 0) {
                    builder.appendQueryParameter("density", "" + displayMetrics.densityDpi);
                }
                if (displayMetrics.widthPixels > 0 && displayMetrics.heightPixels > 0) {
                    // Sent as width x height in pixels, e.g. a 1080 by 1920 display gives
                    // screenSize=1080x1920.
                    builder.appendQueryParameter("screenSize", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
                }
                builder.appendQueryParameter("referer", sdkCore.getContext() != null && sdkCore.getContext().getPackageName() != null ? sdkCore.getContext().getPackageName() : "");

                // build request object
                URL url = null;

                try {
                    // Converting through java.net.URL validates the built string, so a malformed
                    // result is caught here instead of reaching Volley.
                    url = new URL(builder.build().toString());
                } catch (Exception e) {
                    Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
                    // An error hit is sent only when a log code, a current campaign and a user
                    // name are all present, since each one goes into the report.
                    if (settings.getAnalyticsErrorLogCode() != null && sdkCore.currentCampaign != null && sdkCore.getUserInfo() != null && sdkCore.getUserInfo().getUserName() != null) {
                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, settings.getAnalyticsErrorLogCode(), "2008 : URL not supported", "FetchCampaignsTask - " + sdkCore.currentCampaign.toString() + " - " + e.getMessage(), sdkCore.getUserInfo().getUserName());
                    }
                    url = null;
                }

                // Any URL failure ends the callback here, so no request is queued and the listener
                // hears nothing.
                if (url == null || url.toString() == null) {
                    return;
                }

                // Effectively final copy, so the anonymous error listener can put the requested
                // URL in its report.
                final URL finalUrl = url;
                GsonRequest<ApiResponse> jsObjRequest = new GsonRequest<>(
                        url.toString(),
                        ApiResponse.class,
                        null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object object) { handleResponse((ApiResponse) object); }

                            public void handleResponse(ApiResponse campaignsJson) {
                                Logger.log(BridaNoSdk.getInstance() != null && BridaNoSdk.getInstance().isInitialized(), "com.bridano.sdkandroid", "[BridaNo] Processing the list of available videos for your app.", Logger.LogLevel.LOG_INFO);
                                // The parsed ApiResponse is passed on unchanged; with no listener,
                                // the response is only logged.
                                if (listener != null) { listener.onCampaignsReceived(campaignsJson); }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Only timeouts and server errors get body parsing and reporting;
                                // every other Volley error is just logged in the else branch.
                                if (volleyError instanceof TimeoutError || volleyError instanceof ServerError) {
                                    try {
                                        JSONObject jsonObject = null;

                                        // The error body is decoded as UTF-8 and parsed as JSON; a
                                        // non-JSON body leaves jsonObject null, which suppresses
                                        // the report below.
                                        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                                            String jsonString = new String(volleyError.networkResponse.data, "UTF8");
                                            try { jsonObject = new JSONObject(jsonString); } catch (JSONException e) { Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR); jsonObject = null; }
                                        }

                                        // This branch reads the log code from the session, whereas
                                        // the URL error above reads it from settings.
                                        if (jsonObject != null && sdkCore.getSdkSession() != null && sdkCore.getSdkSession().getAnalyticsErrorLogCode() != null && sdkCore.getUserInfo() != null && sdkCore.getUserInfo().getUserName() != null) {
                                            ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, sdkCore.getSdkSession().getAnalyticsErrorLogCode(), "2501 : Connection failed", "FetchCampaignsTask - " + finalUrl.toString() + " - " + jsonObject  + " - " + volleyError.getMessage(), sdkCore.getUserInfo().getUserName());
                                        }

                                        Logger.log(BridaNoSdk.getInstance() != null && BridaNoSdk.getInstance().isInitialized(), "com.bridano.sdkandroid", "[BridaNo] Bridano could not retrieve the list of videos due to a network error, retrying soon", Logger.LogLevel.LOG_INFO);
                                    } catch (Exception e) {
                                        Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
                                        // Unexpected exceptions while handling the error, such as
                                        // a decoding failure, go to the crash reporter along with
                                        // the current campaign.
                                        CrashReporter.getInstance(sdkCore.getContext()).report(e, Thread.currentThread().getStackTrace(), sdkCore.currentCampaign);
                                    }
                                } else {
                                    Logger.log(false, "com.bridano.sdkandroid", "The new campaigns receive are truncated, retry in few time !", Logger.LogLevel.LOG_INFO);
                                }
                            }
                        }
                );

                // Uses a 3000 ms timeout, 2 retries and a backoff multiplier of 2. Each retry adds
                // the current timeout times 2, so the attempts wait 3000, 9000 and 27000 ms before
                // the error listener runs.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2f));

                Logger.log(BridaNoSdk.getInstance() != null && BridaNoSdk.getInstance().isInitialized(), "com.bridano.sdkandroid", "[BridaNo] Retrieving the list of available videos for your app.", Logger.LogLevel.LOG_INFO);
                // Queued on the shared NetworkQueue; the listeners above run when Volley delivers
                // the result.
                NetworkQueue.getInstance(sdkCore.getContext()).addToRequestQueue(jsObjRequest);
            }
        };

        // All request building happens in the callback, so nothing is fetched until the provider
        // delivers an advertising ID.
        AdvertisingIdProvider.requestAdvertisingId(callback);
    }
}
