/*
 * Callbacks through which an ad request reports loading, showing, failures and clicks to the app.
 */
package com.renriria.sdk;

public interface AdRequestListener {

    void OnLoaded(AdRequest adRequest);

    /**
     * Called before the failed request clears its resources and unregisters itself.
     */
    void OnFailed(AdRequest adRequest, AdZoneError errorCode);

    void OnShown(AdRequest adRequest);

    void OnShowFailed(AdRequest adRequest, AdZoneError errorCode);

    void OnClicked(AdRequest adRequest);

    void OnExpanded(AdRequest commonRequest);

    void OnCollapsed(AdRequest commonRequest);
}
