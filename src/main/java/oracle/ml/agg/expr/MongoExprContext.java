package oracle.ml.agg.expr;

import java.util.HashMap;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The variables an expression is evaluated with. The input document is bound as ROOT and CURRENT.
 */
public class MongoExprContext {
  HashMap<String, BsonValue> variables = new HashMap<String, BsonValue>();

  public MongoExprContext(BsonDocument document) {
    this.variables.put("ROOT", document);
    this.variables.put("CURRENT", document);
  }

  public BsonValue get(String name) {
    return this.variables.get(name);
  }

  /**
   * Binds name to value and returns the value it replaces, or null if there was none.
   */
  public BsonValue set(String name, BsonValue value) {
    return this.variables.put(name, value);
  }
}
