package com.renriria.sdk;

/**
 * Told whether GDPR applies to the user.
 */
interface GDPRListener {
    void onGDPRConsentRequired(GDPRApplies gdprApplies);
}
