/*
 * Shared base for the function evaluators that take exactly one argument. addArgument casts each
 * argument to QueryEvaluator and throws once more than one has been added. isIgnored reports the
 * function as ignored when its own term or that single argument is ignored, and subclasses then
 * write nothing.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

/**
 * Base class for SQL functions having one argument.
 */
abstract class OneArgFunctionEvaluator extends QueryFunctionEvaluator
{
    OneArgFunctionEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void addArgument(AbstractEvaluator thatExpr)
    {
        QueryEvaluator arg = (QueryEvaluator)thatExpr;

        super.addArgument(arg);
        if (arguments.size() != 1)
            throw new IllegalMonitorStateException();
    }

    @Override
    public boolean isIgnored()
    {
        if (term.isIgnored()) return true;

        // Calling this before any argument has been added throws instead of returning an answer.
        if (arguments.size() != 1) throw new IllegalMonitorStateException();

        return arguments.get(0).isIgnored();
    }
}
