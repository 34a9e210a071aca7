package chat.support.core.device;

import java.util.UUID;

import sdk.core.util.prefs.Prefs;

/**
 * This install's device id: made once, kept in the chat's preferences.
 */
public final class DeviceInfo {
    private static final String UDID_KEY = "hcUdid";

    private DeviceInfo() {
    }

    public static String getUdid() {
        String udid = Prefs.getString(UDID_KEY);
        if (udid.isEmpty()) {
            udid = UUID.randomUUID().toString();
            Prefs.putString(UDID_KEY, udid);
            Prefs.apply();
        }
        return udid;
    }
}
