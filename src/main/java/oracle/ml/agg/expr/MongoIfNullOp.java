/*
 * Implements a null-coalescing operator over an array of at least two expressions, where the last
 * element is the fallback. The constructor builds a child expression for each array element.
 * evaluate runs the leading children in order and returns the first result that is neither Java
 * null nor BSON null; if none qualifies, it returns whatever the fallback yields.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoIfNullOp extends MongoExpression {
  MongoExpression[] inputs;
  MongoExpression   replace;
  int               size;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.IF_NULL_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    MongoExpression[] allExprs = Arrays.copyOf(this.inputs, this.inputs.length + 1);
    allExprs[this.inputs.length] = this.replace;
    return allExprs;
  }

  MongoIfNullOp(String op, BsonValue value) throws MongoSodaException {
    opName = op;
    if (value.isArray() && value.asArray().size() >= 2) {
      BsonArray array = value.asArray();
      // size counts only the inputs, so for [a, b, c] it is 2 and c becomes the replacement.
      this.size = array.size() - 1;
      this.inputs = new MongoExpression[this.size];
      for (int i = 0; i < this.size; i++) {
        this.inputs[i] = MongoExpression.createExpression(array.get(i));
      }
      this.replace = createExpression(array.get(this.size));
    } else {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
  }

  @Override
  int getReturnType() {
    return 0;
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonValue input = null;

    for (int i = 0; i < this.size; i++) {
      input = this.inputs[i].evaluate(ctx);
      // Evaluation stops at the first usable value, so later inputs are never evaluated; inputs
      // yielding null, 5 and 7 return 5.
      if (input != null && !input.isNull()) {
        return input;
      }
    }
    return this.replace.evaluate(ctx);
  }
}
