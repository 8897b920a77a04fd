/*
 * Token record holding a kind plus whichever payload that kind uses: value for numbers, index for
 * variables, name for functions. Fields a kind does not use are 0 or "". Fixed-shape tokens are
 * shared constants; the factories create a new instance per call.
 */
package teldera.util.formula;

/** Token：携带类型和值 */
record Token(TokenType type, double value, int index, String name) {
    /** 缓存的无参运算符 token 实例（避免每次 next() 创建新对象） */
    static final Token END    = new Token(TokenType.End,     0, 0, "");
    /**
     * Each shared instance carries no payload, so one object per kind serves every occurrence.
     */
    static final Token PLUS   = new Token(TokenType.Plus,    0, 0, "");
    static final Token MINUS  = new Token(TokenType.Minus,   0, 0, "");
    static final Token MUL    = new Token(TokenType.Mul,     0, 0, "");
    static final Token DIV    = new Token(TokenType.Div,     0, 0, "");
    static final Token MOD    = new Token(TokenType.Mod,     0, 0, "");
    static final Token LPAREN = new Token(TokenType.LParen,  0, 0, "");
    static final Token RPAREN = new Token(TokenType.RParen,  0, 0, "");
    static final Token COMMA  = new Token(TokenType.Comma,   0, 0, "");
    static final Token ASSIGN = new Token(TokenType.Assign,  0, 0, "");
    
    /** 数字 token */
    static Token number(double v) { return new Token(TokenType.Number, v, 0, ""); }
    
    /** 变量引用 token */
    static Token var_(int idx) { return new Token(TokenType.Var, 0, idx, ""); }
    
    /** 函数 token */
    static Token func(String name) { return new Token(TokenType.Func, 0, 0, name); }
}
