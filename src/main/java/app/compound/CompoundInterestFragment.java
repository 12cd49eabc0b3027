/*
 * Runs a compound-interest calculator screen. Five number fields and two spinners feed calculate,
 * which turns the inputs into per-period values and writes a currency-formatted future value into
 * resultView. The Android lifecycle sets the order of calls: onCreate picks the layout, opens both
 * preference stores and loads the error sound. onViewCreated binds the views and attaches the
 * shared TextWatcher and DigitInputFilter. onResume rebuilds formatter and the currency format
 * from settings and then restores saved inputs, and onPause writes them back. formatter is shared
 * by parsing, display, the watcher and the filter, and it stays null until the first onResume.
 */
package app.compound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorButton;
import com.mirilor.mc.calculator.free.general.MyEdit;

import app.ui.KeypadFragment;
import app.ui.NumberFormatter;
import app.ui.SpinnerTextAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * ClickableViewAccessibility is suppressed because onViewCreated sets touch listeners on the edit
 * fields.
 */
@SuppressLint("ClickableViewAccessibility")
public class CompoundInterestFragment extends KeypadFragment implements TextWatcher {

    /**
     * Position 0 adds contributions at the start of each period through futureValueAtStart, and
     * any other position adds them at the end; the position is saved under "addition".
     */
    private Spinner additionSpinner;
    /**
     * At position 1, calculate divides the duration by 12 before scaling it by periods per year;
     * the position is saved under "period".
     */
    private Spinner periodSpinner;
    /**
     * Field text can carry grouping from formatter, so every read passes through stripGrouping
     * before it is parsed or saved.
     */
    private MyEdit principalEdit, rateEdit, durationEdit, periodsPerYearEdit, contributionEdit;
    private TextView resultView;

    /**
     * Rebuilt in each onResume from the dec_places and num_format settings; it is null before
     * that, which DigitInputFilter checks for.
     */
    private NumberFormatter formatter;
    /**
     * settingsPrefs is the default store, read for the sound and number settings; statePrefs is a
     * private store named by R.string.percent_save that holds the field texts and spinner
     * positions.
     */
    private SharedPreferences settingsPrefs, statePrefs;
    private String currencySymbol = "";

    /**
     * soundEnabled and soundVolume are reread in every onResume; invalidSoundId comes from the
     * load call in onCreate.
     */
    private boolean soundEnabled;
    private SoundPool invalidSoundPool;
    private int invalidSoundId;
    private float soundVolume = 0.4f;

    /**
     * A default-locale currency format, used only for the result text.
     */
    private NumberFormat numberFormat;

    private void onOkClicked(View view) {
        calculate();
    }

    private void onClearClicked(View view) {
        clearFields();
    }

    // Future value with each contribution added at the end of its period
    private double futureValueAtEnd(double principal, double rate, double periods, double contribution) {
        double growth = rate + 1;
        // Closed form: the principal grows by growth^periods, and the contribution is multiplied
        // by growth^0 + … + growth^(periods−1), so the last contribution earns nothing. Example:
        // principal 1000, rate 0.01, periods 2 and contribution 100 give 1020.1 + 100 × 2.01 =
        // 1221.1.
        return principal * Math.pow(growth, periods) + seriesSum(growth, 0, periods - 1) * contribution;
    }

    /**
     * Reads back what saveInputs stored and reapplies local formatting with localizeNumbers(...,
     * false); missing keys give empty fields and spinner position 0.
     */
    private void restoreInputs() {
        principalEdit.setText(formatter.localizeNumbers(statePrefs.getString("txt1", ""), false));
        rateEdit.setText(formatter.localizeNumbers(statePrefs.getString("txt2", ""), false));
        durationEdit.setText(formatter.localizeNumbers(statePrefs.getString("txt3", ""), false));
        periodsPerYearEdit.setText(formatter.localizeNumbers(statePrefs.getString("txt4", ""), false));
        contributionEdit.setText(formatter.localizeNumbers(statePrefs.getString("txt5", ""), false));
        // The result is restored after the five fields because setting their text fires
        // afterTextChanged, which blanks resultView when a required field is empty.
        resultView.setText(statePrefs.getString("txt6", ""));
        periodSpinner.setSelection(statePrefs.getInt("period", 0));
        additionSpinner.setSelection(statePrefs.getInt("addition", 0));

        principalEdit.requestFocus();

        // getView() is non-null here because restoreInputs runs only from onResume, after
        // onViewCreated; currencySymbol was set just before the call.
        TextView textView_10 = getView().findViewById(R.id.text_10);
        TextView textView_11 = getView().findViewById(R.id.text_11);
        textView_10.setText(currencySymbol);
        textView_11.setText(currencySymbol);
    }

    // Geometric sum of base^k for k running from "from" to "to"
    private double seriesSum(double base, double from, double to) {
        // The upper bound is inclusive, so the range 0..to has to + 1 terms.
        double terms = to + 1;
        // Uses (base^terms − 1)/(base − 1); a base of exactly 1 would divide by zero, so in that
        // case each term counts as 1.
        double sum = base != 1 ? (Math.pow(base, terms) - 1) / (base - 1) : terms;
        // A nonzero start subtracts the sum over 0..from−1, computed by one recursive call with
        // from 0. Example: base 1.1, from 1, to 3 gives 4.641 − 1 = 3.641, which is 1.1 + 1.21 +
        // 1.331.
        return from >= 1 ? sum - seriesSum(base, 0, from - 1) : sum;
    }

    /**
     * Stores the field text without grouping so that restoreInputs can localize it again; the
     * result is stored exactly as shown.
     */
    private void saveInputs() {
        SharedPreferences.Editor editor = statePrefs.edit();
        editor.putString("txt1", formatter.stripGrouping(principalEdit.getText().toString()));
        editor.putString("txt2", formatter.stripGrouping(rateEdit.getText().toString()));
        editor.putString("txt3", formatter.stripGrouping(durationEdit.getText().toString()));
        editor.putString("txt4", formatter.stripGrouping(periodsPerYearEdit.getText().toString()));
        editor.putString("txt5", formatter.stripGrouping(contributionEdit.getText().toString()));
        editor.putString("txt6", resultView.getText().toString());
        editor.putInt("period", periodSpinner.getSelectedItemPosition());
        editor.putInt("addition", additionSpinner.getSelectedItemPosition());
        // apply writes the edit in the background, so onPause does not block on disk.
        editor.apply();
    }

    // Future value with each contribution added at the start of its period
    private double futureValueAtStart(double principal, double rate, double periods, double contribution) {
        double growth = rate + 1;
        // Each contribution earns one more period than in futureValueAtEnd, so the series runs
        // from growth^1 to growth^periods. With principal 1000, rate 0.01, periods 2 and
        // contribution 100 the result is 1020.1 + 100 × 2.0301 = 1223.11.
        return principal * Math.pow(growth, periods) + seriesSum(growth, 1, periods) * contribution;
    }

    private void playInvalidSound() {
        // Both channels get half the stored volume (0.2 for the default 0.4), played at 1.5× rate
        // with no loop and priority 0.
        if (soundEnabled)
            invalidSoundPool.play(invalidSoundId, soundVolume / 2, soundVolume / 2, 0, 0, 1.5f);
    }

    private void calculate() {
        int mode = periodSpinner.getSelectedItemPosition();
        int contributionTiming = additionSpinner.getSelectedItemPosition();

        double P, J, n, y, P2;
        try {
            // A parse failure in any of these fields shows R.string.err_input, plays the invalid
            // sound and leaves the computation undone.
            P = Double.parseDouble(formatter.stripGrouping(principalEdit.getText().toString()));
            // The rate is entered as a percent: 6 becomes 0.06.
            J = Double.parseDouble(formatter.stripGrouping(rateEdit.getText().toString())) / 100;
            n = Double.parseDouble(formatter.stripGrouping(durationEdit.getText().toString()));
            y = Double.parseDouble(formatter.stripGrouping(periodsPerYearEdit.getText().toString()));
            // An empty contribution field counts as 0 instead of failing the parse.
            P2 = contributionEdit.getText().length() == 0 ? 0 : Double.parseDouble(formatter.stripGrouping(contributionEdit.getText().toString()));
        } catch (NumberFormatException e) {
            resultView.setText(getResources().getString(R.string.err_input));
            playInvalidSound();
            return;
        }

        // Zero principal, rate, duration or periods per year is rejected. This also keeps
        // seriesSum off its base-1 branch and keeps the divisions by y below from dividing by
        // zero.
        if (J == 0 || P == 0 || n == 0 || y == 0) {
            resultView.setText(getResources().getString(R.string.err_input));
            playInvalidSound();
            return;
        }

        // Converts yearly figures to per-period ones. Example: rate 6, periods per year 12,
        // duration 24 with periodSpinner at 1, and contribution 1200 give J = 0.005, n = 24 / 12 ×
        // 12 = 24 periods and P2 = 100 per period.
        J /= y;
        n = mode == 1 ? n / 12 : n;
        n *= y;
        P2 /= y;

        double result;
        try {
            result = (contributionTiming == 0) ?
                    futureValueAtStart(P, J, n, P2) : futureValueAtEnd(P, J, n, P2);
        } catch (NumberFormatException e) {
            resultView.setText(getResources().getString(R.string.error));
            playInvalidSound();
            return;
        }

        // Formatted with the currency instance built in onResume, not with formatter.
        resultView.setText(numberFormat.format(result));
    }

    /**
     * Spinner positions are left as they are; emptying the fields also fires afterTextChanged.
     */
    private void clearFields() {
        principalEdit.setText("");
        rateEdit.setText("");
        durationEdit.setText("");
        periodsPerYearEdit.setText("");
        contributionEdit.setText("");
        resultView.setText("");
        principalEdit.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The latest text is saved as the fragment leaves the screen, and onResume restores it.
        saveInputs();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor defValEditor = defaultPreferences.edit();
        // Records 4 under start_calculator in the default preferences.
        defValEditor.putInt("start_calculator", 4);
        defValEditor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are reread on every resume, so changes made elsewhere take effect when the
        // screen returns.
        soundEnabled = settingsPrefs.getBoolean("sound", false);
        soundVolume = settingsPrefs.getFloat("sound_val", 0.4f);
        int decPlaces = settingsPrefs.getInt("dec_places", 0);
        int numFormat = settingsPrefs.getInt("num_format", 0);
        formatter = new NumberFormatter(numFormat, decPlaces);

        numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Must be set before restoreInputs, which writes it into both currency labels.
        currencySymbol = numberFormat.getCurrency().getSymbol(Locale.getDefault());

        // The point button shows the formatter's decimal separator, and afterTextChanged uses the
        // same value to decide whether to regroup a field.
        decimalSeparator = formatter.getDecimalSeparator();
        pointButton.setText(decimalSeparator);

        // Called last because it needs both formatter and currencySymbol to be set.
        restoreInputs();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // Both spinners take their entries from string arrays wrapped in SpinnerTextAdapter;
        // calculate and saveInputs use only the position, never the text.
        ArrayList<String> periodList = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.percent_period).length; i++) {
            periodList.add(getResources().getStringArray(R.array.percent_period)[i]);
        }
        ArrayAdapter<String> percentPeriodAdapter = new SpinnerTextAdapter(getContext(), periodList);
        percentPeriodAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        periodSpinner = view.findViewById(R.id.percent_period);
        periodSpinner.setAdapter(percentPeriodAdapter);

        ArrayList<String> periodAdd = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.period_add).length; i++) {
            periodAdd.add(getResources().getStringArray(R.array.period_add)[i]);
        }
        ArrayAdapter<String> additionAdapter = new SpinnerTextAdapter(getContext(), periodAdd);
        additionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        additionSpinner = view.findViewById(R.id.add_period);
        additionSpinner.setAdapter(additionAdapter);

        CalculatorButton buttonClear = view.findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(v -> onClearClicked(v));

        CalculatorButton buttonOk = view.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(v -> onOkClicked(v));

        principalEdit = view.findViewById(R.id.adv_edit_1);
        // TYPE_NULL keeps the system soft keyboard from editing the field; the touch and focus
        // listeners are inherited from KeypadFragment. The same setup repeats for all five fields.
        principalEdit.setInputType(InputType.TYPE_NULL);
        principalEdit.setOnTouchListener(editTouchListener);
        principalEdit.setOnFocusChangeListener(focusListener);
        // All five fields share this fragment as their watcher, so afterTextChanged finds the
        // changed field by its focus.
        principalEdit.addTextChangedListener(this);
        principalEdit.setFilters(new InputFilter[]{
                new CompoundInterestFragment.DigitInputFilter()
        });

        rateEdit = view.findViewById(R.id.adv_edit_2);
        rateEdit.setInputType(InputType.TYPE_NULL);
        rateEdit.setOnTouchListener(editTouchListener);
        rateEdit.setOnFocusChangeListener(focusListener);
        rateEdit.addTextChangedListener(this);
        rateEdit.setFilters(new InputFilter[]{
                new CompoundInterestFragment.DigitInputFilter()
        });

        durationEdit = view.findViewById(R.id.adv_edit_3);
        durationEdit.setInputType(InputType.TYPE_NULL);
        durationEdit.setOnTouchListener(editTouchListener);
        durationEdit.setOnFocusChangeListener(focusListener);
        durationEdit.addTextChangedListener(this);
        durationEdit.setFilters(new InputFilter[]{
                new CompoundInterestFragment.DigitInputFilter()
        });

        periodsPerYearEdit = view.findViewById(R.id.adv_edit_4);
        periodsPerYearEdit.setInputType(InputType.TYPE_NULL);
        periodsPerYearEdit.setOnTouchListener(editTouchListener);
        periodsPerYearEdit.setOnFocusChangeListener(focusListener);
        periodsPerYearEdit.addTextChangedListener(this);
        periodsPerYearEdit.setFilters(new InputFilter[]{
                new CompoundInterestFragment.DigitInputFilter()
        });

        contributionEdit = view.findViewById(R.id.adv_edit_5);
        contributionEdit.setInputType(InputType.TYPE_NULL);
        contributionEdit.setOnTouchListener(editTouchListener);
        contributionEdit.setOnFocusChangeListener(focusListener);
        contributionEdit.addTextChangedListener(this);
        contributionEdit.setFilters(new InputFilter[]{
                new CompoundInterestFragment.DigitInputFilter()
        });

        resultView = view.findViewById(R.id.cc_res);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the focused, non-empty field is regrouped, so text set from code on an unfocused
        // field stays as it is. Text that already holds the decimal separator is also left alone.
        if (principalEdit.isFocused() && principalEdit.length() != 0) {
            String principalText = principalEdit.getText().toString();
            if (!principalText.contains(decimalSeparator)) {
                principalText = formatter.localizeNumbers(principalText, true);
                // The watcher is detached around setText so that the regrouping does not trigger
                // afterTextChanged again, and the cursor is then moved back to the end of the new
                // text.
                principalEdit.removeTextChangedListener(this);
                principalEdit.setText(principalText);
                principalEdit.setSelection(principalEdit.length());
                principalEdit.addTextChangedListener(this);
            }
        } else if (rateEdit.isFocused() && rateEdit.length() != 0) {
            String rateText = rateEdit.getText().toString();
            if (!rateText.contains(decimalSeparator)) {
                rateText = formatter.localizeNumbers(rateText, true);
                rateEdit.removeTextChangedListener(this);
                rateEdit.setText(rateText);
                rateEdit.setSelection(rateEdit.length());
                rateEdit.addTextChangedListener(this);
            }
        } else if (durationEdit.isFocused() && durationEdit.length() != 0) {
            String durationText = durationEdit.getText().toString();
            if (!durationText.contains(decimalSeparator)) {
                durationText = formatter.localizeNumbers(durationText, true);
                durationEdit.removeTextChangedListener(this);
                durationEdit.setText(durationText);
                durationEdit.setSelection(durationEdit.length());
                durationEdit.addTextChangedListener(this);
            }
        } else if (periodsPerYearEdit.isFocused() && periodsPerYearEdit.length() != 0) {
            String periodsPerYearText = periodsPerYearEdit.getText().toString();
            if (!periodsPerYearText.contains(decimalSeparator)) {
                periodsPerYearText = formatter.localizeNumbers(periodsPerYearText, true);
                periodsPerYearEdit.removeTextChangedListener(this);
                periodsPerYearEdit.setText(periodsPerYearText);
                periodsPerYearEdit.setSelection(periodsPerYearEdit.length());
                periodsPerYearEdit.addTextChangedListener(this);
            }
        } else if (contributionEdit.isFocused() && contributionEdit.length() != 0) {
            String contributionText = contributionEdit.getText().toString();
            if (!contributionText.contains(decimalSeparator)) {
                contributionText = formatter.localizeNumbers(contributionText, true);
                contributionEdit.removeTextChangedListener(this);
                contributionEdit.setText(contributionText);
                contributionEdit.setSelection(contributionEdit.length());
                contributionEdit.addTextChangedListener(this);
            }
        }
        // An empty principal, rate, duration or contribution clears any shown result; periods per
        // year is not part of this check.
        if (principalEdit.length() == 0 || rateEdit.length() == 0 || durationEdit.length() == 0 || contributionEdit.length() == 0)
            resultView.setText("");
    }

    /**
     * beforeTextChanged and onTextChanged are required by TextWatcher and do nothing here.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutRes, a KeypadFragment field, names the layout this fragment uses.
        layoutRes = R.layout.compound_interest;
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        statePrefs = getActivity().getSharedPreferences(getString(R.string.percent_save), Context.MODE_PRIVATE);

        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        invalidSoundPool = new SoundPool.Builder().setAudioAttributes(audioAttrib).build();
        // SoundPool.load runs asynchronously; the returned ID is what playInvalidSound passes to
        // play.
        invalidSoundId = invalidSoundPool.load(getContext(), R.raw.invalid, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the pool created in onCreate; playInvalidSound must not run after this point.
        invalidSoundPool.release();
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Rejects an insertion when isTruncated reports it for the field's current text plus the new
     * text. isTruncated strips the field's grouping itself; the new text is stripped here.
     */
    private class DigitInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // formatter is null before the first onResume, so every insertion is accepted.
            // Returning null keeps the inserted text, and returning "" drops it.
            if (formatter != null) {
                String digits = dest.toString();
                String partToAppend = formatter.stripGrouping(source.toString());
                if (formatter.isTruncated(digits, partToAppend))
                    return "";
            }
            return null;
        }
    }

}
