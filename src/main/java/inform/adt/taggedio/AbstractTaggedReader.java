/*
 * Read-side contract for tagged data. Each implementation exposes the current tag's id and size,
 * checks them against expected values, and decodes the payload as a boolean, number, string, raw
 * bytes or nested stream. TagReader implements it over one in-memory tag.
 */
package inform.adt.taggedio;

import java.io.IOException;
import java.io.InputStream;

public interface AbstractTaggedReader {

    public int getCurrentTag();

    public int getCurrentTagSize();

    public void checkCurrentTag(int tag) throws Exception;

    public void checkCurrentTag(int tag, int tagSize) throws Exception;

    public void getSignature() throws IOException, TaggedReaderException;

    public void getRaw(byte[] data, int size) throws Exception;

    public boolean getBoolean() throws Exception;

    public boolean getBooleanDef(boolean def) throws Exception;

    public byte getByte() throws Exception;

    public int getInt() throws Exception;

    public long getUnsignedInt() throws Exception;

    public double getDouble() throws Exception;

    public String getAnsi() throws Exception;

    public String getString() throws Exception;

    public String getUnicode() throws Exception;

    public byte[] getRaw() throws Exception;

    public InputStream getStream() throws Exception;

    public TaggedReader getStreamReader() throws Exception;

    /**
     * Copies the current tag unchanged to the writer.
     */
    public void transferTag(TaggedWriter writer) throws Exception;
}
