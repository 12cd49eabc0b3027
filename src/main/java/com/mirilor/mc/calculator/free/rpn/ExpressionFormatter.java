/*
 * Turns calculator input written with display symbols (−, ×, ÷, ², ³, √, ℮, π, superscript root
 * degrees, spelled-out function names) into the compact notation the evaluator reads. It also maps
 * raw input to display form and colors parentheses and operators in an InputEdit.
 * prepareForEvaluation drives the main path: implicit multiplication, balancing, optional power
 * and percent regrouping through temporary [ ] and ' markers, syntax checks, then one long ordered
 * chain of token substitutions and finally root-degree insertion. Failures surface as a
 * RuntimeException with message "0" for bad syntax or "2" for surplus closing parentheses. Every
 * member is static and no state is kept between calls.
 */
package com.mirilor.mc.calculator.free.rpn;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.mirilor.mc.calculator.free.general.InputEdit;

import app.ui.SuperscriptUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies formatting (highlighting etc.) and balancing to an expression
 */

public class ExpressionFormatter {
    /**
     * Marks where closeBrackets ends a power group; only the display operators count, so an ASCII
     * '-' (as in a rewritten "^-") does not end the group.
     */
    private static boolean isOperatorOrCloseParen(char c) {
        return c == ')' || c == '+' || c == '−' || c == '×' || c == '÷';
    }

    /**
     * Characters that can open an operand: √, ℮, π, '(' and the first letters of the function
     * names cos, arccos, exp, sin, tan, log, ln and round. insertImplicitMultiplication puts ×
     * between a preceding value and any of these, e.g. "2sin" becomes "2×sin".
     */
    private static boolean startsOperand(char c) {
        return c == '√' || c == '℮' || c == 'π' || c == 'c' || c == 'e' || c == 'a' ||
                c == 's' || c == 't' || c == 'l' || c == 'r' || c == '(';
    }

    private static boolean isCloseParen(char c) {
        return c == ')';
    }
    
    /**
     * A percent sign followed by one of these is left alone by closePercentGroups and
     * bracketPercentOperands.
     */
    private static boolean isPostfixOperator(char c) {
        return c == '^' || c == '²' || c == '!' || c == '³';
    }

    /**
     * hasInvalidSyntax rejects an expression whose first character is one of these, e.g. "×2" or
     * "!3".
     */
    private static boolean isInfixOperator(String c) {
        return c.equals("÷") || c.equals("×") || c.equals("²") || c.equals("^") || c.equals("%") || c.equals("!");
    }

    /**
     *  Expands expression to add missing parentheses in [^]
     */
    private static String expandBracketPowers(String s) {

        // Empty input returns at once, so no pattern work is done.
        if (s.length() == 0)
            return "";

        // Matches one group of brackets with no bracket nested inside it, so each call rewrites
        // only the innermost groups; restorePowerSyntax calls this several times to work outward.
        Matcher matcher = Pattern.compile("\\[+.[^\\]\\[]*\\]+").matcher(s);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String substring = s.substring(matcher.start(), matcher.end());
            // With two or more carets the group is made right-associative: "[2^3^2]" becomes
            // "2^(3^(2))"; with one caret the brackets are just removed.
            int nOfCaret = countCaretOccurrences(substring);
            if(nOfCaret > 1)
                substring = appendClosingBrackets(substring, nOfCaret);
            else
                substring = substring
                        .replace("[", "")
                        .replace("]", "");
            // Handled carets become ' so a later pass does not count them again;
            // restorePowerSyntax turns them back into ^ at the end.
            substring = substring.replace("^", "'");
            try {
                matcher.appendReplacement(sb, substring);
            } catch (Exception e) {
                // do nothing
            }
        }

        // Copies the text after the last match, which keeps everything outside bracket groups
        // unchanged.
        matcher.appendTail(sb);
        return sb.toString();
    }


    // replaces display symbols with plain ASCII operators
    public static String normalizeOperators(String expression) {
        // Each symbol is swapped on its own; nothing else in the string is touched.
        return expression
                .replace("℮", "e")
                .replace("−", "-")
                .replace("×", "*")
                .replace("÷", "/");
    }

    /**
     * Removes a trailing operator and closes unbalanced parentheses
     */
    static String balanceExpression(String expression) {
        // Reads the last character, so the input must be non-empty; prepareForEvaluation only
        // calls this when the length is above 1.
        String last = expression.substring(expression.length() - 1);
        // cuts off trailing operators
        if (last.equals("+") || last.equals("−") || last.equals("÷")
                || last.equals("×") || last.equals("^")) {
            // Only one trailing operator is dropped: "2+−" becomes "2+", not "2".
            expression = expression.substring(0, expression.length() - 1);
        }
        // compareParenCounts gives -1 for more ')' than '(' (returned unchanged so the caller can
        // raise "2"), 1 for more '(' (closed below) and 0 for balanced.
        if (compareParenCounts(expression) != 0) {
            if (compareParenCounts(expression) == -1) {
                return expression;
            }
            // closes parentheses
            while (compareParenCounts(expression) != 0) {
                // Appends one ')' per unmatched '(': "(2+(3×" loses the × and becomes "(2+(3))".
                expression = expression.concat(")");
            }
        }
        return expression;
    }

    /**
     * Add brackets in [] around bases used with {@code ^} as a power operator
     */
    private static String bracketPowerBases(String expression) {
        // For each ^ from index 1 on, scans left through the base, tracking depth (')' adds 1, '('
        // subtracts 1), and inserts '[' where the base starts.
        StringBuilder sb = new StringBuilder();
        sb.append(expression);
        int i = 1;
        while (i < sb.length()) {
            if (sb.charAt(i) == '^') {
                int parenCount = 0;
                int j = i - 1;
                while (j >= 0) {
                    // The depth checks run before the current character is counted. At index 0 the
                    // base starts there if the depth matches a leading '(' (or is 0 otherwise); an
                    // unmatched '(' met at depth 0 puts '[' just after it. "(1+2)^2" becomes
                    // "[(1+2)^2".
                    if ((j == 0 && parenCount == (isOpenParen(sb.charAt(0)) ? 1 : 0))
                            || (isOpenParen(sb.charAt(j)) && parenCount == 0)) {
                        sb.insert(j == 0 ? j : ++j, "[");
                        // The inserted '[' sits left of the caret, so i moves one step to stay on
                        // the same ^.
                        i++;
                        break;
                    }
                    if (isOpenParen(sb.charAt(j))) {
                        parenCount--;
                    }
                    if (isCloseParen(sb.charAt(j))) {
                        parenCount++;
                    }
                    // A display operator outside any parentheses ends the base: "2+3^2" becomes
                    // "2+[3^2".
                    if (isOperatorChar(sb.charAt(j)) && parenCount <= 0) {
                        sb.insert(++j, "[");
                        i++;
                        break;
                    }
                    j--;
                }
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Marks bases with '[', ends each power group with ']', collapses runs of brackets, then
     * rewrites groups. "2^3^2" becomes "[[2^3^2]]", then "[2^3^2]", then "2'(3'(2))", and finally
     * "2^(3^(2))".
     */
    private static String restorePowerSyntax(String str) {
        // modifies expression
        String expression = bracketPowerBases(str);
        expression = closeBrackets(expression);
        // takes brackets out
        expression = expression
                .replaceAll("\\[+", "[")
                .replaceAll("\\]+", "]");
        // Each pass rewrites only groups with no brackets inside, so three passes resolve up to
        // three levels of nesting; any brackets still left are stripped below.
        for(int i = 0; i < 3; i++)
            expression = expandBracketPowers(expression);
        expression = expression
                .replace("[", "")
                .replace("]", "")
                .replace("'", "^");

        return expression;

    }

    /**
     * Insert implicit multiplication signs where needed
     */
    static String insertImplicitMultiplication(String s) {
        // Each block runs only when its key character is present and puts × between that value and
        // a following '(', root, constant or function name, e.g. ")sin" becomes ")×sin".
        s = s.contains(")") ? s
                .replace(")(", ")×(")
                .replace(")√", ")×√")
                .replace(")\u2073√", ")×\u2073√")
                .replace(")℮", ")×℮")
                .replace(")π", ")×π")
                .replace(")cos", ")×cos")
                .replace(")arccos", ")×arccos")
                .replace(")sin", ")×sin")
                .replace(")arcsin", ")×arcsin")
                .replace(")tan", ")×tan")
                .replace(")arctan", ")×arctan")
                .replace(")log", ")×log")
                .replace(")ln", ")×ln")
                .replace(")exp", ")×exp")
                .replace(")round", ")×round") : s;
        s = s.contains("²") ? s
                .replace("²(", "²×(")
                .replace("²√", "²×√")
                .replace("²\u2073√", "²×\u2073√")
                .replace("²℮", "²×℮")
                .replace("²π", "²×π")
                .replace("²cos", "²×cos")
                .replace("²arccos", "²×arccos")
                .replace("²sin", "²×sin")
                .replace("²arcsin", "²×arcsin")
                .replace("²tan", "²×tan")
                .replace("²arctan", "²×arctan")
                .replace("²log", "²×log")
                .replace("²ln", "²×ln")
                .replace("²exp", "²×exp")
                .replace("²round", "²×round") : s;
        s = s.contains("³") ? s
                .replace("³(", "³×(")
                .replace("³\u2073√", "³×\u2073√")
                .replace("³√", "³×√")
                .replace("³℮", "³×℮")
                .replace("³π", "³×π")
                .replace("³cos", "³×cos")
                .replace("³arccos", "³×arccos")
                .replace("³sin", "³×sin")
                .replace("³arcsin", "³×arcsin")
                .replace("³tan", "³×tan")
                .replace("³arctan", "³×arctan")
                .replace("³log", "³×log")
                .replace("³ln", "³×ln")
                .replace("³exp", "³×exp")
                .replace("³round", "³×round") : s;
        // percent
        s = s.contains("%") ? s
                .replace("%(", "%×(")
                .replace("%√", "%×√")
                .replace("%\u2073√", "%×\u2073√")
                .replace("%℮", "%×℮")
                .replace("%π", "%×π")
                .replace("%cos", "%×cos")
                .replace("%arccos", "%×arccos")
                .replace("%sin", "%×sin")
                .replace("%arcsin", "%×arcsin")
                .replace("%tan", "%×tan")
                .replace("%arctan", "%×arctan")
                .replace("%log", "%×log")
                .replace("%ln", "%×ln")
                .replace("%exp", "%×exp")
                .replace("%round", "%×round") : s;
        // factorial
        s = s.contains("!") ? s
                .replace("!(", "!×(")
                .replace("!√", "!×√")
                .replace("!\u2073√", "!×\u2073√")
                .replace("!℮", "!×℮")
                .replace("!π", "!×π")
                .replace("!cos", "!×cos")
                .replace("!arccos", "!×arccos")
                .replace("!sin", "!×sin")
                .replace("!arcsin", "!×arcsin")
                .replace("!tan", "!×tan")
                .replace("!arctan", "!×arctan")
                .replace("!log", "!×log")
                .replace("!ln", "!×ln")
                .replace("!exp", "!×exp")
                .replace("!round", "!×round") : s;
        // pi
        s = s.contains("π") ? s
                .replace("π(", "π×(")
                .replace("π√", "π×√")
                .replace("π\u2073√", "π×\u2073√")
                .replace("πcos", "π×cos")
                .replace("πarccos", "π×arccos")
                .replace("πsin", "π×sin")
                .replace("πarcsin", "π×arcsin")
                .replace("πtan", "π×tan")
                .replace("πarctan", "π×arctan")
                .replace("πlog", "π×log")
                .replace("πln", "π×ln")
                .replace("πexp", "π×exp")
                .replace("πround", "π×round") : s;
        // euler
        s = s.contains("℮") ? s
                .replace("℮(", "℮×(")
                .replace("℮√", "℮×√")
                .replace("℮\u2073√", "℮×\u2073√")
                .replace("℮cos", "℮×cos")
                .replace("℮arccos", "℮×arccos")
                .replace("℮sin", "℮×sin")
                .replace("℮arcsin", "℮×arcsin")
                .replace("℮tan", "℮×tan")
                .replace("℮arctan", "℮×arctan")
                .replace("℮log", "℮×log")
                .replace("℮ln", "℮×ln")
                .replace("℮exp", "℮×exp")
                .replace("℮round", "℮×round") : s;
        // numbers and single-letter constants
        StringBuilder sb = new StringBuilder();
        // The character scan below covers what the fixed pairs above miss: two adjacent constants,
        // and digits, '.' or postfix values next to an operand.
        sb.append(s);
        if (sb.length() > 0) {
            // sb grows as × is inserted. After an insert at i, the character at i is ×, so the
            // later checks in the same step do not fire again.
            for (int i = 0; i < sb.length(); i++) {
                if (i > 0) {
                    // between π and ℮ constants
                    if ((sb.charAt(i) == 'π' || sb.charAt(i) == '℮')
                            && (sb.charAt(i - 1) == 'π' || sb.charAt(i - 1) == '℮')) {
                        // Adjacent constants such as "π℮" or "ππ" become "π×℮" and "π×π".
                        sb.insert(i, '×');
                    }
                    // all possible suffix operators except E and -
                    if ((Character.isDigit(sb.charAt(i - 1)) || sb.charAt(i - 1) == '.'
                            || sb.charAt(i - 1) == ')' || sb.charAt(i - 1) == '²' ||
                            sb.charAt(i - 1) == '³' || sb.charAt(i - 1) == '℮' ||
                            sb.charAt(i - 1) == 'π' || sb.charAt(i - 1) == '!'
                            || sb.charAt(i - 1) == '%')
                            && (startsOperand(sb.charAt(i))
                            || SuperscriptUtils.isSuperscript(String.valueOf(sb.charAt(i))))) {
                        // A value followed by the start of an operand or a superscript gets ×:
                        // "2(3)" becomes "2×(3)" and "2π" becomes "2×π".
                        sb.insert(i, '×');
                    }
                    // all possible postfix operators except numbers
                    if (isPostfixOperand(sb.charAt(i - 1)) &&
                            (Character.isDigit(sb.charAt(i)) || sb.charAt(i) == '.')) {
                        // A postfix value followed by a number gets ×: "π2" becomes "π×2" and
                        // "5!3" becomes "5!×3".
                        sb.insert(i, '×');
                    }
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Close brackets used with {@code argument}
     * (while resulting expression is not balanced or length is zero or ends with one of operators)
     *
     * @return closed power expression
     */
    private static String closeBrackets(String expression) {
        // For each '[', scans right with j one past the character counted. '(' subtracts and ')'
        // adds to the depth. ']' goes in at the end when balanced, or before the next display
        // operator or ')' once the depth is back to zero, or before one if no parenthesis has been
        // met yet. "2+[3^2×4" becomes "2+[3^2]×4".
        StringBuilder sb = new StringBuilder();
        sb.append(expression);
        boolean wasClose = false;
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '[') {
                int parenCount = 0;
                int j = i + 1;
                while (j <= sb.length()) {
                    if (sb.charAt(j - 1) == ')')
                        parenCount++;
                    if (sb.charAt(j - 1) == '(')
                        parenCount--;
                    if (parenCount != 0)
                        wasClose = true;
                    if ((j == sb.length() && parenCount == 0)
                            || (wasClose && isOperatorOrCloseParen(sb.charAt(j)) &&
                            sb.charAt(j - 1) != '[' && parenCount == 0)
                            || (!wasClose && isOperatorOrCloseParen(sb.charAt(j)) &&
                            sb.charAt(j - 1) != '[')) {
                        sb.insert(j, "]");
                        i++;
                        break;
                    }
                    j++;
                }
            }
        }
        return sb.toString();
    }

    // wraps the operand of each percent sign in parentheses
    private static String bracketPercentOperands(String expression) {
        // ')' is placed after each percent first; then, scanning left from each percent, '(' is
        // inserted to open the group the percentage applies to.
        expression = closePercentGroups(expression);
        StringBuilder sb = new StringBuilder();
        sb.append(expression);
        int i = 1;
        boolean wasPower = false;
        while (i < sb.length()) {
            if (sb.charAt(i) == '%') {
                // A percent followed by ^, ², ! or ³ is skipped and gets no '('.
                if(i < (sb.length() - 1) && isPostfixOperator(sb.charAt(i + 1))) {
                    i++;
                    continue;
                }
                int parenCount = 0;
                int j = i;
                while (j >= 0) {
                    if (isCloseParen(sb.charAt(j)))
                        parenCount++;
                    if (isOpenParen(sb.charAt(j)))
                        parenCount--;
                    // When index 0 is reached at depth zero or below, the '(' goes at the very
                    // start.
                    if (j != 0 || parenCount > 0) {
                        if (sb.charAt(j) == '^')
                            wasPower = true;
                        if (!isOpenParen(sb.charAt(j)) || parenCount >= 0) {
                            if (!isArithmeticOperator(String.valueOf(sb.charAt(j)))) {
                                j--;
                                continue;
                            }
                            // The flag is set by a ^ or by the first + or − met outside
                            // parentheses. The next + or − then ends the scan, as does × or ÷ at
                            // depth zero. "50+10%" becomes "(50+10%" and "2×50+10%" becomes
                            // "2×(50+10%".
                            if ((sb.charAt(j) == '+' || sb.charAt(j) == '−') && parenCount <= 0) {
                                if (!wasPower) {
                                    wasPower = true;
                                    j--;
                                    continue;
                                }
                            } else if ((sb.charAt(j) != '×' && sb.charAt(j) != '÷') || parenCount > 0) {
                                j--;
                                continue;
                            }
                        }
                        // The '(' goes just after the character that stopped the scan, so the
                        // stopping operator stays outside the group.
                        j++;
                    }
                    // i moves past the insert to stay on the same percent, and the flag is cleared
                    // for the next one.
                    sb.insert(j, "(");
                    i++;
                    wasPower = false;
                    break;
                }
            }
            i++;
        }
        return sb.toString();
    }


    /**
     * A pos of 0 recolors the whole text; any other pos recolors only the character at pos - 1,
     * since the range then holds one index.
     */
    static void highlightEditText(InputEdit editText, int pos) {
        int last = editText.length();

        if (pos != 0)
            last = pos;
        if (pos == 0)
            pos++;

        int i = pos - 1;
        while (i < last) {
            String c = String.valueOf(editText.getText().charAt(i));
            if (isParenOrOperator(c)) {
                // Only the first character of the parsed HTML replaces the one-character range, so
                // the text length stays the same.
                editText.getText().replace(i, i + 1, toHtmlSpanned(wrapInColorFont(c)), 0, 1);
            }
            i++;
        }
    }

    /**
     * Runs after √ has become Z and expects a non-empty string. A Z right after a digit or ')'
     * already has a degree, such as the "(3)" from expandRootPrefix; any other Z gets a leading
     * "2". So "Z9" becomes "2Z9" and "1+Z4" becomes "1+2Z4".
     */
    private static String insertSquareRootDegree(String expr) {
        StringBuilder sb = new StringBuilder();
        sb.append(expr);
        if(sb.charAt(0) == 'Z')
            sb.insert(0, "2");
        for(int i = 0; i < sb.length(); i++) {
            if(i > 0) {
                if(sb.charAt(i) == 'Z' &&
                        !(Character.isDigit(sb.charAt(i - 1)) || sb.charAt(i - 1) == ')')) {
                    sb.insert(i, "2");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Replaces and formats raw expression
     *
     * @return expression in the evaluator's internal notation
     */
    public static String prepareForEvaluation(String expression, int powSyntax, int percSyntax) {
        expression = insertImplicitMultiplication(expression);
        // A leading minus gets a "1*" prefix, which the chain below turns into "mult": "−5" ends
        // as "1mult5".
        if (expression.length() != 0 && expression.charAt(0) == '−') {
            expression = "1*" + expression;
        }
        // balanceExpression reads the last character, so one-character input skips it.
        if (expression.length() > 1)
            expression = balanceExpression(expression);
        if (compareParenCounts(expression) == -1) {
            throw new RuntimeException("2");
        }
        // "^−" becomes "^-" first. The ASCII minus is not a display operator, so the sign of a
        // negative exponent stays inside the power group instead of ending it.
        if (expression.contains("^")) {
            if(powSyntax == 1)
                expression = restorePowerSyntax(expression.replace("^−", "^-"));
        }
        if(percSyntax == 1) {
            if(expression.contains("%") && hasBasicOperator(expression)) {
                // Balanced again to close the '(' that percent grouping inserted.
                expression = balanceExpression(bracketPercentOperands(expression));
            }
        }

        if (hasInvalidSyntax(expression)) {
            throw new RuntimeException("0");
        }

        // Checked again because power and percent regrouping add parentheses of their own.
        if (compareParenCounts(expression) == -1) {
            throw new RuntimeException("2");
        }

        // The exponent sign is encoded before the generic −→- step and before "E" becomes "A0"
        // below: "1E−3" becomes "1S03" and "1E+3" becomes "1A03".
        expression = expression
                .replace("E+", "E")
                .replace("E−", "E-")
                .replace("E-", "S0");  // negative exponent
        // Must run before √ becomes Z, because the pattern looks for √ itself.
        expression = expandRootPrefix(expression);
        // Order matters throughout this chain. Sign forms like "^-", "/-" and "(-" are encoded
        // before "*-" and "--". "(-" becomes "(1*-" so that it turns into "(1mult". Each of
        // arcsin, arccos and arctan is replaced before sin, cos and tan, or "arcsin" would end as
        // "arc0in". ², ³ and ! each get a 0 after them.
        expression = expression
                .replace("^−", "^-")
                .replace("^(−", "^(-")
                .replace("(+", "(")
                .replace(",", ".")
                .replace("×", "*")
                .replace("÷", "/")
                .replace("−", "-")
                .replace("²", "²0")
                .replace("³", "³0")
                .replace("√", "Z") // special case for square root
                .replace("^-", "p")  // special case for power
                .replace("/-", "div") // special case for divide
                .replace("(-", "(1*-") // special case for mult with negative expression
                .replace("*-", "mult")  // special case for multiplication
                .replace("--", "+")   // special case for subtraction
                .replaceAll("\\*{2,}", "*")
                .replaceAll("\\/{2,}", "/")
                .replaceAll("\\+{2,}", "+")
                .replace("*+", "*")
                .replace("+-", "-")
                .replace("-+", "-")
                .replace("/+", "/")
                .replace("!", "!0")
                .replace("arcsin", "0rn")
                .replace("arccos", "0rs")
                .replace("arctan", "0rt")
                .replace("sin", "0in")
                .replace("cos", "0os")
                .replace("tan", "0tn")
                .replace("log", "0lg")
                .replace("ln", "0ln")
                .replace("exp", "0xp")
                .replace("round", "0nd")
                .replace("E", "A0")
                .replace("[", "")
                .replace("]", "");
        // Constants become the decimal text of the Java double values, e.g. π becomes
        // "3.141592653589793".
        expression = expression.contains("℮") ? expression.replace("℮", String.valueOf(Math.E)) : expression;
        expression = expression.contains("π") ? expression.replace("π", String.valueOf(Math.PI)) : expression;
        return insertSquareRootDegree(expression);
    }

    /**
     * Starts after index 1, so a percent at index 0 is ignored. A percent at the end gets no ')'
     * here; balanceExpression closes that group later. "50%+1" becomes "50%)+1".
     */
    private static String closePercentGroups(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        for (int i = 0; i <= sb.length(); i++) {
            if (i > 1 && sb.charAt(i - 1) == '%') {
                if (i < sb.length() && !(isPostfixOperator(sb.charAt(i)))) {
                    sb.insert(i, ")");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Strips brackets, opens a parenthesis after each caret and appends one ')' per caret. With no
     * = 2, "[2^3^2]" becomes "2^(3^(2))".
     */
    private static String appendClosingBrackets(String s, int no) {
        s = s.replace("[", "")
                .replace("]", "")
                .replace("^", "^(");
        for (int i = 0; i < no; i++)
            s = s.concat(")");
        return s;
    }

    /**
     * Picks the characters highlightEditText recolors.
     */
    private static boolean isParenOrOperator(String c) {
        return c.equals("(") || c.equals(")") || isArithmeticOperator(c);
    }

    /**
     * Percent grouping in prepareForEvaluation only runs when one of these display operators is
     * present.
     */
    static boolean hasBasicOperator(String expression) {
        return expression.contains("+") || expression.contains("−") ||
                expression.contains("×") || expression.contains("÷");
    }

    /**
     * hasInvalidSyntax uses this on the last character; an expression may not end in an operator,
     * '(' , √ or ^.
     */
    static boolean isDanglingOperator(String c) {
        return c.equals("+") || c.equals("−") || c.equals("÷")
                || c.equals("×") || c.equals("(") || c.equals("√") || c.equals("^");
    }

    /**
     * Rejects "." alone, a leading '.' not followed by a digit, a trailing '.' not preceded by a
     * digit, and an inner '.' with no digit on either side. "2+.5" passes; "+.×" fails.
     */
    private static boolean hasMisplacedDecimal(String s) {
        if (s.equals("."))
            return true;
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        if (sb.length() > 1) {
            if (sb.charAt(0) == '.' && !Character.isDigit(sb.charAt(1)))
                return true;
            if (sb.charAt(sb.length() - 1) == '.' &&
                    !Character.isDigit(sb.charAt(sb.length() - 2)))
                return true;
        }
        for (int i = 0; i < sb.length(); i++) {
            if (i > 0 && i < (sb.length() - 1)) {
                if (sb.charAt(i) == '.' && !Character.isDigit(sb.charAt(i - 1)) &&
                        !Character.isDigit(sb.charAt(i + 1)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Replaces symbols to turn raw input expression to an expression displayed to user
     */
    public static String toDisplayNotation(String s) {
        // A lone "e" is mapped first. The check on the second character below is then only reached
        // with at least two characters, since "e" is the only one-character string starting with
        // 'e'.
        s = s.equals("e") ? "℮" : s;
        // "tg" is replaced before "atg", so "atg" has already become "atan" and then "arctan".
        String result = s
                .replace("lg", "log")
                .replace("tg", "tan")
                .replace("asin", "arcsin")
                .replace("acos", "arccos")
                .replace("atan", "arctan")
                .replace("atg", "arctan");
        StringBuilder sb = new StringBuilder();
        sb.append(result);
        // Reads the last character, so the input must be non-empty.
        if (sb.charAt(sb.length() - 1) == 'e')
            sb.replace(sb.length() - 1, sb.length(), "℮");
        if (sb.length() > 0 && sb.charAt(0) == 'e' && sb.charAt(1) != 'x')
            sb.replace(0, 1, "℮");
        // An 'e' followed by 'x' is kept so "exp" stays intact; every other lowercase 'e' from
        // index 1 on becomes ℮. Uppercase E is untouched.
        for (int i = 0; i < sb.length(); i++) {
            if (i > 1 && sb.charAt(i - 1) == 'e' && sb.charAt(i) != 'x')
                sb.replace(i - 1, i, "℮");
        }
        // "E−" goes back to "E-", so an exponent sign stays in ASCII after the global minus
        // mapping.
        return sb.toString()
                .replace("-", "−")
                .replace("*", "×")
                .replace("/", "÷")
                .replace("E−", "E-");
    }

    /**
     * Counts carets in one bracket group; more than one selects the right-associative rewrite in
     * expandBracketPowers.
     */
    private static int countCaretOccurrences(String substring) {
        int count = 0;
        for(int i = 0; i < substring.length(); i++) {
            if(substring.charAt(i) == '^')
                count++;
        }
        return count;
    }

    private static Spanned toHtmlSpanned(String text) {
        Spanned result;
        // The two-argument fromHtml exists from Android N on; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(text);
        }
        return result;
    }

    private static String wrapInColorFont(String text) {
        StringBuilder sb = new StringBuilder();
        // Arithmetic operators get one color and everything else gets another; only parentheses
        // reach the second branch through highlightEditText.
        sb.append(isArithmeticOperator(text) ? "<font color='#F57F17'>" : "<font color='#2196F3'>");
        sb.append(text);
        sb.append("</font>");
        return sb.toString();
    }

    /**
     * returns index of start of first standardized(by display code) operand before a parenthesis
     * (both input edit text index and parsable string (substring of expression between start and end of input edit text
     * because such substrings can be calculated)
     */
    static int findOperandStart(String s, char decimalSeparator, char groupSeparator) {
        // Walks left from the end of a non-empty s to find where its last operand begins. A
        // trailing ')' is first matched back to a '(' that has no function letter, superscript or
        // √ before it and leaves a balanced tail. "5×(2+3)" returns 2.
        int i = s.length();
        if(s.charAt(s.length() - 1) == ')') {
            while (i != 0) {
                if (s.charAt(i - 1) == '(') {
                    if ((!ExpressionFormatter.isFunctionLetter(s.charAt(i - 2)) &&
                            !SuperscriptUtils.isSuperscript(String.valueOf(s.charAt(i - 2))) &&
                            s.charAt(i - 2) != '√') && compareParenCounts(s.substring(i - 2)) == 0) {
                        return i - 1;
                    }
                }
                // Reaching a function letter, root or superscript means the parentheses belong to
                // a function call, so the second scan takes over to include the name.
                if (ExpressionFormatter.isFunctionLetter(s.charAt(i - 1)) || s.charAt(i - 1) == '√' ||
                        SuperscriptUtils.isSuperscript(String.valueOf(s.charAt(i - 1)))) {
                    break;
                }
                i--;
                // Stops before index 1, where the check on i - 2 above would read outside the
                // string.
                if (i == 1) {
                    i = 0;
                    break;
                }
            }
        }
        while (i != 0) {
            // The first letter of a function name ends the scan: for "2+sin(3)" the scan stops at
            // the 's' and the result is 2.
            if(i > 2 && isFunctionLetter(s.charAt(i - 1)) && !isFunctionLetter(s.charAt(i - 2)))
                break;
            // Digits, separators, postfix symbols, 'E' and ASCII '-' stay part of the operand, so
            // a number like "1E-5" is taken whole. Any other character ends it only once the tail
            // to its right has balanced parentheses.
            if(!Character.isDigit(s.charAt(i - 1)) && !isFunctionLetter(s.charAt(i - 1)) &&
                    !SuperscriptUtils.isSuperscript(String.valueOf(s.charAt(i - 1))) && s.charAt(i - 1) != '√' &&
                    s.charAt(i - 1) != decimalSeparator && s.charAt(i - 1) != ')' && s.charAt(i - 1) != groupSeparator &&
                    s.charAt(i - 1) != '²' && s.charAt(i - 1) != '%' && s.charAt(i - 1) != '³' &&
                    s.charAt(i - 1) != '!' && s.charAt(i - 1) != 'E' && s.charAt(i - 1) != '-' &&
                    compareParenCounts(s.substring(i)) == 0) {
                break;
            }
            i--;
        }
        // If the scan stopped at a digit, an operator, '(' or '^', i is already the start.
        // Otherwise the character at i - 1 (such as a function's first letter) belongs to the
        // operand. "12+34" returns 3.
        return i == 0 || Character.isDigit(s.charAt(i - 1)) ||
                ExpressionFormatter.isArithmeticOperator(String.valueOf(s.charAt(i - 1))) || s.charAt(i - 1) == '(' ||
                s.charAt(i - 1) == '^' ? i : i - 1;
    }

    private static String expandRootPrefix(String s) {
        if (s.length() == 0)
            return "";

        // Matches a run of superscript characters directly before √ and rewrites it as a
        // parenthesized degree passed through SuperscriptUtils.toPlainText; insertSquareRootDegree
        // later skips these roots.
        Matcher matcher = Pattern.compile(SuperscriptUtils.SUPERSCRIPT_LIST + "+" + "√").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String substring = s.substring(matcher.start(), matcher.end());
            substring = substring.substring(0, substring.length() - 1);
            substring = "(" + substring + ")" + "√";
            substring = SuperscriptUtils.toPlainText(substring);
            try {
                matcher.appendReplacement(sb, substring);
            } catch (NumberFormatException nfe) {
                // A NumberFormatException during replacement is reported with the same code "0" as
                // other syntax errors.
                throw new RuntimeException("0");
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * returns {@code true} if expression violates syntax rules
     */
    private static boolean hasInvalidSyntax(String expression) {
        // Rejects forbidden neighbor pairs such as "×)", "^^" or "+%", misplaced decimals, an
        // infix symbol at the start and a dangling symbol at the end. The first and last
        // characters are read directly, so the expression must be non-empty.
        return expression.contains("×)") || expression.contains("(×") || expression.contains("÷)")
                || expression.contains("(÷") || expression.contains("^)") || expression.contains("(^")
                || expression.contains("×^") || expression.contains("−^") || expression.contains("÷^")
                || expression.contains("+^") || expression.contains("^×") || expression.contains("^÷")
                || expression.contains("^+") || expression.contains("^²")
                || expression.contains("÷²") || expression.contains("+³")
                || expression.contains("÷³") || expression.contains("×³")
                || expression.contains("−³") || expression.contains("(³")
                || expression.contains(")(") || expression.contains("()") || expression.contains("√)")
                || expression.contains("×²") || expression.contains("−²")
                || expression.contains("+²") || expression.contains("^³") || expression.contains("E³") ||
                expression.contains("E²") || expression.contains("E%") || expression.contains("E√") ||
                expression.contains("E!") || expression.contains("E÷") || expression.contains("E×") ||
                expression.contains("√%") || expression.contains("÷×") || expression.contains("×÷") ||
                expression.contains("^^") || expression.contains("×%") || expression.contains("÷%") ||
                expression.contains("×−%") || expression.contains("÷−%") || expression.contains("+%")
                || expression.contains("−%") || expression.contains("(%") || expression.contains("^%") ||
                expression.contains("−÷") || expression.contains("−×") || expression.contains("+÷") ||
                expression.contains("+×") || expression.contains("(!") || expression.contains("+!") ||
                expression.contains("−!") || expression.contains("×!") || expression.contains("÷!") ||
                expression.contains("^!") || expression.contains("(²") || expression.contains("√!") ||
                expression.contains("−)") || expression.contains("+)")
                || hasMisplacedDecimal(expression)
                || isInfixOperator(String.valueOf(expression.charAt(0)))
                || isDanglingOperator(expression.substring(expression.length() - 1));
    }
    public static boolean isArithmeticOperator(String c) {
        return c.equals("+") || c.equals("−") || c.equals("÷") || c.equals("×");
    }

    /**
     * Plain substring tests, so arcsin, arccos and arctan also count.
     */
    public static boolean containsTrigFunction(String expression) {
        return expression.contains("cos") || expression.contains("sin") || expression.contains("tan");
    }

    private static int compareParenCounts(String s) {
        int openCount = 0, closeCount = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '(')
                openCount++;
            else if (s.charAt(i) == ')')
                closeCount++;
        }
        // Integer.compare yields -1, 0 or 1 here; callers test for exactly -1 to detect surplus
        // ')'.
        return Integer.compare(openCount, closeCount);
    }

    /**
     * Letters that occur in the function names; findOperandStart uses them to keep a function name
     * with its argument.
     */
    static boolean isFunctionLetter(char s) {
        return s == 'n' || s == 's' || s == 'c' || s == 'e' || s == 'o' || s == 'a' ||
                s == 'r' || s == 't' || s == 'g' || s == 'l' || s == 'd' || s == 'u' ||
                s == 'i' || s == 'x'  || s == 'p';
    }

    static boolean isSingleLetterFunction(String s) {
        return s.equals("n") || s.equals("s") || s.equals("c") || s.equals("e") || s.equals("o") ||
                s.equals("a") || s.equals("r") || s.equals("t") || s.equals("g") || s.equals("l") ||
                s.equals("d") || s.equals("u") || s.equals("i") || s.equals("x") || s.equals("p");
    }

    /**
     * Same letter set as isSingleLetterFunction, plus the root sign.
     */
    static boolean isFunctionOrRoot(String s) {
        return s.equals("n") || s.equals("s") || s.equals("c") || s.equals("e") || s.equals("o") ||
                s.equals("a") || s.equals("r") || s.equals("t") || s.equals("g") || s.equals("l") ||
                s.equals("d") || s.equals("u") || s.equals("i") || s.equals("x") || s.equals("p") ||
                s.equals("√");
    }

    /***
     * Returns {@code true} if expression has more close parentheses than open ones
     */
    static boolean hasExtraCloseParen(String expression) {
        // True under the same condition in which compareParenCounts returns -1.
        int openCount = 0;
        int closeCount = 0;
        for(int i = 0; i < expression.length(); i++) {
            if(expression.charAt(i) == '(')
                openCount++;
            else if(expression.charAt(i) == ')')
                closeCount++;
        }
        return openCount < closeCount;
    }

    /**
     * Display operators that end a power base in bracketPowerBases.
     */
    private static boolean isOperatorChar(char s) {
        return s == '+' || s == '−' || s == '×' || s == '÷';
    }

    /**
     * Values after which a digit or '.' gets × in insertImplicitMultiplication, e.g. "(1)5"
     * becomes "(1)×5".
     */
    private static boolean isPostfixOperand(char c) {
        return c == ')' || c == '²'  || c == '³' || c == '!' || c == 'π' || c == '℮' || c == '%';
    }

    static boolean isSuffixOperator(String s) {
        return  s.equals("²") || s.equals("!") ||
                s.equals("+") || s.equals("×") ||
                s.equals("÷") || s.equals("³") ||
                s.equals("%") || s.equals("^") || s.equals("E");
    }

    private static boolean isOpenParen(char c) {
        return c == '(';
    }
}
