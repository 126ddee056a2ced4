/*
 * Static checks on page URLs and custom-scheme action strings coming from the app's web content.
 * httpsUri() accepts only absolute https URIs that have a host and no user info. isTrusted()
 * further requires the fixed host and the default port. The print, Google login and external-open
 * decisions are built from these two checks.
 */
package fun.brinolia.catatin;

import java.net.URI;
import java.net.URISyntaxException;

/** Decides which URLs and app actions are trusted. */
final class NavigationPolicy {
    static final String HOME = "https://ledger.example/";
    private static final String HOST = "ledger.example";

    private NavigationPolicy() {}

    /**
     * Returns null for null, unparsable, opaque, non-https, hostless or user-info URLs; for
     * example, a URL with "user@" before the host is rejected.
     */
    private static URI httpsUri(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            if (uri.isOpaque() || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null) return null;
            return uri;
        } catch (URISyntaxException exception) {
            return null;
        }
    }

    /**
     * Host is compared case-insensitively, and the port must be absent or 443, so ":8443" fails.
     */
    static boolean isTrusted(String url) {
        URI uri = httpsUri(url);
        return uri != null && HOST.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    static boolean canPrint(String action, boolean mainFrame, String pageUrl) {
        return mainFrame && "catatin://print-report".equals(action) && isTrusted(pageUrl);
    }

    static String googleLoginBrowserUrl(
            String action,
            boolean mainFrame,
            String pageUrl) {
        // Once isTrusted passes, httpsUri below cannot return null.
        if (!mainFrame || !isTrusted(pageUrl) || action == null) return null;
        URI page = httpsUri(pageUrl);
        if (!"/login".equals(page.getRawPath()) && !"/register".equals(page.getRawPath())) return null;
        final String prefix = "catatin://google-login?request=";
        if (!action.startsWith(prefix)) return null;
        String request = action.substring(prefix.length());
        // The token must be exactly 64 lowercase hex characters; uppercase or extra parameters
        // return null, so only that token is copied into the browser URL.
        if (!request.matches("[a-f0-9]{64}")) return null;
        return HOME + "android-login?request=" + request;
    }

    static boolean isAuthReturn(String action) {
        return "catatin://auth-complete".equals(action);
    }

    /**
     * Requires a main-frame, user-initiated https URL off the fixed host.
     */
    static boolean canOpenExternal(String url, boolean mainFrame, boolean userAction) {
        return mainFrame && userAction && httpsUri(url) != null && !isTrusted(url);
    }
}
