/*
 * Serializes values as tagged records onto an output stream held in a LittleEndianDataOutputStream
 * field. Each put method writes a header through writeTagHeader with the tag and the payload byte
 * count, then writes the payload. Numbers and dates have fixed sizes, arrays and strings carry
 * their length, and putString chooses between Cp1251 and prefixed UTF-8 bytes. putAnsiIf can skip
 * a record entirely. reset swaps the wrapped stream, so later calls go to the new target.
 */
package inform.adt.taggedio;

import inform.adt.DateTime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

public class TaggedWriter
{
    //########################################################################
    //# C O N S T A N T S
    //########################################################################
    protected static final byte MAJOR_VERSION = 1;
    protected static final byte MINOR_VERSION = 0;
    /**
     * 255 - 0xf is 240, the largest payload a short header carries; a size of 241 switches
     * writeTagHeader to the long form.
     */
    public static final int MAX_SHORT_TAG_SIZE = 255-0xf;
    public static final int MIN_TAG_SIZE = 2;
    public static final int MIN_LONG_TAG_SIZE = 246;
    /**
     * Header byte counts of the two forms writeTagHeader emits: tag plus size byte, or marker, tag
     * and four-byte size.
     */
    public static final int SHORT_HEADER_SIZE = 2;
    public static final int LONG_HEADER_SIZE = 6;
    
    /**
     * Cp1251 is the text encoding used by putAnsi, the first attempt in putString and the
     * signature text.
     */
    public static final Charset ANSI = Charset.forName("Cp1251");
    public static final Charset UTF8 = Charset.forName("UTF8");
    public static final Charset UTF16LE = Charset.forName("UTF-16LE");

    //########################################################################
    //# D A T A
    //########################################################################
    protected LittleEndianDataOutputStream stream;

    //########################################################################
    //# C O N S T R U C T O R
    //########################################################################
    public TaggedWriter(OutputStream dataStream){
        this.stream = new LittleEndianDataOutputStream(dataStream);
    }

    //########################################################################
    //# I / O
    //########################################################################
    protected void writeTagHeader(int tag, int dataSize) throws IOException{    
        // Short form: the tag byte, then the size in one byte, which holds any value up to 240.
        if (dataSize <= MAX_SHORT_TAG_SIZE){//short size
            stream.writeByte(tag);
            stream.writeByte((byte)dataSize);
        }else{
            // Long form: a 0xFF byte comes before the tag, then the size as a four-byte int, six
            // bytes in all.
            stream.writeByte(0xFF);
            stream.writeByte(tag);            
            stream.writeInt(dataSize);            
        }
    }
    
    /**
     * Writes size bytes of data starting at offset; a zero size writes only the header.
     */
    public void putRaw(int tag, byte[] data, int offset, int size) throws IOException{
        writeTagHeader(tag, size);
        if (data != null && size != 0)
            stream.write(data, offset, size);
    }

    public void putRaw(int tag, byte[] data, int size) throws IOException{
        writeTagHeader(tag, size);
        if (data != null && size != 0)
            stream.write(data, 0, size);
    }
    
    /**
     * A null array becomes an empty record of size 0, as putEmpty writes.
     */
    public void putRaw(int tag, byte[] data) throws IOException
    {
    	if (data == null)
    		putEmpty(tag);
    	else
    		putRaw(tag, data, data.length);
    }

    /**
     * Writes data.size() bytes from the start of the array returned by internalBuffer.
     */
    public void putRaw(int tag,  ByteArrayOutputStream data) throws IOException
    {
        putRaw(tag, data.internalBuffer(), data.size());
    }

    public void putIntArray(int tag, final int[] data) throws IOException
    {
        // The payload is four bytes per element, so 3 ints give a 12-byte record.
        writeTagHeader(tag, data.length * 4);
        for(int i=0; i<data.length; i++)
        	stream.writeInt(data[i]);
    }
    
    public void putEmpty(int tag) throws IOException {
        writeTagHeader(tag, 0);
    }
    
    public void putInt08(int tag, byte val) throws IOException {
        writeTagHeader(tag, 1);
        stream.writeByte(val);
    }

    public void putInt16(int tag, short val) throws IOException {
        writeTagHeader(tag, 2);
        stream.writeShort(val);
    }

    public void putInt32(int tag, int val) throws IOException {
        writeTagHeader(tag, 4);
        stream.writeInt(val);
    }

    public void putInt64(int tag, long val) throws IOException {
        writeTagHeader(tag, 8);
        stream.writeLong(val);
    }    
    
    public void putLong(int tag, long val) throws IOException {
        writeTagHeader(tag, 8);
        stream.writeLong(val);
    }
    
    public void putDouble(int tag, double val) throws IOException
    {
        writeTagHeader(tag, 8);
        stream.writeDouble(val);
    }

    /**
     * The Date's milliseconds since the epoch go through DateTime.fromUnixTime and are stored as
     * an 8-byte double record.
     */
    public void putDate(int tag, Date v) throws IOException {
        putDouble(tag, DateTime.fromUnixTime(v.getTime())); 
   }


    public void putString(int tag, String val) throws IOException
    {
        // Encodes in Cp1251 and decodes back; if the round trip reproduces the string, no
        // character was lost and the Cp1251 bytes are written as they are.
        byte[] data = val.getBytes(ANSI);
        String revertVal = new String(data, ANSI);
        if (revertVal.equals(val))
        {
            putRaw(tag, data);
        }
        else
        {
            byte[] utf8val = val.getBytes(UTF8);
            // The size counts the two prefix bytes, so a single CJK ideograph, 3 bytes in UTF-8,
            // gives a size of 5.
            int dataSize = utf8val.length + 2;
            writeTagHeader(tag, dataSize);
            // two-byte prefix marking UTF-8 data
            stream.writeByte(7);
            stream.writeByte(11);
            stream.write(utf8val);            
        }
    }
    
    public void putBool(int tag, boolean val) throws IOException {
    	// Stored as a one-byte record holding 1 for true and 0 for false.
    	putInt08(tag, (byte)(val ? 1 : 0));
    }
    
    /**
     * Unlike putAnsiIf, a null still produces a record, an empty one.
     */
    public void putAnsiNull(int tag, String val) throws IOException {
    	if (val == null)
    		putEmpty(tag);
    	else
    		putAnsi(tag, val);
    }
    
    public void putAnsi(int tag, String val) throws IOException {
    	byte[] data = val.getBytes(ANSI);
    	putRaw(tag, data);
    }

    /**
     * Null or empty strings write no record at all, so the tag is absent from the output.
     */
    public void putAnsiIf(int tag, String val) throws IOException
    {
        if (val == null || val.isEmpty())
        	return;

        putAnsi(tag, val);
    }

    /**
     * UTF-16LE bytes, two per character in the Basic Multilingual Plane, with no byte-order mark.
     */
    public void putUnicode(int tag, String val) throws IOException {
    	byte[] data = val.getBytes(UTF16LE);
    	putRaw(tag, data);
    }
    
    public void putSignature() throws IOException{
        // Six payload bytes: the three Cp1251 bytes of "tio", a zero, MAJOR_VERSION and another
        // zero.
        writeTagHeader(201, 6);
        String tio = "tio";
        byte[] data = tio.getBytes(ANSI);
        stream.write(data);
        stream.writeByte(0);
        stream.writeByte(MAJOR_VERSION);        
        stream.writeByte(0);
    }
    
    public void flush() throws IOException{
        stream.flush();
    }
    
    public void reset(OutputStream dataStream) throws IOException{
        // Pending bytes go to the old target before the wrapper is replaced; the old stream is not
        // closed here.
        flush();
        this.stream = new LittleEndianDataOutputStream(dataStream);
    }
    
    /**
     * Does nothing in this class.
     */
    public void notifyReady() throws Exception{
        
    }
}
