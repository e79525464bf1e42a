package inform.agent.expr;

import inform.adt.InformException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

/**
 * Экземпляры дочерних классов предназначены для создания исполняемых операций
 * в дереве выражений (разбираемого парсером выражения).
 *
 */
public abstract class AbstractEvaluator {
    /**
     * Term this evaluator was created from.
     */
    protected final Term term;

    public AbstractEvaluator(Term term) {
        this.term = term;
    }

    /**
     * В процессе выполнения под string имеется в виду и тип String, и тип BLOB
     */
    public abstract boolean isStringType()
            throws Exception;

    public abstract boolean isIgnored();

    /**
     * Добавить аргумент для общих функций
     */
    public void addArgument(AbstractEvaluator argument) {
        // Only evaluators of functions with a variable argument list accept arguments; any other
        // subclass rejects the call.
        throw new IllegalStateException();
    }

    protected static boolean isStringable(DataType type) {
        switch (type) {
            case STRING:
            case UNICODE:
            case BLOB:
                return true;
        }

        return false;
    }

    // to avoid exceptional propagation in calculations
    protected static double toNumberSilent(Object value) {
        double d;
        try {
            d = ValueCaster.toDouble(value);
        } catch (InformException ex) {
            d = 0;
        }
        return d;
    }
}
