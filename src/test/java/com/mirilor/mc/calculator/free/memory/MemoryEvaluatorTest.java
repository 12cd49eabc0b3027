/*
 * Unit tests of ExpressionEvaluator fed by ExpressionUtils.toEvalSyntax. Results are rounded to
 * ten decimals HALF_UP and stripped of trailing zeros before comparison. Failures are checked by
 * the exception message the evaluator throws. The cases fix the rules: binary operators share one
 * level and run left to right, unary minus binds looser than ², and percent depends on the
 * operator before it.
 */
package com.mirilor.mc.calculator.free.memory;

import static org.junit.Assert.assertEquals;

import java.math.RoundingMode;

import org.junit.Test;

// Display text ("−" is U+2212) through toEvalSyntax into the evaluator, as the memory calculator does.
public class MemoryEvaluatorTest {

    private static String calc(String display, boolean radians) {
        // Rounding to scale 10 and stripping zeros turns e into "2.7182818285" and an exact 20
        // into "20".
        return ExpressionEvaluator.evaluate(ExpressionUtils.toEvalSyntax(display), radians)
                .setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String calc(String display) {
        return calc(display, false);
    }

    private static String code(String display) {
        try {
            // The prefix makes an input that does not throw fail visibly against its expected
            // message.
            return "no error: " + calc(display);
        } catch (RuntimeException e) {
            // The message itself is what the evaluator reports; the tests compare it as it is.
            return e.getMessage();
        }
    }

    @Test
    public void operatorsShareOneLevelAndRunLeftToRight() {
        // One level, left to right: (2 + 3) × 4 = 20.
        assertEquals("20", calc("2+3×4"));
        assertEquals("10", calc("2×3+4"));
        assertEquals("3", calc("10−4÷2"));
        assertEquals("14", calc("2+(3×4)"));
        // Powers also run left to right: (2³)² = 64.
        assertEquals("64", calc("2^3^2"));
        assertEquals("-3", calc("−5+2"));
        assertEquals("-3", calc("6÷−2"));
        assertEquals("-6", calc("3×−2"));
        assertEquals("8", calc("5−(−3)"));
        assertEquals("1.00001", calc("1E-5+1"));
        assertEquals("1000", calc("1E+3"));
    }

    @Test
    public void powersRootsFunctionsAndPercent() {
        assertEquals("4", calc("2²"));
        // The minus applies after squaring: −(2²) = −4.
        assertEquals("-4", calc("−2²"));
        assertEquals("4", calc("(−2)²"));
        assertEquals("-8", calc("(−2)³"));
        assertEquals("3", calc("√9"));
        assertEquals("3", calc("³√27"));
        assertEquals("-3", calc("³√(−27)"));
        assertEquals("120", calc("5!"));
        assertEquals("0.5", calc("sin(30)"));
        assertEquals("0.5", calc("cos(60)"));
        assertEquals("90", calc("arcsin(1)"));
        // With radians on, sin(30) is taken in radians.
        assertEquals("-0.9880316241", calc("sin(30)", true));
        assertEquals("1.5707963268", calc("arcsin(1)", true));
        assertEquals("2", calc("log(100)"));
        assertEquals("0", calc("ln(1)"));
        assertEquals("2.7182818285", calc("exp(1)"));
        assertEquals("3", calc("round(2.5)"));
        // After + or −, n% means n% of the left operand (200 ± 20). After × it is n/100 (200 ×
        // 0.1), and 200% after ÷ divides by 2.
        assertEquals("220", calc("200+10%"));
        assertEquals("180", calc("200−10%"));
        assertEquals("20", calc("200×10%"));
        assertEquals("25", calc("50÷200%"));
        assertEquals("0.5", calc("50%"));
        assertEquals("-0.1", calc("−10%"));
    }

    @Test
    public void textStartingWithAnOperatorHasNoFirstOperand() {
        // A leading minus counts as an operator, so no first operand is found.
        assertEquals("", ExpressionUtils.getFirstOperand("−5", "."));
    }

    @Test
    public void errorCodes() {
        assertEquals("0", code("2+3)"));
        assertEquals("0", code(""));
        assertEquals("1", code("1÷0"));
        assertEquals("3", code("2.5!"));
        assertEquals("3", code("(−3)!"));
        assertEquals("error", code("√(−4)"));
        assertEquals("90", code("ln(−1)"));
        assertEquals("90", code("arcsin(2)"));
        assertEquals("90", code("tan(90)"));
        assertEquals("90", code("tan(270)"));
        assertEquals("100", code("9E307×10"));
        assertEquals("101", code("−9E307×10"));
        assertEquals("101", code("log(0)"));
        assertEquals("100", code("1E400"));
    }
}
