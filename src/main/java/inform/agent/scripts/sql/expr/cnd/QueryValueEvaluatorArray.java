/*
 * Lets a condition operand be split into, counted as, or reduced to the first of its individual
 * value evaluators, with or without nulls.
 */
package inform.agent.scripts.sql.expr.cnd;

import java.util.ArrayList;

public interface QueryValueEvaluatorArray
{
    void getArray(ArrayList<QueryValueEvaluator> values, boolean withNull);
    int getArraySize(boolean withNull);
    QueryValueEvaluator arrayTopEvaluator(boolean withNull);
}
