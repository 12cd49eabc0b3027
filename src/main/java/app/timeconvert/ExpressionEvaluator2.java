/*
 * Checks and converts the time calculator's display text. The predicates scan the text one
 * character at a time. They split it into terms at + and −, and wherever a number follows a unit
 * letter. isTimeExpression and isIncomplete build on lastTermHasUnit and endsWithPlainNumber to
 * tell whether the input is a duration and whether it can be evaluated yet. applyTimeLogic,
 * reached directly or through normalize, rewrites the text for ExpressionEvaluator, while
 * normalizeExpression restores the spacing for showing it. All methods are static and keep no
 * state.
 */
package app.timeconvert;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.mirilor.mc.calculator.free.general.InputEdit;

/**
 * Input rules and text conversion of the time calculator. Display text uses the key labels
 * + − × ÷, unit letters d h m s (and "ms" from results) right after a number, a space between the
 * terms of one duration ("1h 30m") and the user's decimal separator. applyTimeLogic turns it into
 * ExpressionEvaluator syntax, in milliseconds.
 */
class ExpressionEvaluator2 {

    /**
     * Unit letters in the same order as UNIT_MILLIS, so the index of a letter here picks its
     * length in milliseconds: index 1, "h", gives 3600000.
     */
    private static final String UNITS = "dhms";
    private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L};

    /**
     * Colours the operators and unit letters of the field. It leaves the soft keyboard alone (the
     * fields take no IME input): it runs where the other calculators colour their input. Only spans are set, so the text stays the same and no TextWatcher fires.
     */
    static void highlightOperators(InputEdit view) {
        Editable text = view.getText();
        // Old colour spans are removed first; otherwise every call would stack another span on the
        // same characters.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            // Each character is tested alone, so the m and s of "ms" are coloured one by one, as
            // two single-letter units.
            if (isOperator(ch) || isTimeUnit(ch)) {
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#F57F17")), i, i + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Only the display signs count; the ASCII '-', '*' and '/' of converted text are not operators
     * here.
     */
    static boolean isOperator(String s) {
        return s.equals("+") || s.equals("\u2212") || s.equals("\u00d7") || s.equals("\u00f7");
    }

    /**
     * Takes whole tokens: "ms" or exactly one unit letter; a longer string such as "hm" is false.
     */
    static boolean isTimeUnit(String s) {
        return s.equals("ms") || (s.length() == 1 && UNITS.contains(s));
    }

    static boolean containsTimeUnit(String text) {
        // Any d, h, m or s anywhere counts, so "5ms" and "2×1h" are both true.
        for (char c : text.toCharArray()) {
            if (isUnit(c)) return true;
        }
        return false;
    }

    /**
     * A term is a number with its unit plus the factors it is multiplied or divided by. Terms end
     * at + and −, and where a number follows a unit ("1h 30m", or "1h30m" once space grouping took
     * the space). True when the last term already has a unit, so another one would give a unit
     * twice or time × time: "1h 30m" and "1h×3" are true, "1h 30" and "1h+3" false.
     */
    static boolean lastTermHasUnit(String text) {
        boolean unit = false;
        char previous = ' ';
        for (char c : text.toCharArray()) {
            // Trace "1h 30": h sets unit, and the space leaves previous at h, so 3 is a number
            // after a unit and clears it again; the result is false.
            if (isPlusMinus(c) || (isNumber(c) && isUnit(previous))) unit = false;
            else if (isUnit(c)) unit = true;
            // Spaces never become previous, so "1h 30" and "1h30" split into terms the same way.
            if (c != ' ') previous = c;
        }
        return unit;
    }

    /**
     * True when the value is a duration: some term (as in lastTermHasUnit) has exactly one more
     * unit multiplied in than divided out. "1h 30m", "1h×3" and "2×1h+5" are durations, "5×2" and
     * "3÷1h" are not.
     */
    static boolean isTimeExpression(String text) {
        // degree counts units multiplied in minus units divided out; in "3÷1h" the ÷ sets divide,
        // so h gives −1 and the result is false.
        int degree = 0;
        boolean divide = false;
        char previous = ' ';
        for (char c : text.toCharArray()) {
            if (isPlusMinus(c) || (isNumber(c) && isUnit(previous))) {
                // A finished term of degree 1 already proves a duration, so the scan stops there;
                // any other degree is dropped with its term.
                if (degree == 1) return true;
                degree = 0;
                divide = false;
            } else if (c == '\u00d7') divide = false;
            else if (c == '\u00f7') divide = true;
            // The "s" of "ms" belongs to the same unit.
            else if (isUnit(c) && !isUnit(previous)) degree += divide ? -1 : 1;
            if (c != ' ') previous = c;
        }
        return degree == 1;
    }

    static boolean hasPercent(String text) {
        return text.contains("%");
    }

    /**
     * True when the text ends in a number whose term has no unit, as in "1h 30" or "1h+3×4";
     * false for "1h", "1h×3" (a factor of a duration) and "10%".
     */
    static boolean endsWithPlainNumber(String text) {
        return text.length() > 0 && isNumber(text.charAt(text.length() - 1)) && !lastTermHasUnit(text);
    }

    /**
     * True when the text cannot be evaluated yet: empty, ending in an operator, or a duration
     * ending in a number still without its unit.
     */
    static boolean isIncomplete(String text) {
        // Trimmed so a trailing space cannot hide a final operator. "1h+3" is incomplete, since it
        // is a duration whose last term is a bare 3; "5+3" is no duration and counts as complete.
        String t = text.trim();
        return t.length() == 0 || isOperator(t.substring(t.length() - 1))
                || (isTimeExpression(t) && endsWithPlainNumber(t));
    }

    /**
     * Turns display text without grouping into ExpressionEvaluator syntax: − × ÷ become - * /, each
     * "N<unit>" becomes "NjF" with F the milliseconds of the unit, and the terms of one duration are
     * joined so that they add. timeLogic is the "time_logic" setting (R.array.time_logic): 1 joins
     * them with ":", which the evaluator adds before × and ÷, so "1h 30m × 2" is 3h; 0 joins them
     * with "+", so × and ÷ take only the nearest term and "1h 30m × 2" is 2h; after a minus they are
     * joined with "-", so "2h − 1h 30m" is 30m and a negative result reads back as itself.
     */
    static String applyTimeLogic(String text, int timeLogic) {
        // Example "1h 30m": logic 1 gives "1j3600000:30j60000", logic 0 gives
        // "1j3600000+30j60000".
        String joiner = timeLogic == 1 ? ":" : "+";
        // The display operators are mapped first, so the minus tracking below only has to look for
        // a plain '-'.
        text = text.replace('\u2212', '-').replace('\u00d7', '*').replace('\u00f7', '/');
        StringBuilder out = new StringBuilder();
        boolean afterUnit = false;
        boolean minus = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Only digits and '.' make up a number here.
            if (Character.isDigit(c) || c == '.') {
                // A number right after a number with a unit is the next term of the same duration,
                // so the joiner goes before it. Trace "2h − 1h 30m" with logic 0: the − sets
                // minus, so 30m is joined with "-", giving "2j3600000-1j3600000-30j60000".
                if (afterUnit) out.append(minus && timeLogic != 1 ? "-" : joiner);
                int start = i;
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
                out.append(text, start, i);
                // Set here and cleared again below when no unit letter follows, so a bare number
                // is never joined to the number after it.
                afterUnit = true;
                // "ms" is tested before the single letters; otherwise "5ms" would read as 5
                // minutes followed by a stray s.
                if (text.startsWith("ms", i)) {
                    out.append("j1");
                    i += 2;
                } else if (i < text.length() && isUnit(text.charAt(i))) {
                    out.append('j').append(UNIT_MILLIS[UNITS.indexOf(text.charAt(i))]);
                    i++;
                } else afterUnit = false;
            } else {
                // Spaces are dropped and keep a duration's terms together; anything else ends it.
                if (c != ' ') {
                    out.append(c);
                    afterUnit = false;
                    // minus survives × and ÷ and is changed only by the next + or −.
                    if (c == '+' || c == '-') minus = c == '-';
                }
                i++;
            }
        }
        return out.toString();
    }

    /**
     * The converter's duration text, e.g. "1d 2h 3m 4s 5ms", in ExpressionEvaluator syntax.
     */
    static String normalize(String text, int timeLogic) {
        return applyTimeLogic(text, timeLogic);
    }

    /**
     * The expression as the result line and the history show it: exactly one space between the
     * terms of a duration, which space grouping may have removed.
     */
    static String normalizeExpression(String text) {
        // A unit letter followed by any number of spaces and then a digit, '.' or ',' gets exactly
        // one space: "1h30m" and "1h   30m" both become "1h 30m". The m of "5ms" stays as it is,
        // because s follows it.
        return text.replaceAll("([dhms]) *(?=[0-9.,])", "$1 ");
    }

    private static boolean isUnit(char c) {
        return UNITS.indexOf(c) >= 0;
    }

    private static boolean isNumber(char c) {
        return Character.isDigit(c) || c == '.' || c == ',';
    }

    private static boolean isPlusMinus(char c) {
        return c == '+' || c == '\u2212' || c == '-';
    }
}
