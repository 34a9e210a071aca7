/*
 * show passes only the request's identifier in the intent, and onCreate looks the request up again
 * through AdZone, so the request must stay registered there in between. onCreate fills the screen
 * with a new web view and lets the request attach to it. When a close button and a tagged MRAID
 * handler both exist, it also lays out the button, wires it to finish, and starts the handler's
 * close timer. onDestroy clears the request and unregisters it.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The SDK's screen for a full-screen ad: it hosts the request's web view and its close button,
 * which the close timer reveals (never for rewarded ads), and releases the request when it ends.
 */
public class FullScreenAdActivity extends Activity {
    static final String EXTRA_REQUEST_ID = "com.renriria.sdk.REQUEST_ID";

    private AdRequest adRequest;

    /** Opens a request that is ready to show, or reports why it can't be shown. */
    static boolean show(AdRequest adRequest) {
        // A context that is no longer held counts as missing.
        Context context = adRequest.mContext == null ? null : adRequest.mContext.get();
        if (!adRequest.canShow() || context == null) {
            adRequest.notifyShowFailure(AdZoneError.E_30502);
            return false;
        }
        // Stamped before startActivity as the moment display began.
        adRequest.timeToDisplayAd = System.currentTimeMillis();
        Intent intent = new Intent(context, FullScreenAdActivity.class).putExtra(EXTRA_REQUEST_ID, adRequest.getIdentifier());
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adRequest = AdZone.getRequest(getIntent().getStringExtra(EXTRA_REQUEST_ID));
        // An identifier AdZone does not know ends the screen at once, and onDestroy then has
        // nothing to release.
        if (adRequest == null) {
            finish();
            return;
        }
        RelativeLayout root = new RelativeLayout(this);
        WebView webView = new WebView(this);
        root.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        adRequest.attachAdView(webView);
        ImageView closeButton = adRequest.getCloseImageButton();
        // MraidMessageHandler.register stores its handler under this tag; without it the screen
        // gets no close button and no timer.
        Object handler = webView.getTag(R.id.FM_MRAIDHandler);
        if (closeButton != null && handler instanceof MraidMessageHandler) {
            ((MraidMessageHandler) handler).layoutCloseButton(this);
            root.addView(closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((MraidMessageHandler) handler).startCloseTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early.
        if (adRequest != null) {
            adRequest.clear();
            AdZone.removeRequest(adRequest);
            adRequest = null;
        }
    }
}
