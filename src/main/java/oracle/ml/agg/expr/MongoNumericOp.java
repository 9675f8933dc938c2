/*
 * Evaluates arithmetic on the values its child expressions yield, with opType choosing the
 * operation. The constructor parses an array argument into children and enforces the operand
 * counts. evaluate reads the first one or two children and returns BSON null or NaN early for null
 * or non-numeric operands; the switch then computes the result. ADD and MULT evaluate their
 * remaining children one at a time inside their loops, so a null later operand ends the work
 * early.
 */
package oracle.ml.agg.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * Arithmetic operators selected by opType. ADD and MULT take two or more operands, ROUND and TRUNC
 * one or two, and the others two.
 */
public class MongoNumericOp extends MongoExpression {
	public static final int ADD = 0;
  public static final int DIVIDE = 1;	
	public static final int MOD = 2;
  public static final int MULT = 3;
  public static final int POW  = 4;
  public static final int ROUND = 5;
  public static final int SUBTRT = 6;
  public static final int TRUNC = 7;

  int size;
	MongoExpression[] exprs = null;

	@Override
  public ExpressionType getExpressionType() {
    return ExpressionType.NUMERIC_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }


  MongoNumericOp(String op, int stype, BsonValue expr) throws MongoSodaException {
		this.opType = stype;
		this.opName = op;
    if (!expr.isArray()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
    BsonArray array = expr.asArray();
    int size = array.size();
    this.exprs = new MongoExpression[size];
    int i = 0 ;
    for (BsonValue val : array) {
      this.exprs[i++] = MongoExpression.createExpression(val);
    }
    // The count check runs after the children are built: [x] is accepted only for ROUND and TRUNC,
    // and [x, y, z] only for ADD and MULT.
    if (size < 2 && this.opType != MongoNumericOp.ROUND && this.opType != MongoNumericOp.TRUNC
        || size > 2  && this.opType != MongoNumericOp.ADD && this.opType != MongoNumericOp.MULT) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
	}

	@Override
	public int getReturnType() {
		return 1;
	}

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonValue val = exprs[0].evaluate(ctx);
    // ROUND and TRUNC may have one operand; their place is then Java null.
    BsonValue val2 = exprs.length > 1 ? exprs[1].evaluate(ctx) : null;
    BigDecimal decimal = null;
    double dval =0.0;
    RoundingMode mode = null;

    if (val == null || val.isNull()) {
      return BSON_NULL;
    }
    // ROUND and TRUNC skip this check; their second operand is handled in their own case.
    if (this.opType != MongoNumericOp.ROUND && this.opType != MongoNumericOp.TRUNC) {
      if (val2 == null || val2.isNull()) {
        return BSON_NULL;
      }
    }
    // Non-numbers give NaN, except for ADD and SUBTRT, which accept dates. Only ROUND and TRUNC
    // reach here with a Java null val2.
    if (! (val instanceof BsonNumber) || val2 != null && ! (val2 instanceof BsonNumber)) {
      if (this.opType != MongoNumericOp.ADD && this.opType != MongoNumericOp.SUBTRT) {
        return BSON_NaN;
      }
    }
    // decimal is set only for a Decimal128 first operand; the cases test it to keep Decimal128
    // precision and otherwise use the number's double value.
    if (val.isDecimal128()) {
        decimal = val.asDecimal128().decimal128Value().bigDecimalValue();
    } else if ( val.isDouble()) {
      dval = val.asDouble().getValue();
    } 

    switch ( opType) {
    case MongoNumericOp.ADD :
        BsonDateTime datetime = null;
        BsonValue value = null;

        if (val.isDateTime()) {
          datetime = val.asDateTime();
        } else {
          value = val;
        }

        int i = 1;
        int size = this.exprs.length;
        // Folds the operands left to right. At most one date is allowed; all other operands are
        // combined with BsonJsonUtils.arith. A null later operand yields BSON null.
        do {
          if (val2.isDateTime()) {
            if (datetime != null) {
              throw new MongoSodaException("Invalid operand for $add");
            }
            datetime = val2.asDateTime();
          } else {
            value = ( value == null) ? val2 : BsonJsonUtils.arith(value, val2, false);
          }
          i++;
          if (i == size) {
            break;
          }
          val2 = this.exprs[i].evaluate(ctx);
          if (val2 == null || val2.isNull()) {
            return BSON_NULL;
          }
        } while (true);
        // A date plus numbers gives a date moved by their sum in milliseconds, so a date at t plus
        // [1000, 500] gives t + 1500. Without a date, the folded sum is returned as is.
        if (datetime != null) {
          long t = datetime.getValue();
          if (value.isDecimal128()) {
            t += value.asDecimal128().longValue();
          } else {
            t += value.asNumber().longValue();
          }
          return new BsonDateTime(t);
        } 
        return value;
      case DIVIDE :
        double d1 = decimal != null ? decimal.doubleValue() : val.asNumber().doubleValue();
        double d2 ;
        if (val2.isDecimal128()) {
          d2 = val2.asDecimal128().decimal128Value().bigDecimalValue().doubleValue();
        } else {
          d2 = val2.asNumber().doubleValue();
        }
        // The result is always a double, even when whole: 7 / 2 gives 3.5 and 6 / 3 gives 2.0. A
        // zero divisor gives infinity or NaN under double rules rather than an exception.
        return new BsonDouble(d1/d2);
      case MOD  : 
        if ( ! (val instanceof BsonNumber) || ! (val2 instanceof BsonNumber)) {
          throw new MongoSodaException("Invalide type for $divid");
        }
        d1 = decimal != null ? decimal.doubleValue() : val.asNumber().doubleValue();
        if (val2.isDecimal128()) {
          d2 = val2.asDecimal128().decimal128Value().bigDecimalValue().doubleValue();
        } else {
          d2 = val2.asNumber().doubleValue();
        }
        
        // Both operands are cast to long, dropping any fraction, and floorMod takes the divisor's
        // sign, so 7.9 mod -3 is computed as 7 mod -3, which is -2. A zero divisor makes floorMod
        // throw ArithmeticException.
        long l = Math.floorMod((long)d1, (long)d2);
        // Results strictly inside the int range come back as Int32; all others come back as Int64.
        if (l < Integer.MAX_VALUE && l > Integer.MIN_VALUE) {
          return new BsonInt32((int)l);
        }
        return new BsonInt64(l);
      case MULT: 
        i = 1;
        do {
          // Each step multiplies the running product by the next operand, so [2, 3, 4] gives 6 and
          // then 24, which is returned once every child is used. A non-number after the first two
          // operands leaves the loop and gives NaN.
          val = BsonJsonUtils.arith(val, val2, true);
          if (++i == this.exprs.length) {
            return val;
          }
          val2 = this.exprs[i].evaluate(ctx);
          if (val2 == null || val2.isNull()) {
            return BSON_NULL;
          }
        } while ( val2 instanceof BsonNumber);
        return BSON_NaN;
      case POW :
        dval = decimal != null ? decimal.doubleValue() : val.asNumber().doubleValue();
        if (val2.isDecimal128()) {
          d2 = val2.asDecimal128().decimal128Value().bigDecimalValue().doubleValue();
        } else {
          d2 = val2.asNumber().doubleValue();
        }
        dval = Math.pow(dval, d2);
        if (decimal != null) {
          // A Decimal128 base yields a Decimal128 built from the exact binary value of the double
          // result.
          return new BsonDecimal128(new Decimal128(new BigDecimal(dval)));
        } 
        // An Int64 comes back only for a whole result inside ±Long.MAX_VALUE when the base is
        // Int32 or the exponent is Int64. So Int32 2 to the power Int32 10 gives Int64 1024, while
        // a Double base with an Int32 exponent gives a Double.
        if ((! val.isInt32() && ! val2.isInt64()) || (Math.round(dval) != dval) ||
            ! (dval  <  Long.MAX_VALUE) ||  ! (dval > -Long.MAX_VALUE)) {
          return new BsonDouble(dval);
        }
        return new BsonInt64(Math.round(dval));
      case ROUND:
      case TRUNC:
        // ROUND's HALF_EVEN rounds 2.5 to 2 and 3.5 to 4; TRUNC rounds toward zero. The place must
        // be an Int32 from -19 to 99. Any other non-Java-null second operand keeps the -100
        // sentinel and so throws; a Java null place means 0.
        mode = this.opType == MongoNumericOp.ROUND ? RoundingMode.HALF_EVEN : RoundingMode.DOWN;
        int pos = -100;
        if (val2 != null) {
          if (val2.isInt32()) {
            pos = val2.asInt32().getValue();
          }
          if (pos <= -20 || pos >=100) {
            throw new MongoSodaException("Invalid value for " + opName);
          }
        }
        if (pos == -100) pos = 0;
        if (decimal == null) {
            decimal = new BigDecimal(val.asNumber().doubleValue());
        }
        // A negative place rounds to the left of the decimal point, so 1234 at place -2 becomes
        // 1200 under either mode.
        decimal = decimal.setScale(pos, mode);
        try {
          // longValueExact succeeds only when no fraction remains and the value fits a long. ROUND
          // of 2.567 at place 0 therefore gives Int64 3, while at place 2 it gives 2.57, which
          // falls through to Decimal128.
          return new BsonInt64(decimal.longValueExact());
        } catch (ArithmeticException ae) {
          // not representable as a long
          return new BsonDecimal128(new Decimal128(decimal));
        }
      
      case SUBTRT:
        // A date minus a date gives their difference in milliseconds as Int64. A date minus a
        // number moves the date back by that many milliseconds, also returned as Int64 rather than
        // as a date.
        if (val.isDateTime()) {
          if (val2.isDateTime()) {
            return new BsonInt64(val.asDateTime().getValue() - val2.asDateTime().getValue());
          } else if ( val2 instanceof BsonNumber) {
            return new BsonInt64(val.asDateTime().getValue()
                - (val2.isDecimal128() ? val2.asDecimal128().longValue() : val2.asNumber().longValue()));
          }
          throw new MongoSodaException("Invalid value for $subtract");
        } else if ( decimal != null || val2.isDecimal128()) {
          decimal =  ( decimal != null)? decimal : new BigDecimal(val.asNumber().doubleValue());
          BigDecimal decimal2 = val2.isDecimal128() ? val2.asDecimal128().decimal128Value().bigDecimalValue()
          : new BigDecimal(Double.toString(val2.asNumber().doubleValue()));
          decimal = decimal.subtract(decimal2);
          return new BsonDecimal128(new Decimal128(decimal));
        } else if ( val.isDouble() || val2.isDouble()) {
          return new BsonDouble(val.asNumber().doubleValue() - val2.asNumber().doubleValue());
        } else {
          // Only Int32 and Int64 operands reach here; the difference is narrowed to Int32 when
          // strictly inside the int range, so 5 - 3 gives Int32 2.
          long v1 = val.asNumber().longValue() - val2.asNumber().longValue();
          if (v1 < Integer.MAX_VALUE && v1 > Integer.MIN_VALUE) return new BsonInt32((int)v1);
          return new BsonInt64(v1);
        }
      default:
          return null;
    }
  }
}
