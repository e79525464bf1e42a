/*
 * Renders unary plus or minus over a single operand. An ignored operator or operand makes it emit
 * nothing and skip loading.
 */
package inform.agent.db.expr;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.utils.DirectoriesCollection;
import inform.agent.expr.Expression;
import inform.agent.expr.OperationTerm;

import java.io.IOException;

public class DVUnaryOpEvaluator extends DVEvaluator {

  public DVUnaryOpEvaluator(OperationTerm term, DVEvaluator operand) {
    super(term);
    this.operand = operand;
  }

  @Override
  public void afterLoad(DirectoriesCollection collection) throws IOException {
    if(isIgnored()) return;
    operand.afterLoad(collection);
  }

  @Override
  public void generate(StringBuilder sb, DatabaseCaps caps) throws Exception {
    if(isIgnored()) return;
    // Minus records where the operand text starts, and if that text begins with another minus it
    // inserts a space. For example, operand -5 gives "- -5" rather than "--", which SQL reads as a
    // line comment.
    if(term.getToken() == Expression.Token.sub) {
      sb.append('-');
      int pos = sb.length();
      operand.generate(sb, caps);
      if(pos < sb.length() && sb.charAt(pos) == '-') sb.insert(pos, ' ');
      return;
    }
    // Unary plus emits the operand unchanged.
    operand.generate(sb, caps);
  }

  @Override
  public boolean isStringType() throws Exception {
    return operand.isStringType();
  }

  @Override
  public boolean isIgnored() {
    return term.isIgnored() || operand.isIgnored();
  }

  private final DVEvaluator operand;

}
