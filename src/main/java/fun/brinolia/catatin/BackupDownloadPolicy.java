/*
 * Decides whether a download offered by a trusted page is a finance-mode backup and names the
 * saved file; any other case gives null.
 */
package fun.brinolia.catatin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackupDownloadPolicy {
    private static final Pattern BACKUP_PATH = Pattern.compile(
        "^/api/finance-mode/backups/([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12})/download$"
    );

    private BackupDownloadPolicy() {}

    /**
     * Needs both URLs trusted, a media type of application/json ignoring parameters, no query or
     * fragment, and a UUID backup path. A path with ABCDEF12-... gives
     * "Catat.in-backup-abcdef12-....json".
     */
    static String fileName(String url, String contentType, String pageUrl) {
        if (!NavigationPolicy.isTrusted(pageUrl) || !NavigationPolicy.isTrusted(url) || contentType == null
            || !"application/json".equalsIgnoreCase(contentType.split(";", 2)[0].trim())) {
            return null;
        }
        try {
            URI uri = new URI(url);
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            Matcher match = BACKUP_PATH.matcher(uri.getRawPath());
            return match.matches()
                ? "Catat.in-backup-" + match.group(1).toLowerCase(Locale.ROOT) + ".json" : null;
        } catch (URISyntaxException invalidUrl) {
            return null;
        }
    }
}
