/*
 * Compiles a JSON formula description once into an array of steps and then runs those steps for
 * each call to accept. Variables live in one double array: inputs first, then caches, then a final
 * return slot. While the constructor runs, varMap turns #name references into #index, both in
 * condition strings and in expression strings; expression strings are then handed to
 * CompiledFormula. Conditions are parsed here into left/op/right triples, and branches nest as
 * ConditionalStep records. varMap is only filled and read during construction.
 */
package teldera.util.formula;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从 JSON 解析的公式结构，支持嵌套条件分支。
 * <p>
 * 预编译策略：
 * <ul>
 *   <li>条件预编译为 (left, op, right)</li>
 * </ul>
 */
@SuppressWarnings("unused")
final class JsonFormula implements IFormula {
    
    // ==================== 条件操作符常量 ====================
    static final int OP_EQ = 0;
    static final int OP_NE = 1;
    static final int OP_GE = 2;
    static final int OP_LE = 3;
    static final int OP_GT = 4;
    static final int OP_LT = 5;
    
    // ==================== 编译产物 ====================
    
    final int inputSize;
    /**
     * Slot written by expressions that have no explicit target. With 2 inputs and 1 cache it is 3,
     * and every vars array gets returnSlot + 1 entries.
     */
    final int returnSlot;
    /**
     * -1 makes accept return the value of the last top-level step. Any other value is the slot
     * that accept reads after all steps have run.
     */
    final int outputSlot;
    /** 顶层步骤序列 */
    final Step[] steps;
    
    /** 执行步骤：直接公式或条件分支 */
    sealed interface Step permits StraightStep, ConditionalStep {}
    
    /**
     * 条件分支：预编译为 (left, op, right)。
     * <ul>
     *   <li>if: condition=[条件], steps=[条件成立时执行], defaultBranch=[条件不成立时执行]</li>
     *   <li>chain: branches=[(条件, step序列)...], defaultBranch=[无匹配时执行]</li>
     *   <li>单 condition 字段: 退化为长度为1的chain</li>
     * </ul>
     */
    final record ConditionalStep(ConditionalBranch[] branches, Step[] defaultBranch)  implements Step {}
    /**
     * 单个条件分支。
     * @param condition 预编译条件
     * @param steps 条件成立时执行的步骤
     */
    final record ConditionalBranch(Condition condition, Step[] steps) {}
    /**
     * One assignment expression; running it yields formula.accept(vars).
     */
    final record StraightStep(CompiledFormula formula) implements Step {}
    /** 预编译条件 */
    final record Condition(int op, boolean leftIsVar, double leftConst, int leftVarIdx,
                           boolean rightIsVar, double rightConst, int rightVarIdx) {
        
        /**
         * Marks only variable operands, and skips any index at or beyond into.length. With into
         * sized to inputSize, that leaves out cache and return-slot references.
         */
        void collect(boolean[] into) {
            if (leftIsVar && leftVarIdx < into.length) into[leftVarIdx] = true;
            if (rightIsVar && rightVarIdx < into.length) into[rightVarIdx] = true;
        }
        
        /**
         * A constant is used for each side that is not a variable. Comparison is exact on doubles,
         * so a NaN operand makes every op except OP_NE false. An unknown op code also gives false.
         */
        boolean evaluate(double[] vars) {
            double leftVal = leftIsVar ? vars[leftVarIdx] : leftConst;
            double rightVal = rightIsVar ? vars[rightVarIdx] : rightConst;
            return switch (op) {
                case OP_EQ -> leftVal == rightVal;
                case OP_NE -> leftVal != rightVal;
                case OP_GE -> leftVal >= rightVal;
                case OP_LE -> leftVal <= rightVal;
                case OP_GT -> leftVal > rightVal;
                case OP_LT -> leftVal < rightVal;
                default -> false;
            };
        }
        
        /** 从条件字符串预编译 */
        static Condition parse(String condStr) {
            // Two-character operators are searched first. If '>' were tried before ">=", "#0>=3"
            // would split into "#0" and "=3", and parseDouble would throw. Only the first operator
            // found is used, at its first position.
            String s = condStr.trim();
            int opIdx = s.indexOf("==");
            if (opIdx >= 0) return build(s, opIdx, 2, OP_EQ);
            opIdx = s.indexOf("!=");
            if (opIdx >= 0) return build(s, opIdx, 2, OP_NE);
            opIdx = s.indexOf(">=");
            if (opIdx >= 0) return build(s, opIdx, 2, OP_GE);
            opIdx = s.indexOf("<=");
            if (opIdx >= 0) return build(s, opIdx, 2, OP_LE);
            opIdx = s.indexOf('>');
            if (opIdx >= 0) return build(s, opIdx, 1, OP_GT);
            opIdx = s.indexOf('<');
            if (opIdx >= 0) return build(s, opIdx, 1, OP_LT);
            throw new RuntimeException("Unknown comparison operator in: " + condStr);
        }
        
        /**
         * "#2 >= 10" gives left variable 2 and right constant 10.0. A '#' side must already be a
         * numeric index, so text that is not a number makes parseDouble or parseInt throw.
         */
        private static Condition build(String s, int opIdx, int opLen, int op) {
            String leftStr = s.substring(0, opIdx).trim();
            String rightStr = s.substring(opIdx + opLen).trim();
            if (leftStr.isEmpty() || rightStr.isEmpty())
                throw new RuntimeException("Invalid condition format: " + s);
            boolean lv = leftStr.startsWith("#");
            boolean rv = rightStr.startsWith("#");
            double lc = lv ? 0.0 : Double.parseDouble(leftStr);
            int li = lv ? Integer.parseInt(leftStr.substring(1)) : 0;
            double rc = rv ? 0.0 : Double.parseDouble(rightStr);
            int ri = rv ? Integer.parseInt(rightStr.substring(1)) : 0;
            return new Condition(op, lv, lc, li, rv, rc, ri);
        }
    }
    
    /** varMap 仅编译期使用，编译完成后置 null 释放 */
    private Map<String, Integer> varMap;
    
    /** 从 JsonObject 编译 */
    JsonFormula(JsonObject json) {
        // An "inputs" array wins over an "input" count. Only the array form gives names that #name
        // can refer to.
        boolean hasInputs = json.has("inputs");
        if (hasInputs) {
            this.inputSize = json.getAsJsonArray("inputs").size();
        } else if (json.has("input")) {
            this.inputSize = json.get("input").getAsInt();
        } else {
            throw new RuntimeException("Formula missing required field: inputs or input");
        }
        
        // A "caches" array wins over a "cache" count; if neither is present there are no caches.
        int nCaches = json.has("caches") ? json.getAsJsonArray("caches").size() :
                json.has("cache")  ? json.get("cache").getAsInt() : 0;
        
        this.returnSlot = inputSize + nCaches;
        // varMap must exist before preprocess runs, both for the output field below and for every
        // formula string.
        this.varMap = new HashMap<>();
        if (hasInputs) {
            JsonArray inputsArr = json.getAsJsonArray("inputs");
            // Names are put in order, so a repeated name keeps its last index. A cache name that
            // repeats an input name also overrides it, because caches are put later.
            for (int i = 0; i < inputSize; i++) {
                varMap.put(inputsArr.get(i).getAsString(), i);
            }
        }
        if (json.has("caches")) {
            JsonArray cachesArr = json.getAsJsonArray("caches");
            for (int i = 0; i < nCaches; i++) {
                varMap.put(cachesArr.get(i).getAsString(), inputSize + i);
            }
        }
        
        // 编译公式（支持简写、条件、完整赋值）
        JsonElement formulaElement = json.get("formula");
        if (formulaElement == null) {
            throw new RuntimeException("Formula missing required field: formula");
        }
        
        // 解析 output 字段（格式：#下标，下标范围 [0, returnSlot]）
        // 未指定时为 -1，表示返回最后一个执行步骤的结果
        if (json.has("output")) {
            // Names are resolved first, so with cache "t" at index 2, "#t" becomes "#2". The index
            // may equal returnSlot.
            String outputStr = preprocess(json.get("output").getAsString().trim());
            // A lone "#" is rejected here through the length check.
            if (!outputStr.startsWith("#") || outputStr.length() < 2) {
                throw new RuntimeException("Invalid output field: " + outputStr);
            }
            int idx = Integer.parseInt(outputStr.substring(1));
            if (idx < 0 || idx > returnSlot) {
                throw new RuntimeException("Output index out of range: " + idx);
            }
            this.outputSlot = idx;
        } else {
            this.outputSlot = -1;
        }
        
        List<Step> stepList = new ArrayList<>();
        // Top-level elements start at depth 0; each nested object adds one level.
        parseFormulaElement(formulaElement, 0, stepList);
        this.steps = stepList.toArray(new Step[0]);
        // After this, a preprocess call that meets a #name would find no map, so names resolve
        // only during construction.
        this.varMap = null;  // 编译完成，释放仅编译期使用的引用
    }
    
    // ==================== IFormula 实现 ====================
    
    @Override
    public int expectInputSize() {
        return inputSize;
    }
    
    @Override
    public boolean[] getUsedInputs() {
        // The array is sized to inputSize, so it reports input slots only.
        boolean[] used = new boolean[inputSize];
        for (Step s : steps) collectStep(s, used);
        return used;
    }
    
    /**
     * Every branch and the default are visited, whatever would run, so the result covers inputs
     * that any path might read.
     */
    private static void collectStep(Step step, boolean[] into) {
        if (step instanceof StraightStep ss) {
            ss.formula.collectIndices(into);
        } else if (step instanceof ConditionalStep cs) {
            for (ConditionalBranch b : cs.branches) {
                b.condition.collect(into);
                for (var s : b.steps) collectStep(s, into);
            }
            for (var s : cs.defaultBranch) collectStep(s, into);
        }
    }
    
    @Override
    public double accept(double... inputs) {
        // Extra values are allowed; only the first inputSize are copied.
        if (inputs.length < inputSize) {
            throw new IllegalArgumentException(
                    "Expected at least " + inputSize + " values, got " + inputs.length);
        }
        // A new array is built for each call, so caches and the return slot start at 0.0 and
        // nothing carries over between calls.
        double[] vars = new double[returnSlot + 1];
        System.arraycopy(inputs, 0, vars, 0, inputSize);
        double result = 0.0;
        // Each step overwrites result. An empty step array leaves 0.0.
        for (Step s : steps) result = executeStep(s, vars);
        return outputSlot >= 0 ? vars[outputSlot] : result;
    }
    
    // ==================== 步骤执行 ====================
    
    private static double executeStep(Step step, double[] vars) {
        if (step instanceof StraightStep ss) {
            return ss.formula.accept(vars);
        }
        // 条件分支
        ConditionalStep cs = (ConditionalStep) step;
        // Branches are tested in order and the first true one runs, so later conditions are not
        // evaluated. A branch yields the value of its last step, or 0.0 if it has none.
        for (var b : cs.branches) {
            if (b.condition.evaluate(vars)) {
                double r = 0.0;
                for (var s : b.steps) r = executeStep(s, vars);
                return r;
            }
        }
        // 无匹配分支，执行 default
        double r = 0.0;
        for (var s : cs.defaultBranch) r = executeStep(s, vars);
        return r;
    }
    
    // ==================== 编译：步骤解析 ====================
    
    /**
     * 解析公式向量元素，将所有形式统一为列表追加到 out。
     * 三种向量元素类型的统一处理逻辑：
     * <ul>
     *   <li>字符串（简写/完整赋值）→ 追加一个 StraightStep</li>
     *   <li>数组（嵌套向量）→ 递归展开每个元素后追加</li>
     *   <li>对象（条件分支）→ 追加一个 ConditionalStep</li>
     * </ul>
     */
    private void parseFormulaElement(JsonElement elem, int depth, List<Step> out) {
        // Arrays recurse with the same depth, so only objects count toward the nesting limit.
        if (elem.isJsonPrimitive()) {
            // 数学表达式（简写或完整赋值）
            out.add(parseFormulaString(elem.getAsString()));
        } else if (elem.isJsonArray()) {
            // 嵌套数组，展开为多个步骤
            JsonArray arr = elem.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                parseFormulaElement(arr.get(i), depth, out);
            }
        } else if (elem.isJsonObject()) {
            // 条件分支，追加单个步骤
            out.add(parseConditional(elem.getAsJsonObject(), depth + 1));
        } else {
            // JSON null lands here.
            throw new RuntimeException("Unexpected formula element type: " + elem);
        }
    }
    
    /**
     * 解析数学表达式字符串。
     * <ul>
     *   <li>简写 "a - b" → 目标下标为 returnSlot</li>
     *   <li>完整赋值 "#10 = max(#2/#3, ...)" → 目标下标为 #10 对应的下标</li>
     * </ul>
     */
    private StraightStep parseFormulaString(String formulaStr) {
        String expr = preprocess(formulaStr.trim());
        
        // 判断是否为完整赋值：以 #下标 开头且其后为 =
        if (!isAssignment(expr)) {
            // With inputs a and b and returnSlot 3, "#a - #b" becomes "#0 - #1" and then "#3 = #0
            // - #1".
            expr = "#" + returnSlot + " = " + expr;
        }
        
        return new StraightStep(new CompiledFormula(expr));
    }
    
    /** 判断是否为赋值表达式：#digits 后仅跳过空白再检查 = */
    private static boolean isAssignment(String expr) {
        // "#3 = x" and "#3=x" count as assignments; "#3 + 1" does not, and is sent to returnSlot.
        if (!expr.startsWith("#")) return false;
        int i = 1;
        while (i < expr.length() && Character.isDigit(expr.charAt(i))) i++;
        while (i < expr.length() && Character.isWhitespace(expr.charAt(i))) i++;
        return i < expr.length() && expr.charAt(i) == '=';
    }
    
    /** 解析条件分支步骤。三种格式：if(else为默认分支) / chain(default独立) / 单 condition(无默认分支) */
    private ConditionalStep parseConditional(JsonObject condObj, int nextDepth) {
        // A top-level object arrives with depth 1, so seven nested conditional levels are accepted
        // and an eighth throws.
        if (nextDepth > 7) {
            throw new RuntimeException("条件嵌套过深，影响游戏性能");
        }
        List<ConditionalBranch> branches = new ArrayList<>();
        List<Step> defaultSteps = new ArrayList<>();

        // The "if" key is checked first, then "chain"; an object with neither is read as the
        // single-condition form.
        if (condObj.has("if")) {
            Condition condition = Condition.parse(preprocess(condObj.get("if").getAsString()));
            List<Step> ifSteps = new ArrayList<>();
            parseFormulaElement(condObj.get("formula"), nextDepth, ifSteps);
            branches.add(new ConditionalBranch(condition, ifSteps.toArray(new Step[0])));
            if (condObj.has("else")) {
                parseFormulaElement(condObj.get("else"), nextDepth, defaultSteps);
            }
        } else if (condObj.has("chain")) {
            // Chain order becomes evaluation order, and "default" runs only when no condition
            // holds.
            JsonArray chainArr = condObj.getAsJsonArray("chain");
            for (int j = 0; j < chainArr.size(); j++) {
                JsonObject item = chainArr.get(j).getAsJsonObject();
                Condition condition = Condition.parse(preprocess(item.get("condition").getAsString()));
                List<Step> steps = new ArrayList<>();
                parseFormulaElement(item.get("formula"), nextDepth, steps);
                branches.add(new ConditionalBranch(condition, steps.toArray(new Step[0])));
            }
            if (condObj.has("default")) {
                parseFormulaElement(condObj.get("default"), nextDepth, defaultSteps);
            }
        } else {
            // 单 condition 字段：退化为 chain 格式，单条件分支
            Condition condition = Condition.parse(preprocess(condObj.get("condition").getAsString()));
            List<Step> steps = new ArrayList<>();
            parseFormulaElement(condObj.get("formula"), nextDepth, steps);
            branches.add(new ConditionalBranch(condition, steps.toArray(new Step[0])));
        }

        return new ConditionalStep(
                branches.toArray(new ConditionalBranch[0]),
                defaultSteps.toArray(new Step[0]));
    }
    
    // ==================== 预处理 ====================
    
    /**
     * 将 #name 变量名替换为 #下标。
     * 单次遍历。
     */
    private String preprocess(String input) {
        // A '#' followed by a letter or '_' starts a name of letters, digits and underscores. A
        // '#' followed by a digit is copied unchanged. For example, with hp_1 mapped to 0,
        // "max(#hp_1, 2)" becomes "max(#0, 2)".
        StringBuilder sb = new StringBuilder(input.length() + 8);
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            // A '#' that ends the string is copied as-is.
            if (c == '#' && i + 1 < input.length()) {
                char a = input.charAt(i + 1);
                if (Character.isLetter(a) || a == '_') {
                    int s = i + 1;
                    while (i + 1 < input.length()) {
                        char nc = input.charAt(i + 1);
                        if (Character.isLetterOrDigit(nc) || nc == '_') i++;
                        else break;
                    }
                    String varName = input.substring(s, i + 1);
                    Integer idx = varMap.get(varName);
                    if (idx == null) throw new RuntimeException("Unknown variable: #" + varName);
                    sb.append('#').append(idx);
                    // i stands on the last character of the name, so one more step moves past it.
                    i++;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
