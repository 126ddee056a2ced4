/*
 * Builds the app's themed Android views from code and collects form input as JSON. Constructing
 * NativeUi reads the stored theme preference and rewrites the shared static palette, and it loads
 * the two typefaces once per process. Every widget helper reads those statics, so it picks up
 * whichever theme the most recent constructor set. Form stacks labelled inputs in a vertical
 * LinearLayout and records each one in an insertion-ordered map. values() walks that map to
 * validate entries and convert them to a JSONObject, while money, json and data are small helpers
 * for formatting and payloads.
 */
package fun.brinolia.catatin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeUi {

    private final Context context;
    /**
     * ARGB palette defaults. They are mutable statics because each constructor call overwrites all
     * seven with the light or dark set, for every class that reads them.
     */
    public static int BG = -15657965, SURFACE = -15066085, TEXT = -1907744;
    public static int MUTED = -7433585, MINT = -6303302, RED = -3572860, BORDER = 648008122;
    /**
     * Shared across instances. The first constructed NativeUi loads them from its context's
     * assets, and later instances reuse them.
     */
    private static Typeface bodyFont, displayFont;

    public NativeUi(Context context) {
        this.context = context;
        boolean light = isLight(context);
        // Each colour is chosen per theme at construction time. Views built earlier keep the
        // colours they were given.
        BG = light ? -197639 : -15657965;
        SURFACE = light ? -724242 : -15066085;
        TEXT = light ? -15657965 : -1907744;
        MUTED = light ? -9736340 : -7433585;
        MINT = light ? -14725315 : -6303302;
        RED = light ? -6534574 : -3572860;
        BORDER = light ? 639586109 : 648008122;
        // The null checks mean each font file is read from assets at most once per process.
        if (bodyFont == null) {
            bodyFont = Typeface.createFromAsset(context.getAssets(), "fonts/Geist.ttf");
        }
        if (displayFont == null) {
            displayFont = Typeface.createFromAsset(context.getAssets(), "fonts/PlayfairDisplay.ttf");
        }
    }

    public Typeface bodyTypeface() {
        return bodyFont;
    }

    public Typeface displayTypeface() {
        return displayFont;
    }

    /**
     * The stored "theme" defaults to "system". "light" always returns true. "system" returns true
     * unless the configuration reports night mode. Any other value, such as "dark", returns false.
     */
    public static boolean isLight(Context context) {
        String theme =
                context.getSharedPreferences("native_preferences", Context.MODE_PRIVATE)
                        .getString("theme", "system");
        // && binds tighter than ||, so the night-mode test only applies when the preference is
        // "system".
        return "light".equals(theme)
                || "system".equals(theme)
                        && (context.getResources().getConfiguration().uiMode
                                        & Configuration.UI_MODE_NIGHT_MASK)
                                != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel. For example,
     * at density 2.75, dp(20) = round(55.0) = 55 and dp(1) = round(2.75) = 3.
     */
    public int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Return a rounded, bordered shape with the requested background color and corner radius.
     *
     * @param color background color as an Android ARGB integer
     * @param radiusDp corner radius in device-independent pixels; converted to actual pixels
     * @return a GradientDrawable with the specified fill color, corner radius, and a 1dp stroke using the theme border color
     */
    public GradientDrawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), BORDER);
        return drawable;
    }

    /**
     * Create a ripple-enabled interactive background drawable.
     *
     * The drawable has the given fill color and rounded corners and uses a themed accent for the ripple effect.
     *
     * @param color the fill color as an Android ARGB integer
     * @param radiusDp corner radius in device-independent pixels
     * @return a {@link Drawable} combining a rounded background with a ripple using a semi-transparent accent
     */
    public Drawable interactiveBackground(int color, int radiusDp) {
        // Masking with 0x00ffffff keeps MINT's RGB and OR-ing 0x24000000 sets its alpha to 0x24
        // (36 of 255), so the ripple is a faint tint of the accent.
        return new RippleDrawable(
                ColorStateList.valueOf(MINT & 0x00ffffff | 0x24000000),
                background(color, radiusDp),
                null);
    }

    /**
     * Provide a transparent interactive background with a ripple effect and no border or fill.
     *
     * @param radiusDp corner radius in device-independent pixels
     * @return a Drawable that ripples with the theme accent color on interaction and has no fill or stroke
     */
    public Drawable ghostBackground(int radiusDp) {
        GradientDrawable drawable = background(0, radiusDp);
        // background() always adds a 1dp BORDER stroke, so this resets it to zero width and a
        // transparent colour. Fill colour 0 is already fully transparent.
        drawable.setStroke(0, 0x00000000);
        return new RippleDrawable(
                ColorStateList.valueOf(MINT & 0x00ffffff | 0x24000000), drawable, null);
    }

    /**
     * Create a Drawable containing an icon for the given logical name and color.
     *
     * @param value the icon's logical name
     * @param color the ARGB color to apply to the icon
     * @return a Drawable with its bounds set to the device-pixel-scaled icon size
     */
    public Drawable iconDrawable(String value, int color) {
        // The icon is drawn at 20dp and its bounds are set to match, so ImageButton and
        // compound-drawable users get a sized drawable.
        Drawable drawable = new NativeIcon(value, color, dp(20));
        drawable.setBounds(0, 0, dp(20), dp(20));
        return drawable;
    }

    /**
     * Create and add a square icon-only ImageButton to the provided container and attach a click handler.
     *
     * The button is sized to 44dp, uses a ghost (transparent interactive) background, a themed icon tint,
     * a content description and tooltip derived from {@code label}, and the supplied click action.
     *
     * @param value Name of the icon to display on the button.
     * @param label Text used for the button's contentDescription and tooltip (passed through NativeStrings.t).
     * @param action Runnable executed when the button is clicked.
     * @return The created ImageButton instance added to {@code container}.
     */
    public ImageButton iconButton(LinearLayout container, String value, String label, Runnable action) {
        ImageButton view = new ImageButton(context);
        view.setImageDrawable(iconDrawable(value, MUTED));
        view.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        // The same translated label serves screen readers and the long-press tooltip, since the
        // button shows no text.
        view.setContentDescription(NativeStrings.t(context, label));
        view.setTooltipText(NativeStrings.t(context, label));
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setBackground(ghostBackground(16));
        view.setMinimumWidth(dp(44));
        view.setMinimumHeight(dp(44));
        // The fixed 44dp layout size, 12dp padding on each side and the minimums leave a 20dp area
        // for the 20dp icon.
        container.addView(view, new LinearLayout.LayoutParams(dp(44), dp(44)));
        view.setOnClickListener(event -> action.run());
        return view;
    }

    /**
     * Base text helper that muted and heading build on. It translates the value, applies body
     * styling and appends the view full width to parent.
     */
    public TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(context);
        view.setText(NativeStrings.t(context, value));
        view.setTextColor(TEXT);
        view.setTextSize(14);
        view.setTypeface(bodyFont);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(4), 1f);
        view.setPadding(0, dp(4), 0, dp(4));
        // Text is selectable so users can copy displayed values.
        view.setTextIsSelectable(true);
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public TextView muted(LinearLayout parent, String value) {
        TextView view = text(parent, value);
        view.setTextColor(MUTED);
        view.setTextSize(14);
        return view;
    }

    /**
     * Reuses text() and then overrides size and typeface for the display font.
     */
    public TextView heading(LinearLayout parent, String value) {
        TextView view = text(parent, value);
        view.setTextSize(24);
        view.setTypeface(displayFont);
        view.setLetterSpacing(-0.02f);
        // setAccessibilityHeading exists only from API 28, so older devices get the styling
        // without the heading flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setAccessibilityHeading(true);
        }
        return view;
    }

    public LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Appends a vertical container with 16dp top spacing from the previous sibling.
     */
    public LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(16), dp(20), dp(16));
        // Keeps SURFACE's RGB but forces alpha 0x88, so the card surface is semi-transparent over
        // BG while still drawing the 1dp border.
        card.setBackground(background(SURFACE & 0x00ffffff | 0x88000000, 16));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(16);
        parent.addView(card, layout);
        return card;
    }

    /**
     * Layout depends on the parent's orientation. In a horizontal row each button gets width 0 and
     * weight 1, so buttons share the row equally. In a vertical parent each button spans the full
     * width.
     */
    public Button button(LinearLayout parent, String value, Runnable action) {
        Button view = new Button(context);
        view.setText(NativeStrings.t(context, value));
        view.setAllCaps(false);
        view.setTextColor(MINT);
        view.setTypeface(bodyFont);
        view.setTextSize(14);
        // TextView's own minimum and View's minimum are both set because each is enforced
        // separately, giving a 48dp touch height.
        view.setMinHeight(dp(48));
        view.setMinimumHeight(dp(48));
        // Zeroing both minimum widths removes the style's default button width, so short labels
        // are sized by their text and padding.
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setIncludeFontPadding(false);
        // Removing the state list animator drops the default press elevation, so only the ripple
        // background signals a press.
        view.setStateListAnimator(null);
        view.setBackground(interactiveBackground(0, 8));
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(
                        parent.getOrientation() == LinearLayout.HORIZONTAL ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 4dp right margin separates adjacent weighted buttons in a row.
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            layout.weight = 1;
            layout.rightMargin = dp(4);
        }
        layout.topMargin = dp(8);
        parent.addView(view, layout);
        view.setOnClickListener(event -> action.run());
        return view;
    }

    /**
     * Create and add a styled text-only button to the provided container with the given label and click action.
     *
     * The returned Button is styled with a muted text color, smaller text size, forced 44dp minimum height and a ghost (borderless, low-emphasis) background.
     *
     * @param value the button label; passed through NativeStrings.t and displayed as the button text
     * @param action the Runnable executed when the button is clicked
     * @return the styled Button that was added to the container
     */
    public Button textButton(LinearLayout parent, String value, Runnable action) {
        // Starts from button() for the text, typeface and click handling, then overrides colour,
        // size, height, padding and background.
        Button view = button(parent, value, action);
        view.setTextColor(MUTED);
        view.setTextSize(12);
        view.setMinHeight(dp(44));
        view.setMinimumHeight(dp(44));
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        view.setBackground(ghostBackground(8));
        // Replaces the params from button(), so the weight, right margin and 8dp top margin are
        // discarded and the button wraps its label in either orientation.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Formats any value whose String form parses as a BigDecimal, using Indonesian grouping and at
     * most two fraction digits. For example, 1234567.891 becomes "Rp 1.234.567,89".
     */
    public String money(Object value) {
        try {
            java.text.NumberFormat format =
                    java.text.NumberFormat.getNumberInstance(new java.util.Locale("id", "ID"));
            format.setMaximumFractionDigits(2);
            // String.valueOf turns null into "null", which BigDecimal rejects, so null and
            // non-numeric input both fall through to the catch.
            return "Rp " + format.format(new java.math.BigDecimal(String.valueOf(value)));
        } catch (Exception ignored) {
            // Any failure yields a zero amount rather than an exception.
            return "Rp 0";
        }
    }

    /**
     * Arguments alternate key and value, so json("a", 1, "b", null) gives {"a":1,"b":null}. Keys
     * must be Strings or the cast fails. An odd count makes pairs[index + 1] go out of bounds.
     */
    public static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                Object value = pairs[index + 1];
                // JSONObject.put with a null value removes the key, so null is mapped to
                // JSONObject.NULL to keep the key present.
                result.put((String) pairs[index], value == null ? JSONObject.NULL : value);
            }
            return result;
        } catch (JSONException error) {
            // The checked JSONException, for example from a non-finite number, is rethrown
            // unchecked so callers can build objects inline.
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Unwraps a response envelope. If "data" holds a JSON object it is returned; otherwise,
     * including when "data" is missing or not an object, the payload itself is returned.
     */
    public static JSONObject data(JSONObject payload) {
        JSONObject nested = payload.optJSONObject("data");
        return nested == null ? payload : nested;
    }

    public Form form() {
        return new Form();
    }

    /**
     * Inner class, so it shares the outer instance's context, dp() and helpers. Builder methods
     * return this for chaining, and fields keeps insertion order so values() validates in the
     * order inputs were added.
     */
    public final class Form {
        public final LinearLayout view = new LinearLayout(context);
        /**
         * Keyed by result key. Reusing a key replaces the earlier Field at its original position,
         * while the earlier view stays in the layout.
         */
        private final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();

        private Form() {
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(dp(20), dp(8), dp(20), dp(12));
        }

        public Form text(String key, String label, String value, boolean required) {
            return input(key, label, value, required, false, false);
        }

        public Form number(String key, String label, String value, boolean required) {
            return input(key, label, value, required, true, false);
        }

        public Form secret(String key, String label, String value) {
            return input(key, label, value, false, false, true);
        }

        private Form input(
                String key,
                String label,
                String value,
                boolean required,
                boolean numeric,
                boolean secret) {
            // Adds the label as muted text above the input. The label is stored untranslated in
            // Field for later error messages.
            muted(view, label);
            EditText input = new EditText(context);
            input.setTextColor(TEXT);
            input.setHintTextColor(MUTED);
            // A null initial value shows as empty, which values() then treats as missing.
            input.setText(value == null ? "" : value);
            input.setTypeface(bodyFont);
            input.setTextSize(14);
            input.setMinHeight(dp(48));
            input.setSingleLine(true);
            if (numeric) {
                input.setInputType(
                        InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (secret) {
                input.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Secret inputs are excluded from autofill along with any descendants.
                input.setImportantForAutofill(
                        android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            } else {
                input.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
            view.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The options slot is only used by spinners, so text inputs pass null.
            fields.put(key, new Field(input, label, required, numeric, null));
            return this;
        }

        /**
         * Reuses text() to create and register the EditText, then looks it up by key to turn it
         * into a picker-driven, non-typeable field.
         */
        public Form date(String key, String label, String value, boolean required) {
            text(key, label, value, required);
            EditText field = (EditText) fields.get(key).view;
            // With no key listener, typing cannot change the text, and the field stays focusable
            // so keyboard and accessibility users can still reach it.
            field.setKeyListener(null);
            field.setFocusable(true);
            field.setFocusableInTouchMode(true);
            field.setClickable(true);
            field.setCursorVisible(false);
            field.setShowSoftInputOnFocus(false);
            field.setHint(NativeStrings.t(context, "Pilih tanggal"));
            field.setContentDescription(
                    NativeStrings.t(context, label)
                            + ", "
                            + NativeStrings.t(context, "Pilih tanggal"));
            // Reports the field to accessibility services as a non-editable button, matching its
            // click-to-pick behaviour.
            field.setAccessibilityDelegate(
                    new android.view.View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(
                                android.view.View hostedView, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(hostedView, info);
                            info.setClassName(android.widget.Button.class.getName());
                            info.setEditable(false);
                        }
                    });
            field.setOnClickListener(
                    event -> {
                        LocalDate date;
                        // LocalDate.parse expects ISO yyyy-MM-dd, the same format the picker
                        // writes back. An empty or malformed value opens the picker on today's
                        // date instead.
                        try {
                            date = LocalDate.parse(field.getText().toString());
                        } catch (Exception ignored) {
                            // Today is computed in the Asia/Jakarta zone, not the device's zone.
                            date = LocalDate.now(ZoneId.of("Asia/Jakarta"));
                        }
                        // DatePickerDialog months are zero-based, hence month + 1 when storing and
                        // getMonthValue() - 1 when opening. For example, picking month index 0,
                        // day 5 of 2024 stores "2024-01-05".
                        android.app.DatePickerDialog dialog =
                                new android.app.DatePickerDialog(
                                        context,
                                        (picker, year, month, day) ->
                                                field.setText(
                                                        LocalDate.of(year, month + 1, day)
                                                                .toString()),
                                        date.getYear(),
                                        date.getMonthValue() - 1,
                                        date.getDayOfMonth());
                        // Only optional dates get a neutral button that clears the text. values()
                        // then skips the empty field instead of rejecting it.
                        if (!required) {
                            dialog.setButton(
                                    android.app.Dialog.BUTTON_NEUTRAL,
                                    NativeStrings.t(context, "Hapus tanggal"),
                                    (dialogView, button) -> field.setText(""));
                        }
                        dialog.show();
                    });
            // Enter, D-pad centre and Space are consumed on both key down and key up, but the
            // click only fires on up, so one press opens exactly one dialog. Other keys return
            // false for normal handling.
            field.setOnKeyListener(
                    (keyView, keyCode, keyEvent) -> {
                        if (keyCode != KeyEvent.KEYCODE_ENTER
                                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                                && keyCode != KeyEvent.KEYCODE_SPACE) {
                            return false;
                        }
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            field.performClick();
                        }
                        return true;
                    });
            return this;
        }

        /**
         * Checkboxes are never required. values() reports their state as a Boolean.
         */
        public Form check(String key, String label, boolean checked) {
            CheckBox check = new CheckBox(context);
            check.setText(NativeStrings.t(context, label));
            check.setTextColor(TEXT);
            check.setMinHeight(dp(48));
            check.setChecked(checked);
            view.addView(check);
            fields.put(key, new Field(check, label, false, false, null));
            return this;
        }

        /**
         * values and labels are parallel arrays: labels are translated for display and values are
         * what values() returns for the chosen position.
         */
        public Form select(
                String key,
                String label,
                String[] values,
                String[] labels,
                String selected) {
            // Throws before any view is added, so a mismatched call leaves the form unchanged.
            if (values.length != labels.length) {
                throw new IllegalArgumentException("Pilihan tidak cocok");
            }
            muted(view, label);
            String[] visibleLabels = new String[labels.length];
            for (int index = 0; index < labels.length; index++) {
                visibleLabels[index] = NativeStrings.t(context, labels[index]);
            }
            Spinner spinner = new Spinner(context);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(
                            context, android.R.layout.simple_spinner_item, visibleLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setMinimumHeight(dp(48));
            // Every match calls setSelection, so with duplicate values the last match wins. If
            // nothing matches, the spinner keeps the adapter's default position.
            for (int index = 0; index < values.length; index++) {
                if (values[index].equals(selected)) {
                    spinner.setSelection(index);
                }
            }
            view.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            fields.put(key, new Field(spinner, label, false, false, values));
            return this;
        }

        /**
         * Builds the result in insertion order. Throws IllegalArgumentException with a translated
         * message at the first empty required text field or unparseable number, so no partial
         * result is returned. Optional empty inputs are left out.
         */
        public JSONObject values() throws JSONException {
            JSONObject result = new JSONObject();
            for (Map.Entry<String, Field> entry : fields.entrySet()) {
                Field field = entry.getValue();
                Object value;
                if (field.view instanceof CheckBox) {
                    value = ((CheckBox) field.view).isChecked();
                } else if (field.view instanceof Spinner) {
                    int selectedIndex = ((Spinner) field.view).getSelectedItemPosition();
                    // A negative position occurs when nothing is selected, for example with no
                    // options. The resulting "" is then dropped by the check below.
                    value = selectedIndex < 0 ? "" : field.options[selectedIndex];
                } else {
                    // Input is trimmed first, so a value of only spaces counts as empty.
                    String input = ((EditText) field.view).getText().toString().trim();
                    if (input.isEmpty()) {
                        if (field.required) {
                            throw new IllegalArgumentException(
                                    NativeStrings.t(context, field.label + " wajib diisi."));
                        }
                        // Optional empty inputs are omitted from the result rather than sent as
                        // empty strings.
                        continue;
                    }
                    if (field.numeric) {
                        try {
                            // BigDecimal keeps the exact decimal text, so "12.50" stays 12.50. A
                            // comma-grouped value like "1,000" throws and produces the message
                            // about thousand separators.
                            value = new java.math.BigDecimal(input);
                        } catch (NumberFormatException error) {
                            throw new IllegalArgumentException(
                                    NativeStrings.t(
                                            context, field.label + ": gunakan angka tanpa pemisah ribuan."));
                        }
                    } else {
                        value = input;
                    }
                }
                // Skips empty strings, which only come from spinners here, such as an unselected
                // spinner or an option whose value is "".
                if (!"".equals(value)) {
                    result.put(entry.getKey(), value);
                }
            }
            return result;
        }
    }

    /**
     * Record of one form input, which values() uses to choose how to read and validate its view.
     */
    private static final class Field {
        final android.view.View view;
        final String label;
        final boolean required;
        final boolean numeric;
        /**
         * Non-null only for spinners, where it maps the selected position back to its value.
         */
        final String[] options;

        Field(
                android.view.View view,
                String label,
                boolean required,
                boolean numeric,
                String[] options) {
            this.view = view;
            this.label = label;
            this.required = required;
            this.numeric = numeric;
            this.options = options;
        }
    }
}
