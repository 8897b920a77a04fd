/*
 * Turns an assignment string such as "#3 = max(#0, 2.5)" into tokens on demand, one per next()
 * call, keeping a single read position. It accepts only arithmetic symbols, parentheses, comma,
 * '=', #index variables, unsigned numbers and registered function names; any other character
 * throws.
 */
package teldera.util.formula;

class Lexer {
    private final String src;
    private int pos;
    
    Lexer(String src) {
        this.src = src;
        this.pos = 0;
    }
    
    Token next() {
        skipWhitespace();
        // At the end of input, each further call keeps returning END.
        if (pos >= src.length()) return Token.END;
        
        char c = src.charAt(pos);
        return switch (c) {
            case '+' -> lexSingle();
            case '-' -> lexSingle();
            case '*' -> lexSingle();
            case '/' -> lexSingle();
            case '%' -> lexSingle();
            case '(' -> lexSingle();
            case ')' -> lexSingle();
            case '=' -> lexSingle();
            case ',' -> lexSingle();
            case '#' -> lexVar();
            default -> {
                // A leading '.' is allowed, so ".5" lexes as 0.5. A minus sign is always its own
                // token, so numbers here are unsigned.
                if (isDigit(c) || c == '.')
                    yield lexNumber();
                else if (isAlpha(c))
                    yield lexIdent();
                else
                    throw new RuntimeException("Unexpected character: " + c);
            }
        };
    }
    
    Token peek() {
        int saved = pos;
        Token tok = next();
        pos = saved;
        return tok;
    }
    
    // ==================== 内部方法 ====================
    
    private void skipWhitespace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }
    
    /** #n 变量引用 → TokenType.Var */
    private Token lexVar() {
        pos++;
        int idx = 0;
        // Digits are accumulated in base 10, so "#12" gives 1*10+2 = 12.
        while (pos < src.length() && isDigit(src.charAt(pos))) {
            idx = idx * 10 + (src.charAt(pos) - '0');
            pos++;
        }
        return Token.var_(idx);
    }
    
    /** 数字 → TokenType.Number */
    private Token lexNumber() {
        int start = pos;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (isDigit(c) || c == '.') pos++;
            else break;
        }
        // Digits and dots are gathered greedily and then handed to parseDouble.
        double v = Double.parseDouble(src.substring(start, pos));
        return Token.number(v);
    }
    
    /** 标识符 → TokenType.Func（只认识已注册的函数） */
    private Token lexIdent() {
        int start = pos;
        while (pos < src.length() && isAlpha(src.charAt(pos))) pos++;
        String name = src.substring(start, pos);
        // Names are letters only and must be in FuncType.MAP, so an unknown name fails here,
        // before parsing.
        if (FuncType.MAP.containsKey(name)) {
            return Token.func(name);
        } else {
            throw new RuntimeException("Unknown function: " + name);
        }
    }
    
    /** 运算符/分隔符 → 返回缓存 Token 实例 */
    private Token lexSingle() {
        char c = src.charAt(pos++);
        return switch (c) {
            case '+' -> Token.PLUS;
            case '-' -> Token.MINUS;
            case '*' -> Token.MUL;
            case '/' -> Token.DIV;
            case '%' -> Token.MOD;
            case '(' -> Token.LPAREN;
            case ')' -> Token.RPAREN;
            case ',' -> Token.COMMA;
            case '=' -> Token.ASSIGN;
            default -> throw new RuntimeException("Unexpected: " + c);
        };
    }
    
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
    
    private static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
