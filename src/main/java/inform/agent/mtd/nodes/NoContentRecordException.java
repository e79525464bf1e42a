package inform.agent.mtd.nodes;

import inform.adt.InformException;

/**
 * The node's row with its content is missing from the metabase.
 */
public class NoContentRecordException extends InformException {
    public NoContentRecordException(String message) {
        super(message);
    }
}
