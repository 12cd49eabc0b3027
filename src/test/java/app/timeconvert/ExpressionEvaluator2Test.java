/*
 * Unit tests for the static helpers of ExpressionEvaluator2, which classify a time-calculator
 * display string and rewrite it for ExpressionEvaluator. Display strings use the minus U+2212, ×
 * and ÷, and the units d, h, m, s and ms. applyTimeLogic turns each unit into a j factor and joins
 * the parts of a duration with ':' or '+', depending on the time-logic setting. The local evaluate
 * helper chains applyTimeLogic, isTimeExpression and ExpressionEvaluator.evaluate, which is how a
 * display string becomes formatted text. The cases cover which keys the helpers allow, when an
 * expression counts as incomplete, how grouping changes a product, and how spacing is normalized.
 */
package app.timeconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ui.NumberFormatter;

import org.junit.Test;

import java.math.BigDecimal;

public class ExpressionEvaluator2Test {

    // num_format 1: '.' separator, no grouping
    private static final NumberFormatter FORMATTER = new NumberFormatter(1, 0);

    /**
     * isTimeExpression is applied to the raw display, not to the rewritten string, and it decides
     * whether the result is formatted as a duration.
     */
    private static String evaluate(String display, int timeLogic) {
        return ExpressionEvaluator.evaluate(ExpressionEvaluator2.applyTimeLogic(display, timeLogic),
                ExpressionEvaluator2.isTimeExpression(display), FORMATTER, true);
    }

    @Test
    public void unitsAreAcceptedOnlyOnceAndOnlyOnAPlainTerm() {
        // Only whole unit tokens count; the letter "x" is not the multiplication sign here.
        for (String unit : new String[] {"d", "h", "m", "s", "ms"}) assertTrue(unit, ExpressionEvaluator2.isTimeUnit(unit));
        for (String other : new String[] {"5", ".", "%", " ", "+", "x"}) assertFalse(other, ExpressionEvaluator2.isTimeUnit(other));
        // containsTimeUnit is true when a unit appears anywhere in the string, not only at its
        // end.
        assertFalse(ExpressionEvaluator2.containsTimeUnit("12×3"));
        assertTrue(ExpressionEvaluator2.containsTimeUnit("1h 3"));

        // A term that already has a unit takes no other: "30m" + "s", or "1h×3" + "m" (time × time).
        assertTrue(ExpressionEvaluator2.lastTermHasUnit("1h 30m"));
        // A factor joins the term of the duration before it, so "1h×3" already carries a unit and
        // takes no second one.
        assertTrue(ExpressionEvaluator2.lastTermHasUnit("1h×3"));
        assertTrue(ExpressionEvaluator2.lastTermHasUnit("1h 30m÷2"));
        // A number after a unit or after + − is a new term, with or without the space.
        assertFalse(ExpressionEvaluator2.lastTermHasUnit("1h 30"));
        assertFalse(ExpressionEvaluator2.lastTermHasUnit("1h30"));
        assertFalse(ExpressionEvaluator2.lastTermHasUnit("1h×3+2"));
        assertFalse(ExpressionEvaluator2.lastTermHasUnit("1h\u22122"));

        // Units that cancel or invert make no duration, so no further unit is accepted.
        assertTrue(ExpressionEvaluator2.isTimeExpression("1h 30"));
        assertTrue(ExpressionEvaluator2.isTimeExpression("2×1h+5"));
        assertTrue(ExpressionEvaluator2.isTimeExpression("\u22121d 3h"));
        assertFalse(ExpressionEvaluator2.isTimeExpression("5×2"));
        // "3÷1h+2" contains a unit, yet it is not a time expression, because a number divided by a
        // duration is no duration.
        assertFalse(ExpressionEvaluator2.isTimeExpression("3÷1h+2"));
    }

    @Test
    public void operatorsAndPreviewGuards() {
        // Only the single characters U+2212, ×, ÷ and + count as operators; ASCII '-' and the
        // two-character "1+" do not.
        for (String op : new String[] {"+", "\u2212", "×", "÷"}) assertTrue(op, ExpressionEvaluator2.isOperator(op));
        for (String other : new String[] {"-", "%", "h", "5", " ", "1+"}) assertFalse(other, ExpressionEvaluator2.isOperator(other));
        assertTrue(ExpressionEvaluator2.hasPercent("1h+10%"));
        assertFalse(ExpressionEvaluator2.hasPercent("1h+10"));

        // A bare number in a duration needs its unit before an operator; a factor does not.
        assertTrue(ExpressionEvaluator2.endsWithPlainNumber("1h 30"));
        // After +, "3×4" starts a new term with no unit, so the string ends in a plain number.
        assertTrue(ExpressionEvaluator2.endsWithPlainNumber("1h+3×4"));
        // A comma decimal still counts as a plain number.
        assertTrue(ExpressionEvaluator2.endsWithPlainNumber("1h 1,5"));
        assertFalse(ExpressionEvaluator2.endsWithPlainNumber("1h×3"));
        // A trailing percent, like a trailing unit, does not leave a bare number.
        assertFalse(ExpressionEvaluator2.endsWithPlainNumber("1h"));
        assertFalse(ExpressionEvaluator2.endsWithPlainNumber("1h+10%"));

        // Incomplete covers the empty string, a trailing operator, a bare number after a duration
        // and a trailing space.
        for (String t : new String[] {"", "5+", "1h×", "1h 30", "1h+30 "}) assertTrue(t, ExpressionEvaluator2.isIncomplete(t));
        for (String t : new String[] {"5", "2×3", "1h 30m", "1h×3", "1h+10%"}) assertFalse(t, ExpressionEvaluator2.isIncomplete(t));
    }

    @Test
    public void timeLogicSelectsHowADurationGroups() {
        // Logic 1 joins the parts of a duration with ':', so ×2 applies to all of 1h 30m and gives
        // 3h. Logic 0 joins them with '+', so only the 30m is doubled: 1h + 60m = 2h.
        assertEquals("1j3600000:30j60000*2", ExpressionEvaluator2.applyTimeLogic("1h 30m×2", 1));
        assertEquals("1j3600000+30j60000*2", ExpressionEvaluator2.applyTimeLogic("1h 30m×2", 0));
        assertEquals("3h", evaluate("1h 30m×2", 1));
        assertEquals("2h", evaluate("1h 30m×2", 0));
        // With the factor first, logic 1 gives 2 × (1h 30m) = 3h, while logic 0 gives 2 × 1h + 30m
        // = 2h 30m.
        assertEquals("3h", evaluate("2×1h 30m", 1));
        assertEquals("2h 30m", evaluate("2×1h 30m", 0));

        for (int logic = 0; logic < 2; logic++) {
            // Space grouping strips the spaces between terms; the result is the same.
            assertEquals("1h 30m", evaluate("1h30m", logic));
            // 10% of 1h is 6m, added to the duration.
            assertEquals("1h 6m", evaluate("1h+10%", logic));
            // 1.5h splits into 1h 30m, and .5s becomes 500ms.
            assertEquals("1h 30m 500ms", evaluate("1.5h .5s", logic));
            assertEquals("6", evaluate("2×3", logic));
            // A duration divided by a duration cancels to a plain number: 60m / 30m = 2.
            assertEquals("2", evaluate("1h÷30m", logic));
            // Durations evaluate to milliseconds: 86,400,000 + 7,200,000 + 180,000 + 4,000 + 5 =
            // 93,784,005.
            assertEquals(new BigDecimal(93784005), ExpressionEvaluator.evaluateToDecimal(
                    ExpressionEvaluator2.normalize("1d 2h 3m 4s 5ms", logic)).stripTrailingZeros());
            // A minus takes the whole duration, so a negative result typed back reads as itself.
            assertEquals("-1d -3h", evaluate("\u22121d 3h", logic));
        }
    }

    @Test
    public void normalizedExpressionRestoresTheTermSpaces() {
        // normalizeExpression puts exactly one space between a unit and the number after it, and
        // collapses doubled spaces; "5ms3" becomes "5ms 3".
        assertEquals("1h 30m×2", ExpressionEvaluator2.normalizeExpression("1h30m×2"));
        assertEquals("1h 30m 5s", ExpressionEvaluator2.normalizeExpression("1h  30m 5s"));
        assertEquals("5ms 3", ExpressionEvaluator2.normalizeExpression("5ms3"));
        // A normalized string goes through the evaluator unchanged: under logic 1, 1h 30m × 2 =
        // 3h.
        assertEquals("3h", evaluate(ExpressionEvaluator2.normalizeExpression("1h30m×2"), 1));
    }
}
