/*
 * Runs the left evaluator unless it is ignored, and otherwise the right one. The node is ignored
 * only when its term or both sides are ignored, so the closing assert is never reached.
 */
package inform.agent.scripts.expr;

import inform.agent.expr.OperationTerm;

public class SSTableNOPEvaluator extends SSTableOperation {
  public SSTableNOPEvaluator(OperationTerm term, SSTableEvaluator left, SSTableEvaluator right) {
    super(term, left, right);
  }

  @Override
  public boolean execute() throws Exception {
    if (isIgnored()) {
      return true;
    }

    if (!left.isIgnored()) {
      return left.execute();
    }

    if (!right.isIgnored()) {
      return right.execute();
    }

    assert false;
    return true;
  }

  @Override
  public boolean isIgnored() {
    return term.isIgnored() || left.isIgnored() && right.isIgnored();
  }
}
