package app.ui;

import java.util.Arrays;

/**
 * Converts digits, '-' and '.' to and from superscript forms. SUPERSCRIPTS and PLAIN_CHARS are
 * matched by index, so they must keep the same order and length.
 */
public class SuperscriptUtils {
    private static final String[] SUPERSCRIPTS = {
            "\u2070", // 0
            "\u2071", // 1
            "\u2072", // 2
            "\u2073", // 3
            "\u2074", // 4
            "\u2075", // 5
            "\u2076", // 6
            "\u2077", // 7
            "\u2078", // 8
            "\u2079", // 9
            "\u207b", // negative sign
            "\u00b7"  // decimal point (middle dot)
    };

    private static final String[] PLAIN_CHARS = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", "."
    };


    /**
     * Used as a regex character class, this also matches ','.
     */
    public static String SUPERSCRIPT_LIST = "[\u2070,\u2071,\u2072,\u2073,\u2074,\u2075,\u2076,\u2077,\u2078,\u2079,\u207b,\u00b7]";
    /**
     * Extracts all plain digits(include "-" and ".") from a string containing superscript digits.
     *
     * @param superscriptText String which contains digits as superscripts
     * @return String which contains plain digits
     */
    public static String extractPlainDigits(String superscriptText) {
        // Keeps only mapped superscript characters and drops everything else, plain digits
        // included: "x²³" gives "23". Empty input gives "".
        char[] chars = superscriptText.toCharArray();
        String plainStr = "";
        for (char ch : chars) {
            String plainRepresentation = superscriptToPlain(String.valueOf(ch));
            if (plainRepresentation != null) {
                plainStr = plainStr.concat(plainRepresentation);
            }
        }
        return plainStr;
    }

    /**
     * Just returns true if string is contains superscript chars as defined in #SUPERSCRIPTS.
     * @param str String to check.
     * @return boolean is string contains valid superscript chars.
     * */
    public static boolean isSuperscript(String str) {
        // True only for a one-character string equal to an entry.
        return Arrays.asList(SUPERSCRIPTS).contains(str);

    }

    /**
     * Just returns true if string is contains plain chars as defined in #PLAIN_CHARS.
     * @param str String to check.
     * @return boolean is string contains valid plain chars.
     * */
    private static boolean isPlainChar(String str) {
        return Arrays.asList(PLAIN_CHARS).contains(str);
    }

    /**
     * Converts a superscript character to its plain counterpart.
     *
     * @param superscript superscript to convert.
     * @return String which contains plain digit.
     */
    private static String superscriptToPlain(String superscript) {
        for (int i = 0; i < SUPERSCRIPTS.length; i++) {
            if (SUPERSCRIPTS[i].equals(superscript)) {
                return PLAIN_CHARS[i];
            }
        }
        return null;
    }

    /**
     * "" or "-" gives 1, so only real zeros such as "0" or "00" read as 0.
     */
    private static double parseDoubleSafe(String input) {
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException e) {
            // Unparsable input counts as 1.
            return 1;
        }

    }

    /**
     * Checks whether appending digitsStringToCheck to stringToAppend would exceed the
     * length limit of the number being entered.
     *
     * @param stringToAppend      String to append digits.
     * @param digitsStringToCheck String with digits which gets to append to stringToAppend.
     * @return true if digitsStringToCheck cannot be appended to stringToAppend.
     */
    public static boolean wouldExceedLimit(String stringToAppend, String digitsStringToCheck) {

        if (stringToAppend.length() == 0) {
            return false;
        }

        String plainStringToAppend = extractPlainDigits(stringToAppend);
        String plainStringToCheck = extractPlainDigits(digitsStringToCheck);

        if (plainStringToAppend.contains(".") && //already contains dot.
                plainStringToCheck.equals(".")) //second dot is not allowed.
            return true;

        // Refuses a further 0 after a zero with no dot, so "⁰" plus "⁰" gives true.
        if (!plainStringToAppend.contains(".") && parseDoubleSafe(plainStringToAppend) == 0 && plainStringToCheck.equals("0"))
            return true;

        int index = plainStringToAppend.length() - 1;
        if (index <= 0)
            return false;
        while (index != 0) {
            char c = plainStringToAppend.charAt(index);
            if (!Character.isDigit(c) && c != '.' && c != '-')
                break;
            index -= 1;
        }

        String toAppendNumberString = plainStringToAppend.substring(index);
        if (toAppendNumberString.length() == 0) {
            return false;
        }
        if (toAppendNumberString.contains(".")) {
            //need to check if there is still place for a few digits

            int dotIndex = toAppendNumberString.indexOf(".");
            if (dotIndex == -1)
                return false;
            String intPart = toAppendNumberString.substring(0, dotIndex);
            String fractionPart = toAppendNumberString.substring(dotIndex + 1);

            // Measures the existing number, not the result. A sign counts in intPart. "123456.78"
            // has 6 and 2 digits and is allowed. "12345.67891" has 5 + 5 = 10 and is refused.
            // "12345.6789" has 9 and is allowed.
            if (intPart.length() > 5 && fractionPart.length() < 4)
                return false;

            if (intPart.length() + fractionPart.length() > 9)
                return true;

        } else {
            // With no dot, a dot is always allowed. After removing a sign, exactly 10 digits
            // refuses more: "-1234567890" gives true.
            if (!Character.isDigit(toAppendNumberString.charAt(0))) //if it starts with a non-digit.
                toAppendNumberString = toAppendNumberString.substring(1); //remove sign element.
            if (plainStringToCheck.equals(".")) //check if dot is about to be added.
                return false;

            if (toAppendNumberString.length() == 10)
                return true;
        }

        return false;
    }



    /**
     * Converts a plain character or digit to a type-appropriate superscript character.
     *
     * @param plain character which needs to be replaced
     * @return a string containing the superscript character
     */
    public static String plainToSuperscript(String plain) {
        for (int i = 0; i < PLAIN_CHARS.length; i++) {
            if (PLAIN_CHARS[i].equals(plain)) {
                return SUPERSCRIPTS[i];
            }
        }
        return null;
    }

    /**
     * Gives a string which represent superscript number to plain text.
     *
     * @param superscriptedString String which contains superscripted characters.
     * @return String which contain plain digits.
     */
    public static String toPlainText(String superscriptedString) {
        // Unlike extractPlainDigits, this keeps other characters: "x²" gives "x2". Each swap is
        // one character for one, so indexes stay valid.
        StringBuilder value = new StringBuilder();
        value.append(superscriptedString);
        for (int i = 0; i < value.length(); i++) {
            if (SuperscriptUtils.isSuperscript(String.valueOf(value.charAt(i)))) {
                String plain = SuperscriptUtils.superscriptToPlain(String.valueOf(value.charAt(i)));
                if (plain != null)
                    value.replace(i,i+1, plain);
            }
        }
        return value.toString();
    }

    /**
     * Index where the trailing run of superscripts begins. "5x²³" gives 2. The result is the
     * length when there is no such run, and 0 for an empty or all-superscript string.
     */
    public static int findSuperscriptStart(String str) {
        if(str.length() == 0)
            return 0;
        int index = str.length();
        while (index != 0) {
            String c = String.valueOf(str.charAt(index-1));
            if (isSuperscript(c))
                index -= 1;
            else
                break;
        }
        return index;
    }

    public static String firstSuperscript(String text) {
        for (Character c: text.toCharArray()) {
            if(isSuperscript(String.valueOf(c)))
                return String.valueOf(c);
        }
        return null;
    }

    /**
     * Returns the first digit, '-' or '.', or null when there is none.
     */
    public static String firstDigit(String text) {
        for (Character c: text.toCharArray()) {
            if(isPlainChar(String.valueOf(c)))
                return String.valueOf(c);
        }
        return null;
    }


}
