/*
 * Builds and runs a native chat screen: a header, a scrolling message list and a composer. A sent
 * message first becomes a pending turn in NativeChatState and is saved to a SessionVault, so it
 * can be resumed with the same request id. It is then streamed from /api/chat/stream on the
 * activity executor, and each text delta, sequence and report event is posted back to
 * activity.handler. History pages from /api/chat/history are merged into the same state, with a
 * reload every five seconds while a pending turn remains. Every background callback is checked
 * against accountEpoch, historySerial and activity.generation, so results from another account,
 * page or superseded load are dropped.
 */
package fun.brinolia.catatin;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the views of the current showing plus the flags that gate sending, loading and clearing.
 * Background lambdas work on captured locals and post back to activity.handler before touching
 * these fields.
 */
final class NativeChat {
    private final NativeActivity activity;
    private final NativeUi ui;
    /**
     * Holds the history turns and the pending turn; pendingVault keeps a copy of the pending turn
     * that show restores for the same owner.
     */
    private final NativeChatState state = new NativeChatState();
    private final SessionVault pendingVault;
    private ScrollView scroll;
    private LinearLayout messages;
    private TextView liveText;
    private TextView subtitle;
    private EditText input;
    private Button clear;
    private ImageButton send;
    private ImageButton receiptAction;
    private ImageButton voiceAction;
    private TextView status;
    private String draft = "";
    /**
     * Cursor for the next older history page; empty means no "older" button is drawn.
     */
    private String cursor = "";
    /**
     * User id the current state belongs to; an empty value makes the next show treat the user as a
     * new account.
     */
    private String owner = "";
    /**
     * Streamed assistant text for the pending turn, shown in place of the saved reply while
     * non-empty.
     */
    private String liveReply = "";
    private String lastError = "";
    /**
     * financial_report outputs received during the current stream, drawn only while a pending turn
     * exists.
     */
    private final List<JSONObject> liveReports = new ArrayList<>();
    private boolean busy;
    private boolean clearing;
    private boolean historyReady;
    private boolean historyLoading;
    /**
     * When true, layout changes and stream deltas keep the list pinned to the newest message.
     */
    private boolean followLatest;
    /**
     * Set while a scroll-to-bottom runnable is queued, so bursts of layout changes queue only one.
     */
    private boolean scrollPosted;
    /**
     * Incremented by every load, every clear confirmation and clear(); a load applies its result
     * only if its revision still matches, so the latest request wins.
     */
    private int historySerial;
    /**
     * Incremented on an account switch and by clear(); every stream, load, poll and clear callback
     * compares it with the value it captured and gives up on a mismatch.
     */
    private int accountEpoch;
    /**
     * Caps automatic reloads at 60; show and submit reset it.
     */
    private int pollCount;
    /**
     * Copy of activity.generation taken by show; a different value means another page has replaced
     * this one.
     */
    private int shownGeneration;

    NativeChat(NativeActivity activity) { this.activity = activity; ui = activity.ui;
        pendingVault = new SessionVault(activity, "native_pending_chat"); }

    /**
     * Also reports busy while a pending turn exists with no stream running, e.g. after an
     * interrupted send that has not been resumed.
     */
    boolean isBusy() { return busy || clearing || state.pending() != null; }

    void show() {
        String userId = activity.user.optString("id");
        // owner starts empty, so the first show also takes this branch and resets all per-account
        // state. A pending turn saved in the vault is then restored together with owner; any
        // failure while loading or parsing it is ignored and leaves the state empty.
        if (!owner.equals(userId)) {
            accountEpoch++; state.reset(); draft = ""; busy = false; clearing = false;
            historyReady = false; cursor = ""; liveReply = ""; liveReports.clear(); owner = userId;
            try { state.restore(new JSONObject(pendingVault.load()), owner); } catch (Exception ignored) {}
        }
        FrameLayout page = activity.customPage();
        // Taken before any listener is created, so the lambdas below compare against this
        // showing's generation.
        shownGeneration = activity.generation;
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        page.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        createHeader(root);
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        messages = new LinearLayout(activity); messages.setOrientation(LinearLayout.VERTICAL);
        // The 68 bottom padding leaves room under the last message.
        messages.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(68));
        scroll.addView(messages, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        followLatest = false;
        scrollPosted = false;
        // These locals pin the listener to the views of this showing; a later show creates new
        // views, and the old listener then does nothing.
        ScrollView shownScroll = scroll;
        LinearLayout shownMessages = messages;
        int shownPage = shownGeneration;
        View.OnLayoutChangeListener scrollWhenLayoutFinishes = (view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Scrolls only while followLatest holds, so growth from an older page or a
            // render(false) leaves the user's position alone.
            if (visible() && shownPage == shownGeneration && shownScroll == scroll
                    && shownMessages == messages && followLatest) queueLatestScroll();
        };
        scroll.addOnLayoutChangeListener(scrollWhenLayoutFinishes);
        messages.addOnLayoutChangeListener(scrollWhenLayoutFinishes);
        // A finger down stops auto-follow so streamed text does not pull the list away while the
        // user reads; returning false keeps normal scrolling.
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) followLatest = false;
            return false;
        });
        createComposer(root);
        // Draws whatever state already holds (for example a restored pending turn) before the
        // first page arrives.
        render(false);
        // Gives this showing a fresh poll budget.
        pollCount = 0;
        // Loads the newest page; historyReady stays false until it lands, which keeps sending
        // disabled.
        load("", false);
    }

    /**
     * Lays out avatar, title, subtitle, clear button, refresh button and a 1 dp divider; subtitle
     * is kept because updateControls rewrites it while a reply streams.
     */
    private void createHeader(LinearLayout root) {
        LinearLayout header = new LinearLayout(activity); header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.dp(16), ui.dp(10), ui.dp(8), ui.dp(10));
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        header.addView(avatar(36), new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));
        LinearLayout titles = new LinearLayout(activity); titles.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = ui.dp(10);
        header.addView(titles, titleParams);
        TextView name = new TextView(activity); name.setText("Catat.in"); name.setTextColor(NativeUi.TEXT);
        name.setTextSize(14); name.setTypeface(ui.bodyTypeface(), android.graphics.Typeface.BOLD);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) name.setAccessibilityHeading(true);
        titles.addView(name, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        subtitle = new TextView(activity); subtitle.setText(activity.t("Asisten keuanganmu"));
        subtitle.setTextColor(NativeUi.MUTED); subtitle.setTextSize(11); subtitle.setTypeface(ui.bodyTypeface());
        subtitle.setSingleLine(true); subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setPadding(0, ui.dp(3), 0, 0);
        titles.addView(subtitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        clear = ui.textButton(header, "Bersihkan", this::clearHistory);
        clear.setContentDescription(activity.t("Bersihkan riwayat"));
        clear.setTextSize(12); clear.setTextColor(NativeUi.MUTED); clear.setPadding(ui.dp(8), 0, ui.dp(8), 0);
        clear.setMinWidth(0); clear.setMinimumWidth(0);
        // Refresh reloads the newest page, which also replaces cursor with the one from that page.
        ui.iconButton(header, "refresh", "Muat ulang", () -> load("", false));
        View divider = new View(activity); divider.setBackgroundColor(NativeUi.BORDER);
        root.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ui.dp(1)));
    }

    /**
     * Builds the status line and composer row; status, input, send and the two action buttons are
     * stored because updateControls toggles them.
     */
    private void createComposer(LinearLayout root) {
        LinearLayout bar = new LinearLayout(activity); bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12));
        bar.setBackgroundColor(NativeUi.BG);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        status = ui.muted(bar, ""); status.setTextSize(11);
        // Hidden until updateControls has status text to show.
        status.setPadding(ui.dp(6), 0, ui.dp(6), ui.dp(6)); status.setVisibility(View.GONE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout composer = new LinearLayout(activity); composer.setOrientation(LinearLayout.HORIZONTAL);
        composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6));
        composer.setBackground(ui.background(NativeUi.SURFACE, 24));
        bar.addView(composer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Without write access, both the receipt and voice buttons open the subscription page
        // instead of their feature.
        receiptAction = ui.iconButton(composer, "image", "Catat dari foto struk", () -> {
            if (activity.canWrite) activity.receipt.open();
            else activity.navigate("subscription");
        });
        voiceAction = ui.iconButton(composer, "mic", "Pesan suara", () -> {
            if (activity.canWrite) activity.voice.open();
            else activity.navigate("subscription");
        });

        input = new EditText(activity); input.setTextColor(NativeUi.TEXT);
        input.setHintTextColor(NativeUi.MUTED); input.setTypeface(ui.bodyTypeface()); input.setTextSize(13);
        // The hint depends on activity.pro.
        input.setHint(activity.t(activity.pro ? "Tulis pesan…" : "Tulis pengeluaran…"));
        input.setContentDescription(activity.t("Pesan chat"));
        input.setBackgroundColor(Color.TRANSPARENT); input.setPadding(ui.dp(6), ui.dp(10), ui.dp(6), ui.dp(10));
        input.setMinWidth(0); input.setMinimumWidth(0);
        input.setMinHeight(ui.dp(44)); input.setGravity(Gravity.CENTER_VERTICAL);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(4); input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        // Same 8000 limit that appendDraft enforces before merging voice text.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8000) });
        // Restores a draft kept across showings; setDraft only writes into input while visible.
        input.setText(draft);
        composer.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        send = ui.iconButton(composer, "send", "Kirim", this::sendNew);
        send.setImageDrawable(ui.iconDrawable("send", NativeUi.isLight(activity) ? 0xfff4fbf7 : 0xff103b2c));
        send.setBackground(ui.background(NativeUi.MINT, 22));
        // Each edit copies the text into draft and re-evaluates the send button, including edits
        // made by setDraft through setText.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                draft = s.toString(); updateControls();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The keyboard send action goes through sendNew, so it obeys the same guards as the
        // button.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendNew(); return true; }
            return false;
        });
        // Reports the composer bar's height to the activity on each layout while this page is
        // visible.
        bar.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (visible()) activity.setChatComposerHeight(bottom - top);
        });
    }

    /**
     * Padding and corner value scale with size: size 36 gives a quarter (9) of padding on each
     * side and 12 as the background's corner value.
     */
    private ImageView avatar(int size) {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(ui.iconDrawable("bot", NativeUi.MINT));
        view.setPadding(ui.dp(size / 4), ui.dp(size / 4), ui.dp(size / 4), ui.dp(size / 4));
        view.setBackground(ui.background(NativeUi.SURFACE, size / 3));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Null becomes empty. While the page is not visible only draft changes, and createComposer
     * applies it on the next show.
     */
    void setDraft(String value) {
        draft = value == null ? "" : value;
        if (input != null && visible()) input.setText(draft);
    }

    /**
     * Blank values are ignored. A blank draft is replaced outright; otherwise the two are joined
     * with a space, e.g. "Jajan" and "50rb" give "Jajan 50rb". Over 8000 characters, the draft is
     * left unchanged and a message is shown.
     */
    void appendDraft(String value) {
        if (value == null || value.trim().isEmpty()) return;
        String merged = draft.trim().isEmpty() ? value : draft + " " + value;
        if (merged.length() > 8000) {
            activity.message("Pesan terlalu panjang. Kurangi draf sebelum menambahkan hasil pesan suara; "
                    + "maksimal 8.000 karakter.");
        } else setDraft(merged);
    }

    /**
     * Drops all per-account state and the saved pending turn. The epoch and serial bumps make
     * every in-flight callback discard its result; nulling messages makes visible() false, so
     * later UI calls return early until show runs again.
     */
    void clear() {
        accountEpoch++; historySerial++; busy = false; clearing = false; historyLoading = false; historyReady = false; followLatest = false; scrollPosted = false;
        state.reset(); pendingVault.clear(); draft = ""; owner = ""; liveReply = ""; lastError = "";
        liveReports.clear(); messages = null; input = null; liveText = null;
    }

    /**
     * The page counts as visible only with its views built, the activity alive, the same page
     * generation and the same signed-in user.
     */
    private boolean visible() {
        return messages != null && !activity.isDestroyed() && shownGeneration == activity.generation
                && owner.equals(activity.user.optString("id"));
    }

    /**
     * Mirrors state.pending() into the vault: it is cleared when nothing is pending; errors are
     * only reported.
     */
    private void persistPending() {
        try {
            if (state.pending() == null) pendingVault.clear();
            else pendingVault.save(state.pending().toString());
        } catch (Exception error) { activity.error(error); }
    }

    private void load(String before, boolean older) {
        // A load during a clear is skipped; the clear's own completion starts a fresh load.
        if (!visible() || clearing) return;
        // The revision taken here supersedes every earlier load still in flight.
        int capturedEpoch = accountEpoch; int capturedGeneration = shownGeneration; int revision = ++historySerial;
        JSONObject pending = state.pending();
        // Zero when nothing is pending or no sequence has been assigned yet, which skips the extra
        // fetch below.
        long optimisticSequence = pending == null ? 0 : pending.optLong("sequence");
        historyLoading = true; updateControls();
        activity.executor.execute(() -> {
            try {
                JSONObject page = activity.api.request("GET", "/api/chat/history?limit=30"
                        + (before.isEmpty() ? "" : "&before=" + before), null);
                // The pending turn may lie outside the first page; fetch it by its sequence.
                JSONObject exclusive = null;
                // Only for newest-page loads, when the pending sequence lies past the cleared
                // point and the page lacks its requestId. A limit of 1 before sequence+1 targets
                // that turn, e.g. sequence 42 requests before=43.
                if (!older && optimisticSequence > page.optLong("clearedThroughSequence")
                        && pending != null && !contains(page.optJSONArray("data"), pending.optString("requestId")))
                    exclusive = activity.api.request("GET", "/api/chat/history?limit=1&before="
                            + (optimisticSequence + 1), null);
                JSONObject prefetched = exclusive;
                activity.handler.post(() -> {
                    // Stale results are dropped: another account, another page, or a newer load or
                    // clear has started since.
                    if (activity.isDestroyed() || capturedEpoch != accountEpoch
                            || capturedGeneration != activity.generation || revision != historySerial) return;
                    historyLoading = false;
                    try {
                        // The newest page is merged with a true flag only while no stream runs;
                        // older pages and the prefetched turn use false.
                        state.merge(page, !older && !busy);
                        if (prefetched != null) state.merge(prefetched, false);
                        persistPending();
                        if (!older) historyReady = true;
                        cursor = page.isNull("nextCursor") ? "" : page.optString("nextCursor", "");
                        // A cursor at or below clearedThrough+1 would only reach cleared turns, so
                        // it is dropped; e.g. cleared through 100 with cursor 101. A non-numeric
                        // cursor throws here and is reported by the catch below.
                        if (!cursor.isEmpty() && Long.parseLong(cursor) <= state.clearedThrough() + 1) cursor = "";
                        // Once the server no longer leaves a turn pending, leftovers of the live
                        // stream are discarded.
                        if (state.pending() == null) { lastError = ""; liveReply = ""; liveReports.clear(); }
                        // Newest-page loads jump to the bottom; an older page keeps the current
                        // position because followLatest becomes false.
                        render(!older);
                        schedulePoll();
                    } catch (Exception error) { activity.error(error); updateControls(); }
                });
            } catch (Exception error) {
                // Only the load that is still current clears historyLoading and shows the error
                // text.
                activity.handler.post(() -> {
                    if (!activity.isDestroyed() && capturedEpoch == accountEpoch
                            && capturedGeneration == activity.generation && revision == historySerial) {
                        historyLoading = false;
                        lastError = "Riwayat belum dapat dimuat. Periksa koneksi lalu coba lagi.";
                        updateControls(); activity.error(error);
                    }
                });
            }
        });
    }

    /**
     * Compares each row's id with the given request id; a null array yields false.
     */
    private static boolean contains(JSONArray rows, String id) {
        for (int i = 0; rows != null && i < rows.length(); i++)
            if (id.equals(rows.optJSONObject(i).optString("id"))) return true;
        return false;
    }

    private void schedulePoll() {
        // Stops when nothing is pending, a stream is running, the page is hidden, or 60 polls have
        // run, which limits one chain to about five minutes at the 5000 ms delay below. Each
        // resulting load calls this again, forming the chain.
        if (state.pending() == null || busy || pollCount++ >= 60 || !visible()) return;
        int capturedEpoch = accountEpoch; int capturedGeneration = shownGeneration;
        activity.handler.postDelayed(() -> {
            // Conditions are checked again when the delay ends, since the account, page or pending
            // turn may have changed meanwhile.
            if (capturedEpoch == accountEpoch && capturedGeneration == activity.generation
                    && state.pending() != null && !busy && !clearing) load("", false);
        }, 5000);
    }

    /**
     * Recomputes every control from the flags; it is called after any flag change and returns
     * early when the page is hidden.
     */
    private void updateControls() {
        if (!visible()) return;
        clear.setEnabled(!busy && !clearing);
        // Sending needs the newest page loaded, no load, stream or clear in progress, no
        // unresolved pending turn, and write access; the button also needs non-blank text.
        boolean canSend = historyReady && !historyLoading && !busy && !clearing
                && state.pending() == null && activity.canWrite;
        send.setEnabled(canSend && !draft.trim().isEmpty()); send.setAlpha(send.isEnabled() ? 1f : 0.45f);
        receiptAction.setEnabled(!busy && !clearing); voiceAction.setEnabled(!busy && !clearing);
        subtitle.setText(activity.t(busy ? "Sedang membalas…" : "Asisten keuanganmu"));
        // Status precedence: clearing, then streaming, then loading, then the last error; an empty
        // result hides the line.
        String text = clearing ? "Membersihkan riwayat…" : busy ? "Catat.in sedang membalas…"
                : historyLoading ? "Memuat riwayat…" : lastError;
        status.setText(activity.t(text)); status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void render(boolean forceLatest) {
        if (!visible()) return;
        // Every render sets followLatest from its argument, so render(false) stops auto-follow.
        followLatest = forceLatest;
        messages.removeAllViews();
        // Reset so liveText only ever points to a bubble created in this pass.
        liveText = null;
        if (!cursor.isEmpty()) {
            // The button keeps the cursor it was drawn with, even if cursor changes before it is
            // tapped.
            String captured = cursor;
            ui.textButton(messages, "Lihat percakapan sebelumnya", () -> load(captured, true))
                    .setEnabled(!historyLoading);
        }
        JSONObject pending = state.pending();
        boolean shownPendingTurn = false;
        for (JSONObject turn : state.turns()) {
            // A turn is the active pending one when its id equals the pending requestId.
            boolean activePending = pending != null && pending.optString("requestId")
                    .equals(turn.optString("id"));
            shownPendingTurn |= activePending;
            bubble(messages, turn.optString("userMessage"), true);
            String assistant = activePending && !liveReply.isEmpty() ? liveReply
                    : turn.optString("assistantMessage");
            // The pending turn always gets an assistant bubble, showing "…" when empty, so stream
            // deltas have a view to write into; finished turns with no reply get none.
            TextView assistantBubble = activePending || !assistant.isEmpty()
                    ? bubble(messages, assistant.isEmpty() ? "…" : assistant, false) : null;
            if (activePending) liveText = assistantBubble;
            JSONArray calls = turn.optJSONArray("toolCalls");
            for (int i = 0; calls != null && i < calls.length(); i++) {
                JSONObject call = calls.optJSONObject(i);
                if (call.optJSONObject("report") != null) report(messages, call.optJSONObject("report"));
                if ("error".equals(call.optString("status")))
                    ui.muted(messages, call.optString("error", "Tindakan belum selesai."));
            }
            if ("pending".equals(turn.optString("status")))
                ui.muted(messages, "Masih diproses di server. Riwayat akan diperbarui.");
        }
        // The pending turn is not in the loaded history yet, so it is drawn from the pending
        // object itself, and liveText points at its placeholder.
        if (pending != null && !shownPendingTurn) {
            bubble(messages, pending.optString("message"), true);
            liveText = bubble(messages, liveReply.isEmpty() ? "Menunggu hasil yang tersimpan…" : liveReply, false);
        }
        if (pending != null) {
            for (JSONObject report : liveReports) report(messages, report);
            // With no stream running, an unresolved pending turn gets a warning and a button that
            // resubmits the same requestId.
            if (!busy) {
                ui.muted(messages, "Hasil permintaan belum dipastikan. Periksa riwayat atau lanjutkan "
                        + "permintaan yang sama agar tidak tercatat dua kali.");
                ui.textButton(messages, "Lanjutkan permintaan", this::retry);
            }
        }
        // The empty state shows only when there are no turns and nothing pending.
        if (state.turns().isEmpty() && pending == null) emptyState(messages);
        updateControls();
        if (forceLatest) queueLatestScroll();
    }

    private void queueLatestScroll() {
        // scrollPosted lets many layout changes and deltas coalesce into one queued scroll.
        if (!visible() || !followLatest || scrollPosted) return;
        scrollPosted = true; ScrollView targetScroll = scroll; LinearLayout targetMessages = messages; int targetPage = shownGeneration;
        // Posting runs the scroll after the current layout pass, once heights are final; the
        // checks drop it if the views or page changed meanwhile.
        scroll.post(() -> {
            if (!visible() || targetPage != shownGeneration
                    || targetScroll != scroll || targetMessages != messages) return;
            // Reset before the followLatest check, so a later request can queue again even if this
            // one does nothing.
            scrollPosted = false;
            if (!followLatest) return;
            // Scrolls to content height minus visible height, e.g. 2000 of messages in an 800 tall
            // scroll with no padding gives 1200; shorter content clamps to 0.
            int available = targetScroll.getHeight() - targetScroll.getPaddingTop()
                    - targetScroll.getPaddingBottom();
            targetScroll.scrollTo(0, Math.max(0, targetMessages.getHeight() - available));
        });
    }

    private TextView bubble(LinearLayout parent, String content, boolean user) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity((user ? Gravity.END : Gravity.START) | Gravity.TOP);
        row.setPadding(0, ui.dp(6), 0, ui.dp(10));
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Before the first layout the parent has no width, so the screen width stands in; padding
        // is then removed.
        int messageRoom = (parent.getWidth() > 0 ? parent.getWidth() : activity.getResources()
                .getDisplayMetrics().widthPixels) - parent.getPaddingLeft() - parent.getPaddingRight();
        if (!user) {
            LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28));
            marker.rightMargin = ui.dp(8); marker.topMargin = ui.dp(2);
            // Subtracts 36 dp, the 28 dp avatar plus its 8 dp margin.
            row.addView(avatar(28), marker); messageRoom -= ui.dp(36);
        }
        TextView text = new TextView(activity); text.setText(markdown(content));
        text.setTypeface(ui.bodyTypeface());
        text.setTextColor(user ? (NativeUi.isLight(activity) ? 0xff234a3b : 0xffd9eee4) : NativeUi.TEXT);
        text.setTextSize(14); text.setLineSpacing(ui.dp(3), 1.04f); text.setIncludeFontPadding(false);
        text.setTextIsSelectable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        GradientDrawable shape = ui.background(user ? (NativeUi.isLight(activity) ? 0xffdbeee4 : 0xff234c3e)
                : NativeUi.SURFACE, 18);
        // GradientDrawable radii come as x,y pairs clockwise from top-left, so user bubbles get a
        // tight top-right corner and assistant bubbles a tight top-left.
        float full = ui.dp(18);
        float tightCorner = ui.dp(4);
        // The corner next to the sender stays tight.
        shape.setCornerRadii(user ? new float[] {
                full, full, tightCorner, tightCorner, full, full, full, full
        } : new float[] {
                tightCorner, tightCorner, full, full, full, full, full, full
        });
        text.setBackground(shape);
        // User bubbles take 88% of the room, every bubble is clamped between dp(100) and dp(640);
        // e.g. with room 500 and those bounds at 100 and 640, a user bubble gets min(640, max(100,
        // 440)) = 440.
        int widest = Math.min(ui.dp(640), Math.max(ui.dp(100), (int) (messageRoom * (user ? 0.88f : 1f))));
        text.setMaxWidth(widest); row.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * The example prompts depend on activity.pro; tapping one puts it into the draft and focuses
     * the input, which show has already created.
     */
    private void emptyState(LinearLayout parent) {
        LinearLayout empty = new LinearLayout(activity); empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER_HORIZONTAL); empty.setPadding(ui.dp(12), ui.dp(32), ui.dp(12), ui.dp(20));
        parent.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        empty.addView(avatar(52), new LinearLayout.LayoutParams(ui.dp(52), ui.dp(52)));
        TextView heading = ui.text(empty, "Ada yang ingin kamu catat?");
        heading.setTypeface(ui.displayTypeface()); heading.setTextSize(23); heading.setGravity(Gravity.CENTER);
        heading.setPadding(0, ui.dp(18), 0, ui.dp(6));
        TextView guide = ui.muted(empty, "Tulis seperti bercerita. Catat.in bantu merapikannya.");
        guide.setTextSize(13); guide.setGravity(Gravity.CENTER); guide.setPadding(0, 0, 0, ui.dp(18));
        String[] examples = activity.pro ? new String[] { "Jajan 50rb menggunakan Seabank", "Laporan pendapatan 7 hari terakhir",
                "Buatkan laporan bulan ini" } : new String[] { "Jajan 50rb", "Laporan pengeluaran 7 hari terakhir", "Backup data saya" };
        for (String label : examples) {
            Button button = ui.textButton(empty, label, () -> { setDraft(label); input.requestFocus(); });
            button.setTextSize(13); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
            button.setBackground(ui.background(0, 12));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = ui.dp(8); button.setLayoutParams(params);
        }
    }

    /**
     * Two passes: **text** becomes bold, then [label](target) in the resulting text becomes a
     * clickable label.
     */
    private CharSequence markdown(String content) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        // Non-greedy with DOTALL, so bold can span lines and stops at the nearest closing pair;
        // "**a** and **b**" gives two bold runs.
        java.util.regex.Matcher bold = java.util.regex.Pattern.compile("\\*\\*(.+?)\\*\\*",
                java.util.regex.Pattern.DOTALL).matcher(content);
        int position = 0;
        while (bold.find()) {
            output.append(content.substring(position, bold.start()));
            int start = output.length(); output.append(bold.group(1));
            output.setSpan(new StyleSpan(Typeface.BOLD), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            position = bold.end();
        }
        output.append(content.substring(position));
        // Labels cannot contain ']' and targets cannot contain whitespace or ')'; links are
        // matched on the text after the bold markers are gone.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("\\[([^\\]]+)\\]\\(([^\\s)]+)\\)")
                .matcher(output.toString());
        java.util.List<int[]> links = new java.util.ArrayList<>();
        java.util.List<String[]> targets = new java.util.ArrayList<>();
        while (link.find()) {
            links.add(new int[] { link.start(), link.end() });
            targets.add(new String[] { link.group(1), link.group(2) });
        }
        // Replace from the end so earlier offsets stay valid.
        for (int i = links.size() - 1; i >= 0; i--) {
            int start = links.get(i)[0]; int end = links.get(i)[1];
            String label = targets.get(i)[0]; String url = targets.get(i)[1];
            output.replace(start, end, label);
            output.setSpan(new android.text.style.ClickableSpan() {
                @Override public void onClick(View view) {
                    // Only the listed in-app paths navigate, with the leading slash dropped
                    // ("/reports" becomes "reports"); https targets open outside the app, and any
                    // other target does nothing.
                    if (url.matches("/(dashboard|transactions|chat|accounts|reports|profile|subscription|admin)"))
                        activity.navigate(url.substring(1));
                    else if (url.startsWith("https://")) activity.openExternal(url);
                }
                // Overriding the default draw state leaves the text colour unchanged; only the
                // underline is applied.
                @Override public void updateDrawState(android.text.TextPaint paint) {
                    paint.setUnderlineText(true);
                }
            }, start, start + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return output;
    }

    private void sendNew() {
        // Ignored until the newest page is loaded and while any load, stream or clear is running.
        if (busy || clearing || historyLoading || !historyReady) return;
        String message = draft.trim(); if (message.isEmpty()) return;
        if (!activity.canWrite) { activity.navigate("subscription"); return; }
        // A pending turn must be resumed through retry, so the server never gets a second request
        // id for the same intent.
        if (state.pending() != null) { activity.message("Periksa atau lanjutkan permintaan sebelumnya agar tidak tercatat dua kali."); return; }
        try {
            // The fresh random requestId is saved to the vault before any network call, so an
            // interrupted send can be resumed with the same id; if saving fails the state is reset
            // and the draft kept.
            state.start(NativeUi.json("requestId", UUID.randomUUID().toString(),
                    "message", message, "locale", activity.language(), "userId", owner));
            pendingVault.save(state.pending().toString());
        } catch (Exception error) { state.reset(); activity.error(error); return; }
        // The draft is cleared only after the pending turn has been stored.
        setDraft(""); submit();
    }

    private void retry() { if (!busy && !clearing && state.pending() != null && visible()) submit(); }

    /**
     * Refuses to stream when the signed-in user is no longer owner, or when a stream is already
     * running.
     */
    private void submit() {
        JSONObject pending = state.pending();
        if (pending == null || busy || !owner.equals(activity.user.optString("id"))) return;
        // render(true) builds the live assistant bubble and sets liveText before the first delta
        // arrives.
        busy = true; liveReply = ""; lastError = ""; liveReports.clear(); render(true);
        final int capturedEpoch = accountEpoch; pollCount = 0;
        activity.executor.execute(() -> {
            // Deltas accumulate on the stream thread; each post carries a full snapshot, so the
            // main thread never reads the builder.
            StringBuilder replyBuilder = new StringBuilder();
            try {
                activity.api.stream("/api/chat/stream", NativeUi.json("requestId",
                        pending.optString("requestId"), "message", pending.optString("message"),
                        "locale", pending.optString("locale")), (eventName, event) -> {
                    // The type comes from the event body, falling back to the event name.
                    String type = event.optString("type", eventName);
                    if (type.equals("text-delta")) {
                        replyBuilder.append(event.optString("delta")); String current = replyBuilder.toString();
                        activity.handler.post(() -> {
                            if (capturedEpoch == accountEpoch && !activity.isDestroyed()) {
                                liveReply = current;
                                if (visible() && liveText != null) {
                                    liveText.setText(markdown(current));
                                    followLatest = true;
                                    queueLatestScroll();
                                }
                            }
                        });
                    }
                    else if (type.equals("start")) {
                        // The assigned sequence is saved with the pending turn, letting a later
                        // load fetch that turn by sequence.
                        long assignedSequence = event.optLong("historySequence");
                        activity.handler.post(() -> { if (capturedEpoch == accountEpoch && !activity.isDestroyed()) {
                            try { state.sequence(assignedSequence); persistPending(); }
                            catch (Exception error) { activity.error(error); }
                        } });
                    }
                    else if (type.equals("tool-output-available") && event.optJSONObject("output") != null
                            && "financial_report".equals(event.optJSONObject("output").optString("kind"))) {
                        JSONObject report = event.optJSONObject("output");
                        // Reports are only collected here; they appear on the next render,
                        // triggered by settleStream.
                        activity.handler.post(() -> { if (capturedEpoch == accountEpoch && !activity.isDestroyed()) liveReports.add(report); });
                    }
                    else if (type.equals("error")) throw new java.io.IOException(event.optString(
                        "errorText", "Balasan terputus. Periksa riwayat sebelum mencoba lagi."));
                });
                activity.handler.post(() -> settleStream(capturedEpoch, null));
            } catch (Exception error) { activity.handler.post(() -> settleStream(capturedEpoch, error)); }
        });
    }

    /**
     * Ends a stream on the main thread: busy is cleared, then the page redraws and reloads to
     * match the server. Success refreshes access before updating controls; failure reports the
     * error. When the page is hidden only the flags change.
     */
    private void settleStream(int capturedEpoch, Exception error) {
        if (capturedEpoch != accountEpoch || activity.isDestroyed()) return;
        busy = false; if (error != null) lastError = "Balasan belum dapat dipastikan. Periksa riwayat sebelum mengulang.";
        if (visible()) {
            render(false); load("", false);
            if (error != null) activity.error(error); else activity.refreshAccess(this::updateControls);
        }
    }

    private void clearHistory() {
        // Clearing waits until no stream or clear is running.
        if (busy || clearing) { activity.message("Tunggu balasan selesai sebelum membersihkan riwayat."); return; }
        activity.confirm("Bersihkan riwayat chat?", "Pesan dihapus dari riwayat. Transaksi dan saldo tetap tersimpan.",
                () -> {
                    // Checked again because a stream or clear may have started while the dialog
                    // was open.
                    if (busy || clearing) return;
                    // Bumping historySerial discards any load still in flight, so it cannot redraw
                    // turns that are being cleared.
                    clearing = true; historySerial++; updateControls();
                    final int capturedEpoch = accountEpoch;
                    activity.executor.execute(() -> {
                        try {
                            JSONObject result = NativeUi.data(activity.api.request("DELETE", "/api/chat/history",
                                    NativeUi.json("confirmed", true)));
                            activity.handler.post(() -> { if (capturedEpoch == accountEpoch && !activity.isDestroyed()) {
                                // The server's throughSequence is applied to the state and the
                                // saved pending turn is removed before redrawing.
                                state.clearThrough(result.optLong("throughSequence"), true); pendingVault.clear(); clearing = false;
                                liveReply = ""; liveReports.clear(); lastError = ""; if (visible()) { render(false); load("", false); }
                            } });
                        } catch (Exception error) { activity.handler.post(() -> {
                            if (capturedEpoch != accountEpoch || activity.isDestroyed()) return;
                            clearing = false; updateControls();
                            // On failure the page reloads to resync with the server before the
                            // error is reported.
                            if (visible()) { load("", false); activity.error(error); }
                        }); }
                    });
                });
    }

    /**
     * Draws a report card: period, income for pro users only, expense, a 210 dp daily chart when
     * present, and a button that opens the full report on its own page with a way back to the
     * chat.
     */
    private void report(LinearLayout parent, JSONObject payload) {
        LinearLayout card = ui.card(parent); ui.heading(card, "Laporan keuangan");
        JSONObject period = payload.optJSONObject("period");
        if (period != null) ui.muted(card, period.optString("from") + " sampai "
                + period.optString("to") + " · WIB");
        JSONObject summary = payload.optJSONObject("summary");
        if (summary != null) {
            if (activity.pro) ui.text(card, "Pemasukan: " + ui.money(summary.opt("totalIncome")));
            ui.text(card, "Pengeluaran: " + ui.money(summary.opt("totalExpense")));
        }
        JSONArray daily = payload.optJSONArray("daily");
        if (daily != null) card.addView(NativeChart.daily(activity, daily, activity.pro),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(210)));
        ui.textButton(card, "Lihat laporan & ekspor", () -> {
            LinearLayout page = activity.page("Laporan dari chat", period == null ? "" : period.optString("from")
                    + " sampai " + period.optString("to") + " · WIB");
            ui.button(page, "Kembali ke Asisten", () -> activity.navigate("chat"));
            new FinanceScreens(activity).renderReport(page, payload);
        });
    }
}
