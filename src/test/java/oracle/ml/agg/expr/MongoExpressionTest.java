/*
 * Checks that createExpression builds the right nodes and that evaluating them gives the expected
 * BSON value, Java null or MongoSodaException. parse turns JSON text into one value, create builds
 * a tree from it, and eval runs the tree against a fresh context whose ROOT and CURRENT are the
 * given document, or an empty one by default. Some bad inputs fail while the tree is built, others
 * only when it is evaluated.
 */
package oracle.ml.agg.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.ml.MongoSodaException;

import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.Decimal128;
import org.junit.jupiter.api.Test;

class MongoExpressionTest {
  /**
   * BsonDocument.parse reads only documents, so the value is wrapped under key e and taken back
   * out; this lets a bare string such as "\"$a\"" or a number parse.
   */
  static BsonValue parse(String json) {
    return BsonDocument.parse("{e: " + json + "}").get("e");
  }

  static MongoExpression create(String expr) throws MongoSodaException {
    return MongoExpression.createExpression(parse(expr));
  }

  static BsonValue eval(String expr, String doc) throws MongoSodaException {
    return create(expr).evaluate(new MongoExprContext(BsonDocument.parse(doc)));
  }

  static BsonValue eval(String expr) throws MongoSodaException {
    return eval(expr, "{}");
  }

  @Test
  void badOperandsAndUnknownOperatorsAreRejected() {
    // Each of these throws in create, before any evaluate: $divide with one or three operands,
    // $ifNull with one, $let without in or with non-document vars, a non-array $mergeObjects, and
    // an unknown operator.
    for (String expr : new String[] {"{$divide: [1]}", "{$divide: [1, 2, 3]}", "{$ifNull: [1]}",
        "{$let: {vars: {}}}", "{$let: {vars: 1, in: 1}}", "{$mergeObjects: 1}", "{$nope: 1}"}) {
      assertThrows(MongoSodaException.class, () -> create(expr), expr);
    }
  }

  @Test
  void pathsVariablesAndLiterals() throws MongoSodaException {
    String doc = "{a: {b: 1}, c: 2}";
    assertEquals(new BsonInt32(1), eval("\"$a.b\"", doc));
    assertEquals(new BsonInt32(1), eval("\"$$ROOT.a.b\"", doc));
    // c is 2, not a document, so the step to d gives Java null; an unbound variable does the same.
    assertNull(eval("\"$c.d\"", doc));
    assertNull(eval("\"$$nope\"", doc));
    // Only a document with a single "$" key is an operator.
    assertEquals(parse("{a: \"$c\"}"), eval("{a: \"$c\"}", doc));
    assertEquals(parse("[\"$c\"]"), eval("[\"$c\"]", doc));
  }

  @Test
  void ifNull() throws MongoSodaException {
    // Both the missing field and BSON null are skipped, so the first non-null operand, "d", is
    // returned.
    assertEquals(new BsonString("d"), eval("{$ifNull: [\"$missing\", null, \"d\"]}"));
    assertEquals(new BsonInt32(5), eval("{$ifNull: [\"$a\", 0]}", "{a: 5}"));
  }

  @Test
  void let() throws MongoSodaException {
    // x is 5 * 2 = 10, then 10 + 1 = 11.
    assertEquals(new BsonInt32(11), eval(
        "{$let: {vars: {x: {$multiply: [\"$a\", 2]}}, in: {$add: [\"$$x\", 1]}}}", "{a: 5}"));
    // The inner x is gone after the inner $let, and a sibling sees the outer x.
    assertEquals(new BsonInt32(12), eval("{$let: {vars: {x: 1}, in: {$add: ["
        + "{$let: {vars: {x: 10, y: \"$$x\"}, in: {$add: [\"$$x\", \"$$y\"]}}}, \"$$x\"]}}}"));
  }

  @Test
  void literal() throws MongoSodaException {
    assertEquals(new BsonString("$a"), eval("{$literal: \"$a\"}", "{a: 5}"));
  }

  @Test
  void mergeObjects() throws MongoSodaException {
    // The later a, which is 3 from $d, replaces 1, and the null operand is skipped.
    assertEquals(BsonDocument.parse("{a: 3, b: 2}"),
        eval("{$mergeObjects: [{a: 1}, \"$d\", null]}", "{d: {b: 2, a: 3}}"));
    // A non-document element fails only at evaluate, while {$mergeObjects: 1} fails at create.
    assertThrows(MongoSodaException.class, () -> eval("{$mergeObjects: [1]}"));
  }

  @Test
  void oneOperandMath() throws MongoSodaException {
    // $abs keeps the Int32 type, while $exp, $ln, $log10 and $sqrt on integers give Doubles.
    assertEquals(new BsonInt32(5), eval("{$abs: -5}"));
    assertEquals(new BsonDouble(-2.0), eval("{$ceil: -2.1}"));
    assertEquals(new BsonDouble(1.0), eval("{$exp: 0}"));
    assertEquals(new BsonDouble(2.0), eval("{$floor: 2.9}"));
    assertEquals(new BsonDouble(0.0), eval("{$ln: 1}"));
    assertEquals(new BsonDouble(3.0), eval("{$log10: 1000}"));
    assertEquals(new BsonDouble(4.0), eval("{$sqrt: 16}"));
    assertEquals(BsonNull.VALUE, eval("{$sqrt: \"$missing\"}"));
    assertThrows(MongoSodaException.class, () -> eval("{$sqrt: \"a\"}"));
  }

  @Test
  void add() throws MongoSodaException {
    // 1 + 2.5 = 3.5 as a Double, and adding Int64 3 gives the Double 6.5.
    assertEquals(new BsonDouble(6.5), eval("{$add: [1, 2.5, {$numberLong: \"3\"}]}"));
    assertEquals(new BsonDateTime(1500), eval("{$add: [{$date: 1000}, 500]}"));
    assertThrows(MongoSodaException.class, () -> eval("{$add: [{$date: 1000}, {$date: 1}]}"));
    assertEquals(BsonNull.VALUE, eval("{$add: [1, 2, \"$missing\"]}"));
  }

  @Test
  void subtract() throws MongoSodaException {
    assertEquals(new BsonInt32(2), eval("{$subtract: [5, 3]}"));
    // Date minus date is Int64 1000 - 1 = 999 milliseconds, and date minus number is also an
    // Int64, not a date.
    assertEquals(new BsonInt64(999), eval("{$subtract: [{$date: 1000}, {$date: 1}]}"));
    assertEquals(new BsonInt64(600), eval("{$subtract: [{$date: 1000}, 400]}"));
  }

  @Test
  void multiply() throws MongoSodaException {
    assertEquals(new BsonInt32(24), eval("{$multiply: [2, 3, 4]}"));
    assertEquals(BsonNull.VALUE, eval("{$multiply: [2, 3, \"$n\"]}", "{n: null}"));
    // A string operand here gives NaN instead of throwing, unlike $sqrt.
    assertEquals(new BsonDouble(Double.NaN), eval("{$multiply: [2, 3, \"a\"]}"));
  }

  @Test
  void divide() throws MongoSodaException {
    assertEquals(new BsonDouble(0.25), eval("{$divide: [1, 4]}"));
    assertEquals(new BsonDouble(Double.POSITIVE_INFINITY), eval("{$divide: [1, 0]}"));
  }

  @Test
  void mod() throws MongoSodaException {
    assertEquals(new BsonInt32(1), eval("{$mod: [10, 3]}"));
    // -7 mod 3 is expected to be 2, the floor-mod result, where Java's % gives -1.
    assertEquals(new BsonInt32(2), eval("{$mod: [-7, 3]}"));
  }

  @Test
  void pow() throws MongoSodaException {
    // An integer power comes back as Int64, so 2^10 is Int64 1024, not Int32.
    assertEquals(new BsonInt64(1024), eval("{$pow: [2, 10]}"));
    assertEquals(new BsonDouble(1.4142135623730951), eval("{$pow: [2.0, 0.5]}"));
  }

  @Test
  void round() throws MongoSodaException {
    // With places the result is Decimal128; with 0 or no places it is Int64, with 2.5 going to 2
    // and 3.5 to 4; 100 places is rejected.
    assertEquals(new BsonDecimal128(Decimal128.parse("3.14")), eval("{$round: [3.14159, 2]}"));
    assertEquals(new BsonInt64(2), eval("{$round: [2.5, 0]}"));
    assertEquals(new BsonInt64(4), eval("{$round: [3.5]}"));
    assertThrows(MongoSodaException.class, () -> eval("{$round: [3.5, 100]}"));
  }

  @Test
  void trunc() throws MongoSodaException {
    // Truncation drops digits toward zero: 7.86 to one place is 7.8, and -7.8 becomes -7.
    assertEquals(new BsonDecimal128(Decimal128.parse("7.8")), eval("{$trunc: [7.86, 1]}"));
    assertEquals(new BsonInt64(-7), eval("{$trunc: [-7.8]}"));
  }

  @Test
  void objectExpr() throws MongoSodaException {
    // Built directly rather than through createExpression; its fields are evaluated one by one
    // through getExpression, while evaluating the whole object throws.
    MongoObjectExpr obj = new MongoObjectExpr(parse("{x: {$add: [\"$a\", 1]}, y: \"$b\"}"));
    MongoExprContext ctx = new MongoExprContext(BsonDocument.parse("{a: 5, b: \"s\"}"));
    assertEquals(new BsonInt32(6), obj.getExpression("x").evaluate(ctx));
    assertEquals(new BsonString("s"), obj.getExpression("y").evaluate(ctx));
    assertThrows(UnsupportedOperationException.class, () -> obj.evaluate(ctx));
    assertThrows(UnsupportedOperationException.class, () -> obj.evaluateOrSelect(ctx));
  }

  @Test
  void describeTree() throws MongoSodaException {
    MongoExpression expr = create("{$add: [\"$a\", {$multiply: [2, \"$$b\"]}]}");
    // Paths print as their raw text and literals as the BsonValue's own toString; nested closing
    // braces come right after the last child.
    assertEquals("$add {\n  $a,\n  $multiply {\n    BsonInt32{value=2},\n    $$b}}", expr.toString());
    assertEquals(ExpressionType.NUMERIC_OP, expr.getExpressionType());
    MongoExpression[] children = expr.getChildExpressions();
    assertEquals(ExpressionType.PATH, children[0].getExpressionType());
    assertEquals(ExpressionType.LITERAL, children[1].getChildExpressions()[0].getExpressionType());
  }
}
