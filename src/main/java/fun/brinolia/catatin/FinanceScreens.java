/*
 * Builds the finance dashboard and report pages by calling the backend through activity.request
 * and drawing the JSON it returns as cards, charts and rows. The filter fields from, to and
 * accountId are shared by both pages. query() turns them into URL parameters, and only the range
 * form changes them, after which the page's own refresh callback rebuilds it. activity.pro gates
 * income figures, account totals, per-account breakdowns and the account filter, so lite mode
 * shows expenses only. Exports are built in activity.work and written through activity.saveFile.
 */
package fun.brinolia.catatin;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FinanceScreens {
	final NativeActivity activity;
	final NativeUi ui;
	final FinanceAccounts accountScreens;
	final FinanceTransactions transactionScreens;
	/**
	 * The default range is 30 days counting today, because minusDays(29) plus today spans 30
	 * dates. If today is the 30th, from is the 1st.
	 */
	String from = LocalDate.now(FinanceValues.JAKARTA).minusDays(29).toString();
	String to = FinanceValues.today();
	/**
	 * An empty value means all accounts: query() then sends no accountId, and the dashboard total
	 * sums every account.
	 */
	String accountId = "";

	public FinanceScreens(NativeActivity activity) {
		this.activity = activity;
		this.ui = activity.ui;
		this.accountScreens = new FinanceAccounts(this);
		this.transactionScreens = new FinanceTransactions(this);
	}

	/**
	 * This method is passed as the refresh callback, so a reload or a filter change redraws the
	 * whole page. The account totals and recent activity come from nested requests, which are sent
	 * only after the stats response arrives.
	 */
	public void dashboard() {
		LinearLayout page = activity.page("Dasbor", "Keuanganmu dalam sekilas");
		modeControl(page);
		rangeControls(page, false, this::dashboard);
		TextView loading = ui.muted(page, "Memuat ringkasan…");
		activity.request("GET", "/api/transactions/stats" + query(), null, response -> {
			page.removeView(loading);
			JSONObject data = NativeUi.data(response);
			JSONObject summary = data.optJSONObject("summary");
			// Throwing here stops this callback before any summary, chart or activity section is
			// added.
			if (summary == null) throw new IllegalStateException("Ringkasan belum tersedia.");
			if (activity.pro) {
				// The card is added before the summary cards, so it stays first even though the
				// account request answers later. Its placeholder is swapped for real contents in
				// the inner callback.
				LinearLayout total = ui.card(page);
				TextView loadingAccounts = ui.muted(total, "Memuat ringkasan…");
				activity.request("GET", "/api/financial-accounts/", null, accountResponse -> {
					BigDecimal assets = BigDecimal.ZERO;
					BigDecimal debt = BigDecimal.ZERO;
					boolean otherCurrency = false;
					for (JSONObject account : objects(accountResponse.optJSONArray("data"))) {
						// With an account filter set, only the matching account is counted. With
						// no filter, every account is counted.
						if (!accountId.isEmpty() && !accountId.equals(account.optString("id"))) continue;
						// A missing currency counts as IDR. Other currencies are left out of both
						// sums, and the flag only triggers the note below.
						if (!"IDR".equals(account.optString("currency", "IDR"))) {
							otherCurrency = true;
							continue;
						}
						// A balance string that is not numeric makes the BigDecimal constructor
						// throw NumberFormatException.
						BigDecimal balance = new BigDecimal(account.optString("balance", "0"));
						// A card's negative balance is money owed, so -250000 adds 250000 to debt.
						// A positive card balance is clamped to zero and is not added to assets
						// either.
						if ("credit-card".equals(account.optString("type"))) debt = debt.add(balance.negate().max(BigDecimal.ZERO));
						else assets = assets.add(balance);
					}
					total.removeView(loadingAccounts);
					metricContents(total, "Total saldo", assets, NativeUi.TEXT, "Saldo rekening dan investasi");
					if (otherCurrency) ui.muted(total, "Total Rupiah saja. Saldo mata uang lain ditampilkan terpisah di Rekening.");
					// The debt block is drawn only when at least one IDR card in the filter is
					// overdrawn.
					if (debt.signum() != 0) {
						separator(total);
						ui.muted(total, "Utang kartu kredit").setTextSize(12);
						ui.text(total, ui.money(debt)).setTypeface(Typeface.create(ui.bodyTypeface(), Typeface.BOLD));
					}
				});
			}
			summary(page, summary);
			LinearLayout trendSection = section(page, "Tren pengeluaran");
			addChart(trendSection, data.optJSONArray("daily"));
			LinearLayout categorySection = section(page, "Rincian kategori pengeluaran");
			categories(categorySection, data.optJSONArray("categories"), false);
			ui.textButton(page, "Lihat laporan lengkap", this::reports).setTextColor(NativeUi.MINT);
			sectionHeading(page, "Aktivitas terbaru");
			// The five newest transactions by date are requested. Lite mode also asks the server
			// for expenses only.
			activity.request("GET", "/api/transactions/?limit=5&sort=date&order=desc" + (activity.pro ? "" : "&type=expense"), null, transactionResponse -> {
				JSONArray transactions = transactionResponse.optJSONArray("data");
				// The empty message is followed by the "Semua aktivitas" link, which is added in
				// both cases.
				if (transactions == null || transactions.length() == 0) ui.muted(page, "Belum ada transaksi.");
				for (JSONObject transaction : objects(transactions)) transactionScreens.row(page, transaction, this::dashboard);
				ui.textButton(page, "Semua aktivitas", this::transactions).setTextColor(NativeUi.MINT);
			});
		});
	}

	public void transactions() { transactionScreens.show(); }

	public void accounts() { accountScreens.show(); }

	public void reports() {
		LinearLayout page = activity.page("Laporan", "Lihat ke mana uangmu pergi");
		rangeControls(page, true, this::reports);
		TextView loading = ui.muted(page, "Menyusun laporan…");
		// The filter is sent to the server, but the report object also drives the exports, so the
		// exports reflect the response rather than the current fields.
		activity.request("GET", "/api/reports/" + query(), null, response -> {
			page.removeView(loading);
			renderReport(page, NativeUi.data(response));
		});
	}

	/**
	 * Rendering checks the summary first, so a report without a summary throws before anything is
	 * added to parent. Sections then follow a fixed order: summary, export actions, daily chart,
	 * categories, insights, per-account cards (pro only) and transaction rows.
	 */
	public void renderReport(LinearLayout parent, JSONObject report) {
		JSONObject summary = report.optJSONObject("summary");
		if (summary == null) throw new IllegalArgumentException("Laporan tidak lengkap.");
		// isNull is true for a missing key as well as a JSON null, and both show "all accounts".
		if (activity.pro) ui.muted(parent, report.isNull("accountName") ? "Semua rekening" : report.optString("accountName"));
		summary(parent, summary);
		ui.muted(parent, summary.optInt("transactionCount") + " transaksi");
		LinearLayout actions = ui.row(parent);
		// Both buttons capture this report object, so an export writes exactly what is on screen.
		ui.button(actions, "Simpan PDF", () -> exportReport(report, true));
		ui.button(actions, "Ekspor CSV", () -> exportReport(report, false));
		LinearLayout trendSection = section(parent, "Tren harian");
		addChart(trendSection, report.optJSONArray("daily"));
		JSONObject categories = report.optJSONObject("categories");
		if (categories != null) {
			LinearLayout expenseSection = section(parent, "Kategori pengeluaran");
			categories(expenseSection, categories.optJSONArray("expense"), false);
			if (activity.pro) {
				LinearLayout incomeSection = section(parent, "Kategori pemasukan");
				// Income categories pass true, which switches amounts to the income color.
				categories(incomeSection, categories.optJSONArray("income"), true);
			}
		}
		JSONArray insights = report.optJSONArray("insights");
		if (insights != null && insights.length() > 0) {
			LinearLayout insightSection = section(parent, "Catatan laporan");
			for (int index = 0; index < insights.length(); index++) ui.text(insightSection, insights.optString(index));
		}
		if (activity.pro) {
			sectionHeading(parent, "Per rekening");
			for (JSONObject account : objects(report.optJSONArray("accounts"))) {
				LinearLayout row = ui.card(parent);
				ui.text(row, account.optString("name")).setTypeface(Typeface.create(ui.bodyTypeface(), Typeface.BOLD));
				ui.text(row, "Pemasukan " + ui.money(account.opt("income"))).setTextColor(NativeUi.MINT);
				ui.text(row, "Pengeluaran " + ui.money(account.opt("expense"))).setTextColor(NativeUi.RED);
				ui.muted(row, "Selisih " + ui.money(account.opt("net")));
			}
		}
		sectionHeading(parent, "Rincian transaksi");
		List<JSONObject> transactions = objects(report.optJSONArray("transactions"));
		if (transactions.isEmpty()) ui.muted(parent, "Tidak ada transaksi pada periode ini.");
		renderReportRows(parent, transactions, 0);
	}

	/**
	 * Adds at most 50 transactions starting at offset and chains a button for the rest. For 120
	 * items: 0–49, then 50–99, then 100–119, after which end equals the size and no button
	 * appears. Lite mode skips income rows inside the window, so a batch can show fewer than 50
	 * cards.
	 */
	private void renderReportRows(LinearLayout parent, List<JSONObject> transactions, int offset) {
		int end = Math.min(transactions.size(), offset + 50);
		for (int index = offset; index < end; index++) {
			JSONObject transaction = transactions.get(index);
			if (!activity.pro && "income".equals(transaction.optString("type"))) continue;
			LinearLayout row = ui.card(parent);
			ui.text(row, transaction.optString("description", "Transaksi")).setTypeface(Typeface.create(ui.bodyTypeface(), Typeface.BOLD));
			boolean income = "income".equals(transaction.optString("type"));
			ui.text(row, (income ? "Pemasukan " : "Pengeluaran ") + ui.money(transaction.opt("amount"))).setTextColor(income ? NativeUi.MINT : NativeUi.RED);
			ui.muted(row, FinanceValues.transactionDate(transaction.optString("date")) + " · " + transaction.optString("category"));
			if (activity.pro) ui.muted(row, transaction.optString("accountName"));
			// affectsBalance defaults to true, so the note appears only when the server sends
			// false explicitly.
			if (activity.pro && !transaction.optBoolean("affectsBalance", true)) ui.muted(row, "Catatan tanpa perubahan saldo");
		}
		if (end < transactions.size()) {
			// The button is created with a no-op action and gets its real listener afterwards,
			// because that listener has to reference more to remove it.
			Button more = ui.button(parent, "Tampilkan 50 berikutnya", () -> {});
			more.setOnClickListener(view -> {
				parent.removeView(more);
				// end is effectively final here, so the next batch starts exactly where this one
				// stopped.
				renderReportRows(parent, transactions, end);
			});
		}
	}

	void summary(LinearLayout parent, JSONObject summary) {
		// Lite mode shows only the expense card. Income and net cards require pro.
		if (activity.pro) metricContents(ui.card(parent), "Pemasukan", summary.opt("totalIncome"), NativeUi.MINT, null);
		metricContents(ui.card(parent), "Pengeluaran", summary.opt("totalExpense"), NativeUi.RED, null);
		// The savings rate is read as a string and shown as "0%" when missing.
		if (activity.pro) metricContents(ui.card(parent), "Selisih", summary.opt("netSavings"), NativeUi.MINT, "Rasio tabungan " + summary.optString("savingsRate", "0") + "%");
	}

	void categories(LinearLayout parent, JSONArray source, boolean income) {
		if (source == null || source.length() == 0) {
			ui.muted(parent, "Belum ada data kategori.");
			return;
		}
		// The chart has a fixed height of 180dp and sits above the per-category list built from
		// the same array.
		parent.addView(NativeChart.categories(activity, source, income), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(180)));
		for (JSONObject item : objects(source)) {
			LinearLayout row = ui.row(parent); row.setGravity(Gravity.CENTER_VERTICAL);
			TextView label = ui.text(row, item.optString("label"));
			// A width of 0 with weight 1 lets the label take the leftover width, which pushes the
			// amount column to the right edge.
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); labelParams.rightMargin = ui.dp(12); label.setLayoutParams(labelParams);
			LinearLayout values = new LinearLayout(activity); values.setOrientation(LinearLayout.VERTICAL);
			row.addView(values, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView amount = ui.text(values, ui.money(item.opt("amount"))); amount.setTextColor(income ? NativeUi.MINT : NativeUi.RED); amount.setGravity(Gravity.END); amount.setPadding(0, ui.dp(6), 0, 0);
			TextView percentage = ui.muted(values, item.optString("percentage", "0") + "%"); percentage.setTextSize(12); percentage.setGravity(Gravity.END); percentage.setPadding(0, 0, 0, ui.dp(8));
		}
	}

	/**
	 * A null series becomes an empty array, so the chart always receives an array. The legend text
	 * matches which series pro mode draws.
	 */
	void addChart(LinearLayout parent, JSONArray data) { parent.addView(NativeChart.daily(activity, data == null ? new JSONArray() : data, activity.pro), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(220))); ui.muted(parent, activity.pro ? "Hijau: pemasukan · Merah: pengeluaran" : "Merah: pengeluaran").setTextSize(12); }

	private void modeControl(LinearLayout parent) {
		LinearLayout row = ui.row(parent);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, ui.dp(12), 0, 0);
		TextView lite = ui.text(row, "Lite");
		lite.setTextColor(activity.pro ? NativeUi.MUTED : NativeUi.TEXT);
		lite.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Switch modeSwitch = new Switch(activity);
		modeSwitch.setShowText(false);
		modeSwitch.setChecked(activity.pro);
		modeSwitch.setMinHeight(ui.dp(48));
		modeSwitch.setThumbTintList(ColorStateList.valueOf(NativeUi.MINT));
		// Keeps the RGB of MINT and sets alpha to 0x55 (85 of 255, about one third) for a faint
		// track.
		modeSwitch.setTrackTintList(ColorStateList.valueOf((NativeUi.MINT & 0x00ffffff) | 0x55000000));
		modeSwitch.setContentDescription(activity.t(activity.pro ? "Mode Pro · Ganti ke Lite" : "Mode Lite · Ganti ke Pro"));
		LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		switchParams.setMargins(ui.dp(12), 0, ui.dp(12), 0);
		row.addView(modeSwitch, switchParams);
		modeSwitch.setOnClickListener(view -> {
			// Resets the checked state the tap just flipped, so the switch keeps showing
			// activity.pro rather than the tap. The mode change itself is left to
			// changeFinanceMode.
			modeSwitch.setChecked(activity.pro);
			activity.changeFinanceMode();
		});
		TextView pro = ui.text(row, "Pro");
		pro.setTextColor(activity.pro ? NativeUi.TEXT : NativeUi.MUTED);
		pro.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ui.muted(parent, activity.pro ? "Pencatatan keuangan lengkap" : "Fokus mencatat pengeluaran tanpa rekening").setTextSize(13);
	}

	/**
	 * includeAccounts only chooses the form title. Whether the account picker appears depends on
	 * activity.pro.
	 */
	private void rangeControls(LinearLayout parent, boolean includeAccounts, Runnable refresh) {
		LinearLayout row = ui.row(parent);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView filter = ui.textButton(row, activity.pro ? "Periode & rekening" : "Periode", () -> rangeFilter(includeAccounts, refresh));
		filter.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		filter.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		filter.setTextColor(NativeUi.TEXT);
		ui.textButton(row, "Muat ulang", refresh);
		// Reads the current fields. Because each filter change rebuilds the page, this line always
		// shows the range that was queried.
		TextView range = ui.muted(parent, from + " sampai " + to + " · WIB");
		range.setTextSize(12);
		range.setPadding(0, ui.dp(2), 0, ui.dp(8));
		separator(parent);
	}

	private void metricContents(LinearLayout parent, String title, Object amount, int color, String note) {
		TextView label = ui.muted(parent, title); label.setTextSize(13); label.setPadding(0, 0, 0, ui.dp(6));
		// One line with text size stepping from 26sp down to 18sp in 1sp steps, so large amounts
		// shrink instead of wrapping.
		TextView value = ui.text(parent, ui.money(amount)); value.setTextColor(color); value.setTypeface(Typeface.create("monospace", Typeface.BOLD)); value.setMaxLines(1); value.setAutoSizeTextTypeUniformWithConfiguration(18, 26, 1, TypedValue.COMPLEX_UNIT_SP); value.setPadding(0, ui.dp(4), 0, ui.dp(4));
		if (note != null) ui.muted(parent, note).setTextSize(12);
	}

	private LinearLayout section(LinearLayout parent, String title) {
		LinearLayout section = ui.card(parent);
		ui.heading(section, title).setTextSize(21);
		return section;
	}

	private void sectionHeading(LinearLayout parent, String title) {
		ui.heading(parent, title).setPadding(0, ui.dp(28), 0, ui.dp(4));
	}

	private void separator(LinearLayout parent) {
		View line = new View(activity);
		// Muted color at alpha 0x33 (about 20%) for a faint divider.
		line.setBackgroundColor((NativeUi.MUTED & 0x00ffffff) | 0x33000000);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(1));
		params.topMargin = ui.dp(8); params.bottomMargin = ui.dp(8);
		parent.addView(line, params);
	}

	void rangeFilter(boolean includeAccounts, Runnable refresh) {
		// Pro mode fetches the account list before opening the form. Lite mode opens it at once
		// with no accounts.
		Runnable show = () -> activity.request("GET", "/api/financial-accounts/", null, response -> showRange(objects(response.optJSONArray("data")), includeAccounts, refresh));
		if (activity.pro) show.run(); else showRange(new ArrayList<>(), includeAccounts, refresh);
	}

	private void showRange(List<JSONObject> accounts, boolean includeAccounts, Runnable refresh) {
		NativeUi.Form form = ui.form();
		form.select("preset", "Periode", new String[]{"custom", "7d", "30d", "month", "year"}, new String[]{"Tanggal di bawah", "7 hari terakhir", "30 hari terakhir", "Bulan ini", "Tahun ini"}, "custom");
		form.date("from", "Dari tanggal", from, true).date("to", "Sampai tanggal", to, true);
		if (activity.pro) selectAccounts(form, "accountId", "Rekening", accounts, accountId, true);
		activity.edit("Filter " + (includeAccounts ? "laporan" : "dasbor"), form, (values, done) -> {
			String newFrom = values.optString("from");
			String newTo = values.optString("to");
			String preset = values.optString("preset");
			// Any preset other than custom ignores the typed dates and ends the range today. "7d"
			// uses minusDays(6), giving 7 days including today. The default branch covers "year"
			// and any unknown value.
			if (!"custom".equals(preset)) {
				LocalDate today = LocalDate.now(FinanceValues.JAKARTA);
				newTo = today.toString();
				newFrom = switch (preset) {
					case "7d" -> today.minusDays(6).toString();
					case "30d" -> today.minusDays(29).toString();
					case "month" -> today.withDayOfMonth(1).toString();
					default -> today.withDayOfYear(1).toString();
				};
			}
			// This runs before any field changes, so if it throws, the previous filter stays in
			// place.
			FinanceValues.range(newFrom, newTo);
			// Lite mode always clears the account filter, so query() never sends one.
			from = newFrom; to = newTo; accountId = activity.pro ? values.optString("accountId") : "";
			done.run();
			// done runs before refresh, so the form is finished with before the page rebuilds with
			// the new fields.
			refresh.run();
		});
	}

	void exportReport(JSONObject report, boolean pdf) {
		// A one-element array carries the bytes out of the lambda, because a lambda cannot
		// reassign a local variable. The JSONObject it returns is empty. The mode is captured
		// before the background work starts, so the export uses the mode at the time of the tap.
		byte[][] content = new byte[1][];
		boolean proMode = activity.pro;
		activity.work(() -> {
			content[0] = pdf ? FinanceReportExport.pdf(report, proMode) : FinanceReportExport.csv(report, proMode);
			return new JSONObject();
		}, result -> activity.saveFile("Catat.in-laporan-" + FinanceValues.today() + (pdf ? ".pdf" : ".csv"), pdf ? "application/pdf" : "text/csv", content[0]));
	}

	/**
	 * Values are form-encoded, so an accountId of "a b" is sent as a+b. accountId is added only in
	 * pro mode and only when it is not empty.
	 */
	String query() { return "?from=" + encode(from) + "&to=" + encode(to) + (activity.pro && !accountId.isEmpty() ? "&accountId=" + encode(accountId) : ""); }

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so in practice this branch does not run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null array yields an empty list, and entries that are not objects are dropped, so callers
	 * can loop without null checks.
	 */
	static List<JSONObject> objects(JSONArray source) {
		List<JSONObject> result = new ArrayList<>();
		if (source != null) for (int index = 0; index < source.length(); index++) {
			JSONObject value = source.optJSONObject(index);
			if (value != null) result.add(value);
		}
		return result;
	}

	static void selectAccounts(NativeUi.Form form, String key, String label, List<JSONObject> accounts, String selected, boolean optional) {
		List<String> values = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		// The first option has an empty value, which callers treat as "all" or "none chosen"
		// depending on optional. Account options follow in the order the server sent them.
		values.add(""); labels.add(optional ? "Semua rekening" : "Pilih rekening");
		for (JSONObject account : accounts) {
			values.add(account.optString("id"));
			labels.add(account.optString("name"));
		}
		form.select(key, label, values.toArray(new String[0]), labels.toArray(new String[0]), selected);
	}
}
