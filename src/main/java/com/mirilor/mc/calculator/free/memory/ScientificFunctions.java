/*
 * Applies one-operand scientific operations to the number being edited in a calculator input
 * field, writes the result back, and echoes the computed expression on a separate display view.
 * Each public operation reads the input as either a lone number or an operand-operator-operand
 * pair. A lone number, or a pair whose second operand is still empty, is replaced wholesale by the
 * result. A complete pair keeps its first operand and operator, and only the text after the first
 * operator is replaced. Expressions are built as strings, converted by
 * ExpressionUtils.toEvalSyntax, evaluated by ExpressionEvaluator and formatted by the
 * NumberFormatter; setInputField must be called before any operation runs.
 */
package com.mirilor.mc.calculator.free.memory;

import android.content.Context;
import android.media.SoundPool;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.InputEdit;

import app.ui.NumberFormatter;
import app.ui.SuperscriptUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Scientific calculator functions: trigonometric, logarithmic, exponential,
 * roots, powers, factorial, reciprocal, rounding and percent.
 * Each function reads and updates the input field and shows the computed
 * expression on the display.
 */
class ScientificFunctions {

    /**
     * Supplies grouping removal before parsing, result formatting, and localized digits for the
     * echoed text; it is also the source of decimalSeparator.
     */
    private final NumberFormatter formatter;
    /**
     * Read once in the constructor, so a later change to the formatter's separator is not seen
     * here; it is only passed to the operand splitters in ExpressionUtils.
     */
    private final String decimalSeparator;
    /**
     * Used to load the shake animation and to resolve the error and label string resources.
     */
    private final Context context;
    /**
     * Receives the echoed expression and the error feedback; it is a separate view from
     * inputField, which holds the number being edited and receives results.
     */
    private final InputEdit display;
    /**
     * Gates only the error sound played by showDisplay; successful results play nothing in this
     * class.
     */
    private final boolean soundEnabled;
    private final SoundPool soundPool;
    private final int soundId;
    /**
     * Treated as the full level; the error sound is played at half of it on both channels.
     */
    private final float soundVolume;
    /**
     * When set, operator highlighting is reapplied after every display update, successful or not.
     */
    private final boolean colorizeView;

    /**
     * Null means no saved expression. When non-null, the angle-mode helpers evaluate and echo this
     * text in place of the expression built from the input, so sin, cos, tan, arccos, arcsin and
     * arctan ignore the typed operand while it is set; no other operation reads it.
     */
    private String savedExpression;
    /**
     * Has no value until setInputField is called; every public operation reads it on its first
     * line, so it must be set beforehand.
     */
    private InputEdit inputField;

    /**
     * Stores the collaborators only; the input field and the saved expression are supplied later
     * through their setters.
     */
    ScientificFunctions(NumberFormatter formatter, InputEdit display, Context context,
                        boolean soundEnabled, SoundPool soundPool, int soundId,
                        float soundVolume, boolean colorizeView) {
        this.formatter = formatter;
        this.decimalSeparator = formatter.getDecimalSeparator();
        this.context = context;
        this.display = display;
        this.soundEnabled = soundEnabled;
        this.soundPool = soundPool;
        this.soundId = soundId;
        this.soundVolume = soundVolume;
        this.colorizeView = colorizeView;
    }

    /**
     * An error shakes the display and plays the sound at half volume and 1.5× rate. The text is
     * set in both cases and the cursor moved to its end. Operators are highlighted only when
     * colorizeView is set.
     */
    private void showDisplay(String text, boolean isError) {
        if (isError) {
            Animation animShake = AnimationUtils.loadAnimation(context, R.anim.shake);
            display.startAnimation(animShake);
            // SoundPool.play takes left volume, right volume, priority, loop count and playback
            // rate, so this is half volume on both channels, priority 0, no looping, rate 1.5.
            if (soundEnabled) soundPool.play(soundId, soundVolume / 2, soundVolume / 2, 0, 0, 1.5f);
        }
        display.setText(text);
        display.setSelection(display.getText().length());
        // Highlighting runs after setText because setting new text replaces the content and any
        // styling applied to the earlier text.
        if (colorizeView) ExpressionUtils.highlightOperators(display);
    }

    /** Evaluates {@code expr} and refreshes the input field and the display.
     *  Returns the formatted result. */
    private String evaluateExpression(String expr) {
        // Grouping separators are removed only from the string sent to the evaluator; the echo
        // below still shows expr with its grouping intact.
        String parseExpr = ExpressionUtils.toEvalSyntax(formatter.stripGrouping(expr));
        // The angle flag is fixed at true on this path. Exceptions thrown by the evaluator are not
        // caught here and propagate to the calling operation, leaving the input field and display
        // unchanged.
        BigDecimal result = ExpressionEvaluator.evaluate(parseExpr, true);
        String resultStr = formatter.formatNumber(result);
        // The whole field is overwritten, which is why an input like 5+ loses its trailing
        // operator: square turns 5+ into 25.
        inputField.setText(resultStr);
        inputField.setSelection(inputField.getText().length());
        // Echo format is (expression) = result, for example (5²) = 25; only the result goes
        // through localizeNumbers.
        showDisplay("(" + expr + ") = " + formatter.localizeNumbers(resultStr, true), false);
        return resultStr;
    }

    /** Evaluates {@code expr}, or the saved expression if one is set, with an
     *  explicit angle mode and refreshes the input field and the display.
     *  Returns the formatted result. */
    private String evaluateWithAngleMode(String expr, boolean radianMode) {
        // A saved expression takes over both evaluation and echo, so while one is set the built
        // call such as sin(30) is discarded, even though the caller chose its path from the
        // current input.
        String displayedExpr = savedExpression != null ? savedExpression : expr;
        String parseExpr = ExpressionUtils.toEvalSyntax(formatter.stripGrouping(displayedExpr));
        // radianMode is forwarded unchanged, unlike evaluateExpression, which always passes true.
        BigDecimal result = ExpressionEvaluator.evaluate(parseExpr, radianMode);
        String resultStr = formatter.formatNumber(result);
        inputField.setText(resultStr);
        inputField.setSelection(inputField.getText().length());
        showDisplay("(" + displayedExpr + ") = " + formatter.localizeNumbers(resultStr, true), false);
        return resultStr;
    }

    /** Replaces the last operand of a {@code operand1 op operand2} input with
     *  {@code replacement}, numerically evaluated. */
    private String replaceLastOperand(String replacement) {
        // The cut point is the first occurrence of the first operator's text in the field.
        // Everything after it is replaced, while the first operand and the operator stay as typed.
        String firstOperator = ExpressionUtils.getFirstOperator(inputField.getText().toString());
        int operatorPosition = inputField.getText().toString().indexOf(firstOperator);
        String parseExpr = ExpressionUtils.toEvalSyntax(formatter.stripGrouping(replacement));
        BigDecimal result = ExpressionEvaluator.evaluate(parseExpr, true);
        String resultStr = formatter.formatNumber(result);
        // Edits the field in place from one past the operator to the end, assuming a one-character
        // operator. For 5+9 with square, + is at index 1, characters 2 to 3 become 81, giving
        // 5+81. The cursor is not repositioned here.
        inputField.getText().replace(operatorPosition + 1, inputField.getText().length(), resultStr, 0, resultStr.length());
        // Only the replaced operand's calculation is echoed, for example (9²) = 81, not the full
        // 5+81.
        showDisplay("(" + replacement + ") = " + formatter.localizeNumbers(resultStr, true), false);
        return resultStr;
    }

    /** Replaces the last operand of an {@code operand1 op operand2} input with
     *  {@code replacement} (or the saved expression if one is set), numerically
     *  evaluated with an explicit angle mode. */
    private String replaceLastOperandWithAngleMode(String replacement, boolean radianMode) {
        // The saved expression, if any, is what gets evaluated and echoed, but its result still
        // lands after the first operator of the current input.
        String displayedReplacement = savedExpression != null ? savedExpression : replacement;
        String firstOperator = ExpressionUtils.getFirstOperator(inputField.getText().toString());
        int operatorPosition = inputField.getText().toString().indexOf(firstOperator);
        String parseExpr = ExpressionUtils.toEvalSyntax(formatter.stripGrouping(displayedReplacement));
        // Failures propagate to the trig operation that called this, as with the other helpers.
        BigDecimal result = ExpressionEvaluator.evaluate(parseExpr, radianMode);
        String resultStr = formatter.formatNumber(result);
        inputField.getText().replace(operatorPosition + 1, inputField.getText().length(), resultStr, 0, resultStr.length());
        showDisplay("(" + displayedReplacement + ") = " + formatter.localizeNumbers(resultStr, true), false);
        return resultStr;
    }

    /**
     * Maps an error code to display text. A null code becomes "-1", and "-1" and any unknown code
     * get the generic error string. Code "5" shows the bare ∞ sign rather than a string resource.
     * The error sound is left to showDisplay, which shows the message.
     */
    private String errorMessage(String code) {
        if (code == null) {
            code = "-1";
        }
        String errorMessage;
        // Callers pass an exception's message, so only a message exactly equal to one of these
        // strings gets its own text. power and nthRoot also pass the literal "error", which falls
        // to default.
        switch (code) {
            case "90":
                errorMessage = context.getString(R.string.error_nan);
                break;
            case "100":
                errorMessage = context.getString(R.string.error_infinity);
                break;
            case "101":
                errorMessage = context.getString(R.string.error_minus_infinity);
                break;
            case "5":
                errorMessage = "\u221E";
                break;
            case "0":
                errorMessage = context.getString(R.string.error_expression);
                break;
            case "1":
                errorMessage = context.getString(R.string.error_zero);
                break;
            case "3":
                errorMessage = context.getString(R.string.error_factorial);
                break;
            default:
                errorMessage = context.getString(R.string.error);
                break;
        }
        return errorMessage;
    }

    /**
     * Computes percentage percent of base from plain decimal strings. Any '$' is removed from both
     * and any '%' from the percentage; the rest must parse as a BigDecimal, otherwise
     * NumberFormatException is thrown. For base 5 and percentage 9: 5 divided by 100 is 0.05 at
     * scale 307, times 9 gives 0.45 at that scale, which formatNumber then renders.
     */
    private BigDecimal percentOf(String base, String percentage) {
        BigDecimal baseAmount = new BigDecimal(base.replace("$", ""));
        String percentValue = percentage.replace("%", "").replace("$", "");
        BigDecimal rate = new BigDecimal(percentValue);
        // Dividing by 100 first is exact in decimal, so the scale of 307 only pads with zeros; the
        // product then carries scale 307 plus the scale of the rate.
        BigDecimal result = baseAmount.divide(new BigDecimal("100"), 307, RoundingMode.HALF_EVEN);
        result = result.multiply(rate);
        return result;
    }

    /** Scans {@code input} for a superscript exponent and returns the power
     *  expression {@code base^exponent}, or {@code null} if the exponent is a
     *  bare {@code -}. */
    String buildPower(String input) {
        // When no superscript is found these stay empty, so the charAt checks below throw
        // StringIndexOutOfBoundsException; power catches that as a RuntimeException and shows the
        // generic error.
        String exponent = "";
        String base = "";
        String firstExponentDigit = SuperscriptUtils.firstSuperscript(input);
        if (firstExponentDigit != null) {
            int exponentPosition = input.indexOf(firstExponentDigit);
            if (exponentPosition != -1) {
                // Everything before the first superscript is the base, with grouping removed; from
                // that character on is the exponent, converted by extractPlainDigits.
                base = formatter.stripGrouping(input.substring(0, exponentPosition));
                String superscriptExponent = input.substring(exponentPosition);
                exponent = SuperscriptUtils.extractPlainDigits(superscriptExponent);
            }
        }
        // A bare minus exponent is still being typed, so no expression is built and null is
        // returned.
        if (exponent.equals("-")) {
            return null;
        }
        String result;
        // In each negative case a '$' is written right after the opening parenthesis, before the
        // minus. For base -2 and exponent 3 this gives ($-2)^3, and for base 2 and exponent -2 it
        // gives 2^($-2).
        if (base.charAt(0) == '-' && exponent.charAt(0) == '-') { /* (-1)^(-2) */
            result = "($" + base.concat(")^($").concat(exponent) + ")";
        } else if (base.charAt(0) == '-') { /* (-2)^2 */
            result = "($" + base.concat(")^").concat(exponent);
        } else if (exponent.charAt(0) == '-') { /* 2^(-2) */
            result = base.concat("^($").concat(exponent) + ")";
        } else { /* 1^1 */
            result = base.concat("^").concat(exponent);
        }
        return result;
    }

    /** Scans {@code input} for a root index and returns the nth-root
     *  expression; the index defaults to 2. */
    String buildNthRoot(String input) {
        // All √ signs are removed first, so whatever stands before the first digit is read as the
        // index.
        input = input.replace("√","");
        String index = "";
        String number = "";
        String firstIndexDigit = SuperscriptUtils.firstDigit(input);
        if (firstIndexDigit != null) {
            int indexPosition = input.indexOf(firstIndexDigit);
            if (indexPosition != -1) {
                String indexWithModifiers = input.substring(0, indexPosition);
                index = SuperscriptUtils.extractPlainDigits(indexWithModifiers);
                // With no index before the first digit the root is square. √16 becomes 16, its
                // first digit sits at position 0, the prefix is empty, the index becomes 2, and
                // the result is (2)Z(16).
                if (index.length() == 0) {
                    index = "2";
                }
                // From the first digit on is the radicand, with grouping removed. When no digit is
                // found, number stays empty and charAt below throws, which nthRoot catches.
                number = formatter.stripGrouping(input.substring(indexPosition));
            }
        }
        String result;
        // A negative radicand gets the same '$' marker used by buildPower, for example index 3 and
        // -8 give (3)Z($-8).
        if (number.charAt(0) == '-') {
            result = "(" + index.concat(")Z($").concat(number) + ")"; /* (2)Z(-2) */
        } else {
            result = "(" + index.concat(")Z(").concat(number) + ")";
        }
        return result;
    }

    /**
     * Must be called before any operation, since each one reads this field first and writes its
     * result back to it.
     */
    void setInputField(InputEdit field) { this.inputField = field; }

    /**
     * Passing null clears the saved expression; only the angle-mode helpers consult it.
     */
    void setSavedExpression(String expr) { this.savedExpression = expr; }

    /**
     * Returns the formatted result, or null after an error shake. A lone number x is replaced by
     * the value of arccos(x). In 5+0.5 only 0.5 is replaced, keeping 5+. Input 5+ is replaced
     * entirely by the value of arccos(5). A lone or trailing minus counts as unfinished and is
     * rejected.
     */
    String arccos(boolean radianMode) {
        // Empty input is rejected before any parsing; showing an empty string as an error clears
        // the display and shakes it.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        // The operator check decides the path; operands are split only when an operator is
        // present.
        if (!ExpressionUtils.containsOperator(input)) {
            // A lone '-' is a sign whose digits have not been typed yet.
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "arccos(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            // A second operand of '-' means input like 5+- where the negative number is
            // unfinished.
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                // Only this branch keeps the first operand; it returns directly so the whole-field
                // evaluation below is skipped.
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "arccos(" + secondNumber + ")";
                    return replaceLastOperandWithAngleMode(input, radianMode);
                } else { // input: 5+
                    input = "arccos(" + firstNumber + ")";
                }
            }
        }
        // Reached for the lone-number and 5+ cases, both of which overwrite the whole input field.
        return evaluateWithAngleMode(input, radianMode);
    }

    /**
     * Same flow as arccos, using the chosen angle mode or the saved expression.
     */
    String arcsin(boolean radianMode) {
        // The branch structure matches arccos line for line, so a change to one trig operation
        // usually has to be repeated in the other five.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "arcsin(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "arcsin(" + secondNumber + ")";
                    return replaceLastOperandWithAngleMode(input, radianMode);
                } else { // input: 5+
                    input = "arcsin(" + firstNumber + ")";
                }
            }
        }
        return evaluateWithAngleMode(input, radianMode);
    }

    /**
     * Same flow as arccos, using the chosen angle mode or the saved expression.
     */
    String arctan(boolean radianMode) {
        // Input 5+1 with radianMode true becomes 5+ followed by the formatted value of arctan(1).
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "arctan(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "arctan(" + secondNumber + ")";
                    return replaceLastOperandWithAngleMode(input, radianMode);
                } else { // input: 5+
                    input = "arctan(" + firstNumber + ")";
                }
            }
        }
        return evaluateWithAngleMode(input, radianMode);
    }

    /**
     * Same flow as arccos, using the chosen angle mode or the saved expression.
     */
    String cos(boolean radianMode) {
        // An evaluator failure here is not caught; it reaches the caller with the input field
        // still holding the typed text.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "cos(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "cos(" + secondNumber + ")";
                    // This branch also goes through the angle-mode helper, so radianMode and any
                    // saved expression apply when only the second operand is replaced.
                    return replaceLastOperandWithAngleMode(input, radianMode);
                } else { // input: 5+
                    input = "cos(" + firstNumber + ")";
                }
            }
        }
        return evaluateWithAngleMode(input, radianMode);
    }

    /**
     * Cubes the current operand using the superscript ³ form. The '-' check runs before
     * classification, unlike arccos, so it guards both the lone and the pair paths.
     */
    String cube() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (input.equals("-")) {
            showDisplay("", true);
            return null;
        }
        if (!ExpressionUtils.containsOperator(input)) {
            // Negatives are parenthesized so the sign is cubed with the number: -5 becomes (-5)³,
            // not a negated 5³.
            if (input.charAt(0) == '-') { // input: -5
                input = "(" + input + ")³"; // (-5)³
            } else {
                input = input + "³"; // 5³
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    if (secondNumber.charAt(0) == '-') {
                        input = "(" + secondNumber + ")³"; // (5+(-9))³
                    } else {
                        input = secondNumber + "³"; // (5+9)³
                    }
                    // The second operand alone is cubed: 5+9 becomes 5+729, and 5+-2 becomes 5+-8
                    // if the formatter writes negatives with '-'.
                    return replaceLastOperand(input);
                } else { // input: 5+
                    if (firstNumber.charAt(0) == '-') {
                        input = "(" + firstNumber + ")³"; // (-5)³
                    } else {
                        input = firstNumber + "³"; // 5³
                    }
                }
            }
        }
        // For 5+ with first operand 2, the text 2³ replaces the whole field, giving 8.
        return evaluateExpression(input);
    }

    /**
     * Same flow as arccos, always evaluated in radian mode.
     */
    String exp() {
        // Input 5+1 becomes 5+ followed by the formatted value of exp(1); the first operand is
        // kept.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "exp(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "exp(" + secondNumber + ")";
                    return replaceLastOperand(input);
                } else { // input: 5+
                    input = "exp(" + firstNumber + ")";
                }
            }
        }
        return evaluateExpression(input);
    }

    /**
     * Applies no function, only evaluates and reformats the current operand. A lone number is
     * reformatted, 5+9 has its 9 replaced by the formatted 9, and 5+ is reduced to 5 with the
     * operator dropped. Empty input and an unfinished minus are rejected.
     */
    String evaluateCurrent() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (input.equals("-")) {
            showDisplay("", true);
            return null;
        }
        if (!ExpressionUtils.containsOperator(input)) {
            // A lone number is passed through unchanged, so the echo reads (x) = x with the
            // formatted, localized result.
            return evaluateExpression(input);
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    return replaceLastOperand(secondNumber);
                } else { // input: 5+
                    // Evaluating just the first operand rewrites the whole field, which removes
                    // the dangling operator.
                    return evaluateExpression(firstNumber);
                }
            }
        }
    }

    /**
     * Wraps the operand in parentheses before '!', so the whole value, including any sign or
     * fraction, reaches the evaluator. 5 becomes (5)! giving 120, and 5+3 becomes 5+6. The
     * evaluator decides what happens for negative or non-integer values, and any exception it
     * throws propagates.
     */
    String factorial() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                // The parentheses also keep a leading '-' inside the factorial, so -3 is sent as
                // (-3)! rather than a negated 3!.
                input = "(" + input + ")!";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input ="(" + secondNumber + ")!";
                    // Replaces only the second operand: 5+4 becomes 5+24.
                    return replaceLastOperand(input);
                } else { // input: 5+
                    input = "(" + firstNumber + ")!";
                }
            }
        }
        return evaluateExpression(input);
    }

    /**
     * Same flow as arccos, always evaluated in radian mode.
     */
    String ln() {
        // A lone or trailing minus is rejected here only after the operator check, following the
        // arccos order.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "ln(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "ln(" + secondNumber + ")";
                    // Input 5+1 becomes 5+ followed by the formatted value of ln(1), which is 0.
                    return replaceLastOperand(input);
                } else { // input: 5+
                    input = "ln(" + firstNumber + ")";
                }
            }
        }
        return evaluateExpression(input);
    }

    /**
     * Same flow as arccos, always evaluated in radian mode.
     */
    String log() {
        // Same three paths as the other single-argument functions; the built text is log(x) and
        // the angle flag passed to the evaluator is always true.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "log(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "log(" + secondNumber + ")";
                    // Only the second operand is wrapped: in 5+100 the 100 is replaced by the
                    // formatted value of log(100).
                    return replaceLastOperand(input);
                } else { // input: 5+
                    input = "log(" + firstNumber + ")";
                }
            }
        }
        return evaluateExpression(input);
    }

    /**
     * Builds 1÷x and evaluates it. Input 4 gives 0.25 and 5+4 gives 5+0.25, while 5+ is replaced
     * by the value of 1÷5. The '-' check runs before classification, as in cube.
     */
    String reciprocal() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (input.equals("-")) {
            showDisplay("", true);
            return null;
        }
        if (!ExpressionUtils.containsOperator(input)) {
            // No parentheses are added, so a negative lone number is sent as 1÷-x and parsed as
            // the evaluator reads that form.
            input = "1÷" + input;
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    // The echo shows (1÷9) = result for input 5+9, not the whole pair.
                    return replaceLastOperand("1÷" + secondNumber);
                } else { // input: 5+
                    input = "1÷" + firstNumber;
                }
            }
        }
        return evaluateExpression(input);
    }

    /**
     * A lone number or 5+ becomes x% and replaces the whole field. With + or − between two
     * operands, the second is replaced by that percent of the first, so 5+9 becomes 5+0.45. Any
     * other operator replaces the second operand with the evaluated x%. A value of -0 is written
     * as 0 before % is appended.
     */
    String percent() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String resultStr;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {// input: 5
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                // -0 is written as 0% rather than -0%.
                if (input.equals("-0")) {
                    input = "0%";
                } else {
                    input = input + "%"; // 5%
                }
            }
            resultStr = evaluateExpression(input);
        } else {
            String firstOperator = ExpressionUtils.getFirstOperator(input);
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                // With no second operand the percent applies to the first operand alone and the
                // operator is dropped, since evaluateExpression overwrites the field.
                if (secondNumber.equals("")) { // input: 5+% => /100
                    if (firstNumber.equals("-0")) {
                        input = "0%";
                    } else {
                        input = firstNumber + "%"; // 5%
                    }
                    resultStr = evaluateExpression(input);
                } else {
                    int operatorPosition = input.indexOf(firstOperator);
                    // For additive operators the percent is taken of the first operand; the echo
                    // reads (9% followed by the percent_of text and 5) = 0.45.
                    if (firstOperator.equals("−") || firstOperator.equals("+")) { // input: 5+9%
                        // Grouping separators must be removed because percentOf parses with new
                        // BigDecimal, which rejects them.
                        BigDecimal result = percentOf(
                                formatter.stripGrouping(firstNumber),
                                formatter.stripGrouping(secondNumber));
                        resultStr = formatter.formatNumber(result);
                        showDisplay("(" + secondNumber + "% " +
                                context.getResources().getString(R.string.percent_of) + " " +
                                firstNumber + ") = " + formatter.localizeNumbers(resultStr, true), false);
                        // The field is edited in place after the operator, as in
                        // replaceLastOperand; the cursor is not moved.
                        inputField.getText().replace(operatorPosition + 1, inputField.getText().length(), resultStr, 0, resultStr.length());
                        return resultStr;
                    } else {
                        // For operators other than + and −, -0 is also normalized before % is
                        // appended.
                        if (secondNumber.equals("-0")) {
                            secondNumber = "0";
                        }
                        input = secondNumber + "%";
                        return replaceLastOperand(input);
                    }
                }
            }
        }
        // Only the lone-number and 5+ paths reach here with resultStr assigned; the other paths
        // have already returned.
        return resultStr;
    }

    /**
     * Same shape as cube with ²: -5 becomes (-5)² giving 25, and 5+ with first operand 5 becomes
     * 25.
     */
    String square() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (input.equals("-")) {
            showDisplay("", true);
            return null;
        }
        if (!ExpressionUtils.containsOperator(input)) {
            // Wrapping the negative keeps the sign inside the square, so the result is positive.
            if (input.charAt(0) == '-') { // input: -5
                input = "(" + input + ")²"; // (-5)²
            } else {
                input = input + "²"; // 5²
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    if (secondNumber.charAt(0) == '-') {
                        input = "(" + secondNumber + ")²"; // (-9)²
                    } else {
                        input = secondNumber + "²"; // 9²
                    }
                    // The second operand alone is squared: 5+9 becomes 5+81.
                    return replaceLastOperand(input);
                } else { // input: 5+
                    if (firstNumber.charAt(0) == '-') {
                        input = "(" + firstNumber + ")²"; // (-5)²
                    } else {
                        input = firstNumber + "²"; // 5²
                    }
                }
            }
        }
        // Reached for lone numbers and 5+; the whole field is overwritten.
        return evaluateExpression(input);
    }

    /**
     * Evaluates an input that already holds a superscript exponent, built into base^exponent by
     * buildPower. Unlike the other operations it catches evaluator failures itself: the display
     * shows errorMessage's text for the exception message with a shake, the input field is left
     * untouched, and the generic error string is returned.
     */
    String power() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String resultStr;
        String input = inputField.getText().toString();
        if (input.equals("-")) {
            showDisplay("", true);
            return null;
        }
        // the exponent has not been entered yet
        if (input.substring(input.length() - 1).equals("ⁿ")) {
            // Returns null without shaking or sound, leaving the input as typed so the exponent
            // can still be entered.
            return null;
        }
        if (!ExpressionUtils.containsOperator(input)) {
            BigDecimal result;
            try {
                String parseExpr = ExpressionUtils.toEvalSyntax(buildPower(input));
                result = ExpressionEvaluator.evaluate(parseExpr, true);
            } catch (RuntimeException e) {
                resultStr = context.getString(R.string.error);
                showDisplay(errorMessage(e.getMessage()), true);
                return resultStr;
            } catch(Exception e) {
                resultStr = context.getString(R.string.error);
                showDisplay(errorMessage("error"), true);
                return resultStr;
            }
            resultStr = formatter.formatNumber(result);
            inputField.setText(resultStr);
            inputField.setSelection(inputField.getText().length());
            showDisplay("(" + input + ") = " + formatter.localizeNumbers(resultStr, true), false);
            return resultStr;
        } else {
            String secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            // A pair needs a complete second operand: 5+ and 5+- are both rejected, whereas the
            // function operations fall back to the first operand for 5+.
            if (secondNumber.equals("-") || secondNumber.equals("")) { // input: 5+ || 5+-
                showDisplay("", true);
                return null;
            } else { // input: 5+9
                // The operator position is taken before evaluation, while the field still holds
                // the original text that the replacement targets.
                String firstOperator = ExpressionUtils.getFirstOperator(inputField.getText().toString());
                int operatorPosition = inputField.getText().toString().indexOf(firstOperator);
                BigDecimal result;
                try {
                    String parseExpr = ExpressionUtils.toEvalSyntax(buildPower(secondNumber));
                    result = ExpressionEvaluator.evaluate(parseExpr, true);
                } catch (RuntimeException e) {
                    resultStr = context.getString(R.string.error);
                    showDisplay(errorMessage(e.getMessage()), true);
                    return resultStr;
                } catch(Exception e) {
                    resultStr = context.getString(R.string.error);
                    showDisplay(errorMessage("error"), true);
                    return resultStr;
                }
                resultStr = formatter.formatNumber(result);
                // Only the second operand is replaced: 5+2 with a superscript 3 becomes 5+8.
                inputField.getText().replace(operatorPosition + 1, inputField.getText().length(), resultStr, 0, resultStr.length());
                showDisplay("(" + secondNumber + ") = " + formatter.localizeNumbers(resultStr, true), false);
                return resultStr;
            }
        }
    }

    /**
     * Same flow as arccos, always evaluated in radian mode.
     */
    String round() {
        // Same three paths as the other single-argument functions; the text sent to the evaluator
        // is round(x).
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "round(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "round(" + secondNumber + ")";
                    // Input 5+2.5 becomes 5+ followed by the formatted value of round(2.5), as the
                    // evaluator defines rounding.
                    return replaceLastOperand(input);
                } else { // input: 5+
                    input = "round(" + firstNumber + ")";
                }
            }
        }
        return evaluateExpression(input);
    }

    /**
     * Same flow as arccos, using the chosen angle mode or the saved expression.
     */
    String sin(boolean radianMode) {
        // As in the other trig operations, a saved expression is used only once the input has
        // passed the empty and minus checks.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "sin(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    // Input 5+30 becomes 5+ followed by sin(30) evaluated with the radianMode flag
                    // as given, unless a saved expression replaces it.
                    input = "sin(" + secondNumber + ")";
                    return replaceLastOperandWithAngleMode(input, radianMode);
                } else { // input: 5+
                    input = "sin(" + firstNumber + ")";
                }
            }
        }
        return evaluateWithAngleMode(input, radianMode);
    }

    /**
     * Rejects a negative operand itself instead of passing it to the evaluator. The display shows
     * √(-5) followed by the generic error text with a shake, the input stays unchanged, and the
     * error string is returned. -0 is first rewritten as 0, so it passes the sign check as √0.
     */
    String squareRoot() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String resultStr;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            }
            if (input.equals("-0")) {
                input = "0";
            }
            // Only the first character is checked, so any operand text starting with '-' counts as
            // negative.
            if (input.charAt(0) == '-') { // input: -5
                resultStr = context.getString(R.string.error);
                showDisplay("√(" + input + ") " + resultStr, true);
                return resultStr;
            } else {
                input = "√" + input; // √5
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    // Normalization is repeated in each branch because each branch tests its own
                    // operand's sign.
                    if (secondNumber.equals("-0")) {
                        secondNumber = "0";
                    }
                    if (secondNumber.charAt(0) == '-') {
                        resultStr = context.getString(R.string.error);
                        showDisplay("√(" + secondNumber + ") " + resultStr, true);
                        return resultStr;
                    } else {
                        input = "√" + secondNumber; // √9
                        // Input 5+9 becomes 5+3.
                        return replaceLastOperand(input);
                    }
                } else { // input: 5+
                    if (firstNumber.equals("-0")) {
                        firstNumber = "0";
                    }
                    if (firstNumber.charAt(0) == '-') {
                        resultStr = context.getString(R.string.error);
                        showDisplay("√(" + firstNumber + ") " + resultStr, true);
                        return resultStr;
                    } else {
                        input = "√" + firstNumber; // √5
                    }
                }
            }
        }
        // Reached for lone numbers and 5+; 9 alone becomes √9, giving 3.
        return evaluateExpression(input);
    }

    /**
     * Unlike squareRoot, negative operands are not rejected here; the operand is wrapped whole in
     * ³√( ), so -8 is sent as ³√(-8) and the evaluator decides the result.
     */
    String cubeRoot() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                // The parentheses keep a leading sign inside the root, matching how cube wraps
                // negatives.
                input = "³√(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {// input: 5+-
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "³√(" + secondNumber + ")";
                    // Input 5+27 becomes 5+ followed by the formatted value of ³√(27), which is 3.
                    return replaceLastOperand(input);
                } else { // input: 5+
                    input = "³√(" + firstNumber + ")";
                }
            }
        }
        return evaluateExpression(input);
    }

    /**
     * Mirrors power but builds its text with buildNthRoot, so the input becomes
     * (index)Z(radicand), and √16 with no index is treated as index 2. Evaluation failures are
     * caught and shown through errorMessage with a shake, and the generic error string is
     * returned.
     */
    String nthRoot() {
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String resultStr;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                BigDecimal result;
                try {
                    // Exceptions thrown inside buildNthRoot, such as for input with no digit, are
                    // caught by the same handlers as evaluator failures.
                    String parseExpr = ExpressionUtils.toEvalSyntax(buildNthRoot(input));
                    result = ExpressionEvaluator.evaluate(parseExpr, true);
                } catch (RuntimeException e) {
                    resultStr = context.getString(R.string.error);
                    showDisplay(errorMessage(e.getMessage()), true);
                    return resultStr;
                } catch(Exception e) {
                    resultStr = context.getString(R.string.error);
                    showDisplay(errorMessage("error"), true);
                    return resultStr;
                }
                resultStr = formatter.formatNumber(result);
                inputField.setText(resultStr);
                inputField.setSelection(inputField.getText().length());
                showDisplay("(" + input + ") = " + formatter.localizeNumbers(resultStr, true), false);
                return resultStr;
            }
        } else {
            String secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            // As in power, 5+ and 5+- are both rejected instead of falling back to the first
            // operand.
            if (secondNumber.equals("-") || secondNumber.equals("")) { // input: 5+ || 5+-
                showDisplay("", true);
                return null;
            } else { // input: 5+9
                // Position is read before evaluation so the replacement targets the text as typed.
                String firstOperator = ExpressionUtils.getFirstOperator(inputField.getText().toString());
                int operatorPosition = inputField.getText().toString().indexOf(firstOperator);
                BigDecimal result;
                try {
                    String parseExpr = ExpressionUtils.toEvalSyntax(buildNthRoot(secondNumber));
                    result = ExpressionEvaluator.evaluate(parseExpr, true);
                } catch (RuntimeException e) {
                    resultStr = context.getString(R.string.error);
                    showDisplay(errorMessage(e.getMessage()), true);
                    return resultStr;
                } catch(Exception e) {
                    resultStr = context.getString(R.string.error);
                    showDisplay(errorMessage("error"), true);
                    return resultStr;
                }
                resultStr = formatter.formatNumber(result);
                // Only the second operand is replaced: 5+√16 becomes 5+4, with the operator kept.
                inputField.getText().replace(operatorPosition + 1, inputField.getText().length(), resultStr, 0, resultStr.length());
                showDisplay("(" + secondNumber + ") = " + formatter.localizeNumbers(resultStr, true), false);
                return resultStr;
            }
        }
    }

    /**
     * Same flow as arccos, using the chosen angle mode or the saved expression.
     */
    String tan(boolean radianMode) {
        // The angle flag and any saved expression affect every non-error path, including the one
        // where only the second operand is replaced.
        if (inputField.length() == 0) {
            showDisplay("", true);
            return null;
        }
        String firstNumber;
        String secondNumber;
        String input = inputField.getText().toString();
        if (!ExpressionUtils.containsOperator(input)) {
            if (input.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                input = "tan(" + input + ")";
            }
        } else {
            firstNumber = ExpressionUtils.getFirstOperand(input, decimalSeparator);
            secondNumber = ExpressionUtils.getSecondOperand(input, decimalSeparator);
            if (secondNumber.equals("-")) {
                showDisplay("", true);
                return null;
            } else {
                if (!secondNumber.equals("")) { // input: 5+9
                    input = "tan(" + secondNumber + ")";
                    // The value of tan of the second operand replaces it, unless a saved
                    // expression is set, in which case that expression's value is written after
                    // the operator instead.
                    return replaceLastOperandWithAngleMode(input, radianMode);
                } else { // input: 5+
                    input = "tan(" + firstNumber + ")";
                }
            }
        }
        return evaluateWithAngleMode(input, radianMode);
    }
}
