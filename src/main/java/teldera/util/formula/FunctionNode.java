/*
 * Evaluates a built-in function call through java.lang.Math, reading a second argument only for
 * two-argument kinds.
 */
package teldera.util.formula;

import java.util.List;

/** 内置数学函数 */
record FunctionNode(FuncType ftype, List<AstNode> args) implements AstNode {
    @Override
    public double accept(double[] values) {
        // Every kind reads the first argument, so args must be non-empty.
        final var a0 = args.get(0).accept(values);
        return switch (ftype) {
            case Min -> Math.min(a0, args.get(1).accept(values));
            case Max -> Math.max(a0, args.get(1).accept(values));
            case Pow -> Math.pow(a0, args.get(1).accept(values));
            // Example: log(2, 8) = ln 8 / ln 2 = 3.
            case Log -> Math.log(args.get(1).accept(values)) / Math.log(a0); // a 是底数 b 是值
            // Math.round returns a long that is widened to double, and halves round up:
            // round(-2.5) = -2.
            case Round -> Math.round(a0);
            case Floor -> Math.floor(a0);
            case Ceil -> Math.ceil(a0);
            case Abs -> Math.abs(a0);
            case Exp -> Math.exp(a0);
            // Rounds toward zero: -2.7 gives -2.
            case Trunc -> a0 > 0 ? Math.floor(a0) : Math.ceil(a0);
            case Sin -> Math.sin(a0);
            case Cos -> Math.cos(a0);
            case Tan -> Math.tan(a0);
            case Asin -> Math.asin(a0);
            case Acos -> Math.acos(a0);
            case Atan -> Math.atan(a0);
            // Floor division: div(-7, 2) = floor(-3.5) = -4.
            case DivInt -> Math.floor(a0 / args.get(1).accept(values));
            case Rem -> {
                final var b = args.get(1).accept(values);
                final var q = Math.floor(a0 / b);
                final var r = a0 - q * b; // rem（向下取整，符号同除数），商写回第一个参数
                // The first argument must be a VariableNode or the cast throws; rem(x, 3) with x =
                // 7 sets x to 2 and returns 1.
                values[((VariableNode) args.get(0)).index()] = q;
                yield r;
            }
        };
    }
}
