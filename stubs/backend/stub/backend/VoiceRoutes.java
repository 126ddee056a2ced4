/*
 * Part of the backend stand-in (see StubServer): voice capabilities and transcription through pocketsphinx.
 */
package stub.backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Serves the two voice routes. The capabilities route reports whether pocketsphinx, its model
 * folder and ffmpeg are all found. The transcribe route takes the audio part from a multipart body
 * and accepts it only at 32 bytes to 5 MiB. It converts the audio with ffmpeg to 16 kHz mono WAV
 * in temporary files, which are deleted afterwards, and returns pocketsphinx's output with
 * whitespace collapsed. Each external program gets a minute, and a failure or timeout becomes a
 * 422 or 500 answer.
 */
public final class VoiceRoutes {
    /** Debian's pocketsphinx-en-us acoustic model; pocketsphinx_continuous uses it by default. */
    static final File MODEL = new File("/usr/share/pocketsphinx/model/en-us/en-us");

    private VoiceRoutes() {}

    static void register() {
        StubServer.route("GET", "/api/voice/capabilities", call -> {
            call.active();
            return new JSONObject().put("enabled", enabled());
        });
        StubServer.route("POST", "/api/voice/transcribe", VoiceRoutes::transcribe);
    }

    /** The transcriber is there when pocketsphinx, its English model and ffmpeg (to decode the app's AAC) are installed. */
    static boolean enabled() {
        return MODEL.isDirectory() && onPath("pocketsphinx_continuous") && onPath("ffmpeg");
    }

    private static boolean onPath(String program) {
        for (String folder : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            if (new File(folder, program).canExecute()) return true;
        return false;
    }

    /** Decodes the recording to 16 kHz mono PCM with ffmpeg and hands it to pocketsphinx; records nothing. */
    private static Object transcribe(Call call) throws Exception {
        call.writer();
        if (!enabled()) throw new Fail(503, "Pesan suara belum tersedia.");
        byte[] audio = part(call, "audio");
        if (audio == null) throw new Fail(400, "Rekaman tidak ditemukan dalam permintaan.");
        if (audio.length < 32 || audio.length > 5 * 1024 * 1024) throw new Fail(400, "Ukuran rekaman tidak valid.");
        File input = File.createTempFile("voice", ".m4a"), wave = File.createTempFile("voice", ".wav");
        try {
            Files.write(input.toPath(), audio);
            if (run("ffmpeg", "-v", "error", "-y", "-i", input.getPath(), "-ac", "1", "-ar", "16000", "-c:a", "pcm_s16le",
                    "-f", "wav", wave.getPath()) == null) throw new Fail(422, "Rekaman tidak dapat dibaca. Rekam ulang pesan suara.");
            String text = run("pocketsphinx_continuous", "-infile", wave.getPath(), "-logfn", "/dev/null");
            if (text == null) throw new Fail(500, "Transkripsi gagal. Coba lagi.");
            return new JSONObject().put("text", text.replaceAll("\\s+", " ").trim());
        } finally {
            Files.deleteIfExists(input.toPath());
            Files.deleteIfExists(wave.toPath());
        }
    }

    /** The program's standard output, or null when it fails or runs over a minute. */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().close();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return null;
        }
        return process.exitValue() == 0 ? new String(output, StandardCharsets.UTF_8) : null;
    }

    /** The bytes of one named part of a multipart/form-data body. */
    static byte[] part(Call call, String name) throws Fail {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Fail(400, "Permintaan harus berupa multipart/form-data.");
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.raw;
        for (int start = find(body, boundary, 0); start >= 0; ) {
            int next = find(body, boundary, start + boundary.length);
            if (next < 0) break;
            int headersEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                if (headers.contains("name=\"" + name + "\""))
                    return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int find(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
            return i;
        }
        return -1;
    }
}
