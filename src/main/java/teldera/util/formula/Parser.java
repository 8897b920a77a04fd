/*
 * Recursive-descent parser for a "#n = expr" string. It reads tokens from Lexer one at a time and
 * builds AstNode trees, with one method per precedence level. It returns the target index together
 * with the expression tree, and rejects trailing tokens.
 */
package teldera.util.formula;

import java.util.ArrayList;
import java.util.List;

class Parser {
    private final Lexer lexer;
    private Token current;
    
    Parser(String src) {
        this.lexer = new Lexer(src);
        // Primes current, so every parse method can inspect a token before it consumes it.
        advance();
    }
    
    /** 解析完整的 "#n = expr" */
    ParseResult parse() {
        // #n
        if (current.type() != TokenType.Var)
            throw new RuntimeException("Expected '#n' at start of formula");
        int targetIdx = current.index();
        advance();
        
        // =
        expect(TokenType.Assign);
        advance();
        
        // 表达式
        AstNode expr = parseExpression();
        
        // Requires all input to be consumed, so "#1 = 2 3" fails.
        expect(TokenType.End);
        return new ParseResult(targetIdx, expr);
    }
    
    // ==================== 递归下降 ====================
    
    private void advance() {
        current = lexer.next();
    }
    
    private void expect(TokenType type) {
        if (current.type() != type)
            throw new RuntimeException("Unexpected token");
    }
    
    /** 最低优先级：+ / - */
    private AstNode parseExpression() {
        AstNode node = parseTerm();
        // The loop folds to the left, so "8 - 3 - 2" becomes Sub(Sub(8,3),2) = 3.
        while (current.type() == TokenType.Plus || current.type() == TokenType.Minus) {
            BinaryOpNode.Op op = current.type() == TokenType.Plus ? BinaryOpNode.Op.Add : BinaryOpNode.Op.Sub;
            advance();
            AstNode right = parseTerm();
            node = new BinaryOpNode(op, node, right);
        }
        return node;
    }
    
    /** 中等优先级：* / / % */
    private AstNode parseTerm() {
        AstNode node = parseFactor();
        while (current.type() == TokenType.Mul || current.type() == TokenType.Div || current.type() == TokenType.Mod) {
            BinaryOpNode.Op op = switch (current.type()) {
                case Mul -> BinaryOpNode.Op.Mul;
                case Div -> BinaryOpNode.Op.Div;
                default -> BinaryOpNode.Op.Mod;
            };
            advance();
            AstNode right = parseFactor();
            node = new BinaryOpNode(op, node, right);
        }
        return node;
    }
    
    /** 最高优先级：数字、变量、函数、括号、一元负号 */
    private AstNode parseFactor() {
        if (current.type() == TokenType.Number) {
            double v = current.value();
            advance();
            return new NumberNode(v);
        }
        
        if (current.type() == TokenType.Var) {
            int idx = current.index();
            advance();
            return new VariableNode(idx);
        }
        
        if (current.type() == TokenType.Func) {
            return parseFunctionCall();
        }
        
        if (current.type() == TokenType.LParen) {
            advance();
            AstNode expr = parseExpression();
            expect(TokenType.RParen);
            advance(); // 跳过 )
            return expr;
        }
        
        // The minus applies to a single factor, so "-#0 * 2" becomes Mul(Negate(#0), 2), and "--3"
        // evaluates to 3.
        if (current.type() == TokenType.Minus) {
            advance();
            return new NegateNode(parseFactor());
        }
        
        throw new RuntimeException("Expected number, variable, function, or '('");
    }
    
    private AstNode parseFunctionCall() {
        String fname = current.name();
        FuncType ft = FuncType.MAP.get(fname);
        advance(); // 跳过函数名
        
        expect(TokenType.LParen);
        advance(); // 跳过 (
        
        List<AstNode> args = new ArrayList<>();
        // At least one argument is parsed, so "f()" fails in parseFactor at ')'.
        args.add(parseExpression());
        while (current.type() == TokenType.Comma) {
            advance(); // 跳过 ,
            args.add(parseExpression());
        }
        
        expect(TokenType.RParen);
        advance(); // 跳过 )
        
        // ft is non-null because the lexer only emits Func tokens for names in FuncType.MAP. The
        // arity check runs after all arguments are parsed.
        if (args.size() != ft.argCount)
            throw new RuntimeException(fname + " expects " + ft.argCount + " argument(s), got " + args.size());
        
        return new FunctionNode(ft, args);
    }
}
