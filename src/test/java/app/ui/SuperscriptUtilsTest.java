/*
 * Tests SuperscriptUtils, which maps digits, minus and point to superscript characters and back,
 * and finds and limits the superscript run used as an exponent or root index. Expected superscript
 * text is built by sup from the single-character plainToSuperscript. Every test therefore relies
 * on the one-to-one mapping that the first test asserts.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuperscriptUtilsTest {

    /**
     * Converts one character at a time; a character with no superscript appends the text null,
     * because plainToSuperscript returns null for it.
     */
    private static String sup(String plain) {
        StringBuilder sb = new StringBuilder();
        for (char c : plain.toCharArray()) sb.append(SuperscriptUtils.plainToSuperscript(String.valueOf(c)));
        return sb.toString();
    }

    @Test
    public void convertsBothWaysAndFindsTheIndex() {
        String plain = "0123456789-.";
        String raised = sup(plain);
        // Each of the twelve characters maps to exactly one character.
        assertEquals(plain.length(), raised.length());
        for (char c : raised.toCharArray()) assertTrue(SuperscriptUtils.isSuperscript(String.valueOf(c)));
        assertEquals(plain, SuperscriptUtils.toPlainText(raised));
        assertEquals(plain, SuperscriptUtils.extractPlainDigits(raised));
        assertEquals("\u2075", SuperscriptUtils.plainToSuperscript("5"));
        assertNull(SuperscriptUtils.plainToSuperscript("x"));
        assertFalse(SuperscriptUtils.isSuperscript("5"));
        // isSuperscript judges a single character; two superscript digits give false.
        assertFalse(SuperscriptUtils.isSuperscript(sup("56")));
        // toPlainText keeps other characters, extractPlainDigits drops them
        assertEquals("2-4√8", SuperscriptUtils.toPlainText("2" + sup("-4") + "√8"));
        assertEquals("-4", SuperscriptUtils.extractPlainDigits("2" + sup("-4") + "√8"));
        assertEquals("", SuperscriptUtils.extractPlainDigits(""));
        // findSuperscriptStart gives the index of the first superscript character, here 2 after
        // 5x; it gives 0 both when the run starts the text and for empty text.
        assertEquals(2, SuperscriptUtils.findSuperscriptStart("5x" + sup("23")));
        assertEquals(0, SuperscriptUtils.findSuperscriptStart(sup("12")));
        assertEquals(0, SuperscriptUtils.findSuperscriptStart(""));
        // Only the first raised character is returned, the 4 of 45.
        assertEquals(sup("4"), SuperscriptUtils.firstSuperscript("2" + sup("45")));
        assertNull(SuperscriptUtils.firstSuperscript("25"));
        // firstDigit returns the first plain digit, skipping superscripts, and null when there is
        // none.
        assertEquals("2", SuperscriptUtils.firstDigit(sup("3") + "√27"));
        assertNull(SuperscriptUtils.firstDigit(sup("3") + "√"));
    }

    @Test
    public void exponentAndIndexLengthLimit() {
        // wouldExceedLimit(typed, next): true refuses the next character
        assertFalse(SuperscriptUtils.wouldExceedLimit("", sup("0")));
        // A leading zero takes no second digit, with or without a minus, but still takes another
        // digit in place or a point.
        assertTrue(SuperscriptUtils.wouldExceedLimit(sup("0"), sup("0")));
        assertTrue(SuperscriptUtils.wouldExceedLimit(sup("-0"), sup("0")));
        assertFalse(SuperscriptUtils.wouldExceedLimit(sup("0"), sup("5")));
        assertFalse(SuperscriptUtils.wouldExceedLimit(sup("0"), sup(".")));
        // A second point is refused.
        assertTrue(SuperscriptUtils.wouldExceedLimit(sup("1.5"), sup(".")));
        // The limits match NumberFormatter.isTruncated: ten integer digits, the minus not
        // counting, and five decimals.
        assertFalse(SuperscriptUtils.wouldExceedLimit(sup("123456789"), sup("0")));
        assertTrue(SuperscriptUtils.wouldExceedLimit(sup("1234567890"), sup("1")));
        assertTrue(SuperscriptUtils.wouldExceedLimit(sup("-1234567890"), sup("1")));
        assertFalse(SuperscriptUtils.wouldExceedLimit(sup("1234567890"), sup(".")));
        assertFalse(SuperscriptUtils.wouldExceedLimit(sup("12345.6789"), sup("1")));
        assertTrue(SuperscriptUtils.wouldExceedLimit(sup("12345.67891"), sup("2")));
        assertFalse(SuperscriptUtils.wouldExceedLimit(sup("123456.78"), sup("9")));
        // plain digits around the index do not count
        assertFalse(SuperscriptUtils.wouldExceedLimit("12", sup("3")));
        assertFalse(SuperscriptUtils.wouldExceedLimit("1234567890" + sup("12"), sup("3")));
    }
}
