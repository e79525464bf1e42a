/*
 * Builds the SQL-rendering evaluator tree for an expression evaluated against a table. The table
 * comes from the first location of the given field path, so the path must not be empty, and that
 * same path is handed to every field evaluator. Constants are built once from the user id.
 */
package inform.agent.db.expr;

import inform.agent.db.TableDescriptor;
import inform.agent.db.utils.FieldLocation;
import inform.agent.expr.ConstantTerm;
import inform.agent.expr.Expression;
import inform.agent.expr.FieldTerm;
import inform.agent.expr.FunctionTerm;
import inform.agent.expr.OperationTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;

import java.util.ArrayList;

public class DVExpression extends Expression<DVEvaluator> {

  public DVExpression(ArrayList<FieldLocation> path, double userId) {
    super(null);
    this.table = TableDescriptor.get(path.get(0).tableId);
    this.path = path;
    constants = new Constants(userId);
  }

  @Override
  public Constants getConstants() {
    return constants;
  }

  @Override
  public ParametersList getParameters() {
    throw new IllegalStateException();
  }

  @Override
  public DVEvaluator createIgnored() {
    return new DVIgnoreEvaluator();
  }

  @Override
  public DVEvaluator createNOP(DVEvaluator left, DVEvaluator right) {
    throw new IllegalStateException();
  }

  /**
   * Leaf tokens are field references, global constants, literal values and the roundTo function.
   * Global constants and literals both become a DVValueEvaluator, through different constructors.
   * Any other token throws IllegalStateException.
   */
  @Override
  public DVEvaluator createEvaluator(Term term) {
    switch(term.getToken()) {
      case field: return new DVFieldEvaliator((FieldTerm)term, table, path);
      case globalConst: return new DVValueEvaluator((ConstantTerm)term);
      case value: return new DVValueEvaluator((ValueTerm)term);
      case functionRoundTo: return new DVFunctionEvaluator((FunctionTerm)term);
      default: throw new IllegalStateException();
    }
  }

  /**
   * Only unary plus and minus are accepted.
   */
  @Override
  public DVEvaluator createEvaluator(Term term, DVEvaluator arg) {
    switch(term.getToken()) {
      case sub:
      case add: return new DVUnaryOpEvaluator((OperationTerm)term, arg);
      default: throw new IllegalStateException();
    }
  }

  /**
   * The five arithmetic operators share one binary evaluator, and any other operator throws.
   */
  @Override
  public DVEvaluator createEvaluator(Term term, DVEvaluator left, DVEvaluator right) {
    switch(term.getToken()) {
      case sub:
      case add:
      case mul:
      case div:
      case mod: return new DVBinaryOpEvalutor((OperationTerm)term, left, right);
      default: throw new IllegalStateException();
    }
  }

  private final TableDescriptor table;
  private final ArrayList<FieldLocation> path;
  private Constants constants;
}
