package inform.adt.taggedio;

import inform.adt.InformException;

/**
 * Ошибки чтения тэгов
 */
public class TaggedReaderException extends InformException
{
    /**
     * Конструктор с сообщением ошибки.
     *
     * @param msg текст ошибки
     */
    public TaggedReaderException(String msg)
    {
        // The message is passed to InformException unchanged.
        super(msg);
    }
}
