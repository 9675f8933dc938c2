/*
 * Applies a single-argument math function, chosen by the opType constant, to the number yielded by
 * its one child expression. evaluate returns BSON null for a missing or null input and throws for
 * a non-number. Otherwise it unpacks the value into one of four locals by BSON type, and the
 * switch then picks the function. Absolute value and rounding keep the number's type where they
 * can, while the exponential, logarithm and square root cases always return a double.
 */
package oracle.ml.agg.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

import oracle.ml.MongoSodaException;

import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

public class MongoNumeric1Op extends MongoExpression {
	public static final int ABS = 0;
  public static final int CEIL = 1;
  public static final int EXP = 2;
  public static final int FLOOR = 3;
  public static final int LN = 4;
  static final int LOG10 = 5;
  public static final int SQRT = 6;

	private MongoExpression expr;

	@Override
  public ExpressionType getExpressionType() {
    return ExpressionType.NUMERIC_1_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return new MongoExpression[] {this.expr};
  }

  MongoNumeric1Op(String op, int stype, BsonValue value) throws MongoSodaException {
		this.opType = stype;
		this.opName = op;
		this.expr = MongoExpression.createExpression(value);
	}

	@Override
	int getReturnType() {
		return 0;
	}

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonValue val = expr.evaluate(ctx);
    BigDecimal decimal = null;
    double dval =0.0;
    long lval=0;
   
    int ival = 0;


    if (val == null || val.isNull()) {
      return BSON_NULL;
    }
    if (! (val instanceof BsonNumber)) {
      throw new MongoSodaException("operator only apply to number type");
    }
    // Only the local matching the value's type is set and the rest stay 0, so the cases below
    // identify the type by testing each local for non-zero. A zero Int32, Int64 or Double
    // therefore matches none of the tests and reaches each case's last return.
    if (val.isDecimal128()) {
        decimal = val.asDecimal128().decimal128Value().bigDecimalValue();
    } else if ( val.isDouble()) {
      dval = val.asDouble().getValue();
    } else if (val.isInt64()) {
      lval = val.asInt64().getValue();
    } else if (val.isInt32()) {
      ival = val.asInt32().getValue();
    }
    switch (this.opType) {
      case MongoNumeric1Op.ABS:
        // Negative values are negated in their own type, so Int32 -5 gives Int32 5; positive
        // values and zero are returned as they came.
        if (decimal != null) {
          return new BsonDecimal128(new Decimal128(decimal.abs()));
        } else if (dval != 0.0) {
          return dval > 0.0 ? val : new BsonDouble(-dval);
        } else if ( lval != 0) {
          return lval > 0 ? val : new BsonInt64(-lval);
        } else if ( ival != 0) {
          return ival > 0 ? val : new BsonInt32(-ival);
        }
        return val;
      case MongoNumeric1Op.CEIL:
        if (decimal != null) {
          return new BsonDecimal128(new Decimal128(decimal.setScale(0, RoundingMode.CEILING)));
        } else if (dval != 0.0) {
          return new BsonDouble(Math.ceil(dval));
        }
        // Int32 and Int64 values are already whole, so they come back unchanged, as does a zero.
        return val;
      case MongoNumeric1Op.EXP:
        if (decimal != null) {
          return new BsonDouble(Math.exp(decimal.doubleValue()));
        } else if (dval != 0.0) {
          return new BsonDouble(Math.exp(dval));
        } else if ( lval != 0) {
          return new BsonDouble(Math.exp(lval));
        } else if ( ival != 0) {
          return new BsonDouble(Math.exp(ival));
        }
        // Reached only for a zero Int32, Int64 or Double input, for which exp is 1.
        return new BsonDouble(1);
      case MongoNumeric1Op.FLOOR:
        if (decimal != null) {
          return new BsonDecimal128(new Decimal128(decimal.setScale(0, RoundingMode.FLOOR)));
        } else if ( dval != 0.0) {
          return new BsonDouble(Math.floor(dval));
        }
        return val;
      // As with LOG10 and SQRT, a Decimal128 is first narrowed to double, and a negative input
      // gives NaN.
      case MongoNumeric1Op.LN:
        if (decimal != null) {
          return new BsonDouble(Math.log(decimal.doubleValue()));
        } else if ( dval != 0.0) {
          return new BsonDouble(Math.log(dval));
        } else if ( lval != 0) {
          return new BsonDouble(Math.log(lval));
        } else if ( ival != 0) {
          return new BsonDouble(Math.log(ival));
        }
        // A zero input gives log(0), which is negative infinity as a double.
        return new BsonDouble(Math.log(0));
      case MongoNumeric1Op.LOG10:
        if (decimal != null) {
          return new BsonDouble(Math.log10(decimal.doubleValue()));
        } else if ( dval != 0.0) {
          return new BsonDouble(Math.log10(dval));
        } else if ( lval != 0) {
          return new BsonDouble(Math.log10(lval));
        } else if ( ival != 0) {
          return new BsonDouble(Math.log10(ival));
        }
        return new BsonDouble(Math.log10(0));
      case MongoNumeric1Op.SQRT:
        if (decimal != null) {
          return new BsonDouble(Math.sqrt(decimal.doubleValue()));
        } else if ( dval != 0.0) {
          return new BsonDouble(Math.sqrt(dval));
        } else if ( lval != 0) {
          return new BsonDouble(Math.sqrt(lval));
        } else if ( ival != 0) {
          return new BsonDouble(Math.sqrt(ival));
        }
        return new BsonDouble(Math.sqrt(0));
      default:
        // An opType outside the seven constants yields Java null rather than a BSON value.
        return null;
    }
  }
}
