/*
 * Represents an ignored term. It reports itself as ignored, so the unary and binary evaluators
 * skip both loading and SQL generation, and it emits nothing itself.
 */
package inform.agent.db.expr;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.utils.DirectoriesCollection;

public class DVIgnoreEvaluator extends DVEvaluator {
  public DVIgnoreEvaluator() {
    super(null);
  }

  @Override
  public boolean isStringType() throws Exception {
    return false;
  }

  @Override
  public boolean isIgnored() {
    return true;
  }

  @Override
  public void afterLoad(DirectoriesCollection collection) {
  }

  @Override
  public void generate(StringBuilder sb, DatabaseCaps caps) throws Exception {
  }
}
