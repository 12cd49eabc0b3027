/*
 * Runs an on-screen calculator. Keys go through buttonClickListener or onLandscapeButtonClick to
 * processSymbol, insertNthRootPlaceholder, performBackspace or the memory actions. These check the
 * characters around the cursor, edit primaryInput, and then evaluate writes a live result into
 * expressionView. Each edit also passes through afterTextChanged, which reformats numbers with the
 * NumberFormatter built in onStart, so onStart must run before any key is handled. calculate
 * evaluates through ExpressionFormatter.prepareForEvaluation and ExpressionEvaluator, moves the
 * result into the other of the two input fields, stores a HistoryEntry and turns the equal key
 * into undo. Memory cells and history come from MemoryStore and HistoryStore, screen state is
 * saved to a private preferences file in onPause and restored in onStart, and flings and long
 * presses on the display fields drive the history panel, memory cells and a copy and paste dialog.
 */
package com.mirilor.mc.calculator.free.rpn;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorButton;
import com.mirilor.mc.calculator.free.general.InputEdit;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.ui.BannerAds;
import app.ui.InterstitialAds;
import app.ui.NumberFormatter;
import app.ui.SuperscriptUtils;
import app.ui.ViewListPagerAdapter;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Calculator screen: expression input, memory cells, history panel,
 * key sounds and vibration.
 */
@SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
public class RpnCalculatorFragment extends Fragment implements TextWatcher {

  // Screen state that onPause saves and onStart reads back: input, preview, angle-label
  // visibility, result flag, undo data and the memory index. onActivityResult also writes the
  // index here.
  private SharedPreferences stateSharedPreferences;
  // The default preferences, which hold the user's settings. onCreate also keeps the one-time
  // memory initialisation flag here.
  private SharedPreferences defaultPreferences;
  // Receives events only through onInputTouch, so the flings and long presses in GestureListener
  // are seen only on the two input fields and the preview field.
  private GestureDetector gestureDetector;
  private View.OnTouchListener inputTouchListener;
  // Passed unchanged to ExpressionFormatter.prepareForEvaluation; loaded from "sel_pow" and
  // "calc_percent" in onStart.
  private int powMode;
  private int percentMode;
  private SoundPool soundPool;
  // Sound ids returned by SoundPool.load in onCreate. touchListener picks keySound, deleteSound or
  // okSound by key, and playInvalidSound plays invalidSound at half volume.
  private int keySound;
  private int deleteSound;
  private int okSound;
  private int invalidSound;
  private Vibrator vibrator;
  // Together with lastCharHash, this is the occurrence count getCursorPosition uses to put the
  // cursor back after afterTextChanged rewrites the text. A hash of -1 means nothing is
  // remembered, and the cursor then goes to 0.
  private int lastCharCount;
  private int lastCharHash;
  // The copy and paste dialog, kept so onDestroy can dismiss it if it is still showing.
  private Dialog dialog;
  // From the "view_color" setting. When false, colorizeInput and colorizeExpression return at
  // once.
  private boolean colorizeView;
  private LinearLayout historyLayout;
  private LinearLayout displayLayout;
  private ListView historyList;
  private View buttonsPage;
  private View advancedPage;
  // The visible input field, always either firstInput or secondInput as switched by switchInput.
  // Every edit and every check works on this reference, and afterTextChanged reads it for both
  // watched fields.
  private InputEdit primaryInput;
  private ViewPager viewPager;
  private InputEdit firstInput;
  private LinearLayout memoryPanel;
  private InputEdit secondInput;
  // The preview line: live results from evaluate, error text from showError, and after calculate
  // the finished expression.
  private InputEdit expressionView;
  private Button memoryButton;
  private CalculatorButton equalButton;
  private CalculatorButton separatorButton;
  private CalculatorButton clearButton;
  private CalculatorButton radButton;
  private TextView radView;
  private AdView adView;
  private Button memoryDisplay;
  // Built in onStart from the "num_format" and "dec_places" settings, so it is null until onStart
  // has run.
  private NumberFormatter formatter;
  // Receives each value computed for a memory cell, and the zero set by clearMemoryCell.
  private BigDecimal result;
  // Both separators come from the formatter in onStart. The code compares them one character at a
  // time with charAt(0), which is why groupSeparator falls back to "_" when grouping is off.
  private String decimalSeparator;
  private String groupSeparator;
  private boolean isLandscape;
  private boolean contextMenuEnabled;
  private ImageButton historyTopButton;
  // Asks afterTextChanged to reformat after the next edit. The insert methods set it to true, or
  // to false when the digits must stay exactly as typed, such as superscripts or a trailing
  // separator.
  private boolean formatPending = false;
  // True while the input holds a finished result from calculate, a history paste or an angle
  // toggle. The next digit or separator then replaces the whole text instead of extending it.
  private boolean wasResultShown = false;
  private boolean isRadian = true;
  // From "auto_mult". When true, afterTextChanged inserts implicit multiplication while the cursor
  // is at the end.
  private boolean autoMultiply = false;
  // From "hide_adv". In portrait the pager returns to the main keys after an advanced key is
  // pressed.
  private boolean hideAdvanced = true;
  // True while digits go in as superscripts, either as a root degree after a placeholder or as a
  // superscript exponent. insertSignedNumber handles those keys, and a non-digit key ends this
  // mode.
  private boolean operandMode = false;
  private boolean soundEnabled = true;
  private boolean vibrationEnabled = true;
  private float soundVolume = 0.4F;
  // From "edit_exp". When true, the cursor can sit inside the text, and the methods ending in
  // InEditMode handle keys at that position.
  private boolean editMode = false;
  private boolean pasteAtCursor = false;
  // When true, the equal key restores undoExpression instead of computing; updateEqualButton
  // relabels the key to match.
  private boolean undoAvailable = false;
  private String undoExpression = "";
  private ArrayList<HistoryEntry> historyItems = new ArrayList<>();
  private List<MemoryCell> memoryCells = new ArrayList<>();
  // Index into memoryCells of the cell that the memory keys show and change. switchMemoryCell
  // keeps it inside the list.
  private int memoryIndex = 0;
  // Id of the field last touched, set by onInputTouch. canSwitchMemory and onLongPress use it to
  // tell the input fields from the preview.
  private int lastClickedId = 0;
  // From "themes". The portrait layout listener uses it to choose 6 or 7 rows for the memory panel
  // height.
  private int theme = 0;
  private int numberFormat = 0;
  private int decimalPlaces = 0;
  private boolean isTablet = false;
  private final View.OnClickListener landscapeClickListener;
  private final View.OnClickListener buttonClickListener;
  private final View.OnLongClickListener longClickListener;
  private final View.OnTouchListener touchListener;
  // Set by a plain backspace in edit mode, so the next reformat does not insert implicit
  // multiplication into the shortened text.
  private boolean wasStringEdited = false;
  // Tracks whether the history panel is slid in. It is set in showHistory, cleared in hideHistory,
  // and read by the gestures and by the activity through isHistoryShown.
  private boolean historyShown = false;

  // Builds the four shared listeners once. They are final, so the set-up methods in onCreateView
  // can attach the same instances to every key.
  public RpnCalculatorFragment() {
    landscapeClickListener = view -> onLandscapeButtonClick(view);
    buttonClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Hides the angle label before the key runs. setRadVisible leaves it untouched for memory
        // keys, and for equal while a result is shown; evaluate shows it again if the text still
        // has a trigonometric function.
        setRadVisible(view, false);
        // Set by each branch to whether the key was accepted. A false value plays the invalid
        // sound after the preview update.
        boolean accepted;
        switch (view.getId()) {
          // The memory add, subtract and clear branches return early: no preview re-evaluation, no
          // invalid sound and no page switch. Memory input breaks instead and always counts as
          // accepted.
          case R.id.madd:
            performMemoryExpression("+");
            return;
          case R.id.mclear:
            clearMemoryCell();
            return;
          case R.id.minput:
            inputFromMemory();
            accepted = true;
            break;
          case R.id.mminus:
            performMemoryExpression("\u2212");
            return;
          case R.id.rpn_arc_cos:
            accepted = processSymbol("arccos(");
            break;
          case R.id.rpn_arc_sin:
            accepted = processSymbol("arcsin(");
            break;
          case R.id.rpn_arc_tan:
            accepted = processSymbol("arctan(");
            break;
          case R.id.rpn_clear:
            accepted = performBackspace();
            break;
          case R.id.rpn_cos:
            accepted = processSymbol("cos(");
            break;
          case R.id.rpn_cube:
            accepted = processSymbol("\u00b3");
            break;
          case R.id.rpn_e:
            accepted = processSymbol("\u212e");
            break;
          case R.id.rpn_equal:
            // With undoAvailable set, calculate restores the saved expression instead of
            // computing. Either way the invalid sound plays only when it returns false, for
            // example on empty input or an evaluation error.
            if (!calculate(undoAvailable)) {
              playInvalidSound();
            }
            return;
          case R.id.rpn_exp:
            accepted = processSymbol("exp(");
            break;
          case R.id.rpn_exponent:
            accepted = processSymbol("E");
            break;
          case R.id.rpn_factorial:
            accepted = processSymbol("!");
            break;
          case R.id.rpn_l_bracket:
            accepted = processSymbol("(");
            break;
          case R.id.rpn_ln:
            accepted = processSymbol("ln(");
            break;
          case R.id.rpn_log:
            accepted = processSymbol("log(");
            break;
          case R.id.rpn_percent:
            accepted = processSymbol("%");
            break;
          case R.id.rpn_pi:
            accepted = processSymbol("\u03c0");
            break;
          case R.id.rpn_pow:
            accepted = processSymbol("\u00b2");
            break;
          case R.id.rpn_pow_n:
            accepted = processSymbol("^");
            break;
          case R.id.rpn_r_bracket:
            accepted = processSymbol(")");
            break;
          case R.id.rpn_round:
            accepted = processSymbol("round(");
            break;
          case R.id.rpn_sin:
            accepted = processSymbol("sin(");
            break;
          case R.id.rpn_sqrt:
            accepted = processSymbol("\u221a(");
            break;
          case R.id.rpn_sqrt_cube:
            accepted = processSymbol("\u2073\u221a(");
            break;
          case R.id.rpn_sqrt_n:
            // The nth-root key alone goes to insertNthRootPlaceholder, which wraps the last number
            // instead of inserting at the cursor.
            accepted = insertNthRootPlaceholder("\u207f\u221a(");
            break;
          case R.id.rpn_tan:
            accepted = processSymbol("tan(");
            break;
          default: {
            // Digits, the basic operators and the decimal key insert their own button text.
            // onStart sets the separator button's text to decimalSeparator, so the locale's
            // separator is what gets inserted.
            TextView button = (CalculatorButton) view;
            accepted = processSymbol(button.getText().toString());
            break;
          }
        }
        // Every accepted or refused key refreshes the live preview. Errors are already written to
        // the preview inside evaluate, so nothing more is done here.
        try {
          evaluate();
        } catch (Exception e) {
          // the preview simply stays as it was
        }
        if (!accepted) {
          playInvalidSound();
        }
        // In portrait with "hide_adv" on, pressing a key on the advanced page (item 1) returns the
        // pager to the main keys.
        if (!isLandscape && hideAdvanced && viewPager.getCurrentItem() == 1) {
          viewPager.setCurrentItem(0);
        }
      }
    };
    longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Long-pressing clear erases everything through clearAll. Returning true consumes the
        // press, so the normal click that would delete one character does not follow.
        if (view.getId() == R.id.rpn_clear) {
          clearAll();
        }
        return true;
      }
    };
    touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // The sound plays on release. Clear and equal have their own
        // sounds.
        if (event.getAction() == MotionEvent.ACTION_UP && soundEnabled) {
          int sound;
          // Picks the release sound by key: delete for clear, ok for equal, and the key sound for
          // everything else.
          if (view.getId() == R.id.rpn_clear) {
            sound = deleteSound;
          } else if (view.getId() == R.id.rpn_equal) {
            sound = okSound;
          } else {
            sound = keySound;
          }
          // Priority 0, no loop, and rate 1.5, so each sample plays at one and a half times its
          // normal speed.
          soundPool.play(sound, soundVolume, soundVolume, 0, 0, 1.5F);
        }
        // The vibration comes on press, before the sound.
        if (event.getAction() == MotionEvent.ACTION_DOWN && vibrationEnabled) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 50 ms one-shot at default amplitude; the plain vibrate(long) call is used below
            // API 26.
            vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
          } else {
            vibrator.vibrate(50L);
          }
        }
        // Returning false leaves the event to the button, so its click and long-click listeners
        // still run.
        return false;
      }
    };
  }

  // Walks left from the character before the cursor over digits and group separators, and returns
  // true on reaching the decimal separator first. For example, with "12.34" and the cursor at 5 it
  // passes '4' and '3', then meets '.' and returns true. A cursor at 0 makes charAt(-1) throw,
  // which is caught and gives false.
  private boolean hasDecimalBeforeCursor(String s) {
    int i = this.primaryInput.getSelectionStart() - 1;
    while (i != 0) {
      try {
        if (s.charAt(i) == this.decimalSeparator.charAt(0)) {
          return true;
        }
        if (!Character.isDigit(s.charAt(i)) && s.charAt(i) != this.groupSeparator.charAt(0)) {
          return false;
        }
        i--;
      } catch (Exception e) {
        break;
      }
    }
    return false;
  }

  // Counts as an upward fling when the finger rose more than 50 px at over 300 px/s and drifted
  // sideways less than 100 px.
  private boolean isFlingUp(MotionEvent e1, MotionEvent e2, float velocityY) {
    if (e1.getY() - e2.getY() > 50.0F && Math.abs(velocityY) > 300.0F) {
      if (e2.getX() > e1.getX() && e2.getX() - e1.getX() < 100.0F) {
        return true;
      }
      if (e1.getX() > e2.getX() && e1.getX() - e2.getX() < 100.0F) {
        return true;
      }
    }
    return false;
  }

  // Positive-button handler of showDeleteDialog. id is either a history row id or -1.
  private void onDeleteConfirmed(long id, DialogInterface dialog, int whichButton) {
    // -1 stands for the whole history
    if (id == -1L) {
      clearHistory();
      hideHistory();
    } else {
      deleteHistory(id);
    }
    // Dismisses, then cancels. onDialogCancel does the same two calls in the opposite order.
    dialog.dismiss();
    dialog.cancel();
  }

  private static void onDialogCancel(DialogInterface dialog, int whichButton) {
    dialog.cancel();
    dialog.dismiss();
  }

  // Landscape counterpart of buttonClickListener's switch. Only the angle key reports refusal with
  // the invalid sound; the results of the other inserts are not used, so refused keys stay silent
  // here.
  private void onLandscapeButtonClick(View view) {
    setRadVisible(view, false);
    switch (view.getId()) {
      case R.id.rpn_land_arc_cos:
        processSymbol("arccos(");
        break;
      case R.id.rpn_land_arc_sin:
        processSymbol("arcsin(");
        break;
      case R.id.rpn_land_arc_tan:
        processSymbol("arctan(");
        break;
      case R.id.rpn_land_cos:
        processSymbol("cos(");
        break;
      case R.id.rpn_land_cube:
        processSymbol("\u00b3");
        break;
      case R.id.rpn_land_e:
        processSymbol("\u212e");
        break;
      case R.id.rpn_land_exp:
        processSymbol("exp(");
        break;
      case R.id.rpn_land_exponent:
        processSymbol("E");
        break;
      case R.id.rpn_land_factorial:
        processSymbol("!");
        break;
      case R.id.rpn_land_ln:
        processSymbol("ln(");
        break;
      case R.id.rpn_land_log:
        processSymbol("log(");
        break;
      case R.id.rpn_land_madd:
        performMemoryExpression("+");
        return;
      case R.id.rpn_land_mclear:
        clearMemoryCell();
        return;
      case R.id.rpn_land_minput:
        inputFromMemory();
        break;
      case R.id.rpn_land_mminus:
        performMemoryExpression("\u2212");
        return;
      case R.id.rpn_land_pi:
        processSymbol("\u03c0");
        break;
      case R.id.rpn_land_pow:
        processSymbol("\u00b2");
        break;
      case R.id.rpn_land_pow_n:
        processSymbol("^");
        break;
      case R.id.rpn_land_rad:
        // toggleAngleUnit returns true when the switch could not be applied or re-evaluated.
        if (toggleAngleUnit()) {
          playInvalidSound();
        }
        return;
      case R.id.rpn_land_round:
        processSymbol("round(");
        break;
      case R.id.rpn_land_sin:
        processSymbol("sin(");
        break;
      case R.id.rpn_land_sqrt:
        processSymbol("\u221a(");
        break;
      case R.id.rpn_land_sqrt_cube:
        processSymbol("\u2073\u221a(");
        break;
      case R.id.rpn_land_sqrt_n:
        insertNthRootPlaceholder("\u207f\u221a(");
        break;
      case R.id.rpn_land_tan:
        processSymbol("tan(");
        break;
      default:
        break;
    }
    // Refreshes the preview after each landscape key, as the portrait listener does.
    try {
      evaluate();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Installed on both input fields and the preview field. It records which one was touched before
  // handing the event to the gesture detector, whose result becomes the listener's return value.
  private boolean onInputTouch(View v, MotionEvent event) {
    this.lastClickedId = v.getId();
    return this.gestureDetector.onTouchEvent(event);
  }

  private void onHistoryCloseClick(View v) {
    hideHistory();
  }

  private void onRadClick(View view) {
    if (toggleAngleUnit()) {
      playInvalidSound();
    }
  }

  // At Y 0 the panel is moved down to the display height; anywhere else it is restored to
  // full size at offset 0.
  private void onHistoryTopClick(View v) {
    if (this.historyLayout.getY() == 0.0F) {
      minimizeHistory();
    } else {
      maximizeHistory();
    }
  }

  // Shrinks the panel by the display's height so that, once slid down below the display, its
  // bottom edge is not pushed off screen. For example, a panel 1600 px tall under a 400 px display
  // becomes 1200 px. minimizeHistory calls it after the slide has finished.
  private void adjustHistoryHeight() {
    int height = this.historyLayout.getHeight() - this.displayLayout.getHeight();
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
    historyLayout.setLayoutParams(lp);
  }

  // Shows an interstitial first if one is loaded, then opens the memory-cell screen with the
  // current index and number format. Request code 1 is matched in onActivityResult.
  private void openMemoryCells(View view) {
    if (InterstitialAds.isLoaded()) {
      InterstitialAds.showAd(getActivity());
    }
    Intent intent = new Intent(getActivity(), RpnMemoryCells.class);
    intent.putExtra("num_memory", this.memoryIndex);
    intent.putExtra("format", this.numberFormat);
    intent.putExtra("places", this.decimalPlaces);
    startActivityForResult(intent, 1);
    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  // Clear-all item of the history popup. -1 tells onDeleteConfirmed to delete every record.
  private boolean onClearHistoryItem(MenuItem item) {
    showDeleteDialog(-1L, getResources().getString(R.string.calculator_clear_history));
    return true;
  }

  // Opens the store, reads every record and closes it again, so no store stays open between calls.
  private ArrayList<HistoryEntry> loadHistory() {
    HistoryStore storage = new HistoryStore(getActivity());
    ArrayList<HistoryEntry> items = storage.getAll();
    storage.close();
    return items;
  }

  private ArrayList<MemoryCell> loadMemoryCells() {
    MemoryStore storage = new MemoryStore(getActivity());
    ArrayList<MemoryCell> cells = storage.getAll();
    storage.close();
    return cells;
  }

  // Evaluates "cell value - operand" through the same pipeline as the input, then writes the
  // formatted result back into the cell via showResult. The cell text is stored with grouping, so
  // grouping is stripped, the number is localised, and grouping is stripped again before
  // evaluation. On any error the message goes to the preview and the cell is left unchanged.
  private void subtractFromMemory(String operand) {
    String expression = this.formatter.localizeNumbers(
        this.formatter.stripGrouping(this.memoryCells.get(this.memoryIndex).getValue()), false)
        + "-" + operand;
    BigDecimal value;
    try {
      value = this.result = ExpressionEvaluator.evaluate(ExpressionFormatter.prepareForEvaluation(
          this.formatter.stripGrouping(expression), this.powMode, this.percentMode), this.isRadian);
    } catch (RuntimeException rte) {
      showError(getErrorMessage(rte.getMessage()));
      return;
    } catch (Exception e) {
      showError(getErrorMessage("error"));
      return;
    }
    showResult(this.formatter.formatNumber(value), 0);
    this.operandMode = false;
  }

  // Edit-mode nth root: inserts the placeholder at the cursor. It is refused when the text already
  // has a placeholder, when the character before the cursor is a function or root character, "E",
  // ASCII "-" or a superscript, and when the next character is a suffix operator. Each refusal
  // resets formatPending, so the unchanged text is not reformatted.
  private boolean insertRootInEditMode(String str) {
    if (this.primaryInput.getText().toString().contains("\u207f")) {
      return false;
    }

    int start = this.primaryInput.getSelectionStart();
    this.formatPending = true;
    if (start > 0) {
      String selection = this.primaryInput.getText().toString().substring(start - 1, start);

      if (ExpressionFormatter.isFunctionOrRoot(selection)
          || selection.equals("E")
          || selection.equals("-")) {
        this.formatPending = false;
        return false;
      }

      if (this.primaryInput.length() > start
          && ExpressionFormatter.isSuffixOperator(
          this.primaryInput.getText().toString().substring(start, start + 1))) {
        this.formatPending = false;
        return false;
      }

      if (SuperscriptUtils.isSuperscript(selection)) {
        this.formatPending = false;
        return false;
      }
    }

    // Remembers the insertion so getCursorPosition can restore the cursor if afterTextChanged
    // rewrites the text.
    updateLastCharCount(str, start);
    this.primaryInput.getText().insert(start, str);

    // Put the cursor in the middle
    this.primaryInput.setSelection(this.primaryInput.getSelectionEnd() - 2);
    // operandMode sends the next digits to insertSignedNumber, which turns them into the
    // superscript root degree.
    this.operandMode = true;
    this.wasResultShown = false;
    return true;
  }

  // Non-edit insertion of an arithmetic operator at the cursor. It refuses impossible sequences,
  // replaces a previous operator, and turns a minus after "E" into the ASCII exponent sign.
  private boolean insertOperator(String op) {
    int selStart = this.primaryInput.getSelectionStart();
    int selEnd = this.primaryInput.getSelectionEnd();
    String c;

    // On an empty field only the minus passes, which starts a negative first number.
    if (selStart == 0 && this.primaryInput.length() == 0) {
      if (op.equals("+") || op.equals("\u00d7") || op.equals("\u00f7")) {
        return false;
      }
      c = op;
    } else if (selStart != 0) {
      // After an opening bracket followed by a minus, such as "(−", a further operator is refused.
      if (selStart > 1
          && this.primaryInput.getText().toString().substring(selStart - 2, selStart).equals("(\u2212")
          && ExpressionFormatter.isArithmeticOperator(op)) {
        return false;
      }
      // A "×−" or "÷−" pair before the cursor is replaced as a whole. For example, "5×−" followed
      // by "+" gives "5+". After "^−" the key is swallowed and true is returned without any
      // change.
      if (selStart > 2) {
        int twoBack = selStart - 2;
        String s = this.primaryInput.getText().toString().substring(twoBack, selStart);
        if ((s.equals("\u00d7\u2212") || s.equals("\u00f7\u2212"))
            && ExpressionFormatter.isArithmeticOperator(op)) {
          this.primaryInput.getText().replace(twoBack, selStart, op, 0, op.length());
          return true;
        }
        if (s.equals("^\u2212")) {
          return true;
        }
      }
      int prevIndex = selStart - 1;
      String s = this.primaryInput.getText().toString().substring(prevIndex, selStart);
      // Plus, times and divide cannot follow "^" or "(". Only the minus can start the operand
      // there.
      if (s.equals("^") && (op.equals("+") || op.equals("\u00d7") || op.equals("\u00f7"))) {
        return false;
      }
      if (s.equals("(") && (op.equals("+") || op.equals("\u00d7") || op.equals("\u00f7"))) {
        return false;
      }
      // A lone leading operator cannot be followed by another one.
      if (selStart == 1 && ExpressionFormatter.isArithmeticOperator(s)) {
        return false;
      }
      // These pairs replace the previous operator instead of stacking. For example, "5+" then "×"
      // gives "5×", and "5−" then "−" stays "5−". "5×" then "−" is not in the list, so it becomes
      // "5×−" with a negative operand.
      if ((op.equals("+") || op.equals("\u00d7") || op.equals("\u00f7"))
          && (s.equals("+") || s.equals("\u00d7") || s.equals("\u00f7"))
          || s.equals("\u2212") && op.equals("+") || s.equals("+") && op.equals("\u2212")
          || s.equals("\u2212") && op.equals("\u2212")
          || s.equals("\u2212") && (op.equals("\u00d7") || op.equals("\u00f7"))) {
        // the previous operator is replaced
        this.primaryInput.getText().delete(prevIndex, selStart);
        // The selection shifts left by the deleted character, so the replace below lands where the
        // old operator was.
        selStart--;
        selEnd--;
      }
      // ASCII "-" is the exponent sign written after "E", so no operator may follow it.
      if (s.equals("-") && ExpressionFormatter.isArithmeticOperator(op)) {
        return false;
      }
      if (s.equals("E") && (op.equals("+") || op.equals("\u00d7") || op.equals("\u00f7"))) {
        return false;
      }
      // After "E" the minus is stored as ASCII "-", which marks it as the exponent's sign rather
      // than a subtraction.
      if (s.equals("E") && op.equals("\u2212")) {
        c = "-";
      } else {
        c = op;
      }
    } else {
      c = op;
    }

    // Replaces any selected text with c. Only the first character of c is taken, and every c here
    // is a single character.
    this.primaryInput.getText().replace(selStart, selEnd, c, 0, 1);
    colorizeInput(true);
    return true;
  }

  // Edit-mode insert of any non-operator symbol at the cursor. Returns false to refuse the key.
  // formatPending is taken from isAllowInsertOperand so that numbers which must stay as typed are
  // not reformatted.
  private boolean insertOperandInEditMode(String s) {
    String str = s;
    int selStart = this.primaryInput.getSelectionStart();
    int selEnd = this.primaryInput.getSelectionEnd();

    // Any typed symbol makes the old preview stale.
    this.expressionView.setText("");
    this.formatPending = isAllowInsertOperand(s);
    this.wasStringEdited = false;
    // Typing turns the clear key back from all-clear into a single-character clear.
    this.clearButton.setText(getResources().getString(R.string.clear));

    // Only digits and the separator keep a shown result, so that the check further down can
    // replace it with the new number.
    if (!Character.isDigit(s.charAt(0)) && !s.equals(this.decimalSeparator)) {
      this.wasResultShown = false;
    }

    // A separator at position 0 always gets a leading zero. On an empty field this gives "0." and
    // no reformat. On a non-empty field "0." is inserted and the cursor goes after it, so "5" with
    // the cursor at 0 becomes "0.5" with the cursor at 2.
    if (selStart == 0 && !this.wasResultShown) {
      if (this.primaryInput.length() == 0 && s.equals(this.decimalSeparator)) {
        // insert zero before the separator
        str = "0".concat(this.decimalSeparator);
        this.formatPending = false;
      } else if (this.primaryInput.length() > 0 && s.equals(this.decimalSeparator)) {
        String tmp = "0".concat(this.decimalSeparator);
        if (isInvalidNumber(tmp)) {
          return false;
        }
        int afterZero = selStart + 2;
        // When the character after the cursor is not a digit, reformatting is skipped.
        if (selStart < this.primaryInput.length()
            && !Character.isDigit(this.primaryInput.getText().toString()
            .substring(selStart, selStart + 1).charAt(0))) {
          this.formatPending = false;
        }
        this.primaryInput.getText().replace(selStart, selEnd, tmp, 0, tmp.length());
        this.primaryInput.setSelection(afterZero);
        return true;
      }
    }

    // A cursor placed just after a superscript or the root placeholder turns on operandMode, so
    // the digits typed continue the superscript.
    if (selStart > 0) {
      String operatorSelection = this.primaryInput.getText().toString().substring(selStart - 1, selStart);
      if (SuperscriptUtils.isSuperscript(operatorSelection) || operatorSelection.equals("\u207f")) {
        this.operandMode = true;
      }
    }

    // When the cursor has left the superscript, operandMode ends. Otherwise insertSignedNumber
    // gets the first chance at the key.
    if (this.operandMode && selStart > 0) {
      String operatorSelection = this.primaryInput.getText().toString().substring(selStart - 1, selStart);
      if (!SuperscriptUtils.isSuperscript(operatorSelection) && !operatorSelection.equals("\u207f")) {
        this.operandMode = false;
      } else if (this.operandMode && insertSignedNumber(str)) {
        return true;
      }
    }

    if (ExpressionFormatter.isArithmeticOperator(str)) {
      return insertOperatorInEditMode(str);
    }
    // With a shown result and the cursor at the end, a digit or separator starts a new number in
    // place of the result.
    if (this.wasResultShown && selStart == this.primaryInput.length()) {
      this.formatPending = false;
      return replaceWithNumber(str);
    }
    if (selStart == 0 && (str.equals("%") || str.equals(")") || str.equals("!") || str.equals("\u00b2")
        || str.equals("\u00b3") || str.equals("^") || str.equals("E"))) {
      // can't put these characters at the beginning
      return false;
    }

    if (selStart > 0) {
      String operatorSelection = this.primaryInput.getText().toString().substring(selStart - 1, selStart);
      // "0" after a single leading "0" is refused, so "00" cannot start the text.
      if (str.equals("0") && selStart == 1 && operatorSelection.equals("0")) {
        return false;
      }
      // Only digits may follow "E" or the ASCII exponent sign.
      if (operatorSelection.equals("E") && !Character.isDigit(str.charAt(0))) {
        return false;
      }
      if (operatorSelection.equals("-") && !Character.isDigit(str.charAt(0))) {
        return false;
      }
      // Closing brackets, powers, factorial, percent and "E" cannot follow "^" or "(", which both
      // still need an operand.
      if (operatorSelection.equals("^") && (str.equals("\u00b2") || str.equals("\u00b3") || str.equals(")")
          || str.equals("^") || str.equals("!") || str.equals("E") || str.equals("%"))) {
        return false;
      }
      if (operatorSelection.equals("(") && (str.equals("\u00b2") || str.equals("\u00b3") || str.equals(")")
          || str.equals("^") || str.equals("!") || str.equals("E") || str.equals("%"))) {
        return false;
      }
      if (str.equals("!") && operatorSelection.equals("(")) {
        return false;
      }
      if ((operatorSelection.equals("!") || operatorSelection.equals(")")) && str.equals("E")) {
        return false;
      }
      if ((operatorSelection.equals("\u00b2") || operatorSelection.equals("\u00b3"))
          && (str.equals("\u00b2") || str.equals("\u00b3") || str.equals("E"))) {
        return false;
      }
      if (ExpressionFormatter.isArithmeticOperator(operatorSelection) && (str.equals("\u00b2")
          || str.equals("\u00b3") || str.equals("^") || str.equals(")")
          || str.equals("!") || str.equals("%") || str.equals("E"))) {
        // cannot put these symbols after arithmetic operators
        return false;
      }
      if (operatorSelection.equals("E") && !Character.isDigit(str.charAt(0))) {
        return false;
      }
      if (operatorSelection.equals("-") && !Character.isDigit(str.charAt(0))) {
        return false;
      }
      if (operatorSelection.equals("%") && str.equals("E")) {
        return false;
      }
      // double decimal separator not allowed
      if (operatorSelection.equals(this.decimalSeparator) && str.equals(this.decimalSeparator)) {
        return false;
      }
      // Nothing is typed directly after a function or root character. The user has to move past it
      // first.
      if (ExpressionFormatter.isFunctionOrRoot(operatorSelection)) {
        return false;
      }

      // These checks compare the key with the character after the cursor.
      if (this.primaryInput.length() > selStart) {
        int nextIndex = selStart + 1;
        String nextChar = this.primaryInput.getText().toString().substring(selStart, nextIndex);

        // "0" is refused between a non-number character and a digit, because it would make a
        // leading zero. For example, "+|5" would become "+05".
        if (str.equals("0")
            && !Character.isDigit(operatorSelection.charAt(0))
            && !operatorSelection.equals(this.decimalSeparator)
            && !operatorSelection.equals(this.groupSeparator)
            && Character.isDigit(nextChar.charAt(0))) {
          return false;
        }
        // "E" before a character that is neither a digit nor "-" is inserted at once, with the
        // cursor put after it.
        if (str.equals("E") && !Character.isDigit(nextChar.charAt(0)) && !nextChar.equals("-")) {
          this.primaryInput.getText().replace(selStart, selEnd, str, 0, str.length());
          this.primaryInput.setSelection(nextIndex);
          return true;
        }
        if (nextChar.equals(this.decimalSeparator) && str.equals(this.decimalSeparator)) {
          return false;
        }
        // A square or cube cannot be placed right before another square or cube.
        if (nextChar.equals("\u00b2") && str.equals("\u00b2")) {
          return false;
        }
        if (nextChar.equals("\u00b3") && str.equals("\u00b3")) {
          return false;
        }
        if (nextChar.equals("\u00b2") && str.equals("\u00b3")) {
          return false;
        }
        if (nextChar.equals("\u00b3") && str.equals("\u00b2")) {
          return false;
        }
      }

      // A separator after a non-number character gets a leading zero: "+|" becomes "+0." with the
      // cursor after the separator.
      if (!Character.isDigit(operatorSelection.charAt(0))
          && !operatorSelection.equals(this.decimalSeparator)
          && !operatorSelection.equals(this.groupSeparator)
          && str.equals(this.decimalSeparator)) {
        String tmp = "0".concat(this.decimalSeparator);
        if (isInvalidNumber(tmp)) {
          return false;
        }
        this.primaryInput.getText().replace(selStart, selEnd, tmp, 0, tmp.length());
        // cursor after the separator
        this.primaryInput.setSelection(selStart + 2);
        return true;
      }

      // isInExponent also reports true right after the π and e-constant characters, so "E" is
      // refused there too.
      if (str.equals("E") && this.primaryInput.getText().length() >= selStart && isInExponent()) {
        // cannot put several exponents in a single number
        return false;
      }
    }

    // "0" is refused right after a lone zero that follows an operator or bracket, as in "+0"
    // followed by "0".
    if (selStart > 1 && str.equals("0")) {
      int prevIndex = selStart - 1;
      String prev = this.primaryInput.getText().toString().substring(prevIndex, selStart);
      String beforePrev = this.primaryInput.getText().toString().substring(selStart - 2, prevIndex);
      if (prev.equals("0")
          && !Character.isDigit(beforePrev.charAt(0))
          && !beforePrev.equals(this.decimalSeparator)
          && !beforePrev.equals(this.groupSeparator)) {
        return false;
      }
    }

    // Digits and the separator are inserted only when the number around the cursor still parses
    // after insertion; every other symbol skips that test.
    if (!Character.isDigit(str.charAt(0)) && !str.equals(this.decimalSeparator) || !isInvalidNumber(str)) {
      // ")" is refused when hasExtraCloseParen reports the text with it appended.
      if (str.equals(")") && ExpressionFormatter.hasExtraCloseParen(this.primaryInput.getText().toString() + ")")) {
        return false;
      }
      // Remembers the inserted symbol so the cursor can be restored after afterTextChanged
      // reformats.
      updateLastCharCount(str, selStart);
      this.primaryInput.getText().replace(selStart, selEnd, str, 0, str.length());
      return true;
    }
    return false;
  }

  // Builds a one- or two-item dialog from what is available. It offers copy when the input has
  // text and paste when the clipboard has text, and does nothing when both are empty. Each item
  // shows a preview of the text it will copy or paste.
  private void showCopyPasteMenu() {
    CharSequence clip = getClipboardText();
    if (this.primaryInput.length() == 0 && (clip == null || clip.length() == 0)) {
      return;
    }

    String[] list = new String[2];
    list[0] = getActivity().getResources().getString(R.string.menu_copy);
    boolean hasPasteItem = false;
    list[1] = getActivity().getResources().getString(R.string.menu_paste);
    boolean hasCopyItem = true;

    // This branch runs when the clipboard has text, or when the input is empty. The input-empty
    // case has already returned unless the clipboard has text, so it splits into paste-only (empty
    // input) or both items.
    if (clip != null && clip.length() != 0 || this.primaryInput.length() == 0) {
      if (clip != null && clip.length() != 0 && this.primaryInput.length() == 0) {
        // only paste
        list = new String[]{getActivity().getResources().getString(R.string.menu_paste)
            .concat(" (").concat(ExpressionFormatter.toDisplayNotation(clip.toString())).concat(")")};
        hasPasteItem = true;
        hasCopyItem = false;
      } else {
        list[0] = list[0].concat(" (").concat(formatForCopy(this.primaryInput.getText().toString())).concat(")");
        list[1] = list[1].concat(" (").concat(ExpressionFormatter.toDisplayNotation(clip.toString())).concat(")");
        hasPasteItem = true;
      }
    } else {
      // only copy
      list = new String[]{getActivity().getResources().getString(R.string.menu_copy)
          .concat(" (").concat(formatForCopy(this.primaryInput.getText().toString())).concat(")")};
    }

    final boolean paste = hasPasteItem;
    final boolean copy = hasCopyItem;
    this.dialog = new AlertDialog.Builder(getActivity()).setItems(list, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Item 0 copies when both items are present. A single item copies when it is the copy-only
        // list and pastes otherwise.
        if (paste && copy ? which == 0 : !paste) {
          copyResult();
        } else {
          pasteFromClipboard();
        }
      }
    }).create();
    this.dialog.show();
  }

  // Evaluates "cell value + operand" the same way subtractFromMemory does, and writes the
  // formatted result back into the cell through showResult. Errors go to the preview and leave the
  // cell unchanged.
  private void addToMemory(String operand) {
    String expression = this.formatter.localizeNumbers(
        this.formatter.stripGrouping(this.memoryCells.get(this.memoryIndex).getValue()), false)
        + "+" + operand;
    BigDecimal value;
    try {
      value = this.result = ExpressionEvaluator.evaluate(ExpressionFormatter.prepareForEvaluation(
          this.formatter.stripGrouping(expression), this.powMode, this.percentMode), this.isRadian);
    } catch (RuntimeException rte) {
      showError(getErrorMessage(rte.getMessage()));
      return;
    } catch (Exception e) {
      showError(getErrorMessage("error"));
      return;
    }
    showResult(this.formatter.formatNumber(value), 0);
    this.operandMode = false;
  }

  // Slides the history panel down to just below the display and reloads its records. The banner ad
  // is created the first time inside the panel's ad frame, and only resumed on later openings.
  private void showHistory() {
    if (this.adView != null) {
      this.adView.resume();
    } else {
      FrameLayout layout = this.historyLayout.findViewById(R.id.history_admob);
      this.adView = BannerAds.createBannerWithSize(getActivity(), layout, getAdSize());
    }
    animateHistory(this.displayLayout.getHeight());
    this.historyShown = true;
    refreshHistory();
    // The height is taken from the layouts as they are now, while the slide is still starting. A
    // panel of 1600 px under a 400 px display becomes 1200 px.
    int height = this.historyLayout.getHeight() - this.displayLayout.getHeight();
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
    this.historyLayout.setLayoutParams(lp);
    this.historyTopButton = this.historyLayout.findViewById(R.id.history_top);
    this.historyTopButton.setOnClickListener(this::onHistoryTopClick);
    View menuButton = this.historyLayout.findViewById(R.id.menu_history);
    // The history menu is hidden when there are no records.
    menuButton.setVisibility(this.historyItems.size() == 0 ? View.GONE : View.VISIBLE);
    menuButton.setOnClickListener(this::showHistoryMenu);
  }

  // Empties the input and preview and resets every typing state. If no undo is pending, the text
  // is saved first so the equal key can bring it back. An existing undo is kept, so a second clear
  // does not overwrite it with an empty string.
  private void clearAll() {
    if (this.primaryInput.length() > 0 && !this.undoAvailable) {
      this.undoExpression = this.primaryInput.getText().toString();
      this.undoAvailable = true;
      updateEqualButton();
    }
    // afterTextChanged returns early on empty text, so this setText does not reset the undo just
    // armed.
    this.primaryInput.setText("");
    this.expressionView.setText("");
    this.wasResultShown = false;
    this.operandMode = false;
    setRadVisible(null, false);
    this.lastCharCount = 0;
    // With the hash at -1, getCursorPosition puts the cursor at 0.
    this.lastCharHash = -1;
    this.clearButton.setText(getResources().getString(R.string.clear));
  }

  // Non-edit nth root. It inserts the placeholder at the index returned by findOperandStart, so the
  // placeholder comes before the last number, and puts the cursor after it. A trailing operator is
  // dropped first.
  private boolean insertNthRootPlaceholder(String str) {
    if (this.editMode) {
      return insertRootInEditMode(str);
    }
    if (this.primaryInput.getText().length() == 0) {
      return false;
    }
    if (this.primaryInput.getText().toString().contains("\u207f")) {
      return false;
    }
    String text = this.primaryInput.getText().toString();
    // An operator with a trailing negative sign, "×−" or "÷−", has no number to wrap yet, so it is
    // refused.
    if (text.length() > 2 && (text.substring(text.length() - 2).equals("\u00d7\u2212")
        || text.substring(text.length() - 2).equals("\u00f7\u2212"))) {
      return false;
    }
    // Only the local copy loses its trailing operator here. The field itself is trimmed just
    // before the insert.
    if (ExpressionFormatter.isArithmeticOperator(text.substring(text.length() - 1))) {
      text = text.substring(0, text.length() - 1);
    }
    if (text.length() == 0) {
      return false;
    }
    if (text.substring(text.length() - 1).equals("E")) {
      return false;
    }
    if (text.substring(text.length() - 1).equals("^")) {
      return false;
    }
    if (text.substring(text.length() - 1).equals("(")) {
      return false;
    }
    int index = ExpressionFormatter.findOperandStart(text, this.decimalSeparator.charAt(0), this.groupSeparator.charAt(0));
    // An index equal to the text length would put the placeholder after everything, so it is
    // refused.
    if (index != -1 && index != this.primaryInput.getText().length()) {
      if (ExpressionFormatter.isArithmeticOperator(this.primaryInput.getText().toString()
          .substring(this.primaryInput.getText().length() - 1))) {
        this.primaryInput.getText().delete(this.primaryInput.getText().length() - 1,
            this.primaryInput.getText().length());
      }
      this.primaryInput.getText().insert(index, str);
      // The cursor lands just after the first placeholder character, where the root degree is
      // typed. If findOperandStart returns 2 for "2+16", the text becomes "2+ⁿ√(16" with the
      // cursor at 3.
      this.primaryInput.setSelection(index + 1);
      this.operandMode = true;
      this.wasResultShown = false;
      return true;
    }
    return false;
  }

  // Restores full size and offset 0, undoing minimizeHistory.
  private void maximizeHistory() {
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    this.historyLayout.setLayoutParams(lp);
    animateHistory(0);
    this.historyTopButton.setImageResource(R.drawable.history_down);
  }

  // Deletes every stored record, then reloads the list so the panel shows its empty state.
  private void clearHistory() {
    HistoryStore storage = new HistoryStore(getActivity());
    storage.deleteAll();
    storage.close();
    refreshHistory();
  }

  // Main entry for a non-memory key outside the equal and clear keys. In edit mode it delegates to
  // insertOperandInEditMode. Otherwise it finishes any superscript entry, routes operators to
  // insertOperator, lets digits replace a shown result, and checks the symbol against the
  // character before the cursor. Returns false to refuse the key.
  private boolean processSymbol(String s) {
    if (this.editMode) {
      if (insertOperandInEditMode(s)) {
        this.wasResultShown = false;
        this.expressionView.setText("");
        return true;
      }
      return false;
    }
    int selStart = this.primaryInput.getSelectionStart();
    int selEnd = this.primaryInput.getSelectionEnd();
    this.expressionView.setText("");
    String text = this.primaryInput.getText().toString();
    // Reformatting is asked for by default, and branches that must keep the text as typed turn it
    // off.
    this.formatPending = true;
    if (!Character.isDigit(s.charAt(0)) && !s.equals(this.decimalSeparator)) {
      this.wasResultShown = false;
    }
    // After a result, all-clear stays on the clear key until something other than a digit or
    // separator is typed.
    if (this.clearButton.getText().equals(getResources().getString(R.string.all_clear)) && !this.wasResultShown) {
      this.clearButton.setText(getResources().getString(R.string.clear));
    }
    if (this.operandMode) {
      // A non-digit key, other than the separator and minus, ends superscript entry. If no degree
      // was typed yet (placeholder or superscript minus before the cursor), that character and the
      // two after it are removed: "2+ⁿ√(16" with the cursor at 3 becomes "2+16". The cursor then
      // goes to the end.
      if (!Character.isDigit(s.charAt(0)) && !s.equals(this.decimalSeparator) && !s.equals("\u2212")) {
        int prevIndex = selStart - 1;
        String prev = this.primaryInput.getText().toString().substring(prevIndex, selStart);
        if (prev.equals("\u207f") || prev.equals(SuperscriptUtils.plainToSuperscript("-"))) {
          this.primaryInput.getText().delete(prevIndex, selStart + 2);
        }
        this.primaryInput.setSelection(this.primaryInput.getText().length());
        selStart = this.primaryInput.getSelectionStart();
        selEnd = this.primaryInput.getSelectionEnd();
        this.formatPending = true;
        this.operandMode = false;
      } else if (insertSignedNumber(s)) {
        return true;
      }
    }
    // wasResultShown was already cleared above for any key other than a digit or separator, so
    // only those two reach replaceWithNumber below.
    if (ExpressionFormatter.isArithmeticOperator(s)) {
      return insertOperator(s);
    }
    if (this.wasResultShown) {
      return replaceWithNumber(s);
    }
    // Digits, the separator and E must pass isTruncated, with the separator mapped to "." first.
    // Other symbols always go to the checks below.
    if (!Character.isDigit(s.charAt(0)) && !s.equals(this.decimalSeparator) && !s.equals("E")
        || !this.formatter.isTruncated(text, s.replace(this.decimalSeparator, "."))) {
      // These symbols need something before them, so they are refused at position 0.
      if (selStart == 0 && (s.equals("%") || s.equals(")") || s.equals("!") || s.equals("\u00b2")
          || s.equals("\u00b3") || s.equals("^") || s.equals("E"))) {
        return false;
      }
      // A separator at position 0 makes the whole text "0" followed by the separator.
      if (selStart == 0 && s.equals(this.decimalSeparator)) {
        this.primaryInput.setText(getResources().getString(R.string.digit0).concat(this.decimalSeparator));
        this.primaryInput.setSelection(this.primaryInput.length());
        return true;
      }
      if (selStart > 0) {
        int prevIndex = selStart - 1;
        String prev = this.primaryInput.getText().toString().substring(prevIndex, selStart);
        // After "^" or "(" an operand is still missing, so closing brackets, powers, factorial,
        // "E" and percent are refused.
        if (prev.equals("^") && (s.equals("\u00b2") || s.equals("\u00b3") || s.equals(")") || s.equals("^")
            || s.equals("!") || s.equals("E") || s.equals("%"))) {
          return false;
        }
        if (prev.equals("(") && (s.equals("\u00b2") || s.equals("\u00b3") || s.equals(")") || s.equals("^")
            || s.equals("!") || s.equals("E") || s.equals("%"))) {
          return false;
        }
        if (s.equals("!") && prev.equals("(")) {
          return false;
        }
        if ((prev.equals("!") || prev.equals(")")) && s.equals("E")) {
          return false;
        }
        if ((prev.equals("\u00b2") || prev.equals("\u00b3"))
            && (s.equals("\u00b2") || s.equals("\u00b3") || s.equals("E"))) {
          return false;
        }
        if (ExpressionFormatter.isArithmeticOperator(prev) && (s.equals("\u00b2") || s.equals("\u00b3")
            || s.equals("^") || s.equals(")") || s.equals("!") || s.equals("%") || s.equals("E"))) {
          return false;
        }
        // Only digits may follow "E" or its ASCII sign.
        if (prev.equals("E") && !Character.isDigit(s.charAt(0))) {
          return false;
        }
        if (prev.equals("-") && !Character.isDigit(s.charAt(0))) {
          return false;
        }
        if (prev.equals("%") && s.equals("E")) {
          return false;
        }
        // A separator after a non-digit becomes "0" plus the separator, with the cursor at the
        // end, so "2×" then "." gives "2×0.".
        if (!Character.isDigit(prev.charAt(0)) && s.equals(this.decimalSeparator)) {
          String zero = "0" + this.decimalSeparator;
          this.primaryInput.getText().replace(selStart, selEnd, zero, 0, zero.length());
          this.primaryInput.setSelection(this.primaryInput.length());
          return true;
        }
        if (prev.equals(this.decimalSeparator) && s.equals(this.decimalSeparator)) {
          return false;
        }
        // For example "5." followed by ")" gives "5)".
        if (prev.equals(this.decimalSeparator) && !Character.isDigit(s.charAt(0))) {
          // a trailing separator is dropped before a non-digit
          this.primaryInput.getText().delete(prevIndex, selStart);
          selStart--;
          selEnd--;
        }
      }
      // ")" is refused when hasExtraCloseParen reports the text with it appended.
      if (s.equals(")") && ExpressionFormatter.hasExtraCloseParen(this.primaryInput.getText().toString() + ")")) {
        return false;
      }
      this.primaryInput.getText().replace(selStart, selEnd, s, 0, s.length());
      return true;
    }
    return false;
  }

  // Pastes clipboard text after converting it to display notation and to the current number
  // format. If localising fails, only the error is shown and the input is left unchanged.
  private void pasteFromClipboard() {
    CharSequence clip = getClipboardText();
    if (clip != null && clip.length() != 0) {
      this.wasResultShown = false;
      String pretty = ExpressionFormatter.toDisplayNotation(String.valueOf(clip));
      String normalized = this.formatter.normalizeNumbers(pretty);
      String formatted;
      try {
        formatted = this.formatter.localizeNumbers(normalized, false);
      } catch (RuntimeException e) {
        showError(getErrorMessage(e.getMessage()));
        return;
      }
      setRadVisible(null, false);
      this.operandMode = false;
      // With edit mode and the "paste_position" setting both on, the text goes in at the cursor,
      // unless the cursor follows a function or root character. Otherwise it replaces the whole
      // input.
      if (this.editMode && this.pasteAtCursor) {
        int selStart = this.primaryInput.getSelectionStart();
        if (selStart > 0 && ExpressionFormatter.isFunctionOrRoot(
            this.primaryInput.getText().toString().substring(selStart - 1, selStart))) {
          showToast(getResources().getString(R.string.err_insert));
          return;
        }
        this.formatPending = true;
        updateLastCharCount(formatted, selStart);
        this.primaryInput.getText().insert(selStart, formatted);
      } else {
        this.formatPending = true;
        this.primaryInput.setText(formatted);
        this.primaryInput.setSelection(this.primaryInput.getText().length());
      }
      evaluate();
    }
  }

  // Starts a new number over a shown result. A digit becomes the whole text and the separator
  // becomes "0" plus the separator. Any other symbol leaves the text as it is, only moving the
  // cursor to the end, and still counts as accepted.
  private boolean replaceWithNumber(String s) {
    this.wasResultShown = false;
    if (Character.isDigit(s.charAt(0))) {
      this.primaryInput.setText(s);
    } else if (s.equals(this.decimalSeparator)) {
      this.primaryInput.setText(getResources().getString(R.string.digit0).concat(this.decimalSeparator));
    }
    this.primaryInput.setSelection(this.primaryInput.length());
    if (this.clearButton.getText().equals(getResources().getString(R.string.all_clear))) {
      this.clearButton.setText(getResources().getString(R.string.clear));
    }
    return true;
  }

  // Slides the panel down to the display's height. Its height is shrunk 400 ms later, once
  // animateHistory's 400 ms slide is over.
  private void minimizeHistory() {
    animateHistory(this.displayLayout.getHeight());
    this.historyTopButton.setImageResource(R.drawable.history_up);
    new Handler().postDelayed(this::adjustHistoryHeight, 400L);
  }

  // Inserts s as superscript for a root degree or exponent. It always turns reformatting off,
  // because reformatting the superscript digits would break them. Returns true when the key was
  // handled here (even if nothing was inserted), and false when the caller should treat it as a
  // normal key.
  private boolean insertSignedNumber(String s) {
    String c = s;
    this.formatPending = false;
    int selStart = this.primaryInput.getSelectionStart();
    int selEnd = this.primaryInput.getSelectionEnd();
    // At position 0 the separator is mapped to "." and the minus to "-" to find their superscript
    // forms. A lone superscript point gets a superscript zero in front. plainToSuperscript returns
    // null for a character with no superscript form, and nothing is inserted then.
    if (selStart == 0) {
      if (s.equals(this.decimalSeparator)) {
        c = ".";
      }
      String sup = SuperscriptUtils.plainToSuperscript(!c.equals("\u2212") ? c : "-");
      if (sup != null) {
        String insert = sup.equals(SuperscriptUtils.plainToSuperscript("."))
            ? SuperscriptUtils.plainToSuperscript("0") + sup : sup;
        this.primaryInput.getText().insert(0, insert);
      }
    } else {
      String text = this.primaryInput.getText().toString();
      int prevIndex = selStart - 1;
      String prev = text.substring(prevIndex, selStart);
      // A nonzero digit typed after a superscript zero that opens a number without a point (as "⁰"
      // or "⁻⁰") replaces that zero, so "⁰" followed by "5" becomes "⁵".
      if (prev.equals(SuperscriptUtils.plainToSuperscript("0")) && Character.isDigit(s.charAt(0)) && s.charAt(0) != '0'
          && !s.equals(this.decimalSeparator) && !ExpressionFormatter.isArithmeticOperator(s)) {
        int start = SuperscriptUtils.findSuperscriptStart(this.primaryInput.getText().toString().substring(0, selStart));
        String number = this.primaryInput.getText().toString().substring(start, selStart);
        if (!number.contains(SuperscriptUtils.plainToSuperscript("."))
            && number.substring(0, 1).equals(SuperscriptUtils.plainToSuperscript("0"))
            || !number.contains(SuperscriptUtils.plainToSuperscript(".")) && number.length() > 1
            && number.substring(0, 1).equals(SuperscriptUtils.plainToSuperscript("-"))
            && number.substring(1, 2).equals(SuperscriptUtils.plainToSuperscript("0"))) {
          // a leading zero is replaced by the new digit
          this.primaryInput.getText().delete(prevIndex, selStart);
          this.primaryInput.getText().replace(selStart - 1, selEnd - 1, SuperscriptUtils.plainToSuperscript(s), 0, s.length());
          return true;
        }
      }
      // A minus after a superscript ends superscript entry. A superscript minus with no digits is
      // removed with the two characters after it. Returning false lets the caller insert the minus
      // as an ordinary operator.
      if (SuperscriptUtils.isSuperscript(prev) && s.equals("\u2212")) {
        if (prev.equals(SuperscriptUtils.plainToSuperscript("-"))) {
          this.primaryInput.getText().delete(prevIndex, selStart + 2);
        }
        this.primaryInput.setSelection(this.primaryInput.getText().length());
        this.operandMode = false;
        return false;
      }
      // Plus, times and divide end superscript entry without being inserted themselves. The cursor
      // is moved to the end.
      if (s.equals("+") || s.equals("\u00d7") || s.equals("\u00f7")) {
        this.primaryInput.setSelection(this.primaryInput.getText().length());
        this.operandMode = false;
        return true;
      }
      // The placeholder is replaced by the first degree character, so "ⁿ√(" followed by "3"
      // becomes "³√(".
      if (prev.equals("\u207f")) {
        if (s.equals(this.decimalSeparator)) {
          c = ".";
        }
        String sup = SuperscriptUtils.plainToSuperscript(!c.equals("\u2212") ? c : "-");
        if (sup != null) {
          String insert = sup.equals(SuperscriptUtils.plainToSuperscript("."))
              ? SuperscriptUtils.plainToSuperscript("0") + sup : sup;
          this.primaryInput.getText().replace(prevIndex, selEnd, insert, 0, insert.length());
        }
      } else {
        if (s.equals(this.decimalSeparator)) {
          c = ".";
        }
        String sup = SuperscriptUtils.plainToSuperscript(c.equals("\u2212") && !SuperscriptUtils.isSuperscript(prev) ? "-" : c);
        if (sup != null) {
          // A superscript point gets a superscript zero in front when it would start a number:
          // after normal text or after a superscript minus.
          if (sup.equals(SuperscriptUtils.plainToSuperscript("."))
              && (!SuperscriptUtils.isSuperscript(prev) || prev.equals(SuperscriptUtils.plainToSuperscript("-")))) {
            sup = SuperscriptUtils.plainToSuperscript("0") + sup;
          }
          int start = SuperscriptUtils.findSuperscriptStart(this.primaryInput.getText().toString().substring(0, selStart));
          if (start != -1) {
            String number = this.primaryInput.getText().toString().substring(start, selStart);
            // An append that wouldExceedLimit refuses is swallowed: reported as handled, nothing
            // inserted.
            if (number.length() != 0 && SuperscriptUtils.wouldExceedLimit(number, sup)) {
              return true;
            }
          }
          this.primaryInput.getText().insert(selStart, sup);
        }
      }
    }
    return true;
  }

  // Shared by the M+ and M− keys. It combines the cell value with the current number and stores
  // the outcome in the cell. Without a shown result, the operand is the live preview, used only if
  // it parses as a plain number once the Unicode minus becomes "-" and grouping is removed. With a
  // result shown, it is the input text itself.
  private void performMemoryExpression(String op) {
    if (this.primaryInput.getText().toString().length() == 0) {
      return;
    }
    // An unfinished root placeholder has no value, so nothing is added or subtracted.
    if (this.primaryInput.getText().toString().contains("\u207f")) {
      return;
    }
    String operand;
    if (!this.wasResultShown) {
      if (this.expressionView.getText().toString().length() == 0) {
        return;
      }
      operand = this.expressionView.getText().toString();
      try {
        Double.parseDouble(this.formatter.stripGrouping(operand.replace("\u2212", "-")));
      } catch (NumberFormatException e) {
        return;
      }
    } else {
      operand = this.primaryInput.getText().toString();
    }
    // For example, a cell holding 10 with the preview 5 and op "+" gives "10+5", which is
    // evaluated and shown as 15 in the cell.
    String expression = this.formatter.localizeNumbers(
        this.formatter.stripGrouping(this.memoryCells.get(this.memoryIndex).getValue()), false) + op + operand;
    BigDecimal value;
    try {
      value = this.result = ExpressionEvaluator.evaluate(ExpressionFormatter.prepareForEvaluation(
          this.formatter.stripGrouping(expression), this.powMode, this.percentMode), this.isRadian);
    } catch (RuntimeException rte) {
      showError(getErrorMessage(rte.getMessage()));
      return;
    }
    showResult(this.formatter.formatNumber(value), 0);
    this.operandMode = false;
  }

  // Switches between radians and degrees. It works only while the angle label is visible.
  // Returns true when the caller should play the invalid sound: the label was hidden,
  // the re-evaluation failed, or neither text had a trigonometric function, in which case the unit
  // still flips.
  private boolean toggleAngleUnit() {
    if (this.radView.getVisibility() == View.VISIBLE) {
      int label;
      if (this.isRadian) {
        label = R.string.degree;
      } else {
        label = R.string.radian;
      }
      if (this.isLandscape) {
        this.radButton.setText(getResources().getString(label));
      }
      this.radView.setText(getResources().getString(label));
      this.isRadian = !this.isRadian;
      // When the preview holds an expression with a trigonometric function, it is evaluated again
      // in the new unit and the result replaces the input, which then counts as a shown result.
      if (ExpressionFormatter.containsTrigFunction(this.expressionView.getText().toString())) {
        BigDecimal value;
        try {
          value = ExpressionEvaluator.evaluate(ExpressionFormatter.prepareForEvaluation(
              this.formatter.stripGrouping(this.expressionView.getText().toString()), this.powMode, this.percentMode),
              this.isRadian);
        } catch (RuntimeException e) {
          showError(getErrorMessage(e.getMessage()));
          return true;
        } catch (Exception e) {
          showError(getErrorMessage("error"));
          return true;
        }
        this.primaryInput.setText(this.formatter.formatNumber(value));
        this.primaryInput.setSelection(this.primaryInput.length());
        this.wasResultShown = true;
        return false;
      }
      // Otherwise, when the input itself has a trigonometric function, the preview is refreshed.
      // The invalid sound plays only if that evaluation fails.
      if (ExpressionFormatter.containsTrigFunction(this.primaryInput.getText().toString())) {
        this.wasResultShown = false;
        return !evaluate();
      }
    }
    return true;
  }

  // Stores the expression and result, both without grouping, with the current date formatted in
  // the default locale's style. The id comes from the store's lastRowIndex.
  private void addHistoryRecord(String expression, String value) {
    HistoryStore storage = new HistoryStore(getActivity());
    long id = storage.lastRowIndex();
    String date = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
    storage.add(new HistoryEntry(id, expression, value, date));
    storage.close();
  }

  // Handles the clear key's single press. In edit mode it deletes before the cursor through
  // deleteCharInEditMode. Otherwise it clears everything while the key reads all-clear, or removes
  // one character, or a whole function name, root or unfinished superscript entry. Returns false
  // only when there is nothing before the cursor.
  private boolean performBackspace() {
    if (this.editMode) {
      if (deleteCharInEditMode()) {
        this.wasResultShown = false;
        this.expressionView.setText("");
        return true;
      }
      return false;
    }
    if (this.clearButton.getText().equals(getResources().getString(R.string.all_clear))) {
      clearAll();
      return true;
    }
    int selStart = this.primaryInput.getSelectionStart();
    this.formatPending = true;
    if (selStart != 0) {
      // An unfinished superscript entry is removed as a whole, together with the "√(" after it.
      // This happens when only a placeholder or superscript minus stands before the cursor, or
      // when the degree is a single character. With "2+³√(16" and the cursor at 3, the text
      // becomes "2+16".
      if (this.operandMode) {
        int prevIndex = selStart - 1;
        String prev = this.primaryInput.getText().toString().substring(prevIndex, selStart);
        if (SuperscriptUtils.isSuperscript(prev)) {
          this.formatPending = false;
        }
        if (prev.equals("\u207f") || prev.equals(SuperscriptUtils.plainToSuperscript("-")) || selStart == 1
            || selStart > 2 && !SuperscriptUtils.isSuperscript(
            this.primaryInput.getText().toString().substring(selStart - 2, prevIndex))) {
          this.primaryInput.getText().delete(prevIndex, selStart + 2);
          this.primaryInput.setSelection(this.primaryInput.getText().length());
          this.operandMode = false;
          return true;
        }
      }
      // A function name and its bracket go together, so "sin(" disappears in one press.
      if (selStart > 2 && this.primaryInput.getText().toString().charAt(selStart - 1) == '('
          && ExpressionFormatter.isFunctionLetter(this.primaryInput.getText().toString().charAt(selStart - 2))) {
        deleteFunction(selStart);
        return true;
      }
      // "√(" is removed together with any degree before it, through deleteRoot.
      if (selStart > 1 && this.primaryInput.getText().toString().charAt(selStart - 1) == '('
          && this.primaryInput.getText().toString().charAt(selStart - 2) == '\u221a') {
        deleteRoot(selStart);
        return true;
      }
      this.primaryInput.getText().delete(selStart - 1, selStart);
      // Deleting the last character resets all state through clearAll.
      if (this.primaryInput.length() == 0) {
        clearAll();
      }
      return true;
    }
    return false;
  }

  // Replaces the stored cells with the in-memory list, in list order. Grouping is stripped,
  // because showResult keeps formatted text in the cells.
  private void saveMemoryCells() {
    MemoryStore storage = new MemoryStore(getActivity());
    storage.clear();
    int size = this.memoryCells.size();
    for (int i = 0; i < size; i++) {
      String name = this.memoryCells.get(i).getName();
      String value = this.formatter.stripGrouping(this.memoryCells.get(i).getValue());
      storage.add(new MemoryCell(name, value));
    }
    storage.close();
  }

  // Edit-mode backspace at the cursor. It removes roots, function names, "E-" and "0." pairs as
  // units. Before each delete it remembers the character that will precede the cursor, so
  // getCursorPosition can put it back after reformatting. Returns false when the cursor is at 0 or
  // on a single-letter function.
  private boolean deleteCharInEditMode() {
    if (this.clearButton.getText().equals(getResources().getString(R.string.all_clear))) {
      clearAll();
    }
    int selStart = this.primaryInput.getSelectionStart();
    if (selStart != 0) {
      String text = this.primaryInput.getText().toString();
      int prevIndex = selStart - 1;
      String prev = text.substring(prevIndex, selStart);
      this.formatPending = true;
      if (this.operandMode) {
        if (SuperscriptUtils.isSuperscript(prev)) {
          this.formatPending = false;
        }
        if (selStart > 1) {
          if (text.charAt(prevIndex) == '(' && text.charAt(selStart - 2) == '\u221a') {
            deleteRoot(selStart);
            this.operandMode = false;
            return true;
          }
          if (text.charAt(prevIndex) == '\u221a') {
            deleteRoot(selStart);
            this.operandMode = false;
            return true;
          }
        }
      }
      if (selStart > 2) {
        if (text.charAt(prevIndex) == '(' && ExpressionFormatter.isFunctionLetter(text.charAt(selStart - 2))) {
          deleteFunction(selStart);
          return true;
        }
        // With the cursor between "E" and "-", both are removed and the character two back is
        // remembered as the cursor anchor.
        if (this.primaryInput.length() > selStart && text.charAt(prevIndex) == 'E' && text.charAt(selStart) == '-') {
          int twoBack = selStart - 2;
          updateLastCharCount(text.substring(twoBack, prevIndex), twoBack);
          this.primaryInput.getText().delete(prevIndex, selStart + 1);
          return true;
        }
      }
      if (selStart > 1) {
        if (text.charAt(prevIndex) == '(' && text.charAt(selStart - 2) == '\u221a') {
          deleteRoot(selStart);
          this.operandMode = false;
          return true;
        }
        if (text.charAt(prevIndex) == '\u221a') {
          deleteRoot(selStart);
          this.operandMode = false;
          return true;
        }
        // A separator whose "0" starts the number is removed together with it: "0.|" at the start
        // or "+0.|" lose both characters.
        if (text.charAt(prevIndex) == this.decimalSeparator.charAt(0)) {
          int twoBack = selStart - 2;
          if (text.charAt(twoBack) == '0') {
            // "0" and the separator go together
            if (selStart == 2) {
              updateLastCharCount("", 0);
              this.primaryInput.getText().delete(twoBack, selStart);
              return true;
            }
            if (selStart > 2) {
              int threeBack = selStart - 3;
              String before = text.substring(threeBack, twoBack);
              if (!Character.isDigit(before.charAt(0))) {
                updateLastCharCount(before, threeBack);
                this.primaryInput.getText().delete(twoBack, selStart);
                return true;
              }
            }
          }
        }
      }
      // The same pair is removed when the cursor sits between the "0" and the separator.
      if (this.primaryInput.length() > selStart && text.charAt(prevIndex) == '0'
          && text.charAt(selStart) == this.decimalSeparator.charAt(0)) {
        if (selStart == 1) {
          updateLastCharCount("", 0);
          this.primaryInput.getText().delete(0, selStart + 1);
          return true;
        }
        if (selStart > 2) {
          int twoBack = selStart - 2;
          String before = text.substring(twoBack, prevIndex);
          if (!Character.isDigit(before.charAt(0))) {
            updateLastCharCount(before, twoBack);
            this.primaryInput.getText().delete(prevIndex, selStart + 1);
            return true;
          }
        }
      }
      // Characters that isSingleLetterFunction reports cannot be removed one at a time.
      if (ExpressionFormatter.isSingleLetterFunction(prev)) {
        return false;
      }
      // Inside the decimal part the text is not reformatted, so the digits after the separator
      // stay as typed.
      if (!prev.equals(this.decimalSeparator) && hasDecimalBeforeCursor(text)) {
        this.formatPending = false;
      }
      this.wasStringEdited = true;
      // Deleting a group separator also removes the digit before it, so "1,|234" becomes "|234".
      if (prev.equals(this.groupSeparator)) {
        if (selStart > 2) {
          int threeBack = selStart - 3;
          updateLastCharCount(text.substring(threeBack, selStart - 2), threeBack);
        } else {
          updateLastCharCount("", 0);
        }
        this.primaryInput.getText().delete(selStart - 2, selStart);
        return true;
      }
      // The remembered anchor skips a group separator two back, because reformatting may move or
      // drop separators.
      if (selStart > 1) {
        int twoBack = selStart - 2;
        String before = text.substring(twoBack, prevIndex);
        if (selStart > 2 && before.equals(this.groupSeparator)) {
          int threeBack = selStart - 3;
          updateLastCharCount(text.substring(threeBack, twoBack), threeBack);
        } else {
          updateLastCharCount(before, twoBack);
        }
      } else {
        updateLastCharCount("", 0);
      }
      this.primaryInput.getText().delete(prevIndex, selStart);
      if (this.primaryInput.length() == 0) {
        clearAll();
      }
      return true;
    }
    return false;
  }

  /** Remembers the last inserted character and how often it occurs up to the insertion point. */
  private void updateLastCharCount(String s, int position) {
    if (s.length() == 0) {
      this.lastCharCount = 0;
      this.lastCharHash = -1;
      return;
    }
    // Counts the occurrences of s's last character in the text up to position with s appended. For
    // example, inserting "4" at 4 in "12+3" counts one "4" in "12+34". Because separators are not
    // counted, the count survives "1234" being reformatted as "1,234".
    String before = this.primaryInput.getText().toString().substring(0, position).concat(s);
    String last = s.substring(s.length() - 1);
    this.lastCharHash = last.hashCode();
    this.lastCharCount = 0;
    for (int i = 0; i < before.length(); i++) {
      if (before.charAt(i) == last.charAt(0)) {
        this.lastCharCount++;
      }
    }
  }

  // Removes a function name and its "(" that end at index end. It walks left over function
  // letters, counting the bracket as 1. For "2+sin(" with end 6 it passes "n", "i", "s", stops at
  // "+", and removes 4 characters from 2. When the letters reach index 0, that letter is counted
  // too.
  private void deleteFunction(int end) {
    int index = end - 2;
    int count = 1;
    while (ExpressionFormatter.isFunctionLetter(this.primaryInput.getText().toString().charAt(index))) {
      if (index == 0) {
        count++;
        break;
      }
      index--;
      count++;
    }
    int start = end - count;
    // In edit mode the cursor is restored later from the character before the deleted name.
    // Outside edit mode it is put at the start of the gap directly.
    if (this.editMode) {
      if (start > 0) {
        int prevIndex = start - 1;
        updateLastCharCount(this.primaryInput.getText().toString().substring(prevIndex, start), prevIndex);
      } else {
        updateLastCharCount("", 0);
      }
    }
    this.primaryInput.getText().delete(start, end);
    if (!this.editMode) {
      this.primaryInput.setSelection(start);
    }
  }

  // The two input fields take turns, so the old text can animate out while the new one animates
  // in. primaryInput is reassigned before setText, so afterTextChanged, which reads primaryInput,
  // formats the field just shown.
  private void switchInput(String s, boolean animate) {
    InputEdit next;
    if (this.primaryInput.equals(this.firstInput)) {
      if (animate) {
        this.firstInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.text_hide));
      }
      this.firstInput.setVisibility(View.GONE);
      if (animate) {
        this.secondInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.text_bottom_top));
      }
      this.secondInput.setVisibility(View.VISIBLE);
      next = this.secondInput;
    } else {
      if (animate) {
        this.secondInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.text_hide));
      }
      this.secondInput.setVisibility(View.GONE);
      if (animate) {
        this.firstInput.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.text_bottom_top));
      }
      this.firstInput.setVisibility(View.VISIBLE);
      next = this.firstInput;
    }
    this.primaryInput = next;
    // ASCII minus becomes the Unicode minus, except right after "E", where the exponent sign stays
    // ASCII: "-1.5E-7" becomes "−1.5E-7".
    this.primaryInput.setText(s.replace("-", "\u2212").replace("E\u2212", "E-"));
    this.primaryInput.setSelection(this.primaryInput.length());
    this.primaryInput.requestFocus();
  }

  // Confirmation dialog for deleting one history record, or all of them when id is -1.
  private void showDeleteDialog(long id, String message) {
    new AlertDialog.Builder(requireActivity()).setMessage(message)
        .setPositiveButton(R.string.calc_ok, (dialog, which) -> onDeleteConfirmed(id, dialog, which))
        .setNegativeButton(R.string.calc_no, (dialog, which) -> onDialogCancel(dialog, which))
        .create().show();
  }

  // Sets the current cell to "0" and shows it without an animation.
  private void clearMemoryCell() {
    showResult((this.result = BigDecimal.ZERO).toPlainString(), 0);
  }

  // TYPE_NULL keeps the soft keyboard from opening. The fields take focus and show a cursor
  // only in edit mode; the preview field never does.
  private void setupInputs(boolean editable) {
    if (this.firstInput != null) {
      this.firstInput.setFocusable(editable);
      this.firstInput.setFocusableInTouchMode(editable);
      this.firstInput.setCursorVisible(editable);
      this.firstInput.setInputType(InputType.TYPE_NULL);
      this.firstInput.setClickable(false);
      this.firstInput.setSingleLine(true);
      this.firstInput.setLongClickable(false);
      this.firstInput.setMinTextSize(getResources().getInteger(R.integer.input_expression_text_min_size));
    }
    if (this.secondInput != null) {
      this.secondInput.setFocusable(editable);
      this.secondInput.setFocusableInTouchMode(editable);
      this.secondInput.setCursorVisible(editable);
      this.secondInput.setInputType(InputType.TYPE_NULL);
      this.secondInput.setClickable(false);
      this.secondInput.setSingleLine(true);
      this.secondInput.setLongClickable(false);
      this.secondInput.setMinTextSize(getResources().getInteger(R.integer.input_expression_text_min_size));
    }
    if (this.expressionView != null) {
      this.expressionView.setFocusable(false);
      this.expressionView.setFocusableInTouchMode(false);
      this.expressionView.setInputType(InputType.TYPE_NULL);
      this.expressionView.setClickable(false);
      this.expressionView.setLongClickable(false);
      this.expressionView.setCursorVisible(false);
    }
  }

  // Removes a root ending at index end, together with the superscript degree before it. The count
  // starts at 1 for the character just before end, and grows while the characters before it are
  // "√" or superscripts. For "2+³√(" with end 5 it counts "√" and "³" and removes "³√(" from index
  // 2.
  private void deleteRoot(int end) {
    int count = 1;
    for (int i = end - 1; i != 0; i--) {
      char c = this.primaryInput.getText().toString().charAt(i - 1);
      if (c != '\u221a' && !SuperscriptUtils.isSuperscript(String.valueOf(c))) {
        break;
      }
      count++;
    }
    int start = end - count;
    if (this.editMode) {
      if (start > 0) {
        int prevIndex = start - 1;
        updateLastCharCount(this.primaryInput.getText().toString().substring(prevIndex, start), prevIndex);
      } else {
        updateLastCharCount("", 0);
      }
    }
    this.primaryInput.getText().delete(start, end);
    if (!this.editMode) {
      this.primaryInput.setSelection(start);
    }
    // Removing the whole text resets all state through clearAll.
    if (this.primaryInput.length() == 0) {
      clearAll();
    }
  }

  private void showError(String message) {
    this.expressionView.setText(message);
  }

  // formatForCopy returns the generic error text when the input still has a root placeholder. That
  // text is not copied; the toast says so instead.
  private void copyResult() {
    String text = formatForCopy(this.primaryInput.getText().toString());
    String message;
    if (text.equals(getResources().getString(R.string.error))) {
      message = getResources().getString(R.string.text_copied_toast) + " "
          + getResources().getString(R.string.error);
    } else {
      copyToClipboard(text);
      message = text + " " + getResources().getString(R.string.text_copied_toast);
    }
    showToast(message);
  }

  // Landscape has every function key on one screen. Each key gets landscapeClickListener and the
  // shared touch feedback.
  private void setupLandscapeButtons(View view) {
    View pow = view.findViewById(R.id.rpn_land_pow);
    pow.setOnClickListener(landscapeClickListener);
    pow.setOnTouchListener(touchListener);
    View cube = view.findViewById(R.id.rpn_land_cube);
    cube.setOnClickListener(landscapeClickListener);
    cube.setOnTouchListener(touchListener);
    View powN = view.findViewById(R.id.rpn_land_pow_n);
    powN.setOnClickListener(landscapeClickListener);
    powN.setOnTouchListener(touchListener);
    View sqrtCube = view.findViewById(R.id.rpn_land_sqrt_cube);
    sqrtCube.setOnClickListener(landscapeClickListener);
    sqrtCube.setOnTouchListener(touchListener);
    View sqrtN = view.findViewById(R.id.rpn_land_sqrt_n);
    sqrtN.setOnClickListener(landscapeClickListener);
    sqrtN.setOnTouchListener(touchListener);
    View sqrt = view.findViewById(R.id.rpn_land_sqrt);
    sqrt.setOnClickListener(landscapeClickListener);
    sqrt.setOnTouchListener(touchListener);
    View pi = view.findViewById(R.id.rpn_land_pi);
    pi.setOnClickListener(landscapeClickListener);
    pi.setOnTouchListener(touchListener);
    View euler = view.findViewById(R.id.rpn_land_e);
    euler.setOnClickListener(landscapeClickListener);
    euler.setOnTouchListener(touchListener);
    View factorial = view.findViewById(R.id.rpn_land_factorial);
    factorial.setOnClickListener(landscapeClickListener);
    factorial.setOnTouchListener(touchListener);
    View exp = view.findViewById(R.id.rpn_land_exp);
    exp.setOnClickListener(landscapeClickListener);
    exp.setOnTouchListener(touchListener);
    View exponent = view.findViewById(R.id.rpn_land_exponent);
    exponent.setOnClickListener(landscapeClickListener);
    exponent.setOnTouchListener(touchListener);
    View round = view.findViewById(R.id.rpn_land_round);
    round.setOnClickListener(landscapeClickListener);
    round.setOnTouchListener(touchListener);
    View log = view.findViewById(R.id.rpn_land_log);
    log.setOnClickListener(landscapeClickListener);
    log.setOnTouchListener(touchListener);
    View ln = view.findViewById(R.id.rpn_land_ln);
    ln.setOnClickListener(landscapeClickListener);
    ln.setOnTouchListener(touchListener);
    View cos = view.findViewById(R.id.rpn_land_cos);
    cos.setOnClickListener(landscapeClickListener);
    cos.setOnTouchListener(touchListener);
    View sin = view.findViewById(R.id.rpn_land_sin);
    sin.setOnClickListener(landscapeClickListener);
    sin.setOnTouchListener(touchListener);
    View tan = view.findViewById(R.id.rpn_land_tan);
    tan.setOnClickListener(landscapeClickListener);
    tan.setOnTouchListener(touchListener);
    View arcCos = view.findViewById(R.id.rpn_land_arc_cos);
    arcCos.setOnClickListener(landscapeClickListener);
    arcCos.setOnTouchListener(touchListener);
    View arcSin = view.findViewById(R.id.rpn_land_arc_sin);
    arcSin.setOnClickListener(landscapeClickListener);
    arcSin.setOnTouchListener(touchListener);
    View arcTan = view.findViewById(R.id.rpn_land_arc_tan);
    arcTan.setOnClickListener(landscapeClickListener);
    arcTan.setOnTouchListener(touchListener);
    View memoryAdd = view.findViewById(R.id.rpn_land_madd);
    memoryAdd.setOnClickListener(landscapeClickListener);
    memoryAdd.setOnTouchListener(touchListener);
    View memoryMinus = view.findViewById(R.id.rpn_land_mminus);
    memoryMinus.setOnClickListener(landscapeClickListener);
    memoryMinus.setOnTouchListener(touchListener);
    View memoryInput = view.findViewById(R.id.rpn_land_minput);
    memoryInput.setOnClickListener(landscapeClickListener);
    memoryInput.setOnTouchListener(touchListener);
    View memoryClear = view.findViewById(R.id.rpn_land_mclear);
    memoryClear.setOnClickListener(landscapeClickListener);
    memoryClear.setOnTouchListener(touchListener);
    this.memoryButton = view.findViewById(R.id.rpn_memory);
    this.memoryButton.setOnTouchListener(touchListener);
    // Opens the memory-cell screen the same way openMemoryCells does, using the same extras and
    // request code 1.
    this.memoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (InterstitialAds.isLoaded()) {
          InterstitialAds.showAd(getActivity());
        }
        Intent intent = new Intent(getActivity(), RpnMemoryCells.class);
        intent.putExtra("num_memory", memoryIndex);
        intent.putExtra("format", numberFormat);
        intent.putExtra("places", decimalPlaces);
        startActivityForResult(intent, 1);
        requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
    });
    this.radButton = view.findViewById(R.id.rpn_land_rad);
    this.radButton.setOnClickListener(landscapeClickListener);
    this.radButton.setOnTouchListener(touchListener);
  }

  // Deletes one record by its stored id and reloads the list.
  private void deleteHistory(long id) {
    HistoryStore storage = new HistoryStore(getActivity());
    storage.deleteById(id);
    storage.close();
    refreshHistory();
  }

  /** Shows the value of the current memory cell; direction 1 or 2 slides it in from the left or right. */
  private void showResult(String value, int direction) {
    TextView target;
    if (!this.isLandscape) {
      if (direction == 1) {
        this.memoryDisplay.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
      } else if (direction == 2) {
        this.memoryDisplay.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
      }
      target = this.memoryDisplay;
    } else {
      if (direction == 1) {
        this.memoryButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
      } else if (direction == 2) {
        this.memoryButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
      }
      target = this.memoryButton;
    }
    // The shown text is written back as the cell's value, so cells hold formatted text, and the
    // memory arithmetic and saveMemoryCells strip grouping before use.
    target.setText(this.memoryCells.get(this.memoryIndex).getName().concat(" = ").concat(value));
    this.memoryCells.get(this.memoryIndex).setValue(value);
  }

  // Edit-mode operator insertion at any cursor position. It refuses impossible sequences, and
  // replaces operators both before and after the cursor instead of stacking them. A minus right
  // after "E" is written as the ASCII exponent sign.
  private boolean insertOperatorInEditMode(String s) {
    String c = s;
    int selStart = this.primaryInput.getSelectionStart();
    int selEnd = this.primaryInput.getSelectionEnd();
    if (selStart == 0 && (s.equals("+") || s.equals("\u00d7") || s.equals("\u00f7"))) {
      return false;
    }
    // At position 0 only the minus gets here. It is inserted unless the text already starts with
    // an operator, and either way the cursor moves past the first character.
    if (selStart == 0 && this.primaryInput.length() != 0) {
      int nextIndex = selStart + 1;
      String nextChar = this.primaryInput.getText().toString().substring(selStart, nextIndex);
      if (ExpressionFormatter.isArithmeticOperator(s)) {
        if (s.equals("\u2212") && !ExpressionFormatter.isArithmeticOperator(nextChar)) {
          this.primaryInput.getText().replace(selStart, selEnd, s, 0, s.length());
        }
        this.primaryInput.setSelection(nextIndex);
        return true;
      }
    }
    if (selStart != 0) {
      String text = this.primaryInput.getText().toString();
      int prevIndex = selStart - 1;
      String prev = text.substring(prevIndex, selStart);
      // Inside the text, nothing may be typed after a function or root character.
      if (this.primaryInput.length() > selStart && ExpressionFormatter.isFunctionOrRoot(prev)) {
        return false;
      }
      // After "√", "(" or "^" only a minus may start the operand.
      if ((prev.equals("\u221a") || prev.equals("(") || prev.equals("^")) && !s.equals("\u2212")) {
        return false;
      }
      int nextIndex = selStart + 1;
      if (this.primaryInput.length() > nextIndex) {
        int afterNext = selStart + 2;
        String following = text.substring(selStart, afterNext);
        // With the cursor before "×−" or "÷−", plus or minus replaces the whole pair, so "5|×−3"
        // then "+" gives "5+3". Times or divide replaces only the first character and moves the
        // cursor past the pair.
        if ((following.equals("\u00d7\u2212") || following.equals("\u00f7\u2212")) && !prev.equals("E")) {
          if (!s.equals("+") && !s.equals("\u2212")) {
            if (s.equals("\u00d7") || s.equals("\u00f7")) {
              this.primaryInput.getText().replace(selStart, nextIndex, s, 0, s.length());
              this.primaryInput.setSelection(afterNext);
            }
          } else {
            this.primaryInput.getText().replace(selStart, afterNext, s, 0, s.length());
            this.primaryInput.setSelection(nextIndex);
          }
          return true;
        }
      }
      if (selStart > 1) {
        String two = text.substring(selStart - 2, selStart);
        if ((two.equals("\u221a\u2212") || two.equals("(\u2212") || two.equals("^\u2212"))
            && ExpressionFormatter.isArithmeticOperator(s)) {
          return false;
        }
      }
      // Operators after "×−" or "÷−" replace the pair, so "5×−|" then "+" gives "5+|".
      if (selStart > 2) {
        int twoBack = selStart - 2;
        String two = text.substring(twoBack, selStart);
        if ((two.equals("\u00d7\u2212") || two.equals("\u00f7\u2212")) && ExpressionFormatter.isArithmeticOperator(s)) {
          this.primaryInput.getText().replace(twoBack, selStart, s, 0, s.length());
          this.primaryInput.setSelection(prevIndex);
          return true;
        }
      }
      if (selStart == 1 && ExpressionFormatter.isArithmeticOperator(prev)) {
        return false;
      }
      // Between two operators nothing is inserted. Before a single operator the new one replaces
      // it, unless the operator belongs to "E".
      if (this.primaryInput.length() > selStart) {
        String nextChar = text.substring(selStart, nextIndex);
        if (ExpressionFormatter.isArithmeticOperator(prev) && ExpressionFormatter.isArithmeticOperator(nextChar)) {
          return false;
        }
        if (prev.equals("E") && nextChar.equals("-")) {
          return false;
        }
        if (ExpressionFormatter.isArithmeticOperator(s) && ExpressionFormatter.isArithmeticOperator(nextChar)
            && !prev.equals("E")) {
          this.primaryInput.getText().replace(selStart, nextIndex, s, 0, 1);
          this.primaryInput.setSelection(nextIndex);
          return true;
        }
      }
      // Same replacement pairs as in insertOperator: the previous operator gives way to the new
      // one.
      if ((s.equals("+") || s.equals("\u00d7") || s.equals("\u00f7"))
          && (prev.equals("+") || prev.equals("\u00d7") || prev.equals("\u00f7"))
          || prev.equals("\u2212") && s.equals("+") || prev.equals("+") && s.equals("\u2212")
          || prev.equals("\u2212") && s.equals("\u2212")
          || prev.equals("\u2212") && (s.equals("\u00d7") || s.equals("\u00f7"))) {
        this.primaryInput.getText().replace(prevIndex, selStart, s, 0, 1);
        this.primaryInput.setSelection(selStart);
        return true;
      }
      if (prev.equals("-") && ExpressionFormatter.isArithmeticOperator(s)) {
        return false;
      }
      if (prev.equals("E") && (s.equals("+") || s.equals("\u00d7") || s.equals("\u00f7"))) {
        return false;
      }
      if (prev.equals("E") && s.equals("\u2212")) {
        c = "-";
      }
    }
    // Remembers the operator so the cursor can be restored after reformatting.
    updateLastCharCount(c, selStart);
    this.primaryInput.getText().replace(selStart, selEnd, c, 0, c.length());
    return true;
  }

  // Portrait memory strip: tapping the memory display opens the memory-cell screen, and the
  // history key toggles the panel.
  private void setupMemoryButtons(View view) {
    this.memoryDisplay = view.findViewById(R.id.rpn_m);
    this.memoryDisplay.setOnTouchListener(touchListener);
    this.memoryDisplay.setOnClickListener(this::openMemoryCells);
    view.findViewById(R.id.menu_history).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!isHistoryShown()) {
          showHistory();
        } else {
          hideHistory();
        }
      }
    });
    View memoryAdd = view.findViewById(R.id.madd);
    memoryAdd.setOnClickListener(buttonClickListener);
    memoryAdd.setOnTouchListener(touchListener);
    View memoryMinus = view.findViewById(R.id.mminus);
    memoryMinus.setOnClickListener(buttonClickListener);
    memoryMinus.setOnTouchListener(touchListener);
    View memoryInput = view.findViewById(R.id.minput);
    memoryInput.setOnClickListener(buttonClickListener);
    memoryInput.setOnTouchListener(touchListener);
    View memoryClear = view.findViewById(R.id.mclear);
    memoryClear.setOnClickListener(buttonClickListener);
    memoryClear.setOnTouchListener(touchListener);
  }

  // Refreshes the live preview from the input and returns whether evaluation succeeded. It returns
  // false without an error for empty text and for an unfinished root (a placeholder, or a
  // superscript minus right before "√").
  private boolean evaluate() {
    if (this.primaryInput.length() == 0) {
      return false;
    }
    if (this.primaryInput.getText().toString().contains("\u207f")) {
      return false;
    }
    if (this.primaryInput.getText().toString().contains(SuperscriptUtils.plainToSuperscript("-") + "\u221a")) {
      return false;
    }
    // Any trigonometric function shows the angle-unit label, so the user can switch units.
    if (ExpressionFormatter.containsTrigFunction(this.primaryInput.getText().toString())) {
      setRadVisible(null, true);
    }
    try {
      BigDecimal value = ExpressionEvaluator.evaluate(ExpressionFormatter.prepareForEvaluation(
          this.formatter.stripGrouping(this.primaryInput.getText().toString()), this.powMode, this.percentMode),
          this.isRadian);
      showPreview(this.formatter.formatNumber(value));
      return true;
    } catch (RuntimeException e) {
      // Error code "0" means the expression is incomplete. It blanks the preview instead of
      // showing a message while the user is still typing.
      showError(!e.getMessage().equals("0") ? getErrorMessage(e.getMessage()) : "");
      return false;
    } catch (Exception e) {
      showError(getErrorMessage("error"));
      return false;
    }
  }

  // Portrait advanced page: each function key gets the shared click listener and touch feedback.
  private void setupAdvancedButtons(View view) {
    View sqrt = view.findViewById(R.id.rpn_sqrt);
    sqrt.setOnClickListener(buttonClickListener);
    sqrt.setOnTouchListener(touchListener);
    View pow = view.findViewById(R.id.rpn_pow);
    pow.setOnClickListener(buttonClickListener);
    pow.setOnTouchListener(touchListener);
    View cube = view.findViewById(R.id.rpn_cube);
    cube.setOnClickListener(buttonClickListener);
    cube.setOnTouchListener(touchListener);
    View powN = view.findViewById(R.id.rpn_pow_n);
    powN.setOnClickListener(buttonClickListener);
    powN.setOnTouchListener(touchListener);
    View sqrtCube = view.findViewById(R.id.rpn_sqrt_cube);
    sqrtCube.setOnClickListener(buttonClickListener);
    sqrtCube.setOnTouchListener(touchListener);
    View sqrtN = view.findViewById(R.id.rpn_sqrt_n);
    sqrtN.setOnClickListener(buttonClickListener);
    sqrtN.setOnTouchListener(touchListener);
    View pi = view.findViewById(R.id.rpn_pi);
    pi.setOnClickListener(buttonClickListener);
    pi.setOnTouchListener(touchListener);
    View euler = view.findViewById(R.id.rpn_e);
    euler.setOnClickListener(buttonClickListener);
    euler.setOnTouchListener(touchListener);
    View factorial = view.findViewById(R.id.rpn_factorial);
    factorial.setOnClickListener(buttonClickListener);
    factorial.setOnTouchListener(touchListener);
    View exp = view.findViewById(R.id.rpn_exp);
    exp.setOnClickListener(buttonClickListener);
    exp.setOnTouchListener(touchListener);
    View exponent = view.findViewById(R.id.rpn_exponent);
    exponent.setOnClickListener(buttonClickListener);
    exponent.setOnTouchListener(touchListener);
    View round = view.findViewById(R.id.rpn_round);
    round.setOnClickListener(buttonClickListener);
    round.setOnTouchListener(touchListener);
    View log = view.findViewById(R.id.rpn_log);
    log.setOnClickListener(buttonClickListener);
    log.setOnTouchListener(touchListener);
    View ln = view.findViewById(R.id.rpn_ln);
    ln.setOnClickListener(buttonClickListener);
    ln.setOnTouchListener(touchListener);
    View cos = view.findViewById(R.id.rpn_cos);
    cos.setOnClickListener(buttonClickListener);
    cos.setOnTouchListener(touchListener);
    View sin = view.findViewById(R.id.rpn_sin);
    sin.setOnClickListener(buttonClickListener);
    sin.setOnTouchListener(touchListener);
    View tan = view.findViewById(R.id.rpn_tan);
    tan.setOnClickListener(buttonClickListener);
    tan.setOnTouchListener(touchListener);
    View arcCos = view.findViewById(R.id.rpn_arc_cos);
    arcCos.setOnClickListener(buttonClickListener);
    arcCos.setOnTouchListener(touchListener);
    View arcSin = view.findViewById(R.id.rpn_arc_sin);
    arcSin.setOnClickListener(buttonClickListener);
    arcSin.setOnTouchListener(touchListener);
    View arcTan = view.findViewById(R.id.rpn_arc_tan);
    arcTan.setOnClickListener(buttonClickListener);
    arcTan.setOnTouchListener(touchListener);
  }

  /** Handles the equal key; with {@code undo} set it restores the previous expression instead. */
  private boolean calculate(boolean undo) {
    if (undo) {
      // Undo brings back the expression saved by calculate or clearAll, previews it, and ends the
      // result state so the user can keep editing it.
      this.primaryInput.setText(this.undoExpression);
      this.primaryInput.setSelection(this.primaryInput.length());
      evaluate();
      this.wasResultShown = false;
      this.undoAvailable = false;
      updateEqualButton();
      colorizeInput(false);
      return true;
    }
    if (this.primaryInput.getText().toString().length() == 0) {
      return false;
    }
    if (this.wasResultShown) {
      return false;
    }
    // An unfinished root (a placeholder or a superscript minus before "√") cannot be computed and
    // shows the incomplete-expression message.
    if (!this.primaryInput.getText().toString().contains(SuperscriptUtils.plainToSuperscript("-") + "\u221a")
        && !this.primaryInput.getText().toString().contains("\u207f")) {
      // Saved before computing, so the undo that follows a result restores this expression.
      this.undoExpression = this.primaryInput.getText().toString();
      if (ExpressionFormatter.containsTrigFunction(this.primaryInput.getText().toString())) {
        setRadVisible(null, true);
      }
      String expression = this.primaryInput.getText().toString();
      // The expression moves to the preview, balanced and with implicit multiplication, before
      // evaluation. An error then replaces it with the message.
      showExpression(expression);
      BigDecimal value;
      try {
        value = ExpressionEvaluator.evaluate(ExpressionFormatter.prepareForEvaluation(
            this.formatter.stripGrouping(this.primaryInput.getText().toString()), this.powMode, this.percentMode),
            this.isRadian);
      } catch (RuntimeException e) {
        showError(getErrorMessage(e.getMessage()));
        return false;
      } catch (Exception e) {
        showError(getErrorMessage("error"));
        return false;
      }
      // The result enters through the other input field with an animation.
      switchInput(this.formatter.formatNumber(value), true);
      this.wasResultShown = true;
      this.operandMode = false;
      if (!this.editMode) {
        this.clearButton.setText(getResources().getString(R.string.all_clear));
      }
      // Set after switchInput, because the setText inside it runs afterTextChanged, which can
      // clear undoAvailable when it reformats.
      this.undoAvailable = true;
      updateEqualButton();
      // The input now holds the result, so the record pairs the original expression with the
      // result as displayed, both without grouping.
      addHistoryRecord(this.formatter.stripGrouping(expression),
          this.formatter.stripGrouping(this.primaryInput.getText().toString()));
      return true;
    }
    showError(getErrorMessage("0"));
    return false;
  }

  // This uses the text-only ClipboardManager.
  private void copyToClipboard(CharSequence text) {
    ((ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
  }

  // Plays at half the key-sound volume, and only when sounds are enabled.
  private void playInvalidSound() {
    if (this.soundEnabled) {
      this.soundPool.play(this.invalidSound, this.soundVolume / 2.0F, this.soundVolume / 2.0F, 0, 0, 1.5F);
    }
  }

  // Creates the five default cells with value "0". The first takes the plain resource name; the
  // others add " 1" to " 4". onCreate runs this only once, guarded by a preference flag.
  private void initMemoryCells() {
    MemoryStore storage = new MemoryStore(getActivity());
    for (int i = 0; i < 5; i++) {
      String name = getResources().getString(R.string.memory_cells);
      if (i > 0) {
        name = getResources().getString(R.string.memory_cells) + " " + i;
      }
      storage.add(new MemoryCell(name, "0"));
    }
    storage.close();
  }

  // Converts the screen width from pixels to dp for the adaptive banner. 1080 px at density 3.0
  // gives 360 dp.
  private AdSize getAdSize() {
    Display display = requireActivity().getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    int width = (int) (metrics.widthPixels / metrics.density);
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(), width);
  }

  // Shows a computed value in the local number format with the Unicode minus, keeping "E-" for
  // exponents. A formatting failure shows that error instead.
  private void showPreview(String value) {
    try {
      this.expressionView.setText(this.formatter.localizeNumbers(value, true)
          .replace("-", "\u2212").replace("E\u2212", "E-"));
      this.expressionView.setSelection(this.expressionView.getText().length());
    } catch (RuntimeException e) {
      showError(getErrorMessage(e.getMessage()));
    }
  }

  // Produces the text that copy puts on the clipboard. It removes grouping, adds implicit
  // multiplication, balances the expression and normalises the operators. A pending root
  // placeholder gives the generic error text instead.
  private String formatForCopy(String s) {
    String plain = this.formatter.stripGrouping(s);
    if (plain.contains("\u207f")) {
      return getErrorMessage("Error");
    }
    return ExpressionFormatter.normalizeOperators(ExpressionFormatter.balanceExpression(ExpressionFormatter.insertImplicitMultiplication(plain)));
  }

  private void colorizeExpression() {
    if (!this.colorizeView) {
      return;
    }
    ExpressionFormatter.highlightEditText(this.expressionView, 0);
  }

  // Maps an error code from an exception message to a localised text. Codes not listed and a null
  // code give the generic error, and code "5" gives the infinity sign without a resource.
  private String getErrorMessage(String code) {
    if (code == null) {
      code = "-1";
    }
    int messageId;
    switch (code) {
      case "0":
        messageId = R.string.error_expression;
        break;
      case "1":
        messageId = R.string.error_zero;
        break;
      case "2":
        messageId = R.string.error_brackets;
        break;
      case "3":
        messageId = R.string.error_factorial;
        break;
      case "5":
        return "\u221e";
      case "90":
        messageId = R.string.error_nan;
        break;
      case "100":
        messageId = R.string.error_infinity;
        break;
      case "101":
        messageId = R.string.error_minus_infinity;
        break;
      default:
        messageId = R.string.error;
        break;
    }
    return getResources().getString(messageId);
  }

  // Digits, basic operators, brackets, separator, percent, equal and clear. The clear key alone
  // also gets the long-press handler.
  private void setupMainButtons(View view) {
    View plus = view.findViewById(R.id.rpn_plus);
    plus.setOnClickListener(buttonClickListener);
    plus.setOnTouchListener(touchListener);
    View minus = view.findViewById(R.id.rpn_minus);
    minus.setOnClickListener(buttonClickListener);
    minus.setOnTouchListener(touchListener);
    View leftBracket = view.findViewById(R.id.rpn_l_bracket);
    leftBracket.setOnClickListener(buttonClickListener);
    leftBracket.setOnTouchListener(touchListener);
    View rightBracket = view.findViewById(R.id.rpn_r_bracket);
    rightBracket.setOnClickListener(buttonClickListener);
    rightBracket.setOnTouchListener(touchListener);
    View mult = view.findViewById(R.id.rpn_mult);
    mult.setOnClickListener(buttonClickListener);
    mult.setOnTouchListener(touchListener);
    View div = view.findViewById(R.id.rpn_div);
    div.setOnClickListener(buttonClickListener);
    div.setOnTouchListener(touchListener);
    View digit1 = view.findViewById(R.id.rpn_1);
    digit1.setOnClickListener(buttonClickListener);
    digit1.setOnTouchListener(touchListener);
    View digit2 = view.findViewById(R.id.rpn_2);
    digit2.setOnClickListener(buttonClickListener);
    digit2.setOnTouchListener(touchListener);
    View digit3 = view.findViewById(R.id.rpn_3);
    digit3.setOnClickListener(buttonClickListener);
    digit3.setOnTouchListener(touchListener);
    View digit4 = view.findViewById(R.id.rpn_4);
    digit4.setOnClickListener(buttonClickListener);
    digit4.setOnTouchListener(touchListener);
    View digit5 = view.findViewById(R.id.rpn_5);
    digit5.setOnClickListener(buttonClickListener);
    digit5.setOnTouchListener(touchListener);
    View digit6 = view.findViewById(R.id.rpn_6);
    digit6.setOnClickListener(buttonClickListener);
    digit6.setOnTouchListener(touchListener);
    View digit7 = view.findViewById(R.id.rpn_7);
    digit7.setOnClickListener(buttonClickListener);
    digit7.setOnTouchListener(touchListener);
    View digit8 = view.findViewById(R.id.rpn_8);
    digit8.setOnClickListener(buttonClickListener);
    digit8.setOnTouchListener(touchListener);
    View digit9 = view.findViewById(R.id.rpn_9);
    digit9.setOnClickListener(buttonClickListener);
    digit9.setOnTouchListener(touchListener);
    View digit0 = view.findViewById(R.id.rpn_0);
    digit0.setOnClickListener(buttonClickListener);
    digit0.setOnTouchListener(touchListener);
    this.separatorButton = view.findViewById(R.id.rpn_separator);
    this.separatorButton.setOnClickListener(buttonClickListener);
    this.separatorButton.setOnTouchListener(touchListener);
    View percent = view.findViewById(R.id.rpn_percent);
    percent.setOnClickListener(buttonClickListener);
    percent.setOnTouchListener(touchListener);
    this.equalButton = view.findViewById(R.id.rpn_equal);
    this.equalButton.setOnClickListener(buttonClickListener);
    this.equalButton.setOnTouchListener(touchListener);
    this.clearButton = view.findViewById(R.id.rpn_clear);
    this.clearButton.setOnClickListener(buttonClickListener);
    this.clearButton.setOnLongClickListener(longClickListener);
    this.clearButton.setOnTouchListener(touchListener);
  }

  /** Cursor position right after the character remembered by {@link #updateLastCharCount}. */
  private int getCursorPosition() {
    // Scans for the lastCharCount-th character whose one-character hash equals lastCharHash, and
    // returns the index after it. With "4" counted once, "1,234" returns 5. If fewer matches exist
    // the loop ends with position 0, giving 1.
    if (this.lastCharHash == -1) {
      return 0;
    }
    String s = this.primaryInput.getText().toString();
    int position = 0;
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      if (String.valueOf(s.charAt(i)).hashCode() == this.lastCharHash) {
        count++;
      }
      if (count == this.lastCharCount) {
        position = i;
        break;
      }
    }
    return position + 1;
  }

  // Popup behind the history menu button. Its one handled action asks to clear the whole history.
  private void showHistoryMenu(View view) {
    PopupMenu popup = new PopupMenu(requireActivity(), view);
    popup.getMenuInflater().inflate(R.menu.history_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(item -> onClearHistoryItem(item));
    popup.show();
  }

  // Returns true when inserting str at the cursor would leave the surrounding number unparsable.
  // It inserts str into a copy and widens from the cursor over digits, separators, "E" and "-".
  // The left walk stops on the first non-number character, or at 0, and that character is dropped
  // below.
  private boolean isInvalidNumber(String str) {
    int start = this.primaryInput.getSelectionStart();
    int end = this.primaryInput.getSelectionStart();
    StringBuilder builder = new StringBuilder();
    builder.append(this.primaryInput.getText().toString());
    builder.insert(this.primaryInput.getSelectionStart(), str);
    String full = builder.toString();
    try {
      while (start != 0 && (Character.isDigit(full.charAt(start))
          || full.charAt(start) == this.decimalSeparator.charAt(0)
          || full.charAt(start) == this.groupSeparator.charAt(0)
          || full.charAt(start) == 'E' || full.charAt(start) == '-')) {
        start--;
      }
      while (end < full.length() && (Character.isDigit(full.charAt(end))
          || full.charAt(end) == this.decimalSeparator.charAt(0)
          || full.charAt(end) == this.groupSeparator.charAt(0)
          || full.charAt(end) == 'E' || full.charAt(end) == '-')) {
        end++;
      }
    } catch (Exception e) {
      // the bounds found so far are used
    }
    String number = full.substring(start, end);
    if (!Character.isDigit(number.charAt(0)) && number.charAt(0) != this.decimalSeparator.charAt(0)) {
      number = number.substring(1);
    }
    // a dangling exponent gets a digit so that the number can be parsed
    String candidate = number.substring(number.length() - 1).equals("E")
        || number.substring(number.length() - 1).equals("-") ? number.concat("4") : number;
    String plain = this.formatter.stripGrouping(candidate);
    try {
      new BigDecimal(plain);
      return false;
    } catch (NumberFormatException e) {
      return true;
    }
  }

  private void showToast(String message) {
    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.show();
  }

  private CharSequence getClipboardText() {
    return ((ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE)).getText();
  }

  // The equal key doubles as undo. Its label follows undoAvailable.
  private void updateEqualButton() {
    if (this.undoAvailable) {
      this.equalButton.setText(R.string.undo);
    } else {
      this.equalButton.setText(R.string.equal);
    }
  }

  // Restores full size and slides the panel down by the fragment view's height, out of sight.
  private void hideHistory() {
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    this.historyLayout.setLayoutParams(lp);
    animateHistory(getView().getHeight());
    this.historyShown = false;
    this.historyTopButton.setImageResource(R.drawable.history_up);
  }

  // Shows the finished expression in the preview with bracket balancing, implicit multiplication
  // and the Unicode minus, then colours it if enabled.
  private void showExpression(String expression) {
    this.expressionView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.text_bottom_top));
    this.expressionView.setText(ExpressionFormatter.insertImplicitMultiplication(ExpressionFormatter.balanceExpression(expression))
        .replace("-", "\u2212").replace("E\u2212", "E-"));
    this.expressionView.setSelection(this.expressionView.getText().length());
    colorizeExpression();
  }

  private void animateHistory(int y) {
    // 400 ms, the delay minimizeHistory waits before shrinking the panel.
    ObjectAnimator animator = ObjectAnimator.ofFloat(this.historyLayout, "translationY", new float[]{y});
    animator.setDuration(400);
    animator.start();
  }

  // Reloads the records from the store and rebuilds the list adapter. It toggles the empty text
  // and menu button and registers the list for the long-press context menu.
  private void refreshHistory() {
    this.historyItems.clear();
    this.historyItems = loadHistory();
    View emptyText = this.historyLayout.findViewById(R.id.history_text);
    View menuButton = this.historyLayout.findViewById(R.id.menu_history);
    if (this.historyItems.isEmpty()) {
      menuButton.setVisibility(View.GONE);
      emptyText.setVisibility(View.VISIBLE);
    } else {
      menuButton.setVisibility(View.VISIBLE);
      emptyText.setVisibility(View.GONE);
    }
    HistoryAdapter adapter = new HistoryAdapter(getActivity(), R.layout.history_row, this.historyItems, this.formatter);
    this.historyList.setAdapter(adapter);
    registerForContextMenu(this.historyList);
    this.historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id passed by the list is used as the index into historyItems. The expression goes
        // into the other input field, is previewed, and the panel closes.
        String expression = historyItems.get((int) id).getExpression();
        switchInput(formatter.localizeNumbers(expression, false), false);
        evaluate();
        hideHistory();
      }
    });
  }

  // Steps to the previous or next cell within the list's bounds, doing nothing at either end.
  // Direction 1 slides the new value in from the left, and 2 from the right.
  private void switchMemoryCell(boolean previous) {
    int direction = 2;
    if (previous) {
      if (this.memoryIndex < 1) {
        return;
      }
      this.memoryIndex = this.memoryIndex - 1;
      direction = 1;
    } else {
      if (this.memoryIndex > this.memoryCells.size() - 2) {
        return;
      }
      this.memoryIndex++;
    }
    // The stored value is shown text: true strips its grouping before it is localised again.
    showResult(this.formatter.localizeNumbers(this.memoryCells.get(this.memoryIndex).getValue(), true), direction);
  }

  // Puts the current cell's value into the input. In edit mode it goes in at the cursor, unless
  // the cursor follows a function or root character. Otherwise it is appended to the expression,
  // or replaces the text when the input is empty or holds a result.
  private void inputFromMemory() {
    if (this.primaryInput.getText().toString().contains("\u207f")) {
      return;
    }
    String value = this.formatter.localizeNumbers(
        this.formatter.stripGrouping(this.memoryCells.get(this.memoryIndex).getValue()), false);
    if (this.editMode) {
      int selStart = this.primaryInput.getSelectionStart();
      if (selStart > 0 && ExpressionFormatter.isFunctionOrRoot(
          this.primaryInput.getText().toString().substring(selStart - 1, selStart))) {
        showToast(getResources().getString(R.string.err_insert));
        return;
      }
      this.formatPending = true;
      updateLastCharCount(value, selStart);
      this.primaryInput.getText().insert(selStart, value);
    } else {
      if (this.primaryInput.getText().toString().length() != 0 && !this.wasResultShown) {
        // When isDanglingOperator rejects the last character, a "×" is put between it and the
        // value.
        if (!ExpressionFormatter.isDanglingOperator(this.primaryInput.getText().toString()
            .substring(this.primaryInput.getText().toString().length() - 1))) {
          this.primaryInput.getText().append("\u00d7");
        }
        this.primaryInput.getText().append(value);
      } else {
        this.primaryInput.setText(value);
        this.wasResultShown = false;
      }
      this.primaryInput.setSelection(this.primaryInput.length());
    }
    this.operandMode = false;
    this.expressionView.setText("");
    if (this.clearButton.getText().equals(getResources().getString(R.string.all_clear))) {
      this.clearButton.setText(getResources().getString(R.string.clear));
    }
  }

  // Shows or hides the angle-unit label. A null view always applies the change. Memory keys and
  // the landscape angle key leave the label as it is, and so does equal while a result is shown
  // with the label visible.
  private void setRadVisible(View view, boolean visible) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.madd:
        case R.id.mclear:
        case R.id.mminus:
        case R.id.rpn_land_madd:
        case R.id.rpn_land_mclear:
        case R.id.rpn_land_mminus:
        case R.id.rpn_land_rad:
          return;
        case R.id.rpn_equal:
          if (this.radView.getVisibility() == View.VISIBLE && this.wasResultShown) {
            return;
          }
          break;
        default:
          break;
      }
    }
    this.radView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  // Decides whether afterTextChanged may reformat after str is inserted. It finds the number
  // around the cursor as isInvalidNumber does, but over digits and separators only. Returns false
  // for a separator typed at the end of a number, as in "12" plus "." giving "12.", and for a "0"
  // typed in the decimal part, as in "1.5" plus "0". Reformatting could drop either of those.
  private boolean isAllowInsertOperand(String str) {
    int start = this.primaryInput.getSelectionStart();
    int end = this.primaryInput.getSelectionStart();
    StringBuilder builder = new StringBuilder();
    builder.append(this.primaryInput.getText().toString());
    builder.insert(this.primaryInput.getSelectionStart(), str);
    String full = builder.toString();
    try {
      while (start != 0 && (Character.isDigit(full.charAt(start))
          || full.charAt(start) == this.decimalSeparator.charAt(0)
          || full.charAt(start) == this.groupSeparator.charAt(0))) {
        start--;
      }
      while (end < full.length() && (Character.isDigit(full.charAt(end))
          || full.charAt(end) == this.decimalSeparator.charAt(0)
          || full.charAt(end) == this.groupSeparator.charAt(0))) {
        end++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (full.length() < 1) {
      return true;
    }
    String number = full.substring(start, end);
    if (number.length() == 0) {
      return true;
    }
    if (!Character.isDigit(number.charAt(0))) {
      number = number.substring(1);
    }
    int index = number.indexOf(this.decimalSeparator);
    if (index == -1) {
      return true;
    }
    if (str.equals(this.decimalSeparator) && index == number.length() - 1) {
      return false;
    }
    return !str.equals("0") || !hasDecimalBeforeCursor(full);
  }

  // Downward counterpart of isFlingUp: more than 50 px down at over 300 px/s, with under 100 px of
  // sideways drift.
  private boolean isFlingDown(MotionEvent e1, MotionEvent e2, float velocityY) {
    if (e2.getY() - e1.getY() > 50.0F && Math.abs(velocityY) > 300.0F) {
      if (e2.getX() > e1.getX() && e2.getX() - e1.getX() < 100.0F) {
        return true;
      }
      if (e1.getX() > e2.getX() && e1.getX() - e2.getX() < 100.0F) {
        return true;
      }
    }
    return false;
  }

  // A horizontal fling needs more than 50 px of travel at over 600 px/s, with under 50 px of
  // vertical drift.
  private boolean isFlingRight(MotionEvent e1, MotionEvent e2, float velocityX) {
    if (e2.getX() - e1.getX() > 50.0F && Math.abs(velocityX) > 600.0F) {
      if (e2.getY() > e1.getY() && e2.getY() - e1.getY() < 50.0F) {
        return true;
      }
      if (e1.getY() > e2.getY() && e1.getY() - e2.getY() < 50.0F) {
        return true;
      }
    }
    return false;
  }

  // Of the fields wired to onInputTouch, only the preview passes here, since both input fields are
  // excluded. In portrait the "hide_memory" setting turns memory switching off as well.
  private boolean canSwitchMemory() {
    int id = this.lastClickedId;
    if (id != R.id.rpn_input && id != R.id.rpn_input1) {
      if (!this.isLandscape) {
        return !this.defaultPreferences.getBoolean("hide_memory", false);
      }
      return true;
    }
    return false;
  }

  // Returns true when the number around the cursor already has an "E", or when the cursor follows
  // the π or e-constant character. The first charAt is outside the try, so callers reach this only
  // with the cursor past position 0. Both scans stop at characters that cannot be part of a
  // number.
  private boolean isInExponent() {
    int i = this.primaryInput.getSelectionStart() - 1;
    int j = this.primaryInput.getSelectionStart();
    String s = this.primaryInput.getText().toString();
    if (s.charAt(i) != '\u212e' && s.charAt(i) != '\u03c0') {
      try {
        for (; i != 0; i--) {
          if (s.charAt(i) == 'E') {
            return true;
          }
          if (!Character.isDigit(s.charAt(i)) && s.charAt(i) != this.decimalSeparator.charAt(0)
              && s.charAt(i) != this.groupSeparator.charAt(0) && s.charAt(i) != '-') {
            break;
          }
        }
        for (; j < s.length(); j++) {
          if (s.charAt(j) == 'E') {
            return true;
          }
          if (!Character.isDigit(s.charAt(j)) && s.charAt(j) != this.decimalSeparator.charAt(0)
              && s.charAt(j) != this.groupSeparator.charAt(0) && s.charAt(j) != '-') {
            return false;
          }
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }

  // Mirror of isFlingRight for right-to-left travel.
  private boolean isFlingLeft(MotionEvent e1, MotionEvent e2, float velocityX) {
    if (e1.getX() - e2.getX() > 50.0F && Math.abs(velocityX) > 600.0F) {
      if (e2.getY() > e1.getY() && e2.getY() - e1.getY() < 50.0F) {
        return true;
      }
      if (e1.getY() > e2.getY() && e1.getY() - e2.getY() < 50.0F) {
        return true;
      }
    }
    return false;
  }

  // Saves the screen state without grouping, so onStart can localise it again in the current
  // format. The angle unit goes to the default preferences as 0 for radians and 1 for degrees.
  // Memory cells are saved only when the memory panel is not hidden.
  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences.Editor editor = this.stateSharedPreferences.edit();
    editor.putString("input", this.formatter.stripGrouping(this.primaryInput.getText().toString()));
    editor.putString("expr_view", this.formatter.stripGrouping(this.expressionView.getText().toString()));
    editor.putBoolean("rad_vis", this.radView.getVisibility() == View.VISIBLE);
    editor.putBoolean("result", this.wasResultShown);
    editor.putBoolean("undo", this.undoAvailable);
    editor.putString("undo_expr", this.formatter.stripGrouping(this.undoExpression));
    editor.putInt("num_memory", this.memoryIndex);
    editor.apply();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor preferencesEditor = preferences.edit();
    preferencesEditor.putInt("start_calculator", 1);
    if (this.isRadian) {
      preferencesEditor.putInt("rad", 0);
    } else {
      preferencesEditor.putInt("rad", 1);
    }
    preferencesEditor.apply();
    if (!preferences.getBoolean("hide_memory", false)) {
      saveMemoryCells();
    }
    if (this.adView != null) {
      this.adView.pause();
    }
  }

  // Resumes the banner that onPause paused, if the history panel has created one.
  @Override
  public void onResume() {
    super.onResume();
    if (this.adView != null) {
      this.adView.resume();
    }
  }

  // Reloads every setting and rebuilds the formatter and separators before restoring saved text,
  // since localizing that text needs them. Restored text goes through switchInput, so the first
  // field shown may be either input.
  @Override
  public void onStart() {
    super.onStart();
    this.theme = this.defaultPreferences.getInt("themes", 1);
    this.operandMode = false;
    this.editMode = this.defaultPreferences.getBoolean("edit_exp", false);
    this.pasteAtCursor = this.defaultPreferences.getInt("paste_position", 0) == 1;
    this.colorizeView = this.defaultPreferences.getBoolean("view_color", false);
    this.autoMultiply = this.defaultPreferences.getBoolean("auto_mult", true);
    this.contextMenuEnabled = this.defaultPreferences.getBoolean("cont_menu", false);
    this.soundEnabled = this.defaultPreferences.getBoolean("sound", false);
    this.soundVolume = this.defaultPreferences.getFloat("sound_val", 0.4F);
    this.vibrationEnabled = this.defaultPreferences.getBoolean("vibro", false);
    this.hideAdvanced = this.defaultPreferences.getBoolean("hide_adv", true);
    setupInputs(this.editMode);
    this.numberFormat = this.defaultPreferences.getInt("num_format", 0);
    this.decimalPlaces = this.defaultPreferences.getInt("dec_places", 0);
    this.formatter = new NumberFormatter(this.numberFormat, this.decimalPlaces);
    this.decimalSeparator = this.formatter.getDecimalSeparator();
    // "_" stands in when grouping is off, so the separator comparisons still have a character to
    // compare.
    this.groupSeparator = this.formatter.isGroupingUsed() ? this.formatter.getGroupingSeparator() : "_";
    this.separatorButton.setText(this.decimalSeparator);
    this.powMode = this.defaultPreferences.getInt("sel_pow", 0);
    this.percentMode = this.defaultPreferences.getInt("calc_percent", 0);
    boolean radVisible = this.stateSharedPreferences.getBoolean("rad_vis", false);
    this.isRadian = this.defaultPreferences.getInt("rad", 0) == 0;
    String input = this.stateSharedPreferences.getString("input", "");
    try {
      // Saved text is restored only when a superscript minus exists. A superscript minus before
      // "√" is dropped, so an unfinished negative root degree comes back as a plain root.
      if (SuperscriptUtils.plainToSuperscript("-") != null) {
        switchInput(this.formatter.localizeNumbers(
            input.replace(SuperscriptUtils.plainToSuperscript("-").concat("\u221a"), "\u221a"), false), false);
      }
      String expression = this.formatter.localizeNumbers(this.stateSharedPreferences.getString("expr_view", ""), false);
      this.expressionView.setText(expression);
    } catch (RuntimeException e) {
      showError(getErrorMessage(e.getMessage()));
    }
    this.wasResultShown = this.stateSharedPreferences.getBoolean("result", false);
    int label;
    if (this.isRadian) {
      label = R.string.radian;
    } else {
      label = R.string.degree;
    }
    this.radView.setText(getResources().getString(label));
    if (this.isLandscape) {
      this.radButton.setText(getResources().getString(label));
    }
    setRadVisible(null, radVisible);
    this.undoExpression = this.stateSharedPreferences.getString("undo_expr", "");
    // Outside edit mode, the clear key starts as single clear when the text has a basic operator,
    // and as all-clear otherwise.
    if (!this.editMode) {
      int clearLabel;
      if (ExpressionFormatter.hasBasicOperator(this.primaryInput.getText().toString())) {
        clearLabel = R.string.clear;
      } else {
        clearLabel = R.string.all_clear;
      }
      this.clearButton.setText(getResources().getString(clearLabel));
    }
    this.undoAvailable = this.stateSharedPreferences.getBoolean("undo", false);
    updateEqualButton();
    colorizeInput(false);
    colorizeExpression();
    if (!this.isLandscape && this.defaultPreferences.getBoolean("hide_memory", false)) {
      this.memoryPanel.setVisibility(View.GONE);
      this.memoryDisplay.setVisibility(View.GONE);
    }
    // The index saved by onPause or onActivityResult selects the cell to show. The cells are
    // reloaded from the store each time.
    this.memoryIndex = this.stateSharedPreferences.getInt("num_memory", 0);
    this.memoryCells.clear();
    this.memoryCells = loadMemoryCells();
    showResult(this.formatter.localizeNumbers(this.memoryCells.get(this.memoryIndex).getValue(), false), 0);
  }

  // Colours the input through ExpressionFormatter.highlightEditText. With keepCursor the current
  // cursor position is passed, otherwise 0.
  void colorizeInput(boolean keepCursor) {
    if (!this.colorizeView) {
      return;
    }
    int selStart = this.primaryInput.getSelectionStart();
    int position = !keepCursor ? 0 : selStart;
    ExpressionFormatter.highlightEditText(this.primaryInput, position);
  }

  // Reformats the field after an edit. In edit mode it runs when formatPending or a result is
  // shown; otherwise it runs when formatPending and isEditableNumber agree, or a result is shown.
  // Any reformat drops a pending undo.
  @Override
  public void afterTextChanged(Editable editable) {
    // Empty text is never reformatted, which also keeps clearAll's undo alive.
    if (this.primaryInput.getText().toString().length() == 0) {
      return;
    }
    if (this.editMode
        ? this.formatPending || this.wasResultShown
        : this.formatPending && this.formatter.isEditableNumber(this.primaryInput.getText().toString())
        || this.wasResultShown) {
      // reformat without triggering this watcher again
      this.primaryInput.removeTextChangedListener(this);
      int selStart = this.primaryInput.getSelectionStart();
      String text = this.primaryInput.getText().toString();
      // Implicit multiplication is added only while typing at the end with "auto_mult" on, and not
      // right after a backspace.
      boolean atEnd = this.autoMultiply && selStart >= text.length();
      try {
        String formatted;
        if (atEnd && !this.wasStringEdited) {
          formatted = this.formatter.localizeNumbers(
              ExpressionFormatter.insertImplicitMultiplication(this.primaryInput.getText().toString()), true);
        } else {
          formatted = this.formatter.localizeNumbers(this.primaryInput.getText().toString(), true);
        }
        this.primaryInput.setText(formatted);
      } catch (RuntimeException e) {
        // the text stays as typed when it cannot be formatted
      }
      // In edit mode with the cursor inside the text, getCursorPosition finds it again by the
      // remembered character. Otherwise it goes to the end.
      if (this.editMode && selStart != text.length()) {
        this.primaryInput.setSelection(getCursorPosition());
      } else {
        this.primaryInput.setSelection(this.primaryInput.length());
      }
      colorizeInput(false);
      this.primaryInput.addTextChangedListener(this);
      this.formatPending = false;
      this.wasStringEdited = false;
      // Any reformat means the text was edited, so a pending undo is dropped and equal is
      // relabelled.
      this.undoAvailable = false;
      updateEqualButton();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 1 is the request code from openMemoryCells. The chosen index is also
    // written to the state preferences, which onStart reads.
    if (resultCode == Activity.RESULT_OK && requestCode == 1) {
      this.memoryIndex = data.getIntExtra("number", 0);
      SharedPreferences.Editor editor = this.stateSharedPreferences.edit();
      editor.putInt("num_memory", this.memoryIndex);
      editor.apply();
    }
  }

  // Handles the history row's long-press menu. menuInfo.position indexes historyItems. Copy,
  // memory, share and delete items return at once; the two paste items load text into the input
  // and close the panel.
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    HistoryEntry historyItem = this.historyItems.get(menuInfo.position);
    if (item.getItemId() == R.id.copy_result) {
      // The result is stored without grouping and is copied as stored.
      String value = historyItem.getResult();
      copyToClipboard(value);
      showToast(value + " " + getResources().getString(R.string.text_copied_toast));
      return true;
    }
    if (item.getItemId() == R.id.paste_expression) {
      switchInput(this.formatter.localizeNumbers(historyItem.getExpression(), false), false);
      evaluate();
      hideHistory();
    } else if (item.getItemId() != R.id.paste_result) {
      if (item.getItemId() == R.id.add_memory) {
        addToMemory(this.formatter.localizeNumbers(historyItem.getResult(), false));
        return true;
      }
      if (item.getItemId() == R.id.minus_memory) {
        subtractFromMemory(this.formatter.localizeNumbers(historyItem.getResult(), false));
        return true;
      }
      if (item.getItemId() == R.id.clear_memory) {
        clearMemoryCell();
        return true;
      }
      if (item.getItemId() == R.id.send_result) {
        String text = this.formatter.localizeNumbers(historyItem.getExpression(), false).concat(" = ")
            .concat(this.formatter.localizeNumbers(historyItem.getResult(), false));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.history_share_via)));
        return true;
      }
      if (item.getItemId() == R.id.delete_item) {
        showDeleteDialog(historyItem.getId(), getResources().getString(R.string.history_delete));
        return true;
      }
    } else {
      // Pasting a result loads it as a shown result, with its expression in the preview, so the
      // next digit replaces it.
      switchInput(this.formatter.localizeNumbers(historyItem.getResult(), false), false);
      this.expressionView.setText(this.formatter.localizeNumbers(historyItem.getExpression(), false));
      this.wasResultShown = true;
      hideHistory();
    }
    // Reached by the two paste items and by any item id not matched above.
    if (ExpressionFormatter.containsTrigFunction(this.formatter.localizeNumbers(historyItem.getExpression(), false))) {
      hideHistory();
    }
    return true;
  }

  // Loads preferences, the orientation and the sounds, and creates the gesture detector. On the
  // first run only, it writes the default memory cells and sets a flag so this is skipped
  // afterwards.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    this.stateSharedPreferences = requireActivity().getSharedPreferences(getString(R.string.rpn_calc_save), Context.MODE_PRIVATE);
    // Any orientation other than portrait counts as landscape.
    this.isLandscape = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    this.isTablet = getResources().getBoolean(R.bool.has_tablet);
    this.gestureDetector = new GestureDetector(getActivity(), new GestureListener());
    this.inputTouchListener = (view, event) -> onInputTouch(view, event);
    // Key sounds use game usage and sonification content, and the four samples are loaded once
    // here for the fragment's lifetime.
    AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();
    this.keySound = this.soundPool.load(getActivity(), R.raw.key, 1);
    this.deleteSound = this.soundPool.load(getActivity(), R.raw.del, 1);
    this.okSound = this.soundPool.load(getActivity(), R.raw.ok, 1);
    this.invalidSound = this.soundPool.load(getActivity(), R.raw.invalid, 1);
    this.vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
    if (!this.defaultPreferences.getBoolean("BASE_STATE_MEMORY_KEY", false)) {
      initMemoryCells();
      SharedPreferences.Editor editor = this.defaultPreferences.edit();
      editor.putBoolean("BASE_STATE_MEMORY_KEY", true);
      editor.apply();
    }
  }

  // Inflates the history row menu for the list that refreshHistory registers.
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    requireActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
    menu.setHeaderTitle(getResources().getString(R.string.menu_action));
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  // Inflates the screen and wires both input fields to this watcher and to the gesture listener;
  // primaryInput starts as firstInput. In portrait the keys are split over a two-page pager; in
  // landscape they all sit on one layout.
  @Override
  @SuppressLint("InflateParams")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.rpn_calculator, container, false);
    this.historyLayout = view.findViewById(R.id.layout_history);
    this.historyList = view.findViewById(R.id.history_list);
    Toolbar toolbar = this.historyLayout.findViewById(R.id.toolbar_history);
    toolbar.setTitle(R.string.history_label);
    toolbar.setNavigationOnClickListener(this::onHistoryCloseClick);
    this.displayLayout = view.findViewById(R.id.rpn_display);
    this.memoryPanel = view.findViewById(R.id.memory_panel);
    this.radView = view.findViewById(R.id.rpn_rad);
    this.radView.setOnTouchListener(touchListener);
    this.radView.setOnClickListener(this::onRadClick);
    this.expressionView = view.findViewById(R.id.rpn_view);
    this.expressionView.setOnTouchListener(this.inputTouchListener);
    this.firstInput = view.findViewById(R.id.rpn_input);
    this.firstInput.addTextChangedListener(this);
    this.firstInput.setOnTouchListener(this.inputTouchListener);
    this.secondInput = view.findViewById(R.id.rpn_input1);
    this.secondInput.addTextChangedListener(this);
    this.secondInput.setOnTouchListener(this.inputTouchListener);
    this.primaryInput = this.firstInput;
    // After the first layout pass the history panel is moved down by its own height, out of view,
    // and the listener removes itself.
    ViewTreeObserver viewTreeObserver = this.historyLayout.getViewTreeObserver();
    if (viewTreeObserver.isAlive()) {
      viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // the history panel starts below the visible area
          historyLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          historyLayout.setY(historyLayout.getHeight());
        }
      });
    }
    if (!this.isLandscape) {
      List<View> pages = new ArrayList<>();
      pages.add(this.buttonsPage = inflater.inflate(R.layout.rpn_buttons, null));
      pages.add(this.advancedPage = inflater.inflate(R.layout.rpn_advanced, null));
      ViewListPagerAdapter adapter = new ViewListPagerAdapter(pages);
      this.viewPager = view.findViewById(R.id.rpn_calculator_pager);
      this.viewPager.setAdapter(adapter);
      this.viewPager.setCurrentItem(0);
    }
    if (!this.isLandscape) {
      setupMainButtons(this.buttonsPage);
      setupAdvancedButtons(this.advancedPage);
      setupMemoryButtons(view);
    } else {
      setupMainButtons(view);
      setupLandscapeButtons(view);
    }
    // On portrait phones the pager is made square, and the memory panel gets one row's height.
    // viewPager.getHeight() here is still the height from the layout pass that fired this
    // listener: a 1080 px tall pager with 7 rows gives a 154 px panel.
    if (!this.isLandscape && !this.isTablet) {
      this.viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // square keypad; the memory panel takes one key row
          LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          pagerParams.width = viewPager.getWidth();
          pagerParams.height = viewPager.getWidth();
          viewPager.setLayoutParams(pagerParams);
          int rows = theme != 10 && theme != 11 ? 7 : 6;
          LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          panelParams.width = viewPager.getWidth();
          panelParams.height = viewPager.getHeight() / rows;
          memoryPanel.setLayoutParams(panelParams);
          viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      });
    }
    return view;
  }

  // Dismisses the copy and paste dialog so it does not outlive the fragment, then destroys the
  // banner and releases the sound pool.
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (this.dialog != null && this.dialog.isShowing()) {
      this.dialog.dismiss();
    }
    if (this.adView != null) {
      this.adView.removeAllViews();
      this.adView.destroy();
    }
    this.soundPool.release();
  }

  // Public hooks for the host activity, which can ask whether the panel is open and close it.
  public void closeHistory() {
    hideHistory();
  }

  public boolean isHistoryShown() {
    return this.historyShown;
  }

  // Gestures on the input and preview fields: vertical flings open, maximize or close the history;
  // horizontal flings change the memory cell; a long press opens copy/paste.
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Returning false for the down event lets the touched field keep handling the touch.
     */
    @Override
    public boolean onDown(MotionEvent event) {
      return false;
    }

    /**
     * Vertical and horizontal checks run one after the other. An upward fling opens the panel or
     * expands it, a downward fling closes it, and a right or left fling on the preview steps to
     * the previous or next memory cell. Any exception makes the gesture count as unhandled.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {
        if (isFlingUp(e1, e2, velocityY)) {
          if (!historyShown) {
            showHistory();
          } else {
            maximizeHistory();
          }
        } else if (isFlingDown(e1, e2, velocityY) && historyShown) {
          hideHistory();
        }
        if (canSwitchMemory() && isFlingRight(e1, e2, velocityX)) {
          switchMemoryCell(true);
        } else if (canSwitchMemory() && isFlingLeft(e1, e2, velocityX)) {
          switchMemoryCell(false);
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    public void onLongPress(MotionEvent event) {
      if (isLandscape && lastClickedId == R.id.rpn_memory) {
        return;
      }
      if (contextMenuEnabled) {
        // onLongPress receives the initial down event, so ACTION_DOWN holds here.
        if (event.getAction() == MotionEvent.ACTION_DOWN && vibrationEnabled) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
          } else {
            vibrator.vibrate(50L);
          }
        }
        showCopyPasteMenu();
      }
    }
  }
}
