/*
 * Error meaning that data cannot be saved; the caller's text is attached as a detail.
 */
package inform.agent.db.commit;

import inform.adt.InformException;

@SuppressWarnings("serial")
public class CommitException extends InformException
{

    public static final String MESSAGE = "Сохранение данных невозможно";

    // ==========================================================================

    public CommitException(String message)
    {
        // Every instance has the same headline MESSAGE; the specific reason goes only into the
        // detail.
        super(MESSAGE);
        this.detail(message);
    }

    public CommitException(StringBuilder message)
    {
        this(message.toString());
    }

    // ==========================================================================

}
