/*
 * Wraps the evaluator of a parenthesised sub-expression and forwards execute, isStringType and
 * afterLoad to it. It counts as ignored when either its own term or the inner evaluator is
 * ignored.
 */
package inform.agent.scripts.expr;

import inform.agent.expr.Term;
import inform.agent.scripts.ServerSideTable;

public class SSTableBrace extends SSTableEvaluator {
  private final SSTableEvaluator evaluator;

  public SSTableBrace(Term term, SSTableEvaluator evaluator) {
    super(term);
    this.evaluator = evaluator;
  }

  @Override
  public boolean execute() throws Exception {
    return evaluator.execute();
  }

  @Override
  public boolean isStringType() throws Exception {
    return evaluator.isStringType();
  }

  @Override
  public boolean isIgnored() {
    return term.isIgnored() || evaluator.isIgnored();
  }

  @Override
  public void afterLoad(ServerSideTable ssTable) {
    if (evaluator != null) {
      evaluator.afterLoad(ssTable);
    }
  }
}
