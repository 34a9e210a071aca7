package com.renriria.sdk;

/**
 * interface AdZoneViewListener
 *
 * Event Listener for AdZoneView
 *
 */
public interface AdZoneViewListener {
    /**
     * Triggered when an ad is displayed on the AdZoneView
     *
     * @param adZoneView
     */
    public void OnLoaded(AdZoneView adZoneView);

    /**
     * Triggered when an ad failed to be loaded or appears on AdZoneView
     *
     * @param adZoneView
     */
    public void OnFailed(AdZoneView adZoneView, AdZoneError error);

    /**
     * Triggered when ad loaded on AdZoneView is clicked
     *
     * @param adZoneView
     */
    public void OnClicked(AdZoneView adZoneView);

    /**
     * Triggered when ad loaded on AdZoneView is expanded
     *
     * @param adZoneView
     */
    public void OnExpanded(AdZoneView adZoneView);

    /**
     * Triggered when ad loaded on AdZoneView is collapsed
     *
     * @param adZoneView
     */
    public void OnCollapsed(AdZoneView adZoneView);

    /**
     * Triggered when an ad is displayed on the AdZoneView on the UI
     *
     * @param adZoneView
     */
    public void OnShown(AdZoneView adZoneView);

    /**
     * Triggered when an ad failed from being displayed on the AdZoneView on the UI
     *
     * @param adZoneView
     * @param error
     */
    public void OnShowFailed(AdZoneView adZoneView, AdZoneError error);
}
