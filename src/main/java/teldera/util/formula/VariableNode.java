/*
 * Variable node: reads its slot straight from vars.
 */
package teldera.util.formula;

/** 变量引用 #n */
record VariableNode(int index) implements AstNode {
    @Override
    public double accept(double[] vars) {
        return vars[index];
    }
}
