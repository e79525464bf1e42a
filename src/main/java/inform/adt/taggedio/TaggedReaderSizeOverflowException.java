package inform.adt.taggedio;

/**
 * A tag header declares a size that is negative or larger than the data that holds it.
 */
public class TaggedReaderSizeOverflowException extends TaggedReaderException
{
    public TaggedReaderSizeOverflowException(int tag, int size)
    {
        // The two-argument form reports a negative size, the three-argument form a size above the
        // maxSize bytes left.
        super("tag " + tag + " has a negative size " + size);
    }

    public TaggedReaderSizeOverflowException(int tag, int size, int maxSize)
    {
        super("tag " + tag + " has size " + size + " above the " + maxSize + " bytes left");
    }
}
