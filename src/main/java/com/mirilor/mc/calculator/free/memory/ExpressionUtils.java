/*
 * Converts calculator display text into an evaluator's token syntax, splits a one-operator
 * expression into operands, and colors operators in an input field. toEvalSyntax runs an ordered
 * chain of replacements and then fixSquareRoots. The operand helpers depend on indexOfOperator,
 * which checks '+', then '−', then '×', then '÷'. It returns the position of the first kind it
 * finds, not of the leftmost operator.
 */
package com.mirilor.mc.calculator.free.memory;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.mirilor.mc.calculator.free.general.InputEdit;

public class ExpressionUtils {

    /**
     * Disambiguates square roots that are lacking specified roots, e.g.
     * √3 + 8 becomes 2√3 + 8
     */
    private static String fixSquareRoots(String result) {
        StringBuilder builder = new StringBuilder();
        builder.append(result);
        // A root at the very start has no preceding character for the loop to inspect, so it is
        // handled first; e.g. Z9 becomes 2Z9.
        if (builder.length() != 0 && builder.charAt(0) == 'Z') {
            builder.insert(0, "2");
        }
        for (int i = 0; i < builder.length(); i++) {
            if (i > 0) {
                if (builder.charAt(i) == 'Z') {
                    // Only a digit or a closing parenthesis counts as an explicit index. After an
                    // insert, the loop next reaches the Z itself, which now follows the digit 2,
                    // so it is not doubled.
                    if (!Character.isDigit(builder.charAt(i - 1)) && builder.charAt(i - 1) != ')') {
                        builder.insert(i, "2");
                    }
                }
            }
        }
        return builder.toString();
    }

    static String toEvalSyntax(String str) {
        // Order matters: ³√ must be replaced before ³ and √, arcsin before sin, and E+ and E-
        // before the final bare E. For example, -√9 becomes -Z9, then $-Z9 below, then $-2Z9 after
        // fixSquareRoots.
        String result = str.replace("E+", "E").replace("E-", "S0").replace("×", "*")
                .replace("÷", "/").replace("−", "-").replace("+-", "-")
                .replace("²", "^2").replace("³√", "(3)Z").replace("³", "^3")
                .replace("√", "Z").replace("/-", "div").replace("*-", "mult")
                .replace("(-", "($-")  // Negative numbers
                .replace("--", "+").replace("++", "+").replace("-+", "-")
                .replace("!", "!0").replace("arcsin", "0rn").replace("arccos", "0rs")
                .replace("arctan", "0rt").replace("sin", "0in").replace("cos", "0os")
                .replace("tan", "0tn").replace("log", "0lg").replace("ln", "0ln")
                .replace("exp", "0xp").replace("round", "0nd").replace("E", "A0");
        // Mark a leading minus by adding a $ at the beginning, e.g. $-1 for -1
        if (result.length() != 0) {
            if (result.charAt(0) == '-') {
                result = "$" + result;
            }
        }
        return fixSquareRoots(result);
    }

    @SuppressWarnings("deprecation")
    private static Spanned toHtml(String expression) {
        // Android N added the overload with flags; older versions only have the one-argument form,
        // hence the deprecation suppression.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(expression, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(expression);
    }

    private static String wrapOperatorColor(String operator) {
        // Arithmetic operators get the first color; anything else passed in, in practice '=' and
        // parentheses from highlightOperators, gets the second.
        if (isOperator(operator)) {
            return "<font color='#F57F17'>" + operator + "</font>";
        } else {
            return "<font color='#2196F3'>" + operator + "</font>";
        }
    }

    static int countOperators(String str) {
        int count = 0;
        for (char aChar : str.toCharArray()) {
            if (isOperator(String.valueOf(aChar))) {
                count++;
            }
        }
        return count;
    }

    static String getFirstOperand(String expression, String suffix) {
        if (expression.length() == 0) {
            return "";
        }

        String operand;
        // For 5×3+2 this yields 5×3, since indexOfOperator finds the '+' before it looks for '×'.
        operand = containsOperator(expression)
                ? expression.substring(0, indexOfOperator(expression))
                : expression;
        // An operator at the start leaves no first operand.
        if (operand.length() != 0 && operand.substring(operand.length() - 1).equals(suffix)) {
            // replace strips every occurrence of suffix in the operand, not only the trailing one.
            operand = operand.replace(suffix, "");
        }

        return operand;
    }

    public static String getSecondOperand(String expression, String suffix) {
        if (expression.length() == 0) {
            return "";
        }

        String operand = "";
        if (containsOperator(expression)) {
            operand = expression.substring(indexOfOperator(expression) + 1);
            if (operand.length() == 0) {
                return "";
            }
            if (operand.substring(operand.length() - 1).equals(suffix)) {
                operand = operand.replace(suffix, "");
            }
        }

        return operand;
    }

    static String getFirstOperator(String expression) {
        // Uses the same precedence as indexOfOperator, so the operator returned here is the one
        // whose position that method reports.
        if (expression.contains("+")) {
            return "+";
        } else if (expression.contains("−")) {
            return "−";
        } else if (expression.contains("×")) {
            return "×";
        } else if (expression.contains("÷")) {
            return "÷";
        } else {
            return "";
        }
    }

    static boolean containsOperator(final String str) {
        return str.contains("+") || str.contains("−") || str.contains("×")
                || str.contains("÷");
    }

    static boolean isOperator(String str) {
        return str.equals("+") || str.equals("−") || str.equals("÷")
                || str.equals("×");
    }

    static int indexOfOperator(final String str) {
        int index;
        if ((index = str.indexOf("+")) != -1) {
            return index;
        } else if ((index = str.indexOf("−")) != -1) {
            return index;
        } else if ((index = str.indexOf("×")) != -1) {
            return index;
        } else {
            return str.indexOf("÷");
        }
    }

    static void highlightOperators(InputEdit inputEdit) {
        int length = inputEdit.length();
        for (int i = 0; i < length; i++) {
            if (inputEdit.getText().charAt(i) == '=' || inputEdit.getText().charAt(i) == '('
                    || inputEdit.getText().charAt(i) == ')'
                    || isOperator(String.valueOf(inputEdit.getText().charAt(i)))) {
                // Only the range 0 to 1 of the span is copied, so the text length never changes
                // and the cached length and index i stay valid.
                inputEdit.getText().replace(i, i + 1, toHtml(wrapOperatorColor(
                        String.valueOf(inputEdit.getText().charAt(i)))), 0, 1);
            }
        }
        inputEdit.setSelection(length);
    }

}
