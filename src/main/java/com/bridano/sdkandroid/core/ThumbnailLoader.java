/*
 * Downloads one image for a campaign as soon as it is constructed, and stores it as the campaign's
 * thumbnail. The constructor builds a Volley ImageRequest and hands it to the shared NetworkQueue.
 * On success the bitmap is saved through MediaFileManager into the thumbnail directory and the
 * campaign is marked TSAVE. On a timeout or server error, the reply body is parsed and reported
 * through ErrorReporter.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailLoader {

    public enum ImageType {
        THUMBNAIL
    }

    private final static String SEPARATOR = " - ";
    private final static String TAG = "FetchThumbnailsAndBanners";
    private final Context context;

    public ThumbnailLoader(final Context context, final String url, final ImageType type, final Campaign campaign) {

        this.context = context;

        // A null context or campaign makes the loader inert: no request is built and no callback
        // will run.
        if (this.context != null && campaign != null) {

            // The max width and height of 0 tell Volley to keep the image at full size, and the
            // null decode config leaves the bitmap format to the decoder.
            final ImageRequest request = new ImageRequest(url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap bitmap) {
                            saveBitmap(bitmap);
                        }

                        public void saveBitmap(final Bitmap bitmap) {
                            // Only THUMBNAIL exists, so every successful download takes this
                            // branch; a new ImageType would need its own case or its bitmap would
                            // not be stored.
                            switch (type) {
                                case THUMBNAIL:
                                    MediaFileManager.saveThumbnail(ThumbnailLoader.this.context, bitmap, MediaFileManager.StorageDir.vc_thumbnails.toString(), campaign);
                                    campaign.setDownloadState(Campaign.DownloadState.TSAVE);
                                    break;
                            }
                        }
                    }
                    , 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {

                            // Other Volley errors, such as no connection or an auth failure, are
                            // ignored without logging or reporting.
                            if (error instanceof TimeoutError || error instanceof ServerError) {
                                try {
                                    JSONObject errorObject = null;
                                    if (error.networkResponse != null && error.networkResponse.data != null) {
                                        // The body is decoded as UTF-8. A body that is not valid
                                        // JSON is only logged, which leaves errorObject null and
                                        // so skips the report.
                                        final String json = new String(error.networkResponse.data, "UTF8");
                                        try {
                                            errorObject = new JSONObject(json);
                                        } catch (final JSONException e) {
                                            Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                                        }
                                    }
                                    // The report needs a parsed error body, an analytics error code
                                    // and a user name; if any is missing, nothing is sent.
                                    if (errorObject != null && BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkSession() != null && BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "2501 : Connection failed", TAG + SEPARATOR + url + SEPARATOR + errorObject + SEPARATOR + error.getMessage(), BridaNoManagerBase.getInstance().getUserInfo().getUserName());
                                } catch (final Exception e) {
                                    // Any failure while building or sending the report goes to
                                    // CrashReporter with the current stack and the manager's
                                    // current campaign, provided the manager and its context
                                    // exist.
                                    Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
                                    if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getContext() != null) {
                                        CrashReporter.getInstance(BridaNoManagerBase.getInstance().getContext()).report(e, java.lang.Thread.currentThread().getStackTrace(), BridaNoManagerBase.getInstance().currentCampaign);
                                    }
                                }
                            }
                        }
                    });

            NetworkQueue.getInstance(context).addToRequestQueue(request);
        }
    }
}
