package com.renriria.sdk;

/**
 * Told how the privacy consent screen ended.
 */
public interface PrivacyUIListener {
    void onPrivacyUIClosed(GDPRConsentState consentState);

    void onPrivacyUIFailed(AdZoneError error);
}
