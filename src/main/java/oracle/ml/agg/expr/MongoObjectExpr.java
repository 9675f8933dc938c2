/*
 * Holds an ordered mapping from field names to child expressions, giving the shape of a document
 * whose values are expressions. Entries can come from a BSON document (each value parsed with
 * createExpression), from a single key, or from later add calls. The object cannot be evaluated
 * itself: both evaluate methods throw UnsupportedOperationException, so callers read it through
 * its keys, entries or children.
 */
package oracle.ml.agg.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoObjectExpr extends MongoExpression {
  /**
   * Insertion order is kept, so getKeys, getEntries and getChildExpressions all list fields in the
   * order they were added; adding an existing key again replaces its expression in place.
   */
  LinkedHashMap<String, MongoExpression> map =
      new LinkedHashMap<String, MongoExpression>();

  public MongoObjectExpr() {

  }

  public MongoObjectExpr(BsonValue expr) throws MongoSodaException {
    this();
    // asDocument throws when the argument is not a document.
    BsonDocument doc = expr.asDocument();
    for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
      this.map.put(e.getKey(), createExpression(e.getValue()));
    }
  }

  public MongoObjectExpr(String key, MongoExpression value) {
    this();
    this.map.put(key, value);
  }

  @Override
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);
    builder.append("MongoObjectExpr {\n");

    boolean first = true;
    for (Map.Entry<String, MongoExpression> e : this.map.entrySet()) {
      if (! first) {
        builder.append(",\n");
      }
      indent(builder, depth + 1);
      builder.append(e.getKey());
      builder.append(" :\n");
      e.getValue().toString(builder, depth + 1);
      first = false;
    }
    builder.append("}");
  }

  public void add(String key, MongoExpression value) {
    this.map.put(key, value);
  }

  public MongoExpression getExpression(String key) {
    return this.map.get(key);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.OBJ_EXPR;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return this.map.values().toArray(new MongoExpression[0]);
  }

  public Set<Map.Entry<String, MongoExpression>> getEntries() {
    // Returns the map's live view, so removing an entry through it changes this expression.
    return this.map.entrySet();
  }

  public Set<String> getKeys() {
    return this.map.keySet();
  }

  @Override
  int getReturnType() {
    return 0;
  }

  public boolean isEmpty() {
    return this.map.isEmpty();
  }

  @Override
  public BsonValue evaluateOrSelect(MongoExprContext ctx) throws MongoSodaException {
    throw new UnsupportedOperationException();
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    throw new UnsupportedOperationException();
  }
}
