package oracle.ml.agg.expr;

import org.bson.BsonValue;

/**
 * A field path "$a.b", read from the variable CURRENT, or a variable "$$x.a.b". A missing variable
 * or field, or a step through a non-document, gives Java null.
 */
class MongoPathExpr extends MongoExpression {
  String   path;
  // The variable's name, then the field names
  String[] names;

  MongoPathExpr(String path) {
    this.path = path;
    this.names = (path.startsWith("$$") ? path.substring(2) : "CURRENT." + path.substring(1))
        .split("\\.");
  }

  @Override
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);
    builder.append(this.path);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.PATH;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return new MongoExpression[0];
  }

  @Override
  int getReturnType() {
    return 0;
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) {
    BsonValue value = ctx.get(this.names[0]);
    for (int i = 1; i < this.names.length && value != null; i++) {
      value = value.isDocument() ? value.asDocument().get(this.names[i]) : null;
    }
    return value;
  }
}
