package oracle.ml;

/**
 * Thrown when an expression has a bad operand or an unknown operator.
 */
public class MongoSodaException extends Exception {
  public MongoSodaException(String message) {
    super(message);
  }
}
