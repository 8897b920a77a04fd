/*
 * Expression tree node that evaluates to a double from variable values.
 */
package teldera.util.formula;

sealed interface AstNode permits NumberNode, VariableNode, NegateNode, BinaryOpNode, FunctionNode {
    double accept(double[] values);
}
