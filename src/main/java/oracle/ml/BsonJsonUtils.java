package oracle.ml;

import java.math.BigDecimal;
import java.math.MathContext;

import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

public class BsonJsonUtils {
  /**
   * The sum (mult false) or product (mult true) of two numbers, in the wider of their types:
   * Decimal128, then Double, then Int64, then Int32. An Int32 result that overflows becomes Int64,
   * an Int64 one a Double. A BSON null operand gives BSON null; any other non-number throws.
   */
  public static BsonValue arith(BsonValue a, BsonValue b, boolean mult) throws MongoSodaException {
    if (a.isNull() || b.isNull()) {
      return BsonNull.VALUE;
    }
    if (!(a instanceof BsonNumber) || !(b instanceof BsonNumber)) {
      throw new MongoSodaException("Invalid operand for arithmetic");
    }
    BsonNumber x = a.asNumber();
    BsonNumber y = b.asNumber();
    if (x.isDecimal128() || y.isDecimal128()) {
      BigDecimal d1 = x.decimal128Value().bigDecimalValue();
      BigDecimal d2 = y.decimal128Value().bigDecimalValue();
      return new BsonDecimal128(new Decimal128(mult ? d1.multiply(d2, MathContext.DECIMAL128)
          : d1.add(d2, MathContext.DECIMAL128)));
    }
    if (!x.isDouble() && !y.isDouble()) {
      try {
        long l = mult ? Math.multiplyExact(x.longValue(), y.longValue())
            : Math.addExact(x.longValue(), y.longValue());
        if (x.isInt32() && y.isInt32() && l == (int) l) {
          return new BsonInt32((int) l);
        }
        return new BsonInt64(l);
      } catch (ArithmeticException ae) {
        // An Int64 overflow is computed as a Double below.
      }
    }
    return new BsonDouble(mult ? x.doubleValue() * y.doubleValue()
        : x.doubleValue() + y.doubleValue());
  }
}
