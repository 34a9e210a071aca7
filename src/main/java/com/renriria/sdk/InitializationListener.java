package com.renriria.sdk;

/**
 * Told how AdZone.Start ends.
 */
public interface InitializationListener {
    void onSuccess();

    void onFailure(AdZoneError error);
}
