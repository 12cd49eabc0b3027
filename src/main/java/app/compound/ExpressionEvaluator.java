/*
 * Evaluates an arithmetic expression string using BigDecimal arithmetic. First, a shunting-yard
 * scan turns the infix text into a space-separated postfix string. Percent-plus-operator pairs are
 * then rewritten into single-letter operators, and the postfix tokens are folded on an operand
 * stack. Both stages share the static precedence table: it decides which characters the scanner
 * treats as operators and which postfix tokens the evaluator treats as operators. Failures surface
 * as a RuntimeException carrying a short code string, and an empty postfix is reported with the
 * same code as an unparsable number.
 */
package app.compound;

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
     * A lower number binds tighter. The scan pops a stacked operator while the incoming operator's
     * number is greater than or equal to it, so % (1) groups before * and / (2), which group
     * before + and - (3), and the merged percent letters (7) come last. Every key here is also a
     * character the scanner splits on.
     */
    private static final Map<String, Integer> precedences = new HashMap<>();
    static {
        precedences.put("%", 1);
        precedences.put("*", 2);
        precedences.put("p", 2);
        precedences.put("/", 2);
        precedences.put("d", 2);
        precedences.put("+", 3);
        precedences.put("-", 3);
        precedences.put(">", 3);
        precedences.put("<", 3);
        precedences.put("t", 3);
        precedences.put("m", 3);
        precedences.put("z", 3);
        precedences.put("y", 3);
        precedences.put("Z", 3);
        precedences.put("Y", 3);
        precedences.put("a", 7);
        precedences.put("b", 7);
        precedences.put("c", 7);
        precedences.put("e", 7);
        precedences.put("f", 7);
    }

    /**
     * Converts to postfix, then folds left to right: numbers are pushed, and each operator pops
     * its right operand and then its left. A missing left operand reads as zero, so -5 becomes 5 -
     * and evaluates to 0 - 5 = -5.
     */
    static BigDecimal evaluate(String expression) {
        String postfix = toPostfix(expression, precedences);
        // An empty postfix comes from blank input or from a right parenthesis with no matching
        // left one.
        if (postfix.length() == 0)
            throw new RuntimeException("0");

        StringTokenizer tokenizer = new StringTokenizer(postfix, " ");
        Stack<BigDecimal> stack = new Stack<>();

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (precedences.containsKey(token)) {
                try {
                    BigDecimal rhs = stack.pop();
                    BigDecimal lhs = (stack.empty() ? BigDecimal.ZERO : stack.pop());
                    BigDecimal res;
                    switch (token) {
                        case "*":
                            res = lhs.multiply(rhs);
                            break;
                        // Multiplies by the negated right operand: 3 p 4 gives -12.
                        case "p":
                            res = lhs.multiply(rhs.negate());
                            break;
                        // Quotients keep 307 decimal places with HALF_EVEN rounding, so 1 / 3
                        // yields a long 0.333... instead of throwing for a non-terminating
                        // expansion.
                        case "/":
                            if (rhs.doubleValue() != 0)
                                res = lhs.divide(rhs, 307, RoundingMode.HALF_EVEN);
                            else throw new RuntimeException("1");
                            break;
                        // Same as division but by the negated right operand: 8 d 2 gives -4.
                        case "d":
                            if (rhs.negate().doubleValue() != 0)
                                res = lhs.divide(rhs.negate(), 307, RoundingMode.HALF_EVEN);
                            else throw new RuntimeException("1");
                            break;

                        case "+":
                            res = lhs.add(rhs);
                            break;
                        case "-":
                            res = lhs.subtract(rhs);
                            break;

                        // Letters a, b, c and e come from a percent sign merged with the following
                        // operator in convertToPostfix. For 50+10% the postfix 50 10 a gives 50 +
                        // 50/100*10 = 55.
                        case "a": // +
                            res = applyPercent(lhs, rhs, "+");
                            break;
                        case "b": // -
                            res = applyPercent(lhs, rhs, "-");
                            break;
                        case "c": // *
                            res = applyPercent(lhs, rhs, "*");
                            break;
                        case "e":
                            if (rhs.doubleValue() != 0)
                                res = applyPercent(lhs, rhs, "/");
                            else
                                throw new RuntimeException("1");
                            break;
                        // Ignores the popped left operand and yields the negated percentage: -10%
                        // ends up as 10 f and gives -0.1.
                        case "f":
                            res = rhs.negate().divide(new BigDecimal("100"), 307, RoundingMode.HALF_EVEN);
                            break;
                        case "%":
                            res = rhs.divide(new BigDecimal("100"), 307, RoundingMode.HALF_EVEN);
                            break;
                        // Relative change of lhs over rhs in percent: 120 > 100 gives
                        // (120-100)/100*100 = 20.
                        case ">":
                            if (rhs.doubleValue() != 0)
                                res = lhs.subtract(rhs)
                                        .divide(rhs, 307, RoundingMode.HALF_EVEN)
                                        .multiply(new BigDecimal("100"));
                            else
                                throw new RuntimeException("2");
                            break;
                        // Shortfall of lhs below rhs in percent: 80 < 100 gives (100-80)/100*100 =
                        // 20.
                        case "<":
                            if (rhs.doubleValue() != 0)
                                res = rhs.subtract(lhs)
                                        .divide(rhs, 307, RoundingMode.HALF_EVEN)
                                        .multiply(new BigDecimal("100"));
                            else
                                throw new RuntimeException("3");
                            break;
                        // Divides lhs + rhs by the negated rhs: 50 t 100 gives 150/-100*100 =
                        // -150.
                        case "t":
                            if (rhs.doubleValue() != 0)
                                res = lhs.add(rhs)
                                        .divide(rhs.negate(), 307, RoundingMode.HALF_EVEN)
                                        .multiply(new BigDecimal("100"));
                            else
                                throw new RuntimeException("3");
                            break;
                        // Works on the negated rhs: 50 m 100 gives (-100-50)/-100*100 = 150.
                        case "m":
                            if (rhs.negate().doubleValue() != 0)
                                res = rhs.negate().subtract(lhs)
                                        .divide(rhs.negate(), 307, RoundingMode.HALF_EVEN)
                                        .multiply(new BigDecimal("100"));
                            else
                                throw new RuntimeException("3");
                            break;
                        case "z":
                            if (rhs.doubleValue() != 0) {
                                // Gives lhs as a percent of rhs, computed as 100 / (rhs / lhs): 25
                                // z 200 gives 12.5. A zero lhs returns 0 directly because ratio would
                                // be zero. The final quotient keeps 32 digits.
                                if (lhs.doubleValue() == 0)
                                    res = BigDecimal.ZERO;
                                else {
                                    BigDecimal hundred = new BigDecimal("100");
                                    BigDecimal ratio = rhs.divide(lhs, 307, RoundingMode.HALF_EVEN);
                                    res = hundred.divide(ratio, 32, RoundingMode.HALF_EVEN);
                                }
                            } else
                                throw new RuntimeException("2");
                            break;
                        // Takes rhs percent of lhs: 200 y 15 gives 15/100*200 = 30. A zero rhs
                        // yields zero instead of an error.
                        case "y":
                            if (rhs.doubleValue() != 0) {
                                res = rhs.divide(new BigDecimal("100"), 307, RoundingMode.HALF_EVEN).multiply(lhs);
                            } else
                                res = BigDecimal.ZERO;
                            break;
                        // Negated form of z: 25 Z 200 gives -100/(200/25) = -12.5.
                        case "Z":
                            if (rhs.doubleValue() != 0) {
                                if (lhs.doubleValue() == 0)
                                    res = BigDecimal.ZERO;
                                else {
                                    BigDecimal minusHundred = new BigDecimal("-100");
                                    BigDecimal ratio = rhs.divide(lhs, 307, RoundingMode.HALF_EVEN);
                                    res = minusHundred.divide(ratio, 32, RoundingMode.HALF_EVEN);
                                }
                            } else
                                throw new RuntimeException("3");
                            break;
                        // Negated form of y: 200 Y 15 gives -30.
                        case "Y":
                            if (rhs.doubleValue() != 0) {
                                res = rhs.divide(new BigDecimal("-100"), 307, RoundingMode.HALF_EVEN).multiply(lhs);
                            } else
                                res = BigDecimal.ZERO;
                            break;
                        default:
                            continue; // impossible
                    }

                    stack.push(res);
                } catch (NumberFormatException ignored) {
                    throw new RuntimeException("3");
                }
            } else {
                // A token that fails to parse is an error in the expression.
                try {
                    // The $ token counts as zero here; normalizeTokens also looks for it when
                    // deciding whether a following b becomes f.
                    if (token.equals("$"))
                        token = "0";

                    // Scientific notation
                    if (token.contains("S"))
                        token = BigDecimal.valueOf(Double.parseDouble(token.replace("S", "E-"))).toPlainString();
                    if (token.contains("A")) {
                        double value = Double.parseDouble(token.replace("A", "E+"));
                        // Exponents beyond the double range parse to infinity, which BigDecimal
                        // cannot hold, so they are rejected before conversion.
                        if (Double.isInfinite(value))
                            throw new RuntimeException("2");
                        token = BigDecimal.valueOf(value).toPlainString();
                    }

                    // Any other non-operator token fails here with NumberFormatException,
                    // including an unmatched ( left in the postfix.
                    stack.push(new BigDecimal(token));
                } catch (NumberFormatException ignored) {
                    throw new RuntimeException("0");
                }
            }
        }

        // The result is whatever the last step left on top of the stack.
        return stack.pop();
    }

    /**
     * Works on postfix tokens after % + and % - have been merged. A b whose left operand is
     * missing or is the $ marker becomes f, so it yields the negated percentage instead of
     * reducing a left value; for 10 b, the b sits at index 1 and the i < 2 test applies.
     */
    private static String normalizeTokens(String expression) {
        StringBuilder res = new StringBuilder();
        try {
            String[] tokens = expression.split(" ");
            for (int i = 0; i < tokens.length; i++) {
                // Turns "b" into "f" when "$" is two tokens back or no left operand comes before
                // it, or when an operator precedes it and "$" is four tokens back.
                if (tokens[i].equals("b") && (i < 2 || tokens[i - 2].equals("$")))
                    tokens[i] = "f";
                if (tokens[i].equals("b") && isOperator(tokens[i - 1]) && i >= 4 && tokens[i - 4].equals("$"))
                    tokens[i] = "f";

                res.append(tokens[i]).append(" ");
            }
        } catch (Exception ignored) {
        }

        // Trimming drops the space appended after the last token.
        return res.toString().trim();
    }
    private static boolean isOperator(String s) {
        return s.equals("+") || s.equals("-") || s.equals("*") || s.equals("/") || s.equals("z") || s.equals("y") || s.equals("m") || s.equals("t");
    }
    /**
     * Treats value as a percentage of lhs. With lhs 200 and value 10, + gives 220, - gives 180, *
     * gives 20, and / gives 200/10*100 = 2000.
     */
    private static BigDecimal applyPercent(BigDecimal lhs, BigDecimal value, String operator) {
        BigDecimal res = BigDecimal.ZERO;
        switch (operator) {
            case "+":
                res = lhs.add(lhs.divide(new BigDecimal("100"), 307, RoundingMode.HALF_EVEN).multiply(value));
                break;
            case "-":
                res = lhs.subtract(lhs.divide(new BigDecimal("100"), 307, RoundingMode.HALF_EVEN).multiply(value));
                break;
            case "*":
                res = lhs.divide(new BigDecimal("100"), 307, RoundingMode.HALF_EVEN).multiply(value);
                break;
            case "/":
                res = lhs.divide(value, 307, RoundingMode.HALF_EVEN).multiply(new BigDecimal("100"));
                break;
        }
        return res;
    }

    private static String toPostfix(String infix, Map<String, Integer> operators) {
        return convertToPostfix(infix, operators, "(", ")");
    }
    /**
     * Each pass finds the earliest operator or brace at or after last, emits the text before it as
     * one number token, then handles the brace or operator. Because every operator is one
     * character long, that earliest index is never shared by two operators.
     */
    private static String convertToPostfix(String expression, Map<String, Integer> operators, String leftBrace, String rightBrace) {
        List<String> tokens = new ArrayList<>();
        Stack<String> operations = new Stack<>();

        // Without spaces, splitting the finished postfix on single spaces yields exactly the
        // emitted tokens.
        expression = expression.replace(" ", ""); // remove spaces
        Set<String> availableOperations = new HashSet<>(operators.keySet());
        availableOperations.add(leftBrace);
        availableOperations.add(rightBrace);

        int last = 0;

        boolean hasNextOperator = true;
        while (hasNextOperator) {
            String operator = "";
            int index = expression.length();

            for (String action : availableOperations) {
                int i = expression.indexOf(action, last);
                if (i >= 0 && i < index) {
                    operator = action;
                    index = i;
                }
            }

            if (index == expression.length()) {
                // no operator found
                hasNextOperator = false;
            } else {
                // Operator found

                // Add number to tokens
                if (last != index)
                    tokens.add(expression.substring(last, index));

                if (operator.equals(leftBrace))
                    operations.push(operator); // Add "(" to operation stack
                else if (operator.equals(rightBrace)) {
                    // add everything inside of braces to tokens
                    try {
                        // Moves the bracketed operators to the output up to the matching (. An
                        // empty stack throws, and the whole conversion then yields an empty
                        // string.
                        while (!operations.peek().equals(leftBrace))
                            tokens.add(operations.pop());
                    } catch (Exception ignored) {
                        return "";
                    }

                    if (!operations.empty())
                        operations.pop(); // remove left brace
                } else { // Any other operator
                    // Equal precedence also pops, making operators left-associative. So 8-3-2
                    // gives 8 3 - 2 -, while 2+3*4 keeps + stacked and gives 2 3 4 * +.
                    while ((!operations.empty() && !operations.peek().equals(leftBrace)) &&
                            (operators.get(operator) >= operators.get(operations.peek())))
                        tokens.add(operations.pop());

                    operations.add(operator);
                }

                // Next scan iteration starts after the operator
                last = index + operator.length();
            }
        }

        // Add remaining expression
        if (last != expression.length())
            tokens.add(expression.substring(last));

        // Add everything from the stack to tokens
        while (!operations.empty())
            tokens.add(operations.pop());

        StringBuilder postfix = new StringBuilder();
        // Add first token
        if (!tokens.isEmpty())
            postfix.append(tokens.remove(0));
        // Add the rest of the tokens
        while (!tokens.isEmpty())
            postfix.append(" ").append(tokens.remove(0));

        // Since % pops before the operator it follows, 50+10% yields 50 10 % +, which the
        // replacements below turn into 50 10 a.
        String result = postfix.toString();
        // '%' followed by an operator is merged into a single percent operator like 'a'
        if (result.contains("%")) {
            result = result.replace("% +", "a")
                    .replace("% -", "b");
            // normalizeTokens runs only when a b exists, and before % * and % / are shortened and
            // bare % is expanded. The token positions it checks are therefore those of this
            // intermediate form.
            if (result.length() != 0 && result.contains("b"))
                result = normalizeTokens(result);
            // A remaining % has no operator to merge with, so 10% becomes 10 0.01 *, giving 0.1.
            result = result.replace("% *", "c")
                    .replace("% /", "e")
                    .replace("%", "0.01 *");
        }

        return result;
    }
}
