/*
 * Accepts an upload only when the MIME type is JPEG, PNG or WebP and the URI is a content URI
 * whose authority does not start with the app's package, with no user info or fragment.
 */
package fun.brinolia.catatin;

import java.net.URI;
import java.net.URISyntaxException;

final class UploadPolicy {
    private UploadPolicy() {}

    static boolean isAllowed(String uri, String mime) {
        if (!"image/jpeg".equals(mime) && !"image/png".equals(mime) &&
                !"image/webp".equals(mime)) return false;
        try {
            URI candidate = new URI(uri);
            // Only foreign content providers are accepted, never the app's own.
            return "content".equals(candidate.getScheme()) &&
                    candidate.getAuthority() != null &&
                    !candidate.getAuthority().startsWith("fun.brinolia.catatin") &&
                    candidate.getUserInfo() == null && candidate.getFragment() == null;
        } catch (URISyntaxException | NullPointerException error) {
            // Malformed URIs and a null uri both end here as rejected.
            return false;
        }
    }
}
