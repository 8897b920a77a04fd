/*
 * Token kinds the parser matches on; End marks exhausted input.
 */
package teldera.util.formula;

/** Token 类型，每个类型对应一种语法元素 */
enum TokenType {
    Number, Var, Func,
    Plus, Minus, Mul, Div, Mod,
    LParen, RParen, Comma,
    Assign,   // =
    End
}
