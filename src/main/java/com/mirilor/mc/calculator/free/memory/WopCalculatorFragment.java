/*
 * Drives a calculator screen whose input holds at most one pending operation. Each key press
 * reaches onKeyClick, which hands it to one method that rewrites the input through setInput. "="
 * and the operators pass the text to ExpressionEvaluator, and function keys go to
 * ScientificFunctions. wasResultShown, set after every computed value, tells insertDigit to
 * replace the operand instead of extending it. onPause saves texts, flags and memory cells, and
 * onStart reads settings, texts and cells back, so the two must stay paired.
 */
package com.mirilor.mc.calculator.free.memory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorButton;
import com.mirilor.mc.calculator.free.general.InputEdit;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.ui.BannerAds;
import app.ui.InterstitialAds;
import app.ui.NumberFormatter;
import app.ui.SuperscriptUtils;

/**
 * Arithmetic calculator screen without operator precedence: one pending operation "a op b",
 * worked out when the next operator or "=" comes; scientific function keys, memory cells
 * (wop_memory.db), history panel (calc_history.db), key sounds and vibration.
 */
@SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
public class WopCalculatorFragment extends Fragment {

  // Screen state written in onPause and read back in onStart.
  private SharedPreferences stateSharedPreferences;
  private SharedPreferences defaultPreferences;
  private SoundPool soundPool;
  private int keySound;
  private int deleteSound;
  private int okSound;
  private int invalidSound;
  private Vibrator vibrator;
  private boolean soundEnabled;
  // Matches the default that onStart reads from "sound_val".
  private float soundVolume = 0.4F;
  private boolean vibrationEnabled;
  private boolean colorizeView;
  private int numberFormat;
  private int decimalPlaces;
  private NumberFormatter formatter;
  private String decimalSeparator;
  private ScientificFunctions functions;
  private InputEdit input;
  private InputEdit display;
  private LinearLayout displayLayout;
  private LinearLayout historyLayout;
  private ListView historyList;
  private Button memoryButton;
  private CalculatorButton radButton;
  private CalculatorButton separatorButton;
  private AdView adView;
  private ArrayList<HistoryEntry> historyEntries = new ArrayList<>();
  private ArrayList<MemoryEntry> memoryCells = new ArrayList<>();
  // Index into memoryCells; onStart clamps it and onPause saves it as "num_memory".
  private int memoryIndex = 0;
  private boolean historyShown = false;
  // Stored as "rad": 0 for radians, 1 for degrees.
  private boolean isRadian = true;
  // True while the current operand is a computed value: the next digit starts a new number.
  private boolean wasResultShown = false;
  // The trig key pressed last (0: none) and its operand, worked out again when the angle unit flips.
  private int lastTrigId = 0;
  private String lastTrigOperand;

  public WopCalculatorFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    defaultPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
    stateSharedPreferences = requireActivity().getSharedPreferences(getString(R.string.wop_calc_save), Context.MODE_PRIVATE);
    // Built once per fragment; the sound ids loaded here are the ones onKeyTouch and
    // playInvalidSound play.
    AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();
    keySound = soundPool.load(getActivity(), R.raw.key, 1);
    deleteSound = soundPool.load(getActivity(), R.raw.del, 1);
    okSound = soundPool.load(getActivity(), R.raw.ok, 1);
    invalidSound = soundPool.load(getActivity(), R.raw.invalid, 1);
    vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.wop_calculator, container, false);
    displayLayout = view.findViewById(R.id.wop_display);
    display = view.findViewById(R.id.wop_view);
    input = view.findViewById(R.id.wop_input);
    memoryButton = view.findViewById(R.id.wop_m);
    memoryButton.setOnClickListener(this::openMemoryCells);
    memoryButton.setOnTouchListener(this::onKeyTouch);
    radButton = view.findViewById(R.id.wop_rad);
    separatorButton = view.findViewById(R.id.wop_separator);
    setupKeys(view);
    // A long press on the clear key empties input and display; a short press goes through
    // onKeyClick as a backspace.
    view.findViewById(R.id.wop_clear).setOnLongClickListener(v -> {
      clearAll();
      return true;
    });
    historyLayout = view.findViewById(R.id.layout_history);
    historyList = view.findViewById(R.id.history_list);
    Toolbar toolbar = view.findViewById(R.id.toolbar_history);
    toolbar.setTitle(R.string.history_label);
    toolbar.setNavigationOnClickListener(v -> hideHistory());
    // A top margin other than 0 means the panel sits below the display, so this press makes it
    // full screen, and the other way round.
    view.findViewById(R.id.history_top).setOnClickListener(v ->
        placeHistory(((FrameLayout.LayoutParams) historyLayout.getLayoutParams()).topMargin != 0));
    view.findViewById(R.id.menu_history).setOnClickListener(this::showHistoryMenu);
    historyList.setOnItemClickListener((parent, row, position, id) -> {
      // The expression is put back in the input; "=" works it out again.
      setInput(localize(historyEntries.get(position).getExpression()));
      // The restored expression is for editing, not a result, so the next digit extends it.
      wasResultShown = false;
      hideHistory();
    });
    historyList.setOnItemLongClickListener((parent, row, position, id) -> {
      confirmDeleteHistory(historyEntries.get(position).getId(), getString(R.string.history_delete));
      return true;
    });
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Settings are read on every start, so changes made in the settings screen apply when the user
    // comes back.
    soundEnabled = defaultPreferences.getBoolean("sound", false);
    soundVolume = defaultPreferences.getFloat("sound_val", 0.4F);
    vibrationEnabled = defaultPreferences.getBoolean("vibro", false);
    colorizeView = defaultPreferences.getBoolean("view_color", false);
    numberFormat = defaultPreferences.getInt("num_format", 0);
    decimalPlaces = defaultPreferences.getInt("dec_places", 0);
    formatter = new NumberFormatter(numberFormat, decimalPlaces);
    decimalSeparator = formatter.getDecimalSeparator();
    separatorButton.setText(decimalSeparator);
    // A new ScientificFunctions is built each time, with the current formatter and sound settings.
    functions = new ScientificFunctions(formatter, display, requireContext(), soundEnabled, soundPool,
        invalidSound, soundVolume, colorizeView);
    functions.setInputField(input);
    // Saved texts are '.'-based without grouping, so they are localised for the current format.
    input.setText(localize(stateSharedPreferences.getString("input", "")));
    input.setSelection(input.length());
    showDisplay(localize(stateSharedPreferences.getString("expr_view", "")));
    wasResultShown = stateSharedPreferences.getBoolean("result", false);
    isRadian = stateSharedPreferences.getInt("rad", 0) == 0;
    radButton.setText(isRadian ? R.string.radian : R.string.degree);
    // WopMemoryCells may have changed the cells and the chosen index, so both are read again.
    loadMemoryCells();
    // Example: a saved index 7 with five cells becomes 4, and a negative one becomes 0.
    memoryIndex = Math.max(0, Math.min(stateSharedPreferences.getInt("num_memory", 0), memoryCells.size() - 1));
    showMemoryCell();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences.Editor editor = stateSharedPreferences.edit();
    editor.putString("input", formatter.stripGrouping(input.getText().toString()));
    editor.putString("expr_view", formatter.stripGrouping(display.getText().toString()));
    editor.putBoolean("result", wasResultShown);
    editor.putInt("rad", isRadian ? 0 : 1);
    editor.putInt("num_memory", memoryIndex);
    editor.apply();
    defaultPreferences.edit().putInt("start_calculator", 0).apply();
    // Saved here before WopMemoryCells opens and read back in onStart after it closes, so changes
    // on either side are kept.
    saveMemoryCells();
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // MainStart makes a new fragment each time it starts, so each one frees its own SoundPool.
    soundPool.release();
    if (adView != null) {
      adView.removeAllViews();
      adView.destroy();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 1 is WopMemoryCells; onStart clamps the index to the cells it loads.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
      memoryIndex = data.getIntExtra("number", 0);
      stateSharedPreferences.edit().putInt("num_memory", memoryIndex).apply();
    }
  }

  public boolean isHistoryExpanded() {
    return historyShown;
  }

  public void hideHistoryPanel() {
    hideHistory();
  }

  // Every CalculatorButton gets the key click and the sound/vibration touch listener.
  private void setupKeys(View view) {
    // Recurses through the whole layout, so keys inside nested rows are wired too.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        setupKeys(((ViewGroup) view).getChildAt(i));
      }
    } else if (view instanceof CalculatorButton) {
      view.setOnClickListener(this::onKeyClick);
      view.setOnTouchListener(this::onKeyTouch);
    }
  }

  // Sound on release (delete and ok sounds for clear and "="), 50 ms vibration on press.
  private boolean onKeyTouch(View view, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP && soundEnabled) {
      int sound = view.getId() == R.id.wop_clear ? deleteSound : view.getId() == R.id.wop_equal ? okSound : keySound;
      soundPool.play(sound, soundVolume, soundVolume, 0, 0, 1.5F);
    }
    if (event.getAction() == MotionEvent.ACTION_DOWN && vibrationEnabled) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(50L);
      }
    }
    // false leaves the event to the button, so its click listener still fires.
    return false;
  }

  private void onKeyClick(View view) {
    int id = view.getId();
    if (id != R.id.wop_rad) {
      // Any key but the angle switch ends the chance to redo the last trig function in the other
      // unit.
      lastTrigId = 0;
    }
    boolean accepted;
    switch (id) {
      case R.id.madd:
        accepted = addToMemory("+");
        break;
      case R.id.mminus:
        accepted = addToMemory("\u2212");
        break;
      case R.id.minput:
        accepted = inputFromMemory();
        break;
      case R.id.mclear:
        memoryCells.get(memoryIndex).setResult("0");
        showMemoryCell();
        accepted = true;
        break;
      case R.id.wop_history:
        if (historyShown) {
          hideHistory();
        } else {
          showHistory();
        }
        accepted = true;
        break;
      case R.id.wop_equal:
        accepted = calculate();
        break;
      case R.id.wop_clear:
        accepted = performBackspace();
        break;
      case R.id.wop_sign:
        accepted = toggleSign();
        break;
      case R.id.wop_rad:
        accepted = toggleAngleUnit();
        break;
      case R.id.wop_pow_n:
        accepted = insertPlaceholder(false);
        break;
      case R.id.wop_root_n:
        accepted = insertPlaceholder(true);
        break;
      case R.id.wop_sin:
      case R.id.wop_cos:
      case R.id.wop_tan:
      case R.id.wop_arc_sin:
      case R.id.wop_arc_cos:
      case R.id.wop_arc_tan:
      case R.id.wop_ln:
      case R.id.wop_log:
      case R.id.wop_exp:
      case R.id.wop_round:
      case R.id.wop_factorial:
      case R.id.wop_reciprocal:
      case R.id.wop_percent:
      case R.id.wop_square:
      case R.id.wop_cube:
      case R.id.wop_sqrt:
      case R.id.wop_cube_root:
        accepted = applyFunction(id);
        break;
      // Digits, the separator and + − × ÷ send their labels.
      default: {
        String label = ((CalculatorButton) view).getText().toString();
        // Labels that ExpressionUtils treats as operators go to insertOperator; every other label,
        // digits and the separator, goes to insertDigit.
        accepted = ExpressionUtils.isOperator(label) ? insertOperator(label) : insertDigit(label);
        break;
      }
    }
    if (!accepted) {
      // Only refused keys return false. Keys whose errors ScientificFunctions or showError already
      // signalled return true, so the invalid sound does not play twice.
      playInvalidSound();
    }
  }

  // The operand being typed: the text after the operator, or all of it.
  private static String currentOperand(String text) {
    return ExpressionUtils.containsOperator(text) ? text.substring(ExpressionUtils.indexOfOperator(text) + 1) : text;
  }

  // True while a power's exponent or a root's index is typed into the operand.
  private static boolean inExponent(String operand) {
    return operand.contains("\u207f") || operand.contains("\u221a") || SuperscriptUtils.firstSuperscript(operand) != null;
  }

  // '.'-based text without grouping to display form.
  private String localize(String plain) {
    try {
      // If the formatter fails, the text is shown as it is rather than lost.
      return formatter.localizeNumbers(plain, false);
    } catch (RuntimeException e) {
      return plain;
    }
  }

  // Sets the input with its numbers grouped again.
  private void setInput(String text) {
    input.setText(localize(formatter.stripGrouping(text)));
    // The cursor goes to the end, where all typing happens.
    input.setSelection(input.length());
  }

  private void showDisplay(String text) {
    display.setText(text);
    if (colorizeView) {
      ExpressionUtils.highlightOperators(display);
    }
  }

  private boolean insertDigit(String key) {
    String text = input.getText().toString();
    String operand = currentOperand(text);
    if (wasResultShown) {
      // After a result the operand is cut off the text: with 42 shown as a result, pressing 7
      // leaves "7".
      text = text.substring(0, text.length() - operand.length());
      operand = "";
      wasResultShown = false;
    }
    boolean separator = key.equals(decimalSeparator);
    if (inExponent(operand)) {
      // Inside a power's exponent or a root's index the separator is passed on as '.' for
      // insertSuperscript to convert.
      return insertSuperscript(text, separator ? "." : key);
    }
    if (separator) {
      // A second separator, or one in a number written with E, is refused.
      if (operand.contains(decimalSeparator) || operand.contains("E")) {
        return false;
      }
      if (operand.isEmpty() || operand.equals("-")) {
        // A bare separator becomes "0" plus the separator, and after a lone minus "-0" plus the
        // separator.
        key = "0" + key;
      }
    } else if (formatter.isTruncated(text, key)) {
      // formatter.isTruncated decides whether the text may take another digit; a refusal plays the
      // invalid sound.
      return false;
    }
    setInput(text + key);
    return true;
  }

  // Types one character of an exponent (at the end) or of a root index (before the √) as
  // superscript; the first one replaces the placeholder ⁿ.
  private boolean insertSuperscript(String text, String plain) {
    String superscript = SuperscriptUtils.plainToSuperscript(plain);
    if (text.contains("\u207f")) {
      // Only the placeholder is replaced: "2ⁿ" with 3 becomes "2³", and "ⁿ√8" becomes "³√8".
      setInput(text.replace("\u207f", superscript));
      return true;
    }
    if (SuperscriptUtils.wouldExceedLimit(currentOperand(text), superscript)) {
      return false;
    }
    // Root index characters go just before the √, so "³√8" with 2 becomes "³²√8"; exponent
    // characters go at the end.
    int at = text.contains("\u221a") ? text.indexOf('\u221a') : text.length();
    setInput(text.substring(0, at) + superscript + text.substring(at));
    return true;
  }

  // xⁿ appends the exponent placeholder to the operand; ⁿ√ puts the index placeholder before it.
  private boolean insertPlaceholder(boolean root) {
    String text = input.getText().toString();
    String operand = currentOperand(text);
    // An empty operand, a lone minus, or an operand already holding a power or root is refused, so
    // each operand carries at most one.
    if (operand.isEmpty() || operand.equals("-") || inExponent(operand)) {
      return false;
    }
    // Example with "5+8": the root key gives "5+ⁿ√8", the power key "5+8ⁿ".
    setInput(root ? text.substring(0, text.length() - operand.length()) + "\u207f\u221a" + operand : text + "\u207f");
    // Cleared so the next digit fills the placeholder instead of cutting off the operand.
    wasResultShown = false;
    return true;
  }

  // Works out a typed power or root in the operand, so that it is a plain number again. Returns
  // false when there is none to work out yet or it failed; the error is already shown then.
  private boolean resolveOperand() {
    String operand = currentOperand(input.getText().toString());
    if (!inExponent(operand)) {
      return true;
    }
    if (operand.contains("\u207f")) {
      // An unfilled placeholder cannot be worked out; the invalid sound plays here because the
      // callers then report the key as handled.
      playInvalidSound();
      return false;
    }
    // A null result or the error string counts as failure and leaves wasResultShown unchanged.
    String result = operand.contains("\u221a") ? functions.nthRoot() : functions.power();
    if (result == null || result.equals(getString(R.string.error))) {
      return false;
    }
    wasResultShown = true;
    return true;
  }

  // An operator after "a op b" first works it out; after an operator it replaces that one.
  private boolean insertOperator(String operator) {
    String text = input.getText().toString();
    // There is nothing to apply an operator to: the input is empty or ends in a lone minus sign.
    if (text.isEmpty() || text.endsWith("-")) {
      return false;
    }
    if (ExpressionUtils.isOperator(text.substring(text.length() - 1))) {
      // A trailing operator is swapped: "5+" followed by × gives "5×".
      setInput(text.substring(0, text.length() - 1) + operator);
      return true;
    }
    if (!resolveOperand()) {
      // The failure was already signalled, so the key counts as handled.
      return true;
    }
    text = input.getText().toString();
    if (ExpressionUtils.countOperators(text) > 0) {
      // "5+3" followed by × shows "(5+3) = 8" and leaves "8×"; an evaluation error keeps the text
      // as it was.
      if (evaluateAndShow(text) == null) {
        return true;
      }
      text = input.getText().toString();
    }
    if (text.endsWith(decimalSeparator)) {
      // A number ending in the separator, as in "5.", loses the separator before the operator is
      // added.
      text = text.substring(0, text.length() - 1);
    }
    setInput(text + operator);
    // Reset because the operand after the new operator is typed from scratch; insertDigit must not
    // cut off the first operand.
    wasResultShown = false;
    return true;
  }

  // Shows "(a op b) = r" and puts r in the input; null after an error.
  private String evaluateAndShow(String text) {
    String result;
    try {
      // The exception message carries the error code that getErrorMessage turns into text.
      result = formatter.formatNumber(ExpressionEvaluator.evaluate(
          ExpressionUtils.toEvalSyntax(formatter.stripGrouping(text)), isRadian));
    } catch (RuntimeException e) {
      showError(e.getMessage());
      return null;
    }
    showDisplay("(" + text + ") = " + result);
    setInput(result);
    wasResultShown = true;
    return result;
  }

  // "=": works out "a op b" or a typed power or root and adds it to the history; a lone operand
  // (or "a op") is only worked out again.
  private boolean calculate() {
    // The text before any resolving is kept, so the history shows what was typed, such as "2³",
    // not "8".
    String text = input.getText().toString();
    if (!resolveOperand()) {
      return true;
    }
    String resolved = input.getText().toString();
    String operand = ExpressionUtils.getSecondOperand(resolved, decimalSeparator);
    String result = resolved;
    // With a real second operand, "a op b" is evaluated, shown and recorded.
    if (!operand.isEmpty() && !operand.equals("-")) {
      result = evaluateAndShow(resolved);
    } else if (resolved.equals(text)) {
      // Nothing was resolved and no second operand exists, so no history is added; wasResultShown
      // is set only for a non-null result.
      try {
        if (functions.evaluateCurrent() != null) {
          wasResultShown = true;
        }
      } catch (RuntimeException e) {
        showError(e.getMessage());
      }
      return true;
    }
    // Reached after a two-operand evaluation or a resolved power or root: "2³" is recorded with
    // result "8", and an evaluation error (null) records nothing.
    if (result != null) {
      addHistoryRecord(formatter.stripGrouping(text), formatter.stripGrouping(result));
    }
    return true;
  }

  private boolean applyFunction(int id) {
    if (!resolveOperand()) {
      return true;
    }
    String text = input.getText().toString();
    // The operand is captured before the function runs, since the input then holds its result;
    // with no second operand the first one is used.
    String operand = ExpressionUtils.getSecondOperand(text, decimalSeparator);
    if (operand.isEmpty()) {
      operand = ExpressionUtils.getFirstOperand(text, decimalSeparator);
    }
    String result;
    try {
      result = callFunction(id);
    } catch (RuntimeException e) {
      showError(e.getMessage());
      return true;
    }
    if (result != null && !result.equals(getString(R.string.error))) {
      // Only successful trig calls are remembered for toggleAngleUnit; errors and other functions
      // leave lastTrigId at the 0 that onKeyClick set.
      wasResultShown = true;
      if (trigName(id) != null) {
        lastTrigId = id;
        lastTrigOperand = operand;
      }
    }
    return true;
  }

  // Runs a function key on the input; ScientificFunctions shows the result or the error.
  private String callFunction(int id) {
    switch (id) {
      case R.id.wop_sin:
        return functions.sin(isRadian);
      case R.id.wop_cos:
        return functions.cos(isRadian);
      case R.id.wop_tan:
        return functions.tan(isRadian);
      case R.id.wop_arc_sin:
        return functions.arcsin(isRadian);
      case R.id.wop_arc_cos:
        return functions.arccos(isRadian);
      case R.id.wop_arc_tan:
        return functions.arctan(isRadian);
      case R.id.wop_ln:
        return functions.ln();
      case R.id.wop_log:
        return functions.log();
      case R.id.wop_exp:
        return functions.exp();
      case R.id.wop_round:
        return functions.round();
      case R.id.wop_factorial:
        return functions.factorial();
      case R.id.wop_reciprocal:
        return functions.reciprocal();
      case R.id.wop_percent:
        return functions.percent();
      case R.id.wop_square:
        return functions.square();
      case R.id.wop_cube:
        return functions.cube();
      case R.id.wop_sqrt:
        return functions.squareRoot();
      default:
        // The default covers wop_cube_root, the only remaining id that applyFunction passes in.
        return functions.cubeRoot();
    }
  }

  private static String trigName(int id) {
    // The name rebuilds the expression label for a rerun, and null marks a key that is not a trig
    // function.
    switch (id) {
      case R.id.wop_sin:
        return "sin";
      case R.id.wop_cos:
        return "cos";
      case R.id.wop_tan:
        return "tan";
      case R.id.wop_arc_sin:
        return "arcsin";
      case R.id.wop_arc_cos:
        return "arccos";
      case R.id.wop_arc_tan:
        return "arctan";
      default:
        return null;
    }
  }

  // Flips radians/degrees; right after a trig key, that function is worked out again in the new unit.
  private boolean toggleAngleUnit() {
    isRadian = !isRadian;
    radButton.setText(isRadian ? R.string.radian : R.string.degree);
    if (lastTrigId != 0) {
      // The saved expression is set only for this rerun and cleared afterwards, even when the
      // rerun throws. lastTrigId stays set, so flipping the unit twice reruns twice.
      functions.setSavedExpression(trigName(lastTrigId) + "(" + lastTrigOperand + ")");
      try {
        callFunction(lastTrigId);
      } catch (RuntimeException e) {
        showError(e.getMessage());
      }
      functions.setSavedExpression(null);
    }
    return true;
  }

  // Toggles the ASCII sign of the operand; not inside an exponent or root.
  private boolean toggleSign() {
    String text = input.getText().toString();
    String operand = currentOperand(text);
    if (inExponent(operand)) {
      return false;
    }
    String head = text.substring(0, text.length() - operand.length());
    // "5+3" becomes "5+-3", and "-3" becomes "3" again.
    setInput(head + (operand.startsWith("-") ? operand.substring(1) : "-" + operand));
    return true;
  }

  // Deletes one character. A root's index is deleted before its √, and the √ goes with the last
  // index character.
  private boolean performBackspace() {
    String text = input.getText().toString();
    if (text.isEmpty()) {
      return false;
    }
    // at ends the span to delete: the √ position when a root is typed, otherwise the end of the
    // text.
    int at = text.contains("\u221a") ? text.indexOf('\u221a') : text.length();
    int from = at - 1;
    // Traces: "³²√8" loses ² and gives "³√8". "³√8" and "5+³√8" lose both the index and the √,
    // giving "8" and "5+8", because the index there starts the text or follows an operator.
    if (at < text.length() && (from == 0 || ExpressionUtils.isOperator(text.substring(from - 1, from)))) {
      at++;
    }
    setInput(text.substring(0, from) + text.substring(at));
    // Cleared so the next digit continues the edited number.
    wasResultShown = false;
    return true;
  }

  private void clearAll() {
    input.setText("");
    // Memory cells and history are left untouched.
    display.setText("");
    wasResultShown = false;
  }

  private void showError(String code) {
    // Every error message comes with the shake animation and the invalid sound.
    display.setText(getErrorMessage(code));
    display.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
    playInvalidSound();
  }

  private String getErrorMessage(String code) {
    if (code == null) {
      // A missing message falls through to the generic error, as does any code not listed below.
      code = "-1";
    }
    switch (code) {
      case "0":
        return getString(R.string.error_expression);
      case "1":
        return getString(R.string.error_zero);
      case "3":
        return getString(R.string.error_factorial);
      case "5":
        return "\u221e";
      case "90":
        return getString(R.string.error_nan);
      case "100":
        return getString(R.string.error_infinity);
      case "101":
        return getString(R.string.error_minus_infinity);
      default:
        return getString(R.string.error);
    }
  }

  private void playInvalidSound() {
    if (soundEnabled) {
      // Played at half the key volume.
      soundPool.play(invalidSound, soundVolume / 2.0F, soundVolume / 2.0F, 0, 0, 1.5F);
    }
  }

  // Loads the cells; an empty table first gets five cells named from memory_cells.
  private void loadMemoryCells() {
    MemoryStore store = new MemoryStore(requireContext());
    memoryCells = store.loadAll();
    if (memoryCells.isEmpty()) {
      for (int i = 0; i < 5; i++) {
        // Names come out as the label itself, then the label followed by 1 to 4.
        MemoryEntry cell = new MemoryEntry(getString(R.string.memory_cells) + (i > 0 ? " " + i : ""), "0");
        store.addEntry(cell);
        memoryCells.add(cell);
      }
    }
    store.close();
  }

  // Cell values are kept '.'-based without grouping.
  private void saveMemoryCells() {
    MemoryStore store = new MemoryStore(requireContext());
    // The table is emptied and refilled, so afterwards it holds exactly the list, in list order.
    store.clearAll();
    for (MemoryEntry cell : memoryCells) {
      store.addEntry(cell);
    }
    store.close();
  }

  private void showMemoryCell() {
    MemoryEntry cell = memoryCells.get(memoryIndex);
    // The value is kept '.'-based and localized only for the label.
    memoryButton.setText(cell.getName() + " = " + localize(cell.getResult()));
  }

  // M+ / M−: the current cell plus or minus the operand.
  private boolean addToMemory(String operator) {
    if (!resolveOperand()) {
      return true;
    }
    String text = input.getText().toString();
    String operand = ExpressionUtils.getSecondOperand(text, decimalSeparator);
    if (operand.isEmpty()) {
      operand = ExpressionUtils.getFirstOperand(text, decimalSeparator);
    }
    // A number is needed; an empty operand or a lone minus is refused.
    if (operand.isEmpty() || operand.equals("-")) {
      return false;
    }
    MemoryEntry cell = memoryCells.get(memoryIndex);
    BigDecimal value;
    try {
      // Example: cell 10, M− with operand 3 evaluates "10−3" and stores 7. The cell value is
      // already stripped, so only the operand needs stripping.
      value = ExpressionEvaluator.evaluate(ExpressionUtils.toEvalSyntax(
          cell.getResult() + operator + formatter.stripGrouping(operand)), isRadian);
    } catch (RuntimeException e) {
      showError(e.getMessage());
      return true;
    }
    cell.setResult(formatter.stripGrouping(formatter.formatNumber(value)));
    showMemoryCell();
    // Set so the next digit replaces the operand that was just added.
    wasResultShown = true;
    return true;
  }

  // MR: the cell value replaces the operand.
  private boolean inputFromMemory() {
    String text = input.getText().toString();
    String operand = currentOperand(text);
    if (inExponent(operand)) {
      return false;
    }
    // "5+3" with a cell holding 7 becomes "5+7".
    setInput(text.substring(0, text.length() - operand.length()) + localize(memoryCells.get(memoryIndex).getResult()));
    // The recalled value counts as a result, so typing replaces it.
    wasResultShown = true;
    return true;
  }

  // Request code 1 must match onActivityResult.
  private void openMemoryCells(View view) {
    if (InterstitialAds.isLoaded()) {
      // A loaded interstitial is shown before the memory screen opens.
      InterstitialAds.showAd(requireActivity());
    }
    Intent intent = new Intent(requireActivity(), WopMemoryCells.class);
    // The memory screen gets the current index and number format, so it shows the cells the same
    // way.
    intent.putExtra("num_memory", memoryIndex);
    intent.putExtra("format", numberFormat);
    intent.putExtra("places", decimalPlaces);
    startActivityForResult(intent, 1);
    requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  private void addHistoryRecord(String expression, String result) {
    // A store is opened and closed for each record; no database handle is kept between calls.
    HistoryStore store = new HistoryStore(requireContext());
    String date = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
    store.addEntry(new HistoryEntry(store.lastRowIndex(), expression, result, date));
    store.close();
  }

  private void refreshHistory() {
    HistoryStore store = new HistoryStore(requireContext());
    historyEntries = store.loadAll();
    store.close();
    // With no rows the placeholder text shows and the menu hides, since every menu item leads to
    // clearing the whole history.
    historyLayout.findViewById(R.id.history_text).setVisibility(historyEntries.isEmpty() ? View.VISIBLE : View.GONE);
    historyLayout.findViewById(R.id.menu_history).setVisibility(historyEntries.isEmpty() ? View.GONE : View.VISIBLE);
    // A new adapter is set on every refresh, with the freshly loaded list.
    historyList.setAdapter(new HistoryAdapter(requireContext(), R.layout.history_row, historyEntries, formatter));
  }

  // The panel opens below the display; history_top switches it to the whole screen and back.
  private void placeHistory(boolean full) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) historyLayout.getLayoutParams();
    // Below the display the margin equals the display's current height, taken at the moment the
    // panel is placed.
    params.topMargin = full ? 0 : displayLayout.getHeight();
    historyLayout.setLayoutParams(params);
    ((ImageButton) historyLayout.findViewById(R.id.history_top)).setImageResource(full ? R.drawable.history_down : R.drawable.history_up);
  }

  private void showHistory() {
    // The banner is created once, on the first opening of the panel; its width is the screen width
    // in dp, so 1080 px at density 2.75 gives 392.
    if (adView == null) {
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      adView = BannerAds.createBannerWithSize(requireActivity(), historyLayout.findViewById(R.id.history_admob),
          AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(),
              (int) (metrics.widthPixels / metrics.density)));
    }
    // The list is reloaded on every opening, so records added by "=" since the last opening
    // appear.
    refreshHistory();
    placeHistory(false);
    historyLayout.setVisibility(View.VISIBLE);
    historyShown = true;
  }

  private void hideHistory() {
    historyLayout.setVisibility(View.GONE);
    historyShown = false;
  }

  private void showHistoryMenu(View view) {
    PopupMenu popup = new PopupMenu(requireActivity(), view);
    popup.getMenuInflater().inflate(R.menu.history_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(item -> {
      // Every menu item leads to the clear-all confirmation; -1 is the marker that
      // confirmDeleteHistory reads as all.
      confirmDeleteHistory(-1L, getString(R.string.calculator_clear_history));
      return true;
    });
    popup.show();
  }

  // id -1 clears the whole history and closes the panel, any other id deletes one record.
  private void confirmDeleteHistory(long id, String message) {
    new AlertDialog.Builder(requireActivity()).setMessage(message)
        .setPositiveButton(R.string.calc_ok, (dialog, which) -> {
          HistoryStore store = new HistoryStore(requireContext());
          if (id == -1L) {
            store.clearAll();
          } else {
            store.deleteById(id);
          }
          store.close();
          // The panel closes after clearing all; after a single delete the list is reloaded so the
          // row disappears.
          if (id == -1L) {
            hideHistory();
          } else {
            refreshHistory();
          }
        })
        .setNegativeButton(R.string.calc_no, null)
        .create().show();
  }
}
