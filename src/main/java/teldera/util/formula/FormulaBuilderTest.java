/*
 * Runs a console test suite for FormulaBuilder. It first runs demos that print the JSON that
 * build() produces. It then runs about a hundred cases that call buildFormula() and compare the
 * value returned by IFormula.accept with an expected double. Every case goes through checkF or
 * check, which evaluate once and update the shared static passed and failed counters. main resets
 * those counters, runs the demos and the tests in a fixed order, then prints a summary. The
 * outcome is reported only as printed text; main returns normally whether or not any case fails.
 */
package teldera.util.formula;

import java.util.Locale;

/**
 * FormulaBuilder 模板 Demo + 100 组综合测试用例。
 * <p>
 * 覆盖：算术运算、运算符优先级与括号、一元负号、函数调用（min/max/pow/log）、
 * 命名变量、数字变量（#N索引）、缓存变量、顺序执行、条件分支（chain/ifelse）、
 * 混合模式（顺序块与条件块组合）、输出、边界情况、小数与取整函数。
 */
public class FormulaBuilderTest {

    /**
     * Count of assertions whose result came within epsilon of the expected value; only check
     * increments it.
     */
    private static int passed;
    /**
     * Count of assertions outside epsilon, including any that returned NaN, because NaN never
     * passes the less-than comparison.
     */
    private static int failed;

    public static void main(String[] args) {
        // printf formats %.6f with the default locale, so fixing US keeps the decimal separator a
        // dot in every OK and FAIL line.
        Locale.setDefault(Locale.US);
        System.out.println("========== FormulaBuilder Template & 100 Tests ==========");
        // The counters are static, so they are reset here before any demo calls check; otherwise a
        // second call to main would add to the earlier totals.
        passed = 0;
        failed = 0;

        // ---- 模板 Demo ----
        demoSimple();
        // The demos run before the numbered tests, and those that call check add to the same
        // counters, so the final total includes them.
        demoSequential();
        demoChain();
        demoIfElse();
        demoMixed();
        demoNumericInput();
        demoMixedInputCache();

        // ---- 100 组测试 ----
        runAllTests();

        System.out.println();
        // The summary depends only on failed; passed is printed as the count when nothing failed.
        if (failed == 0) {
            System.out.println("All " + passed + " tests PASSED.");
        } else {
            System.out.println(passed + " passed, " + failed + " FAILED.");
        }
    }

    // ==================== Demo ====================

    static void demoSimple() {
        System.out.println("--- Demo: flat formula ---");
        // build() yields the JSON text, which is only printed, while buildFormula() below yields
        // the evaluator that check uses, so each demo describes the same formula twice.
        String json = FormulaBuilder.inputs("result", "left", "right")
                .output("#result")
                .flat("#result = #left + #right + 2")
                .build();
        System.out.println(json);

        JsonFormula f = FormulaBuilder.inputs("result", "left", "right")
                .output("#result")
                .flat("#result = #left + #right + 2")
                .buildFormula();
        // The slots are filled in the order the inputs were declared, so result=0, left=2,
        // right=3; 2 + 3 + 2 = 7 is expected back as the output value.
        check("demo flat", f, d(0, 2, 3), 7);
    }

    static void demoSequential() {
        System.out.println("--- Demo: array (sequential) ---");
        // Statements run in order and the second reads the first's result: a = 2 + 3 + 2 = 7, then
        // b = 7 * 2 = 14.
        String json = FormulaBuilder.inputs("a", "b", "c")
                .array("#a = #b + #c + 2", "#b = #a * 2")
                .build();
        System.out.println(json);

        JsonFormula f = FormulaBuilder.inputs("a", "b", "c")
                .array("#a = #b + #c + 2", "#b = #a * 2")
                .buildFormula();
        // No output is declared, and the expected 14 is the value of the last statement rather
        // than the 7 stored in #a.
        check("demo array", f, d(0, 2, 3), 14);
    }

    static void demoChain() {
        System.out.println("--- Demo: chain (switch) ---");
        // Inputs are declared by name but the conditions address them by position; #1 is v1 and #0
        // is v0.
        String json = FormulaBuilder.inputs("v0", "v1", "v2")
                .chain(
                    cond("#1 == 1").flat("#0 = 10"),
                    cond("#1 == 2").flat("#0 = 20"),
                    cond("#1 == 3").flat("#0 = 30")
                )
                .def("#0 = 40")
                .build();
        System.out.println(json);

        JsonFormula f = FormulaBuilder.inputs("v0", "v1", "v2")
                .chain(
                    cond("#1 == 1").flat("#0 = 10"),
                    cond("#1 == 2").flat("#0 = 20"),
                    cond("#1 == 3").flat("#0 = 30")
                )
                .def("#0 = 40")
                .buildFormula();
        // v1 = 2 fails the first branch and matches the second, so #0 becomes 20.
        check("demo chain match", f, d(0, 2, 0), 20);
        // 99 matches none of the three conditions, so the def statement sets #0 = 40.
        check("demo chain default", f, d(0, 99, 0), 40);
    }

    static void demoIfElse() {
        System.out.println("--- Demo: ifelse ---");
        // With a single condition, the first statement runs when it holds and the second when it
        // does not.
        String json = FormulaBuilder.inputs("v0", "v1", "v2")
                .ifelse("#1 >= 10", "#0 = #1 * 2", "#0 = #1 + #2")
                .build();
        System.out.println(json);

        JsonFormula f = FormulaBuilder.inputs("v0", "v1", "v2")
                .ifelse("#1 >= 10", "#0 = #1 * 2", "#0 = #1 + #2")
                .buildFormula();
        // 15 >= 10 holds, so #0 = 15 * 2 = 30.
        check("demo ifelse true", f, d(0, 15, 3), 30);
        // 5 >= 10 fails, so #0 = 5 + 3 = 8.
        check("demo ifelse false", f, d(0, 5, 3), 8);
    }

    static void demoMixed() {
        System.out.println("--- Demo: mixed array with conditional ---");
        // Only prints JSON and has no check; it shows plain statement strings and a conditional
        // entry passed together to mixed, with that conditional holding its own chain and default.
        String json = FormulaBuilder.inputs("v0", "v1", "v2", "v3", "v4")
                .caches("c0", "c1")
                .mixed("#c1 = #1 + #2 + 2",
                    FormulaBuilder.condRaw("#c1 == 12")
                        .chain(
                            FormulaBuilder.condRaw("#3 > 5").flat("#3 + 100"),
                            FormulaBuilder.condRaw("#3 > 0").flat("#3 + 10")
                        )
                        .def("#2 + #0 + #1")
                )
                .build();
        System.out.println(json);
    }

    static void demoNumericInput() {
        System.out.println("--- Demo: numeric input ---");
        // input(3) declares three unnamed inputs addressed as #0, #1 and #2.
        String json = FormulaBuilder.input(3)
                .flat("#0 = #1 + #2 + 2")
                .build();
        System.out.println(json);

        JsonFormula f = FormulaBuilder.input(3)
                .flat("#0 = #1 + #2 + 2")
                .buildFormula();
        check("demo numeric input", f, d(0, 2, 3), 7);
    }

    static void demoMixedInputCache() {
        System.out.println("--- Demo: inputs + cache (mixed) ---");
        // cache(2) adds two slots after the three named inputs; the check below passes only the
        // three input values.
        String json = FormulaBuilder.inputs("a", "b", "c")
                .cache(2)
                .output("#a")
                .flat("#a = #b + #c + 2")
                .build();
        System.out.println(json);

        JsonFormula f = FormulaBuilder.inputs("a", "b", "c")
                .cache(2)
                .output("#a")
                .flat("#a = #b + #c + 2")
                .buildFormula();
        // 2 + 3 + 2 = 7 is stored in #a, and because #a is the declared output it is the value
        // accept returns.
        check("demo mixed input+cache", f, d(0, 2, 3), 7);
    }

    // ==================== 100 Comprehensive Tests ====================

    static void runAllTests() {
        System.out.println();
        System.out.println("========== 100 Comprehensive Tests ==========");

        arithmetic();
        precedenceAndParens();
        unaryMinus();
        functions();
        namedVars();
        numericVars();
        mixedInputCache();
        sequential();
        chainSwitch();
        ifElse();
        nestedConditionals();
        output();
        edgeCases();
        bareExpression();
        complexCompositions();
        decimalFractions();
        roundingFunctions();
    }

    // --- Test helpers ---

    /** 3 named inputs: v0, v1, v2 */
    static FormulaBuilder i() { return FormulaBuilder.inputs("v0", "v1", "v2"); }
    /** 2 numeric inputs: #0, #1 */
    static FormulaBuilder i2() { return FormulaBuilder.input(2); }
    /** 3 numeric inputs: #0, #1, #2 */
    static FormulaBuilder i3() { return FormulaBuilder.input(3); }
    /** 4 numeric inputs: #0, #1, #2, #3 */
    static FormulaBuilder i4() { return FormulaBuilder.input(4); }
    /** 5 numeric inputs: #0, #1, #2, #3, #4 */
    static FormulaBuilder i5() { return FormulaBuilder.input(5); }
    /** n numeric inputs: #0..#(n-1) */
    static FormulaBuilder i(int n) { return FormulaBuilder.input(n); }
    /** named inputs */
    static FormulaBuilder b(String... names) { return FormulaBuilder.inputs(names); }
    /** raw condition shorthand */
    static FormulaBuilder.ConditionalEntry cond(String c) { return FormulaBuilder.condRaw(c); }
    /** Build the formula and check its IFormula.accept result. */
    static void checkF(String name, FormulaBuilder b, double[] vals, double exp) {
        // A new formula is built for every case, so no state carries over between checks.
        check(name, b.buildFormula(), vals, exp);
    }
    /** Assert IFormula.accept result. */
    static void check(String name, IFormula f, double[] vals, double exp) {
        // The default tolerance of 1e-9 absorbs floating-point rounding in results such as 0.1 *
        // 0.2.
        check(name, f, vals, exp, 1e-9);
    }
    /** Assert IFormula.accept result with explicit epsilon. */
    static void check(String name, IFormula f, double[] vals, double exp, double eps) {
        // accept receives only input values; the cache slots declared by a builder are never
        // passed in here.
        double result = f.accept(vals);
        // The comparison is strict, so a difference exactly equal to eps counts as a failure.
        if (Math.abs(result - exp) < eps) {
            System.out.printf("  OK   [%s] = %.6f%n", name, result);
            passed++;
        } else {
            // Both values are printed to six decimals, so a failure caused by a difference below
            // 1e-6 shows identical numbers.
            System.out.printf("  FAIL [%s]: got %.6f expected %.6f%n", name, result, exp);
            failed++;
        }
    }
    /** Convenience varargs double[] */
    static double[] d(double... v) { return v; }

    /** Test decimal number literals and various operations with them. */
    static void decimalFractions() {
        // The expected values for exact decimal results are written as literals, and the 1e-9
        // tolerance covers binary rounding.
        System.out.println("--- Decimal fractions ---");
        // Basic decimal operations: 0.3 + 0.7 / 0.542
        double expected = 1.5915129151291512;
        // Division binds tighter than addition, so this is 0.3 + (0.7 / 0.542); dec-with-var below
        // reuses the same expected value with 0.542 supplied as input #1.
        checkF("dec-div-add", i3().flat("#0 = 0.3 + 0.7 / 0.542"), d(0, 0, 0), expected);

        // Decimal constant arithmetic
        checkF("dec-mul", i3().flat("#0 = 0.1 * 0.2"), d(0, 0, 0), 0.02);
        // 2.5 * 3.0 = 7.5 and 4.0 / 2.0 = 2.0, so 1.5 + 7.5 - 2.0 = 7.0.
        checkF("dec-complex", i3().flat("#0 = 1.5 + 2.5 * 3.0 - 4.0 / 2.0"), d(0, 0, 0), 7.0);

        // Parenthesized decimals
        checkF("dec-paren", i3().flat("#0 = (0.3 + 0.7) / 0.542"), d(0, 0, 0), 1.8450184501845017);

        // Decimals with functions
        checkF("dec-pow", i3().flat("#0 = pow(0.5, 3.0)"), d(0, 0, 0), 0.125);
        // The first argument of log is the base: 2^-2 = 0.25, so the result is -2.
        checkF("dec-log", i3().flat("#0 = log(2.0, 0.25)"), d(0, 0, 0), -2.0);

        // Negative decimal
        checkF("dec-neg", i3().flat("#0 = (-0.75) * 2.0"), d(0, 0, 0), -1.5);

        // Decimal number input values (not just literals)
        checkF("dec-with-var", i2().flat("#0 = 0.3 + 0.7 / #1"), d(0, 0.542), expected);

        // Smoothstep interpolation with decimals
        checkF("dec-smoothstep",
            b("distance", "full_effect_range", "effective_range")
                .flat("max(0, min(1, 1 - (distance - full_effect_range) / effective_range))"),
            d(10, 5, 10), 0.5);  // distance=10: 1-(10-5)/10 = 0.5
        // These smoothstep expressions name inputs without a '#' and assign nothing; the expected
        // values assume the bare names resolve to the passed values and that the expression value
        // is returned.
        checkF("dec-smoothstep2",
            b("distance", "full_effect_range", "effective_range")
                .flat("max(0, min(1, 1 - (distance - full_effect_range) / effective_range))"),
            d(3, 5, 10), 1.0);  // distance=3: 1-(3-5)/10 = 1.2 → min(1,1.2)=1
        // The lower clamp applies here because max(0, ...) raises the negative value to 0.
        checkF("dec-smoothstep3",
            b("distance", "full_effect_range", "effective_range")
                .flat("max(0, min(1, 1 - (distance - full_effect_range) / effective_range))"),
            d(20, 5, 10), 0.0);  // distance=20: 1-(20-5)/10 = -0.5 → max(0,-0.5)=0
    }

    /** Test round, floor, ceil functions. */
    static void roundingFunctions() {
        System.out.println("--- Rounding functions (-- ) ---");

        // round — nearest integer
        checkF("round-down", i2().flat("#0 = round(#1)"), d(0, 3.2), 3.0);
        // 3.7 is nearer to 4, so round gives 4.
        checkF("round-up", i2().flat("#0 = round(#1)"), d(0, 3.7), 4.0);
        // The halfway case 3.5 is expected to round upward to 4.
        checkF("round-half", i2().flat("#0 = round(#1)"), d(0, 3.5), 4.0);

        // floor — round down
        checkF("floor-down", i2().flat("#0 = floor(#1)"), d(0, 3.7), 3.0);
        // floor moves toward negative infinity, so -3.2 becomes -4, not the -3 that truncation
        // would give.
        checkF("floor-neg", i2().flat("#0 = floor(#1)"), d(0, -3.2), -4.0);

        // ceil — round up
        checkF("ceil-up", i2().flat("#0 = ceil(#1)"), d(0, 3.2), 4.0);
        // ceil moves toward positive infinity, so -3.7 becomes -3.
        checkF("ceil-neg", i2().flat("#0 = ceil(#1)"), d(0, -3.7), -3.0);

        // With constants
        checkF("round-const", i(1).flat("#0 = round(3.7)"), d(0), 4.0);
        // A single input is enough because the argument is a constant; the one slot only receives
        // the result.
        checkF("floor-const", i(1).flat("#0 = floor(3.7)"), d(0), 3.0);
        checkF("ceil-const", i(1).flat("#0 = ceil(3.2)"), d(0), 4.0);

        // round/floor/ceil composed with other functions
        checkF("round-nest", i2().flat("#0 = round(floor(#1))"), d(0, 3.7), 3.0);
        // max(0.5, -0.5) = 0.5, and ceil of that is 1.
        checkF("ceil-nest", i2().flat("#0 = ceil(max(0.5, #1))"), d(0, -0.5), 1.0);

        // Use with expressions
        checkF("floor-expr", i2().flat("#0 = floor(#0 + #1 * 2)"), d(3.7, 1.3), 6.0);
        // #0 appears on both sides; the right side reads the passed 10, so round(10 / 3 = 3.33) =
        // 3. floor-expr above works the same way: floor(3.7 + 2.6) = 6.
        checkF("round-expr", i2().flat("#0 = round(#0 / #1)"), d(10, 3), 3.0);
        // pow(1.2, 2) = 1.44, plus 1.5 gives 2.94, which ceil raises to 3.
        checkF("ceil-expr", i(1).flat("#0 = ceil(pow(#0, 2) + 1.5)"), d(1.2), 3.0);
    }

    // ---- 1-10 Arithmetic ----

    static void arithmetic() {
        System.out.println("--- Arithmetic (1-10) ---");
        // i() declares the named inputs v0..v2, yet the expressions use #0..#2, so named inputs
        // stay addressable by position.
        checkF("add", i().flat("#0 = #1 + #2"), d(0,2,3), 5);
        checkF("sub", i().flat("#0 = #1 - #2"), d(0,5,3), 2);
        checkF("mul", i().flat("#0 = #1 * #2"), d(0,4,5), 20);
        // 10 / 4 is expected to be 2.5, so division is done in floating point.
        checkF("div", i().flat("#0 = #1 / #2"), d(0,10,4), 2.5);
        // i4 supplies the fourth slot that #3 needs.
        checkF("add3", i4().flat("#0 = #1 + #2 + #3"), d(0,1,2,3), 6);
        checkF("mul3", i4().flat("#0 = #1 * #2 * #3"), d(0,2,3,4), 24);
        checkF("mix1", i3().flat("#0 = #1 + #2 * 3"), d(0,2,3), 11);
        checkF("mix2", i3().flat("#0 = #1 * 2 - #2"), d(0,5,3), 7);
        checkF("mix3", i4().flat("#0 = #1 + #2 - #3"), d(0,10,5,3), 12);
        // Parentheses force (6 + 4) = 10 before the division by 2.
        checkF("div2", i3().flat("#0 = (#1 + #2) / 2"), d(0,6,4), 5);
    }

    // ---- 11-18 Precedence & Parentheses ----

    static void precedenceAndParens() {
        System.out.println("--- Precedence (11-18) ---");
        checkF("prec1", i4().flat("#0 = #1 + #2 * #3"), d(0,2,3,4), 14);
        checkF("prec2", i4().flat("#0 = (#1 + #2) * #3"), d(0,2,3,4), 20);
        checkF("prec3", i4().flat("#0 = #1 * #2 + #3 * #1"), d(0,2,3,4), 14);
        // Only #2 is halved: 3 + 6 / 2 = 6.
        checkF("prec4", i3().flat("#0 = #1 + #2 / 2"), d(0,3,6), 6);
        // The same inputs with parentheses give (3 + 6) / 2 = 4.5, which shows the grouping took
        // effect.
        checkF("prec5", i3().flat("#0 = (#1 + #2) / 2"), d(0,3,6), 4.5);
        checkF("prec6", i5().flat("#0 = #1 + #2 * #3 - #4"), d(0,2,3,4,5), 9);
        checkF("parens-nest", i3().flat("#0 = ((#1 + #2)) * 2"), d(0,3,4), 14);
        // / and * share a level and group left to right: (10 / 2) * 3 + 1 = 16, not 10 / 6 * 3 +
        // 1.
        checkF("prec-divmul", i5().flat("#0 = #1 / #2 * #3 + #4"), d(0,10,2,3,1), 16);
    }

    // ---- 19-22 Unary minus ----

    static void unaryMinus() {
        System.out.println("--- Unary minus (19-22) ---");
        // Every unary minus in these cases sits inside parentheses, including the negative literal
        // -5.
        checkF("neg1", i2().flat("#0 = (-5) * #1"), d(0,3), -15);
        // Two negations cancel, so 7 comes back unchanged.
        checkF("neg2", i2().flat("#0 = (-(-#1))"), d(0,7), 7);
        checkF("neg3", i3().flat("#0 = #1 + (-#2)"), d(0,10,3), 7);
        checkF("neg4", i3().flat("#0 = (-#1) * (-#2)"), d(0,3,4), 12);
    }

    // ---- 23-30 Function calls ----

    static void functions() {
        System.out.println("--- Functions (23-30) ---");
        checkF("min", i3().flat("#0 = min(#1, #2)"), d(0,3,7), 3);
        checkF("max", i3().flat("#0 = max(#1, #2)"), d(0,3,7), 7);
        checkF("pow", i3().flat("#0 = pow(#1, #2)"), d(0,2,3), 8);
        // log takes the base first: log base 2 of 8 = 3. Slot #1 is present but unused.
        checkF("log", i4().flat("#0 = log(#2, #3)"), d(0,0,2,8), 3);
        // Evaluated from the inside out: max(1, 5) = 5, then min(5, 3) = 3.
        checkF("min3", i4().flat("#0 = min(max(#1, #2), #3)"), d(0,1,5,3), 3);
        checkF("f-nest", i3().flat("#0 = max(#1, min(#2, 10))"), d(0,5,3), 5);
        // pow(2, 2) = 4 and log base 2 of 8 = 3, for a total of 7.
        checkF("f-mix", i4().flat("#0 = pow(#1, #2) + log(#2, #3)"), d(0,2,2,8), 7);
        checkF("f-comp", i3().flat("#0 = min(#1, #2) * max(#1, #2)"), d(0,3,7), 21);
    }

    // ---- 31-38 Named variables ----

    static void namedVars() {
        System.out.println("--- Named variables (31-38) ---");
        checkF("n-simple", b("a","b","c").flat("#a = #b + #c"), d(0,2,3), 5);
        checkF("n-mul", b("r","x","y").flat("#r = #x * #y + 10"), d(0,4,5), 30);
        // t is a cache declared after inputs a and b, so only two values are passed and 3 * 4 = 12
        // comes back through the cache.
        checkF("n-cache", b("a","b").caches("t").flat("#t = #a * #b"), d(3,4), 12);
        checkF("n-prec", b("r","a","b","c").flat("#r = (#a + #b) * #c"), d(0,2,3,4), 20);
        checkF("n-min", b("r","a","b").flat("#r = min(#a, #b)"), d(0,3,7), 3);
        checkF("n-log", b("r","a","b").flat("#r = log(#a, #b)"), d(0,2,8), 3);
        checkF("n-mix", b("r","x","y","z").flat("#r = #x * #y + #z"), d(0,2,3,10), 16);
        // Multi-letter names resolve just like single letters: 2 + 3 * 4 = 14.
        checkF("n-long", b("result","amount","tick","gold").flat("#result = #amount + #tick * #gold"), d(0,2,3,4), 14);
    }

    // ---- 39-46 Numeric variables (#N index) ----

    static void numericVars() {
        System.out.println("--- Numeric vars (39-46) ---");
        checkF("num-add", i3().flat("#0 = #1 + #2"), d(0,2,3), 5);
        checkF("num-mul", i3().flat("#0 = #1 * #2"), d(0,4,5), 20);
        checkF("num-prec", i4().flat("#0 = #1 + #2 * #3"), d(0,2,3,4), 14);
        checkF("num-min", i3().flat("#0 = min(#1, #2)"), d(0,3,7), 3);
        // The single cache slot follows the two inputs, so #2 is the cache and holds 5 * 6 = 30.
        checkF("num-cache", i2().cache(1).flat("#2 = #0 * #1"), d(5,6), 30);
        checkF("num-neg", i2().flat("#0 = (-5) * #1"), d(0,3), -15);
        checkF("num-log", i4().flat("#0 = log(#2, #3)"), d(0,0,2,8), 3);
        // #0 = 2 + 3 = 5, then #1 = 10, and that last value is the result.
        checkF("num-seq", i3().array("#0 = #1+#2", "#1 = #0*2"), d(0,2,3), 10);
    }

    // ---- 47-52 Mixed input/cache ----

    static void mixedInputCache() {
        System.out.println("--- Mixed input/cache (47-52) ---");
        checkF("mix1", b("a","b","c").cache(2).flat("#a = #b + #c + 2"), d(0,2,3), 7);
        // cache(3) after two named inputs creates slots #2..#4; #3 is the second cache and
        // receives 3 + 4 = 7.
        checkF("mix2", b("a","b").cache(3).flat("#3 = #a + #b"), d(3,4), 7);
        // Named caches follow the numeric inputs, so ca comes after #2 and holds 3 + 4.
        checkF("mix3", i3().caches("ca","cb").flat("#ca = #1 + #2"), d(0,3,4), 7);
        // t1 = 5 * 6 = 30, then t2 = 30 + 5 = 35, so the second statement sees the first cache's
        // value.
        checkF("mix4", i2().caches("t1","t2").array("#t1 = #0 * #1", "#t2 = #t1 + #0"), d(5,6), 35);
        checkF("mix5", b("a","b").caches("t").flat("#t = #a * #b"), d(3,4), 12);
        checkF("mix6", i2().caches("tmp").flat("#tmp = #0 + #1"), d(10,20), 30);
    }

    // ---- 53-60 Sequential (array) ----

    static void sequential() {
        System.out.println("--- Sequential (53-60) ---");
        checkF("seq1", i3().array("#0 = #1 + #2", "#1 = #0 * 3"), d(0,2,3), 15);
        // #0 = 5, #1 = 5 * 4 = 20, #2 = 20 - 5 = 15.
        checkF("seq2", i4().array("#0 = #1 + #2", "#1 = #0 * #3", "#2 = #1 - #0"), d(0,2,3,4), 15);
        checkF("seq3", i3().array("#0 = min(#1,#2)", "#1 = #0 + 10"), d(0,3,7), 13);
        // #0 is written twice: first the sum 6, then 6 / 3 = 2.
        checkF("seq4", i4().array("#0 = #1+#2+#3", "#0 = #0 / 3"), d(0,1,2,3), 2);
        // #0 = 6, #1 = 6 * 2 = 12, #2 = 12 + 6 = 18.
        checkF("seq5", i3().array("#0 = #1*#2", "#1 = #0*#1", "#2 = #1+#0"), d(0,2,3), 18);
        checkF("seq-n", b("a","b","c").array("#a = #b + #c", "#b = #a * 2"), d(0,2,3), 10);
        // The cache #2 gets 30, and the input slot #0 is then overwritten with 30 + 5 = 35.
        checkF("seq-c", i2().cache(1).array("#2 = #0 * #1", "#0 = #2 + #0"), d(5,6), 35);
        // #1 is reassigned to (2 + 3) * 3 = 15, and the output reads that updated value, not the
        // passed 2.
        checkF("seq-o", i3().output("#1").array("#0 = #1 + #2", "#1 = #0 * 3"), d(0,2,3), 15);
    }

    // ---- 61-70 Chain (switch) ----

    static void chainSwitch() {
        System.out.println("--- Chain (61-70) ---");
        checkF("ch1", i3().chain(cond("#1 == 1").flat("#0 = 10"), cond("#1 == 2").flat("#0 = 20")).def("#0 = 99"), d(0,2,0), 20);
        checkF("ch-def", i3().chain(cond("#1 == 1").flat("#0 = 10")).def("#0 = 99"), d(0,99,0), 99);
        // 15 meets all three conditions, and 100 is expected, so the first matching branch wins
        // and the later ones are skipped.
        checkF("ch-first", i2().chain(cond("#1 > 10").flat("#0 = 100"), cond("#1 > 5").flat("#0 = 50"), cond("#1 > 0").flat("#0 = 10")).def("#0 = 0"), d(0,15), 100);
        checkF("ch-mid", i2().chain(cond("#1 > 10").flat("#0 = 100"), cond("#1 > 5").flat("#0 = 50")).def("#0 = 0"), d(0,7), 50);
        checkF("ch-last", i2().chain(cond("#1 > 10").flat("#0 = 100"), cond("#1 > 5").flat("#0 = 50"), cond("#1 > 0").flat("#0 = 10")).def("#0 = 0"), d(0,3), 10);
        // With no default and no match, 0 is expected, which is the value #0 was passed with.
        checkF("ch-nodef", i2().chain(cond("#1 == 999").flat("#0 = 100")), d(0,1), 0);
        checkF("ch-gte", i2().chain(cond("#1 >= 100").flat("#0 = 999"), cond("#1 >= 50").flat("#0 = 500"), cond("#1 >= 10").flat("#0 = 100")).def("#0 = 0"), d(0,75), 500);
        // The negative constant is parenthesized; 5 fails <= 0 and first matches <= 10.
        checkF("ch-lte", i2().chain(cond("#1 <= 0").flat("#0 = (-1)"), cond("#1 <= 10").flat("#0 = 10"), cond("#1 <= 100").flat("#0 = 100")).def("#0 = 999"), d(0,5), 10);
        checkF("ch-ne", i2().chain(cond("#1 != 0").flat("#0 = 1")).def("#0 = 0"), d(0,5), 1);
        // The constant can sit on the left of the comparison: 10 > 5 holds.
        checkF("ch-const-first", i2().chain(cond("10 > #1").flat("#0 = 100")).def("#0 = 0"), d(0,5), 100);
    }

    // ---- 71-78 IfElse ----

    static void ifElse() {
        System.out.println("--- IfElse (71-78) ---");
        checkF("ie-true", i3().ifelse("#1 >= 10", "#0 = #1 * 2", "#0 = #1 + #2"), d(0,15,3), 30);
        checkF("ie-false", i3().ifelse("#1 >= 10", "#0 = #1 * 2", "#0 = #1 + #2"), d(0,5,3), 8);
        checkF("ie-eq", i2().ifelse("#1 == 0", "#0 = 999", "#0 = 1"), d(0,0), 999);
        checkF("ie-ne", i2().ifelse("#1 != 0", "#0 = 1", "#0 = 999"), d(0,5), 1);
        checkF("ie-const", i2().ifelse("10 > #1", "#0 = 100", "#0 = 0"), d(0,5), 100);
        // Both sides of the condition are variables; 5 == 5 selects 999.
        checkF("ie-vars", i3().ifelse("#1 == #2", "#0 = 999", "#0 = 0"), d(0,5,5), 999);
        // The true branch runs both statements in order: #0 = 30, then #1 = 30 + 5 = 35, the last
        // value.
        checkF("ie-arr-true", i3().ifelse("#1 >= 10", new String[]{"#0 = #1 * 2", "#1 = #0 + #2"}, new String[]{"#0 = #1 + #2"}), d(0,15,5), 35);
        // Single-element arrays behave like the string overload; 5 fails, so 5 + 3 = 8.
        checkF("ie-arr-false", i3().ifelse("#1 >= 10", new String[]{"#0 = #1 * 2"}, new String[]{"#0 = #1 + #2"}), d(0,5,3), 8);
    }

    // ---- 79-84 Nested conditionals ----

    static void nestedConditionals() {
        System.out.println("--- Nested conditionals (79-84) ---");
        // 18 passes the outer test, fails > 20 in the inner chain, and matches > 15, giving 150.
        checkF("nest1", i2().chain(
            cond("#1 > 10").chain(cond("#1 > 20").flat("#0 = 200"), cond("#1 > 15").flat("#0 = 150")).def("#0 = 100")
        ).def("#0 = 0"), d(0,18), 150);

        checkF("nest2", i2().chain(
            cond("#1 > 10").chain(cond("#1 > 20").flat("#0 = 200"), cond("#1 > 15").flat("#0 = 150")).def("#0 = 100")
        ).def("#0 = 0"), d(0,25), 200);

        // 75 enters the outer branch, skips > 100 and matches > 50, giving 500.
        checkF("nest3", i2().chain(
            cond("#1 > 0").chain(cond("#1 > 100").flat("#0 = 999"), cond("#1 > 50").flat("#0 = 500")).def("#0 = 100")
        ).def("#0 = (-1)"), d(0,75), 500);

        // 25 enters the outer branch but matches no inner condition, so the inner default gives
        // 100, not the outer one.
        checkF("nest4", i2().chain(
            cond("#1 > 0").chain(cond("#1 > 100").flat("#0 = 999"), cond("#1 > 50").flat("#0 = 500")).def("#0 = 100")
        ).def("#0 = (-1)"), d(0,25), 100);

        // -5 fails the outer condition, so the outer default gives -1 and the inner chain never
        // runs.
        checkF("nest5", i2().chain(
            cond("#1 > 0").chain(cond("#1 > 100").flat("#0 = 999"), cond("#1 > 50").flat("#0 = 500")).def("#0 = 100")
        ).def("#0 = (-1)"), d(0,-5), -1);

        // A conditional entry may carry an ifelse instead of a chain: 25 > 10, then 25 > 20, gives
        // 200.
        checkF("nest6", i2().chain(
            cond("#1 > 10").ifelse("#1 > 20", "#0 = 200", "#0 = 100")
        ).def("#0 = 0"), d(0,25), 200);
    }

    // ---- 85-92 Output ----

    static void output() {
        System.out.println("--- Output (85-92) ---");
        // #0 = 5 and #1 = 10; the output names #1, so 10 is returned.
        checkF("out1", i3().output("#1").array("#0 = #1 + #2", "#1 = #0 * 2"), d(0,2,3), 10);
        checkF("out2", i3().output("#0").flat("#0 = #1 + #2 + 2"), d(0,2,3), 7);
        checkF("out3", b("r","x","y").output("#r").flat("#r = #x * #y"), d(0,4,5), 20);
        // The output is #2, which nothing writes, so the passed 3 comes back instead of the sum 5
        // stored in #0.
        checkF("out4", i3().output("#2").flat("#0 = #1 + #2"), d(0,2,3), 3);
        // t = (2 + 3) * 10 = 50, and the named cache is read as the output.
        checkF("out5", b("a","b","c").caches("t").output("#t").array("#a = #b + #c", "#t = #a * 10"), d(0,2,3), 50);
        // #3 is never assigned, so the output returns the input 7 untouched.
        checkF("out6", i4().output("#3").array("#0 = #1 + #2", "#1 = #0"), d(0,2,3,7), 7);
        // 15 > 10 sets #0 = 100, but the output reads #1, which still holds 15.
        checkF("out7", i3().output("#1").chain(cond("#1 > 10").flat("#0 = 100")).def("#0 = 0"), d(0,15,0), 15);
        // x = 15 passes >= 10, so result = 30 and is returned as the named output.
        checkF("out8", b("result","x","y").output("#result").ifelse("#x >= 10", "#result = #x * 2", "#result = #y"), d(0,15,7), 30);
    }

    // ---- 93-97 Edge cases ----

    static void edgeCases() {
        System.out.println("--- Edge cases (93-97) ---");
        checkF("edge-zero", i(1).flat("#0 = 42"), d(0), 42);
        checkF("edge-neg", i(1).flat("#0 = (-100)"), d(0), -100);
        // Ten inputs cover #0..#9; only #1 = 1 and #9 = 5 are used, giving 6.
        checkF("edge-many-inputs", i(10).flat("#0 = #1 + #9"), d(0,1,0,0,0,0,0,0,0,5), 6);
        // Writing 0 to #0 leaves #1 alone, so the output returns 5.
        checkF("edge-noop", i(2).output("#1").flat("#0 = 0"), d(0,5), 5);
        // One input plus three caches gives #1..#3 as caches; #2 is the middle one and gets 7 * 10
        // = 70.
        checkF("edge-all-cache", i(1).cache(3).flat("#2 = #0 * 10"), d(7), 70);
    }

    // ---- 98-100 Bare expressions (no = prefix) ----

    static void bareExpression() {
        System.out.println("--- Bare expressions (98-100) ---");
        // There is no assignment, so the expected value is the expression itself: 2 + 3 + 2 = 7.
        checkF("bare1", i3().flat("#1 + #2 + 2"), d(0,2,3), 7);
        checkF("bare2", i4().flat("min(#1, #2) + max(#2, #3)"), d(0,2,5,7), 9);
        // The parenthesized negation applies before the multiplication: -4 * 3 = -12.
        checkF("bare3", i2().flat("(-#1) * 3"), d(0,4), -12);
    }

    // ---- Mixed compositions (sequential entries combined with conditionals) ----

    static void complexCompositions() {
        // In comp2, cache(2) after five inputs makes #5 and #6 the caches; the matching branch
        // holds a bare expression whose value 10 is returned, and the default writing #5 does not
        // run.
        System.out.println("--- Complex compositions ---");

        // lv = log(2, 8) = 3, pv = pow(2, 8) = 256 → lv >= 3 → r = 256 + 10 = 266
        checkF("comp1",
            b("r", "a", "b", "c").caches("lv", "pv")
                .mixed(
                    "#lv = log(#a, #b)",
                    "#pv = pow(#a, #b)",
                    cond("#lv >= 3").flat("#r = #pv + #c")
                )
                .def("#r = #c"),
            d(0, 2, 8, 10), 266);

        // #6 = 3 + 7 + 2 = 12 → condition matches → 7 + 0 + 3 = 10
        checkF("comp2",
            i5().cache(2)
                .mixed(
                    "#6 = #1 + #2 + 2",
                    cond("#6 == 12").array("#2 + #0 + #1")
                )
                .def("#5 = #2 + #4"),
            d(0, 3, 7, 0, 0), 10);

        // #0 = 10 * 15 = 150 → >= 100 but not >= 200 → 150 + 50 = 200
        checkF("comp3",
            FormulaBuilder.input(3)
                .mixed(
                    "#0 = #1 * #2",
                    cond("#0 >= 100").ifelse("#0 >= 200", "#0 = #0 * 2", "#0 = #0 + 50")
                )
                .def("#0 = #0"),
            d(0, 10, 15), 200);
    }
}
