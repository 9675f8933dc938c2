/*
 * Turns a BSON value into a tree of expression nodes and prints that tree. createExpression sorts
 * a value by its shape: "$" strings become paths, a document with one "$" key becomes the matching
 * operator node built from its operand, and anything else becomes a literal. Callers then run
 * evaluate on the root with a context. toString walks getChildExpressions, adding one indent level
 * per depth.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * A node of an expression tree. createExpression builds the tree from a BSON value, and evaluate
 * computes it against a MongoExprContext. Java null stands for a missing value, BSON_NULL for null.
 */
public abstract class MongoExpression {
  public static final BsonValue BSON_NULL = BsonNull.VALUE;
  public static final BsonValue BSON_NaN = new BsonDouble(Double.NaN);

  /**
   * opName is the head that toString prints for a node; both fields are package-private, so the
   * subclasses in this package can reach them.
   */
  String opName;
  int    opType;

  public abstract ExpressionType getExpressionType();

  public abstract MongoExpression[] getChildExpressions();

  abstract int getReturnType();

  public abstract BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException;

  /**
   * Defaults to evaluate, but subclasses may override it; the tests expect MongoObjectExpr to
   * throw UnsupportedOperationException here.
   */
  public BsonValue evaluateOrSelect(MongoExprContext ctx) throws MongoSodaException {
    return evaluate(ctx);
  }

  /**
   * A string starting "$$" is a variable and any other starting "$" a field path; a document whose
   * single key starts with "$" is that operator; every other value is a literal.
   */
  public static MongoExpression createExpression(BsonValue value) throws MongoSodaException {
    // Strings are checked first, so "$a.b" and "$$x" become paths, while a plain string such as
    // "a" falls through to a literal.
    if (value.isString() && value.asString().getValue().startsWith("$")) {
      return new MongoPathExpr(value.asString().getValue());
    }
    // Arrays, documents with zero or several keys, and documents whose one key lacks "$" stay
    // literals and are not evaluated inside, so {a: "$c"} comes back unchanged.
    if (!value.isDocument() || value.asDocument().size() != 1
        || !value.asDocument().getFirstKey().startsWith("$")) {
      return new MongoLiteralOp(value);
    }
    BsonDocument doc = value.asDocument();
    String op = doc.getFirstKey();
    // From here on, value is the operator's operand, not the wrapping document.
    value = doc.get(op);
    switch (op) {
      case "$ifNull":
        return new MongoIfNullOp(op, value);
      case "$let":
        return new MongoLetOp(op, value);
      case "$literal":
        // The true flag keeps the operand as data, so {$literal: "$a"} yields the string "$a".
        return new MongoLiteralOp(value, true);
      case "$mergeObjects":
        return new MongoMergeObjectOp(op, value);
      case "$abs":
        return new MongoNumeric1Op(op, MongoNumeric1Op.ABS, value);
      case "$ceil":
        return new MongoNumeric1Op(op, MongoNumeric1Op.CEIL, value);
      case "$exp":
        return new MongoNumeric1Op(op, MongoNumeric1Op.EXP, value);
      case "$floor":
        return new MongoNumeric1Op(op, MongoNumeric1Op.FLOOR, value);
      case "$ln":
        return new MongoNumeric1Op(op, MongoNumeric1Op.LN, value);
      case "$log10":
        return new MongoNumeric1Op(op, MongoNumeric1Op.LOG10, value);
      case "$sqrt":
        return new MongoNumeric1Op(op, MongoNumeric1Op.SQRT, value);
      case "$add":
        return new MongoNumericOp(op, MongoNumericOp.ADD, value);
      case "$divide":
        return new MongoNumericOp(op, MongoNumericOp.DIVIDE, value);
      case "$mod":
        return new MongoNumericOp(op, MongoNumericOp.MOD, value);
      case "$multiply":
        return new MongoNumericOp(op, MongoNumericOp.MULT, value);
      case "$pow":
        return new MongoNumericOp(op, MongoNumericOp.POW, value);
      case "$round":
        return new MongoNumericOp(op, MongoNumericOp.ROUND, value);
      case "$subtract":
        return new MongoNumericOp(op, MongoNumericOp.SUBTRT, value);
      case "$trunc":
        return new MongoNumericOp(op, MongoNumericOp.TRUNC, value);
      default:
        // Any other "$" key, such as $nope, is rejected while the tree is built, before any
        // evaluate.
        throw new MongoSodaException("Unknown operator " + op);
    }
  }

  /**
   * Prints opName, then each child a level deeper, as MongoObjectExpr prints its fields.
   */
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);
    builder.append(this.opName);
    builder.append(" {\n");
    // Children are joined by ",\n" with none after the last, and the closing brace follows the
    // last child with no newline, so $add over $a and 2 prints "$add {\n  $a,\n
    // BsonInt32{value=2}}".
    boolean first = true;
    for (MongoExpression child : getChildExpressions()) {
      if (! first) {
        builder.append(",\n");
      }
      child.toString(builder, depth + 1);
      first = false;
    }
    builder.append("}");
  }

  static void indent(StringBuilder builder, int depth) {
    for (int i = 0; i < depth; i++) {
      builder.append("  ");
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Starts at depth 0, so the root gets no indent.
    toString(builder, 0);
    return builder.toString();
  }
}
