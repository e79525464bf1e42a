/*
 * Adjusts how filter conditions become SQL evaluators on top of the base Condition compiler.
 * compileCompare takes a ConditionBlockTerm whole, as one prepared evaluator. createEvaluator
 * rewrites two kinds of binary term before falling back to the base class. A fastFilter against an
 * array becomes a chain of LIKE comparisons. A notLike or notEqual without a null operand is
 * widened so that rows where the left side is NULL also match.
 */
package inform.agent.scripts.sql.expr;

import inform.agent.expr.ConditionBlockTerm;
import inform.agent.expr.Expression;
import inform.agent.expr.OperationTerm;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.BraceEvaluator;
import inform.agent.scripts.sql.expr.cnd.CompareOperation;
import inform.agent.scripts.sql.expr.cnd.LogicalOperation;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryNullEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryValueEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryValueEvaluatorArray;

import java.util.ArrayList;

public class FilterCondition extends Condition {

	public FilterCondition(Query query, boolean rootExpr) {
		super(query, rootExpr);
	}

	@Override
	protected QueryEvaluator compileCompare(Expression.Parser parser) {
		// A ConditionBlockTerm is consumed here and its own evaluator returned, so the base parser
		// never sees it; any other term goes through the normal comparison parsing.
		if (parser.current instanceof ConditionBlockTerm) {
			ConditionBlockTerm block = (ConditionBlockTerm) parser.current;
			parser.next();
			return (QueryEvaluator) block.createEvaluator();
		}
		return super.compileCompare(parser);
	}

	@Override
	public QueryEvaluator createEvaluator(Term term, QueryEvaluator left, QueryEvaluator right) {
		QueryEvaluator evaluator;
		switch (term.getToken()) {
		case fastFilter:
			if (right instanceof QueryValueEvaluatorArray) {
				evaluator = null;
				ArrayList<QueryValueEvaluator> values = new ArrayList<QueryValueEvaluator>();
				((QueryValueEvaluatorArray) right).getArray(values, true);
				OperationTerm andTerm = new OperationTerm(10, this);
				OperationTerm likeTerm = new OperationTerm(14, this);
				// Every generated LIKE shares this one term object and its range id; only the
				// right-hand value differs between them.
				likeTerm.setRangeId(5);
				// Each value becomes a LIKE condition, all joined with AND
				for (QueryEvaluator value : values) {
					CompareOperation like = new CompareOperation(likeTerm, left, value);
					if (evaluator == null) {
						evaluator = like;
					} else {
						// Left-nested chain: with values a, b, c the result is ((like a AND like
						// b) AND like c).
						evaluator = new LogicalOperation(andTerm, evaluator, like);
					}
				}
				if (evaluator != null) { return evaluator; }
			}
			break;
		case notLike:
		case notEqual:
			// When the right side already contains a null, the extra null branch is not added and
			// the base class handles the term.
			if (right.hasNull()) { break; }
			// Обработка NULL для аналогичных CompareOperation
			CompareOperation compareOperation = new CompareOperation((OperationTerm) term, left, right);
			OperationTerm nullTerm = new OperationTerm(9, this);
			CompareOperation isNullOperation = new CompareOperation(nullTerm, left, QueryNullEvaluator.Null);
			OperationTerm orTerm = new OperationTerm(11, this);
			LogicalOperation orOp = new LogicalOperation(orTerm, compareOperation, isNullOperation);
			// The braces keep this OR grouped when the result is later joined into an enclosing
			// AND.
			return new BraceEvaluator(new OperationTerm(this), orOp);
		}
		return super.createEvaluator(term, left, right);
	}
}
