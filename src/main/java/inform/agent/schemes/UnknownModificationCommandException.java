/*
 * Signals a modification command tag with no known handling; the message includes the tag number,
 * and getUnknownTag returns it to callers.
 */
package inform.agent.schemes;

import inform.adt.InformException;

class UnknownModificationCommandException extends InformException {
    private int unknownTag;

    public UnknownModificationCommandException(int commandTag) {
        super(
                String.format("Неизвестная команда модификации объекта схемы: %d", commandTag)
        );
        this.unknownTag = commandTag;
    }

    public int getUnknownTag() {
        return unknownTag;
    }
}
