/*
 * Unary minus node: evaluates its inner node and negates the result.
 */
package teldera.util.formula;

/** 一元取负 */
record NegateNode(AstNode inner) implements AstNode {
    @Override
    public double accept(double[] vars) {
        return -inner.accept(vars);
    }
}
