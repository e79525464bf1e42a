/*
 * Base for evaluators that render an expression term as SQL: afterLoad resolves what the term
 * needs through a DirectoriesCollection, and generate then appends its SQL text.
 */
package inform.agent.db.expr;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.utils.DirectoriesCollection;
import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.Term;

import java.io.IOException;

public abstract class DVEvaluator extends AbstractEvaluator {
  public DVEvaluator(Term term) {
    super(term);
  }

  public abstract void afterLoad(DirectoriesCollection collection) throws IOException;

  public abstract void generate(StringBuilder sb, DatabaseCaps caps) throws Exception;
}
