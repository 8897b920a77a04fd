/*
 * Parses the pattern once into a target slot index and an expression tree; eval computes the tree
 * over values, writes the result into that slot and returns it.
 */
package teldera.util.formula;

public class Formula {

    private final int targetIdx;
    private final AstNode ast;

    public Formula(String pattern) {
        ParseResult result = new Parser(pattern).parse();
        this.targetIdx = result.targetIdx();
        this.ast = result.ast();
    }

    public double eval(double[] values) {
        return values[targetIdx] = ast.accept(values);
    }

    public int targetIndex() {
        return targetIdx;
    }
}
