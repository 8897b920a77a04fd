/*
 * Runs a console suite for formulas defined in JSON. Each test builds a JsonFormula from JSON text
 * with Gson, evaluates it on a double array, and compares the returned value or the thrown message
 * with an expected one. Every helper adds to two static counters, and main prints a summary from
 * them after all tests have run. Inputs and caches are slots referenced with # by name or index.
 * Formula lists run in order, and a chain runs the first case whose condition holds, or its
 * default.
 */
package teldera.util.formula;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

public class FormulaTest {

    /**
     * Shared tallies written by check, checkThrow, checkOp, checkParseThrow and the nesting test,
     * and read only by main for the summary line.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        // Sets the US default locale so printf renders decimals with a dot, keeping the OK/FAIL
        // output the same on every machine.
        Locale.setDefault(Locale.US);
        System.out.println("========== Formula JSON Tests ==========");

        // Resets the counters so a second call to main in the same JVM reports only its own run.
        passed = 0;
        failed = 0;

        // --- Basic formulas ---
        testSimpleAdd();
        testSequential();

        // --- Condition chain ---
        testConditionalFirstCase();
        testConditionalDefault();
        testComparisonSwitch();
        testChain();
        testComplex();

        // --- Cache, bare expression, comparison operators ---
        testCacheAndBareExpression();
        testConditionOperators();
        testNoConditionMatch();

        // --- Validation ---
        testExpectInputSizeError();
        testExtraArgsIgnored();
        testNestingDepthLimit();

        // --- Named variables ---
        testNamedVariables();
        testUnknownVariable();

        // --- Output field ---
        testOutput();

        System.out.println();
        if (failed == 0) {
            System.out.println("All " + passed + " tests PASSED.");
        } else {
            System.out.println(passed + " passed, " + failed + " FAILED.");
        }
    }

    // ========== assertion helpers ==========

    private static void check(String name, IFormula formula, double[] input, double expected, double eps) {
        // The value compared is whatever accept returns, which is the formula's output slot or the
        // last formula's result, not necessarily index 0 (see testOutput).
        double result = formula.accept(input);
        // Absolute tolerance: 1e-9 by default, and 1e-6 where log makes the result inexact, such
        // as log(3,9) which only approximates 2.
        boolean ok = Math.abs(result - expected) < eps;
        if (ok) {
            System.out.printf("  OK   [%s] = %.6f%n", name, result);
            passed++;
        } else {
            System.out.printf("  FAIL [%s]: got %.6f expected %.6f%n", name, result, expected);
            failed++;
        }
    }

    private static void check(String name, IFormula formula, double[] input, double expected) {
        check(name, formula, input, expected, 1e-9);
    }

    /**
     * Evaluation must throw, and it passes only when the message contains the fragment, so a null
     * message counts as a failure. Unlike checkParseThrow, the formula is already built, so this
     * covers errors raised at evaluation time.
     */
    private static void checkThrow(String name, IFormula formula, double[] input, String expectedMsgFragment) {
        try {
            formula.accept(input);
            System.out.printf("  FAIL [%s]: expected exception but got none%n", name);
            failed++;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains(expectedMsgFragment)) {
                System.out.printf("  OK   [%s] threw: %s%n", name, e.getMessage());
                passed++;
            } else {
                System.out.printf("  FAIL [%s]: wrong exception: %s%n", name, e.getMessage());
                failed++;
            }
        }
    }

    // ========== JSON parsing helper ==========

    private static JsonFormula parse(String json) {
        // getAsJsonObject fails inside Gson, before JsonFormula runs, if the top-level JSON is not
        // an object.
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        return new JsonFormula(obj);
    }

    // ========== test cases ==========

    private static void testSimpleAdd() {
        System.out.println("--- Simple single formula ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2"], "formula": "#0 = #1 + #2 + 2"}
                """);
        // #1 + #2 + 2 gives 2+3+2=7, then 10+20+2=32; the same parsed formula is reused for both
        // inputs.
        check("simple add", f, d(0, 2, 3), 7);
        check("simple add 2", f, d(0, 10, 20), 32);
    }

    private static void testSequential() {
        System.out.println("--- Sequential formulas ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2"], "formula": [
                    "#0 = #1 + #2 + 2",
                    "#1 = #0 * 2"
                ]}
                """);
        // The first step sets #0=2+3+2=7 and the second sets #1=7*2=14; with no output field the
        // last formula's value is returned, so 14 rather than 7.
        check("sequential", f, d(0, 2, 3), 14);
    }

    private static void testConditionalFirstCase() {
        System.out.println("--- Conditional: first case taken ---");
        // The cache names c0 and c1 add scratch slots after the five inputs, so #c1 can hold an
        // intermediate value.
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2", "v3", "v4"],
                 "caches": ["c0", "c1"],
                 "formula": [
                    "#c1 = #1 + #2 + 2",
                    {"chain": [
                        {"condition": "#c1 == 12", "formula": ["#2 + #0 + #1"]}
                    ], "default": "#c0 = #2 + #4"}
                ]}
                """);
        // #c1=3+7+2=12 matches, so the bare expression #2+#0+#1 = 7+0+3 = 10 is the result.
        check("case taken", f, d(0, 3, 7, 0, 0), 10);
    }

    private static void testConditionalDefault() {
        System.out.println("--- Conditional: default taken ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2", "v3", "v4"],
                 "caches": ["c0", "c1"],
                 "formula": [
                    "#c1 = #1 + #2 + 2",
                    {"chain": [
                        {"condition": "#c1 == 12", "formula": ["#2 + #0 + #1"]}
                    ], "default": "#c0 = #2 + #4"}
                ]}
                """);
        // #c1=3+5+2=10 is not 12, so the default runs: #c0 = #2+#4 = 5+100 = 105.
        check("default", f, d(0, 3, 5, 0, 100), 105);
    }

    private static void testComparisonSwitch() {
        System.out.println("--- Conditional: comparison chain ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2"], "formula": {
                    "chain": [
                        {"condition": "#1 >= 10", "formula": "#0 = #1 * 2"}
                    ],
                    "default": "#0 = #1 + #2"
                }}
                """);
        // With #1=15, 15>=10 so #0=30. With #1=5 the default gives 5+3=8.
        check("case >= true", f, d(0, 15, 3), 30);
        check("case >= false", f, d(0, 5, 3), 8);
    }

    private static void testChain() {
        System.out.println("--- Chain (multi-case) ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2"], "formula": {
                    "chain": [
                        {"condition": "#1 == 1", "formula": "#0 = 10"},
                        {"condition": "#1 == 2", "formula": "#0 = 20"},
                        {"condition": "#1 == 3", "formula": "#0 = 30"}
                    ],
                    "default": "#0 = 40"
                }}
                """);
        // Each condition is tested in order, and the first equality that holds sets #0. #1=99
        // matches none, so the default gives 40.
        check("chain #1=1", f, d(0, 1, 0), 10);
        check("chain #1=2", f, d(0, 2, 0), 20);
        check("chain #1=3", f, d(0, 3, 0), 30);
        check("chain default", f, d(0, 99, 0), 40);
    }

    private static void testComplex() {
        System.out.println("--- Complex: log + chain ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2", "v3"],
                 "caches": ["lv"],
                 "formula": [
                    "#lv = log(#1, #2)",
                    {"chain": [
                        {"condition": "#lv >= 3", "formula": "#0 = pow(#1, #2) + #3"},
                        {"condition": "#lv >= 1", "formula": "#0 = #1 * #2 + #3"},
                        {"condition": "#lv >= 0", "formula": "#0 = #1 + #2 + #3"}
                    ], "default": "#0 = #3"}
                ]}
                """);
        // v1=2, v2=8: log(2,8)=3 → pow(2,8)+10 = 266
        check("complex log>=3", f, d(0, 2, 8, 10), 266);

        // v1=3, v2=9: log(3,9)=2 → 3*9+10 = 37
        check("complex log~2", f, d(0, 3, 9, 10), 37, 1e-6);

        // v1=2, v2=1.5: log(2,1.5)≈0.58 → 2+1.5+10 = 13.5
        check("complex log<1", f, d(0, 2, 1.5, 10), 13.5, 1e-6);

        // v1=0.5, v2=2: log(0.5,2)=-1 → default: output=v3=10
        check("complex log<0", f, d(0, 0.5, 2, 10), 10, 1e-6);
    }

    private static void testCacheAndBareExpression() {
        System.out.println("--- Cache slots and bare expression ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1"],
                 "caches": ["tmp"],
                 "formula": [
                    "#tmp = #0 * #1",
                    {"chain": [
                        {"condition": "#tmp >= 20", "formula": ["#tmp + #0 + #1"]}
                    ], "default": "#tmp - #0"}
                ]}
                """);
        // With (5,6), tmp=30 and 30>=20, so tmp+5+6=41. With (2,3), tmp=6 and the default bare
        // expression gives 6-2=4.
        check("cache case", f, d(5, 6), 41);
        check("cache default", f, d(2, 3), 4);
    }

    private static void testConditionOperators() {
        System.out.println("--- Condition operators ---");
        checkOp("==", "a == b", 10, 10, true);
        checkOp("==", "a != b", 10, 11, true);
        checkOp(">=", "a >= b", 10, 10, true);
        checkOp(">=", "a >= b", 10, 9, true);
        checkOp(">=", "a >= b", 10, 11, false);
        checkOp("<=", "a <= b", 10, 10, true);
        checkOp("<=", "a <= b", 10, 11, true);
        checkOp("<=", "a <= b", 10, 9, false);
        checkOp(">", "a > b", 10, 9, true);
        checkOp(">", "a > b", 10, 10, false);
        checkOp("<", "a < b", 10, 11, true);
        checkOp("<", "a < b", 10, 10, false);
        checkOp("!=", "a != b", 10, 11, true);
        checkOp("!=", "a != b", 10, 10, false);
    }

    private static void checkOp(String opName, String pattern, double a, double b, boolean expectIf) {
        // pattern is like "a OP b", we build JSON with that condition
        String opSymbol = pattern.substring(2, pattern.length() - 2).trim();
        String cond = "#0 " + opSymbol + " #1";
        String json = """
                {"inputs": ["v0", "v1"], "formula": {"chain":[{"condition": "%s", "formula": "#0 = 100"}], "default": "#0 = 0"}}""".formatted(cond);
        JsonFormula f = parse(json);
        double expected = expectIf ? 100 : 0;
        // The two operands are passed directly as the v0 and v1 input values.
        double result = f.accept(a, b);
        String label = opName + "(" + a + "," + b + ")=" + (expectIf ? "case" : "default");
        if (Math.abs(result - expected) < 1e-9) {
            System.out.printf("  OK   [%s]%n", label);
            passed++;
        } else {
            System.out.printf("  FAIL [%s]: got %.1f expected %.1f%n", label, result, expected);
            failed++;
        }
    }

    private static void testNoConditionMatch() {
        System.out.println("--- No condition match (no default) ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1"], "formula": {
                    "chain": [
                        {"condition": "#1 == 999", "formula": "#0 = 100"}
                    ]
                }}
                """);
        // No case matches and there is no default → output stays unchanged
        check("no match", f, d(0, 1), 0);
    }

    private static void testExpectInputSizeError() {
        System.out.println("--- Input size validation ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1", "v2", "v3", "v4"], "formula": "#0 = #1 + #2"}
                """);
        // Five inputs are declared but only three values are passed, so evaluation must fail with
        // a message that mentions the declared count.
        checkThrow("too few args", f, d(0, 1, 2),
                "Expected at least 5");
    }

    private static void testExtraArgsIgnored() {
        System.out.println("--- Extra args silently ignored ---");
        JsonFormula f = parse("""
                {"inputs": ["v0", "v1"], "formula": "#0 = #1 + 10"}
                """);
        // Extra args are silently ignored when more than expected.
        check("extra args", f, d(0, 5, 999, 999), 15);
    }

    private static void testNestingDepthLimit() {
        System.out.println("--- Nesting depth limit ---");
        // 8-level nesting exceeds max depth 7 → should throw
        try {
            // buildNestedJson with 8 → valid JSON, but compile should fail
            String deep = buildNestedJson(8);
            // The JSON itself is valid, so any exception comes from the JsonFormula constructor,
            // which is the only call inside this try that should fail.
            JsonObject obj = JsonParser.parseString(deep).getAsJsonObject();
            new JsonFormula(obj);
            System.out.printf("  FAIL [nesting limit]: should have thrown%n");
            failed++;
        } catch (RuntimeException e) {
            // Passes only when the message carries the expected fragment. Any other
            // RuntimeException counts as a failure.
            if (e.getMessage() != null && e.getMessage().contains("条件嵌套过深")) {
                System.out.printf("  OK   [nesting limit] threw: %s%n", e.getMessage());
                passed++;
            } else {
                System.out.printf("  FAIL [nesting limit]: wrong exception: %s%n", e.getMessage());
                failed++;
            }
        }

        // 7-level nesting allowed → should work
        try {
            String ok = buildNestedJson(7);
            JsonObject obj = JsonParser.parseString(ok).getAsJsonObject();
            JsonFormula f = new JsonFormula(obj);
            // With #1=1, every "#1 == 0" condition is false, so each default is taken down to the
            // innermost "#0 = #1 + 1". Only the absence of an exception is checked.
            double result = f.accept(0, 1);
            System.out.printf("  OK   [nesting depth=7] result=%.1f%n", result);
            passed++;
        } catch (Exception e) {
            System.out.printf("  FAIL [nesting depth=7]: unexpected %s%n", e.getMessage());
            failed++;
        }
    }

    /**
     * Wraps the innermost string formula in depth chain objects, each holding the previous one as
     * its default. The loop runs d=1..depth, so depth 8 produces eight chain levels and depth 0
     * leaves a plain string formula.
     */
    private static String buildNestedJson(int depth) {
        String inner = "\"#0 = #1 + 1\"";
        for (int d = 1; d <= depth; d++) {
            inner = """
                    {"chain": [{"condition": "#1 == 0", "formula": "#0 = 0"}], "default": %s}
                    """.formatted(inner);
        }
        return """
                {"inputs": ["v0", "v1"], "formula": %s}
                """.formatted(inner);
    }

    // ========== named variables ==========

    private static void testNamedVariables() {
        System.out.println("--- Named variables ---");
        JsonFormula f = parse("""
                {"inputs": ["result", "amount", "tick", "gold_point"],
                 "caches": ["tmp1", "tmp2"],
                 "formula": [
                    "#tmp2 = #amount + #tick + 2",
                    {"chain": [
                        {"condition": "#tmp2 == 12", "formula": ["#gold_point + #result + #amount"]}
                    ], "default": "#tmp1 = #tick + #gold_point"}
                ]}
                """);
        // variables: 0=result, 1=amount, 2=tick, 3=gold_point
        // case: amount=3,tick=7 → tmp2=12 → result + gold_point + amount
        check("named case", f, d(0, 3, 7, 10), 13);
        // default: amount=3,tick=5 → tmp1 = tick+gp = 105
        check("named default", f, d(0, 3, 5, 100), 105);

        // Mixed named and numeric inputs
        JsonFormula f2 = parse("""
                {"inputs": ["a", "b", "c"], "formula": "#a = #c + #1 + 2"}
                """);
        // #c is slot 2 (7) and #1 is b (3), so #a = 7+3+2 = 12, which shows that named and numeric
        // references address the same slots.
        check("mixed named+num", f2, d(0, 3, 7), 12);
    }

    private static void testUnknownVariable() {
        System.out.println("--- Unknown variable error ---");
        // An unknown name must be rejected while the JSON is compiled, whether it appears in a
        // formula or only in a chain condition.
        checkParseThrow("unknown var", """
                {"inputs": ["a", "b"], "formula": "#a = #b + #unknown"}
                """, "Unknown variable: #unknown");

        checkParseThrow("unknown in condition", """
                {"inputs": ["a", "b"], "formula": {
                    "chain": [{"condition": "#bad > 5", "formula": "#0 = 1"}]
                }}
                """, "Unknown variable: #bad");
    }

    /**
     * Only RuntimeException is caught. Construction must fail here, and success counts as a
     * failure.
     */
    private static void checkParseThrow(String name, String json, String expectedMsgFragment) {
        try {
            parse(json);
            System.out.printf("  FAIL [%s]: expected exception but got none%n", name);
            failed++;
        } catch (RuntimeException e) {
            if (e.getMessage() != null && e.getMessage().contains(expectedMsgFragment)) {
                System.out.printf("  OK   [%s] threw: %s%n", name, e.getMessage());
                passed++;
            } else {
                System.out.printf("  FAIL [%s]: wrong exception: %s%n", name, e.getMessage());
                failed++;
            }
        }
    }

    // ========== output field ==========

    private static void testOutput() {
        System.out.println("--- Output field ---");

        // No output → result of the last formula
        JsonFormula f1 = parse("""
                {"inputs": ["a", "b", "c"], "formula": [
                    "#0 = #1 + #2",
                    "#1 = #0 * 2"
                ]}
                """);
        // #0=2+3=5 and #1=5*2=10. Without output the last value, 10, is returned.
        check("output default", f1, d(0, 2, 3), 10);

        // Explicit output #0
        JsonFormula f2 = parse("""
                {"inputs": ["a", "b", "c"], "output": "#0", "formula": [
                    "#0 = #1 + #2",
                    "#1 = #0 * 2"
                ]}
                """);
        // output "#0" returns slot 0 (5) even though the last formula wrote 10 to #1.
        check("output #0", f2, d(0, 2, 3), 5);

        // Named output variable
        JsonFormula f3 = parse("""
                {"inputs": ["result", "x", "y"],
                 "caches": ["tmp"],
                 "output": "#tmp",
                 "formula": [
                    "#result = #x + #y",
                    "#tmp = #result * 10"
                ]}
                """);
        // #result=2+3=5 and #tmp=5*10=50; the output can name a cache slot.
        check("output named", f3, d(0, 2, 3), 50);

        // Output at index 2 (not target)
        JsonFormula f4 = parse("""
                {"inputs": ["v0", "v1", "v2"], "output": "#2", "formula": [
                    "#0 = #1 + #2"
                ]}
                """);
        // output "#2" reads an input slot that no formula writes, so its input value 3 is returned
        // instead of #0=5.
        check("output input var", f4, d(0, 2, 3), 3);
    }

    // ========== utility ==========

    private static double[] d(double... vals) { return vals; }
}
