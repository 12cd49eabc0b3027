/*
 * Tests NumberFormatter, which renders BigDecimal values and typed expression text in one of nine
 * separator conventions, types 0 to 8, and turns them back into plain text. In the round-trip
 * test, formatNumber and localizeNumbers output must survive stripGrouping unchanged.
 * localizeNumbers with true must also leave already localized text as it is. The other tests pin
 * the rules for decimal places and exponent form, and the digit limit that refuses keys while
 * typing. They also cover normalizeNumbers for pasted text.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;

public class NumberFormatterTest {

    /**
     * A new formatter is built on every call, so type 0 picks up whatever default locale is set at
     * that moment.
     */
    private static String format(int type, int places, String value) {
        return new NumberFormatter(type, places).formatNumber(new BigDecimal(value));
    }

    @Test
    public void separatorsPerNumFormatAndBackToPlainText() {
        // Indexed by type; type 0 shows the US form here because the default locale is set to US
        // before the loop.
        String[] shown = {"1,234,567.891", "1234567.891", "1234567,891", "1 234 567.891", "1 234 567,891",
                "1,234,567.891", "1.234.567,891", "1'234'567.891", "1'234'567,891"};
        String[] typed = {"1,234.5+2.50×1,000", "1234.5+2.50×1000", "1234,5+2,50×1000", "1 234.5+2.50×1 000",
                "1 234,5+2,50×1 000", "1,234.5+2.50×1,000", "1.234,5+2,50×1.000", "1'234.5+2.50×1'000",
                "1'234,5+2,50×1'000"};
        // The default locale is JVM-wide state, so finally restores it even when an assertion
        // fails and later tests are unaffected.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            for (int type = 0; type <= 8; type++) {
                NumberFormatter f = new NumberFormatter(type, 0);
                String number = f.formatNumber(new BigDecimal("1234567.891"));
                assertEquals("type " + type, shown[type], number);
                assertEquals("type " + type, "1234567.891", f.stripGrouping(number));
                // typed trailing zeros stay
                String text = f.localizeNumbers("1234.5+2.50×1000", false);
                assertEquals("type " + type, typed[type], text);
                assertEquals("type " + type, "1234.5+2.50×1000", f.stripGrouping(text));
                // With true, text that is already localized must come back unchanged, so
                // localizing twice does no harm.
                assertEquals("type " + type, text, f.localizeNumbers(text, true));
            }
            // 0 follows the device locale
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.234.567,891", format(0, 0, "1234567.891"));
            // The leading zero and the minus sign survive the switch to a decimal comma.
            assertEquals("-0,5", format(0, 0, "-0.5"));
        } finally {
            Locale.setDefault(saved);
        }
        NumberFormatter f = new NumberFormatter(6, 0);
        // Only the mantissa's point changes; the E and its signed exponent are left alone.
        assertEquals("1,5E-8", f.localizeNumbers("1.5E-8", false));
        // The minus here is U+2212, not an ASCII hyphen, and the digits after it are still
        // grouped.
        assertEquals("−1.234.567", f.localizeNumbers("−1234567", false));
        try {
            // Two decimal points cannot be localized; the RuntimeException carries the message 0.
            f.localizeNumbers("1.2.3", false);
            throw new AssertionError("1.2.3 localized");
        } catch (RuntimeException e) {
            assertEquals("0", e.getMessage());
        }
    }

    @Test
    public void decimalPlacesAndExponentForm() {
        // places 0: about ten characters, at least four decimals, E form beyond 9999999999 or below 1e-7
        assertEquals("0.666666667", format(1, 0, "0.6666666666666666666"));
        // In ten characters, seven integer digits would leave three decimals, but at least four
        // are kept, so 1234567.8912 is rounded there.
        assertEquals("1234567.8912", format(1, 0, "1234567.89123456"));
        assertEquals("9999999999", format(1, 0, "9999999999"));
        // 12345678901 has eleven digits, past 9999999999, so it switches to E form with a
        // four-decimal mantissa.
        assertEquals("1.2346E10", format(1, 0, "12345678901"));
        // The exponent is printed with its sign and two digits, E-08.
        assertEquals("1.234E-08", format(1, 0, "0.00000001234"));
        // 1E-400 prints as 0, not in E form.
        assertEquals("0", format(1, 0, "1E-400"));
        // fixed places round and never pad
        assertEquals("1234567.891", format(1, 3, "1234567.89123456"));
        // 2.5 stays 2.5 with three places; there is no padding to 2.500.
        assertEquals("2.5", format(1, 3, "2.5"));
        // Fixed places also set the mantissa decimals in E form: 1.235E10.
        assertEquals("1.235E10", format(1, 3, "12345678901"));
        assertEquals("1,234,567.89123", format(5, 5, "1234567.89123456"));
        // Type 6 puts its decimal comma inside the mantissa as well.
        assertEquals("1,23E10", format(6, 2, "12345678901"));
    }

    @Test
    public void digitLimitAndReformatGuard() {
        // Type 5 groups with commas and uses a decimal point.
        NumberFormatter f = new NumberFormatter(5, 0);
        // isTruncated(text, key): true refuses the key
        assertFalse(f.isTruncated("123456789", "0"));
        // Ten integer digits is the limit, so 1234567890 takes no further digit.
        assertTrue(f.isTruncated("1234567890", "0"));
        // Grouping commas do not count toward the limit.
        assertTrue(f.isTruncated("1,234,567,890", "5"));
        // Only the number after the last operator is checked.
        assertTrue(f.isTruncated("5+1234567890", "1"));
        // A point is still accepted after ten digits, but never a second point as in 1.5.
        assertFalse(f.isTruncated("1234567890", "."));
        assertTrue(f.isTruncated("1.5", "."));
        // Five decimals is the limit: 12345.6789 takes a fifth, 12345.67891 refuses a sixth, and
        // 123456.78 shows it is not a total digit count.
        assertFalse(f.isTruncated("12345.6789", "1"));
        assertTrue(f.isTruncated("12345.67891", "2"));
        assertFalse(f.isTruncated("123456.78", "9"));
        // An exponent already four digits long takes no more digits.
        assertTrue(f.isTruncated("1E-1234", "5"));
        // Empty text accepts any digit.
        assertFalse(f.isTruncated("", "5"));
        // a number is reformatted only once it is complete
        assertTrue(f.isEditableNumber("12"));
        assertTrue(f.isEditableNumber("1,234"));
        assertTrue(f.isEditableNumber("1.5E-3"));
        // Text that may still grow, such as a lone digit, a trailing point or zero, or an
        // expression, stays unformatted so a typed 1.50 is not cut to 1.5.
        assertFalse(f.isEditableNumber("5"));
        assertFalse(f.isEditableNumber("5."));
        assertFalse(f.isEditableNumber("1.50"));
        assertFalse(f.isEditableNumber("2+0"));
        assertFalse(f.isEditableNumber("12−"));
        // pasted numbers in any convention become plain text
        assertEquals("1234.5", f.normalizeNumbers("1,234.5"));
        // Both orders of comma and point come out as the same plain number.
        assertEquals("1234.5", f.normalizeNumbers("1.234,5"));
        assertEquals("1234.5", f.normalizeNumbers("1 234,5"));
        assertEquals("1234567", f.normalizeNumbers("1'234'567"));
        // The same conversion applies to each number inside an expression.
        assertEquals("2×1.5+3", f.normalizeNumbers("2×1,5+3"));
    }
}
