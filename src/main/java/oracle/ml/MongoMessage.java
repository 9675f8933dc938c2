package oracle.ml;

import java.text.MessageFormat;

/**
 * Message texts; get fills in the arguments, such as the operator's name.
 */
public enum MongoMessage {
  PSH_OP_INVALID_ARGS("Invalid arguments for operator {0}");

  final String format;

  MongoMessage(String format) {
    this.format = format;
  }

  public String get(Object[] args) {
    return MessageFormat.format(this.format, args);
  }
}
