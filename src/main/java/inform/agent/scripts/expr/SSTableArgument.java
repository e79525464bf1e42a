/*
 * Base class for comparison operands. Run as a condition, an operand passes when ignored and
 * otherwise throws. SSTableCompare reads it through isNull, valueCount, getValue and getDataType,
 * after asking it to compact; both compact methods are no-ops here.
 */
package inform.agent.scripts.expr;

import inform.agent.db.types.DataType;
import inform.agent.expr.Term;

public abstract class SSTableArgument extends SSTableEvaluator {
  public SSTableArgument(Term term) {
    super(term);
  }

  @Override
  public boolean execute() {
    if (isIgnored()) {
      return true;
    }

    throw new IllegalStateException();
  }

  // reduce arguments count
  public void compactNulls() {
  }

  // reduce arguments count leaving single min or max value
  public void compactNonNulls(boolean findMin, boolean ignoreCase) {
  }

  // IMPLEMENTATION
  abstract boolean isNull() throws Exception;
  abstract int valueCount();
  abstract Object getValue() throws Exception;
  abstract DataType getDataType();
}
