/*
 * Part of the backend stand-in (see StubServer): the admin settings that other answers read.
 */
package stub.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Mutable static JSON settings read by the routes: billing is on with a three-day trial, and every
 * other service starts disabled.
 */
public final class Settings {
    /** The one model the stand-in offers in place of the Ollama service. */
    public static final String MODEL = "catatin-stand-in";
    public static final JSONObject billing = new JSONObject(java.util.Map.of("enabled", true, "trialDays", 3));
    public static final JSONObject manualQris = new JSONObject(java.util.Map.of("enabled", false, "imageUrl", "", "recipientName", ""));
    /** One entry a provider: {provider, enabled, production, merchantCode, apiKey, privateKey}. */
    public static final List<JSONObject> gateways = new ArrayList<>(List.of(gateway("tripay"), gateway("duitku")));
    /** {enabled, model}; the keys are held apart, in priority order. */
    public static final JSONObject ollama = new JSONObject(java.util.Map.of("enabled", false, "model", ""));
    /** One entry a key: {id, label, enabled, apiKey, status, cooldownUntil}. */
    public static final List<JSONObject> ollamaKeys = new ArrayList<>();
    public static final JSONObject google = new JSONObject(java.util.Map.of("enabled", false, "clientId", "", "clientSecret", ""));

    private Settings() {}

    private static JSONObject gateway(String provider) {
        return new JSONObject(java.util.Map.of("provider", provider, "enabled", false, "production", false,
                "merchantCode", "", "apiKey", "", "privateKey", ""));
    }

    static int trialDays() { return billing.optInt("trialDays", 3); }

    static boolean gatewayConfigured() {
        for (JSONObject gateway : gateways) if (gateway.optBoolean("enabled")) return true;
        return false;
    }
}
