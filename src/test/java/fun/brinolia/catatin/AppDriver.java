/*
 * Drives MainActivity under Robolectric as a person would: launch it, sign in, click by visible
 * text, fill and submit dialogs, and read toasts and screen text. Every action ends with settle(),
 * which idles the main looper and polls the activity's executor until it stays idle, so the next
 * lookup sees the result of background API calls. Lookups match exact text or content description
 * and search the top-most window first. The controller owns the activity, and activity is re-read
 * from it after each settle because the app may recreate itself.
 */
package fun.brinolia.catatin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.AuthRoutes;
import stub.backend.StubServer;
import stub.host.AndroidKeyStoreProvider;
import stub.host.HttpPatch;

/**
 * Drives MainActivity as its host does, against the backend stand-in: launch, let the looper run
 * until a text shows, click by text, fill and submit form dialogs.
 */
public final class AppDriver {
    /**
     * The upper bound for waitFor and settle. When it passes, waitFor fails with the screen text,
     * while settle simply returns.
     */
    static final long WAIT_MS = 20_000;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    /** Starts the stand-ins the host would provide; the start and every test run this first. */
    public static void host() throws Exception {
        AndroidKeyStoreProvider.install();
        HttpPatch.allow();
        StubServer.start();
    }

    public static AppDriver launch() throws Exception {
        host();
        // setup() takes the activity through create, start and resume before the first settle.
        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup());
        driver.settle();
        return driver;
    }

    /** Launches and signs in a new or known user through the login page and the stand-in approval. */
    public static AppDriver signIn(String email) throws Exception {
        AppDriver driver = launch();
        driver.login(email);
        return driver;
    }

    public void login(String email) throws Exception {
        waitFor("Lanjutkan dengan Google");
        click("Lanjutkan dengan Google");
        waitFor("Periksa login");
        // The backend approves the login request named in the browser intent for this e-mail. The
        // app then finds the approval when Periksa login is pressed.
        AuthRoutes.approve(loginRequestId(), email, null);
        click("Periksa login");
        waitFor("Dasbor");
    }

    /** The request id of the browser intent that the login start opened. */
    public String loginRequestId() {
        // Takes the next activity the app started, which must be the browser view of the login URL
        // carrying the request parameter.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || intent.getData() == null) throw new AssertionError("no browser intent: " + screen());
        return intent.getData().getQueryParameter("request");
    }

    /**
     * Runs the main looper and waits for the activity's executor until both are idle. An activity
     * that the app recreated itself (theme, language) is taken up from the controller.
     */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The activity's executor must be a ThreadPoolExecutor, or this cast fails. Its active
        // count and queue are what settle watches.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) activity.executor;
        int quiet = 0;
        // Three idle polls in a row are needed, and any busy poll resets the count. For example,
        // busy, idle, idle, busy, idle, idle, idle returns after the seventh poll. This catches
        // work that the main thread queues again after a background task ends.
        while (System.currentTimeMillis() < deadline && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            pause(busy ? 10 : 2);
        }
    }

    /** Lets delayed main-thread work due within the given time run (e.g. the 5 s login poll). */
    public void advance(Duration time) {
        // idleFor moves the looper clock forward, so posted delayed work runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    public View waitFor(String text) {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // Polls every 10 ms. A missing text fails after WAIT_MS, and the message lists everything
        // on screen.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            View found = find(text);
            if (found != null) return found;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("\"" + text + "\" not shown in " + screen());
            pause(10);
        }
    }

    public boolean shows(String text) {
        // Settling first means false reports a text that is still absent after pending work has
        // run, not one that is merely late.
        settle();
        return find(text) != null;
    }

    public void click(String text) {
        View view = waitFor(text);
        // Clicking a disabled view would do nothing, so it fails loudly instead.
        if (!view.isEnabled()) throw new AssertionError("\"" + text + "\" is disabled");
        view.performClick();
        settle();
    }

    /** Opens a route from the app's menu. */
    public void menu(String item) {
        click("Menu");
        click(item);
    }

    /** Sets a form field of the top dialog by its label: text, option label, or true/false for a check. */
    public AppDriver fill(String label, String value) {
        View labelView = waitFor(label);
        // A check box is its own label. Boolean.parseBoolean makes only "true", in any case, check
        // it.
        if (labelView instanceof CheckBox check) {
            check.setChecked(Boolean.parseBoolean(value));
            return this;
        }
        ViewGroup parent = (ViewGroup) labelView.getParent();
        // Other fields must be the sibling right after their label in the same parent. Forms laid
        // out otherwise will not be found.
        View field = parent.getChildAt(parent.indexOfChild(labelView) + 1);
        if (field instanceof Spinner spinner) {
            // Options match when their String.valueOf text equals the value exactly. With no
            // match, the fill fails instead of leaving the old selection.
            for (int i = 0; i < spinner.getCount(); i++)
                if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) {
                    spinner.setSelection(i);
                    return this;
                }
            throw new AssertionError("no option \"" + value + "\" for " + label);
        }
        ((EditText) field).setText(value);
        return this;
    }

    /** Presses the top dialog's positive button (Simpan, Lanjutkan…). */
    public void submit() {
        Dialog dialog = topDialog();
        // Only framework AlertDialogs have a positive button to press here. Any other top dialog
        // counts as no dialog.
        if (!(dialog instanceof android.app.AlertDialog alert)) throw new AssertionError("no dialog: " + screen());
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Clicks the button that opens the host's save dialog, answers it with a document the content
     * resolver accepts, and returns the bytes the app wrote there.
     */
    public byte[] saveDocument(String button) {
        click(button);
        // The save dialog request is answered with a document URI built from the suggested file
        // name, encoded so spaces and slashes stay in one path segment.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) throw new AssertionError("no save dialog: " + intent);
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/"
                + Uri.encode(intent.getStringExtra(Intent.EXTRA_TITLE)));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering the stream makes whatever the app writes to that URI land in written.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(document));
        settle();
        // The success toast must follow. Otherwise the returned bytes could be from a failed or
        // partial write.
        if (!"Berkas berhasil disimpan.".equals(lastToast())) throw new AssertionError("not saved: " + lastToast());
        return written.toByteArray();
    }

    /** Clicks the button that opens the host's document picker and answers it with the given bytes. */
    public void pickDocument(String button, byte[] content) {
        click(button);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) throw new AssertionError("no picker: " + intent);
        // The picker is always answered with this one fixed URI, whose input stream yields the
        // given bytes.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/picked");
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(document));
        settle();
    }

    public String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest toast of the run. If the last action showed none, this is an older
        // toast.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Recreates the activity as a configuration change does, keeping the saved state. */
    public void recreate() {
        // The controller keeps the saved instance state across the recreation, and settle then
        // takes up the new activity.
        controller.recreate();
        settle();
    }

    /** Destroys this activity and starts a new one, as a process restart does. */
    public AppDriver restart() throws Exception {
        // The old activity is torn down and a fresh driver is returned. Callers must use the
        // returned driver, as the tests do with user = user.restart().
        controller.pause().stop().destroy();
        return launch();
    }

    public void back() {
        activity.onBackPressed();
        settle();
    }

    public Dialog topDialog() {
        // getShownDialogs also keeps dialogs that were dismissed, so only those still showing
        // count. The last one shown is taken as the top.
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(dialog);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Every visible text and button of the activity, then of each showing dialog, in order. */
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) collect(root, texts);
        return texts;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // The activity's window comes first, so screen() lists dialog texts after the page behind
        // them.
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews, which include buttons and filled EditTexts, give their text. Image buttons
        // give their content description.
        if (view instanceof TextView text && text.getText().length() > 0) texts.add(text.getText().toString());
        else if (view instanceof android.widget.ImageButton && view.getContentDescription() != null)
            texts.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }

    /** The top-most visible view whose text or content description is exactly the given text. */
    public View find(String text) {
        List<View> roots = roots();
        // Searching from the last root lets a showing dialog win over the same text on the page
        // behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A TextView matches only by its text, never by its description. Other views match by
        // content description.
        if (view instanceof TextView item && text.equals(item.getText().toString())) return view;
        if (!(view instanceof TextView) && view.getContentDescription() != null
                && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            // Restores the interrupt flag that sleep cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
