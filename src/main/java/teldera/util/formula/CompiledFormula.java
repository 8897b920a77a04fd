/*
 * Turns a formula pattern into a small stack-machine program once, then evaluates that program
 * against an array of double parameters on each call. The constructor parses the pattern and walks
 * the resulting tree in post-order through compileInto, which emits instructions into a CodeBuf.
 * While emitting, it folds constant subtrees and fuses single-variable operands into opcodes that
 * read the parameter array directly. The buffer is then copied into parallel primitive arrays, and
 * a stack is sized to the peak depth recorded while compiling. accept runs the program, stores the
 * value left in stack[0] into the target slot of the same array and returns it; the remainder
 * opcodes also write quotients into that array. collectIndices marks parameter slots taken from
 * the instructions' index fields.
 */
package teldera.util.formula;

import java.util.ArrayList;

/**
 * Compiles a formula pattern to flat arrays at construction time, avoiding
 * the AST's virtual-dispatch overhead at runtime.
 *
 * <p>Instructions are stored as four parallel arrays ({@code ops}, {@code nums},
 * {@code idxs}, {@code idxs2}). Operand encoding:
 * <ul>
 *   <li>{@code PUSH_NUMBER}: push constant from {@code nums[i]}</li>
 *   <li>{@code PUSH_VAR}: push {@code p[idxs[i]]}</li>
 *   <li>Binary (ADD/SUB/MUL/DIV): pop 2, push; skipped when both leaves constant</li>
 *   <li>Binary var-var: {@code idxs[i]} and {@code idxs2[i]} are param indices;
 *       both params loaded directly without going through the stack (pushes one value)</li>
 *   <li>MOD_VV: idxs=paramIdx1, idxs2=paramIdx2; remainder pushed onto stack</li>
 *   <li>MIN/MAX/POW/DIV_INT: pop 2, push; skipped when both leaves constant</li>
 *   <li>LOG (binary): pop 2, push {@code ln(right) / ln(left)}; skipped when both constant</li>
 *   <li>ROUND/FLOOR/CEIL/ABS/EXP/TRUNC/SIN/COS/TAN/ASIN/ACOS/ATAN with constant inner:
 *       computed at compile time; skipped entirely at runtime</li>
 *   <li>ROUND/FLOOR/CEIL/ABS/EXP/TRUNC/SIN/COS/TAN/ASIN/ACOS/ATAN with var inner:
 *       reads {@code p[idxs[i]]} directly without going through the stack</li>
 *   <li>NEGATE/ROUND/FLOOR/CEIL/ABS/EXP/TRUNC/SIN/COS/TAN/ASIN/ACOS/ATAN (other cases):
 *       apply to {@code stack[sp-1]}</li>
 *   <li>DIV_INT_VV: idxs=paramIdx1, idxs2=paramIdx2; reads {@code p} directly, pushes the floored quotient</li>
 *   <li>REM_F: pop 2, push {@code stack[sp-2] % stack[sp-1]}, write quotient to {@code p[idxs]}</li>
 *   <li>REM_VV: idxs=target idx, idxs2=operand idx; quotient to {@code p[target]}, remainder pushed</li>
 * </ul>
 *
 * <p>{@link #accept} works on a single pre-allocated stack and is not thread-safe.
 */
public class CompiledFormula
{
	// ── Instruction set ───────────────────────────────────────────────────────

	private static final int PUSH_NUMBER  = 0;  // push nums[i]
	/**
	 * PUSH_NUMBER and PUSH_VAR are the two lowest values on purpose: CodeBuf.emit treats any op <=
	 * PUSH_VAR as a push.
	 */
	private static final int PUSH_VAR     = 1;  // push p[idxs[i]]

	/**
	 * Opcode values are more than labels, because CodeBuf.emit and collectIndices test numeric
	 * ranges such as ADD_VV through LOG_VV. Inserting or renumbering a constant changes which
	 * instructions those tests include.
	 */
	private static final int ADD      = 2;
	private static final int SUB      = 3;
	private static final int MUL      = 4;
	private static final int DIV      = 5;
	private static final int NEGATE   = 6;
	private static final int MIN_F    = 7;
	private static final int MAX_F    = 8;
	private static final int POW_F    = 9;
	/**
	 * LOG takes the left operand as the base: a left of 2 and a right of 8 give ln 8 / ln 2, about
	 * 3.
	 */
	private static final int LOG_F    = 10;

	// Binary ops between two param variables — operands read from values, result pushed
	private static final int ADD_VV   = 11;
	private static final int SUB_VV   = 12;
	private static final int MUL_VV   = 13;
	private static final int DIV_VV   = 14;
	private static final int MIN_VV   = 15;
	private static final int MAX_VV   = 16;
	private static final int POW_VV   = 17;
	private static final int LOG_VV   = 18;

	/**
	 * Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2. Its long result is
	 * stored back as a double.
	 */
	private static final int ROUND_F  = 19;
	private static final int FLOOR_F  = 20;
	private static final int CEIL_F   = 21;

	// Unary functions on a param variable — operand read from values, result pushed
	private static final int ROUND_V  = 22;
	private static final int FLOOR_V  = 23;
	private static final int CEIL_V   = 24;


	/**
	 * MOD computes m - floor(m/d)*d, so the result takes the sign of the divisor: -7 MOD 3 is -7 -
	 * (-3)*3 = 2, where Java's % would give -1.
	 */
	private static final int MOD      = 25;
	/**
	 * Integer division here is floored, not truncated: 7 div 2 is 3, and -7 div 2 is -4.
	 */
	private static final int DIV_INT_F = 26;
	private static final int DIV_INT_VV = 27;
	/**
	 * REM_F and REM_VV are the only opcodes that write into the parameter array before the final
	 * result is stored. They put the floored quotient into a slot and push the floored remainder.
	 */
	private static final int REM_F    = 28;
	private static final int REM_VV   = 29;
	private static final int MOD_VV   = 30;

	private static final int ABS_F    = 31;
	private static final int EXP_F    = 32;
	/**
	 * Truncation rounds toward zero, using floor for positive values and ceil otherwise: 2.7 gives
	 * 2, and -2.7 gives -2.
	 */
	private static final int TRUNC_F  = 33;
	private static final int SIN_F    = 34;
	private static final int COS_F    = 35;
	private static final int TAN_F    = 36;
	private static final int ASIN_F   = 37;
	private static final int ACOS_F   = 38;
	private static final int ATAN_F   = 39;
	private static final int ABS_V    = 40;
	private static final int EXP_V    = 41;
	private static final int TRUNC_V  = 42;
	private static final int SIN_V    = 43;
	private static final int COS_V    = 44;
	private static final int TAN_V    = 45;
	private static final int ASIN_V   = 46;
	private static final int ACOS_V   = 47;
	private static final int ATAN_V   = 48;

	/**
	 * The unrolled branch in accept has exactly four instruction blocks, so this limit must not
	 * exceed four. Otherwise instructions past the fourth would be silently skipped.
	 */
	private static final int UNROLL_LIMIT = 4;  // use unrolled variant for short programs

	/**
	 * Slot in the parameter array that receives the formula's result at the end of every accept
	 * call.
	 */
	private final int      targetIdx;
	/**
	 * The four instruction arrays always have the same length, and entry i of each describes
	 * instruction i.
	 */
	private final int[]    ops;
	/**
	 * Read only by PUSH_NUMBER; folded constants are written here during compilation.
	 */
	private final double[] nums;
	private final int[]    idxs;
	/**
	 * Holds the second parameter index for two-variable opcodes, and the operand index for REM_VV;
	 * it is zero for other instructions.
	 */
	private final int[]    idxs2;
	/**
	 * One stack shared by every call on this instance. Its length is the peak depth seen while
	 * compiling, which can exceed what the final program needs, because folding removes
	 * instructions without lowering that peak.
	 */
	private final double[] stack;

	// ── Construction ──────────────────────────────────────────────────────────

	public CompiledFormula(String pattern)
	{
		// The parse result supplies both the tree to compile and the slot that accept writes the
		// result into.
		ParseResult pr = new Parser(pattern).parse();
		this.targetIdx = pr.targetIdx();
		// compileInto fills the buffer and tracks stack depth as it goes, so maxDepth is only
		// valid after it returns.
		CodeBuf buf = new CodeBuf();
		compileInto(pr.ast(), buf);
		// The boxed lists are copied into primitive arrays so that accept reads plain ints and
		// doubles with no unboxing.
		int n = buf.size();
		ops    = new int[n];
		nums   = new double[n];
		idxs   = new int[n];
		idxs2  = new int[n];
		for (int i = 0; i < n; i++)
		{
			ops[i]   = buf.ops.get(i);
			nums[i]  = buf.nums.get(i);
			idxs[i]  = buf.idxs.get(i);
			idxs2[i] = buf.idxs2.get(i);
		}
		// For example, "2+3" reaches depth 2 before it folds into a single PUSH_NUMBER 5, so its
		// stack gets length 2 while the program uses one slot.
		this.stack  = new double[buf.maxDepth]; // pre-allocated scratch — accept() is not re-entrant
	}

	// ── Hot path ──────────────────────────────────────────────────────────────

	public final double accept(double[] values)
	{
		// Fields are copied into final locals so the dispatch code reads locals instead of
		// reloading instance fields for every instruction.
		final int[]    ops   = this.ops;
		final double[] nums  = this.nums;
		final int[]    idxs  = this.idxs;
		final int[]    idxs2 = this.idxs2;
		final double[] stack = this.stack;
		// sp counts the live stack entries, so stack[sp-1] is the top. It restarts at 0 on each
		// call, and every slot below sp is written in this call before it is read.
		int sp = 0;
		// Example: "(x+y)*2" compiles to ADD_VV, PUSH_NUMBER, MUL and takes the unrolled branch,
		// while "x*2+y" compiles to PUSH_VAR, PUSH_NUMBER, MUL, PUSH_VAR, ADD and falls to the
		// loop.
		int len = ops.length;

		// Programs of up to four instructions run as straight-line blocks, each guarded by a
		// length test.
		if (len <= UNROLL_LIMIT)
		{
			// Fast path: unroll up to 4 instructions with no loop overhead
			if (len > 0)
			{
				// This switch and the three after it are copies of the loop's switch with the
				// index fixed at 0, 1, 2 or 3. A change to any opcode's behaviour must be made in
				// all five switches.
				switch (ops[0])
				{
					// Instruction 0 starts with sp at 0, and a compiled program begins with a leaf
					// push or with an opcode rewritten from one.
					case PUSH_NUMBER: stack[sp++] = nums[0];  break;
					case PUSH_VAR: stack[sp++] = values[idxs[0]];   break;
					// Stack binary ops leave their result in stack[sp-2] and drop the top. The
					// left operand, pushed first, is at sp-2 and the right operand is at sp-1.
					case ADD: stack[sp-2] += stack[sp-1]; sp--;     break;
					case SUB: stack[sp-2] -= stack[sp-1]; sp--;     break;
					case MUL: stack[sp-2] *= stack[sp-1]; sp--;     break;
					case DIV: stack[sp-2] /= stack[sp-1]; sp--;     break;
					case NEGATE: stack[sp-1] = -stack[sp-1];                break;
					// Uses Math.min and Math.max, so a NaN in either operand yields NaN.
					case MIN_F: stack[sp-2] = Math.min(stack[sp-2], stack[sp-1]); sp--; break;
					case MAX_F: stack[sp-2] = Math.max(stack[sp-2], stack[sp-1]); sp--; break;
					case POW_F: stack[sp-2] = Math.pow(stack[sp-2], stack[sp-1]); sp--; break;
					// stack[sp-2] holds the base (the left operand) and stack[sp-1] the argument,
					// so the quotient is ln(argument) / ln(base).
					case LOG_F: stack[sp-2] = Math.log(stack[sp-1]) / Math.log(stack[sp-2]); sp--; break;
					// Var-var opcodes read both parameters directly and push one value, raising sp
					// by one with no preceding pushes.
					case ADD_VV: stack[sp++] = values[idxs[0]] + values[idxs2[0]];    break;
					case SUB_VV: stack[sp++] = values[idxs[0]] - values[idxs2[0]];    break;
					case MUL_VV: stack[sp++] = values[idxs[0]] * values[idxs2[0]];    break;
					case DIV_VV: stack[sp++] = values[idxs[0]] / values[idxs2[0]];    break;
					case MIN_VV: stack[sp++] = Math.min(values[idxs[0]], values[idxs2[0]]); break;
					case MAX_VV: stack[sp++] = Math.max(values[idxs[0]], values[idxs2[0]]); break;
					case POW_VV: stack[sp++] = Math.pow(values[idxs[0]], values[idxs2[0]]); break;
					// In the var-var log, idxs holds the base and idxs2 the argument, which
					// matches the operand order of LOG_F.
					case LOG_VV: stack[sp++] = Math.log(values[idxs2[0]]) / Math.log(values[idxs[0]]); break;
					// The _F unary opcodes replace the top entry in place and leave sp unchanged.
					case ROUND_F: stack[sp-1] = Math.round(stack[sp-1]);       break;
					case FLOOR_F: stack[sp-1] = Math.floor(stack[sp-1]);       break;
					case CEIL_F: stack[sp-1] = Math.ceil(stack[sp-1]);        break;
					// The _V unary opcodes read their parameter directly and push the result,
					// standing in for a PUSH_VAR followed by the stack form.
					case ROUND_V: stack[sp++] = Math.round(values[idxs[0]]);      break;
					case FLOOR_V: stack[sp++] = Math.floor(values[idxs[0]]);      break;
					case CEIL_V: stack[sp++] = Math.ceil(values[idxs[0]]);       break;
					// m is copied before the write because stack[sp-2] is both the dividend and
					// the destination.
					case MOD: { double m = stack[sp-2]; stack[sp-2] = m - Math.floor(m / stack[sp-1]) * stack[sp-1]; sp--; break; }
					case DIV_INT_F: stack[sp-2] = Math.floor(stack[sp-2] / stack[sp-1]); sp--; break;
					case DIV_INT_VV: stack[sp++] = Math.floor(values[idxs[0]] / values[idxs2[0]]); break;
					// a and b are read before anything is written. The quotient goes to the
					// parameter slot in idxs, and the remainder replaces the two operands: 7 and 3
					// store 2 and leave 1.
					case REM_F: { double a = stack[sp-2], b = stack[sp-1]; double q = Math.floor(a/b); values[idxs[0]] = q; stack[sp-2] = a - q*b; sp--; break; }
					// a is captured before values[idxs[0]] is overwritten, so the remainder uses
					// the original value: x=7 and y=3 set x to 2 and push 1.
					case REM_VV: { double a = values[idxs[0]], b = values[idxs2[0]]; double q = Math.floor(a/b); values[idxs[0]] = q; stack[sp++] = a - q*b; break; }
					// MOD_VV reads both parameters and pushes the floored modulo, the same result
					// that PUSH_VAR, PUSH_VAR, MOD would give.
					case MOD_VV: stack[sp++] = values[idxs[0]] - Math.floor(values[idxs[0]] / values[idxs2[0]]) * values[idxs2[0]]; break;
					case ABS_F: stack[sp-1] = Math.abs(stack[sp-1]);           break;
					case EXP_F: stack[sp-1] = Math.exp(stack[sp-1]);           break;
					// t > 0 picks floor for positives; zero, negatives and NaN go through ceil,
					// which leaves zero and NaN unchanged.
					case TRUNC_F: { double t = stack[sp-1]; stack[sp-1] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_F: stack[sp-1] = Math.sin(stack[sp-1]);           break;
					case COS_F: stack[sp-1] = Math.cos(stack[sp-1]);           break;
					case TAN_F: stack[sp-1] = Math.tan(stack[sp-1]);           break;
					case ASIN_F: stack[sp-1] = Math.asin(stack[sp-1]);          break;
					case ACOS_F: stack[sp-1] = Math.acos(stack[sp-1]);          break;
					case ATAN_F: stack[sp-1] = Math.atan(stack[sp-1]);          break;
					case ABS_V: stack[sp++] = Math.abs(values[idxs[0]]);          break;
					case EXP_V: stack[sp++] = Math.exp(values[idxs[0]]);          break;
					case TRUNC_V: { double t = values[idxs[0]]; stack[sp++] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_V: stack[sp++] = Math.sin(values[idxs[0]]);          break;
					case COS_V: stack[sp++] = Math.cos(values[idxs[0]]);          break;
					case TAN_V: stack[sp++] = Math.tan(values[idxs[0]]);          break;
					case ASIN_V: stack[sp++] = Math.asin(values[idxs[0]]);         break;
					case ACOS_V: stack[sp++] = Math.acos(values[idxs[0]]);         break;
					case ATAN_V: stack[sp++] = Math.atan(values[idxs[0]]);         break;
				}
			}
			// The second instruction, with the same cases as the block above and index 1.
			if (len > 1)
			{
				switch (ops[1])
				{
					case PUSH_NUMBER: stack[sp++] = nums[1];  break;
					case PUSH_VAR: stack[sp++] = values[idxs[1]];   break;
					case ADD: stack[sp-2] += stack[sp-1]; sp--;     break;
					case SUB: stack[sp-2] -= stack[sp-1]; sp--;     break;
					case MUL: stack[sp-2] *= stack[sp-1]; sp--;     break;
					case DIV: stack[sp-2] /= stack[sp-1]; sp--;     break;
					case NEGATE: stack[sp-1] = -stack[sp-1];                break;
					case MIN_F: stack[sp-2] = Math.min(stack[sp-2], stack[sp-1]); sp--; break;
					case MAX_F: stack[sp-2] = Math.max(stack[sp-2], stack[sp-1]); sp--; break;
					case POW_F: stack[sp-2] = Math.pow(stack[sp-2], stack[sp-1]); sp--; break;
					case LOG_F: stack[sp-2] = Math.log(stack[sp-1]) / Math.log(stack[sp-2]); sp--; break;
					case ADD_VV: stack[sp++] = values[idxs[1]] + values[idxs2[1]];    break;
					case SUB_VV: stack[sp++] = values[idxs[1]] - values[idxs2[1]];    break;
					case MUL_VV: stack[sp++] = values[idxs[1]] * values[idxs2[1]];    break;
					case DIV_VV: stack[sp++] = values[idxs[1]] / values[idxs2[1]];    break;
					case MIN_VV: stack[sp++] = Math.min(values[idxs[1]], values[idxs2[1]]); break;
					case MAX_VV: stack[sp++] = Math.max(values[idxs[1]], values[idxs2[1]]); break;
					case POW_VV: stack[sp++] = Math.pow(values[idxs[1]], values[idxs2[1]]); break;
					case LOG_VV: stack[sp++] = Math.log(values[idxs2[1]]) / Math.log(values[idxs[1]]); break;
					case ROUND_F: stack[sp-1] = Math.round(stack[sp-1]);       break;
					case FLOOR_F: stack[sp-1] = Math.floor(stack[sp-1]);       break;
					case CEIL_F: stack[sp-1] = Math.ceil(stack[sp-1]);        break;
					case ROUND_V: stack[sp++] = Math.round(values[idxs[1]]);      break;
					case FLOOR_V: stack[sp++] = Math.floor(values[idxs[1]]);      break;
					case CEIL_V: stack[sp++] = Math.ceil(values[idxs[1]]);       break;
					case MOD: { double m = stack[sp-2]; stack[sp-2] = m - Math.floor(m / stack[sp-1]) * stack[sp-1]; sp--; break; }
					case DIV_INT_F: stack[sp-2] = Math.floor(stack[sp-2] / stack[sp-1]); sp--; break;
					case DIV_INT_VV: stack[sp++] = Math.floor(values[idxs[1]] / values[idxs2[1]]); break;
					case REM_F: { double a = stack[sp-2], b = stack[sp-1]; double q = Math.floor(a/b); values[idxs[1]] = q; stack[sp-2] = a - q*b; sp--; break; }
					case REM_VV: { double a = values[idxs[1]], b = values[idxs2[1]]; double q = Math.floor(a/b); values[idxs[1]] = q; stack[sp++] = a - q*b; break; }
					case MOD_VV: stack[sp++] = values[idxs[1]] - Math.floor(values[idxs[1]] / values[idxs2[1]]) * values[idxs2[1]]; break;
					case ABS_F: stack[sp-1] = Math.abs(stack[sp-1]);           break;
					case EXP_F: stack[sp-1] = Math.exp(stack[sp-1]);           break;
					case TRUNC_F: { double t = stack[sp-1]; stack[sp-1] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_F: stack[sp-1] = Math.sin(stack[sp-1]);           break;
					case COS_F: stack[sp-1] = Math.cos(stack[sp-1]);           break;
					case TAN_F: stack[sp-1] = Math.tan(stack[sp-1]);           break;
					case ASIN_F: stack[sp-1] = Math.asin(stack[sp-1]);          break;
					case ACOS_F: stack[sp-1] = Math.acos(stack[sp-1]);          break;
					case ATAN_F: stack[sp-1] = Math.atan(stack[sp-1]);          break;
					case ABS_V: stack[sp++] = Math.abs(values[idxs[1]]);          break;
					case EXP_V: stack[sp++] = Math.exp(values[idxs[1]]);          break;
					case TRUNC_V: { double t = values[idxs[1]]; stack[sp++] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_V: stack[sp++] = Math.sin(values[idxs[1]]);          break;
					case COS_V: stack[sp++] = Math.cos(values[idxs[1]]);          break;
					case TAN_V: stack[sp++] = Math.tan(values[idxs[1]]);          break;
					case ASIN_V: stack[sp++] = Math.asin(values[idxs[1]]);         break;
					case ACOS_V: stack[sp++] = Math.acos(values[idxs[1]]);         break;
					case ATAN_V: stack[sp++] = Math.atan(values[idxs[1]]);         break;
				}
			}
			// The third instruction, index 2.
			if (len > 2)
			{
				switch (ops[2])
				{
					case PUSH_NUMBER: stack[sp++] = nums[2];  break;
					case PUSH_VAR: stack[sp++] = values[idxs[2]];   break;
					case ADD: stack[sp-2] += stack[sp-1]; sp--;     break;
					case SUB: stack[sp-2] -= stack[sp-1]; sp--;     break;
					case MUL: stack[sp-2] *= stack[sp-1]; sp--;     break;
					case DIV: stack[sp-2] /= stack[sp-1]; sp--;     break;
					case NEGATE: stack[sp-1] = -stack[sp-1];                break;
					case MIN_F: stack[sp-2] = Math.min(stack[sp-2], stack[sp-1]); sp--; break;
					case MAX_F: stack[sp-2] = Math.max(stack[sp-2], stack[sp-1]); sp--; break;
					case POW_F: stack[sp-2] = Math.pow(stack[sp-2], stack[sp-1]); sp--; break;
					case LOG_F: stack[sp-2] = Math.log(stack[sp-1]) / Math.log(stack[sp-2]); sp--; break;
					case ADD_VV: stack[sp++] = values[idxs[2]] + values[idxs2[2]];    break;
					case SUB_VV: stack[sp++] = values[idxs[2]] - values[idxs2[2]];    break;
					case MUL_VV: stack[sp++] = values[idxs[2]] * values[idxs2[2]];    break;
					case DIV_VV: stack[sp++] = values[idxs[2]] / values[idxs2[2]];    break;
					case MIN_VV: stack[sp++] = Math.min(values[idxs[2]], values[idxs2[2]]); break;
					case MAX_VV: stack[sp++] = Math.max(values[idxs[2]], values[idxs2[2]]); break;
					case POW_VV: stack[sp++] = Math.pow(values[idxs[2]], values[idxs2[2]]); break;
					case LOG_VV: stack[sp++] = Math.log(values[idxs2[2]]) / Math.log(values[idxs[2]]); break;
					case ROUND_F: stack[sp-1] = Math.round(stack[sp-1]);       break;
					case FLOOR_F: stack[sp-1] = Math.floor(stack[sp-1]);       break;
					case CEIL_F: stack[sp-1] = Math.ceil(stack[sp-1]);        break;
					case ROUND_V: stack[sp++] = Math.round(values[idxs[2]]);      break;
					case FLOOR_V: stack[sp++] = Math.floor(values[idxs[2]]);      break;
					case CEIL_V: stack[sp++] = Math.ceil(values[idxs[2]]);       break;
					case MOD: { double m = stack[sp-2]; stack[sp-2] = m - Math.floor(m / stack[sp-1]) * stack[sp-1]; sp--; break; }
					case DIV_INT_F: stack[sp-2] = Math.floor(stack[sp-2] / stack[sp-1]); sp--; break;
					case DIV_INT_VV: stack[sp++] = Math.floor(values[idxs[2]] / values[idxs2[2]]); break;
					case REM_F: { double a = stack[sp-2], b = stack[sp-1]; double q = Math.floor(a/b); values[idxs[2]] = q; stack[sp-2] = a - q*b; sp--; break; }
					case REM_VV: { double a = values[idxs[2]], b = values[idxs2[2]]; double q = Math.floor(a/b); values[idxs[2]] = q; stack[sp++] = a - q*b; break; }
					case MOD_VV: stack[sp++] = values[idxs[2]] - Math.floor(values[idxs[2]] / values[idxs2[2]]) * values[idxs2[2]]; break;
					case ABS_F: stack[sp-1] = Math.abs(stack[sp-1]);           break;
					case EXP_F: stack[sp-1] = Math.exp(stack[sp-1]);           break;
					case TRUNC_F: { double t = stack[sp-1]; stack[sp-1] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_F: stack[sp-1] = Math.sin(stack[sp-1]);           break;
					case COS_F: stack[sp-1] = Math.cos(stack[sp-1]);           break;
					case TAN_F: stack[sp-1] = Math.tan(stack[sp-1]);           break;
					case ASIN_F: stack[sp-1] = Math.asin(stack[sp-1]);          break;
					case ACOS_F: stack[sp-1] = Math.acos(stack[sp-1]);          break;
					case ATAN_F: stack[sp-1] = Math.atan(stack[sp-1]);          break;
					case ABS_V: stack[sp++] = Math.abs(values[idxs[2]]);          break;
					case EXP_V: stack[sp++] = Math.exp(values[idxs[2]]);          break;
					case TRUNC_V: { double t = values[idxs[2]]; stack[sp++] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_V: stack[sp++] = Math.sin(values[idxs[2]]);          break;
					case COS_V: stack[sp++] = Math.cos(values[idxs[2]]);          break;
					case TAN_V: stack[sp++] = Math.tan(values[idxs[2]]);          break;
					case ASIN_V: stack[sp++] = Math.asin(values[idxs[2]]);         break;
					case ACOS_V: stack[sp++] = Math.acos(values[idxs[2]]);         break;
					case ATAN_V: stack[sp++] = Math.atan(values[idxs[2]]);         break;
				}
			}
			// The fourth and last unrolled instruction, index 3; this is why UNROLL_LIMIT is 4.
			if (len > 3)
			{
				switch (ops[3])
				{
					case PUSH_NUMBER: stack[sp++] = nums[3];  break;
					case PUSH_VAR: stack[sp++] = values[idxs[3]];   break;
					case ADD: stack[sp-2] += stack[sp-1]; sp--;     break;
					case SUB: stack[sp-2] -= stack[sp-1]; sp--;     break;
					case MUL: stack[sp-2] *= stack[sp-1]; sp--;     break;
					case DIV: stack[sp-2] /= stack[sp-1]; sp--;     break;
					case NEGATE: stack[sp-1] = -stack[sp-1];                break;
					case MIN_F: stack[sp-2] = Math.min(stack[sp-2], stack[sp-1]); sp--; break;
					case MAX_F: stack[sp-2] = Math.max(stack[sp-2], stack[sp-1]); sp--; break;
					case POW_F: stack[sp-2] = Math.pow(stack[sp-2], stack[sp-1]); sp--; break;
					case LOG_F: stack[sp-2] = Math.log(stack[sp-1]) / Math.log(stack[sp-2]); sp--; break;
					case ADD_VV: stack[sp++] = values[idxs[3]] + values[idxs2[3]];    break;
					case SUB_VV: stack[sp++] = values[idxs[3]] - values[idxs2[3]];    break;
					case MUL_VV: stack[sp++] = values[idxs[3]] * values[idxs2[3]];    break;
					case DIV_VV: stack[sp++] = values[idxs[3]] / values[idxs2[3]];    break;
					case MIN_VV: stack[sp++] = Math.min(values[idxs[3]], values[idxs2[3]]); break;
					case MAX_VV: stack[sp++] = Math.max(values[idxs[3]], values[idxs2[3]]); break;
					case POW_VV: stack[sp++] = Math.pow(values[idxs[3]], values[idxs2[3]]); break;
					case LOG_VV: stack[sp++] = Math.log(values[idxs2[3]]) / Math.log(values[idxs[3]]); break;
					case ROUND_F: stack[sp-1] = Math.round(stack[sp-1]);       break;
					case FLOOR_F: stack[sp-1] = Math.floor(stack[sp-1]);       break;
					case CEIL_F: stack[sp-1] = Math.ceil(stack[sp-1]);        break;
					case ROUND_V: stack[sp++] = Math.round(values[idxs[3]]);      break;
					case FLOOR_V: stack[sp++] = Math.floor(values[idxs[3]]);      break;
					case CEIL_V: stack[sp++] = Math.ceil(values[idxs[3]]);       break;
					case MOD: { double m = stack[sp-2]; stack[sp-2] = m - Math.floor(m / stack[sp-1]) * stack[sp-1]; sp--; break; }
					case DIV_INT_F: stack[sp-2] = Math.floor(stack[sp-2] / stack[sp-1]); sp--; break;
					case DIV_INT_VV: stack[sp++] = Math.floor(values[idxs[3]] / values[idxs2[3]]); break;
					case REM_F: { double a = stack[sp-2], b = stack[sp-1]; double q = Math.floor(a/b); values[idxs[3]] = q; stack[sp-2] = a - q*b; sp--; break; }
					case REM_VV: { double a = values[idxs[3]], b = values[idxs2[3]]; double q = Math.floor(a/b); values[idxs[3]] = q; stack[sp++] = a - q*b; break; }
					case MOD_VV: stack[sp++] = values[idxs[3]] - Math.floor(values[idxs[3]] / values[idxs2[3]]) * values[idxs2[3]]; break;
					case ABS_F: stack[sp-1] = Math.abs(stack[sp-1]);           break;
					case EXP_F: stack[sp-1] = Math.exp(stack[sp-1]);           break;
					case TRUNC_F: { double t = stack[sp-1]; stack[sp-1] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_F: stack[sp-1] = Math.sin(stack[sp-1]);           break;
					case COS_F: stack[sp-1] = Math.cos(stack[sp-1]);           break;
					case TAN_F: stack[sp-1] = Math.tan(stack[sp-1]);           break;
					case ASIN_F: stack[sp-1] = Math.asin(stack[sp-1]);          break;
					case ACOS_F: stack[sp-1] = Math.acos(stack[sp-1]);          break;
					case ATAN_F: stack[sp-1] = Math.atan(stack[sp-1]);          break;
					case ABS_V: stack[sp++] = Math.abs(values[idxs[3]]);          break;
					case EXP_V: stack[sp++] = Math.exp(values[idxs[3]]);          break;
					case TRUNC_V: { double t = values[idxs[3]]; stack[sp++] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_V: stack[sp++] = Math.sin(values[idxs[3]]);          break;
					case COS_V: stack[sp++] = Math.cos(values[idxs[3]]);          break;
					case TAN_V: stack[sp++] = Math.tan(values[idxs[3]]);          break;
					case ASIN_V: stack[sp++] = Math.asin(values[idxs[3]]);         break;
					case ACOS_V: stack[sp++] = Math.acos(values[idxs[3]]);         break;
					case ATAN_V: stack[sp++] = Math.atan(values[idxs[3]]);         break;
				}
			}
		}
		else
		{
			// Fallback: normal interpreter loop for >4 instructions
			for (int ip = 0; ip < len; ip++)
			{
				// General interpreter for five or more instructions, with the same opcode
				// semantics as the unrolled blocks, indexed by ip.
				switch (ops[ip])
				{
					// Leaf pushes: the constant comes from nums, and the parameter is found
					// through idxs.
					case PUSH_NUMBER: stack[sp++] = nums[ip];                   break;
					case PUSH_VAR:    stack[sp++] = values[idxs[ip]];                break;

					// Pops two entries and pushes one, leaving the result where the left operand
					// was.
					case ADD: stack[sp-2] += stack[sp-1]; sp--; break;
					case SUB: stack[sp-2] -= stack[sp-1]; sp--; break;
					case MUL: stack[sp-2] *= stack[sp-1]; sp--; break;
					case DIV: stack[sp-2] /= stack[sp-1]; sp--; break;
					case NEGATE: stack[sp-1] = -stack[sp-1]; break;

					case MIN_F:  stack[sp-2] = Math.min(stack[sp-2], stack[sp-1]); sp--; break;
					case MAX_F:  stack[sp-2] = Math.max(stack[sp-2], stack[sp-1]); sp--; break;
					case POW_F:  stack[sp-2] = Math.pow(stack[sp-2], stack[sp-1]); sp--; break;
					case LOG_F:  stack[sp-2] = Math.log(stack[sp-1]) / Math.log(stack[sp-2]); sp--; break;

					case ADD_VV: stack[sp++] = values[idxs[ip]] + values[idxs2[ip]]; break;
					case SUB_VV: stack[sp++] = values[idxs[ip]] - values[idxs2[ip]]; break;
					case MUL_VV: stack[sp++] = values[idxs[ip]] * values[idxs2[ip]]; break;
					case DIV_VV: stack[sp++] = values[idxs[ip]] / values[idxs2[ip]]; break;
					case MIN_VV: stack[sp++] = Math.min(values[idxs[ip]], values[idxs2[ip]]); break;
					case MAX_VV: stack[sp++] = Math.max(values[idxs[ip]], values[idxs2[ip]]); break;
					case POW_VV: stack[sp++] = Math.pow(values[idxs[ip]], values[idxs2[ip]]); break;
					// The base is values[idxs[ip]] and the argument is values[idxs2[ip]].
					case LOG_VV: stack[sp++] = Math.log(values[idxs2[ip]]) / Math.log(values[idxs[ip]]); break;

					case ROUND_F: stack[sp-1] = Math.round(stack[sp-1]); break;
					case FLOOR_F: stack[sp-1] = Math.floor(stack[sp-1]); break;
					case CEIL_F:  stack[sp-1] = Math.ceil(stack[sp-1]);  break;

					case ROUND_V: stack[sp++] = Math.round(values[idxs[ip]]);       break;
					case FLOOR_V: stack[sp++] = Math.floor(values[idxs[ip]]);       break;
					case CEIL_V:  stack[sp++] = Math.ceil(values[idxs[ip]]);        break;

					// Floored modulo: -7 and 3 give 2.
					case MOD: { double m = stack[sp-2]; stack[sp-2] = m - Math.floor(m / stack[sp-1]) * stack[sp-1]; sp--; break; }
					case DIV_INT_F: stack[sp-2] = Math.floor(stack[sp-2] / stack[sp-1]); sp--; break;
					case DIV_INT_VV: stack[sp++] = Math.floor(values[idxs[ip]] / values[idxs2[ip]]); break;
					// Negative example: a=-7 and b=3 give q=-3, which is written to the parameter
					// slot, and a remainder of -7+9 = 2 replaces the operands.
					case REM_F: { double a = stack[sp-2], b = stack[sp-1]; double q = Math.floor(a/b); values[idxs[ip]] = q; stack[sp-2] = a - q*b; sp--; break; }
					// REM_VV both reads and overwrites the same slot idxs[ip], so a must be loaded
					// first.
					case REM_VV: { double a = values[idxs[ip]], b = values[idxs2[ip]]; double q = Math.floor(a/b); values[idxs[ip]] = q; stack[sp++] = a - q*b; break; }
					case MOD_VV: stack[sp++] = values[idxs[ip]] - Math.floor(values[idxs[ip]] / values[idxs2[ip]]) * values[idxs2[ip]]; break;
					case ABS_F: stack[sp-1] = Math.abs(stack[sp-1]); break;
					case EXP_F: stack[sp-1] = Math.exp(stack[sp-1]); break;
					case TRUNC_F: { double t = stack[sp-1]; stack[sp-1] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_F:   stack[sp-1] = Math.sin(stack[sp-1]);   break;
					case COS_F:   stack[sp-1] = Math.cos(stack[sp-1]);   break;
					case TAN_F:   stack[sp-1] = Math.tan(stack[sp-1]);   break;
					case ASIN_F:  stack[sp-1] = Math.asin(stack[sp-1]);  break;
					case ACOS_F:  stack[sp-1] = Math.acos(stack[sp-1]);  break;
					case ATAN_F:  stack[sp-1] = Math.atan(stack[sp-1]);  break;
					case ABS_V:   stack[sp++] = Math.abs(values[idxs[ip]]);                    break;
					case EXP_V:   stack[sp++] = Math.exp(values[idxs[ip]]);                 break;
					// Truncation toward zero on a parameter, pushed as a new entry.
					case TRUNC_V: { double t = values[idxs[ip]]; stack[sp++] = t > 0 ? Math.floor(t) : Math.ceil(t); break; }
					case SIN_V:   stack[sp++] = Math.sin(values[idxs[ip]]);                    break;
					case COS_V:   stack[sp++] = Math.cos(values[idxs[ip]]);                    break;
					case TAN_V:   stack[sp++] = Math.tan(values[idxs[ip]]);                    break;
					case ASIN_V:  stack[sp++] = Math.asin(values[idxs[ip]]);                   break;
					case ACOS_V:  stack[sp++] = Math.acos(values[idxs[ip]]);                   break;
					case ATAN_V:  stack[sp++] = Math.atan(values[idxs[ip]]);                   break;
				}
			}
		}
		// A compiled program leaves exactly one value, its result, in stack[0]. That value is also
		// written into values at targetIdx, so callers see the array modified as well as getting
		// the return value.
		return values[targetIdx] = stack[0];
	}

	/**
	 * Returns the index in the values array that {@link #accept} writes its result to.
	 */
	public int targetIndex() { return targetIdx; }

	// ── Applicability check ───────────────────────────────────────────────────

	/**
	 * Returns the number of instructions in this compiled formula.
	 */
	public int instructionCount() { return ops.length; }

	/**
	 * Marks all parameter indices referenced by this formula into {@code into}.
	 */
	void collectIndices(boolean[] into)
	{
		// Each opcode stores parameter indices in different fields, so the marking depends on the
		// opcode.
		for (int i = 0; i < ops.length; i++)
		{
			int op = ops[i];
			// Plain variable push, whose single index is in idxs.
			if (op == PUSH_VAR)                                          mark(into, idxs[i]);
			if (op >= ADD_VV && op <= LOG_VV)                           { mark(into, idxs[i]); mark(into, idxs2[i]); }
			if (op >= ROUND_V && op <= ATAN_V)                          mark(into, idxs[i]);
			// These two var-var opcodes are tested separately because their values lie outside the
			// ADD_VV to LOG_VV range.
			if (op == MOD_VV || op == DIV_INT_VV)                       { mark(into, idxs[i]); mark(into, idxs2[i]); }
			// REM_F and REM_VV keep their write-back slot in idxs, so that slot is marked too.
			if (op >= REM_F && op <= REM_VV)                               mark(into, idxs[i]);
		}
	}

	/** Indices past {@code into} (caches, the return slot) are not inputs and are skipped. */
	private static void mark(boolean[] into, int idx)
	{
		// The bound check lets callers pass an array covering only their input slots; larger
		// indices are ignored, not rejected.
		if (idx < into.length) into[idx] = true;
	}

	// ── Compiler ─────────────────────────────────────────────────────────────

	private static void compileInto(AstNode node, CodeBuf buf)
	{
		// Compiles in post-order: a node's children are emitted before the node, so each subtree's
		// code ends with its value on top of the stack. The emit helpers then inspect the last one
		// or two instructions to fold or fuse.
		if (node instanceof NumberNode n)
		{
			buf.emit(PUSH_NUMBER, n.val(), 0, 0);

		}
		else if (node instanceof VariableNode v)
		{
			// The variable's parameter index goes in idxs, and later rewrites into var-var or _V
			// opcodes keep it there.
			buf.emit(PUSH_VAR, 0, v.index(), 0);

		}
		else if (node instanceof NegateNode negate)
		{
			compileInto(negate.inner(), buf);
			// top is the last instruction of the inner expression's code.
			int top = buf.size() - 1;
			// A constant inner value is negated in place and no NEGATE is emitted: -(2*3) first
			// folds to PUSH_NUMBER 6 and then becomes -6.
			if (buf.ops.get(top) == PUSH_NUMBER)
				buf.nums.set(top, -buf.nums.get(top));
			else
				buf.emit(NEGATE, 0, 0, 0);

		}
		else if (node instanceof BinaryOpNode binary)
		{
			// Left before right keeps the left operand at sp-2 at run time, which matters for SUB,
			// DIV, MOD and LOG.
			compileInto(binary.left(), buf);
			compileInto(binary.right(), buf);
			// The two operand pushes raised the depth by two, and the result takes one slot, so
			// one pop here gives the node a net effect of +1.
			buf.pop(); // binary pops both, pushes one
			emitBinary(binary.op(), buf);

		}
		else if (node instanceof FunctionNode fn)
		{
			// emitRem uses this position to find the first argument's index.
			int first = buf.size(); // where the first argument's code starts
			for (AstNode arg : fn.args()) compileInto(arg, buf);
			// k arguments each push one value and the call produces one, so k-1 pops keep the
			// depth accounting at net +1.
			for (int i = 1; i < fn.args().size(); i++) buf.pop();
			// Argument code is already emitted, and emitFunc may fold or rewrite those trailing
			// instructions.
			emitFunc(fn.ftype(), buf, first);
		}
	}

	private static void emitBinary(BinaryOpNode.Op op, CodeBuf buf)
	{
		// When the right operand is a single instruction, n-1 is that instruction and n-2 is the
		// last instruction of the left operand. Both are leaf pushes only when each operand
		// compiled to one push.
		int n = buf.size();
		int lType = buf.ops.get(n - 2);
		int rType = buf.ops.get(n - 1);

		// const + const → const
		if (lType == PUSH_NUMBER && rType == PUSH_NUMBER)
		{
			// Example: "2+3" compiles to PUSH_NUMBER 2, PUSH_NUMBER 3 and collapses here to
			// PUSH_NUMBER 5.
			double l = buf.nums.get(n - 2), r = buf.nums.get(n - 1);
			double result = switch (op)
			{
				case Add -> l + r;
				case Sub -> l - r;
				case Mul -> l * r;
				case Div -> l / r;
				case Mod -> l - Math.floor(l / r) * r;
			};
			// Dropping the right push and overwriting the left constant leaves one instruction
			// holding the result. The depth was already reduced by the caller's pop.
			buf.removeLast();
			buf.nums.set(n - 2, result);
			return;
		}

		// var op var → single var-var instruction, no stack round-trip
		if (lType == PUSH_VAR && rType == PUSH_VAR)
		{
			// The right operand's index is saved before its instruction is removed. It becomes
			// idxs2, while the left stays in idxs, so x-y becomes SUB_VV with x first.
			int rv = buf.idxs.get(n - 1);
			buf.removeLast(); // remove PUSH_VAR right
			buf.ops.set(n - 2, switch (op)
			{
				case Add -> ADD_VV;
				case Sub -> SUB_VV;
				case Mul -> MUL_VV;
				case Div -> DIV_VV;
				case Mod -> MOD_VV;
			});
			// After this rewrite the remaining instruction pushes one value, as the two PUSH_VARs
			// did together after the pop.
			buf.idxs2.set(n - 2, rv);
			// left PUSH_VAR idx is already in place
			return;
		}

		// general: emit a stack opcode that pops 2 and pushes 1
		int opCode = switch (op)
		{
			case Add -> ADD;
			case Sub -> SUB;
			case Mul -> MUL;
			case Div -> DIV;
			case Mod -> MOD;
		};
		// Mixed or compound operands keep their own code and get a trailing stack opcode.
		buf.emit(opCode, 0, 0, 0);
	}

	private static void emitFunc(FuncType fn, CodeBuf buf, int first)
	{
		// Write-back functions are checked first, then one-argument functions.
		if (fn.writesBack) { emitRem(buf, first); return; }
		// Unary functions look only at the last instruction, their single argument.
		if (fn.argCount == 1) { emitUnary(fn, buf); return; }

		// The rest is handled as two-argument functions, reading the last two instructions under
		// the same rule as emitBinary.
		int n = buf.size();
		int lType = buf.ops.get(n - 2);
		int rType = buf.ops.get(n - 1);

		// const fn const → const
		if (lType == PUSH_NUMBER && rType == PUSH_NUMBER)
		{
			// Example: pow(2, 10) folds to PUSH_NUMBER 1024, with a0 as the first argument and a1
			// as the second.
			double a0 = buf.nums.get(n - 2), a1 = buf.nums.get(n - 1);
			double result = switch (fn)
			{
				case Min  -> Math.min(a0, a1);
				case Max  -> Math.max(a0, a1);
				case Pow  -> Math.pow(a0, a1);
				case Log  -> Math.log(a1) / Math.log(a0);
				case DivInt  -> Math.floor(a0 / a1);
				default   -> 0.0;
			};
			// As in emitBinary, the second constant is dropped and the first slot is overwritten
			// with the result.
			buf.removeLast();
			buf.nums.set(n - 2, result);
			return;
		}

		// var fn var → single var-var instruction
		if (lType == PUSH_VAR && rType == PUSH_VAR)
		{
			// Second argument index into idxs2, first left in idxs; max(x, y) becomes one MAX_VV.
			int rv = buf.idxs.get(n - 1);
			buf.removeLast();
			buf.ops.set(n - 2, switch (fn)
			{
				case Min -> MIN_VV;
				case Max -> MAX_VV;
				case Pow -> POW_VV;
				case Log -> LOG_VV;
				case DivInt -> DIV_INT_VV;
				default  -> 0;
			});
			buf.idxs2.set(n - 2, rv);
			// left PUSH_VAR idx already in place
			return;
		}

		// Stack form for operands that are not both leaves of the same kind.
		int opCode = switch (fn)
		{
			case Min -> MIN_F;
			case Max -> MAX_F;
			case Pow -> POW_F;
			case Log -> LOG_F;
			case DivInt -> DIV_INT_F;
			default  -> 0;
		};
		buf.emit(opCode, 0, 0, 0);
	}

	private static void emitRem(CodeBuf buf, int first)
	{
		// Chooses between a fused REM_VV and a stack REM_F depending on whether both arguments are
		// single variable pushes.
		int n = buf.size();
		int lOp = buf.ops.get(n - 2);
		// The write-back slot comes from the first instruction of the first argument, which for a
		// plain variable argument is that variable's index.
		int lIdx = buf.idxs.get(first);

		// Both arguments are exactly one PUSH_VAR each, so the two instructions become one REM_VV.
		if (lOp == PUSH_VAR && buf.ops.get(n - 1) == PUSH_VAR)
		{
			// The operand's index is captured before its instruction is removed.
			int rIdx = buf.idxs.get(n - 1);
			buf.removeLast();
			buf.ops.set(n - 2, REM_VV);
			// In this branch lIdx already equals the index at n-2, since the first argument is
			// that single instruction.
			buf.idxs.set(n - 2, lIdx);
			buf.idxs2.set(n - 2, rIdx);
		}
		else
		{
			// both operands stay on the stack; REM_F pops them and writes the quotient back to lIdx
			buf.emit(REM_F, 0.0, lIdx, 0);
		}
	}

	private static void emitUnary(FuncType fn, CodeBuf buf)
	{
		// n is the index of the argument's last instruction, not the buffer size.
		int n    = buf.size() - 1;
		int type = buf.ops.get(n);

		// Constant arguments are evaluated now, so floor(-2.5) compiles to PUSH_NUMBER -3 and no
		// runtime opcode is emitted.
		if (type == PUSH_NUMBER)
		{
			// The constant is replaced in place, so the depth stays as the argument left it.
			double val = buf.nums.get(n);
			buf.nums.set(n, switch (fn)
			{
				// The cast is needed because Math.round(double) returns a long.
				case Round  -> (double) Math.round(val);
				case Floor  -> Math.floor(val);
				case Ceil   -> Math.ceil(val);
				case Abs    -> Math.abs(val);
				case Exp    -> Math.exp(val);
				case Trunc  -> val > 0 ? Math.floor(val) : Math.ceil(val);
				case Sin    -> Math.sin(val);
				case Cos    -> Math.cos(val);
				case Tan    -> Math.tan(val);
				case Asin   -> Math.asin(val);
				case Acos   -> Math.acos(val);
				case Atan   -> Math.atan(val);
				default     -> val;
			});

		}
		else if (type == PUSH_VAR)
		{
			// The PUSH_VAR becomes the matching _V opcode, which both reads and transforms the
			// parameter in a single instruction.
			buf.ops.set(n, switch (fn)
			{
				case Round  -> ROUND_V;
				case Floor  -> FLOOR_V;
				case Ceil   -> CEIL_V;
				case Abs    -> ABS_V;
				case Exp    -> EXP_V;
				case Trunc  -> TRUNC_V;
				case Sin    -> SIN_V;
				case Cos    -> COS_V;
				case Tan    -> TAN_V;
				case Asin   -> ASIN_V;
				case Acos   -> ACOS_V;
				case Atan   -> ATAN_V;
				default     -> 0;
			});
			// PUSH_VAR idx unchanged — the new opcode reads the variable directly
		}
		else
		{
			// Anything else is already on the stack at run time, so an in-place _F opcode follows
			// it.
			int opCode = switch (fn)
			{
				case Round  -> ROUND_F;
				case Floor  -> FLOOR_F;
				case Ceil   -> CEIL_F;
				case Abs    -> ABS_F;
				case Exp    -> EXP_F;
				case Trunc  -> TRUNC_F;
				case Sin    -> SIN_F;
				case Cos    -> COS_F;
				case Tan    -> TAN_F;
				case Asin   -> ASIN_F;
				case Acos   -> ACOS_F;
				case Atan   -> ATAN_F;
				default     -> 0;
			};
			buf.emit(opCode, 0, 0, 0);
		}
	}

	// ── Temporary growable buffer used during compilation ─────────────────────

	private static class CodeBuf
	{
		/**
		 * The four lists mirror the final arrays. emit and removeLast change all four together so
		 * that their indices stay aligned.
		 */
		final ArrayList<Integer> ops   = new ArrayList<>();
		final ArrayList<Double>  nums  = new ArrayList<>();
		final ArrayList<Integer> idxs  = new ArrayList<>();
		final ArrayList<Integer> idxs2 = new ArrayList<>();

		/**
		 * Simulated run-time stack depth as instructions are emitted; compileInto lowers it
		 * through pop().
		 */
		int currentDepth;
		/**
		 * Highest depth reached. It becomes the length of the evaluation stack and is never
		 * reduced by later folding.
		 */
		int maxDepth;

		/**
		 * Appends one instruction; fields that an opcode does not use are passed as 0.
		 */
		void emit(int op, double num, int idx, int idx2)
		{
			ops.add(op); nums.add(num); idxs.add(idx); idxs2.add(idx2);
			// Only opcodes that push a new entry raise the depth. Binary stack opcodes rely on the
			// caller's pop() instead.
			boolean pushes = op <= PUSH_VAR
					|| (op >= ADD_VV && op <= LOG_VV)
					|| op == MOD_VV || op == DIV_INT_VV || op == REM_VV
					|| (op >= ROUND_V && op <= ATAN_V);
			// The peak is updated only on the way up, so it records the largest depth at any
			// moment during compilation.
			if (pushes) { if (++currentDepth > maxDepth) maxDepth = currentDepth; }
		}

		/**
		 * Called once per operand consumed beyond the one result slot, for example once for each
		 * binary node.
		 */
		void pop() { currentDepth--; }

		int size() { return ops.size(); }

		/**
		 * Removes the last instruction from all four lists but leaves the depth alone, because
		 * callers have already adjusted it with pop().
		 */
		void removeLast()
		{
			int n = ops.size() - 1;
			ops.remove(n); nums.remove(n); idxs.remove(n); idxs2.remove(n);
		}
	}
}
