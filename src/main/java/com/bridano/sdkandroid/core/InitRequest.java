/*
 * Sends the SDK's init request as soon as an InitRequest is constructed: the constructor gathers
 * app, device and locale details plus cached video metadata into a JSON body and posts it to the
 * settings' init URL. A successful reply is mapped to InitResponse and given to the
 * ConfigCallback, while failures never reach the callback. Timeout and server errors may be
 * reported remotely, and other errors are only logged.
 */
package com.bridano.sdkandroid.core;

import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class InitRequest {
    private static final String tag = "SendInitRequest";

    public InitRequest(final BridaNoManagerBase sdk, final SdkSettings urlExpander, final ConfigCallback callback) {
        // With a null manager or settings nothing is sent and the callback is never called.
        if (sdk != null && urlExpander != null) {
            JSONObject jObj = new JSONObject();
            // If a put fails, the catch only logs, and the request still goes out with whatever
            // fields were added before the failure.
            try {
                jObj.put("gameCode", sdk.getAppId());
                jObj.put("locale", sdk.getLocale() != null ? sdk.getLocale().toString() : "unknown");
                jObj.put("os", "android");
                jObj.put("deviceCode", Build.MODEL);
                jObj.put("osVersion", Build.VERSION.SDK_INT);
                jObj.put("sdkVersion", sdk.getSdkVersion());
                jObj.put("language", Locale.getDefault().getLanguage());
                jObj.put("cachedVideos", MediaFileManager.listVideoMetadata(sdk.getContext()));
            } catch (JSONException e) {
                Logger.log(false, tag, e.getMessage(), Logger.LogLevel.LOG_ERROR);
            } catch (Exception e2) {
                Logger.log(false, tag, e2.getMessage(), Logger.LogLevel.LOG_ERROR);
            }
            Response.Listener<InitResponse> listener = new Response.Listener<InitResponse>() {
                @Override
                public void onResponse(InitResponse initResponse) {
                    handleResponse(initResponse);
                }

                // The callback is optional; with a null callback the reply is simply dropped.
                public void handleResponse(InitResponse initResponse) {
                    if (callback != null) {
                        callback.onResult(initResponse);
                    }
                }
            };
            GsonPostRequest<InitResponse> gsonRequest = new GsonPostRequest<>(urlExpander.getInitUrl(), InitResponse.class, jObj, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    JSONObject jObjError = null;

                    // Only timeouts and server errors go on to the report; any other Volley error
                    // is logged at info level and dropped.
                    if (!(error instanceof TimeoutError) && !(error instanceof ServerError)) {
                        Logger.log(false, InitRequest.tag, "Fail to init the BridaNo SDK due to " + error.getCause() + ". Sending report to BridaNo...", Logger.LogLevel.LOG_INFO);
                        return;
                    }
                    try {
                        // Without a response body jObjError stays null and nothing is reported.
                        if (!(error.networkResponse == null || error.networkResponse.data == null)) {
                            String errorString = new String(error.networkResponse.data, "UTF8");
                            try {
                                jObjError = new JSONObject(errorString);
                            } catch (JSONException e1) {
                                Logger.log(false, InitRequest.tag, e1.getMessage(), Logger.LogLevel.LOG_ERROR);
                            }
                        }
                        // This report is filed under the settings' analytics error log code. It is
                        // sent only when the body parsed as JSON and a user name is set.
                        if (jObjError != null && urlExpander.getAnalyticsErrorLogCode() != null && sdk.getUserInfo() != null) {
                            if (sdk.getUserInfo().getUserName() != null) {
                                ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, urlExpander.getAnalyticsErrorLogCode(), "2501 : Connection failed", InitRequest.tag + " - " + urlExpander.getInitUrl() + " - " + jObjError + " - " + error.getMessage(), sdk.getUserInfo().getUserName());
                            }
                        }
                    } catch (Exception e2) {
                        // Anything thrown here, such as an unsupported charset name, goes to the
                        // crash reporter with the manager's current campaign.
                        CrashReporter.getInstance(sdk.getContext()).report(e2, Thread.currentThread().getStackTrace(), sdk.currentCampaign);
                        Logger.log(false, InitRequest.tag, e2.getMessage(), Logger.LogLevel.LOG_ERROR);
                    }
                }
            });
            // Volley grows the timeout by itself times the multiplier on each retry, so 3000 ms
            // becomes 9000 ms, then 27000 ms, for up to 50 retries.
            gsonRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 50, 2.0f));
            Logger.log(false, tag, "Trying to send init request for this game. Proceeding...", Logger.LogLevel.LOG_INFO);
            // The queue singleton is created from this manager's context on first use.
            NetworkQueue.getInstance(sdk.getContext()).addToRequestQueue(gsonRequest);
        }
    }
}
