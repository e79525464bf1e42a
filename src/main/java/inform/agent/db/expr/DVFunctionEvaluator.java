/*
 * Holds a function term and the evaluators of its arguments, collected in call order through
 * addArgument. afterLoad forwards to each argument in that order, and the function is never
 * treated as string-typed.
 */
package inform.agent.db.expr;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.utils.DirectoriesCollection;
import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.FunctionTerm;

import java.io.IOException;
import java.util.ArrayList;

public class DVFunctionEvaluator extends DVEvaluator {
  public DVFunctionEvaluator(FunctionTerm function) {
    super(function);
    this.function = function;
  }

  /**
   * Arguments must be DVEvaluator instances, and any other evaluator fails the cast.
   */
  @Override
  public void addArgument(AbstractEvaluator evaluator) {
    arguments.add((DVEvaluator) evaluator);
  }

  @Override
  public void afterLoad(DirectoriesCollection collection) throws IOException {
    for(DVEvaluator arg : arguments) {
      arg.afterLoad(collection);
    }
  }

  @Override
  public void generate(StringBuilder sb, DatabaseCaps caps) throws Exception {
    throw new IllegalStateException();
  }

  @Override
  public boolean isStringType() throws Exception {
    return false;
  }

  @Override
  public boolean isIgnored() {
    return false;
  }

  protected final FunctionTerm function;
  protected final ArrayList<DVEvaluator> arguments = new ArrayList<>();
}
