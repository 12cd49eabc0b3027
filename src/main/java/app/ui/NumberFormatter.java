/*
 * Converts between BigDecimal results, canonical expression text with '.' as decimal point, and
 * display text in a chosen separator style. The constructor fixes the symbols once through
 * configureSeparators; formatNumber picks exponential or plain output, localizeNumbers and
 * stripGrouping map expression text to and from display form, and normalizeNumbers turns pasted
 * text with mixed separators into canonical form. isTruncated and isEditableNumber inspect the
 * trailing number of the on-screen expression. One DecimalFormat is shared by all of these, and
 * formatDecimal rewrites its fraction-digit limits on each call.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mirilor.mc.calculator.free.rpn.ExpressionFormatter;

public class NumberFormatter {

  /**
   * Separator style codes for the constructor; a value outside these leaves the US symbols set up
   * in configureSeparators unchanged.
   */
  private static final int SEP_AUTO = 0;
  private static final int SEP_DOT = 1;
  private static final int SEP_COMMA = 2;
  private static final int SEP_DOT_THSPACE = 3;
  private static final int SEP_COMMA_THSPACE = 4;
  private static final int SEP_DOT_THCOMMA = 5;
  private static final int SEP_COMMA_THDOT = 6;
  private static final int SEP_DOT_THAPOSTROPHE = 7;
  private static final int SEP_COMMA_THAPOSTROPHE = 8;

  /**
   * Shared by every formatting call; its fraction-digit limits are set per call in formatDecimal.
   */
  private DecimalFormat decimalFormat;
  private String decimalSeparator;
  private String groupingSeparator;
  private boolean groupingUsed;

  /**
   * Zero means automatic: plain output sizes its fraction from the integer length and tiny values
   * go exponential; any other value fixes the number of fraction digits.
   */
  private final int precision;

  public NumberFormatter(int separatorsType, int precision) {
    this.precision = precision;
    configureSeparators(separatorsType);
  }

  /**
   * Expects Locale.US "%.12E" text, so the mantissa always uses '.', e.g. "1.234500000000E+15"
   * with precision 0 gives mantissa "1.2345" and then "1.2345E15" after the plus sign is removed.
   */
  private String formatExponent(String exponent) {
    int index = exponent.indexOf("E");
    String mantissa = exponent.substring(0, index);

    if (mantissa.equals("0")) {
      return "0";
    }

    exponent = exponent.substring(index);

    String newMantissa;
    if (precision != 0) {
      // Mantissa rounding follows DecimalFormat's default half-even mode.
      newMantissa = formatDecimal(new BigDecimal(mantissa), (precision), 0);
    } else {
      newMantissa = formatDecimal(new BigDecimal(mantissa), 4, 0) ;
    }
    newMantissa += exponent;
    return newMantissa.replace(".", decimalSeparator).replace("+", "");
  }

  /**
   * Aims for about ten visible digits: with precision 0, fraction digits are 10 minus the
   * characters before the dot (11 when negative), at least 4. "12.500000000000" has 2 before the
   * dot, so up to 8 fraction digits give "12.5"; "123456.789000000000" gets 4 and becomes
   * "123456.789".
   */
  private String formatPlain(String plain) {
    int charlen = 10;
    if (plain.charAt(0) == '-') {
      charlen += 1;
    }

    int fp = 4;
    if (precision != 0) {
      fp = precision;
    } else {
      if (plain.contains(".")) {
        int separatorIndex = plain.indexOf(".");
        if (separatorIndex != -1) {
          int left = plain.substring(0, separatorIndex).length();
          fp = charlen - left;
        }
        if (fp < 4) {
          fp = 4;
        }
      }
    }

    return formatDecimal(new BigDecimal(plain), fp, 0);
  }

  // Returns null when the number fits the plain display range
  private String formatExponential(BigDecimal number) {
    String newNumber;
    // Magnitudes above 9999999999 always go exponential; nonzero magnitudes below 0.0000001 do so
    // only with automatic precision. Zero matches none of the tests, and the comparisons use the
    // double value of the number.
    if ((number.doubleValue() > 9999999999.0) ||
        ((number.doubleValue() < 0.0000001) && (number.doubleValue() > 0.0f) && precision == 0) ||
        (number.doubleValue() < -9999999999.0) ||
        ((number.doubleValue() > -0.0000001) && (number.doubleValue() < 0.0f) && precision == 0)) {
      newNumber = String.format(Locale.US, "%.12E", number);

    } else {
      return null;
    }

    return formatExponent(newNumber);
  }

  // Guesses which of '.' and ',' is the decimal separator and converts to '.' without grouping
  private String normalizeSeparators(String number) {

    // The counts of each symbol decide which one is the decimal point, e.g. "1,5" becomes "1.5"
    // and "1.234.567" becomes "1234567".
    int counterDots = 0;
    int counterCommas = 0;

    for (int i = 0; i < number.length(); i++) {
      if (number.charAt(i) == '.')
        counterDots++;

      if (number.charAt(i) == ',')
        counterCommas++;
    }


    if (counterDots == 0 && counterCommas == 0) {
      return number;
    }


    if (counterDots == 1 && counterCommas == 0) {
      return number;
    }


    if (counterDots == 0 && counterCommas == 1) {
      return number.replace(",", ".");
    }


    if (counterDots != 0 && counterCommas != 0) {
      // With equal counts the later symbol is the decimal point: "1,234.5" loses its commas, while
      // "1.234,5" falls through to the swap below and becomes "1234.5".
      if (counterDots == counterCommas) {
        int indexDots = number.lastIndexOf(".");
        int indexCommas = number.lastIndexOf(",");

        if (indexDots > indexCommas) {
          return number.replace(",", "");
        }
      }
      else if (counterCommas > counterDots) {
        return number.replace(",", "");
      }

      // Reached when dots outnumber commas or the comma comes last, e.g. "1.234.567,8" becomes
      // "1234567.8".
      number = number.replace(".", "");
      return number.replace(",", ".");
    }


    if (counterCommas == 0 && counterDots > 1) {
      return number.replace(".", "");
    }


    if (counterDots == 0 && counterCommas > 1) {
      return number.replace(",", "");
    }

    return number;
  }

  private void configureSeparators(int separatorsType) {

    // Starts from the US instance so unset symbols default to '.' and ','; grouping stays on for
    // every style except SEP_DOT and SEP_COMMA.
    NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    if (numberFormat instanceof DecimalFormat) {
      decimalFormat = (DecimalFormat) numberFormat;
      DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();

      switch (separatorsType) {
        case SEP_DOT:
          decimalFormatSymbols.setDecimalSeparator('.');
          decimalFormat.setGroupingUsed(false);
          break;
        case SEP_COMMA:
          decimalFormatSymbols.setDecimalSeparator(',');
          decimalFormat.setGroupingUsed(false);
          break;
        case SEP_DOT_THSPACE:
          decimalFormatSymbols.setDecimalSeparator('.');
          decimalFormatSymbols.setGroupingSeparator(' ');
          break;
        case SEP_COMMA_THSPACE:
          decimalFormatSymbols.setDecimalSeparator(',');
          decimalFormatSymbols.setGroupingSeparator(' ');
          break;
        case SEP_DOT_THCOMMA:
          decimalFormatSymbols.setDecimalSeparator('.');
          decimalFormatSymbols.setGroupingSeparator(',');
          break;
        case SEP_COMMA_THDOT:
          decimalFormatSymbols.setDecimalSeparator(',');
          decimalFormatSymbols.setGroupingSeparator('.');
          break;
        case SEP_DOT_THAPOSTROPHE:
          decimalFormatSymbols.setDecimalSeparator('.');
          decimalFormatSymbols.setGroupingSeparator('\'');
          break;
        case SEP_COMMA_THAPOSTROPHE:
          decimalFormatSymbols.setDecimalSeparator(',');
          decimalFormatSymbols.setGroupingSeparator('\'');
          break;
        case SEP_AUTO:
          try {
            // Copies the device locale's symbols; if this throws, the catch falls back to '.'
            // decimal and ',' grouping.
            DecimalFormatSymbols local = new DecimalFormatSymbols(Locale.getDefault());
            decimalFormatSymbols.setDecimalSeparator(local.getDecimalSeparator());
            decimalFormatSymbols.setGroupingSeparator(local.getGroupingSeparator());
            break;
          } catch (Exception e) {
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');
          }
      }

      decimalFormat.setMinimumFractionDigits(0);
      decimalFormat.setMaximumFractionDigits(32);
      decimalFormat.setMaximumIntegerDigits(307);
      decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

      // Cached so later string replacements do not query the format again; the other methods read
      // these fields.
      groupingUsed = decimalFormat.isGroupingUsed();
      decimalSeparator = String.valueOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
      groupingSeparator = String.valueOf(decimalFormat.getDecimalFormatSymbols().getGroupingSeparator());
    }
  }

  /**
   * Rounds to maxFractionDigits and pads to minFractionDigits, e.g. 1.23456 with (4, 0) gives
   * "1.2346". The minimum is reset to 0 afterwards, and on NumberFormatException the result is an
   * empty string.
   */
  public String formatDecimal(BigDecimal number, int maxFractionDigits, int minFractionDigits) {
    String newNumber = null;

    decimalFormat.setMaximumFractionDigits(maxFractionDigits);
    decimalFormat.setMinimumFractionDigits(minFractionDigits);

    try {
      newNumber = decimalFormat.format(number);
    } catch (NumberFormatException e) {
      decimalFormat.setMinimumFractionDigits(0);
      return "";
    }
    decimalFormat.setMinimumFractionDigits(0);

    return newNumber;
  }

  /**
   * Turns canonical text into display text number by number, keeping operators and other text
   * between matches. With ignoreThsSep the input is first converted back to canonical form by
   * stripGrouping.
   */
  public String localizeNumbers(String dirtyInput, boolean ignoreThsSep) {
    String localizedInput;
    int lastDecimalDigits;

    if (dirtyInput.length() == 0) {
      return "";
    }

    if (ignoreThsSep) {
      dirtyInput = stripGrouping(dirtyInput);
    }

    // Matches an optional minus, digits with at most one inner dot, an optional exponent, and one
    // optional trailing dot.
    Pattern pattern = Pattern.compile("[-]?[0-9]*\\.?[0-9]+([eE][-]?[0-9]+)?\\.?");
    Matcher matcher = pattern.matcher(dirtyInput);
    StringBuffer out = new StringBuffer();

    while (matcher.find()) {
      localizedInput = dirtyInput.substring(matcher.start(), matcher.end());

      lastDecimalDigits = 0;

      if (localizedInput.contains(".")) {

        // Measures from the dot to the end, dot included, so "2.50" gives 3 and a minimum of 2
        // fraction digits, keeping typed trailing zeros.
        String numbersOnly = localizedInput.substring(localizedInput.indexOf("."));
        lastDecimalDigits = numbersOnly.length();
      }

      // Numbers containing "E" only get their dot swapped for the display separator and skip
      // rounding and grouping.
      if (localizedInput.contains("E")) {
        localizedInput = localizedInput.replace(".", decimalSeparator);
        matcher.appendReplacement(out, localizedInput);
        continue;
      }
      BigDecimal tempBigDecimal;
      try {
        tempBigDecimal = new BigDecimal(localizedInput);
      } catch (NumberFormatException e) {
        throw new RuntimeException("0");
      }

      // With a grouping comma, "1234.5" becomes "1,234.5"; "7." has a length of 1 and a minimum of
      // 0, so it formats as "7" before the separator is added back.
      localizedInput = formatDecimal(tempBigDecimal, 64, (lastDecimalDigits - 1));
      // A just-typed separator with no fraction digits yet stays.
      if (matcher.group().endsWith(".")) {
        localizedInput = localizedInput.concat(decimalSeparator);
      }


      matcher.appendReplacement(out, localizedInput);
    }


    matcher.appendTail(out);
    return out.toString();
  }

  /**
   * Grouping is removed before the decimal separator is converted, so with '.' grouping and ','
   * decimal "1.234,5" becomes "1234,5" and then "1234.5"; in the other order the new dot would be
   * removed too.
   */
  public String stripGrouping(String withGroupStrings) {
    if (groupingUsed) {
      withGroupStrings = withGroupStrings.replace(groupingSeparator, "");
    }

    return withGroupStrings.replace(decimalSeparator, ".");
  }

  /**
   * Removes apostrophes and all whitespace, then passes each run of digits and separators through
   * normalizeSeparators, e.g. "1 234,5" becomes "1234.5".
   */
  public String normalizeNumbers(String number) {
    if (number.length() == 0) {
      return "";
    }
    number = number.replace("'", "");

    number = number.replaceAll("\\s*", "");

    String numberRun;
    Pattern pattern = Pattern.compile("([0-9]*[\\.\\,]*[0-9]+([eE][-]?[0-9]+)?)+");
    Matcher matcher = pattern.matcher(number);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      numberRun = number.substring(matcher.start(), matcher.end());
      numberRun = normalizeSeparators(numberRun);
      try {
        matcher.appendReplacement(out, numberRun);
      } catch (NumberFormatException e) {
      }
    }
    matcher.appendTail(out);
    return out.toString();
  }

  /**
   * Plain values are first rounded to 12 decimal places with HALF_DOWN, so one third becomes
   * 0.333333333333 and then "0.333333333" from formatPlain's 9 fraction digits.
   */
  public String formatNumber(BigDecimal number) {
    String formatted;
    formatted = formatExponential(number);

    if (formatted == null) {
      number = number.setScale(12, RoundingMode.HALF_DOWN);
      return formatPlain(number.toPlainString());
    }
    return formatted;
  }

  public String getGroupingSeparator() {
    return groupingSeparator;
  }

  public String getDecimalSeparator() {
    return decimalSeparator;
  }

  public boolean isGroupingUsed() {
    return decimalFormat.isGroupingUsed();
  }

  // Checks whether the trailing number on screen has reached its input length limit
  public boolean isTruncated(String screenExpr, String last) {
    String unformatted;

    // last is compared only with "." and "E".
    if (screenExpr.length() == 0) {
      return false;
    }

    String stripped = stripGrouping(screenExpr);
    int index = stripped.length() - 1;

    if (index == 0) {
      return false;
    }

    try {
      while (true) {
        if (index == 0) {
          break;
        }

        if (Character.isDigit(stripped.charAt(index)) || stripped.charAt(index) == '.' || stripped.charAt(index) == '-' || stripped.charAt(index) == 'E') {
          index--;
        } else {
          break;
        }
      }


      unformatted = stripped.substring(index);

      if (unformatted.length() == 0) {
        return false;
      }
      // An exponent part of more than five characters, such as "E-1234", counts as full; "E-123"
      // does not.
      if (unformatted.contains("E") && (unformatted.substring(unformatted.indexOf("E")).length() > 5)) {
        return true;
      }


      if (!unformatted.contains(".")) {

        // Drops one leading sign or operator so that only digits count toward the limit of 10.
        if (!Character.isDigit(unformatted.charAt(0))) {
          unformatted = unformatted.substring(1);
        }

        if (!last.equals(".") && unformatted.length() == 10) {
          return true;
        }
        if (unformatted.contains("E") && (last.equals(".") || last.equals("E"))) {
          return true;
        }
      } else {
        int separatorIndex = unformatted.indexOf(".");
        if (separatorIndex != -1) {
          // A second separator on a number that already has one counts as full.
          if (last.equals(".")) {
            return true;
          }
          String intPart;
          String numbersOnly;
          intPart = unformatted.substring(0, separatorIndex);
          // An empty integer part, as in ".5", throws here and ends in false through the catch.
          if (!Character.isDigit(intPart.charAt(0))) {
            intPart = intPart.substring(1);
          }
          numbersOnly = unformatted.substring(separatorIndex + 1);
          if (numbersOnly.contains("E")) {
            if (last.equals(".") || last.equals("E")) {
              return true;
            } else if (unformatted.substring(unformatted.indexOf("E")).length() > 5) {
              return true;
            }
          } else if (intPart.length() > 5 && numbersOnly.length() < 4) {
            return false;
          } else if (intPart.length() + numbersOnly.length() > 9) {
            return true;
          }
        }
      }
    } catch (IndexOutOfBoundsException e) {
    }
    return false;
  }

  /**
   * Returns true only when the trailing number can be edited further: any "E" found while scanning
   * back from the end gives true immediately, and a dot ends the scan.
   */
  public boolean isEditableNumber(String screenExpr) {
    String unformatted;

    if (screenExpr.length() == 0) {
      return false;
    }

    String stripped = stripGrouping(screenExpr);

    int index = stripped.length() - 1;

    if (index == 0) {
      return false;
    }

    while (true) {
      if (index == 0) {
        break;
      }
      if (stripped.charAt(index) == 'E') {
        return true;
      }

      if (Character.isDigit(stripped.charAt(index)) || stripped.charAt(index) == '-') {
        index--;
      } else {
        break;
      }
    }

    unformatted = stripped.substring(index);

    if (unformatted.length() == 0) {
      return false;
    }

    // The stop character is dropped when ExpressionFormatter.isArithmeticOperator accepts it, so
    // "12+30" leaves "30" and returns true.
    if (ExpressionFormatter.isArithmeticOperator(unformatted.substring(0, 1))) {
      unformatted = unformatted.substring(1, unformatted.length());
    }

    if (unformatted.length() == 0) {
      return false;
    }

    if (unformatted.endsWith("-")) {
      return false;
    }
    if (unformatted.endsWith(".")) {
      return false;
    }
    if (unformatted.equals("-0")) {
      return false;
    }
    if (unformatted.equals("0")) {
      return false;
    }
    // Because a dot stops the scan, this catches a fraction ending in zero, e.g. "1.50" leaves
    // ".50" and returns false.
    if (unformatted.contains(".") && unformatted.endsWith("0")) {
      return false;
    }

    return true;
  }

}
