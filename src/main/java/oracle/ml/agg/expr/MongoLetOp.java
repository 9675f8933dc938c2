/*
 * Binds named variables for the span of one inner expression. The constructor reads a two-key
 * document: its "vars" sub-document maps names to expressions, and its "in" value is the body.
 * names and exprs are parallel arrays in the order of that sub-document. evaluate computes every
 * variable, swaps the values into the shared MongoExprContext, evaluates the body, then puts the
 * earlier values back.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Map;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoLetOp extends MongoExpression {
  int               size;
  String[]          names;
  MongoExpression[] exprs;
  MongoExpression   inExpr;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LET_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    MongoExpression[] allExprs = Arrays.copyOf(this.exprs, this.exprs.length + 1);
    allExprs[this.exprs.length] = this.inExpr;
    return allExprs;
  }

  MongoLetOp(String op, BsonValue value) throws MongoSodaException {
    this.opName = op;
    // Exactly two keys are required, and both "vars" and "in" must be among them, so an extra or
    // misnamed key ends in an exception.
    if (value.isDocument() && value.asDocument().size() == 2) {
      BsonDocument doc = value.asDocument();
      value = doc.get("vars");
      if (value == null || !value.isDocument()) {
        throw new MongoSodaException("Invalid operator $let");
      }
      BsonDocument vars = value.asDocument();
      this.size = vars.size();
      this.names = new String[this.size];
      this.exprs = new MongoExpression[this.size];

      int i = 0;
      for (Map.Entry<String, BsonValue> entry : vars.entrySet()) {
        this.names[i] = entry.getKey();
        this.exprs[i++] = createExpression(entry.getValue());
      }

      value = doc.get("in");
      if ( value == null) {
        throw new MongoSodaException("Invalid operator $let");
      }
      this.inExpr = createExpression(value);

    } else {
      throw new MongoSodaException("Invalid operator $let");
    }
  }

  @Override
  int getReturnType() {
    return 0; 
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonValue out = null;
    BsonValue[] ovalues = new BsonValue[this.size];
    // All values are computed before any is bound, so each variable's expression sees the outer
    // context rather than its sibling variables.
    for (int i = 0; i < this.size; i++) {
      ovalues[i] = this.exprs[i].evaluate(ctx);
    }

    // bind the variables, keeping the previous values
    for (int i = 0; i < this.size; i++) {
      ovalues[i] = ctx.set(this.names[i], ovalues[i]);
    }

    out = this.inExpr.evaluate(ctx);
    // restore the previous values
    for (int i = 0; i < this.size; i++) {
      ctx.set(this.names[i], ovalues[i]);
    }

    return out;
  }
}
