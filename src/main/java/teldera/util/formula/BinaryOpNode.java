/*
 * Evaluates the left operand, then the right, then applies one arithmetic operator.
 */
package teldera.util.formula;

record BinaryOpNode(Op op, AstNode left, AstNode right) implements AstNode {
    enum Op { Add, Sub, Mul, Div, Mod }

    @Override
    public double accept(double[] values) {
        double l = left.accept(values);
        double r = right.accept(values);
        return switch (op) {
            case Add -> l + r;
            case Sub -> l - r;
            case Mul -> l * r;
            case Div -> l / r;
            // Example: -7 mod 3 gives floor(-2.33) = -3, so -7 - (-9) = 2.
            case Mod -> l - Math.floor(l / r) * r; // mod（模除，符号同除数）
        };
    }
}
