/*
 * Connects scripts to the tagged binary format. The "TaggedIO" object exposes createReader over a
 * BinaryObject, serialize and deserialize between script values and BinaryObject, and integer tag
 * constants. The script write path goes through ABON, while reading picks ABON or the older
 * Deserialization by peeking at the first tag. deserializeToJS repeats that choice for Java
 * callers that hold their own reader, and serializeObject is a Java-side writer built on the older
 * Serialization.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.js.ABON;
import inform.agent.js.Deserialization;
import inform.agent.js.Serialization;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TaggedIOLibrary extends ScriptableObject {
    private static final String[] jsMethods =
            new String[] {"createReader",
                    "serialize",
                    "deserialize"};

    public TaggedIOLibrary(Scriptable scope) {
        setParentScope(scope);
        defineFunctionProperties(jsMethods, TaggedIOLibrary.class, 0);
        // Defined as constant properties on this object, so scripts can compare tags by name.
        putConstProperty(this, "TAG_EOF", 0);
        putConstProperty(this, "TAG_STREAM", 202);
        putConstProperty(this, "TAG_NODE_REF", 151);
        putConstProperty(this, "TAG_DATAMODEL", 152);
        putConstProperty(this, "TAG_INPUT_PARAMETERS", 153);
        putConstProperty(this, "TAG_OBJECT_ACL", 154);
        putConstProperty(this, "TAG_NODE_BASED_ACL", 155);
        putConstProperty(this, "TAG_OBJECT_ACCESS", 156);
        putConstProperty(this, "TAG_CONTROL_PARAMETER", 157);
        putConstProperty(this, "TAG_DATASOURCE_DEFINITION", 158);
        putConstProperty(this, "TAG_DATASOURCE_FIELD_REF", 159);
        putConstProperty(this, "TAG_CONST_REF", 160);
        putConstProperty(this, "TAG_TABLE_FIELD_NAMESPACE", 161);
        putConstProperty(this, "TAG_DATASOURCE_FIELD_NAMESPACE", 162);
        putConstProperty(this, "TAG_FIELD_REF", 163);
        putConstProperty(this, "TAG_DATAMODEL_REF", 164);
    }

    /**
     * With no argument, or a first argument that is not a BinaryObject, the reader gets null data
     * of size 0. Otherwise it receives the BinaryObject's internal buffer together with getSize(),
     * which bounds how much is read.
     */
    public static Object createReader(Context cx, Scriptable thisObj,
                                      Object[] args, Function funObj) {
        byte[] data = null;
        int size = 0;
        if (args.length > 0) {
            Object obj = args[0];
            if (obj instanceof BinaryObject) {
                BinaryObject binObj = (BinaryObject)obj;
                data = binObj.getInternalBuffer();
                size = binObj.getSize();
            }
        }
        return new ScriptableTaggedReader(thisObj, data, size);
    }

    /**
     * An IOException from writing is rethrown through InformException.wrap, so callers handle no
     * checked exception.
     */
    public static byte[] serializeObject(Object object) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(stream);
        Serialization s = new Serialization();
        try {
            s.Serialize(object, writer);
            // The writer is flushed before the stream, so bytes it still holds reach the stream
            // before toByteArray.
            writer.flush();
            stream.flush();
            return stream.toByteArray();
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    public BinaryObject serialize(Object obj) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);
        ABON.serialize(obj, writer);
        // Same flush order as serializeObject, and the bytes are returned inside a new
        // BinaryObject.
        writer.flush();
        result.flush();
        return new BinaryObject(result.toByteArray());
    }

    public Object deserialize(Object obj) throws IOException, TaggedReaderException {
        if (!(obj instanceof BinaryObject))
            throw new InformException("Ожидается BinaryObject");
        BinaryObject binObj = (BinaryObject)obj;
        // An empty object deserializes to null without creating a reader.
        if (binObj.getSize() == 0)
            return null;
        TaggedReader reader = new TaggedReader(BinaryObject.toInputStream(binObj), binObj.getSize());
        // tags 3, 5 and 1 are handled by the older Deserialization, all others by ABON
        if (reader.next() && reader.getCurrentTag() != 3 &&
                reader.getCurrentTag() != 5 &&
                reader.getCurrentTag() != 1) {
            // tagback pushes the peeked tag back, so ABON starts from the beginning of the stream.
            // DeserializeCurrent instead continues from the tag already read. When the stream
            // yields no first tag, next() is false and the older path is taken.
            reader.tagback();
            return ABON.deserialize(reader, Context.getCurrentContext(), getParentScope());
        }
        Deserialization d = new Deserialization(Context.getCurrentContext(), getParentScope());
        return d.DeserializeCurrent(reader);
    }

    /**
     * Same dispatch as deserialize, starting at the reader's current position and using the
     * caller's context and scope.
     */
    public static Object deserializeToJS(Context cx, Scriptable scope, TaggedReader reader)
            throws IOException, TaggedReaderException {
        if (reader.next() && reader.getCurrentTag() != 3 &&
                reader.getCurrentTag() != 5 &&
                reader.getCurrentTag() != 1) {
            reader.tagback();
            return ABON.deserialize(reader, cx, scope);
        }
        Deserialization d = new Deserialization(cx, scope);
        return d.DeserializeCurrent(reader);
    }

    @Override
    public String getClassName() {
        return "TaggedIO";
    }
}
