/*
 * Runs the voice-message flow for the activity. open() checks write access and asks the server
 * whether voice is enabled, then either requests the microphone permission, which
 * permissionResult() resumes, or starts recording directly. begin() records mono AAC into a cache
 * temp file under a timer dialog. finish() stops the recorder and uploads the bytes on the
 * executor, and a non-empty transcription opens an editable review dialog whose approved text is
 * appended to the chat draft. Every asynchronous callback compares a captured attempt value, and
 * where relevant the activity generation and user id, so results from a cancelled or replaced flow
 * are dropped; cancel() tears everything down.
 */
package fun.brinolia.catatin;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

/** Records a voice message, uploads it for transcription and lets the user review the text before it goes to the chat draft. */
final class NativeVoice {
    /**
     * Request code passed to requestPermissions and matched in permissionResult, so results for
     * other permission requests are ignored.
     */
    private static final int RECORD_PERMISSION = 6101;
    private final NativeActivity activity;
    /**
     * Flow token bumped by open(), begin() and cancel(); callbacks capture it and quit when it has
     * changed. Volatile because the upload worker reads it off the main thread.
     */
    private volatile int attempt;
    private MediaRecorder recorder;
    private File file;
    private long started;
    private boolean recording;
    private boolean processing;
    private boolean awaitingPermission;
    /**
     * Activity generation and user id captured in open(); permission results and upload results
     * arriving after either changed are not acted on.
     */
    private int requestGeneration;
    private String owner = "";
    private AlertDialog dialog;
    private TextView status;
    /**
     * Kept so cancel() can abort an in-flight upload and delete the file it is sending.
     */
    private ApiClient.Cancellation uploadCancellation;
    private File uploadFile;

    NativeVoice(NativeActivity activity) { this.activity = activity; }

    /**
     * Returns at once while any stage of a flow is active, so repeated taps cannot start a
     * parallel recording.
     */
    void open() {
        if (recording || processing || awaitingPermission) return;
        if (!activity.canWrite) {
            activity.message("Perpanjang langganan untuk menggunakan pesan suara.");
            activity.navigate("subscription");
            return;
        }
        // Captured before the network call; if cancel() or another open() bumps attempt meanwhile,
        // the capabilities response is ignored.
        final int current = ++attempt;
        requestGeneration = activity.generation;
        owner = activity.user.optString("id");
        activity.request("GET", "/api/voice/capabilities", null, data -> {
            if (current != attempt || recording || processing || awaitingPermission) return;
            if (!NativeUi.data(data).optBoolean("enabled")) {
                activity.message("Pesan suara belum tersedia. Coba lagi nanti.");
                return;
            }
            if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Set before asking, so permissionResult accepts only this request's answer and
                // cancel() leaves the pending flow in place.
                awaitingPermission = true;
                activity.requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION);
            } else begin();
        });
    }

    /**
     * Receives the permission answer forwarded from the activity; ignored unless this object is
     * waiting for it.
     */
    void permissionResult(int code, int[] results) {
        if (code != RECORD_PERMISSION || !awaitingPermission) return;
        awaitingPermission = false;
        // If the activity was rebuilt or the signed-in user changed while the system prompt was
        // open, recording is not started.
        if (activity.isDestroyed() || requestGeneration != activity.generation
                || !owner.equals(activity.user.optString("id"))) return;
        // An empty results array, as when the request is interrupted, is treated as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) begin();
        else activity.message("Izinkan mikrofon di setelan aplikasi untuk merekam pesan suara.");
    }

    private void begin() {
        if (recording || processing || activity.isDestroyed()) return;
        // New token captured by the recorder listeners and tick, so they stop acting once the flow
        // is cancelled or replaced.
        final int current = ++attempt;
        try {
            // Temp file is deleted by the upload worker's finally, by cancel(), or by the
            // stop-failure branch in finish().
            file = File.createTempFile("catatin-voice-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(64_000);
            // The 59 s limit matches the "00:59" in the timer text, and the 5 MiB limit equals the
            // upload size check. Hitting either limit makes the info listener call finish(), so
            // the partial recording is still transcribed.
            recorder.setMaxDuration(59_000);
            recorder.setMaxFileSize(5 * 1024 * 1024);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnInfoListener((value, infoCode, extra) -> { if (current == attempt && (infoCode == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || infoCode == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) finish(); });
            recorder.setOnErrorListener((value, errorCode, extra) -> { if (current == attempt) { cancel(); activity.message("Rekaman terhenti. Periksa izin mikrofon dan coba rekam ulang."); } });
            // prepare() must come before start(); any exception from setup, prepare or start lands
            // in the catch, which cancels and reports it.
            recorder.prepare();
            recorder.start();
            recording = true;
            started = SystemClock.elapsedRealtime();
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(activity.ui.dp(24), activity.ui.dp(8), activity.ui.dp(24), activity.ui.dp(12));
            activity.ui.muted(content, "Ucapkan transaksi. Teksnya dapat diperiksa sebelum dikirim ke asisten.");
            status = activity.ui.text(content, "Merekam 00:00 / 00:59");
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(NativeStrings.t(activity, "Pesan suara"))
                    .setView(content)
                    .setNegativeButton(NativeStrings.t(activity, "Batal"), (value, which) -> cancel())
                    .setPositiveButton(NativeStrings.t(activity, "Selesai"), null)
                    .create();
            // Back press or outside tap cancels the recording.
            dialog.setOnCancelListener(value -> cancel());
            dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> finish()));
            dialog.show();
            tick(current);
        } catch (Exception exception) {
            cancel();
            activity.error(new IllegalStateException("Mikrofon belum dapat merekam. Periksa izin mikrofon dan coba lagi.", exception));
        }
    }

    /**
     * Refreshes the elapsed label every 500 ms and stops rescheduling once attempt changes or
     * recording ends. Example: 12,700 ms elapsed gives 12 s, shown as "Merekam 00:12 / 00:59".
     */
    private void tick(int current) {
        if (current != attempt || !recording) return;
        long seconds = (SystemClock.elapsedRealtime() - started) / 1000;
        if (status != null) status.setText(NativeStrings.t(
                activity, String.format(Locale.ROOT, "Merekam %02d:%02d / 00:59", seconds / 60, seconds % 60)));
        activity.handler.postDelayed(() -> tick(current), 500);
    }

    /**
     * Reached from the finish button or the recorder limit listener; clearing the recording flag
     * makes a second call a no-op.
     */
    private void finish() {
        if (!recording) return;
        recording = false;
        final int completed = attempt;
        final File audio = file;
        // Ownership of the file moves to uploadFile and the worker, so nothing else deletes it
        // while it is being read.
        file = null;
        // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, for
        // example when stopped immediately after start; that case is reported as a too-short
        // recording.
        try { recorder.stop(); } catch (RuntimeException exception) {
            releaseRecorder();
            delete(audio);
            cancel();
            activity.message("Rekaman terlalu singkat. Coba ucapkan kalimat lengkap.");
            return;
        }
        releaseRecorder();
        // processing keeps open() blocked until the upload result has been handled.
        processing = true;
        if (status != null) status.setText(NativeStrings.t(activity, "Mengubah suara menjadi teks…"));
        // Greys out the finish button during the upload; finish() would already return because
        // recording is false.
        if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        final int generation = requestGeneration;
        final String account = owner;
        ApiClient.Cancellation cancellation = new ApiClient.Cancellation();
        uploadCancellation = cancellation;
        uploadFile = audio;
        activity.executor.execute(() -> {
            try {
                // Checked before reading and again before uploading, so a cancel during either
                // step skips the network call.
                if (completed != attempt) return;
                // Size must be between 32 bytes and 5 MiB, the same cap given to setMaxFileSize.
                if (audio == null || audio.length() < 32 || audio.length() > 5 * 1024 * 1024) {
                    throw new IllegalArgumentException("Ukuran rekaman tidak valid. Rekam ulang pesan suara.");
                }
                byte[] bytes = Files.readAllBytes(audio.toPath());
                if (completed != attempt) return;
                JSONObject data = activity.api.upload("/api/voice/transcribe", "audio", bytes, "audio/mp4",
                        "pesan-suara.m4a", cancellation);
                activity.handler.post(() -> {
                    // Applied only if the flow is still current, the activity generation and user
                    // are unchanged and the activity is alive; otherwise it is dropped silently.
                    if (completed != attempt || generation != activity.generation || activity.isDestroyed()
                            || !account.equals(activity.user.optString("id"))) return;
                    processing = false;
                    uploadCancellation = null;
                    uploadFile = null;
                    dismiss();
                    // A missing or blank transcription shows a message instead of the review
                    // dialog.
                    String text = NativeUi.data(data).optString("text").trim();
                    if (text.isEmpty()) {
                        activity.message("Ucapan belum terbaca. Coba rekam ulang dengan suara lebih jelas.");
                        return;
                    }
                    review(text);
                });
            } catch (Exception exception) {
                activity.handler.post(() -> {
                    if (completed == attempt && generation == activity.generation
                            && account.equals(activity.user.optString("id"))
                            && !activity.isDestroyed()) {
                        processing = false;
                        uploadCancellation = null;
                        uploadFile = null;
                        dismiss();
                        activity.error(exception);
                    }
                });
            } finally {
                // The recording is deleted on every outcome: uploaded, failed, or returned early.
                delete(audio);
            }
        });
    }

    /**
     * Shows the transcription for editing. The trimmed text must be 1 to 8,000 characters before
     * it is sent to the chat draft.
     */
    private void review(String initialText) {
        EditText text = new EditText(activity);
        text.setText(initialText);
        text.setTextColor(NativeUi.TEXT);
        text.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setMinLines(3);
        text.setMaxLines(8);
        text.setPadding(activity.ui.dp(20), activity.ui.dp(12), activity.ui.dp(20), activity.ui.dp(12));
        text.setContentDescription(NativeStrings.t(activity, "Periksa hasil pesan suara"));
        dialog = new AlertDialog.Builder(activity)
                .setTitle(NativeStrings.t(activity, "Periksa pesan suara"))
                .setView(text)
                .setNegativeButton(NativeStrings.t(activity, "Batal"), (value, which) -> cancel())
                .setPositiveButton(NativeStrings.t(activity, "Gunakan teks"), null)
                .create();
        dialog.setOnCancelListener(value -> cancel());
        // Same button override as in begin(): validation errors stay in the open dialog instead of
        // closing it.
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            String approved = text.getText().toString().trim();
            if (approved.isEmpty()) { text.setError(NativeStrings.t(activity, "Teks tidak boleh kosong.")); return; }
            if (approved.length() > 8000) { text.setError(NativeStrings.t(activity, "Pesan maksimal 8.000 karakter.")); return; }
            // Closes the review before switching to the chat screen and then appends the approved
            // text to its draft.
            dismiss();
            activity.navigate("chat");
            activity.chat.appendDraft(approved);
        }));
        dialog.show();
    }

    /**
     * Teardown called from dialogs, listeners and error paths. While a permission prompt for the
     * current generation and user is pending on a live activity, it changes nothing so the answer
     * can still start recording.
     */
    void cancel() {
        if (awaitingPermission && !activity.isFinishing() && !activity.isDestroyed()
                && requestGeneration == activity.generation
                && owner.equals(activity.user.optString("id"))) return;
        awaitingPermission = false;
        // Bumping the token invalidates every pending callback, timer tick and upload result of
        // the old flow.
        attempt++;
        recording = false;
        processing = false;
        if (uploadCancellation != null) {
            uploadCancellation.cancel();
            uploadCancellation = null;
        }
        releaseRecorder();
        delete(file);
        file = null;
        delete(uploadFile);
        uploadFile = null;
        dismiss();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // reset() is tried first and its failures are swallowed, so release() and clearing the
            // field still happen.
            try { recorder.reset(); } catch (RuntimeException ignored) {}
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Clears the field and the status label, so later calls find no dialog and tick stops writing
     * to the label.
     */
    private void dismiss() {
        if (dialog != null) {
            AlertDialog current = dialog;
            dialog = null;
            current.setOnCancelListener(null);
            current.dismiss();
        }
        status = null;
    }

    /**
     * Null-safe; the result of File.delete is ignored.
     */
    private static void delete(File value) { if (value != null && value.exists()) value.delete(); }
}
