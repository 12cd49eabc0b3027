/*
 * Evaluates a calculator expression string to a BigDecimal in two stages: shuntingYard rewrites
 * the infix text into a space-separated postfix string, then evaluate walks those tokens with a
 * value stack. Both stages recognise operators through the shared static precedences map, so a key
 * added there also needs a case in evaluate's switch, or it would pop its operands and push
 * nothing. After the postfix is joined, a "%" directly followed by +, -, * or / is folded into the
 * single-letter operators a, b, c and k, and normalizeNegation may turn b into f. Failures surface
 * as RuntimeExceptions whose message is a numeric code string, including the codes errorCodeFor
 * returns for infinite or NaN results.
 */
package com.mirilor.mc.calculator.free.rpn;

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

class ExpressionEvaluator {
    /**
     * Maps each operator token to a priority where a lower number binds tighter, because
     * shuntingYard pops stacked operators whose number is less than or equal to the incoming one.
     * Its key set is also the full list of substrings shuntingYard splits the input on, and
     * evaluate treats a token as an operator exactly when it is a key here.
     */
    private static final Map<String, Integer> precedences = new HashMap<>();
    /**
     * Closed-form approximation of n! that factorial uses above 20; for large n the Math.pow term
     * grows past the double range and yields Infinity, which evaluate reports as "100".
     */
    private static double stirlingFactorial(double n) {
        return Math.sqrt(2 * Math.PI * n) * Math.pow((n + (1 / (12 * n - 1 / (10 * n)))) / Math.E, n);
    }
    /**
     * Multiplies n by factorial(n - 1), so each step re-runs factorial's checks; 5 unwinds to
     * 5*4*3*2*1 = 120 in double arithmetic.
     */
    private static double factorialRecursive(double n) {
        return n * factorial(n - 1);
    }
    /**
     * Accepts only non-negative whole numbers and throws "3" for anything else, such as 2.5 or -1.
     * Both 0 and 1 give 1, values up to 20 use the recursive product, and larger ones switch to
     * the approximation.
     */
    private static double factorial(double n) {
        if (n % 1 != 0 || n < 0) {
            throw new RuntimeException("3");
        }
        if (n <= 1) {
            return 1;
        }
        if (n > 20) {
            return stirlingFactorial(n);
        }
        return factorialRecursive(n);
    }


    static {
        // Prefix functions sit at 1, so they bind tighter than every other operator; in evaluate
        // each reads only its right-hand operand.
        precedences.put("in", 1);
        precedences.put("os", 1);
        precedences.put("rt", 1);
        precedences.put("rn", 1);
        precedences.put("rs", 1);
        precedences.put("tn", 1);
        precedences.put("lg", 1);
        precedences.put("ln", 1);
        precedences.put("xp", 1);
        precedences.put("nd", 1);
        // Root operator: in evaluate the left operand is the index and the right operand the
        // radicand.
        precedences.put("Z", 2);

        precedences.put("²", 3);
        precedences.put("³", 3);
        precedences.put("!", 3);

        precedences.put("%", 3);
        // ^ and p share 5, and equal priorities are popped before the new one is pushed, so 2^3^2
        // becomes "2 3 ^ 2 ^" and means (2^3)^2 = 64.
        precedences.put("^", 5);
        precedences.put("p", 5);
        // mult and div share the level of * and /; evaluate applies them with the right operand
        // negated.
        precedences.put("*", 6);
        precedences.put("mult", 6);
        precedences.put("/", 6);
        precedences.put("div", 6);

        // + and - bind loosest of the ordinary operators: 2+3*4 becomes "2 3 4 * +" and gives 14,
        // while 2*3+4 becomes "2 3 * 4 +".
        precedences.put("+", 7);
        precedences.put("-", 7);

        // Parentheses are keys so the scanner finds them, but shuntingYard handles them itself and
        // never writes them to the postfix output.
        precedences.put("(", 8);
        precedences.put(")", 8);

        // percent operators produced by shuntingYard
        precedences.put("a", 9);
        precedences.put("b", 9);
        precedences.put("c", 9);
        precedences.put("k", 9);
        precedences.put("f", 9);
    }

    /**
     * Operands are pushed; each operator pops the top value as currentVal (its right operand) and
     * the one beneath as nextVal (its left operand), then pushes one result. radians selects
     * whether trig inputs and inverse-trig outputs are in radians rather than degrees.
     */
    static BigDecimal evaluate(String expr, boolean radians) {
        String postfix = infixToRpn(expr, precedences);
        // shuntingYard returns the empty string for unbalanced parentheses, and empty input also
        // yields it; both are reported as "0".
        if (postfix.length() == 0) {
          throw new RuntimeException("0");
        }
        StringTokenizer tk = new StringTokenizer(postfix, " ");
        Stack<BigDecimal> stack = new Stack<>();
        while (tk.hasMoreTokens()) {
            String token = tk.nextToken();
            if (precedences.containsKey(token)) {
                // A missing operand reads as zero, which is how a leading minus works: "-5"
                // becomes "5 -", giving 0 - 5 = -5. Both values are popped even for one-operand
                // operators, so the one such an operator ignores is lost.
                BigDecimal currentVal = stack.empty() ? BigDecimal.ZERO : stack.pop();
                BigDecimal nextVal = stack.empty() ? BigDecimal.ZERO : stack.pop();
                double opResult;
                switch (token) {
                    case "+":
                        BigDecimal add = nextVal.add(currentVal);
                        // The exact sum is converted to double only to test its range: a magnitude
                        // past the double limit becomes Infinity or -Infinity and is thrown as
                        // "100" or "101".
                        if(!errorCodeFor(add.doubleValue()).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(add.doubleValue()));
                        }
                        add = add.setScale(307, RoundingMode.HALF_UP);
                        stack.push(add);
                        break;
                    case "-":
                        BigDecimal minus = nextVal.subtract(currentVal);
                        if(!errorCodeFor(minus.doubleValue()).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(minus.doubleValue()));
                        }
                        minus = minus.setScale(307, RoundingMode.HALF_UP);
                        stack.push(minus);
                        break;
                    case "*":
                        BigDecimal mult = nextVal.multiply(currentVal);
                        // For example 1A200 * 1A200 is 1E400, whose doubleValue is Infinity, so
                        // "100" is thrown.
                        if(!errorCodeFor(mult.doubleValue()).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(mult.doubleValue()));
                        }
                        mult = mult.setScale(307, RoundingMode.HALF_UP);
                        stack.push(mult);
                        break;
                    case "/":
                        // A zero divisor, judged by its double value, throws "1" before
                        // BigDecimal.divide could throw ArithmeticException.
                        if(currentVal.doubleValue() == 0) {
                            throw new RuntimeException("1");
                        }
                        // The quotient is rounded to 307 decimal places, so non-terminating
                        // results such as 1/3 do not throw.
                        BigDecimal div = nextVal.divide(currentVal, 307, RoundingMode.HALF_UP);
                        if(!errorCodeFor(div.doubleValue()).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(div.doubleValue()));
                        }
                        stack.push(div);
                        break;
                    // Pushes the right operand divided by 100; the popped left operand is
                    // discarded.
                    case "%":
                        BigDecimal percent100 = new BigDecimal("100");
                        BigDecimal toPush = currentVal.divide(percent100, 307, RoundingMode.HALF_UP);
                        stack.push(toPush);
                        break;
                    // Postfix operators !, ² and ³ work on nextVal, the left operand, and drop the
                    // top value, so they need an operand token to their right: "5!$" becomes "5 $
                    // !", the "$" reads as 0, and 5! = 120 is pushed.
                    case "!":
                        opResult = factorial(nextVal.doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal result = new BigDecimal(opResult);
                        stack.push(result.setScale(307, RoundingMode.HALF_UP));
                        break;
                    // a, b, c and k come from a "%" directly followed by +, -, * or / in the
                    // postfix; the left operand is the base and the right the percentage, so
                    // "200+10%" becomes "200 10 a" and gives 200 + 2*10 = 220.
                    case "a":
                        BigDecimal plusPercent = percentOperation(nextVal,currentVal, "+");
                        stack.push(plusPercent);
                        break;
                    case "b":
                        BigDecimal minusPercent = percentOperation(nextVal,currentVal, "-");
                        stack.push(minusPercent);
                        break;
                    case "c":
                        BigDecimal multPercent = percentOperation(nextVal,currentVal, "*");
                        stack.push(multPercent);
                        break;
                    case "k":
                        // The percentage is checked for zero here because percentOperation divides
                        // by it for "/".
                        if(currentVal.doubleValue() == 0) {
                            throw new RuntimeException("1");
                        }
                        BigDecimal divPercent = percentOperation(nextVal,currentVal, "/");
                        stack.push(divPercent);
                        break;
                    // f replaces b when normalizeNegation finds a "$" before it; it pushes minus
                    // the right operand over 100 and drops the left one, so "$-5%" becomes "$ 5 f"
                    // and yields -0.05.
                    case "f":
                        BigDecimal percent100F = new BigDecimal("100");
                        BigDecimal toPushF = currentVal.negate().divide(percent100F, 307, RoundingMode.HALF_UP);
                        stack.push(toPushF);
                        break;
                    case "p":
                        // p raises the left operand to the negated right operand, so "2 3 p" gives
                        // 2^-3 = 0.125.
                        opResult = Math.pow(nextVal.doubleValue(), currentVal.negate().doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal powResult = new BigDecimal(opResult);
                        stack.push(powResult.setScale(307, RoundingMode.HALF_UP));
                        break;
                    case "Z":
                        // The right operand is the radicand and the left the index, so "3Z8"
                        // becomes "3 8 Z" and takes the cube root of 8.
                        double radicand = currentVal.doubleValue();
                        // A negative radicand is allowed only with an odd whole index, otherwise
                        // "90" is thrown; its absolute value is rooted and the sign restored
                        // below, so index 3 with radicand -8 gives about -2.
                        if (radicand < 0) {
                            if (nextVal.doubleValue()%1 != 0) {
                                throw new RuntimeException("90");
                            }
                            if (nextVal.doubleValue()%2 == 0) {
                                throw new RuntimeException("90");
                            }
                            radicand *= -1;
                        }
                        opResult = Math.pow(radicand, 1 / nextVal.doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        // BigDecimal.valueOf uses the double's decimal string, unlike the new
                        // BigDecimal(double) of the other cases, which keeps the full binary
                        // expansion until setScale rounds it.
                        BigDecimal z = BigDecimal.valueOf(opResult);
                        if (currentVal.doubleValue() < 0) {
                            z = z.negate();
                        }
                        stack.push(z.setScale(307, RoundingMode.HALF_UP));
                        break;
                    case "^":
                        opResult = Math.pow(nextVal.doubleValue(), currentVal.doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal powerResult = new BigDecimal(opResult);
                        stack.push(powerResult.setScale(307, RoundingMode.HALF_UP));
                        break;
                    case "²":
                        // Like !, the square and cube apply to nextVal, the left operand.
                        opResult = Math.pow(nextVal.doubleValue(), 2);
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal secondPowerResult = new BigDecimal(opResult);
                        stack.push(secondPowerResult.setScale(307, RoundingMode.HALF_UP));
                        break;
                    case "³":
                        opResult = Math.pow(nextVal.doubleValue(), 3);
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal thirdPowerResult = new BigDecimal(opResult);
                        stack.push(thirdPowerResult.setScale(307, RoundingMode.HALF_UP));
                        break;
                    // Prefix functions read currentVal and drop nextVal, so a "$" placeholder
                    // before one keeps the left operand: "2+$in30" becomes "2 $ 30 in +", giving
                    // 2.5 in degree mode.
                    case "in":
                        double tmpCurrentValSin = currentVal.doubleValue();
                        // In degree mode the input is converted first; sin of 30 degrees comes out
                        // as 0.49999999999999994 and the 12-place rounding below turns it into
                        // 0.500000000000.
                        if(!radians) {
                            tmpCurrentValSin = Math.toRadians(tmpCurrentValSin);
                        }
                        opResult = Math.sin(tmpCurrentValSin);
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal sinResult = new BigDecimal(opResult);
                        sinResult = sinResult.setScale(12, RoundingMode.HALF_UP);
                        stack.push(sinResult);
                        break;
                    case "xp":
                        opResult = Math.exp(currentVal.doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal expResult = new BigDecimal(opResult);
                        expResult = expResult.setScale(307, RoundingMode.HALF_UP);
                        stack.push(expResult);
                        break;
                    case "tn":
                        double tmpCurrentValTan;
                        if(radians) {
                            tmpCurrentValTan = currentVal.doubleValue();
                        } else {
                            // Only exact 90 and 270 are rejected up front in degree mode; other
                            // inputs go through tan and the usual Infinity/NaN check.
                            if(currentVal.doubleValue() == 90 || currentVal.doubleValue() == 270) {
                                throw new RuntimeException("90");
                            }
                            tmpCurrentValTan = Math.toRadians(currentVal.doubleValue());
                        }
                        opResult = Math.tan(tmpCurrentValTan);
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal tanResult = new BigDecimal(opResult);
                        tanResult = tanResult.setScale(12, RoundingMode.HALF_UP);
                        stack.push(tanResult);
                        break;
                    case "nd":
                        // Whole numbers skip rounding and are pushed through
                        // BigDecimal.valueOf(double), so 5 comes back as 5.0; other values go
                        // through Math.round, which rounds halves upward: 2.5 gives 3 and -2.5
                        // gives -2.
                        if(currentVal.doubleValue()%1 == 0) {
                            currentVal = currentVal.setScale(307, RoundingMode.HALF_UP);
                            stack.push(BigDecimal.valueOf(currentVal.doubleValue()));
                            break;
                        }
                        opResult = Math.round(currentVal.doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal rounded = new BigDecimal(opResult);
                        BigDecimal roundedResult;
                        roundedResult = rounded.setScale(12, RoundingMode.HALF_UP);
                        stack.push(roundedResult);
                        break;
                    case "lg":
                        // lg and ln of 0 give -Infinity, thrown as "101", and of a negative number
                        // NaN, thrown as "90".
                        opResult = Math.log10(currentVal.doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal logLResult = new BigDecimal(opResult);
                        logLResult = logLResult.setScale(12, RoundingMode.HALF_UP);
                        stack.push(logLResult);
                        break;
                    case "ln":
                        opResult = Math.log(currentVal.doubleValue());
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal logResult = new BigDecimal(opResult);
                        logResult = logResult.setScale(12, RoundingMode.HALF_UP);
                        stack.push(logResult);
                        break;
                    case "os":
                        double tmpCurrentValCos = currentVal.doubleValue();
                        if(!radians) {
                            tmpCurrentValCos = Math.toRadians(tmpCurrentValCos);
                        }
                        opResult = Math.cos(tmpCurrentValCos);
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal cosResult = new BigDecimal(opResult);
                        // Unlike the other 12-place cases, cosine rounds half to even.
                        cosResult = cosResult.setScale(12, RoundingMode.HALF_EVEN);
                        stack.push(cosResult);
                        break;
                    case "rt":
                        // Inverse functions convert their output, not their input, to degrees when
                        // radians is false.
                        opResult = (Math.atan(currentVal.doubleValue()));
                        if(!radians) {
                            opResult = Math.toDegrees(opResult);
                        }
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal arcTan = new BigDecimal(opResult);
                        arcTan = arcTan.setScale(12, RoundingMode.HALF_UP);
                        stack.push(arcTan);
                        break;
                    case "rn":
                        // asin and acos of values outside [-1, 1] give NaN, which is thrown as
                        // "90".
                        opResult = Math.asin(currentVal.doubleValue());
                        if(!radians) {
                            opResult = Math.toDegrees(opResult);
                        }
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal arcSin = new BigDecimal(opResult);
                        arcSin = arcSin.setScale(12, RoundingMode.HALF_UP);
                        stack.push(arcSin);
                        break;
                    case "rs":
                        opResult = Math.acos(currentVal.doubleValue());
                        if(!radians) {
                            opResult = Math.toDegrees(opResult);
                        }
                        if (!errorCodeFor(opResult).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(opResult));
                        }
                        BigDecimal arcCos = new BigDecimal(opResult);
                        arcCos = arcCos.setScale(12, RoundingMode.HALF_UP);
                        stack.push(arcCos);
                        break;
                    case "div":
                        // div divides the left operand by the negated right one, so "6 3 div"
                        // gives -2; a zero divisor throws "1" first.
                        if(currentVal.negate().doubleValue() == 0) {
                            throw new RuntimeException("1");
                        }
                        BigDecimal divN = nextVal.divide(currentVal.negate(), 307, RoundingMode.HALF_UP);
                        if(!errorCodeFor(divN.doubleValue()).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(divN.doubleValue()));
                        }
                        stack.push(divN);
                        break;
                    case "mult":
                        // mult multiplies by the negated right operand: "4 3 mult" gives -12.
                        BigDecimal multN = nextVal.multiply(currentVal.negate());
                        if(!errorCodeFor(multN.doubleValue()).equals("NULL")) {
                            throw new RuntimeException(errorCodeFor(multN.doubleValue()));
                        }
                        multN = multN.setScale(307, RoundingMode.HALF_UP);
                        stack.push(multN);
                        break;
                }
            } else {
                // '$' stands for a zero digit, 'S' and 'A' for negative and positive exponents
                token = token.replace("$", "0");
                // S marks a negative exponent: "2S3" becomes "2E-3". The exponent must be a whole
                // number or "0" is thrown, and one above 330 replaces the whole token with "0.0".
                if(token.contains("S")) {
                    String tmpE = token.substring(token.indexOf("S")+1);
                    token = token.replace("S", "E-");
                    try {
                        double tmpEDouble = Double.parseDouble(tmpE);
                        if(tmpEDouble%1 != 0) {
                            throw new RuntimeException("0");
                        }
                        if(tmpEDouble > 330) {
                            token = "0.0";
                        }
                    } catch (NumberFormatException e) {
                        throw new RuntimeException("0");
                    }
                }
                // A marks a positive exponent: "1A5" becomes "1E+5". Exponents above 307 throw
                // "100" before the number itself is parsed.
                if(token.contains("A")) {
                    String tmpE = token.substring(token.indexOf("A")+1);
                    try {
                        double tmpEDouble = Double.parseDouble(tmpE);
                        if(tmpEDouble %1 != 0) {
                            throw new RuntimeException("0");
                        }
                        if(tmpEDouble > 307) {
                            throw new RuntimeException("100");
                        }
                    } catch (NumberFormatException e) {
                        throw new RuntimeException("0");
                    }
                    token = token.replace("A", "E+");
                }
                try {
                    // Parsing to double rejects malformed text with "0" and maps an infinite value
                    // to its error code; the exact BigDecimal is then built from the same text.
                    if(!errorCodeFor(Double.parseDouble(token)).equals("NULL")) {
                        throw new RuntimeException(errorCodeFor(Double.parseDouble(token)));
                    }
                } catch (NumberFormatException e) {
                    throw new RuntimeException("0");
                }
                stack.push(new BigDecimal(token));
            }
        }
        // Each token pushes exactly one value, so the stack is not empty here; only the top value
        // is returned and anything beneath it is ignored.
        return stack.pop();
    }
    // Maps infinite and NaN values to the error codes thrown by evaluate
    private static String errorCodeFor(double d) {
        if(String.valueOf(d).equals("Infinity")) {
            return "100";
        }
        if(String.valueOf(d).equals("-Infinity")) {
            return "101";
        }
        if(String.valueOf(d).equals("NaN")) {
            return "90";
        }
        // Any finite value, including 0 and -0.0, yields the text "NULL", which callers compare
        // with equals.
        return "NULL";
    }
    // Turns a "b" into "f" when, looking back, a "$" comes before any binary operator or "f"
    private static String normalizeNegation(String postFix) {
        // Tokens are rejoined with single spaces so the result keeps the spacing of shuntingYard's
        // output.
        StringBuilder normalized = new StringBuilder();
        String[] tokens = postFix.split(" ");
        for(int i =0; i<tokens.length; i++) {
            if(tokens[i].equals("b")) {
                // The scan runs from the "b" itself back to the start and stops at the first +, -,
                // *, / or f; "$ 5 b" has none before its "$", so it becomes "$ 5 f", while "200 10
                // b" keeps its b.
                for(int j = i; j>-1; j--) {
                    if(isBinaryOperator(tokens[j]) || tokens[j].equals("f")) {
                        break;
                    }
                    if(tokens[j].equals("$")) {
                        tokens[i] = "f";
                        break;
                    }
                }
            }
            normalized.append(tokens[i]).append(" " );
        }
        return normalized.toString().trim();
    }
    /**
     * nextVal is the base and targetFrom the percentage. For + and - the base is scaled by the
     * percentage over 100 and added or subtracted, * returns just that share, and / expresses the
     * base as a percentage of targetFrom; with 200 and 10 they give 220, 180, 20 and 2000.
     */
    private static BigDecimal percentOperation(BigDecimal nextVal, BigDecimal targetFrom, String targetOperation) {
        BigDecimal result = BigDecimal.ZERO;
        BigDecimal percent100 = BigDecimal.valueOf(100);
        switch (targetOperation) {
            case "+":
                result = nextVal.add(nextVal.divide(percent100, 307, RoundingMode.HALF_UP).multiply(targetFrom));
                break;
            case "-":
                result = nextVal.subtract(nextVal.divide(percent100, 307, RoundingMode.HALF_UP).multiply(targetFrom));
                break;
            case "/":
                result = nextVal.divide(targetFrom, 307, RoundingMode.HALF_UP).multiply(percent100);
                break;
            case "*":
                result = nextVal.divide(percent100, 307, RoundingMode.HALF_UP).multiply(targetFrom);
                break;
        }
        return result.setScale(307, RoundingMode.HALF_UP);
    }
    /**
     * Only the four plain arithmetic symbols count; mult, div, ^ and p do not stop
     * normalizeNegation's scan.
     */
    private static boolean isBinaryOperator(String s) {
        return s.equals("+") || s.equals("-") || s.equals("/") || s.equals("*");
    }
    private static String infixToRpn(String expr, Map<String, Integer> ops) {
        return shuntingYard(expr, ops, "(", ")");
    }
    /**
     * Finds the earliest operator key from off, emits the text before it as an operand, and
     * applies the stack rules; operand text passes through as-is, e.g. "1.5A3". Returns "" when a
     * ")" has no matching "(" or a "(" is left open.
     */
    private static String shuntingYard(String expr, Map<String, Integer> ops, String openParen, String closeParen) {
        List<String> output = new ArrayList<>();
        Stack<String> stack = new Stack<>();
        // With spaces removed, operands are delimited only by operators, and the single spaces
        // added when joining output are what evaluate later splits on.
        expr = expr.replace(" ", "");
        Set<String> operators = new HashSet<>(ops.keySet());
        boolean matching = true;
        int off = 0;
        while (matching) {
            // expr.length() doubles as the no-match marker. Because the comparison is strict, when
            // two keys start at the same index the one met first in the set's iteration order is
            // kept.
            int next = expr.length();
            String match = "";
            for (String op : operators) {
                int idx = expr.indexOf(op, off);
                if (idx >= 0 && idx < next) {
                    match = op;
                    next = idx;
                }
            }
            if (next == expr.length()) {
                matching = false;
            } else {
                // Text between the previous operator and this one becomes an operand token;
                // adjacent operators produce none, which is how a leading "-" gets its implicit
                // zero left operand in evaluate.
                if (off != next) {
                    output.add(expr.substring(off, next));
                }
                if (match.equals(openParen)) {
                    stack.push(match);
                } else if (match.equals(closeParen)) {
                    try {
                        // Pops to output down to the matching "("; with no "(" on the stack, peek
                        // throws EmptyStackException and "" is returned.
                        while (!stack.peek().equals(openParen)) {
                            output.add(stack.pop());
                        }
                    } catch (Exception e) {
                        return "";
                    }
                    // Discards the "(" itself.
                    if (!stack.empty()) stack.pop();
                } else {
                    // Pops stacked operators whose number is less than or equal to the incoming
                    // one, stopping at a "(", so an operator inside parentheses never pops one
                    // outside them.
                    while (!stack.empty() &&
                            !stack.peek().equals(openParen) &&
                            ops.get(match) >= ops.get(stack.peek())) {
                        output.add(stack.pop());
                    }
                    stack.push(match);
                }
                off = next + match.length();
            }
        }
        // Text after the last operator is the final operand.
        if (off != expr.length()) {
            output.add(expr.substring(off));
        }
        while (!stack.empty()) {
            // A "(" left open also returns "", so evaluate throws "0".
            if (stack.peek().equals(openParen)) return "";
            output.add(stack.pop());
        }
        StringBuilder expression = new StringBuilder();
        if(!output.isEmpty()) {
            expression.append(output.remove(0));
        }
        while (!output.isEmpty()) {
            expression.append(" ");
            expression.append(output.remove(0));
        }
        String res = expression.toString();
        // The rewrite works on the joined text, so it needs "%" to be immediately followed by the
        // next operator in postfix order: "200+10%" gives "200 10 % +" and becomes "200 10 a", but
        // "10%+5" gives "10 % 5 +", whose "%" later turns into "0.01 *", giving 5.1.
        if(res.contains("%")) {
            res = res.replace("% +", "a");
            res = res.replace("% -", "b");
            // b is resolved before "% *" and "% /" are replaced, so their * and / are still
            // present to stop normalizeNegation's backward scan.
            if(!(res.length() == 0) && res.contains("b")) {
                res = normalizeNegation(res);
            }
            res = res.replace("% *", "c");
            res = res.replace("% /", "k");
            // Any "%" left becomes a multiplication by 0.01: "50%" yields "50 0.01 *", i.e. 0.5.
            res = res.replace("%", "0.01 *");
        }
        return res;
    }
}
