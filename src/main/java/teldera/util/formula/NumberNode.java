/*
 * Constant node: returns val whatever vars holds.
 */
package teldera.util.formula;

/** 数字常量 */
record NumberNode(double val) implements AstNode {
    @Override
    public double accept(double[] vars) {
        return val;
    }
}
