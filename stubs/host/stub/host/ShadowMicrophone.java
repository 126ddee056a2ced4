/*
 * Stand-in for the device microphone: a Robolectric shadow of MediaRecorder (named in robolectric.properties).
 * When recording stops, it encodes the sound file that the stub.microphone system property names into the
 * recorder's output file, as AAC in MP4 at the recorder's channels, rate and bit rate (with ffmpeg); with no
 * such file the recording stays empty. See README, "Stand-ins".
 */
package stub.host;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String sound = System.getProperty("stub.microphone", "");
        if (sound.isEmpty() || getOutputPath() == null) return;
        boolean written;
        try {
            // Unlike a real MediaRecorder, whose output holds only the sound captured between
            // start() and stop(), this stub encodes the whole source file, however long the
            // recording ran.
            Process encoder = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", sound,
                    "-ac", String.valueOf(getAudioChannels()), "-ar", String.valueOf(getAudioSamplingRate()),
                    "-b:a", String.valueOf(getAudioEncodingBitRate()), "-c:a", "aac", "-f", "mp4", getOutputPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            written = encoder.waitFor(60, TimeUnit.SECONDS) && encoder.exitValue() == 0;
            encoder.destroy();
        } catch (IOException | InterruptedException error) {
            written = false;
        }
        // A real recorder's stop() throws when it has nothing usable to write.
        if (!written) throw new RuntimeException("stop failed");
    }
}
