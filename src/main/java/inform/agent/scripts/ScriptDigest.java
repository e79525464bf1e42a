/*
 * Computes a message digest over values passed in from scripts. Each value is written as
 * little-endian bytes into a MessageDigest through a stream chain built once in the constructor.
 * update picks an encoding by the runtime type of its argument and returns the same object, so
 * calls can be chained. finish stores the digest bytes, which value exposes as hex and which
 * another instance can absorb through its own update. reset clears both the stored result and the
 * digest state so the object can be reused.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.request.GetMD5;
import inform.agent.db.types.Geometry;
import inform.agent.scripts.libs.MessageDigestOutputStream;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;

public class ScriptDigest extends SmartScriptableObject {
    /**
     * Kept so that the nested digests of blobs, files and geometry use the same algorithm as the
     * outer digest.
     */
    private final String algorithm;
    private final MessageDigest md;
    /**
     * Every byte written here reaches md through the digest output stream, so the encodings chosen
     * below decide the resulting hash.
     */
    private final LittleEndianDataOutputStream out;
    /**
     * Null until finish runs; value, and update on another digest, refuse to use it while it is
     * null.
     */
    private byte[] finished;

    public ScriptDigest(Scriptable scope, String algorithm) throws NoSuchAlgorithmException {
        this.algorithm = algorithm;
        this.md = MessageDigest.getInstance(algorithm);
        this.out = new LittleEndianDataOutputStream(new MessageDigestOutputStream(md));

        this.setParentScope(scope);
    }

    @FunctionTag
    public void reset() {
        finished = null;
        md.reset();
    }
    
    @FunctionTag
    public ScriptDigest update(Object value) throws Exception {
        if (value instanceof DatasourceField) {
            writeField(out, (DatasourceField)value);
        } else if (value instanceof Boolean) {
            out.writeBoolean((Boolean)value);
        } else if (value instanceof Number) {
            // Numbers from scripts arrive as doubles; writeNumber picks a 4- or 8-byte form, so a
            // script value of 5 hashes the same as an INTEGER field holding 5.
            writeNumber(out, ((Number)value).doubleValue());
        } else if (value instanceof String) {
            out.writeUTF8((String)value);
        } else if (value instanceof BinaryObject) {
            BinaryObject bo = (BinaryObject)value;
            byte[] buf = bo.getInternalBuffer();
            int size = bo.getSize();
            // Only the first getSize bytes of the internal buffer are content, so the rest of the
            // buffer is not hashed.
            out.write(buf, 0, size);
        }else if (value instanceof ScriptDigest){
            // A digest argument contributes its finished bytes, which lets scripts combine hashes;
            // finish must already have been called on it.
            byte[] fin = ((ScriptDigest)value).finished;
            if (fin == null) throw new InformException("не завершён расчёт " + algorithm + " для переданного аргумента");
            out.write(fin);
        } else if (value instanceof FileSystemLibrary.BinaryReader) {
            FileSystemLibrary.BinaryReader r = (FileSystemLibrary.BinaryReader)value;
            // Reads the whole stream in 4096-byte chunks until read reports a negative count.
            byte[] buffer = new byte[4096];
            int l;
            while ((l = r.read(buffer, 0, buffer.length)) >= 0) out.write(buffer, 0, l);
        }

        return this;
    }

    @FunctionTag
    public void finish() throws IOException {
        // Flushing first makes any bytes buffered in the stream chain reach md before the digest
        // is taken; digest also resets md for the next round.
        out.flush();
        finished = md.digest();
    }

    @PropertyTag
    public String value() {
        if (finished == null) throw new InformException("расчёт не завершён");
        return Strings.bytes2hex(finished);
    }

    /**
     * Example: 3.0 casts to 3 and compares equal, so 4 bytes are written. 3.5 casts to 3, which
     * differs, so 8 bytes are written. Values outside the int range, such as 3e9, saturate on the
     * cast and also take the double form, and so does NaN.
     */
    private static void writeNumber(LittleEndianDataOutputStream out, double n) throws IOException {
        int i = (int)n;
        double di = (double)i;
        // использовать целочисленное представление, если значение - целое
        if (di == n) {
            out.writeInt(i);
        } else {
            out.writeDouble(n);
        }
    }

    private void writeField(LittleEndianDataOutputStream out, DatasourceField f) throws Exception {
        // A null field of any type writes the shared NULL marker instead of a value.
        if (f.getIsNull()) {
            out.write(GetMD5.NULL);
            return;
        }
        switch (f.getDataType()) {
            case BOOLEAN:
                out.writeBoolean(f.getAsBoolean());
                break;
            case INTEGER:
                // Truncating to int gives the same encoding as an integral script number.
                out.writeInt((int)f.getAsNumber());
                break;
            case PRIMARY_KEY:
            case FLOAT:
            case DATE_TIME:
            case INTERVAL:
            case DIRECTORY:
            case METATREE_NODE:
                out.writeDouble(f.getAsNumber());
                break;
            case STRING:
            case BIG_NUMBER:
            case UNICODE: {
                String s = f.getAsString();
                // A null string contributes no bytes at all.
                if (s != null) out.writeUTF8(s);
                break; }
            case BLOB: {
                // Text blobs are hashed as characters encoded with the ANSI charset. Binary blobs
                // are first hashed on their own with the same algorithm, and only that
                // fixed-length digest is fed in.
                if (f.getDescriptor().getBlobRawType() == FieldDescriptor.BlobRawType.TEXT) {
                    String clob = f.getAsString();
                    out.write(clob.getBytes(TaggedWriter.ANSI));
                } else {
                    BinaryObject bo = ((BlobField)f).getAsBinary();
                    MessageDigest md;
                    try {
                        md = MessageDigest.getInstance(algorithm);
                    } catch (NoSuchAlgorithmException e) {
                        throw InformException.wrap(e);
                    }
                    md.update(bo.getInternalBuffer(), 0, bo.getSize());
                    out.write(md.digest());
                }
                break; }
            case FILE: {
                // File contents take the same route as binary blobs: the file is digested on its
                // own and the digest is appended.
                BinaryObject bo = ((BlobFileField)f).getAsBinary();
                MessageDigest md;
                try {
                    md = MessageDigest.getInstance(algorithm);
                } catch (NoSuchAlgorithmException e) {
                    throw InformException.wrap(e);
                }
                md.update(bo.getInternalBuffer(), 0, bo.getSize());
                out.write(md.digest());
               break; }
            case GEOMETRY: {
                if (!f.getIsNull()) {
                    Geometry g = (Geometry)f.getValue();
                    if (g != null) {
                        // The geometry is serialized to WKB in memory; that buffer is digested
                        // separately and the result appended, as for blobs.
                        ByteArrayOutputStream wkb = new ByteArrayOutputStream();
                        MessageDigest md;
                        try {
                            // сериализация
                            g.serializeWkb(wkb);

                            md = null;
                        } catch (SQLException e) {
                            throw InformException.wrap(e);
                        }
                        try {
                            md = MessageDigest.getInstance(algorithm);
                        } catch (NoSuchAlgorithmException e) {
                            throw InformException.wrap(e);
                        }
                        md.update(wkb.internalBuffer(), 0, wkb.size());
                        out.write(md.digest());
                    }
                }
                break; }
            default:
                // Any other field type makes the whole update fail with an error naming the type.
                throw new InformException("тип поля " + f.getDataType() + " не поддерживается");
        }
    }
}
