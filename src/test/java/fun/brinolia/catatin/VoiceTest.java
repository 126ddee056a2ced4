/*
 * Checks voice input in the chat. A spoken phrase is synthesised to a WAV file, and the
 * stub.microphone property points the recorder at it. The permission request is answered by hand,
 * and the transcription must end up in the chat draft.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /** J13: chat → mic → permission through the host → recording → review → the text goes into the chat draft. */
    @Test
    public void voiceMessageGoesIntoTheChatDraft() throws Exception {
        File speech = File.createTempFile("ucapan", ".wav");
        speech.deleteOnExit();
        // Needs the speech synthesiser command on the path; a non-zero exit fails the test before
        // the app starts.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en-us", "-w", speech.getPath(), "coffee twenty five thousand")
                .start().waitFor());
        AppDriver app = AppDriver.signIn("suara@test");
        app.menu("Asisten");
        // No sound comes in the first time: the stand-in microphone leaves the recording empty.
        System.clearProperty("stub.microphone");
        app.click("Pesan suara");
        // Robolectric grants nothing by itself: the test reads the last permission request, grants
        // RECORD_AUDIO on the application shadow, then delivers the result as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.click("Selesai");
        // With the property cleared the recording is empty, which must give the invalid-size
        // error.
        app.waitFor("Ukuran rekaman tidak valid. Rekam ulang pesan suara.");
        app.click("Tutup");
        System.setProperty("stub.microphone", speech.getPath());
        try {
            app.click("Pesan suara");
            app.click("Selesai");
            app.waitFor("Periksa pesan suara");
        } finally {
            System.clearProperty("stub.microphone");
        }
        String heard = null;
        // The transcription is the last screen text that contains the spoken words.
        for (String text : app.screen()) if (text.contains("twenty five thousand")) heard = text;
        assertNotNull("transcription in " + app.screen(), heard);
        app.click("Gunakan teks");
        View draft = app.find(heard);
        // The same text must now be in the view described as Pesan chat.
        assertEquals("Pesan chat", String.valueOf(draft.getContentDescription()));
    }
}
