/*
 * Decides whether a WebView microphone request may be granted. allows checks both origins against
 * NavigationPolicy.isTrusted and checks the requested resources, and canComplete adds the runtime
 * checks needed before answering a pending request.
 */
package fun.brinolia.catatin;

import java.net.URI;
import java.net.URISyntaxException;

final class MicrophonePermissionPolicy {
  static final String AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";

  private MicrophonePermissionPolicy() {}

  // Only a trusted origin root asking for the microphone alone is allowed.
  static boolean allows(String requestOrigin, String pageOrigin, String[] resources) {
    if (!NavigationPolicy.isTrusted(pageOrigin) || !NavigationPolicy.isTrusted(requestOrigin)) {
      return false;
    }
    // Exactly one resource, audio capture, is accepted; a request that also asks for anything else
    // is refused.
    if (resources == null || resources.length != 1 || !AUDIO_CAPTURE.equals(resources[0])) {
      return false;
    }
    try {
      URI uri = new URI(requestOrigin);
      String path = uri.getRawPath();
      // A request origin with a path other than "/", a query or a fragment is refused, as is one
      // that doesn't parse as a URI.
      return (path == null || path.isEmpty() || "/".equals(path))
          && uri.getRawQuery() == null
          && uri.getRawFragment() == null;
    } catch (URISyntaxException exception) {
      return false;
    }
  }

  /**
   * Also needs a callback, an active WebView and a page origin equal to the expected one.
   */
  static boolean canComplete(
      String requestOrigin,
      String expectedOrigin,
      String pageOrigin,
      String[] resources,
      boolean callbackPresent,
      boolean webviewActive) {
    return callbackPresent
        && webviewActive
        && expectedOrigin != null
        && expectedOrigin.equals(pageOrigin)
        && allows(requestOrigin, pageOrigin, resources);
  }
}
