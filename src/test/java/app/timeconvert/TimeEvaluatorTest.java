/*
 * Tests ExpressionEvaluator through its two entry points. evaluate returns display text, or for a
 * duration a day, hour, minute, second and millisecond breakdown; evaluateToDecimal returns the
 * raw BigDecimal. The number helper sends every number case through both and requires them to
 * agree once formatted. The error helper turns a thrown RuntimeException into its message, so
 * error codes compare as strings. All cases share one formatter with no grouping.
 */
package app.timeconvert;

import static org.junit.Assert.assertEquals;

import app.ui.NumberFormatter;

import java.math.BigDecimal;
import java.util.function.Supplier;

import org.junit.Test;

// The evaluator's own syntax (j = × of a unit, ":" = + within a duration); display text is in ExpressionEvaluator2Test.
public class TimeEvaluatorTest {

    /**
     * Type 1 with places 0 gives ungrouped text with automatic decimals, so expectations such as
     * 3.5 need no separators.
     */
    private static final NumberFormatter FORMATTER = new NumberFormatter(1, 0);

    private static String number(String exp) {
        // The expression is the assertion message, so a failing case names itself.
        String shown = ExpressionEvaluator.evaluate(exp, false, FORMATTER, false);
        // evaluateToDecimal is the same evaluation, unformatted
        assertEquals(exp, shown, FORMATTER.formatNumber(ExpressionEvaluator.evaluateToDecimal(exp)));
        return shown;
    }

    /**
     * The input is a millisecond count; negative lets a below-zero result through instead of
     * raising the "negative" code.
     */
    private static String duration(String millis, boolean negative) {
        return ExpressionEvaluator.evaluate(millis, true, FORMATTER, negative);
    }

    private static String code(String exp, boolean duration) {
        return error(() -> ExpressionEvaluator.evaluate(exp, duration, FORMATTER, false));
    }

    /**
     * On success it returns "no error: " plus the value, so a case expecting a code fails with
     * what it got instead of passing.
     */
    private static String error(Supplier<Object> run) {
        try {
            return "no error: " + run.get();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void arithmeticUnitsAndPercent() {
        assertEquals("14", number("2+3*4"));
        assertEquals("3", number("8-3-2"));
        assertEquals("20", number("(2+3)*4"));
        assertEquals("3.5", number("7/2"));
        assertEquals("-3", number("-5+2"));
        assertEquals("-6", number("2*-3"));
        assertEquals("-6", number("2*(-3)"));
        // j binds before ":", and ":" before * / + -
        assertEquals("24", number("2*3j4"));
        assertEquals("14", number("2+3j4"));
        // 1:2*3 is (1+2)*3 = 9, and 1j2:3j4 below is 2+12 = 14.
        assertEquals("9", number("1:2*3"));
        assertEquals("14", number("1j2:3j4"));
        // After + or - the percent is taken of the left operand, 50+10% = 50+5; after * or / it is
        // only the fraction, 50/10% = 50/0.1 = 500.
        assertEquals("55", number("50+10%"));
        assertEquals("45", number("50-10%"));
        assertEquals("5", number("50*10%"));
        assertEquals("500", number("50/10%"));
        assertEquals("0.1", number("10%"));
        // compareTo ignores scale, so the sum must equal 0.3 exactly at whatever scale it carries.
        assertEquals(0, new BigDecimal("0.3").compareTo(ExpressionEvaluator.evaluateToDecimal("0.1+0.2")));
    }

    @Test
    public void durationsSkipZeroPartsAndAreNegativeOnlyWhenAllowed() {
        // 90061001 = 86400000 (1d) + 3600000 (1h) + 60000 (1m) + 1000 (1s) + 1 (1ms).
        assertEquals("1d 1h 1m 1s 1ms", duration("90061001", false));
        // 3601000 is 1h and 1s; the zero minute part is left out.
        assertEquals("1h 1s", duration("3601000", false));
        // Days are the largest unit, so 400 days stay 400d.
        assertEquals("400d", duration("86400000*400", false));
        // Fractional milliseconds are dropped, not rounded: 1500.9 gives 500ms.
        assertEquals("1s 500ms", duration("1500.9", false));
        assertEquals("0", duration("0", false));
        assertEquals("-1s", duration("-1000", true));
        // Each part of a negative duration carries its own minus sign.
        assertEquals("-1d -1h -1m -1s -1ms", duration("-90061001", true));
        assertEquals("negative", code("-1000", true));
    }

    @Test
    public void errorCodes() {
        // Code 0 covers empty input and unbalanced parentheses in either mode.
        assertEquals("0", code("", false));
        assertEquals("0", code("2+3)", true));
        assertEquals("0", code("2*(3+4", false));
        // Division by zero gives 1, also when the divisor is a zero percent.
        assertEquals("1", code("1/0", false));
        assertEquals("1", code("50/0%", true));
        // 100 marks a result too large in the positive direction and 101 in the negative one; a
        // literal such as 1E400 also gives 100.
        assertEquals("100", code("1E308*10", false));
        assertEquals("101", code("0-1E308-1E308", false));
        assertEquals("100", code("1E400", false));
        // a unit letter left unconverted
        assertEquals("Error", code("1h", true));
        // evaluateToDecimal raises the same codes as evaluate.
        assertEquals("1", error(() -> ExpressionEvaluator.evaluateToDecimal("1/0")));
        assertEquals("0", error(() -> ExpressionEvaluator.evaluateToDecimal("2+3)")));
    }
}
