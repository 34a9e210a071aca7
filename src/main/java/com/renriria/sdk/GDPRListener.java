package com.renriria.sdk;

/**
 * Told whether GDPR applies to the user.
 */
public interface GDPRListener {
    void onGDPRConsentRequired(GDPRApplies gdprApplies);
}
