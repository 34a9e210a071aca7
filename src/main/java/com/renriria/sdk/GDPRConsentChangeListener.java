package com.renriria.sdk;

/**
 * Told when an updated consent has been applied.
 */
public interface GDPRConsentChangeListener {
    void onGDPRConsentChanged(GDPRConsentState consentState, GDPRApplies gdprApplies);
}
