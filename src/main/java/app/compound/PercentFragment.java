/*
 * Runs a percentage calculator screen: keypad buttons edit a one-line expression in mainInput, and
 * each non-empty change re-runs evaluation so that resultInput shows the value and previewInput
 * shows a worded reading of it. insertText and replaceOperator check and apply key presses.
 * afterTextChanged calls evaluate, which picks the operator, splits the operands through
 * parseOperands, rewrites symbols into evaluator tokens and passes the string to
 * ExpressionEvaluator. onStart loads the settings and builds the formatter, and it must run after
 * onCreateView because it uses separatorButton and the text listener attached there. onPause saves
 * the expression to a private preference store and onStart restores it, while key sounds and
 * vibration come from touch events separate from the click handling.
 */
package app.compound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.ui.BannerAds;
import app.ui.NumberFormatter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorButton;
import com.mirilor.mc.calculator.free.general.InputEdit;
import com.mirilor.mc.calculator.free.memory.ExpressionUtils;
import com.google.android.gms.ads.AdView;

/**
 * The suppressed warning covers the touch listener set on every button. It returns false, so the
 * click listener still runs after it.
 */
@SuppressLint("ClickableViewAccessibility")
public class PercentFragment extends Fragment implements TextWatcher{

	/**
	 * Sample ids returned by SoundPool.load in onCreate; the touch listener and playInvalidSound
	 * play them.
	 */
	private int keySoundId, deleteSoundId, invalidSoundId;
	private LinearLayout calcButtonPanel;
	private CalculatorButton separatorButton;
	/**
	 * mainInput holds the typed expression, previewInput a sentence built from the operands, and
	 * resultInput the formatted value.
	 */
	private InputEdit mainInput, previewInput, resultInput;
	/**
	 * evaluate sets currentOperator before each parseOperands call, and "non" marks the case where
	 * "%" directly precedes ofWord. bindButtons replaces ofWord with a string resource. lastResult
	 * survives a failed evaluation whose exception has an empty message, so the previous value is
	 * shown again.
	 */
	private String currentOperator = "+", firstOperand = " ", secondOperand = " ", decimalSeparator, ofWord = "of", lastResult = "";
	/**
	 * formatPending asks afterTextChanged to reformat mainInput once; showSuffix is reset by
	 * stripTrailingOperator on every evaluation.
	 */
	private boolean hasTablet, formatPending, isLandscape, soundEnabled = true, vibrationEnabled = true, showSuffix = false;
	private SharedPreferences settingsStore, stateStore;
	private NumberFormatter formatter;
	private SoundPool soundPool;
	private Vibrator vibrator;
	private float soundVolume = 0.4f;
	private AdView adView;

    private View.OnLongClickListener clearLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {

			// A long press on the clear key wipes all three fields; returning true consumes the
			// press so no click follows.
			if (view.getId() == R.id.percent_clear)
				clearAll();

			return true;
		}
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {

				case R.id.percent_0:
				case R.id.percent_1:
				case R.id.percent_2:
				case R.id.percent_3:
				case R.id.percent_4:
				case R.id.percent_5:
				case R.id.percent_6:
				case R.id.percent_7:
				case R.id.percent_8:
				case R.id.percent_9:
				case R.id.percent_separator:
					// Digit and separator keys insert their own label; onStart sets the
					// separator's label to the formatter's decimal separator.
					CalculatorButton button = (CalculatorButton) view;
	                insertText(button.getText().toString());
					break;

				case R.id.percent_plus:
					// If the text already has an operator, the new one swaps it in place rather
					// than adding a second one.
					if (hasOperator())
						replaceOperator("+");
					else
						insertText(" + ");
					break;

				case R.id.percent_minus:

					if (isCursorAtBoundary())
						insertText("-");
					else {
						if (hasOperator())
							replaceOperator("\u2212");
						else
							insertText(" \u2212 ");
					}
					break;

				case R.id.percent_div:
					if (hasOperator())
						replaceOperator("\u00f7");
					else
						insertText(" \u00f7 ");
					break;

				case R.id.percent_mult:
					if (hasOperator())
						replaceOperator("\u00d7");
					else
						insertText(" \u00d7 ");
					break;

				case R.id.percent_less:
					if (hasOperator())
						replaceOperator("<");
					else
						insertText(" < ");
					break;

				case R.id.percent_large:
					if (hasOperator())
						replaceOperator(">");
					else
						insertText(" > ");
					break;

				case R.id.percent_of:
					if (hasOperator())
						replaceOperator(ofWord);
					else
						insertText(" " + ofWord + " ");
					break;

				case R.id.percent_percent:
					insertText("%");
					break;

				case R.id.percent_clear:
					// Deletes relative to the cursor. afterTextChanged moves the selection to the
					// end, so the cursor is normally at the end of the text.
					int cursor = mainInput.getSelectionStart();

					if (cursor != 0) {
	        	    	formatPending = true;

						// A trailing space means an operator was the last thing typed. For "12 + "
						// the whole " + " is removed through deleteCurrentNumber; otherwise one
						// character before the cursor goes.
						if (mainInput.getText().toString().substring(
								mainInput.length() - 1, mainInput.length())
								.equals(" "))
							deleteCurrentNumber(cursor);
						else
							mainInput.getText().delete(cursor - 1, cursor);

	        			// A lone "-" sign or empty text is treated as nothing left, so result and
	        			// preview are cleared too.
	        			if (mainInput.getText().toString().equals("-") || mainInput.length() == 0)
	        				clearAll();
					}

					else
						playInvalidSound();
					break;
			}
		}
	};

    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
    	public boolean onTouch (View view, MotionEvent event){
    		// Sound plays on release, with the delete sample for the clear key; 1.5f is the
    		// playback rate.
    		if (event.getAction() == MotionEvent.ACTION_UP && soundEnabled) {
				if (view.getId() == R.id.percent_clear)
					soundPool.play(deleteSoundId, soundVolume, soundVolume, 0, 0, 1.5f);
				else
					soundPool.play(keySoundId, soundVolume, soundVolume, 0, 0, 1.5f);
			}

    		// Vibration fires on press for 50 ms, using VibrationEffect from API 26 and the older
    		// vibrate(long) below that.
    		if (event.getAction() == MotionEvent.ACTION_DOWN && vibrationEnabled)
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
    			else
    				vibrator.vibrate(50);

    		return false;
    	}
    };

    /**
     * Splits expression (spaces already removed) at the first occurrence of currentOperator into
     * firstOperand and secondOperand, stripping grouping. An operand holding "%" may first be
     * evaluated and reformatted. Any exception leaves both fields as they were.
     */
    private void parseOperands(String operator, String expression){


		// Before onStart has built the formatter, the operands are left as they are.
		if (formatter == null) {

			return;
		}


		try {

			// The "%" + ofWord case still splits at ofWord; the "non" flag keeps the first
			// operand's "%" unevaluated.
			if (operator.equals("non"))
				currentOperator = ofWord;

			// When expression lacks the operator, firstOperand and secondOperand keep their earlier
			// values.
			if(expression.length() > 0 && expression.contains(currentOperator)){

				int deviderPos = expression.indexOf(currentOperator);
				String first_operand = expression.substring(0, deviderPos);
				String second_operand;

				// Except in the "non" case, a percent first operand is evaluated to a plain
				// number; a leading "-" gets the "$" prefix, the same marker evaluate uses for a
				// leading minus.
				if (first_operand.contains("%") && !operator.equals("non")) {

					if (first_operand.charAt(0) == '-')
						first_operand = formatter.formatNumber(ExpressionEvaluator.evaluate(formatter.stripGrouping("$" + first_operand)));
					else
						first_operand = formatter.formatNumber(ExpressionEvaluator.evaluate(formatter.stripGrouping(first_operand)));
				}

				firstOperand = formatter.stripGrouping(first_operand);
				// The second operand is everything after the operator, so with ofWord the skip
				// uses its full length.
				second_operand = expression.substring(deviderPos + (currentOperator).length(),expression.length());

				// A percent second operand is evaluated only for the ofWord, "<", ">" and "non"
				// cases; for +, −, × and ÷ the "%" stays in the preview.
				if ((operator.equals("non") || operator.equals(ofWord) || operator.equals("<") || operator.equals(">")) && second_operand.contains("%")){

					if (second_operand.charAt(0) == '-')
						second_operand = formatter.formatNumber(ExpressionEvaluator.evaluate(formatter.stripGrouping("$" + second_operand)));
					else
						second_operand = formatter.formatNumber(ExpressionEvaluator.evaluate(formatter.stripGrouping(second_operand)));
				}
				secondOperand = formatter.stripGrouping(second_operand);
			}

		} catch (Exception e) {
		}
    }

    /**
     * Inserts sign over the current selection after a chain of checks; each rejected key plays the
     * invalid sound and returns without changing the text. Checks that do not return fall through
     * to the replace below.
     */
    private void insertText(String sign) {

    	int start = mainInput.getSelectionStart(), end = mainInput.getSelectionEnd();
    	String prevSign, text = mainInput.getText().toString();

    	// Operators and "%" cannot start an expression.
    	if (start == 0 && (sign.equals("%") || containsOperator(sign))) {
        	playInvalidSound();
        	return;
    	}

    	// A separator typed first becomes "0" plus the separator, e.g. "." gives "0.".
    	if (start == 0 && sign.equals(decimalSeparator)) {
    		mainInput.setText("0" + decimalSeparator);
    		mainInput.setSelection(mainInput.getText().length());
    		return;
    	}

		// After a lone leading "-", a separator gives "-0" plus the separator, and +, ÷ or × wipe
		// the text. A minus key here takes its own path and is not cleared.
		if (start == 1 && mainInput.getText().toString().substring(start - 1, start).equals("-"))
			if (sign.equals(decimalSeparator)) {
				mainInput.setText("-0" + decimalSeparator);
				mainInput.setSelection(mainInput.getText().length());
				return;
			} else if (sign.equals(" " + "+" + " ") || sign.equals(" " + "\u00f7" + " ") || sign.equals(" " + "\u00d7" + " ")) {
				mainInput.setText("");
				mainInput.setSelection(0);
				return;
			}

    	if (start > 0) {
	        prevSign = mainInput.getText().toString().substring(start - 1, start);

	        if (prevSign.equals(decimalSeparator) && sign.equals(decimalSeparator)) {
	        	playInvalidSound();
	        	return;
	        } else if (sign.equals(decimalSeparator)) {

				// Only one separator per number: with no operator, the whole text is checked; with
				// one, only the part after the operator.
				if (!hasOperator() && mainInput.getText().toString().contains(decimalSeparator)) {
		        	playInvalidSound();
		        	return;
	        	} else if (hasOperator() && text.substring(indexOfOperator(text) + 1, text.length()).contains(decimalSeparator)) {
		        	playInvalidSound();
		        	return;
	        	}
	        }

	        // After "%", only an operator may follow.
	        if (prevSign.equals("%") && !containsOperator(sign)) {
	        	playInvalidSound();
	        	return;

	        } else if (prevSign.equals("%") && sign.equals("%")) {
		        	playInvalidSound();
		        	return;

	        } else if (prevSign.equals("-") && containsOperator(sign)) {
	        	playInvalidSound();
	        	return;

	        } else if (prevSign.equals("-") && sign.equals("%")) {
	        	playInvalidSound();
	        	return;

			} else if (prevSign.equals(" ") && sign.equals("%")) {
				playInvalidSound();
				return;

			} else if (prevSign.equals(" ") && sign.equals(decimalSeparator)) {
				// Starting a second operand with the separator appends "0" first, e.g. "12 + "
				// then "." gives "12 + 0.". This branch returns without setting formatPending.
				mainInput.getText().append("0" + decimalSeparator);
				return;

	        } else if ((Character.isDigit(sign.charAt(0)) || sign.equals(decimalSeparator))
					&& formatter.isTruncated(mainInput.getText().toString().replace(" ", ""), sign.replace(decimalSeparator, "."))) {
	        	playInvalidSound();
	        	return;
	        }
    	}

        // Replacing the selection fires afterTextChanged, which re-evaluates before the checks
        // below run.
        mainInput.getText().replace(start, end, sign, 0, sign.length());

    	String textNow = mainInput.getText().toString();

        // After a "0" is inserted into text longer than two characters, the invalid sound plays if
        // the current number has a separator. The zero stays inserted, and this path returns
        // before setting formatPending.
        if (textNow.length() != 0 && sign.equals("0") && textNow.length() > 2) {
	        if (!hasOperator() && textNow.contains(decimalSeparator)) {
	        	playInvalidSound();
	        	return;
	        } else if (hasOperator()) {
	        	String operand = ExpressionUtils.getSecondOperand(textNow.replace("%", ""), decimalSeparator);
				if (operand.length() != 0 && operand.contains(decimalSeparator)) {
		        	playInvalidSound();
		        	return;
				}
			}
        }

        // Marks the text for one reformat pass in afterTextChanged.
        formatPending = true;
    }

    private void clearAll() {

		mainInput.setText("");
		resultInput.setText("");
		previewInput.setText("");
    }

    /**
     * Walks left from start - 1 until a digit or index 0 and deletes the non-digit run after it.
     * For "12 + " with start 5: positions 4, 3 and 2 raise the count to 4, the digit at 1 lowers
     * it to 3, and delete(2, 5) leaves "12".
     */
    private void deleteCurrentNumber(int start) {

    	int i, iterations = 1;

    	for (i = start - 1; true; i--) {

    		if (i != 0) {

        		if (Character.isDigit(mainInput.getText().toString().charAt(i))) {
        			iterations--;
        			break;
        		}

    		} else
    			break;

    		iterations++;
    	}

    	mainInput.getText().delete(start - iterations, start);
    }

    private void playInvalidSound () {

    	if (soundEnabled)
        	soundPool.play(invalidSoundId, soundVolume / 2, soundVolume / 2, 0, 0, 1.5f);
    }

    /**
     * Maps evaluator exception messages "0" to "3" to an expression error, a zero error,
     * "Infinity" or "-Infinity"; any other message gets a generic error string. Every call also
     * plays the invalid sound.
     */
    private String errorMessage(String eMessage) {

    	String result = "";

		switch (eMessage) {
			case "0":
				result = getResources().getString(R.string.error_expression);
				break;
			case "1":
				result = getResources().getString(R.string.error_zero);
				break;
			case "2":
				result = "Infinity";
				break;
			case "3":
				result = "-Infinity";
				break;
			default:
				result = getResources().getString(R.string.error);
				break;
		}

		playInvalidSound();

    	return result;
    }

	/**
	 * Returns the formatted result plus an optional "%" suffix, and fills previewInput as a side
	 * effect. Empty text returns empty. Exceptions with a null or empty message leave lastResult
	 * unchanged.
	 */
	private String evaluate() {
		String evalExpression = mainInput.getText().toString(), suffix = "";

		if (evalExpression.length() == 0)
			return evalExpression;

		// Spaces are removed first, so every operator test and the split in parseOperands work on
		// compact text such as "50%of200".
		evalExpression = evalExpression.replace(" ", "");

		if (evalExpression.contains("\u2212")) {
			currentOperator = "\u2212";
			parseOperands(currentOperator, evalExpression);

			previewInput.setText(
				getResources().getString(R.string.percent_minus).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_by)).concat(" ")
				.concat(secondOperand)
			);
		}

		// "%" + ofWord is tested before plain ofWord, so "50% of 200" takes the "non" branch and
		// gets no suffix.
		if (evalExpression.contains("%" + ofWord)) {
			currentOperator = "non";
			parseOperands(currentOperator,evalExpression);
			suffix = "";
			previewInput.setText(
				getResources().getString(R.string.percent_pof).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_of_num)).concat(" ")
				.concat(secondOperand)
			);

		} else if (evalExpression.contains(ofWord)) {

			currentOperator = ofWord;
			parseOperands(currentOperator, evalExpression);
			suffix = "%";
			previewInput.setText(
				getResources().getString(R.string.big_percent_of).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_of_num)).concat(" ")
				.concat(secondOperand)
			);

		} else if (evalExpression.contains("+")) {

			currentOperator = "+";
			parseOperands(currentOperator, evalExpression);
			suffix = "";
			previewInput.setText(
				getResources().getString(R.string.percent_plus).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_by)).concat(" ")
				.concat(secondOperand)
			);

		} else if (evalExpression.contains("\u00f7")) {

			currentOperator = "\u00f7";
			parseOperands(currentOperator, evalExpression);
			suffix = "";
			previewInput.setText(
				getResources().getString(R.string.percent_div).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_by)).concat(" ")
				.concat(secondOperand)
			);

		} else if (evalExpression.contains("\u00d7")) {

			currentOperator="\u00d7";
			parseOperands(currentOperator, evalExpression);
			suffix = "";
			previewInput.setText(
				getResources().getString(R.string.percent_mul).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_by)).concat(" ")
				.concat(secondOperand)
			);

		} else if(evalExpression.contains("<")) {

			currentOperator = "<";
			parseOperands(currentOperator, evalExpression);
			suffix = "%";
			previewInput.setText(
				getResources().getString(R.string.percent_equal).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_less)).concat(" ")
				.concat(secondOperand)
			);

		} else if (evalExpression.contains(">")) {

			currentOperator = ">";
			parseOperands(currentOperator, evalExpression);
			suffix = "%";
			previewInput.setText(
				getResources().getString(R.string.percent_equal).concat(" ")
				.concat(firstOperand).concat(" ")
				.concat(getResources().getString(R.string.percent_large)).concat(" ")
				.concat(secondOperand)
			);

		} else
			suffix = "";

		evalExpression = evalExpression.replace("\u00d7", "*");
		evalExpression = evalExpression.replace("\u2212", "-");
		evalExpression = evalExpression.replace("\u00f7", "/");
		evalExpression = evalExpression.replace("--", "+");
		evalExpression = evalExpression.replace("+-", "-");
		// An operator followed by a minus is rewritten as one token letter, and ofWord as "z" or
		// "y". With ofWord as "of", "50%of200" becomes "50y200" for the evaluator.
		evalExpression = evalExpression.replace(ofWord + "-", "Z");
		evalExpression = evalExpression.replace("%Z", "Y");
		evalExpression = evalExpression.replace(ofWord,"z");
		evalExpression = evalExpression.replace("%z", "y");
		evalExpression = evalExpression.replace("<-", "m");
		evalExpression = evalExpression.replace(">-", "t");
		evalExpression = evalExpression.replace("/-", "d");
		evalExpression = evalExpression.replace("*-", "p");

		// A leading minus is stored as "$" so that it is not read as a binary operator.
		if (evalExpression.length() != 0 && evalExpression.charAt(0) == '-')
			evalExpression = "$" + evalExpression; 	// store minus

		// A trailing operator, such as "50+" while typing, is dropped so the partial expression
		// still evaluates. Dropping it also sets showSuffix to false.
		evalExpression = stripTrailingOperator(evalExpression);
		// The "%" suffix shows only when the expression did not end in an operator.
		if (!showSuffix)
			suffix = "";

		try {

			// Before onStart builds the formatter, lastResult is returned unchanged.
			if (formatter != null)

				lastResult = formatter.formatNumber(ExpressionEvaluator.evaluate(formatter.stripGrouping(evalExpression)));

		} catch(RuntimeException e) {

			// Only exceptions with a non-empty message replace the result with error text, and the
			// suffix is cleared so no "%" follows the error.
			if (e.getMessage() != null && !e.getMessage().equals("")) {
				lastResult = errorMessage(e.getMessage());
				suffix = "";
			}
		}

		return lastResult + suffix;
	}

    private boolean hasOperator() {

    	String text = mainInput.getText().toString();

    	return text.contains("+") || text.contains("\u2212") || text.contains("\u00f7") || text.contains("\u00d7")
    			|| text.contains(">") || text.contains("<") || text.contains(ofWord);
    }

    /**
     * True at index 0, or when the cursor sits at the end right after a space, which is where an
     * operator's trailing space leaves it.
     */
    private boolean isCursorAtBoundary() {

    	int i = mainInput.getSelectionStart();

    	if (i == 0)
    		return true;

    	else if (i > 0 && mainInput.length() == i)
    		return mainInput.getText().toString().substring(i - 1, i).equals(" ");

    	return false;
    }


    /**
     * Checks the same operator set as hasOperator, but on the given string instead of mainInput.
     */
    private boolean containsOperator(String text) {

    	return text.contains("+") || text.contains("\u2212") || text.contains("\u00f7") || text.contains("\u00d7")
    			|| text.contains(">") || text.contains("<") || text.contains(ofWord);
    }

	/**
	 * Restores spaces around the first operator found, in the listed priority, unless the spaced
	 * form is already there. For example, "12+3" becomes "12 + 3". Nothing changes when mainInput
	 * has no operator.
	 */
	private String padOperators (String expression) {

    	if (hasOperator()) {

	    	if (expression.contains("+")) {

	    		return expression.contains(" + ") ? expression : expression.replace("+", " + ");

	    	} else if (expression.contains("\u2212")) {

	    		return expression.contains(" \u2212 ") ? expression : expression.replace("\u2212", " \u2212 ");

	    	} else if (expression.contains("\u00f7")) {

	    		return expression.contains(" \u00f7 ") ? expression : expression.replace("\u00f7", " \u00f7 ");

	    	} else if (expression.contains("\u00d7")) {

	    		return expression.contains(" \u00d7 ") ? expression : expression.replace("\u00d7", " \u00d7 ");

	    	} else if (expression.contains("<")) {

	    		return expression.contains(" < ") ? expression : expression.replace("<", " < ");

	    	} else if (expression.contains(">")) {

	    		return expression.contains(" > ") ? expression : expression.replace(">", " > ");

	    	} else if(expression.contains(ofWord)) {

	    		return expression.contains(" " + ofWord + " ") ? expression : expression.replace(ofWord, " " + ofWord + " ");
	    	}

    	}

    	return expression;
    }

    /**
     * Returns the index of the first operator found in the order +, −, ×, ÷, <, >, ofWord, or -1
     * when none is present.
     */
    private int indexOfOperator(String expression) {

    	int i = expression.indexOf("+");

    	if (i != -1)
    		return i;

    	i = expression.indexOf("\u2212");

    	if (i != -1)
    		return i;

    	i = expression.indexOf("\u00d7");

    	if (i != -1)
    		return i;

    	i = expression.indexOf("\u00f7");

    	if (i != -1)
    		return i;

    	i = expression.indexOf("<");

    	if (i != -1)
    		return i;

    	i = expression.indexOf(">");

    	if (i != -1)
    		return i;

    	i = expression.indexOf(ofWord);

    	return i;
    }

    /**
     * Requires a non-empty string, since it reads the last character. It sets showSuffix to true
     * and clears it only when a trailing operator or token letter is removed.
     */
    private String stripTrailingOperator(String expression) {

		showSuffix = true;

    	String aChar = expression.substring(expression.length() - 1);

		if (aChar.equals("+") || aChar.equals("-") || aChar.equals("/") || aChar.equals("*") || aChar.equals("Z")
				|| aChar.equals("z") || aChar.equals("m") || aChar.equals("y") || aChar.equals("t")
				|| aChar.equals("Y") || aChar.equals("<") || aChar.equals(">") || aChar.equals("p")
				|| aChar.equals("d")) {

			expression = expression.substring(0, expression.length() - 1);
			showSuffix = false;
		}

		return expression;
    }

    // change sign method
    private void replaceOperator(String newOperator) {

    	// oldSign defaults to "+". Otherwise the first operator found in the listed order is used,
    	// and every occurrence of it is replaced.
    	String text = mainInput.getText().toString(), oldSign = "+";

		if (!text.contains("+")) {

			if (text.contains("\u2212"))
				oldSign = "\u2212";
			else if (text.contains("\u00f7"))
				oldSign = "\u00f7";
			else if (text.contains("\u00d7"))
				oldSign = "\u00d7";
			else if (text.contains("<"))
				oldSign = "<";
			else if (text.contains(">"))
				oldSign = ">";
			else if (text.contains(ofWord))
				oldSign = ofWord;
		}

    	text = text.replace(oldSign, newOperator);

        // setText fires afterTextChanged, which re-evaluates the new expression.
        mainInput.setText(text);
    }

	/**
	 * Blocks focus, keyboard input and clicks on all three fields, so only the keypad can change
	 * the text.
	 */
	private void setupFields() {

		if (mainInput != null) {
			mainInput.setFocusable(false);
			mainInput.setFocusableInTouchMode(false);
			mainInput.setInputType(InputType.TYPE_NULL);
			mainInput.setClickable(false);
			mainInput.setSingleLine(true);
			mainInput.setLongClickable(false);
			mainInput.setCursorVisible(false);
		}

		if (previewInput != null) {
			previewInput.setFocusable(false);
			previewInput.setFocusableInTouchMode(false);
			previewInput.setInputType(InputType.TYPE_NULL);
			previewInput.setClickable(false);
			previewInput.setLongClickable(false);
			previewInput.setCursorVisible(false);

			previewInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));
		}

		if (resultInput != null) {
			resultInput.setFocusable(false);
			resultInput.setFocusableInTouchMode(false);
			resultInput.setInputType(InputType.TYPE_NULL);
			resultInput.setClickable(false);
			resultInput.setLongClickable(false);
			resultInput.setCursorVisible(false);
		}
	}

	/**
	 * Loads ofWord before any click can use it, then gives every key the click and touch
	 * listeners. The separator button is kept in a field so onStart can relabel it.
	 */
	private void bindButtons(View view) {

		ofWord = getResources().getString(R.string.percent_of);

		CalculatorButton button = view.findViewById(R.id.percent_0);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_1);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_2);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_3);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_4);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_5);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_6);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_7);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_8);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_9);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		separatorButton = view.findViewById(R.id.percent_separator);
		separatorButton.setOnClickListener(buttonClickListener);
		separatorButton.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_plus);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_minus);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_div);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_mult);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_less);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_large);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_of);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_percent);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button = view.findViewById(R.id.percent_clear);
		button.setOnClickListener(buttonClickListener);
		button.setOnTouchListener(buttonTouchListener);
		button.setOnLongClickListener(clearLongClickListener);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Runs after onStart has built the formatter, so formatter is set here.
		SharedPreferences.Editor ed = stateStore.edit();
		// The expression is stored with grouping stripped. onStart localizes it again when restoring.
		ed.putString("exp", formatter.stripGrouping(mainInput.getText().toString()));
		ed.apply();

		SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edit = defaultSettings.edit();
		// Writes 2 under "start_calculator" in the default preferences each time this screen
		// pauses.
		edit.putInt("start_calculator", 2);
		edit.apply();

		if (adView != null)
			adView.pause();
	}

	@Override
	public void onResume() {

		super.onResume();

		if (adView != null)
			adView.resume();
	}

	@Override
	public void onStart() {

		super.onStart();

	    // The sound and vibration flags default to false when no setting is stored, overriding the
	    // true field defaults.
	    int decimalPlaces = settingsStore.getInt("dec_places", 0), numberFormat = settingsStore.getInt("num_format", 0);

  		soundEnabled = settingsStore.getBoolean("sound", false);
    	soundVolume = settingsStore.getFloat("sound_val", 0.4f);
    	vibrationEnabled = settingsStore.getBoolean("vibro", false);

	    // Every format-dependent step (separator label, restore, parsing) needs this formatter, so
	    // it is built before them.
	    formatter = new NumberFormatter(numberFormat, decimalPlaces);
	    decimalSeparator = formatter.getDecimalSeparator();

	    separatorButton.setText(decimalSeparator);

		setupFields();

		// Setting the flag before setText makes the restored text reformat once in
		// afterTextChanged, since the text listener is already attached.
		formatPending = true;
		mainInput.setText(formatter.localizeNumbers(stateStore.getString("exp", ""),false));
		mainInput.setSelection(mainInput.length());
	}

	/**
	 * Recomputes result and preview on every edit. When formatPending is set, it also reformats
	 * mainInput and moves the cursor to the end.
	 */
	@Override
	public void afterTextChanged(Editable editable) {

        if (mainInput.length() == 0)
        	return;

        resultInput.setText(evaluate());

        // The preview is localized only when an operator is present and evaluate wrote something;
        // otherwise it is emptied.
        if (hasOperator() && previewInput.getText().length() != 0 && formatter != null) {
        	previewInput.setText(formatter.localizeNumbers(previewInput.getText().toString(),false));
        } else
        	previewInput.setText("");

        // Reformatting runs only for text that formatter.isEditableNumber accepts. If it rejects
        // the text, formatPending stays set and a later edit tries again.
        if (formatPending && formatter.isEditableNumber(mainInput.getText().toString())) {

        	String formatted = formatter.localizeNumbers(mainInput.getText().toString(), true);
			formatted = padOperators(formatted);
        	// The listener is detached around setText so the reformatted text does not trigger
        	// this method again.
        	mainInput.removeTextChangedListener(this);
        	mainInput.setText(formatted);
        	mainInput.setSelection(mainInput.length());
        	mainInput.addTextChangedListener(this);
        	formatPending = false;
        }

        mainInput.setSelection(mainInput.getText().length());
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Two stores: the default preferences for settings, and a private named store for the
		// saved expression.
		settingsStore = PreferenceManager.getDefaultSharedPreferences(getActivity());
		stateStore = requireActivity().getSharedPreferences(getString(R.string.percent_save), Context.MODE_PRIVATE);

		// Any orientation other than portrait counts as landscape here; with hasTablet, this
		// controls the square panel and the banner.
		isLandscape = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
		hasTablet = getResources().getBoolean(R.bool.has_tablet);

	    AudioAttributes audioAttributes = new AudioAttributes.Builder()
	        .setUsage(AudioAttributes.USAGE_GAME)
	        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	        .build();

	    soundPool = new SoundPool.Builder()
	    		.setAudioAttributes(audioAttributes)
	    		.build();

		// Samples load asynchronously, so an early play call may produce no sound.
		keySoundId = soundPool.load(getActivity(), R.raw.key, 1);
		deleteSoundId = soundPool.load(getActivity(), R.raw.del, 1);
		invalidSoundId = soundPool.load(getActivity(), R.raw.invalid, 1);

    	vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.percent_calculator, container, false);

		calcButtonPanel = view.findViewById(R.id.calc_btn_panel);
		mainInput = view.findViewById(R.id.percent_input);
		// Attaching the listener here means the restore in onStart already goes through
		// afterTextChanged.
		mainInput.addTextChangedListener(this);
		previewInput = view.findViewById(R.id.percent_view);
		resultInput = view.findViewById(R.id.percent_result);

		bindButtons(view);

	    // On portrait phones the button panel is made square after its first layout.
	    if (!isLandscape && !hasTablet) {

			ViewTreeObserver vto = calcButtonPanel.getViewTreeObserver();
	        if (vto.isAlive())
	        	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// The listener removes itself, so the resize runs once; the height is set
						// equal to the measured width.
						calcButtonPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					    lParams.width =  calcButtonPanel.getWidth();
					    lParams.height = calcButtonPanel.getWidth();
					    calcButtonPanel.setLayoutParams(lParams);
					}
	        	});
	    }

	    // Ads only in landscape
	    if (isLandscape) {

			// BannerAds.createBanner places the banner in the wrapper; adView stays null in
			// portrait, hence the null checks in the lifecycle methods.
			FrameLayout adViewWrapper = view.findViewById(R.id.layout_admob);
			adView = BannerAds.createBanner(getActivity(), adViewWrapper);
	    }

		return view;
	}

	@Override
	public void onDestroy() {

		// The banner is destroyed before super.onDestroy() runs.
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		// The SoundPool is released only here, so touch sounds keep working through pause and
		// stop.
		soundPool.release();
		super.onDestroy();
	}
}
