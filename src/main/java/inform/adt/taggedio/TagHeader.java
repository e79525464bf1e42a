/*
 * Decoded tag header: tag id, payload length and header length in bytes.
 */
package inform.adt.taggedio;

public class TagHeader {
    public int tag;
    public int dataSize;
    public int headerSize;
}
