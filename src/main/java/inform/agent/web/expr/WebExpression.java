/*
 * Builds and runs web-side evaluator trees for a parsed expression held in the base class's term
 * list `expr`. The base `compile()` calls the three `createEvaluator` overloads to turn terms into
 * nodes: leaves and functions take no operands, negation and brackets take one, and operators take
 * two. `evaluate()` compiles afresh on each call and runs the root node. The task supplies
 * constants, parameters and the task given to field terms. `setupDatamodel` and `select` walk only
 * the field terms, registering their datasets and moving each dataset onto a row.
 */
package inform.agent.web.expr;

import inform.agent.expr.ConstantTerm;
import inform.agent.expr.Expression;
import inform.agent.expr.ParameterTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.expr.eval.WebBraceEvaluator;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.expr.eval.WebFieldEvaluator;
import inform.agent.web.expr.eval.WebIgnoredEvaluator;
import inform.agent.web.expr.eval.WebValueEvaluator;
import inform.agent.web.expr.eval.func.WebAbsEvaluator;
import inform.agent.web.expr.eval.func.WebCaseEvaluator;
import inform.agent.web.expr.eval.func.WebMaxEvaluator;
import inform.agent.web.expr.eval.func.WebMinEvaluator;
import inform.agent.web.expr.eval.func.WebRoundToEvaluator;
import inform.agent.web.expr.eval.func.WebTrimEvaluator;
import inform.agent.web.expr.eval.func.WebWhenEvaluator;
import inform.agent.web.expr.eval.op.WebAddEvaluator;
import inform.agent.web.expr.eval.op.WebCompareEvaluator;
import inform.agent.web.expr.eval.op.WebDivEvaluator;
import inform.agent.web.expr.eval.op.WebLogicalEvaluator;
import inform.agent.web.expr.eval.op.WebModEvaluator;
import inform.agent.web.expr.eval.op.WebMulEvaluator;
import inform.agent.web.expr.eval.op.WebNegEvaluator;
import inform.agent.web.expr.eval.op.WebSubEvaluator;
import inform.agent.web.utils.TypedValue;

import org.mozilla.javascript.Scriptable;

public class WebExpression extends Expression<WebEvaluator> {
	public WebExpression(Scriptable scope, Task task) {
		super(scope);
		this.task = task;
	}

	public Task getTask() {
		return task;
	}

	/**
	 * The new expression gets the given scope and task, and each term is cloned against it in the
	 * same order. A cloned field term takes its task from the new expression but keeps the same
	 * dataset and field.
	 */
	public WebExpression createClone(Scriptable scope, Task task) {
		WebExpression expression = new WebExpression(scope, task);
		for (Term term : expr) {
			Term t = term.createClone(expression);
			expression.expr.add(t);
		}
		return expression;
	}

	public Constants getConstants() {
		return task.getConstants();
	}

	public ParametersList getParameters() {
		return task.getParameters();
	}

	/**
	 * The node has a null term, and its `evaluate` throws, so callers must test `isIgnored` first.
	 */
	public WebEvaluator createIgnored() {
		return new WebIgnoredEvaluator(null);
	}

	/**
	 * Joining two evaluators with no operator is not supported here, so this always throws.
	 */
	public WebEvaluator createNOP(WebEvaluator left, WebEvaluator right) {
		throw new IllegalStateException();
	}

	/**
	 * Covers leaves (field, global constant, parameter, literal) and functions; a function node
	 * starts with no arguments, which are added later through `addArgument`. Any other token
	 * throws `IllegalStateException`.
	 */
	public WebEvaluator createEvaluator(Term term) {
		switch(term.getToken()) {
		case field :
			return new WebFieldEvaluator((WebFieldTerm) term);
		case globalConst:
			return new WebValueEvaluator((ConstantTerm) term);
		case param:
			return new WebValueEvaluator((ParameterTerm) term);
		case value:
			return new WebValueEvaluator((ValueTerm) term);

		case functionRoundTo :
			return new WebRoundToEvaluator(term);
		case functionAbs :
			return new WebAbsEvaluator(term);
		case functionMin :
			return new WebMinEvaluator(term);
		case functionMax :
			return new WebMaxEvaluator(term);
		case functionTrim :
			return new WebTrimEvaluator(term);
		case functionCase :
			return new WebCaseEvaluator(term);
		case functionWhen :
			return new WebWhenEvaluator(term);

		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * A dataset field argument becomes a new field term inserted just before `term`; for example,
	 * `[a, t]` becomes `[a, field, t]`. If `term` is not in `expr`, `indexOf` gives -1 and `add`
	 * throws `IndexOutOfBoundsException`. The field's rowset accessor must be a `Dataset`, or the
	 * cast fails.
	 */
	protected Term createObjectArg(Term term, Object arg) throws Exception {
		if (arg instanceof DatasourceField) {
			DatasourceField field = (DatasourceField) arg;
			WebFieldTerm fieldTerm = new WebFieldTerm(task, this);
			fieldTerm.setField((Dataset) field.getRowsetAccessor(), field);
			int index = expr.indexOf(term);
			expr.add(index, fieldTerm);
			return fieldTerm;
		} else
			return super.createObjectArg(term, arg);
	}

	/**
	 * Id 1 yields a field term bound to this task; every other id goes to the base class.
	 */
	protected Term createTerm(int id) {
		switch(id) {
		case 1: // DatasetField
			return new WebFieldTerm(task, this);
		default:
			return super.createTerm(id);
		}
	}

	/**
	 * With one operand, `sub` means negation, unlike the two-operand overload, where `sub` is
	 * subtraction.
	 */
	public WebEvaluator createEvaluator(Term term, WebEvaluator arg) {
		switch(term.getToken()) {
		case sub:
			return new WebNegEvaluator(term, arg);
		case openBrace:
			return new WebBraceEvaluator(term, arg);
		default : 
			throw new IllegalStateException();
		}
	}

	/**
	 * All eight comparison tokens share one evaluator, which receives the term and so can tell
	 * them apart; `or` and `and` share the logical one.
	 */
	public WebEvaluator createEvaluator(Term term, WebEvaluator left, WebEvaluator right) {
		switch(term.getToken()) {
		case sub:
			return new WebSubEvaluator(term, left, right);
		case add:
			return new WebAddEvaluator(term, left, right);
		case mul:
			return new WebMulEvaluator(term, left, right);
		case div:
			return new WebDivEvaluator(term, left, right);
		case mod:
			return new WebModEvaluator(term, left, right);

		case equal:
		case notEqual:
		case less:
		case lessEqual: 
		case greater:
		case greaterEqual:
		case like:
		case notLike:
			return new WebCompareEvaluator(term, left, right);

		case or:
		case and:
			return new WebLogicalEvaluator(term, left, right);

		default : 
			throw new IllegalStateException();
		}
	}

	/**
	 * Returns null when `compile` yields no evaluator; because it compiles again each time,
	 * parameter and constant values are read anew on every call.
	 */
	public TypedValue evaluate() throws Exception {
		WebEvaluator evaluator = compile();
		if (evaluator == null)
			return null;
		else
			return evaluator.evaluate();
	}

	/**
	 * Field terms whose dataset did not resolve are skipped, so they add nothing to the datamodel.
	 */
	public void setupDatamodel(Datamodel datamodel) {
		for (Term term : expr) {
			if (term instanceof WebFieldTerm) {
				((WebFieldTerm)term).setupDatamodel(datamodel);
			}
		}
	}

	/**
	 * Each field's dataset runs its query only if it is not yet selected, and then needs a current
	 * row or a successful `next()`; the boolean each term returns is discarded.
	 */
	public void select() throws Exception {
		for (Term term : expr) {
			if (term instanceof WebFieldTerm) {
				((WebFieldTerm)term).select();
			}
		}
	}

	private final Task task;
}
