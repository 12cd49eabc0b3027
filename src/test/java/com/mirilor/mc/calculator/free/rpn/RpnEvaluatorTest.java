/*
 * Checks the calculator's evaluation from start to finish: each display string goes through
 * ExpressionFormatter.prepareForEvaluation and then ExpressionEvaluator.evaluate, and the result
 * is compared as text. The powMode and percentMode arguments choose how chained powers and
 * percentages are read, and the boolean picks radians over degrees for the trigonometric cases.
 * Failures are compared only by exception message, because code() turns any RuntimeException into
 * its message.
 */
package com.mirilor.mc.calculator.free.rpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.RoundingMode;

import org.junit.Test;

// Display text as the keys type it ("−" is U+2212), through prepareForEvaluation into the evaluator.
public class RpnEvaluatorTest {

    private static String calc(String display, int powMode, int percentMode, boolean radians) {
        // The result is rounded HALF_UP to 10 decimal places, so 10÷3 reads 3.3333333333.
        // stripTrailingZeros alone would print 2000 as 2E+3, which is why toPlainString follows
        // it.
        return ExpressionEvaluator.evaluate(ExpressionFormatter.prepareForEvaluation(display, powMode, percentMode), radians)
                .setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String calc(String display) {
        return calc(display, 0, 0, false);
    }

    private static String code(String display, boolean radians) {
        try {
            // The prefix keeps a successful result apart from an error message that also looks
            // like a number, as with tan(90) in radians.
            return "no error: " + calc(display, 0, 0, radians);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void precedenceSignsAndCompletion() {
        assertEquals("14", calc("2+3×4"));
        assertEquals("20", calc("(2+3)×4"));
        assertEquals("3", calc("8−3−2"));
        assertEquals("3.3333333333", calc("10÷3"));
        // Unary minus binds looser than ^, so −2^2 is −(2²) = −4. Yet 2^−3 takes the sign into the
        // exponent and gives 1/8 = 0.125.
        assertEquals("-4", calc("−2^2"));
        assertEquals("0.125", calc("2^−3"));
        assertEquals("-3", calc("6÷−2"));
        assertEquals("-6", calc("3×−2"));
        assertEquals("-3", calc("−5+2"));
        // implicit ×, missing brackets closed, trailing operator dropped
        assertEquals("6", calc("2(3)"));
        assertEquals("6", calc("2√9"));
        assertEquals("6.2831853072", calc("2π"));
        assertEquals("14", calc("2×(3+4"));
        assertEquals("5", calc("5+"));
        // "sel_pow": 0 is (a^b)^c, 1 is a^(b^c)
        assertEquals("64", calc("2^3^2", 0, 0, false));
        // Right nesting works out 3^2 = 9 first and then 2^9 = 512, against (2^3)^2 = 64 in the
        // line above.
        assertEquals("512", calc("2^3^2", 1, 0, false));
        assertEquals("1024", calc("2×(1+1)^3^2", 1, 0, false));
    }

    @Test
    public void functionsRootsAndExponents() {
        assertEquals("0.5", calc("sin(30)"));
        assertEquals("0.5", calc("cos(60)"));
        assertEquals("1", calc("tan(45)"));
        assertEquals("0", calc("sin(180)"));
        assertEquals("90", calc("arcsin(1)"));
        assertEquals("180", calc("arccos(−1)"));
        assertEquals("45", calc("arctan(1)"));
        // In radians mode 30 is read as radians, so sin gives about −0.988 rather than 0.5.
        assertEquals("-0.9880316241", calc("sin(30)", 0, 0, true));
        assertEquals("1.5707963268", calc("arcsin(1)", 0, 0, true));
        assertEquals("3", calc("log(1000)"));
        assertEquals("1", calc("ln(℮)"));
        assertEquals("1", calc("exp(0)"));
        assertEquals("3", calc("round(2.5)"));
        assertEquals("-3", calc("round(−2.6)"));
        assertEquals("4", calc("2²"));
        assertEquals("8", calc("2³"));
        assertEquals("3", calc("√9"));
        assertEquals("2", calc("\u2073√(8)"));
        assertEquals("0.5", calc("\u207b\u2072√(4)"));
        assertEquals("-3", calc("\u2073√(−27)"));
        assertEquals("120", calc("5!"));
        assertEquals("1", calc("0!"));
        assertEquals("2432902008176640000", calc("20!"));
        assertEquals("1.00001", calc("1E-5+1"));
        assertEquals("2000", calc("2E+3"));
    }

    @Test
    public void percentOfTheNumberOrOfTheWholeOperand() {
        // A percent after + or − is taken of the left operand: 200 + 10% of 200 = 220. After × or
        // ÷ it is just 0.1, so 200×0.1 = 20.
        assertEquals("220", calc("200+10%"));
        assertEquals("180", calc("200−10%"));
        assertEquals("20", calc("200×10%"));
        assertEquals("2000", calc("200÷10%"));
        assertEquals("0.5", calc("50%"));
        assertEquals("5.1", calc("10%+5"));
        assertEquals("-0.1", calc("−10%"));
        // Each percent applies to the running total: 100 + 10 = 110, then 110 + 11 = 121.
        assertEquals("121", calc("100+10%+10%"));
        // "sel_perc" 0 takes 10% of 2 first; 1 takes 10% off 100, then doubles
        assertEquals("99.8", calc("100−10%×2", 0, 0, false));
        assertEquals("180", calc("100−10%×2", 0, 1, false));
    }

    @Test
    public void errorCodes() {
        // prepareForEvaluation does not remove an unmatched closing bracket, so this fails with
        // message 2, unlike an unclosed bracket, which it completes.
        assertEquals("2", code("2+3)", false));
        // in the evaluator's own syntax, where prepareForEvaluation has not closed the bracket
        assertEquals("0", assertThrows(RuntimeException.class, () -> ExpressionEvaluator.evaluate("2*(3+4", false)).getMessage());
        assertEquals("0", code("×5", false));
        assertEquals("0", code("()", false));
        assertEquals("1", code("1÷0", false));
        assertEquals("3", code("2.5!", false));
        assertEquals("3", code("(−1)!", false));
        assertEquals("90", code("√(−4)", false));
        assertEquals("90", code("ln(−1)", false));
        assertEquals("90", code("arcsin(2)", false));
        assertEquals("90", code("tan(90)", false));
        // The same input succeeds in radians, because 90 radians is not a pole of tan.
        assertEquals("no error: -1.9952004122", code("tan(90)", true));
        // 9E307×10 and 171! share message 100, while the negated product and log(0) share message
        // 101.
        assertEquals("100", code("9E307×10", false));
        assertEquals("101", code("−9E307×10", false));
        assertEquals("101", code("log(0)", false));
        assertEquals("100", code("171!", false));
    }

    @Test
    public void rightNestedPowerOfABracketAtTheStart() {
        // a^(b^c) with the base in brackets at index 0, as with any other base
        assertEquals("512", calc("(1+1)^3^2", 1, 0, false));
        // The trailing +1 stays outside the nested power: 512 + 1 = 513.
        assertEquals("513", calc("(1+1)^3^2+1", 1, 0, false));
    }
}
