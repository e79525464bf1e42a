/*
 * Builds a binary description of a search filter in memory. Each add or set call writes one tagged
 * entry through out into the data buffer, so the order of calls is the order a reader sees.
 * Expressions carry a brace count, a condition code and a union operator, and operands follow as
 * fields, parameters or literal values. storeAs then embeds the whole buffer as one raw value
 * under the caller's tag in another writer.
 */
package inform.agent.db;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class SearchFilterExpressionBuilder {

    /**
     * Condition codes, passed as the condition argument of addExpression.
     */
    public static final int cndNone = 0;
    public static final int cndEqual = 1;
    public static final int cndNotEqual = 2;
    public static final int cndMore = 3;
    public static final int cndMoreOrEqual = 4;
    public static final int cndLess = 5;
    public static final int cndLessOrEqual = 6;
    public static final int cndLike = 7;
    public static final int cndNotLike = 8;
    public static final int cndLikeEx = 9;
    public static final int cndNotLikeEx = 10;
    public static final int cndExpression = 11;
    public static final int cndIn = 12;
    public static final int cndNotIn = 13;

    /**
     * Union operator codes, passed as the unionOperator argument of addExpression.
     */
    public static final int uoNone = 0;
    public static final int uoAND = 1;
    public static final int uoOR = 2;

    /**
     * Collects every entry written through out; storeAs copies it into another writer.
     */
    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private TaggedWriter out = new TaggedWriter(data);

    public void addExpression(int braceCount, int condition, int unionOperator)
        throws IOException
    {
        // The record is three little-endian 32-bit ints, 12 bytes in all, written raw under tag 1.
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(rec);
        stream.writeInt(braceCount);
        stream.writeInt(condition);
        stream.writeInt(unionOperator);
        stream.flush();
        out.putRaw(1, rec);
    }

    public void setExpresionModificator(int modificator)
            throws IOException
    {
        out.putInt32(12, modificator);
    }

    public void setOperandProc(int proc)
            throws IOException
    {
        out.putInt32(13, proc);
    }

    public void addFieldOperand(int entryId, int fieldId, boolean isPrior)
        throws IOException
   {
        // The record is two little-endian ints, 8 bytes; isPrior picks tag 10 instead of tag 2.
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(rec);
        stream.writeInt(entryId);
        stream.writeInt(fieldId);
        stream.flush();
        if (isPrior)
            out.putRaw(10, rec);
        else
            out.putRaw(2, rec);
    }

    public void addParamId(int val)
        throws IOException
    {
         out.putInt32(8, val);
    }

    public void addInt(int val)
        throws IOException
    {
         out.putInt32(3, val);
    }

    public void addDouble(double val)
        throws IOException
    {
        out.putDouble(4, val);
    }

    public void addRecordId(double val)
        throws IOException
    {
        out.putDouble(9, val);
    }

    public void addDateTime(double val)
        throws IOException
    {
        out.putDouble(6, val);
    }

    public void addString(String val)
        throws IOException
    {
        out.putAnsi(5, val);
    }

    public void addNull()
        throws IOException
    {
        out.putEmpty(7);
    }

    public void storeAs(int tag, TaggedWriter writer) throws IOException {
        // Flushing first moves anything out still holds into data before data is copied.
        out.flush();
        writer.putRaw(tag, data);
    }
}
