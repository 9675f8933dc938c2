import oracle.ml.agg.expr.MongoExprContext;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;

/**
 * Builds an expression from its JSON, prints its tree, then prints what it evaluates to against a
 * document (an empty one when none is given).
 */
public class Eval {
  public static void main(String[] args) throws Exception {
    MongoExpression expr = MongoExpression.createExpression(
        BsonDocument.parse("{expr: " + args[0] + "}").get("expr"));
    BsonDocument document = args.length > 1 ? BsonDocument.parse(args[1]) : new BsonDocument();
    System.out.println(expr);
    System.out.println(expr.evaluate(new MongoExprContext(document)));
  }
}
