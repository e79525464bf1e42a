/*
 * Error raised by deletion processing, with a message and optionally an underlying cause.
 */
package inform.agent.db.commit;

import inform.adt.InformException;

@SuppressWarnings("serial")
public class DeleteEngineException extends InformException
{
    
    public DeleteEngineException (String message)
    {
        super(message);
    }

    public DeleteEngineException (String message, Throwable cause)
    {
        super(message, cause);
    }

}
