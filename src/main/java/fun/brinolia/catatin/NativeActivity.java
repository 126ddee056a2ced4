/*
 * Hosts every native screen of the app in one activity: it builds a shell of header, subscription
 * banner, content frame and floating menu button, then swaps the content frame as routes change.
 * Session, access, subscription and finance mode load through refreshAccess before any route
 * renders, and a device login flow sends a hashed verifier and polls until the server reports
 * completion. Background calls run on a four-thread executor and return to the main thread through
 * the handler. A generation counter, raised on each page change, lets late results for a page that
 * is gone be dropped. File picking and saving each keep one pending request, which
 * onActivityResult resolves.
 */
package fun.brinolia.catatin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeActivity extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell a picked file from a save target.
	 */
	private static final int PICK_FILE = 6001;
	private static final int SAVE_FILE = 6002;
	/**
	 * Runs on an executor thread inside work(); its result goes to a Result on the main thread,
	 * and anything it throws goes to error().
	 */
	public interface Work {
		JSONObject call() throws Exception;
	}

	/**
	 * Invoked on the main thread; an exception thrown here is caught by the caller and shown
	 * through error().
	 */
	public interface Result {
		void accept(JSONObject value) throws Exception;
	}

	/**
	 * Called from the Save button of edit(); close dismisses the dialog, and the Save button stays
	 * disabled while a write started here is in flight.
	 */
	public interface FormSubmit {
		void accept(JSONObject values, Runnable close) throws Exception;
	}

	/**
	 * From the picker path the content is already bounded by the requested limit and the name
	 * passed is always "upload".
	 */
	public interface FileResult {
		void accept(byte[] content, String type, String name) throws Exception;
	}

	public NativeUi ui;
	NativeChat chat;
	NativeVoice voice;
	NativeReceipt receipt;
	private FinanceScreens finance;
	private AccountScreens account;
	public ApiClient api;
	public boolean pro;
	public boolean admin;
	public boolean canWrite;
	/**
	 * Raised by page, customPage and logout; work, request and file reads capture it at start and
	 * drop their callback if it changed. Example: a GET started at generation 5 whose user opens
	 * another page (generation 6) never calls back.
	 */
	public int generation;
	/**
	 * Last route shown; saved in onSaveInstanceState and restored in onCreate, defaulting to the
	 * dashboard.
	 */
	private String route = "dashboard";
	/**
	 * An empty object means signed out; every check reads optString("id") and treats an empty id
	 * that way.
	 */
	public JSONObject user = new JSONObject();
	public JSONObject access = new JSONObject();
	private FrameLayout root;
	private FrameLayout content;
	private TextView banner;
	private Dialog menuDialog;
	private LinearLayout shell;
	private ImageView backdrop;
	private Button menu;
	/**
	 * True between onResume and onStop; exchangeLogin does nothing while it is false, which pauses
	 * the polling chain.
	 */
	private boolean active;
	/**
	 * Server reply from the login start plus the locally added verifier; kept across recreation as
	 * JSON in the saved state.
	 */
	private JSONObject pendingLogin;
	/**
	 * Most recent edit dialog; unlockEdit re-enables its Save button once a write settles.
	 */
	private AlertDialog editDialog;
	/**
	 * Four worker threads shared by reads, writes, login polling and file I/O; shut down in
	 * onDestroy.
	 */
	final ExecutorService executor = Executors.newFixedThreadPool(4);
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Prevents overlapping exchange calls and blocks startLogin while one is running.
	 */
	private boolean exchangeBusy;
	/**
	 * Set while a non-GET request is in flight; only one write may run at a time.
	 */
	private boolean writeActive;
	/**
	 * True after customPage; it hides the menu while the keyboard is shown and lets
	 * setChatComposerHeight move the menu.
	 */
	private boolean chatLayout;
	/**
	 * The pick callback wrapped with its size check; null means no picker is open.
	 */
	private FileResult pendingFile;
	private byte[] pendingExport;
	private int fileLimit;
	/**
	 * Generation and user id at pick time, so a result arriving for another page or another
	 * account is discarded.
	 */
	private int fileGeneration;
	private String fileOwner = "";
	/**
	 * Light or dark state the activity was created with, compared in onConfigurationChanged.
	 */
	private boolean renderedLightTheme;
	@Override
	protected void attachBaseContext(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("native_preferences", MODE_PRIVATE);
		String language = preferences.getString("language", "id");
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		// Any stored value other than "en" falls back to "id"; the locale is applied before super
		// so every resource loads in that language.
		configuration.setLocale(new Locale("en".equals(language) ? "en" : "id"));
		super.attachBaseContext(context.createConfigurationContext(configuration));
	}

	@Override
	public void onCreate(Bundle state) {
		// The theme has to be set before super.onCreate so the window is created with it.
		setTheme(NativeUi.isLight(this) ? R.style.Theme_CatatIn_Light : R.style.Theme_CatatIn);
		super.onCreate(state);
		renderedLightTheme = NativeUi.isLight(this);
		ui = new NativeUi(this);
		api = createApiClient();
		// On API 27 and above, a light theme also gets dark navigation bar icons so they stay
		// visible on the light background.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1 && NativeUi.isLight(this))
			getWindow().getDecorView().setSystemUiVisibility(
					getWindow().getDecorView().getSystemUiVisibility() | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		finance = new FinanceScreens(this);
		account = new AccountScreens(this);
		chat = new NativeChat(this);
		voice = new NativeVoice(this);
		receipt = new NativeReceipt(this);
		// On API 30 and above the window draws edge to edge, and the insets listener in
		// createShell pads the root instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
		createShell();
		// On API 33 and above, back gestures reach back() through the dispatcher; older versions
		// go through onBackPressed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
		if (state != null) {
			route = state.getString("route", "dashboard");
			String json = state.getString("pendingLogin");
			// Malformed saved JSON is dropped silently, leaving no pending login.
			if (json != null)
				try {
					pendingLogin = new JSONObject(json);
				} catch (JSONException ignored) {
				}
		}
		// Loading page shown until refreshAccess finishes; the menu stays hidden because no user
		// is known yet, and the retry button repeats the same refresh if it failed.
		LinearLayout boot = page("Catat.in", "Memuat akun dan catatan…");
		menu.setVisibility(android.view.View.GONE);
		ui.button(boot, "Coba lagi", () -> refreshAccess(() -> navigate(route)));
		refreshAccess(() -> navigate(route));
	}

	protected ApiClient createApiClient() {
		return new ApiClient(this);
	}

	private boolean keyboardVisible;

	/**
	 * Builds the view tree: the root frame holds a vertical shell (header, notice bar, content
	 * with weight 1) and overlays the floating menu button at bottom-end.
	 */
	private void createShell() {
		root = new FrameLayout(this);
		root.setBackgroundColor(NativeUi.BG);
		shell = new LinearLayout(this);
		shell.setOrientation(LinearLayout.VERTICAL);
		root.addView(shell, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Pads the root by system bars, cutout and keyboard insets so the content shrinks above
		// the keyboard; returning CONSUMED stops children from applying the same insets again.
		// Menu visibility is only touched once a user is signed in.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((view, insetsValue) -> {
			android.graphics.Insets i = insetsValue.getInsets(android.view.WindowInsets.Type.systemBars()
					| android.view.WindowInsets.Type.displayCutout() | android.view.WindowInsets.Type.ime());
			root.setPadding(i.left, i.top, i.right, i.bottom);
			keyboardVisible = insetsValue.isVisible(android.view.WindowInsets.Type.ime());
			if (menu != null && !user.optString("id").isEmpty())
				menu.setVisibility(keyboardVisible && chatLayout ? android.view.View.GONE : android.view.View.VISIBLE);
			return android.view.WindowInsets.CONSUMED;
		});
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
		ImageView mark = new ImageView(this);
		mark.setImageDrawable(ui.iconDrawable("bot", NativeUi.MINT));
		mark.setScaleType(ImageView.ScaleType.CENTER);
		mark.setBackground(ui.background(0, 12));
		header.addView(mark, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)));
		mark.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		TextView brand = new TextView(this);
		brand.setText("Catat.in");
		brand.setTextSize(24);
		brand.setTypeface(ui.displayTypeface());
		brand.setTextColor(NativeUi.TEXT);
		brand.setIncludeFontPadding(false);
		LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		brandParams.leftMargin = ui.dp(10);
		header.addView(brand, brandParams);
		shell.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(56)));
		LinearLayout notice = new LinearLayout(this);
		notice.setGravity(Gravity.CENTER_VERTICAL);
		notice.setPadding(ui.dp(16), 0, ui.dp(16), 0);
		// Keeps the RGB of SURFACE and sets alpha to 0xcc, that is 204/255, about 80 percent
		// opaque.
		notice.setBackgroundColor((NativeUi.SURFACE & 0x00ffffff) | 0xcc000000);
		notice.setMinimumHeight(ui.dp(40));
		ImageView clock = new ImageView(this);
		clock.setImageDrawable(ui.iconDrawable("clock", NativeUi.MUTED));
		notice.addView(clock, new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)));
		clock.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		banner = new TextView(this);
		banner.setTypeface(ui.bodyTypeface());
		banner.setTextColor(NativeUi.TEXT);
		banner.setTextSize(12);
		banner.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
		notice.addView(banner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button subscribe = ui.textButton(notice, "Langganan", () -> navigate("subscription"));
		subscribe.setTextColor(NativeUi.MINT);
		subscribe.setContentDescription(t("Langganan"));
		shell.addView(notice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		banner.setOnClickListener(view -> navigate("subscription"));
		content = new FrameLayout(this);
		// Zero height with weight 1 makes the content frame take all space left after the header
		// and notice bar.
		shell.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		menu = new Button(this);
		menu.setText("Menu");
		menu.setAllCaps(false);
		menu.setTypeface(ui.bodyTypeface());
		menu.setTextSize(14);
		menu.setTextColor(NativeUi.BG);
		menu.setBackground(ui.interactiveBackground(NativeUi.MINT, 28));
		menu.setElevation(ui.dp(3));
		menu.setMinHeight(ui.dp(48));
		menu.setMinimumHeight(ui.dp(48));
		menu.setMinWidth(0);
		menu.setMinimumWidth(0);
		menu.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
		menu.setCompoundDrawables(ui.iconDrawable("menu", NativeUi.BG), null, null, null);
		menu.setCompoundDrawablePadding(ui.dp(8));
		menu.setContentDescription(t("Buka menu navigasi"));
		// Bottom-end with 16dp margins; setChatComposerHeight later raises bottomMargin and
		// resetMenuPosition restores it.
		FrameLayout.LayoutParams fab = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ui.dp(48), Gravity.BOTTOM | Gravity.END);
		fab.setMargins(0, 0, ui.dp(16), ui.dp(16));
		root.addView(menu, fab);
		menu.setOnClickListener(view -> showMenu());
		setContentView(root);
		// Forces one insets pass so padding is applied before the first real inset change.
		root.requestApplyInsets();
	}

	/**
	 * Clears the content frame and starts a scrolling column with a large heading. Each call
	 * raises generation, so callbacks still pending for the previous page are dropped.
	 */
	public LinearLayout page(String title, String description) {
		chatLayout = false;
		hideKeyboard();
		resetMenuPosition();
		generation++;
		content.removeAllViews();
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		// The 100dp bottom padding exceeds the 64dp that the 48dp menu button and its 16dp margin
		// occupy, so the last item can scroll above the button.
		page.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(100));
		scroll.addView(page);
		content.addView(scroll);
		TextView heading = ui.heading(page, title);
		heading.setTextSize(32);
		heading.setPadding(0, ui.dp(12), 0, ui.dp(4));
		// A null or blank description adds no muted line.
		if (description != null && !description.trim().isEmpty()) ui.muted(page, description);
		return page;
	}

	/**
	 * Lifts the menu above the chat composer; ignored outside the chat layout. Negative heights
	 * count as 0. Example: a 120px composer with dp(8) = 24px gives a 144px margin. Layout params
	 * are reassigned only when the margin changes.
	 */
	public void setChatComposerHeight(int composerHeight) {
		if (!chatLayout || menu == null) return;
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) menu.getLayoutParams();
		int margin = Math.max(0, composerHeight) + ui.dp(8);
		if (params.bottomMargin != margin) {
			params.bottomMargin = margin;
			menu.setLayoutParams(params);
		}
	}

	private void hideKeyboard() {
		android.view.View focused = getCurrentFocus();
		if (focused != null) {
			android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			// Clearing focus as well keeps a focused field on the old page from reopening the
			// keyboard.
			focused.clearFocus();
		}
	}

	/**
	 * Restores the default 16dp margin after the chat layout moved the button, and shows it only
	 * when signed in.
	 */
	private void resetMenuPosition() {
		if (menu == null) return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.getLayoutParams();
		params.bottomMargin = ui.dp(16);
		menu.setLayoutParams(params);
		if (!user.optString("id").isEmpty())
			menu.setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Hands out the bare content frame without a scroll view; like page it raises generation, but
	 * it neither hides the keyboard nor resets the menu position.
	 */
	FrameLayout customPage() {
		chatLayout = true;
		generation++;
		content.removeAllViews();
		return content;
	}

	public void navigate(String next) {
		// Signed-out users always get the login page, whatever route was asked for.
		if (user.optString("id").isEmpty()) {
			loginPage();
			return;
		}
		if (menuDialog != null) menuDialog.dismiss();
		// Without Pro, accounts falls back to the dashboard with a toast; a non-admin asking for
		// admin stays on the current page.
		if ("accounts".equals(next) && !pro) {
			message("Rekening tersedia di mode Pro.");
			next = "dashboard";
		}
		if ("admin".equals(next) && !admin) {
			message("Akses admin diperlukan.");
			return;
		}
		hideKeyboard();
		route = next;
		resetMenuPosition();
		// An unknown route renders the dashboard, while route still stores the name passed in.
		switch (next) {
			case "transactions" -> finance.transactions();
			case "accounts" -> finance.accounts();
			case "reports" -> finance.reports();
			case "chat" -> chat.show();
			case "profile" -> account.profile();
			case "subscription" -> account.subscription();
			case "admin" -> account.admin();
			default -> finance.dashboard();
		}
		// Runs after the screen is built, because chat screens set chatLayout through customPage.
		menu.setVisibility(keyboardVisible && chatLayout ? android.view.View.GONE : android.view.View.VISIBLE);
	}

	/**
	 * Four GETs run in sequence on one worker: session, then access, then subscription and finance
	 * mode, which a suspended account skips. The main-thread step applies the result and calls
	 * done only for an active, signed-in account.
	 */
	public void refreshAccess(Runnable done) {
		work(() -> {
			JSONObject session = api.request("GET", "/auth/api/get-session", null);
			// No user in the session returns a signedOut marker, which the main-thread step turns
			// into a full local sign-out.
			if (session.optJSONObject("user") == null) return ui.json("signedOut", true);
			JSONObject access = ui.data(api.request("GET", "/api/account/access", null));
			if (access.optBoolean("isSuspended"))
				return ui.json("user", session.getJSONObject("user"), "access", access);
			return ui.json("user", session.getJSONObject("user"), "access", access,
					"subscription", ui.data(api.request("GET", "/api/subscription", null)),
					"mode", ui.data(api.request("GET", "/api/finance-mode", null)));
		}, data -> {
			if (data.optBoolean("signedOut")) {
				user = new JSONObject();
				chat.clear();
				voice.cancel();
				receipt.cancel();
				api.clearSession();
				loginPage();
				return;
			}
			JSONObject next = data.getJSONObject("user");
			// Switching to a different account clears chat, voice and receipt state left from the
			// previous user.
			if (!user.optString("id").isEmpty() && !user.optString("id").equals(next.optString("id"))) {
				chat.clear();
				voice.cancel();
				receipt.cancel();
			}
			user = next;
			access = data.getJSONObject("access");
			admin = access.optBoolean("isAdmin");
			if (access.optBoolean("isSuspended")) {
				LinearLayout suspensionPage = page("Akun ditangguhkan", "Hubungi pengelola untuk bantuan.");
				ui.button(suspensionPage, "Keluar", this::logout);
				menu.setVisibility(android.view.View.GONE);
				return;
			}
			pro = "pro".equals(data.getJSONObject("mode").optString("mode"));
			JSONObject subscription = data.getJSONObject("subscription");
			canWrite = subscription.optBoolean("canWrite");
			// Priority: lifetime, then trial with days left, then active, otherwise expired.
			// Example: status trial with daysRemaining 3 shows the trial text with 3 days.
			banner.setText(t(subscription.optBoolean("isLifetime") ? "Premium lifetime"
					: "trial".equals(subscription.optString("status"))
							? "Uji coba: sisa " + subscription.optInt("daysRemaining") + " hari"
							: "active".equals(subscription.optString("status")) ? "Langganan aktif"
									: "Langganan berakhir · Perpanjang"));
			done.run();
		});
	}

	// Writes run one at a time; results are dropped when the page changed meanwhile.
	public void request(String method, String path, JSONObject body, Result callback) {
		// GETs skip the write lock, so reads can overlap each other and a write.
		if ("GET".equals(method)) {
			work(() -> api.request(method, path, body), callback);
			return;
		}
		// A second write while one is pending is refused with a toast, not queued.
		if (writeActive) {
			message("Permintaan sebelumnya masih diproses.");
			return;
		}
		writeActive = true;
		int requestGeneration = generation;
		executor.execute(() -> {
			try {
				JSONObject value = api.request(method, path, body);
				handler.post(() -> {
					writeActive = false;
					unlockEdit();
					// On success the Save button is re-enabled even if the page changed, but the
					// callback runs only for the same generation.
					if (!isDestroyed() && requestGeneration == generation) try {
						callback.accept(value);
					} catch (Exception error) {
						error(error);
					}
				});
			} catch (Exception error) {
				handler.post(() -> {
					writeActive = false;
					// A failure arriving after the page changed is dropped entirely, without
					// re-enabling Save.
					if (isDestroyed() || requestGeneration != generation) return;
					// A status below 500 is a definite rejection, so Save is re-enabled and the
					// server message shown; 5xx and transport errors leave the outcome unknown, so
					// Save stays disabled and the message tells the user to reload first.
					if (error instanceof ApiClient.ApiException apiError && apiError.status < 500) {
						unlockEdit();
						error(error);
					} else {
						error(new IOException("Hasil permintaan belum dapat dipastikan. Tutup formulir dan muat ulang data sebelum mencoba lagi.", error));
					}
				});
			}
		});
	}

	private void unlockEdit() {
		if (editDialog != null && editDialog.isShowing()) editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	/**
	 * Same generation and destroy checks as request, but with no lock and no dialog handling; both
	 * success and failure are dropped once the page changes.
	 */
	public void work(Work task, Result callback) {
		int requestGeneration = generation;
		executor.execute(() -> {
			try {
				JSONObject value = task.call();
				handler.post(() -> {
					if (!isDestroyed() && requestGeneration == generation) try {
						callback.accept(value);
					} catch (Exception error) {
						error(error);
					}
				});
			} catch (Exception error) {
				handler.post(() -> {
					if (!isDestroyed() && requestGeneration == generation) error(error);
				});
			}
		});
	}

	public void error(Throwable error) {
		// A 401 signs out locally, clears the pending file and export, and shows login instead of
		// a dialog.
		if (error instanceof ApiClient.ApiException apiError && apiError.status == java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
			api.clearSession();
			user = new JSONObject();
			chat.clear();
			voice.cancel();
			receipt.cancel();
			pendingFile = null;
			pendingExport = null;
			loginPage();
			return;
		}
		String value = error.getMessage();
		// Blank messages are replaced by a generic retry text before translation.
		if (value == null || value.trim().isEmpty())
			value = "Terjadi kesalahan. Silakan coba lagi.";
		new AlertDialog.Builder(this).setTitle(t("Belum berhasil")).setMessage(t(value))
				.setPositiveButton(t("Tutup"), null).show();
	}
	public String t(String value) {
		return NativeStrings.t(this, value);
	}

	public void message(String value) {
		Toast.makeText(this, t(value), Toast.LENGTH_LONG).show();
	}

	/**
	 * The action runs only on the positive button; cancelling does nothing.
	 */
	public void confirm(String title, String detail, Runnable action) {
		new AlertDialog.Builder(this).setTitle(t(title)).setMessage(t(detail))
				.setNegativeButton(t("Batal"), null).setPositiveButton(t("Lanjutkan"), (dialog, value) -> action.run())
				.show();
	}

	public void edit(String title, NativeUi.Form form, FormSubmit submit) {
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form.view);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t(title)).setView(scroll)
				.setNegativeButton(t("Batal"), null).setPositiveButton(t("Simpan"), null).create();
		editDialog = dialog;
		// Setting the listener in onShow replaces the default auto-dismiss, so the dialog stays
		// open until submit calls close.
		dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			try {
				// Values are read before Save is disabled, so a validation exception only needs
				// the catch to re-enable it.
				JSONObject values = form.values();
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				submit.accept(values, dialog::dismiss);
				// If submit started no write, for example a local-only change, Save is re-enabled
				// at once; otherwise request re-enables it when the write settles.
				if (!writeActive) unlockEdit();
			} catch (Exception error) {
				unlockEdit();
				error(error);
			}
		}));
		dialog.show();
	}

	private void showMenu() {
		// Pressing Menu while the panel is open closes it.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
			return;
		}
		menuDialog = new Dialog(this);
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(16));
		// Panel colour is SURFACE with alpha 0xe6, 230/255, about 90 percent opaque.
		panel.setBackground(ui.background((NativeUi.SURFACE & 0x00ffffff) | 0xe6000000, 24));
		ScrollView menuScroll = new ScrollView(this);
		menuScroll.addView(panel);
		LinearLayout header = ui.row(panel);
		header.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = ui.text(header, "Menu");
		title.setTypeface(ui.bodyTypeface(), android.graphics.Typeface.BOLD);
		title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ui.iconButton(header, "close", "Tutup menu", () -> menuDialog.dismiss());
		String[][] items = { { "dashboard", "Dasbor" }, { "transactions", "Aktivitas" }, { "chat", "Asisten" },
				{ "accounts", "Rekening" }, { "reports", "Laporan" }, { "profile", "Profil" },
				{ "subscription", "Langganan" }, { "admin", "Admin" } };
		LinearLayout menuRow = null;
		int visible = 0;
		for (String[] item : items) {
			// Same filter as navigate: accounts needs Pro and admin needs the admin flag.
			if (item[0].equals("accounts") && !pro || item[0].equals("admin") && !admin) continue;
			// A new row starts at every even count, giving two buttons per row. Example: without
			// Pro or admin, 6 items fill 3 rows.
			if (visible++ % 2 == 0) menuRow = ui.row(panel);
			boolean selected = route.equals(item[0]);
			Button button = ui.button(menuRow, item[1], () -> navigate(item[0]));
			button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			button.setTextColor(selected ? NativeUi.MINT : NativeUi.TEXT);
			button.setCompoundDrawables(ui.iconDrawable("chat".equals(item[0]) ? "bot" : item[0],
					selected ? NativeUi.MINT : NativeUi.MUTED), null, null, null);
			button.setCompoundDrawablePadding(ui.dp(10));
			// The selected item gets a MINT tint at alpha 0x18, 24/255, under 10 percent.
			button.setBackground(selected ? ui.interactiveBackground(NativeUi.MINT & 0x00ffffff | 0x18000000, 8)
					: ui.ghostBackground(8));
			button.setSelected(selected);
		}
		Button logout = ui.button(panel, "Keluar", () -> {
			menuDialog.dismiss();
			confirm("Keluar dari akun?", "Anda dapat masuk kembali dengan Google.", this::logout);
		});
		logout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		logout.setCompoundDrawables(ui.iconDrawable("logout", NativeUi.MUTED), null, null, null);
		logout.setCompoundDrawablePadding(ui.dp(10));
		logout.setTextColor(NativeUi.MUTED);
		menuDialog.setContentView(menuScroll);
		Window window = menuDialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
			window.setGravity(Gravity.BOTTOM | Gravity.END);
			// Width is the screen width minus 32dp, capped at 380dp.
			window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - ui.dp(32), ui.dp(380)), WindowManager.LayoutParams.WRAP_CONTENT);
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.x = ui.dp(16);
			attributes.y = ui.dp(86);
			attributes.dimAmount = 0.28f;
			window.setAttributes(attributes);
		}
		// Blur the shell behind the menu; older devices get a downscaled snapshot instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
			shell.setRenderEffect(android.graphics.RenderEffect.createBlurEffect(12, 12, android.graphics.Shader.TileMode.CLAMP));
		else if (shell.getWidth() > 0 && shell.getHeight() > 0) {
			// Older devices draw the shell into a bitmap 1/20 of its size and stretch it back with
			// FIT_XY, which blurs by upscaling. Example: a 1080×2000 shell gives a 54×100 bitmap;
			// Math.max keeps each side at least 1 pixel.
			android.graphics.Bitmap screenshot = android.graphics.Bitmap.createBitmap(Math.max(1, shell.getWidth() / 20),
					Math.max(1, shell.getHeight() / 20), android.graphics.Bitmap.Config.ARGB_8888);
			android.graphics.Canvas canvas = new android.graphics.Canvas(screenshot);
			canvas.scale((float) screenshot.getWidth() / shell.getWidth(), (float) screenshot.getHeight() / shell.getHeight());
			shell.draw(canvas);
			backdrop = new ImageView(this);
			backdrop.setImageBitmap(screenshot);
			backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
			root.addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// Dismissal by any path removes the blur or snapshot and returns focus to the Menu button.
		menuDialog.setOnDismissListener(value -> {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) shell.setRenderEffect(null);
			if (backdrop != null) {
				root.removeView(backdrop);
				backdrop = null;
			}
			menu.requestFocus();
		});
		menuDialog.show();
		if (window != null) {
			int panelWidth = Math.min(getResources().getDisplayMetrics().widthPixels - ui.dp(32), ui.dp(380));
			// After show, the content is measured at the panel width so the window wraps it,
			// capped at the root height minus 180dp but never below 180dp; taller menus scroll.
			int maxPanelHeight = Math.max(ui.dp(180), root.getHeight() - ui.dp(180));
			menuScroll.measure(android.view.View.MeasureSpec.makeMeasureSpec(panelWidth, android.view.View.MeasureSpec.EXACTLY),
					android.view.View.MeasureSpec.makeMeasureSpec(maxPanelHeight, android.view.View.MeasureSpec.AT_MOST));
			window.setLayout(panelWidth, Math.min(menuScroll.getMeasuredHeight(), maxPanelHeight));
		}
	}

	private void loginPage() {
		menu.setVisibility(android.view.View.GONE);
		banner.setText(t("Catat.in untuk Android · 2.0.1"));
		LinearLayout page = page("Selamat datang kembali", "Masuk dengan Google untuk membuka catatan keuangan Anda.");
		// With a pending login the page shows the pairing code plus reopen and manual check
		// buttons, and the start button becomes a new-login action.
		if (pendingLogin != null) {
			ui.text(page, "Kode pencocokan: " + pendingLogin.optString("pairingCode"));
			ui.muted(page, "Cocokkan kode ini di browser, lalu setujui masuk ke aplikasi.");
			ui.button(page, "Buka Google lagi", () -> openExternal("https://ledger-app.example/android-login?request="
					+ pendingLogin.optString("requestId")));
			ui.button(page, "Periksa login", this::exchangeLogin);
		}
		ui.button(page, pendingLogin == null ? "Lanjutkan dengan Google" : "Mulai login baru", this::startLogin);
		ui.muted(page, "Data tersimpan di akun yang sama. Saat berpindah dari APK lama, Anda perlu masuk sekali lagi.");
	}

	private void startLogin() {
		// A new login is refused while an exchange or any write is running.
		if (exchangeBusy || writeActive) {
			message("Login sedang diproses. Tunggu sebentar.");
			return;
		}
		try {
			pendingLogin = null;
			api.clearSession();
			// The random verifier stays on the device; only its SHA-256 challenge is sent.
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			// 32 random bytes become a 64-character hex verifier; the challenge hashes the UTF-8
			// bytes of that hex text, not the raw bytes.
			String verifier = hex(bytes);
			String challenge = hex(MessageDigest.getInstance("SHA-256")
					.digest(verifier.getBytes(StandardCharsets.UTF_8)));
			// Sent as POST, so it takes the write lock and the callback is dropped if the page
			// changed; the verifier is attached only to the local copy of the reply.
			request("POST", "/auth/api/android/start", ui.json("challenge", challenge), started -> {
				started.put("verifier", verifier);
				pendingLogin = started;
				loginPage();
				openExternal("https://ledger-app.example/android-login?request=" + started.optString("requestId"));
			});
		} catch (Exception error) {
			error(error);
		}
	}

	private static String hex(byte[] value) {
		StringBuilder output = new StringBuilder();
		// Masking with 255 avoids sign extension, so byte -1 becomes "ff", and Locale.ROOT keeps
		// the digits ASCII.
		for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 255));
		return output.toString();
	}

	/**
	 * Called on resume, on a new intent, from the manual check button, and by itself every 5
	 * seconds until complete. It returns early when inactive, with no pending login, or while a
	 * call is in flight.
	 */
	private void exchangeLogin() {
		if (!active || pendingLogin == null || exchangeBusy) return;
		// Compares the device clock with expiresAt in milliseconds; a missing expiresAt reads as 0
		// and counts as expired at once.
		if (System.currentTimeMillis() > pendingLogin.optLong("expiresAt")) {
			pendingLogin = null;
			loginPage();
			message("Login kedaluwarsa. Silakan mulai lagi.");
			return;
		}
		// Captured so a reply is ignored if a newer login replaced the pending one meanwhile.
		JSONObject pending = pendingLogin;
		exchangeBusy = true;
		executor.execute(() -> {
			try {
				JSONObject result = api.request("POST", "/auth/api/android/exchange",
						ui.json("requestId", pending.optString("requestId"), "verifier", pending.optString("verifier")));
				handler.post(() -> {
					exchangeBusy = false;
					if (isDestroyed() || pendingLogin != pending) return;
					if ("complete".equals(result.optString("status"))) {
						pendingLogin = null;
						refreshAccess(() -> navigate("dashboard"));
					} else handler.postDelayed(this::exchangeLogin, 5000);
				});
			} catch (Exception error) {
				handler.post(() -> {
					exchangeBusy = false;
					if (!active || pendingLogin != pending) return;
					// Any failure abandons the pending login and returns to a fresh login page
					// with the error.
					pendingLogin = null;
					loginPage();
					error(error);
				});
			}
		});
	}

	public void logout() {
		// Raising generation drops every callback still pending before the local state is cleared.
		generation++;
		pendingLogin = null;
		pendingFile = null;
		pendingExport = null;
		voice.cancel();
		receipt.cancel();
		chat.clear();
		user = new JSONObject();
		admin = pro = canWrite = false;
		menu.setVisibility(android.view.View.GONE);
		content.removeAllViews();
		try {
			// Server sign-out runs in the background; if creating or submitting the task throws,
			// the session is cleared locally instead.
			executor.execute(api.signOutTask());
		} catch (Exception ignored) {
			api.clearSession();
		}
		loginPage();
	}

	public void openExternal(String url) {
		try {
			Uri uri = Uri.parse(url);
			// Only https links with a host and no user info are opened; anything else, or a
			// missing browser, reaches error().
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
					|| uri.getUserInfo() != null) throw new IllegalArgumentException("Tautan harus menggunakan HTTPS.");
			startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (Exception error) {
			error(error);
		}
	}

	public void changeFinanceMode() {
		account.changeFinanceMode();
	}

	public void prefillChat(String text) {
		navigate("chat");
		chat.setDraft(text);
	}

	/**
	 * Overload that stores a theme name and recreates, so onCreate reads it again; distinct from
	 * Activity.setTheme(int).
	 */
	public void setTheme(String theme) {
		getSharedPreferences("native_preferences", MODE_PRIVATE).edit().putString("theme", theme).apply();
		recreate();
	}

	public void setLanguage(String language) {
		// Recreation reruns attachBaseContext, which applies the stored language.
		getSharedPreferences("native_preferences", MODE_PRIVATE).edit().putString("language", language).apply();
		recreate();
	}

	public String language() {
		return getSharedPreferences("native_preferences", MODE_PRIVATE).getString("language", "id");
	}

	public void readFile(String type, int limit, FileResult callback) {
		// Only one pick at a time; a second request gets a toast and no picker.
		if (pendingFile != null) {
			message("Selesaikan pemilihan berkas sebelumnya.");
			return;
		}
		// The size check is repeated in the wrapper, so the callback never sees more than limit
		// bytes.
		pendingFile = (content, mime, name) -> {
			if (content.length > limit) throw new IOException("Berkas terlalu besar.");
			callback.accept(content, mime, name);
		};
		fileLimit = limit;
		fileGeneration = generation;
		fileOwner = user.optString("id");
		try {
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type)
					.addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE);
		} catch (ActivityNotFoundException error) {
			pendingFile = null;
			error(new IOException("Pemilih berkas tidak tersedia di perangkat ini.", error));
		}
	}

	public void saveFile(String name, String type, byte[] content) {
		if (pendingExport != null) {
			message("Selesaikan penyimpanan sebelumnya.");
			return;
		}
		pendingExport = content;
		try {
			startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type)
					.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name), SAVE_FILE);
		} catch (ActivityNotFoundException error) {
			pendingExport = null;
			error(new IOException("Penyimpanan berkas tidak tersedia di perangkat ini.", error));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FILE) {
			// The slot is cleared before any check, so a cancelled or stale pick never blocks the
			// next request.
			FileResult callback = pendingFile;
			pendingFile = null;
			// Discarded when cancelled, empty, or when the page or signed-in user changed since
			// the pick started.
			if (resultCode != RESULT_OK || data == null || callback == null
					|| fileGeneration != generation || !fileOwner.equals(user.optString("id"))) return;
			Uri value = data.getData();
			if (value == null) return;
			int limit = fileLimit;
			int requestGeneration = fileGeneration;
			executor.execute(() -> {
				try {
					String type = getContentResolver().getType(value);
					// ApiClient.read gets the same limit; type lookup and reading happen on a
					// worker thread.
					byte[] content = ApiClient.read(getContentResolver().openInputStream(value), limit);
					handler.post(() -> {
						// Rechecked on the main thread because the page can change while the file
						// is read.
						if (requestGeneration != generation || isDestroyed()) return;
						try {
							// A null MIME type from the resolver becomes application/octet-stream.
							callback.accept(content, type == null ? "application/octet-stream" : type, "upload");
						} catch (Exception error) {
							error(error);
						}
					});
				} catch (Exception error) {
					handler.post(() -> error(error));
				}
			});
		} else if (requestCode == SAVE_FILE) {
			// The bytes are held only until this result; the slot is cleared whatever the outcome.
			byte[] content = pendingExport;
			pendingExport = null;
			if (resultCode != RESULT_OK || data == null || data.getData() == null || content == null) return;
			Uri value = data.getData();
			executor.execute(() -> {
				// try-with-resources closes the stream even when writing fails; a null stream is
				// reported as an unwritable location.
				try (OutputStream stream = getContentResolver().openOutputStream(value)) {
					if (stream == null) throw new IOException("Lokasi tidak dapat ditulis.");
					stream.write(content);
					handler.post(() -> message("Berkas berhasil disimpan."));
				} catch (Exception error) {
					handler.post(() -> error(error));
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		// Resumes login polling that stopped while the activity was inactive.
		exchangeLogin();
	}

	@Override
	protected void onStop() {
		active = false;
		// Voice capture is cancelled whenever the activity leaves the screen.
		voice.cancel();
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent; the exchange check then runs at
		// once.
		setIntent(intent);
		exchangeLogin();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Recreates only under the system theme setting and only when light or dark actually
		// flipped since creation.
		if ("system".equals(getSharedPreferences("native_preferences", MODE_PRIVATE).getString("theme", "system"))
				&& NativeUi.isLight(this) != renderedLightTheme) recreate();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putString("route", route);
		// The pending login, including its verifier, goes into the saved state so polling can
		// continue after recreation.
		if (pendingLogin != null) state.putString("pendingLogin", pendingLogin.toString());
		super.onSaveInstanceState(state);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Permission results go to voice, which matches the request code itself.
		voice.permissionResult(requestCode, results);
	}

	/**
	 * Order: close the menu, then return to the dashboard, then leave. A suspended account only
	 * leaves.
	 */
	private void back() {
		// Back while the menu is open only closes the menu.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
			return;
		}
		// Signed-out users and users already on the dashboard leave the activity.
		if (!route.equals("dashboard") && !user.optString("id").isEmpty() && !access.optBoolean("isSuspended")) navigate("dashboard");
		else finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	protected void onDestroy() {
		voice.cancel();
		receipt.cancel();
		api.cancel();
		// shutdownNow interrupts running workers, and removing handler messages drops queued
		// callbacks, including a pending 5-second login poll.
		executor.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
