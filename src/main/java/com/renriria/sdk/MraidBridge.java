/*
 * Pushes MRAID state into a creative by running JavaScript against window.mraid in a WebView. Each
 * setter or event method builds a script string and passes it to executeJs, which logs the
 * script's result asynchronously. executeJs reports only whether a WebView was present. Methods
 * that run several scripts chain them with &&, so the first false stops the rest.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

class MraidBridge {

    private final WebView webView;
    private String state;
    private boolean viewable;
    private boolean enabled;


    /**
     * True means the script was handed to the WebView, not that it succeeded; the result arrives
     * later on the callback and is only logged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean executeJs(final String jsUrl) {
        if (webView == null)   {
            AdZoneLogger.sharedLogger().error("MRAIDBRIDGE", AdZoneError.E_30604.toString() + " Failed to execute as webkit is empty.");
            return false;
        }
        AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Executing " + jsUrl);
        webView.evaluateJavascript(jsUrl, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                logResponse(value);
            }

            public void logResponse(String jsResponse) {
                AdZoneLogger.sharedLogger().info("MRAIDBRIDGE", "Java script Response: " + jsResponse);
            }
        });
        return true;
    }

    MraidBridge (WebView webView, boolean enabled) {
        this.webView = webView;
        this.enabled =enabled;
    }

    boolean setState(final String state) {
        if (!TextUtils.isEmpty(state)) {
            this.state = state;
            // The state is stored as given but sent lowercased: first written to the state
            // machine, then emitted as stateChange. For example, "Expanded" becomes 'expanded'. An
            // empty or null state changes nothing and returns false.
            return executeJs("window.mraid._stateMachine._state='" + state.toLowerCase() + "';") && executeJs("window.mraid.emit('stateChange', '" + state.toLowerCase() + "');");
        } else {
            return false;
        }
    }

    boolean setViewable(boolean viewable) {
        if (webView != null) {
            this.viewable = viewable;
        }
        AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "visibility is set to " + viewable);

        // Sets window.mraid._viewable first, then emits viewableChange with the same boolean; for
        // example, true yields emit('viewableChange', true).
        return executeJs("window.mraid._viewable=" + viewable + ";") && executeJs("window.mraid.emit('viewableChange', " + viewable + ");") ;

    }

    boolean sendSizeChange(int width, int height) {
        return executeJs("window.mraid.emit('sizeChange', " + width + "," + height + ");");
    }

    boolean sendMaxSizeChange(int width, int height) {
        return executeJs("window.mraid.emit('maxSizeChange', " +  width + "," + height + ");");
    }

    boolean sendSizeChangeAgain(int width, int height) {
        return executeJs("window.mraid.emit('sizeChange', " +  width + "," + height + ");");
    }

    boolean sendError(String message, String where) {
        return executeJs("window.mraid.emit('error', '" + message + "', '" + where + "');");
    }

    boolean updatePosition (int x, int y, int width, int height) {
        // The order is sizeChange, maxSizeChange, current position, then sizeChange again, all
        // with the same width and height. For example, (0, 0, 320, 50) emits sizeChange 320,50
        // twice, around the position update.
        if (sendSizeChange(width, height) && sendMaxSizeChange(width, height) && setCurrentPosition(x,y,width,height) && sendSizeChangeAgain(width, height))
            return true;
        else return false;
    }


    boolean setCurrentPosition (int x, int y, int width, int height) {
        return executeJs("window.mraid._currentPosition.x =" + x + ";window.mraid._currentPosition.y=" + y + ";window.mraid._currentPosition.width=" + width +";window.mraid._currentPosition.height =" + height + ";");

    }

    boolean setDefaultPosition (int x, int y, int width, int height) {
        return executeJs("window.mraid._defaultPosition.x =" + x + ";window.mraid._defaultPosition.y=" + y + ";window.mraid._defaultPosition.width=" + width +";window.mraid._defaultPosition.height =" + height + ";");

    }


    boolean isEnabled() {
        return enabled;
    }
}


// This class is used to provide MRAID bridge communication to JS.
