/*
 * Runs patterns of the form '#n = expression' through Formula, which evaluates by tree, and
 * through CompiledFormula. Both must return the computed value and store it in slot n of the array
 * passed in. Other slots can change too, since rem writes its quotient back into its first
 * argument.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Jobs 1 and 2: Formula and CompiledFormula. */
class ExpressionTest {

    @Test
    void formulaStoresTheResultInItsTarget() {
        double[] values = {0, 7, 2};
        // 7 + 2 * 3 = 13, written into values[0] as well as returned.
        assertEquals(13, new Formula("#0 = #1 + #2 * 3").eval(values));
        assertArrayEquals(new double[] {13, 7, 2}, values);
    }

    /** Each operator and function, through both evaluators on the same values. */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "#0 = #1 + #2 * 3; 13", "#0 = (#1 - #2) / 2; 2.5", "#0 = (-#2 + #1) * 2; 10", "#0 = -#1 % 3; 2",
            "#0 = min(#1, #2); 2", "#0 = max(#1, 2 * #2); 7", "#0 = pow(#2, 3); 8", "#0 = log(#2, 8); 3",
            "#0 = round(#3); 1", "#0 = floor(-#3); -1", "#0 = ceil(#3); 1", "#0 = div(#1, #2); 3",
            "#0 = rem(#1, #2); 1", "#0 = abs(#2 - #1); 5", "#0 = exp(#3 * 2); 2.718281828459045",
            "#0 = trunc(-#1 / #2); -3", "#0 = sin(#3); 0.479425538604203", "#0 = cos(#3); 0.8775825618903728",
            "#0 = tan(#3); 0.5463024898437905", "#0 = asin(#3); 0.5235987755982989",
            "#0 = acos(#3); 1.0471975511965979", "#0 = atan(#3); 0.4636476090008061"})
    void bothEvaluatorsGiveTheSameResults(String pattern, double expected) {
        // The slots hold #1=7, #2=2 and #3=0.5. For example, log(#2, 8) takes the base first, so
        // log base 2 of 8 = 3, and round(0.5) gives 1.
        double[] byTree = {0, 7, 2, 0.5};
        double[] compiled = byTree.clone();
        assertEquals(expected, new Formula(pattern).eval(byTree), 1e-9);
        assertEquals(expected, new CompiledFormula(pattern).accept(compiled), 1e-9);
        // Equal arrays afterwards mean both evaluators wrote the same slots with the same values.
        assertArrayEquals(byTree, compiled);
    }

    @Test
    void compiledShortAndLongProgramsMatchTheTree() {
        assertCompiledMatchesTree("#3 = #1 * #2 + 1", true);
        assertCompiledMatchesTree("#3 = max(#1, 2) * #2 - abs(#0) / 4", false);
    }

    private static void assertCompiledMatchesTree(String pattern, boolean unrolled) {
        CompiledFormula f = new CompiledFormula(pattern);
        // The short pattern must compile to at most four instructions and the long one to more, so
        // both sides of that limit are exercised.
        assertEquals(unrolled, f.instructionCount() <= 4);
        assertEquals(3, f.targetIndex());
        // Expected results: 5 * 3 + 1 = 16, and max(5, 2) * 3 - abs(-8) / 4 = 15 - 2 = 13.
        double[] values = {-8, 5, 3, 0};
        // A copy goes to the tree evaluator, so its write to #3 does not reach the array that
        // accept() then reads.
        double expected = new Formula(pattern).eval(values.clone());
        assertEquals(expected, f.accept(values));
        assertEquals(expected, values[3]);
    }

    @Test
    void remWritesItsQuotientIntoItsFirstArgumentWhateverTheDivisor() {
        double[] compiled = {5, 7, 2, 0};
        double[] byTree = compiled.clone();
        assertEquals(1, new CompiledFormula("#3 = rem(#1, #2 + 1)").accept(compiled));
        new Formula("#3 = rem(#1, #2 + 1)").eval(byTree);
        // rem(7, 3) puts the remainder 1 in #3 and the quotient 2 over #1, even though the divisor
        // is an expression, not a slot.
        assertArrayEquals(new double[] {5, 2, 2, 1}, compiled);
        assertArrayEquals(byTree, compiled);
    }

    @Test
    void badPatternsThrowWithAMessage() {
        assertEquals("Unknown function: foo",
                assertThrows(RuntimeException.class, () -> new Formula("#0 = foo(#1)")).getMessage());
        assertEquals("max expects 2 argument(s), got 1",
                assertThrows(RuntimeException.class, () -> new CompiledFormula("#0 = max(#1)")).getMessage());
        assertEquals("Expected '#n' at start of formula",
                assertThrows(RuntimeException.class, () -> new Formula("1 + #2")).getMessage());
    }
}
