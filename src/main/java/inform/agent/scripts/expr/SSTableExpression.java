/*
 * Supplies the node factories the Expression parser calls to build a table-filter evaluator tree.
 * Fields and values become leaves, and a brace wraps one child. and and or become SSTableOperation
 * nodes, and comparison tokens become SSTableCompare nodes. Constants and parameters come from the
 * table passed in. A token a factory does not handle throws IllegalStateException.
 */
package inform.agent.scripts.expr;

import inform.agent.expr.ConditionBlockTerm;
import inform.agent.expr.Expression;
import inform.agent.expr.FieldTerm;
import inform.agent.expr.OperationTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ServerSideExecutable;
import inform.agent.scripts.ServerSideTable;

import org.mozilla.javascript.Scriptable;

public class SSTableExpression extends Expression<SSTableEvaluator> {
  private final ServerSideExecutable ssTable;

  public SSTableExpression(ServerSideTable ssTable, Scriptable scope) {
    super(scope);
    this.ssTable = ssTable;
  }

  @Override
  public Constants getConstants() {
    return ssTable.getConstants();
  }

  @Override
  public ParametersList getParameters() {
    return ssTable.getParameters();
  }

  @Override
  public SSTableEvaluator createIgnored() {
    // Every ignored term shares this one SSTableIgnored instance, which holds no state.
    return ignoredEvaluator;
  }

  @Override
  public SSTableEvaluator createNOP(SSTableEvaluator left, SSTableEvaluator right) {
    // The node carries the nopOperation term, so it is ignored only when that term is ignored or
    // both children are.
    return new SSTableNOPEvaluator(nopOperation, left, right);
  }

  @Override
  public SSTableEvaluator createEvaluator(Term term) {
    switch (term.getToken()) {
      case field : return new SSTableField((FieldTerm)term);
      case value : return new SSTableValue((ValueTerm)term);
      default: throw new IllegalStateException();
    }
  }

  @Override
  public SSTableEvaluator createEvaluator(Term term, SSTableEvaluator arg) {
    switch (term.getToken()) {
      case openBrace : return new SSTableBrace(term, arg);

      default: throw new IllegalStateException();
    }
  }

  @Override
  public SSTableEvaluator createEvaluator(Term term, SSTableEvaluator left, SSTableEvaluator right) {
    switch (term.getToken()) {
      case or :
      case and :
        return new SSTableOperation((OperationTerm) term, left, right);

      case equal :
      case notEqual :

      case less :
      case lessEqual :
      case greater :
      case greaterEqual :

      case like :
      case notLike :
      case startWith :
      case notStartWith :
        return new SSTableCompare((OperationTerm) term, left, right);

      default: throw new IllegalStateException();
    }
  }

  @Override
  protected SSTableEvaluator compileCompare(Parser it) {
    // A condition block is consumed whole: the parser steps past it and uses the block's own
    // evaluator instead of parsing a comparison.
    if (it.current instanceof ConditionBlockTerm) {
      ConditionBlockTerm block = (ConditionBlockTerm) it.current;
      it.next();
      return (SSTableEvaluator) block.createEvaluator();
    }
    return super.compileCompare(it);
  }

  private final SSTableIgnored ignoredEvaluator = new SSTableIgnored();
}
