/*
 * Checks how arith picks its result type, how it widens on overflow, and how it treats BSON null
 * and non-number operands.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.types.Decimal128;
import org.junit.jupiter.api.Test;

class BsonJsonUtilsTest {
  @Test
  void resultTakesTheWiderType() throws MongoSodaException {
    assertEquals(new BsonInt32(5), BsonJsonUtils.arith(new BsonInt32(2), new BsonInt32(3), false));
    assertEquals(new BsonInt64(6), BsonJsonUtils.arith(new BsonInt32(2), new BsonInt64(3), true));
    assertEquals(new BsonDouble(5.5),
        BsonJsonUtils.arith(new BsonInt64(2), new BsonDouble(3.5), false));
    // Decimal128 adds exactly, so 0.1 + 0.2 equals 0.3 here.
    assertEquals(new BsonDecimal128(Decimal128.parse("0.3")), BsonJsonUtils.arith(
        new BsonDecimal128(Decimal128.parse("0.1")), new BsonDecimal128(Decimal128.parse("0.2")),
        false));
  }

  @Test
  void overflowWidens() throws MongoSodaException {
    // 65536 * 65536 = 4294967296, which is past the Int32 maximum of 2147483647, so an Int32 pair
    // yields Int64.
    assertEquals(new BsonInt64(4294967296L),
        BsonJsonUtils.arith(new BsonInt32(65536), new BsonInt32(65536), true));
    // Long.MAX_VALUE + 1 makes addExact throw, so the sum is redone in doubles.
    assertEquals(new BsonDouble(Long.MAX_VALUE + 1.0),
        BsonJsonUtils.arith(new BsonInt64(Long.MAX_VALUE), new BsonInt32(1), false));
  }

  @Test
  void nullAndNonNumbers() throws MongoSodaException {
    // The null check runs before the number check, so null wins even beside a valid number; a
    // string beside a number throws.
    assertEquals(BsonNull.VALUE, BsonJsonUtils.arith(BsonNull.VALUE, new BsonInt32(1), false));
    assertThrows(MongoSodaException.class,
        () -> BsonJsonUtils.arith(new BsonInt32(1), new BsonString("a"), true));
  }
}
