/*
 * Checks JSON formula definitions: FormulaTest's console suite run in-process, cache variables,
 * the input bookkeeping, and the errors for unknown variables and short input.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Job 3: JSON formula definitions. */
class JsonFormulaTest {

    @Test
    void theAuthorsSuitePasses() {
        // System.out is swapped for a buffer to capture FormulaTest's report. The finally block
        // restores it even if main throws, and on failure the captured text becomes the assertion
        // message.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            FormulaTest.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("All 45 tests PASSED."), out::toString);
    }

    @Test
    void usedInputsSkipCaches() {
        // t = 3 * 4 = 12, then 12 + 3 = 15. t is a cache, so only the three inputs count, and c is
        // never read.
        IFormula f = FormulaBuilder.inputs("a", "b", "c").caches("t").array("t = a * b", "t + a").buildFormula();
        assertEquals(15, f.accept(3, 4, 0));
        assertEquals(3, f.expectInputSize());
        assertArrayEquals(new boolean[] {true, true, false}, f.getUsedInputs());
    }

    @Test
    void unknownVariablesAndTooFewValuesThrow() {
        assertEquals("Unknown variable: #z", assertThrows(RuntimeException.class, () -> new JsonFormula(
                JsonParser.parseString("{\"inputs\": [\"a\"], \"formula\": \"#a + #z\"}").getAsJsonObject())).getMessage());
        // input(2) names the inputs by position, #0 and #1, so one value is too few.
        IFormula f = FormulaBuilder.input(2).flat("#0 + #1").buildFormula();
        assertEquals("Expected at least 2 values, got 1",
                assertThrows(IllegalArgumentException.class, () -> f.accept(1)).getMessage());
    }
}
