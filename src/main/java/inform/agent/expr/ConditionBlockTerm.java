/*
 * Groups the operands and operation terms of one comparison and turns them into an evaluator tree
 * through the owning expression. operationId chooses between a three-item comparison and a
 * five-item range, and the range id is pushed into each OperationTerm both as it is added and
 * again when evaluators are built.
 */
package inform.agent.expr;

import inform.agent.scripts.sql.expr.QueryFieldTerm;

import java.util.ArrayList;

public class ConditionBlockTerm extends Term {

    public ConditionBlockTerm(int id, Expression expr) {
        super(expr);
        this.id = id;
    }

    public Expression.Token getToken() {
        return Expression.Token.conditionBlock;
    }

    public Expression.Priority getPriority() {
        return Expression.Priority.COMPARE;
    }

    /**
     * Forwards the post-load step to each stored term in insertion order.
     */
    public void afterLoad() {
        for (Term t : items) {
            t.afterLoad();
        }
    }

    public Term createClone(Expression expression) {
        return null;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public int getOperationRangeId() {
        return operationRangeId;
    }

    public void setOperationRangeId(int operationRangeId) {
        this.operationRangeId = operationRangeId;
    }

    /**
     * The range id is read at add time, so a later setOperationRangeId does not reach terms
     * already added until createEvaluator runs.
     */
    public void addTerm(Term term) {
        if (term instanceof OperationTerm)
            ((OperationTerm) term).setRangeId(operationRangeId);
        items.add(term);
    }

    public AbstractEvaluator createEvaluator() {
        AbstractEvaluator evaluator;
        // Cases 18 and 19 expect five items and the default expects three; fewer items make
        // ArrayList.get throw IndexOutOfBoundsException.
        switch (operationId) {
            case 18:
            case 19:
                // диапазон: items = [нижняя граница, операция, поле, операция, верхняя граница]
                AbstractEvaluator lowerBound = expression.createEvaluator(items.get(0));
                AbstractEvaluator upperBound = expression.createEvaluator(items.get(4));
                AbstractEvaluator rangeField = expression.createEvaluator(items.get(2));

                OperationTerm lowerOperation = (OperationTerm) items.get(1);
                OperationTerm upperOperation = (OperationTerm) items.get(3);

                lowerOperation.setRangeId(operationRangeId);
                upperOperation.setRangeId(operationRangeId);

                AbstractEvaluator leftEvaluator = expression.createEvaluator(items.get(1), lowerBound, rangeField);
                // A fresh evaluator for the field is built so the left and right comparisons do
                // not share one instance; with items [a, op1, x, op2, b] the pair becomes op1(a,
                // x) and op2(x, b).
                rangeField = expression.createEvaluator(items.get(2));
                AbstractEvaluator rightEvaluator = expression.createEvaluator(items.get(3), rangeField, upperBound);

                // The combining terms are created once per block, on the first range evaluation,
                // and reused afterwards.
                if (andOperation == null) {
                    andOperation = new OperationTerm(10, expression);
                    braceOperation = new SymbolTerm(expression, 0);
                }

                evaluator = expression.createEvaluator(
                        andOperation,
                        leftEvaluator,
                        rightEvaluator);
                // The combined pair is wrapped once more by the term in braceOperation, which
                // becomes the outer node of the returned tree.
                evaluator = expression.createEvaluator(braceOperation, evaluator);
                break;
            default:
                AbstractEvaluator field = expression.createEvaluator(items.get(0));
                AbstractEvaluator condition = expression.createEvaluator(items.get(2));
                OperationTerm operationTerm = (OperationTerm) items.get(1);
                // Zero is treated as no range id, so the operation term keeps its own id.
                if (operationRangeId != 0)
                    operationTerm.setRangeId(operationRangeId);
                evaluator = expression.createEvaluator(operationTerm, field, condition);
        }

        return evaluator;
    }

    public void replaceDatasourceID(int id) {
        for (Term t : items)
            if (t instanceof QueryFieldTerm)
                ((QueryFieldTerm) t).replaceDatasourceID(id);
    }

    private final ArrayList<Term> items = new ArrayList<Term>(3);
    private OperationTerm andOperation = null;
    private SymbolTerm braceOperation = null;
    private int operationId;
    private int operationRangeId;
}
