package teldera.util.formula;

/** 解析结果：目标下标 + 表达式 AST */
record ParseResult(int targetIdx, AstNode ast) {}
