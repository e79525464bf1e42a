package inform.agent.db.expr;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.utils.DirectoriesCollection;
import inform.agent.expr.OperationTerm;

import java.io.IOException;

/**
 * Renders a binary arithmetic term as parenthesised infix SQL, so the grouping follows the
 * order the terms were built in.
 */
public class DVBinaryOpEvalutor extends DVEvaluator {

  public DVBinaryOpEvalutor(OperationTerm term, DVEvaluator left, DVEvaluator right) {
    super(term);
    this.left = left;
    this.right = right;
  }

  @Override
  public void generate(StringBuilder sql, DatabaseCaps caps) throws Exception {
    // If either side or the term itself is ignored, the whole operation renders nothing.
    if(isIgnored()) return;
    sql.append('(');
    left.generate(sql, caps);
    switch(term.getToken()) {
      // When either operand is a string, add becomes the database's concatenation operator;
      // otherwise it is numeric plus.
      case add: if(isStringType()) sql.append(caps.concatOperator); else sql.append('+'); break;
      // The space keeps a negated right operand from forming a "--" line comment.
      case sub: sql.append("- "); break;
      case mul: sql.append('*'); break;
      case div: sql.append('/'); break;
      case mod: sql.append('%'); break;
      default: throw new IllegalStateException();
    }
    right.generate(sql, caps);
    sql.append(')');
  }

  @Override
  public boolean isStringType() throws Exception {
    return left.isStringType() || right.isStringType();
  }

  @Override
  public boolean isIgnored() {
    return term.isIgnored() || left.isIgnored() || right.isIgnored();
  }

  @Override
  public void afterLoad(DirectoriesCollection collection) throws IOException {
    if(isIgnored()) return;
    left.afterLoad(collection);
    right.afterLoad(collection);
  }

  private final DVEvaluator left;
  private final DVEvaluator right;
}
