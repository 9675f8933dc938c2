/*
 * Wraps a constant BSON value as an expression that needs no context to evaluate. It provides
 * shared TRUE and FALSE instances and a dollarLiteral flag that is only stored and reported back.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonBoolean;
import org.bson.BsonValue;

public class MongoLiteralOp extends MongoExpression {
  public static MongoLiteralOp TRUE = new MongoLiteralOp(new BsonBoolean(true));
  public static MongoLiteralOp FALSE = new MongoLiteralOp(new BsonBoolean(false));

  BsonValue value;

  boolean   dollarLiteral;

  public MongoLiteralOp(BsonValue expr, boolean dollarLiteral) {
    this.opName = "literal";
    this.dollarLiteral = dollarLiteral;
    this.value = expr;
  }

  public MongoLiteralOp(BsonValue value) {
    this(value, false);
  }

  @Override
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);
    builder.append(value.toString());
  }

  public BsonValue getValue() {
    return this.value;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LITERAL;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return new MongoExpression[0];
  }

  public boolean isDollarLiteral() {
    return this.dollarLiteral;
  }

  @Override
  int getReturnType() {
    return 0;
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    // Arrays and documents are returned as clones, so a caller that edits the result leaves the
    // stored constant unchanged; other values are returned as stored.
    if (value.isArray()) {
      return value.asArray().clone();
    } else if (value.isDocument()) {
      return value.asDocument().clone();
    }
    return value;
  }
}
