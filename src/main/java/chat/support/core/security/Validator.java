/*
 * Builds one string from the parameters and MACs it with the app key. The parameters are copied
 * into a TreeMap, so the keys come in natural String order whatever the HashMap's order was.
 */
package chat.support.core.security;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request's parameters with the app key: HMAC-SHA256 over "key=value" pairs sorted by key
 * and joined with "&", as lower-case hex.
 */
public final class Validator {
    private Validator() {
    }

    public static String sign(HashMap<String, String> params, String appKey) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // The separator goes before every pair but the first, so {b=2, a=1} becomes "a=1&b=2".
            if (data.length() > 0) data.append('&');
            data.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((appKey == null ? "" : appKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                // Each of the 32 MAC bytes becomes two lower-case hex digits, a negative byte
                // included (-1 gives "ff"), so the result is 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }
}
