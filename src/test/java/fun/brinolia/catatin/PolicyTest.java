/*
 * Calls the app's policy helpers directly with hand-built URLs, MIME types and permission lists,
 * covering each accepting and refusing branch, without an activity or backend. The last test
 * checks that ReportPrintAdapter forwards print callbacks to its delegate and runs its completion
 * callback even when the delegate's onFinish throws.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: the policy helpers' rules, called directly. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    /**
     * Mixed case, so the file-name check shows the id being lowercased.
     */
    private static final String UUID = "ABCDEF01-2345-6789-abcd-ef0123456789";

    @Test
    public void navigationTrustsOnlyHttpsHomeOnDefaultPort() {
        // Host case is ignored and an explicit 443 counts as the default port; another port, plain
        // http, user info, another host or an unparseable string is refused.
        assertTrue(NavigationPolicy.isTrusted("https://ledger.example/x"));
        assertTrue(NavigationPolicy.isTrusted("https://LEDGER.example:443/"));
        assertFalse(NavigationPolicy.isTrusted("https://ledger.example:8443/"));
        assertFalse(NavigationPolicy.isTrusted("http://ledger.example/"));
        assertFalse(NavigationPolicy.isTrusted("https://user@ledger.example/"));
        assertFalse(NavigationPolicy.isTrusted("https://evil.example/"));
        assertFalse(NavigationPolicy.isTrusted("not a url"));
        // The print link is allowed only when the flag is true.
        assertTrue(NavigationPolicy.canPrint("catatin://print-report", true, "https://ledger.example/reports"));
        assertFalse(NavigationPolicy.canPrint("catatin://print-report", false, "https://ledger.example/reports"));
        assertTrue(NavigationPolicy.isAuthReturn("catatin://auth-complete"));
        // An external link opens only for a host other than home and only when both flags are
        // true.
        assertTrue(NavigationPolicy.canOpenExternal("https://other.example/", true, true));
        assertFalse(NavigationPolicy.canOpenExternal("https://ledger.example/", true, true));
        assertFalse(NavigationPolicy.canOpenExternal("https://other.example/", true, false));
    }

    @Test
    public void googleLoginNeedsLoginPageAndHexRequest() {
        // Exactly 64 lowercase hex characters; uppercase or an extra query parameter yields null.
        String request = "a".repeat(64);
        assertEquals(NavigationPolicy.HOME + "android-login?request=" + request, NavigationPolicy.googleLoginBrowserUrl(
                "catatin://google-login?request=" + request, true, "https://ledger.example/register"));
        // The same request is refused when the current page is not a login or register page.
        assertNull(NavigationPolicy.googleLoginBrowserUrl("catatin://google-login?request=" + request, true,
                "https://ledger.example/dashboard"));
        assertNull(NavigationPolicy.googleLoginBrowserUrl("catatin://google-login?request=" + "A".repeat(64), true,
                "https://ledger.example/login"));
        assertNull(NavigationPolicy.googleLoginBrowserUrl("catatin://google-login?request=" + request + "&x=1", true,
                "https://ledger.example/login"));
    }

    @Test
    public void backupDownloadNeedsTrustedJsonBackupPath() {
        String url = "https://ledger.example/api/finance-mode/backups/" + UUID + "/download";
        String page = "https://ledger.example/profile";
        // The JSON type may carry parameters; a different type, a query string, an untrusted page
        // or a non-UUID id yields null.
        assertEquals("Catat.in-backup-" + UUID.toLowerCase() + ".json",
                BackupDownloadPolicy.fileName(url, "application/json; charset=utf-8", page));
        assertNull(BackupDownloadPolicy.fileName(url, "text/plain", page));
        assertNull(BackupDownloadPolicy.fileName(url + "?x=1", "application/json", page));
        assertNull(BackupDownloadPolicy.fileName(url, "application/json", "https://evil.example/"));
        assertNull(BackupDownloadPolicy.fileName("https://ledger.example/api/finance-mode/backups/1/download",
                "application/json", page));
    }

    @Test
    public void microphoneOnlyForTrustedRootAskingAudioAlone() {
        String[] audio = { MicrophonePermissionPolicy.AUDIO_CAPTURE };
        String origin = "https://ledger.example/";
        // Audio capture is allowed only for the root page of the expected origin and only when
        // audio is the sole resource asked for.
        assertTrue(MicrophonePermissionPolicy.allows(origin, origin, audio));
        assertFalse(MicrophonePermissionPolicy.allows("https://ledger.example/chat", origin, audio));
        assertFalse(MicrophonePermissionPolicy.allows(origin, origin,
                new String[] { MicrophonePermissionPolicy.AUDIO_CAPTURE, "android.webkit.resource.VIDEO_CAPTURE" }));
        assertFalse(MicrophonePermissionPolicy.allows(origin, "https://evil.example/", audio));
        // canComplete also needs its last flag true and the second origin to match.
        assertTrue(MicrophonePermissionPolicy.canComplete(origin, origin, origin, audio, true, true));
        assertFalse(MicrophonePermissionPolicy.canComplete(origin, origin, origin, audio, true, false));
        assertFalse(MicrophonePermissionPolicy.canComplete(origin, "https://ledger.example/x", origin, audio, true, true));
    }

    @Test
    public void uploadAcceptsForeignContentImagesOnly() {
        // Only content URIs from other providers with an accepted image type pass; GIF, the app's
        // own provider, file URIs and null are refused.
        assertTrue(UploadPolicy.isAllowed("content://media/external/1", "image/png"));
        assertFalse(UploadPolicy.isAllowed("content://media/external/1", "image/gif"));
        assertFalse(UploadPolicy.isAllowed("content://fun.brinolia.catatin.files/1", "image/jpeg"));
        assertFalse(UploadPolicy.isAllowed("file:///sdcard/a.jpg", "image/jpeg"));
        assertFalse(UploadPolicy.isAllowed(null, "image/webp"));
    }

    @Test
    public void printAdapterForwardsAndSignalsFinishEvenWhenDelegateThrows() {
        List<String> calls = new ArrayList<>();
        PrintDocumentAdapter delegate = new PrintDocumentAdapter() {
            @Override public void onStart() { calls.add("start"); }
            @Override public void onLayout(PrintAttributes a, PrintAttributes b, CancellationSignal s, LayoutResultCallback c, Bundle m) {
                calls.add("layout");
            }
            @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal s, WriteResultCallback c) {
                calls.add("write");
            }
            @Override public void onFinish() {
                calls.add("finish");
                throw new IllegalStateException("delegate failed");
            }
        };
        // The runnable records "finished" after the delegate's onFinish.
        ReportPrintAdapter adapter = new ReportPrintAdapter(delegate, () -> calls.add("finished"));
        adapter.onStart();
        adapter.onLayout(null, null, null, null, null);
        adapter.onWrite(null, null, null, null);
        try {
            adapter.onFinish();
        } catch (IllegalStateException expected) {
            calls.add("thrown");
        }
        // The order shows the delegate's exception reaching the caller only after the completion
        // callback ran.
        assertEquals(List.of("start", "layout", "write", "finish", "finished", "thrown"), calls);
    }
}
