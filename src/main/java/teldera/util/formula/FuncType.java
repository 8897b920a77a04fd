/*
 * Built-in function kinds, each with the number of arguments it takes and whether it writes a
 * result back into an argument; MAP resolves lowercase names to kinds.
 */
package teldera.util.formula;

import java.util.Map;

enum FuncType {
    Min(2), Max(2), Pow(2), Log(2), Round(1),
    /**
     * Rem is the only kind with writesBack set; FunctionNode stores its quotient in the first
     * argument's variable.
     */
    Floor(1), Ceil(1), DivInt(2), Rem(2, true), Abs(1),
    Exp(1), Trunc(1),
    Sin(1), Cos(1), Tan(1), Asin(1), Acos(1), Atan(1);

    final int argCount;
    final boolean writesBack;

    FuncType(int argCount) { this(argCount, false); }

    FuncType(int argCount, boolean writesBack) {
        this.argCount = argCount;
        this.writesBack = writesBack;
    }

    /**
     * The name "div" maps to DivInt.
     */
    static final Map<String, FuncType> MAP = Map.ofEntries(
            Map.entry("min", Min), Map.entry("max", Max), Map.entry("pow", Pow),
            Map.entry("log", Log), Map.entry("round", Round), Map.entry("floor", Floor),
            Map.entry("ceil", Ceil), Map.entry("div", DivInt), Map.entry("rem", Rem),
            Map.entry("abs", Abs),
            Map.entry("exp", Exp), Map.entry("trunc", Trunc),
            Map.entry("sin", Sin), Map.entry("cos", Cos), Map.entry("tan", Tan),
            Map.entry("asin", Asin), Map.entry("acos", Acos), Map.entry("atan", Atan)
    );
}
