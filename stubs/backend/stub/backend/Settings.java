/*
 * Part of the backend stand-in (see StubServer): the admin settings that other answers read.
 */
package stub.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Settings {
    public static final JSONObject billing = new JSONObject(java.util.Map.of("enabled", true, "trialDays", 3));
    public static final JSONObject manualQris = new JSONObject(java.util.Map.of("enabled", false, "imageUrl", "", "recipientName", ""));
    /** One entry a provider: {provider, enabled, production, merchantCode, apiKey, privateKey}. */
    public static final List<JSONObject> gateways = new ArrayList<>();

    private Settings() {}

    static int trialDays() { return billing.optInt("trialDays", 3); }

    static boolean gatewayConfigured() {
        for (JSONObject gateway : gateways) if (gateway.optBoolean("enabled")) return true;
        return false;
    }
}
