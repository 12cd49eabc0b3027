/*
 * Converts a length of time between months, weeks, days, hours, minutes and seconds in six
 * keypad-driven fields, and shows the seconds value broken into days, hours, minutes, seconds and
 * milliseconds. Each field has a text watcher that acts only while its field has focus. It
 * regroups the typed digits, then rewrites the other five fields from the edited field's own text.
 * onCreate loads the preferences and onViewCreated wires the fields. onStart then builds the
 * number formatter and, when an "expr" argument is present, evaluates it to milliseconds and
 * writes it into the largest unit whose value is at least one. The ad banner is paused, resumed
 * and destroyed along with the fragment.
 */
package app.timeconvert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.ui.BannerAds;
import app.ui.KeypadFragment;
import app.ui.NumberFormatter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.MyEdit;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

/**
 * Input comes from the inherited keypad rather than the system keyboard. Each field is set to
 * TYPE_NULL and shares the inherited touch and focus listeners.
 */
public class TimeConvertFragment extends KeypadFragment {

    // UI
    // -- converter
    private MyEdit monthEdit = null;
    private MyEdit weekEdit = null;
    private MyEdit dayEdit = null;
    private MyEdit hourEdit = null;
    private MyEdit minuteEdit = null;
    private MyEdit secondEdit = null;
    /**
     * Kept as a field so that onStart can clear every field through performClick when no
     * expression argument is given.
     */
    private Button clearButton;

    /**
     * Default shared preferences, read in onStart for the number format and decimal places.
     */
    private SharedPreferences settings;
    /**
     * Built in onStart from the preferences, so it stays null until then. Every watcher and
     * conversion dereferences it; only InputValidator checks it for null.
     */
    private NumberFormatter formatter;
    // Suppresses the duration display update while setFromExpression() fills the fields.
    private boolean updatingFromExpression = false;
    // -- result
    private TextView resultView;
    // -- ad
    private AdView adView;

    /**
     * Rejects an insertion when the formatter reports that the current text plus the new
     * characters would be truncated. Returning an empty string drops the insertion, while null
     * keeps it unchanged. Grouping is stripped from both parts first, and the test uses the whole
     * current text, whatever the insert position.
     */
    private class InputValidator implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source,int start,
                                   int end, Spanned dest, int dstart, int dend) {
            // Before onStart creates the formatter, every edit passes unchecked.
            if (formatter != null && formatter.isTruncated(formatter.stripGrouping(dest.toString()), formatter.stripGrouping(source.toString()))) {
                return "";
            }
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FrameLayout adContainerView = view.findViewById(R.id.layout_admob);
        // The banner width comes from createAdSize, so it fits the current screen width and
        // orientation.
        adView = BannerAds.createBannerWithSize( getActivity(), adContainerView,  createAdSize() );

        clearButton = view.findViewById(R.id.button_clear);
        clearButton.setOnClickListener (this::clearAll);

        // Replaces this fragment with the time calculator.
        view.findViewById(R.id.button_bask).setOnClickListener( this::openCalculator );

        // converter
        monthEdit = view.findViewById(R.id.et_convert_month);
        // TYPE_NULL keeps the soft keyboard from opening. Text still reaches the field through
        // setText from the keypad and the watchers.
        monthEdit.setInputType(InputType.TYPE_NULL);
        monthEdit.setOnTouchListener(editTouchListener);
        monthEdit.setOnFocusChangeListener(focusListener);
        weekEdit = view.findViewById(R.id.et_convert_week);
        weekEdit.setInputType(InputType.TYPE_NULL);
        weekEdit.setOnTouchListener(editTouchListener);
        weekEdit.setOnFocusChangeListener(focusListener);
        dayEdit = view.findViewById(R.id.et_convert_day);
        dayEdit.setInputType(InputType.TYPE_NULL);
        dayEdit.setOnTouchListener(editTouchListener);
        dayEdit.setOnFocusChangeListener(focusListener);
        hourEdit = getView().findViewById(R.id.et_convert_hour);
        hourEdit.setInputType(InputType.TYPE_NULL);
        hourEdit.setOnTouchListener(editTouchListener);
        hourEdit.setOnFocusChangeListener(focusListener);
        minuteEdit = view.findViewById(R.id.et_convert_minut);
        minuteEdit.setInputType(InputType.TYPE_NULL);
        minuteEdit.setOnTouchListener(editTouchListener);
        minuteEdit.setOnFocusChangeListener(focusListener);
        secondEdit = view.findViewById(R.id.et_convert_second);
        secondEdit.setInputType(InputType.TYPE_NULL);
        secondEdit.setOnTouchListener(editTouchListener);
        secondEdit.setOnFocusChangeListener(focusListener);

        // Each field gets its own filter instance, and all six share the same formatter test.
        monthEdit.setFilters(new InputFilter[]{new InputValidator()});
        weekEdit.setFilters(new InputFilter[]{new InputValidator()});
        dayEdit.setFilters(new InputFilter[]{new InputValidator()});
        hourEdit.setFilters(new InputFilter[]{new InputValidator()});
        minuteEdit.setFilters(new InputFilter[]{new InputValidator()});
        secondEdit.setFilters(new InputFilter[]{new InputValidator()});

        // The six watchers follow one pattern; this one drives the other fields from months.
        monthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only the focused field drives the others. Its setText calls trigger the other
                // fields' watchers, but those fields are not focused, so they return at once and
                // no update loop forms.
                if (monthEdit.isFocused()) {
                    String str = monthEdit.getText().toString();
                    // Regrouping runs only while no decimal separator has been typed. Once a
                    // fraction is being entered, the text is left as typed.
                    if (!str.contains(decimalSeparator)) {
                        String localized = formatter.localizeNumbers(str, true);
                        // The watcher is detached around its own setText so that the rewrite does
                        // not call afterTextChanged again. setSelection puts the cursor back at
                        // the end, because setText moves it.
                        monthEdit.removeTextChangedListener(this);
                        monthEdit.setText(localized);
                        monthEdit.setSelection(monthEdit.length());
                        monthEdit.addTextChangedListener(this);
                    }
                    // All five targets are computed from the month text itself, not from one
                    // another.
                    weekEdit.setText(monthsToWeeks());
                    dayEdit.setText(monthsToDays());
                    hourEdit.setText(monthsToHours());
                    minuteEdit.setText(monthsToMinutes());
                    secondEdit.setText(monthsToSeconds());
                }
            }
        });
        // Same pattern as the month watcher, with weeks as the source.
        weekEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (weekEdit.isFocused()) {
                    String str = weekEdit.getText().toString();
                    if (!str.contains(decimalSeparator)) {
                        String localized = formatter.localizeNumbers(str, true);
                        weekEdit.removeTextChangedListener(this);
                        weekEdit.setText(localized);
                        weekEdit.setSelection(weekEdit.length());
                        weekEdit.addTextChangedListener(this);
                    }
                    monthEdit.setText(weeksToMonths());
                    dayEdit.setText(weeksToDays());
                    hourEdit.setText(weeksToHours());
                    minuteEdit.setText(weeksToMinutes());
                    secondEdit.setText(weeksToSeconds());
                }
            }
        });
        // Same pattern, with days as the source.
        dayEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (dayEdit.isFocused()) {
                    String str = dayEdit.getText().toString();
                    if (!str.contains(decimalSeparator)) {
                        String localized = formatter.localizeNumbers(str, true);
                        dayEdit.removeTextChangedListener(this);
                        dayEdit.setText(localized);
                        dayEdit.setSelection(dayEdit.length());
                        dayEdit.addTextChangedListener(this);
                    }
                    monthEdit.setText(daysToMonths());
                    weekEdit.setText(daysToWeeks());
                    hourEdit.setText(daysToHours());
                    minuteEdit.setText(daysToMinutes());
                    secondEdit.setText(daysToSeconds());
                }
            }
        });
        // Same pattern, with hours as the source.
        hourEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (hourEdit.isFocused()) {
                    String str = hourEdit.getText().toString();
                    if (!str.contains(decimalSeparator)) {
                        String localized = formatter.localizeNumbers(str, true);
                        hourEdit.removeTextChangedListener(this);
                        hourEdit.setText(localized);
                        hourEdit.setSelection(hourEdit.length());
                        hourEdit.addTextChangedListener(this);
                    }
                    monthEdit.setText(hoursToMonths());
                    weekEdit.setText(hoursToWeeks());
                    dayEdit.setText(hoursToDays());
                    minuteEdit.setText(hoursToMinutes());
                    secondEdit.setText(hoursToSeconds());
                }
            }
        });
        // Same pattern, with minutes as the source.
        minuteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (minuteEdit.isFocused()) {
                    String str = minuteEdit.getText().toString();
                    if (!str.contains(decimalSeparator)) {
                        String localized = formatter.localizeNumbers(str, true);
                        minuteEdit.removeTextChangedListener(this);
                        minuteEdit.setText(localized);
                        minuteEdit.setSelection(minuteEdit.length());
                        minuteEdit.addTextChangedListener(this);
                    }
                    monthEdit.setText(minutesToMonths());
                    weekEdit.setText(minutesToWeeks());
                    dayEdit.setText(minutesToDays());
                    hourEdit.setText(minutesToHours());
                    secondEdit.setText(minutesToSeconds());
                }
            }
        });
        // Same pattern, with seconds as the source, and it also refreshes the duration breakdown.
        secondEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (secondEdit.isFocused()) {
                    String str = secondEdit.getText().toString();
                    if (!str.contains(decimalSeparator)) {
                        String localized = formatter.localizeNumbers(str, true);
                        secondEdit.removeTextChangedListener(this);
                        secondEdit.setText(localized);
                        secondEdit.setSelection(secondEdit.length());
                        secondEdit.addTextChangedListener(this);
                    }
                    monthEdit.setText(secondsToMonths());
                    weekEdit.setText(secondsToWeeks());
                    dayEdit.setText(secondsToDays());
                    hourEdit.setText(secondsToHours());
                    minuteEdit.setText(secondsToMinutes());
                }
                // This runs whether or not seconds has focus. The breakdown therefore follows
                // every change to the seconds field, including the ones written by the other five
                // watchers. It is skipped while setFromExpression fills the fields, because
                // onStart then shows the highlighted expression instead.
                if (!updatingFromExpression) {
                    showDurationFromText( secondEdit.getText().toString() );
                }
            }
        });

        resultView = getView().findViewById(R.id.conv_expr);

    }

    @Override
    public void onStart() {

        super.onStart();

        // Both preferences fall back to 0 when they are unset.
        int dec = settings.getInt("dec_places", 0);
        int format = settings.getInt("num_format", 0);
        formatter = new NumberFormatter( format, dec );
        // The decimal separator is shared with the watchers, which use it to decide whether to
        // regroup, and with the keypad point button.
        decimalSeparator = formatter.getDecimalSeparator();
        pointButton.setText( decimalSeparator );

        // Assumes arguments were supplied. A missing "expr" clears everything and shows the
        // expression error, while an empty string leaves the fields untouched.
        String str = getArguments().getString("expr");
        if (str != null) {
            if (!str.equals("")) {
                setFromExpression(str);
                try {
                    // Wraps each unit letter in an orange font tag, and "ms" gets both letters
                    // wrapped. The tag text contains none of the letters d, h, m or s, so later
                    // replacements never touch tags that were already inserted.
                    String highlighted = str.replace("d","<font color='#F57F17'>d</font>")
                            .replace("h","<font color='#F57F17'>h</font>")
                            .replace("m","<font color='#F57F17'>m</font>")
                            .replace("s","<font color='#F57F17'>s</font>");
                    // If building or setting the highlighted text throws, the catch leaves the
                    // previous result text in place.
                    resultView.setText(Html.fromHtml(highlighted));
                } catch (RuntimeException error) {
                }
            }
        } else {
            // Runs clearAll through the button's click listener.
            clearButton.performClick();
            resultView.setText ( getResources().getString( R.string.error_expression ) );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited layout resource before the view is created.
        layoutRes = R.layout.time_convert;
        // onStart reads settings for the number format and decimal places.
        settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null when the banner was never created.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Child views are removed before the banner is destroyed.
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * When a focused field is cleared, its watcher fails to parse the empty text and blanks the
     * other fields. For seconds, the breakdown is also cleared because the parsed value falls back
     * to zero. The result text is then cleared directly as well.
     */
    private void clearAll(View view) {
        dayEdit.setText("");
        hourEdit.setText("");
        minuteEdit.setText("");
        monthEdit.setText("");
        secondEdit.setText("");
        weekEdit.setText("");
        resultView.setText("");
    }

    /**
     * Swaps this fragment for a new TimeCalculatorFragment in the same container, with a fade in
     * both directions. The transaction is not added to the back stack.
     */
    private void openCalculator(View view) {
        TimeCalculatorFragment calculator = new TimeCalculatorFragment();
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.calculator_fragment, calculator);
        ft.commit();
    }

    /**
     * Evaluates the expression to milliseconds and writes it into the largest unit of at least
     * one, testing days, then hours, then minutes, then seconds. For example, 5400000 ms gives
     * 0.0625 days, which is below one, so it goes to hours as 1.5. Anything under one second goes
     * to seconds, so 250 ms shows as 0.25. A negative total fails every test and lands in seconds.
     */
    private void setFromExpression(String str) {
        updatingFromExpression = true;
        String formatted = ExpressionEvaluator2.normalize( str, 1 );
        BigDecimal millis = ExpressionEvaluator.evaluateToDecimal(formatted);
        // Division keeps 15 fractional digits with HALF_UP, so non-terminating quotients such as
        // thirds do not throw.
        BigDecimal days = millis.divide( new BigDecimal("86400000"), 15, RoundingMode.HALF_UP );
        MyEdit target;
        if ( days.compareTo( BigDecimal.ONE ) >= 0 ) {
            // Focus is requested before setText, so the target field's watcher passes its focus
            // check and fills the other five fields.
            dayEdit.requestFocus();
            dayEdit.setText( formatter.formatNumber( days ) );
            target = dayEdit;
        } else {
            BigDecimal hours = millis.divide( new BigDecimal("3600000"), 15, RoundingMode.HALF_UP );
            if ( hours.compareTo( BigDecimal.ONE ) >= 0 ) {
                hourEdit.requestFocus();
                hourEdit.setText( formatter.formatNumber( hours ) );
                target = hourEdit;
            } else {
                BigDecimal minutes = millis.divide( new BigDecimal("60000"), 15, RoundingMode.HALF_UP );
                if ( minutes.compareTo( BigDecimal.ONE ) >= 0 ) {
                    minuteEdit.requestFocus();
                    minuteEdit.setText( formatter.formatNumber( minutes ) );
                    target = minuteEdit;
                } else {
                    BigDecimal seconds = millis.divide( new BigDecimal("1000"), 15, RoundingMode.HALF_UP );
                    secondEdit.requestFocus();
                    secondEdit.setText( formatter.formatNumber( seconds ) );
                    target = secondEdit;
                }
            }
        }
        // Puts the cursor at the end of the filled text, so keypad input continues from there.
        target.setSelection( target.getText().length() );
        updatingFromExpression = false;
    }

    // conversions of the converter module
    // from months
    private String monthsToWeeks() {
        // Every conversion parses the source field with grouping removed and multiplies or divides
        // it by the exact factor. Results always derive from the field being edited, never from
        // another computed field, so rounding does not build up from one field to the next.
        double d;
        // Parsing with grouping removed means any failure, including empty text, returns an empty
        // string, and that blanks the target field.
        try {
            d = Double.parseDouble( formatter.stripGrouping(monthEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 7 days divided by a 365/12-day month gives 365/84 weeks per month. For example, 12
        // months becomes 12 × 365 / 84 ≈ 52.142857 weeks. new BigDecimal of a double keeps its
        // exact binary value, so the formatter decides how many digits are shown.
        return formatter.formatNumber( new BigDecimal( d * 365 / 84 ) ) ;
    }
    private String monthsToDays() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(monthEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // A month is taken as 365 / 12 days, so it equals 730 hours, 43800 minutes and 2628000
        // seconds. These match the other month factors.
        return formatter.formatNumber( new BigDecimal( d * 365 / 12 ) ) ;
    }
    private String monthsToHours() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(monthEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 365/12 days × 24 gives 730 hours. For example, 2 months becomes 1460 hours.
        return formatter.formatNumber( new BigDecimal( d * 730 ) ) ;
    }
    private String monthsToMinutes() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(monthEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 730 hours × 60 gives 43800 minutes per month.
        return formatter.formatNumber( new BigDecimal( d * 43800 ) ) ;
    }
    private String monthsToSeconds() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(monthEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 2.628e+6 equals 2628000, which is 43800 minutes × 60.
        return formatter.formatNumber( new BigDecimal( d * 2.628e+6 ) ) ;
    }
    // from weeks
    private String weeksToMonths() {
        // Parsing and failure handling match the month conversions.
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(weekEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 7 days divided by a 365/12-day month is 84 / 365.
        return formatter.formatNumber( new BigDecimal( d * 84 / 365 ) ) ;
    }
    private String weeksToDays() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(weekEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // For example, 3 weeks becomes 21 days.
        return formatter.formatNumber( new BigDecimal( d * 7 ) ) ;
    }
    private String weeksToHours() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(weekEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 7 × 24 gives 168 hours per week.
        return formatter.formatNumber( new BigDecimal( d * 168 ) ) ;
    }
    private String weeksToMinutes() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(weekEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 168 × 60 gives 10080 minutes per week.
        return formatter.formatNumber( new BigDecimal( d * 10080 ) ) ;
    }
    private String weeksToSeconds() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(weekEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 10080 × 60 gives 604800 seconds per week.
        return formatter.formatNumber( new BigDecimal( d * 604800 ) ) ;
    }
    // from days
    private String daysToMonths() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(dayEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // One day is 12 / 365 of a month under the same month length.
        return formatter.formatNumber( new BigDecimal( d * 12 / 365 ) ) ;
    }
    private String daysToWeeks() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(dayEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // Non-whole results keep their fraction, so 10 days becomes about 1.428571 weeks.
        return formatter.formatNumber( new BigDecimal( d / 7 ) ) ;
    }
    private String daysToHours() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(dayEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d * 24 ) ) ;
    }
    private String daysToMinutes() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(dayEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d * 1440 ) ) ;
    }
    private String daysToSeconds() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(dayEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 24 × 3600 gives 86400 seconds per day. For example, 0.5 days becomes 43200 seconds.
        return formatter.formatNumber( new BigDecimal( d * 86400 ) ) ;
    }
    // from hours
    private String hoursToMonths() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(hourEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // Uses the same 730-hour month as monthsToHours, so 1460 hours becomes 2 months.
        return formatter.formatNumber( new BigDecimal( d / 730 ) ) ;
    }
    private String hoursToDays() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(hourEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d / 24 ) ) ;
    }
    private String hoursToWeeks() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(hourEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // For example, 84 hours becomes 0.5 weeks.
        return formatter.formatNumber( new BigDecimal( d / 168 ) ) ;
    }
    private String hoursToMinutes() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(hourEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d * 60 ) ) ;
    }
    private String hoursToSeconds() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(hourEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d * 3600 ) ) ;
    }
    // from minutes
    private String minutesToMonths() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(minuteEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 43800 is the minutes in a 365/12-day month.
        return formatter.formatNumber( new BigDecimal( d / 43800 ) ) ;
    }
    private String minutesToWeeks() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(minuteEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d / 10080 ) ) ;
    }
    private String minutesToDays() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(minuteEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // For example, 2160 minutes becomes 1.5 days.
        return formatter.formatNumber( new BigDecimal( d / 1440 ) ) ;
    }
    private String minutesToHours() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(minuteEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d / 60 ) ) ;
    }
    private String minutesToSeconds() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(minuteEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d * 60 ) ) ;
    }
    // from seconds
    private String secondsToMonths() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(secondEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // 2628000 is the seconds in a 365/12-day month, so 5256000 seconds becomes 2 months.
        return formatter.formatNumber( new BigDecimal( d / 2628000 ) ) ;
    }
    private String secondsToWeeks() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(secondEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d / 604800 ) ) ;
    }
    private String secondsToDays() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(secondEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        // For example, 129600 seconds becomes 1.5 days.
        return formatter.formatNumber( new BigDecimal( d / 86400 ) ) ;
    }
    private String secondsToHours() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(secondEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d / 3600 ) ) ;
    }
    private String secondsToMinutes() {
        double d;
        try {
            d = Double.parseDouble( formatter.stripGrouping(secondEdit.getText().toString()) );
        } catch (Exception error) {
            return "";
        }
        return formatter.formatNumber( new BigDecimal( d / 60 ) ) ;
    }

    /**
     * Converts the seconds text to whole milliseconds. If parsing fails, the value stays 0, which
     * clears the breakdown. The long cast drops the fraction toward zero, so 1.2345 s becomes 1234
     * ms. A value between −0.001 and 0 s becomes 0 and shows nothing. A double beyond the long
     * range saturates at the long limit.
     */
    private void showDurationFromText( String text ) {
        double d = 0;
        try {
            d = Double.parseDouble( formatter.stripGrouping(text) ) * 1000;
        } catch (Exception error) { }
        showDuration( (long) d );
    }

    /**
     * Splits a positive millisecond count into days, hours, minutes, seconds and milliseconds.
     * Each step removes the whole units already taken before computing the next. For example,
     * 90061001 ms gives 1 day, leaving 3661001, then 1 hour, 1 minute, 1 second and 1 ms.
     */
    private void showDuration( long millis ) {
        Long[] times = new Long[5];
        String[] timeDecorators = new String[]{"d ", "h ", "m ", "s ", "ms"};
        // A negative value shows the negative-time error instead of being formatted.
        if( millis < 0 ) {
            resultView.setText(getResources().getString(R.string.error_time_negative));
            return;
        } else if (millis == 0) {
            // Zero clears the display rather than showing an empty breakdown.
            resultView.setText("");
            return;
        } else {
            times[0] = TimeUnit.MILLISECONDS.toDays(millis);
            millis -= TimeUnit.DAYS.toMillis(times[0]);
            times[1] = TimeUnit.MILLISECONDS.toHours(millis);
            millis -= TimeUnit.HOURS.toMillis(times[1]);
            times[2] = TimeUnit.MILLISECONDS.toMinutes(millis);
            millis -= TimeUnit.MINUTES.toMillis(times[2]);
            times[3] = TimeUnit.MILLISECONDS.toSeconds(millis);
            millis -= TimeUnit.SECONDS.toMillis(times[3]);
            // After the seconds are removed, what remains is the 0 to 999 milliseconds.
            times[4] = TimeUnit.MILLISECONDS.toMillis(millis);
        }

        StringBuilder sb = new StringBuilder(64);
        boolean started = false;
        // Every zero unit is left out wherever it falls, so 3600005 ms shows as "1h 5ms".
        for (int i = 0; i < times.length; i++) {
            if ( !started && times[ i ] != 0 ) {
                started = true;
            }
            if ( started && times[ i ] != 0 ) {
                sb.append(times[i]).append(timeDecorators[i]);
            }
        }

        // trim removes the trailing space left after a unit such as "1h ". The unit letters are
        // then coloured the same way as in onStart.
        String highlighted = sb.toString().trim().replace("d","<font color='#F57F17'>d</font>").replace("h","<font color='#F57F17'>h</font>").replace("m","<font color='#F57F17'>m</font>").replace("s","<font color='#F57F17'>s</font>");
        resultView.setText(Html.fromHtml( highlighted ));
    }

    // adaptive banner size for the current screen width
    private AdSize createAdSize() {
        // Converts the screen width from pixels to density-independent units for the adaptive
        // banner. For example, 1080 px at density 2.75 gives 392.7, which the cast truncates to
        // 392.
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;
        int adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize( requireActivity(), adWidth );
    }

}
