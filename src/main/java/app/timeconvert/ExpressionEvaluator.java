/*
 * Evaluates typed arithmetic expressions with BigDecimal precision and returns the result either
 * as formatted number text or as a day/hour/minute/second/millisecond duration. shuntingYard
 * strips spaces, splits the text at every key of PRECEDENCE and emits space-separated postfix; it
 * then rewrites a "%" that is directly followed by an operator into one of the letter tokens "a",
 * "b", "c", "k" or "f". evaluate and evaluateToDecimal run the same stack loop over that postfix,
 * and applyPercentOperator handles the letter tokens. Failures surface as RuntimeException whose
 * message is a short code from toErrorCode or a fixed string. The only shared state is the
 * PRECEDENCE table, filled once and only read afterwards.
 */
package app.timeconvert;

import app.ui.NumberFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * All members are static; the evaluators can be called in any order, since each call builds its
 * own stacks.
 */
class ExpressionEvaluator {

    // Lower value binds tighter; the letter tokens are internal operators produced by toPostfix
    private static final Map<String, Integer> PRECEDENCE = new HashMap<>();

    static {
        // With the lowest value, any later operator pops "%" first, so "%" lands in postfix right
        // after its operand, often directly before the operator that uses it, which is what the
        // replacements at the end of shuntingYard rely on.
        PRECEDENCE.put("%", 3);
        PRECEDENCE.put("j", 4);

        // ":" adds and "j" multiplies in the evaluators, but both bind tighter than "*" and "/":
        // "2*1:30" becomes "2 1 30 : *", which gives 62.
        PRECEDENCE.put(":", 5);
        PRECEDENCE.put("*", 6);
        PRECEDENCE.put("/", 6);
        PRECEDENCE.put("+", 7);
        PRECEDENCE.put("-", 7);
        // The parentheses need keys only so the tokenizer splits on them; their values are never
        // compared, because "(" stops the popping loop and ")" is handled separately.
        PRECEDENCE.put("(", 8);
        PRECEDENCE.put(")", 8);

        // percent variants of +, -, * and /
        PRECEDENCE.put("a", 9);
        PRECEDENCE.put("b", 9);
        PRECEDENCE.put("c", 9);
        PRECEDENCE.put("k", 9);

        // negated percent
        PRECEDENCE.put("f", 9);
    }

    /**
     * Splits a millisecond count into whole days, hours, minutes, seconds and milliseconds, and
     * prints only the non-zero parts; for example, 90061001 gives "1d 1h 1m 1s 1ms" and 3600000
     * gives "1h".
     */
    private static String formatDuration(long durationInMillis, boolean allowNegative) {
        String postFixes[] = {"d ", "h ", "m ", "s ", "ms"};
        Long[] durations = new Long[5];

        // The exception message "negative" is the code a caller receives.
        if (!allowNegative && durationInMillis < 0) {
            throw new RuntimeException("negative");
        }

        // Without this early return, every part would be skipped and the result would be an empty
        // string.
        if (durationInMillis == 0) return "0";

        // Each unit takes its whole count and then subtracts it; TimeUnit truncates toward zero,
        // so for a negative input every part keeps the minus sign, and -90061001 prints "-1d -1h
        // -1m -1s -1ms".
        durations[0] = TimeUnit.MILLISECONDS.toDays(durationInMillis);
        durationInMillis -= TimeUnit.DAYS.toMillis(durations[0]);

        durations[1] = TimeUnit.MILLISECONDS.toHours(durationInMillis);
        durationInMillis -= TimeUnit.HOURS.toMillis(durations[1]);

        durations[2] = TimeUnit.MILLISECONDS.toMinutes(durationInMillis);
        durationInMillis -= TimeUnit.MINUTES.toMillis(durations[2]);

        durations[3] = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
        durationInMillis -= TimeUnit.SECONDS.toMillis(durations[3]);

        durations[4] = TimeUnit.MILLISECONDS.toMillis(durationInMillis);


        StringBuilder builder = new StringBuilder(64);

        boolean found = false;
        for (int i = 0; i < 5; i++) {
            if (!found && durations[i] != 0) found = true;
            if (found && durations[i] != 0) {
                builder.append(durations[i]);
                builder.append(postFixes[i]);
            }
        }

        // trim drops the space left after a final "d", "h", "m" or "s" part.
        return builder.toString().trim();
    }

    /**
     * Converts exp to postfix and evaluates it; duration chooses duration text over formatter
     * output, and negative is passed on as allowNegative.
     */
    static String evaluate(String exp, boolean duration, NumberFormatter formatter, boolean negative) {
        String postFix = toPostfix(exp, PRECEDENCE);
        // Empty postfix comes from empty input or from a ")" or "(" with no match.
        if (postFix.length() == 0) throw new RuntimeException("0");

        // Tokens are single-space separated, as built at the end of shuntingYard.
        StringTokenizer st = new StringTokenizer(postFix, " ");
        Stack<BigDecimal> stack = new Stack<>();

        String error = "Error";

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Every string that is not a PRECEDENCE key is treated as an operand.
            if (!PRECEDENCE.containsKey(token)) {
                try {
                    // Parsing as double first catches "Infinity", "NaN" and out-of-range literals
                    // such as "1e400" before BigDecimal sees them; text that double parsing
                    // rejects ends as "Error".
                    error = toErrorCode(Double.parseDouble(token));
                    if (error != null) {
                        // This is not a NumberFormatException, so it passes the catch below and
                        // keeps its code.
                        throw new RuntimeException(error);
                    }
                    stack.push(new BigDecimal(token));
                } catch (NumberFormatException nfe) {
                    throw new RuntimeException("Error");
                }
            } else {
                // A missing operand counts as zero, which makes a leading minus work: "-5+2"
                // becomes "5 - 2 +", so "-" computes 0-5 and the result is -3.
                BigDecimal op2 = (stack.empty() ? BigDecimal.ZERO : stack.pop());
                BigDecimal op1 = (stack.empty() ? BigDecimal.ZERO : stack.pop());
                BigDecimal result;
                switch (token) {
                    case "*":
                        result = op1.multiply(op2);
                        // doubleValue turns a magnitude beyond the double range into an infinity,
                        // so an overflow is reported as a code rather than carried on.
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        // Every sum, difference and product is rounded to 307 decimal places.
                        result = result.setScale(307, RoundingMode.HALF_UP);
                        stack.push(result);
                        break;
                    case "/":
                        // The test runs on the double value, so a divisor too small to represent
                        // as a double also counts as zero.
                        if (op2.doubleValue() == 0) throw new RuntimeException("1");
                        // A fixed scale is required here; without it, a quotient such as 1/3 with
                        // no finite expansion would throw ArithmeticException.
                        result = op1.divide(op2, 307, RoundingMode.HALF_UP);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }
                        stack.push(result);
                        break;
                    case "+":
                        result = op1.add(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);
                        stack.push(result);
                        break;
                    case "-":
                        result = op1.subtract(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);
                        stack.push(result);
                        break;
                    case "%":
                        op2 = op2.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP);
                        stack.push(op2);
                        break;
                    case "f":
                        op2 = op2.negate();
                        op2 = op2.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP);
                        stack.push(op2);
                        break;
                    case "a":
                        // "a", "b" and "c" come from "% +", "% -" and "% *": "50+10%" becomes "50
                        // 10 a", which gives 55.
                        stack.push(applyPercentOperator(op1, op2, "+"));
                        break;
                    case "b":
                        stack.push(applyPercentOperator(op1, op2, "-"));
                        break;
                    case "c":
                        stack.push(applyPercentOperator(op1, op2, "*"));
                        break;
                    case ":":
                        result = op1.add(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);
                        stack.push(result);
                        break;
                    case "k":
                        // "k" comes from "% /", and "50/10%" gives 50/10*100 = 500.
                        if (op2.doubleValue() == 0) throw new RuntimeException("1");
                        stack.push(applyPercentOperator(op1, op2, "/"));
                        break;
                    case "j":
                        result = op1.multiply(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);
                        stack.push(result);
                        break;
                }
            }
        }

        // The top of the stack is the answer, and any extra operands below it are dropped.
        BigDecimal result = stack.pop();
        // longValue drops the fraction, so 1500.9 formats as "1s 500ms".
        return !duration ? formatter.formatNumber(result) : formatDuration(result.longValue(), negative);
    }

    /**
     * Runs the same loop as evaluate but returns the unformatted value, so a change to one loop
     * must be made in the other as well.
     */
    static BigDecimal evaluateToDecimal(String exp) {
        String postFix = toPostfix(exp, PRECEDENCE);
        if (postFix.length() == 0) throw new RuntimeException("0");

        StringTokenizer st = new StringTokenizer(postFix, " ");
        Stack<BigDecimal> stack = new Stack<>();

        String error = "Error";

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!PRECEDENCE.containsKey(token)) {
                try {
                    error = toErrorCode(Double.parseDouble(token));
                    if (error != null) {
                        throw new RuntimeException(error);
                    }
                    stack.push(new BigDecimal(token));
                } catch (NumberFormatException nfe) {
                    throw new RuntimeException("Error");
                }
            } else {
                BigDecimal op2 = (stack.empty() ? BigDecimal.ZERO : stack.pop());
                BigDecimal op1 = (stack.empty() ? BigDecimal.ZERO : stack.pop());
                BigDecimal result;
                switch (token) {
                    case "*":
                        result = op1.multiply(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);

                        stack.push(result);
                        break;
                    case "/":
                        if (op2.doubleValue() == 0) throw new RuntimeException("1");
                        result = op1.divide(op2, 307, RoundingMode.HALF_UP);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        stack.push(result);
                        break;
                    case "+":
                        result = op1.add(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);

                        stack.push(result);
                        break;
                    case "-":
                        result = op1.subtract(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);

                        stack.push(result);
                        break;
                    case "%":
                        op2 = op2.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP);
                        stack.push(op2);
                        break;
                    case "f":
                        op2 = op2.negate();
                        op2 = op2.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP);
                        stack.push(op2);
                        break;
                    case "a":
                        stack.push(applyPercentOperator(op1, op2, "+"));
                        break;
                    case "b":
                        stack.push(applyPercentOperator(op1, op2, "-"));
                        break;
                    case "c":
                        stack.push(applyPercentOperator(op1, op2, "*"));
                        break;
                    case ":":
                        result = op1.add(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);
                        stack.push(result);
                        break;
                    case "k":
                        if (op2.doubleValue() == 0) throw new RuntimeException("1");
                        stack.push(applyPercentOperator(op1, op2, "/"));
                        break;
                    case "j":
                        result = op1.multiply(op2);
                        error = toErrorCode(result.doubleValue());
                        if (error != null) {
                            throw new RuntimeException(error);
                        }

                        result = result.setScale(307, RoundingMode.HALF_UP);
                        stack.push(result);
                        break;
                }
            }
        }

        return stack.pop();
    }

    // Maps non-finite values to error codes, null when the value is usable
    private static String toErrorCode(double value) {

        // String.valueOf prints a non-finite double exactly as "Infinity", "-Infinity" or "NaN".
        if (String.valueOf(value).equals("Infinity")) return "100";
        if (String.valueOf(value).equals("-Infinity")) return "101";
        if (String.valueOf(value).equals("NaN")) return "90";

        if (String.valueOf(value).equals("∞")) return "5";

        return null;
    }

    // Turns a percent-subtract "b" into a negated percent "f" when a "$" precedes it before any operator
    private static String normalizeTokens(String str) {
        StringBuilder result = new StringBuilder();
        String[] parts = str.split(" ");

        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("b")) {
                int temp = i;
                boolean change = false;
                // The walk starts at the "b" itself and moves left; any of the four basic
                // operators or the start of the list ends it, and an "f" ends it without a change.
                while (temp > -1 && !isOperator(parts[temp])) {
                    if (parts[temp].equals("f")) break;
                    if (parts[temp].equals("$")) {
                        change = true;
                        break;
                    }
                    temp--;
                }
                if (change) parts[i] = "f";
            }
            result.append(parts[i]).append(" ");
        }
        return result.toString().trim();
    }

    /**
     * ":", "j" and the letter tokens are not barriers for normalizeTokens.
     */
    private static boolean isOperator(String token) {
        return (token.equals("+") || token.equals("-") || token.equals("/") || token.equals("*"));
    }

    /**
     * Applies op2 as a percentage of op1: "+" gives op1 + op1/100*op2, "-" gives op1 - op1/100*op2
     * (50 and 10 give 45), "*" gives op1/100*op2 (50 and 10 give 5), and "/" gives op1/op2*100.
     */
    private static BigDecimal applyPercentOperator(BigDecimal op1, BigDecimal op2, String ch) {
        BigDecimal result = BigDecimal.ZERO;
        BigDecimal temp;
        switch (ch) {
            case "+":
                temp = op1.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP);
                temp = temp.multiply(op2);
                result = op1.add(temp);
                break;
            case "-":
                temp = op1.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP);
                temp = temp.multiply(op2);
                result = op1.subtract(temp);
                break;
            case "*":
                temp = op1.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP);
                result = temp.multiply(op2);
                break;
            case "/":
                temp = op1.divide(op2, 307, RoundingMode.HALF_UP);
                temp = temp.multiply(new BigDecimal("100"));
                result = temp;
                break;
        }

        // The result keeps the same 307-digit scale as the other operators.
        result = result.setScale(307, RoundingMode.HALF_UP);
        return result;
    }

    private static String toPostfix(String infix, Map<String, Integer> precedence) {
        return shuntingYard(infix, precedence, "(", ")");
    }

    /**
     * Standard shunting-yard conversion, where every PRECEDENCE key, including the letter tokens,
     * is an operator even when typed directly; all keys are single characters, so two keys never
     * match at the same position.
     */
    private static String shuntingYard(String infix, Map<String, Integer> precedence, String lParen, String rParen) {
        List<String> output = new ArrayList<>();
        Stack<String> stack = new Stack<>();

        // Removing spaces also merges digits split by spaces, so "1 2" is read as 12.
        infix = infix.replace(" ", "");
        Set<String> keySet = new HashSet<>(precedence.keySet());

        boolean loop = true;
        int startPos = 0, nextPos;

        while (loop) {
            nextPos = infix.length();
            String next = "";

            // Finds the earliest operator at or after startPos; nextPos stays at the length when
            // none is left.
            for (String nextOp : keySet) {
                int pos = infix.indexOf(nextOp, startPos);
                // A "-" right after "(" or another operator is the sign of the operand that follows.
                if (nextOp.equals("-") && pos == startPos && pos > 0 && "(+-*/".indexOf(infix.charAt(pos - 1)) >= 0)
                    pos = infix.indexOf(nextOp, pos + 1);
                if (pos >= 0 && pos < nextPos) {
                    nextPos = pos;
                    next = nextOp;
                }
            }

            if (nextPos == infix.length()) {
                loop = false;
            } else {
                // Text between two operators is the operand; adjacent operators leave nothing to
                // add.
                if (startPos != nextPos) output.add(infix.substring(startPos, nextPos));
                if (next.equals(lParen)) stack.push(next);
                else if (next.equals(rParen)) {
                    // A ")" with no "(" empties the stack, so peek throws, and the empty result
                    // makes the evaluators throw "0".
                    try {
                        while (!stack.peek().equals(lParen)) {
                            output.add(stack.pop());
                        }
                    } catch (Exception e) {
                        return "";
                    }
                    if (!stack.empty()) stack.pop();
                } else {
                    // Pops operators whose value is less than or equal to that of next, which
                    // gives left association: "2+3*4" yields "2 3 4 * +", while "8-2-1" pops the
                    // first "-" and yields "8 2 - 1 -".
                    while (!stack.empty() && !stack.peek().equals(lParen)) {
                        if (precedence.get(next) < precedence.get(stack.peek())) {
                            break;
                        }
                        output.add(stack.pop());
                    }
                    stack.push(next);
                }
                // Moves past the operator just handled.
                startPos = nextPos + next.length();
            }
        }
        // Adds the operand that follows the last operator.
        if (startPos != infix.length()) output.add(infix.substring(startPos));

        while (!stack.empty()) {
            // A "(" left open makes the result empty too.
            if (stack.peek().equals(lParen)) return "";
            output.add(stack.pop());
        }

        StringBuilder str = new StringBuilder();

        if (!output.isEmpty()) str.append(output.remove(0));
        while (!output.isEmpty()) str.append(" ").append(output.remove(0));


        String postfix = str.toString();
        // Replace "%" followed by an operator with the matching percent operator token
        if (postfix.contains("%")) {
            // The paired forms must be replaced before the bare "%", or "% +" would turn into
            // "0.01 * +". Only a "%" directly followed by an operator is rewritten: "50+10%*2"
            // gives "50 10 % 2 * +" and evaluates to 50.2.
            postfix = postfix.replace("% +", "a").replace("% -", "b");

            if (postfix.length() != 0 && postfix.contains("b")) {
                postfix = normalizeTokens(postfix);
            }

            // A remaining "%" means multiplying by 0.01, so "10%" becomes "10 0.01 *", which gives
            // 0.1.
            postfix = postfix.replace("% *", "c").replace("% /", "k").replace("%", "0.01 *");
        }

        return postfix;
    }
}
