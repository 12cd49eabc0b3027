/*
 * Evaluates a calculator expression string to a BigDecimal in two passes. shuntingYard splits the
 * text at every key of the shared operatorPrecedence map, reorders it into space-separated
 * postfix, and rewrites percent forms into the single-letter operators a, b, c, k and f. evaluate
 * then walks that postfix with a value stack, checking each number and many results through
 * errorCode and throwing a RuntimeException whose message is a code string on failure. The radians
 * flag only changes the operators that call Math's sine, cosine, tangent and their inverses.
 */
package com.mirilor.mc.calculator.free.memory;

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

/**
 * Stateless: every member is static and all calls share the one precedence table.
 */
class ExpressionEvaluator {

   /**
    * Lower numbers bind tighter, since shuntingYard pops a stacked operator while the incoming
    * one's number is greater than or equal to it. Every key also acts as a tokenizer delimiter,
    * and evaluate treats any token found here as an operator rather than a number.
    */
   private static final Map<String, Integer> operatorPrecedence = new HashMap<>();

   static {
      operatorPrecedence.put("in", 1);
      operatorPrecedence.put("os", 1);
      operatorPrecedence.put("rt", 1);
      operatorPrecedence.put("rn", 1);
      operatorPrecedence.put("rs", 1);
      operatorPrecedence.put("tn", 1);
      operatorPrecedence.put("lg", 1);
      operatorPrecedence.put("ln", 1);
      operatorPrecedence.put("xp", 1);
      operatorPrecedence.put("nd", 1);
      operatorPrecedence.put("Z", 2);
      operatorPrecedence.put("²", 3);
      operatorPrecedence.put("³", 3);
      operatorPrecedence.put("!", 3);
      operatorPrecedence.put("%", 3);
      operatorPrecedence.put("^", 4);
      operatorPrecedence.put("p", 4);
      operatorPrecedence.put("*", 5);
      operatorPrecedence.put("mult", 5);
      operatorPrecedence.put("/", 5);
      operatorPrecedence.put("div", 5);
      operatorPrecedence.put("+", 5);
      operatorPrecedence.put("-", 5);
      operatorPrecedence.put("(", 6);
      operatorPrecedence.put(")", 6);
      // The percent rewrite at the end of shuntingYard emits a, b, c, k and f; their entries let
      // evaluate's containsKey route them to the operator switch.
      operatorPrecedence.put("a", 7);
      operatorPrecedence.put("b", 7);
      operatorPrecedence.put("c", 7);
      operatorPrecedence.put("k", 7);
      operatorPrecedence.put("f", 7);
   }

   /**
    * Called by factorial only for n above 20; returns sqrt(2πn)·((n + 1/(12n − 1/(10n)))/e)^n as a
    * double, which becomes Infinity once n is large enough to overflow Math.pow.
    */
   private static double stirlingApprox(double n) {
      return Math.sqrt(2.0D * Math.PI * n) * Math.pow((1.0D / (12.0D * n - 1.0D / (10.0D * n)) + n) / Math.E, n);
   }

   /**
    * Recurses back through factorial with n − 1, so for 4 the chain is 4·3·2·factorial(1) = 24.
    */
   private static double factorialStep(double n) {
      return n * factorial(n - 1.0D);
   }

   /**
    * Accepts only non-negative whole numbers and throws a code otherwise; 0 and 1 give 1, 2 to 20
    * multiply recursively, and larger n switch to stirlingApprox.
    */
   private static double factorial(double n) {
      if (n >= 0.0D && n % 1.0D == 0.0D) {
         return n <= 1.0D ? 1.0D : (n > 20.0D ? stirlingApprox(n) : factorialStep(n));
      } else {
         throw new RuntimeException("3");
      }
   }

   static BigDecimal evaluate(String expr, boolean radians) {
      String postfix = toPostfix(expr, operatorPrecedence);
      if (postfix.length() == 0) {
         throw new RuntimeException("0");
      } else {
         StringTokenizer st = new StringTokenizer(postfix, " ");
         Stack<BigDecimal> stack = new Stack<>();

         // Holds the last errorCode result; null means the checked value was finite.
         String err = "error";

         while (st.hasMoreTokens()) {
            String value = st.nextToken();

            if (!operatorPrecedence.containsKey(value)) {
               // "$" stands for zero, "S" and "A" for negative and positive exponents
               value = value.replace("$", "0").replace("S", "E-").replace("A", "E+");

               try {
                  // Parsing as a double only screens the text: "1A400" becomes "1E+400", parses to
                  // Infinity and throws that code, while text that is no number at all throws
                  // "error".
                  err = errorCode(Double.parseDouble(value));
                  if (err != null)
                     throw new RuntimeException(err);
               } catch (NumberFormatException e) {
                  throw new RuntimeException("error");
               }
               // BigDecimal is built from the string, so it keeps the written decimal digits
               // rather than the double's binary approximation.
               stack.push(new BigDecimal(value));
               continue;
            }

            // The right operand is on top of the stack; missing operands count as zero
            BigDecimal op2 = stack.empty() ? BigDecimal.ZERO : stack.pop();
            // op1 is the left operand, pushed before op2.
            BigDecimal op1 = stack.empty() ? BigDecimal.ZERO : stack.pop();
            double result;
            BigDecimal exact;

            switch (value) {
               case "!":
                  result = factorial(op1.doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(307, RoundingMode.HALF_UP));
                  break;
               case "%":
                  // Divides the top operand by 100, so 25 gives 0.25.
                  stack.push(op2.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP));
                  break;
               case "*":
                  // The product is exact; converting it to double only detects overflow, since a
                  // value beyond the double range converts to Infinity and throws a code.
                  exact = op1.multiply(op2);
                  err = errorCode(exact.doubleValue());
                  if (err != null)
                     throw new RuntimeException(err);
                  // Padding to scale 307 only rounds when the exact product has more than 307
                  // decimals.
                  stack.push(exact.setScale(307, RoundingMode.HALF_UP));
                  break;
               case "+":
                  exact = op1.add(op2);
                  err = errorCode(exact.doubleValue());
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(exact.setScale(307, RoundingMode.HALF_UP));
                  break;
               case "-":
                  exact = op1.subtract(op2);
                  err = errorCode(exact.doubleValue());
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(exact.setScale(307, RoundingMode.HALF_UP));
                  break;
               case "/":
                  // Rejected before dividing because BigDecimal.divide throws ArithmeticException
                  // for a zero divisor; this path throws a code string instead.
                  if (op2.doubleValue() == 0.0D)
                     throw new RuntimeException("1");
                  // Rounding to 307 places lets 1/3 yield 0.333… with 307 threes instead of the
                  // exception an unbounded division throws for non-terminating results.
                  exact = op1.divide(op2, 307, RoundingMode.HALF_UP);
                  err = errorCode(exact.doubleValue());
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(exact);
                  break;
               case "Z": {
                  // op1-th root of op2; odd roots of negative numbers keep the sign
                  double radicand = op2.doubleValue();
                  if (radicand < 0.0D) {
                     // A negative radicand is allowed only with an odd whole index: index 3 and
                     // radicand -8 take the root of 8, about 2, and the sign is restored after the
                     // check.
                     if (op1.doubleValue() % 1.0D != 0.0D)
                        throw new RuntimeException("error");
                     if (op1.doubleValue() % 2.0D == 0.0D)
                        throw new RuntimeException("error");
                     radicand *= -1.0D;
                  }
                  result = Math.pow(radicand, 1.0D / op1.doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  // BigDecimal.valueOf uses the double's shortest decimal string, unlike the new
                  // BigDecimal(double) used by the other cases.
                  BigDecimal root = BigDecimal.valueOf(result);
                  if (op2.doubleValue() < 0.0D)
                     root = root.negate();
                  stack.push(root.setScale(307, RoundingMode.HALF_UP));
                  break;
               }
               case "^":
                  // A negative base with a fractional exponent, such as (-8)^0.5, gives NaN and
                  // throws a code.
                  result = Math.pow(op1.doubleValue(), op2.doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  // new BigDecimal(double) takes the binary value exactly, so 2^0.5 carries every
                  // digit of the double before rounding to 307 places.
                  stack.push(new BigDecimal(result).setScale(307, RoundingMode.HALF_UP));
                  break;
               // Percent operators produced by toPostfix
               case "a":
                  // 200 10 a gives 200 + 2·10 = 220.
                  stack.push(applyPercent(op1, op2, "+"));
                  break;
               case "b":
                  // 200 10 b gives 200 − 2·10 = 180.
                  stack.push(applyPercent(op1, op2, "-"));
                  break;
               case "c":
                  // 200 10 c gives 2·10 = 20.
                  stack.push(applyPercent(op1, op2, "*"));
                  break;
               case "f":
                  // Pushes −op2/100, so "$ 5 f" yields -0.05.
                  stack.push(op2.negate().divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP));
                  break;
               case "k":
                  // applyPercent divides by op2 here, so a zero op2 is turned into a code first;
                  // 50 200 k gives 50/200·100 = 25.
                  if (op2.doubleValue() == 0.0D)
                     throw new RuntimeException("1");
                  stack.push(applyPercent(op1, op2, "/"));
                  break;
               case "p":
                  // Raises op1 to −op2, so 2 3 p gives 2^−3 = 0.125.
                  result = Math.pow(op1.doubleValue(), op2.negate().doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(307, RoundingMode.HALF_UP));
                  break;
               case "²":
                  // Squares op1; a square beyond the double range becomes Infinity and throws a
                  // code.
                  result = Math.pow(op1.doubleValue(), 2.0D);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(307, RoundingMode.HALF_UP));
                  break;
               case "³":
                  result = Math.pow(op1.doubleValue(), 3.0D);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(307, RoundingMode.HALF_UP));
                  break;
               case "in": {
                  double angle = op2.doubleValue();
                  if (!radians)
                     angle = Math.toRadians(angle);
                  result = Math.sin(angle);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  // Rounding to 12 places clears floating noise: sin 180° is about 1.2e-16 as a
                  // double and becomes 0.000000000000.
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               }
               case "lg":
                  // log10 of 0 is -Infinity and of a negative number NaN; both throw codes.
                  result = Math.log10(op2.doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               case "ln":
                  result = Math.log(op2.doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               case "nd":
                  // A whole op2 is pushed back as a double value, so digits past double precision
                  // are lost.
                  if (op2.doubleValue() % 1.0D == 0.0D) {
                     stack.push(BigDecimal.valueOf(op2.setScale(307, RoundingMode.HALF_UP).doubleValue()));
                     break;
                  }
                  // Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
                  result = Math.round(op2.doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               case "os": {
                  double angle = op2.doubleValue();
                  if (!radians)
                     angle = Math.toRadians(angle);
                  result = Math.cos(angle);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               }
               case "rn":
                  // Inputs outside -1 to 1 give NaN and throw a code; in degree mode the angle is
                  // converted after the call.
                  result = Math.asin(op2.doubleValue());
                  if (!radians)
                     result = Math.toDegrees(result);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               case "rs":
                  // Same rules as the asin case: NaN outside -1 to 1, degrees converted after the
                  // call.
                  result = Math.acos(op2.doubleValue());
                  if (!radians)
                     result = Math.toDegrees(result);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               case "rt":
                  // atan accepts any finite input, so only a NaN or infinite argument would fail
                  // the check.
                  result = Math.atan(op2.doubleValue());
                  if (!radians)
                     result = Math.toDegrees(result);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               case "tn": {
                  double angle = op2.doubleValue();
                  if (!radians) {
                     // In degree mode exactly 90 and 270 throw a code, since Math.tan of their
                     // radian forms returns a large finite number rather than Infinity.
                     if (angle == 90.0D || op2.doubleValue() == 270.0D)
                        throw new RuntimeException("90");
                     angle = Math.toRadians(op2.doubleValue());
                  }
                  result = Math.tan(angle);
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(12, RoundingMode.HALF_UP));
                  break;
               }
               case "xp":
                  // exp overflows to Infinity for arguments above about 709.78, which throws a
                  // code.
                  result = Math.exp(op2.doubleValue());
                  err = errorCode(result);
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(new BigDecimal(result).setScale(307, RoundingMode.HALF_UP));
                  break;
               case "div":
                  // Divides op1 by −op2, so 6 3 div gives -2; zero is rejected first for the same
                  // reason as "/".
                  if (op2.negate().doubleValue() == 0.0D)
                     throw new RuntimeException("1");
                  exact = op1.divide(op2.negate(), 307, RoundingMode.HALF_UP);
                  err = errorCode(exact.doubleValue());
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(exact);
                  break;
               case "mult":
                  // Multiplies op1 by −op2, so 6 3 mult gives -18.
                  exact = op1.multiply(op2.negate());
                  err = errorCode(exact.doubleValue());
                  if (err != null)
                     throw new RuntimeException(err);
                  stack.push(exact.setScale(307, RoundingMode.HALF_UP));
                  break;
               default:
                  break;
            }
         }

         // Returns the top of the stack; any values left beneath it are ignored.
         return stack.pop();
      }
   }

   /**
    * Compares the double's string form, so Infinity, -Infinity and NaN map to code strings, and
    * finite values return null, which callers treat as success.
    */
   private static String errorCode(double value) {

      if (String.valueOf(value).equals("Infinity"))
         return "100";

      if (String.valueOf(value).equals("-Infinity"))
         return "101";

      if (String.valueOf(value).equals("NaN"))
         return "90";

      if (String.valueOf(value).equals("∞"))
         return "5";

      return null;
   }

   /**
    * Turns each b into f when scanning backwards from it reaches a "$" token before any of + - * /
    * or an f. "$ 5 b" becomes "$ 5 f", which evaluates to -0.05 where b would give 0 − 0·5/100 =
    * 0.
    */
   private static String normalizeTokens(String input) {
      StringBuilder normalized = new StringBuilder();

      String[] tokens = input.split(" ");

      for (int i = 0; i < tokens.length; ++i) {
         if (tokens[i].equals("b")) {
            boolean foundZeroMarker = false;

            // The scan starts at i itself, which is the b and matches neither test.
            for (int k = i; k > -1; --k) {
               if (isBinaryOperator(tokens[k]) || tokens[k].equals("f"))
                  break;

               if (tokens[k].equals("$")) {
                  foundZeroMarker = true;
                  break;
               }
            }

            if (foundZeroMarker)
               tokens[i] = "f";
         }

         normalized.append(tokens[i]);
         normalized.append(" ");
      }

      // trim drops the space appended after the last token.
      return normalized.toString().trim();
   }

   /**
    * Only the four single-character symbols count; mult, div and the letter operators do not stop
    * the scan.
    */
   private static boolean isBinaryOperator(String str) {
      return str.equals("+") || str.equals("-") || str.equals("/") || str.equals("*");
   }

   /**
    * "+" gives op1 + op1/100*op2, "-" op1 - op1/100*op2, "*" op1/100*op2, "/" op1/op2*100. Any
    * other operator yields zero.
    */
   private static BigDecimal applyPercent(BigDecimal op1, BigDecimal op2, String operator) {
      BigDecimal res = BigDecimal.ZERO;
      switch (operator) {
         case "+":
            res = op1.add(op1.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP).multiply(op2));
            break;
         case "-":
            res = op1.subtract(op1.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP).multiply(op2));
            break;
         case "*":
            res = op1.divide(new BigDecimal("100"), 307, RoundingMode.HALF_UP).multiply(op2);
            break;
         case "/":
            // op2 must be non-zero or divide throws ArithmeticException; the k case checks this
            // before calling.
            res = op1.divide(op2, 307, RoundingMode.HALF_UP).multiply(new BigDecimal("100"));
      }

      // The zero default is also returned at scale 307, so every result has the same scale.
      return res.setScale(307, RoundingMode.HALF_UP);
   }

   /**
    * Fixes the grouping symbols as "(" and ")".
    */
   private static String toPostfix(String infix, Map<String, Integer> precedence) {
      return shuntingYard(infix, precedence, "(", ")");
   }

   /**
    * Returns space-separated postfix, or an empty string when a closing symbol has no opening one.
    * 2^3*4 becomes "2 3 ^ 4 *", because * (5) pops ^ (4) when it arrives.
    */
   private static String shuntingYard(String infix, Map<String, Integer> precedence, String leftParenthesis,
                                      String rightParenthesis) {
      List<String> output = new ArrayList<>();
      Stack<String> stack = new Stack<>();
      // Spaces are removed so operands are found purely by position between operators; digits
      // separated by spaces are joined into one number.
      infix = infix.replace(" ", "");
      Set<String> tokens = new HashSet<>(precedence.keySet());
      boolean loop = true;
      // Index where the next search for an operator starts.
      int fPos = 0;

      while (loop) {
         int fNextPos = infix.length();
         String fToken = "";

         // Picks the operator occurring earliest at or after fPos; keys matching at the same index
         // are settled by the HashSet's iteration order.
         for (String token : tokens) {
            int nextPos = infix.indexOf(token, fPos);
            if (nextPos >= 0 && nextPos < fNextPos) {
               fNextPos = nextPos;
               fToken = token;
            }
         }

         if (fNextPos == infix.length()) {
            loop = false;
         } else {
            // Text between the previous operator and this one is an operand, such as "12.5" in
            // "12.5+".
            if (fPos != fNextPos) {
               output.add(infix.substring(fPos, fNextPos));
            }

            if (fToken.equals(leftParenthesis)) {
               stack.push(fToken);
            } else if (fToken.equals(rightParenthesis)) {
               // peek on an emptied stack throws EmptyStackException, which is caught to return
               // the empty string that evaluate rejects.
               try {
                  while (!stack.peek().equals(leftParenthesis)) {
                     output.add(stack.pop());
                  }
               } catch (Exception e) {
                  return "";
               }

               // Discards the matching "(" so it never reaches the output.
               if (!stack.empty()) {
                  stack.pop();
               }
            } else {
               // A stacked "(" halts the popping, so operators before the group wait below it
               // until its ")" arrives.
               while (!stack.empty() && !stack.peek().equals(leftParenthesis)
                  && precedence.get(fToken) >= precedence.get(stack.peek())) {
                  output.add(stack.pop());
               }

               stack.push(fToken);
            }

            // Advances past the matched token, whose length ranges from 1 to 4 characters.
            fPos = fToken.length() + fNextPos;
         }
      }

      // Text after the last operator is the final operand.
      if (fPos != infix.length()) {
         output.add(infix.substring(fPos));
      }

      while (!stack.empty()) {
         output.add(stack.pop());
      }

      // Joins the tokens with single spaces and no trailing space, the format evaluate and
      // normalizeTokens split on.
      StringBuilder sb = new StringBuilder();
      if (!output.isEmpty()) {
         sb.append(output.remove(0));
      }

      while (!output.isEmpty()) {
         sb.append(" ");
         sb.append(output.remove(0));
      }

      String expr = sb.toString();
      // Paired forms are replaced before the bare %, so "% +" becomes a, "% -" b, "% *" c, "% /"
      // k, and any remaining % turns "10 %" into "10 0.01 *".
      if (expr.contains("%")) {
         expr = expr.replace("% +", "a").replace("% -", "b");
         // normalizeTokens runs between the replacements, after b exists and before c and k are
         // introduced.
         if (expr.length() != 0 && expr.contains("b")) {
            expr = normalizeTokens(expr);
         }

         expr = expr.replace("% *", "c").replace("% /", "k").replace("%", "0.01 *");
      }

      return expr;
   }
}
