package oracle.ml.agg.expr;

/**
 * The kind of a node in an expression tree.
 */
public enum ExpressionType {
  IF_NULL_OP,
  LET_OP,
  LITERAL,
  MERGE_OBJ,
  NUMERIC_1_OP,
  NUMERIC_OP,
  OBJ_EXPR,
  PATH
}
