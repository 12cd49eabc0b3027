/*
 * Checks ExpressionEvaluator.evaluate on the percent calculator's coded text. Results are compared
 * as plain decimal strings rounded to ten places. Failures are compared by the thrown exception's
 * message, which serves as a numeric error code.
 */
package app.compound;

import static org.junit.Assert.assertEquals;

import java.math.RoundingMode;

import org.junit.Test;

// The percent calculator's text: "$" a leading minus, d = ÷−, p = ×−, z = "of", y = "%of",
// Z/Y the same with a negative second number, ">" change from, "<" less than, S/A = E−/E+.
public class CompoundEvaluatorTest {

    /**
     * Rounding to ten places before stripping zeros lets an inexact quotient, such as the one
     * behind 1/3*3, print as 1. toPlainString keeps 1000 from showing as 1E+3.
     */
    private static String calc(String text) {
        return ExpressionEvaluator.evaluate(text).setScale(10, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString();
    }

    /**
     * The prefix makes a case that throws nothing fail, with the computed value shown in the
     * assertion message.
     */
    private static String code(String text) {
        try {
            return "no error: " + calc(text);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void arithmeticAndPercentOfTheLeftNumber() {
        assertEquals("14", calc("2+3*4"));
        assertEquals("20", calc("(2+3)*4"));
        assertEquals("3", calc("8-3-2"));
        assertEquals("2.5", calc("10/4"));
        assertEquals("1", calc("1/3*3"));
        assertEquals("-3", calc("$-5+2"));
        assertEquals("-3", calc("6d2"));
        assertEquals("-6", calc("3p2"));
        // After + and -, a percent is taken of the left number: 200 + 20 = 220 and 200 − 20 = 180.
        // With * and /, it is just 0.1, so 200·0.1 = 20 and 200/0.1 = 2000.
        assertEquals("220", calc("200+10%"));
        assertEquals("180", calc("200-10%"));
        assertEquals("20", calc("200*10%"));
        assertEquals("2000", calc("200/10%"));
        assertEquals("0.5", calc("50%"));
        assertEquals("-0.1", calc("$-10%"));
        assertEquals("-0.1", calc("-10%"));
        assertEquals("4.9", calc("$-10%+5"));
        // 1S3 is 1E-3, so 1S3+1 = 1.001, and 1A3 is 1E+3.
        assertEquals("1.001", calc("1S3+1"));
        assertEquals("1000", calc("1A3"));
    }

    @Test
    public void percentRelations() {
        // (150 − 100)/100 gives a 50 percent change, and (100 − 80)/100 gives 20 percent less.
        assertEquals("50", calc("150>100"));
        assertEquals("20", calc("80<100"));
        // 25 is 12.5 percent of 200, while 50 percent of 200 is 100. The capital letters flip the
        // sign, and a zero first number gives 0.
        assertEquals("12.5", calc("25z200"));
        assertEquals("-12.5", calc("25Z200"));
        assertEquals("0", calc("0z200"));
        assertEquals("100", calc("50y200"));
        assertEquals("-100", calc("50Y200"));
        assertEquals("0", calc("0y200"));
    }

    @Test
    public void errorCodes() {
        // Empty text yields code 0, and any division by zero, including by 0%, yields code 1.
        assertEquals("0", code(""));
        assertEquals("1", code("1/0"));
        assertEquals("1", code("1d0"));
        assertEquals("1", code("200/0%"));
        // 2 shows "Infinity", 3 "-Infinity"
        assertEquals("2", code("5>0"));
        assertEquals("3", code("5<0"));
        assertEquals("2", code("25z0"));
        assertEquals("2", code("1A400"));
    }
}
