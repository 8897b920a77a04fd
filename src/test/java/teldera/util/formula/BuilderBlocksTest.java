/*
 * Builds formulas with FormulaBuilder's mixed() and chain() blocks and checks build() against the
 * expected JSON. Both sides are parsed, so spacing and key order do not matter. It then evaluates
 * buildFormula() on sample inputs. The expected JSON shows each variable name written with a
 * leading #.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Job 4: FormulaBuilder's mixed() and chain() blocks. */
class BuilderBlocksTest {

    @Test
    void mixedBlockWritesAnArrayOfSteps() {
        FormulaBuilder b = FormulaBuilder.inputs("a", "b", "c")
                .mixed()
                    .flat("a")
                    .cond("a==0").flat("c").exit()
                    .ifelse("b>0", "a*b", "-a")
                .exit();
        assertEquals(JsonParser.parseString("""
                {"inputs": ["a", "b", "c"], "formula": [
                    "#a",
                    {"condition": "#a==0", "formula": "#c"},
                    {"if": "#b>0", "formula": "#a*#b", "else": "-#a"}]}"""), JsonParser.parseString(b.build()));
        assertEquals(6, b.buildFormula().accept(2, 3, 9));
        assertEquals(-2, b.buildFormula().accept(2, -3, 9));
        // With a=0 the condition step matches, yet the result is -0.0 from the last step's else
        // branch. JUnit compares doubles by their bits, so the sign of this zero counts.
        assertEquals(-0.0, b.buildFormula().accept(0, -3, 9));
    }

    @Test
    void chainBlockWritesConditionsAndDefault() {
        FormulaBuilder b = FormulaBuilder.inputs("x")
                .chain()
                    .cond("x > 10", "x * 2")
                    .cond("x > 5").mixed().flat("x + 1").flat("x - 1").exit().exit()
                    .def("0")
                .exit();
        assertEquals(JsonParser.parseString("""
                {"inputs": ["x"], "formula": {"chain": [
                    {"condition": "#x > 10", "formula": "#x * 2"},
                    {"condition": "#x > 5", "formula": ["#x + 1", "#x - 1"]}],
                 "default": "0"}}"""), JsonParser.parseString(b.build()));
        JsonFormula f = b.buildFormula();
        // x=11 takes the first condition. x=6 takes the second, whose block gives its last step, 6
        // - 1 = 5. x=1 matches neither and falls to the default, 0.
        assertEquals(22, f.accept(11));
        assertEquals(5, f.accept(6));
        assertEquals(0, f.accept(1));
    }
}
