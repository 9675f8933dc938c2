/*
 * Merges the documents produced by a list of expressions into one new document. The constructor
 * requires an array argument and builds one child expression per element. evaluate folds the
 * results left to right into a fresh BsonDocument.
 */
package oracle.ml.agg.expr;

import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoMergeObjectOp extends MongoExpression {
  MongoExpression[] exprArray = null;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.MERGE_OBJ;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprArray;
  }

  MongoMergeObjectOp(String op, BsonValue value) throws MongoSodaException {
    this.opName = op;
    if (value.isArray()) {
      BsonArray array = value.asArray();
      int size = array.size();      
      this.exprArray = new MongoExpression[size];
      for (int i = 0; i < size; i++) {
        this.exprArray[i] = MongoExpression.createExpression(array.get(i));
      }
      return ;
    }
    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
  }

  @Override
  int getReturnType() {
    return 0;
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonDocument document = new BsonDocument();
    for (int i = 0; i < this.exprArray.length; i++) {
      BsonValue value = this.exprArray[i].evaluate(ctx);
      // Java null and BSON null results are skipped, but any other non-document result throws; an
      // empty array yields an empty document.
      if (value != null && !value.isNull()) {
        if (!value.isDocument()) {
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
        }
        for (Map.Entry<String, BsonValue> entry : value.asDocument().entrySet()) {
          // put replaces an existing key, so later documents win: {a:1,b:2} followed by {b:3}
          // gives {a:1,b:3}.
          document.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return document;
  }
}
