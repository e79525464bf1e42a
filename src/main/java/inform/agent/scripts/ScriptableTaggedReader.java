/*
 * Wraps a TaggedReader over a byte array as the script object TaggedReader. The constructor
 * registers the jsMethods names as functions and tag and tagSize as read-only properties. The
 * typed getters are static Rhino functions that read either a given tag or the current one. A size
 * of zero leaves no reader: the properties and next() return 0, containsSignature() returns false,
 * and getSignature and the typed getters call TaggedReader's throwInvalidFormat or
 * throwInvalidTagSize.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.ValueCaster;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptableTaggedReader extends ScriptableObject {

  /**
   * defineFunctionProperties finds each method by these names. The static (Context, Scriptable,
   * Object[], Function) ones become functions that accept any number of arguments.
   */
  private static final String[] jsMethods = { "getSignature", "containsSignature", "getBoolean", "getInt", "getDouble",
      "getString", "getAnsiString", "getUnicodeString", "getBinary", "next" };

  /**
   * Each property is bound to its get… accessor (getTag, getTagSize), and attribute 1 makes it
   * read-only.
   */
  private static final String[] jsProperties = { "tag", "tagSize" };

  private byte[] data;
  private TaggedReader reader;

  /**
   * Only the first size bytes feed the reader, but the whole array is kept for containsSignature.
   */
  public ScriptableTaggedReader(Scriptable scope, byte[] data, int size) {
    setParentScope(scope);
    this.data = data;
    if (size == 0) {
      reader = null;
    } else {
      reader = new TaggedReader(new ByteArrayInputStream(data, 0, size), size);
    }
    defineFunctionProperties(jsMethods, ScriptableTaggedReader.class, 0);
    for (String propertyName : jsProperties) {
      defineProperty(propertyName, ScriptableTaggedReader.class, 1);
    }
  }

  public int getTag() {
    if (reader == null) {
      return 0;
    }
    return reader.getCurrentTag();
  }

  public int getTagSize() {
    if (reader == null) {
      return 0;
    }
    return reader.getCurrentTagSize();
  }

  public void getSignature() throws TaggedReaderException, IOException {
    if (reader == null) {
      TaggedReader.throwInvalidFormat();
    }
    reader.getSignature();
  }

  /**
   * Exactly one argument is converted with ValueCaster.toInt and read as the value of that tag.
   * Any other count, including zero or two arguments, reads the current tag. The other typed
   * getters below follow the same pattern.
   */
  public static Object getBoolean(Context cx, Scriptable thisObj, Object[] args, Function funObj)
      throws TaggedReaderException, IOException, InformException {
    ScriptableTaggedReader self = (ScriptableTaggedReader) thisObj;
    if (self.reader == null) {
      TaggedReader.throwInvalidTagSize();
    }
    if (args.length == 1) {
      int tag = ValueCaster.toInt(args[0]);
      return self.reader.getBoolean(tag);
    } else {
      return self.reader.getBoolean();
    }
  }

  public static Object getInt(Context cx, Scriptable thisObj, Object[] args, Function funObj)
      throws TaggedReaderException, IOException, InformException {
    ScriptableTaggedReader self = (ScriptableTaggedReader) thisObj;
    if (self.reader == null) {
      TaggedReader.throwInvalidTagSize();
    }
    if (args.length == 1) {
      int tag = ValueCaster.toInt(args[0]);
      return self.reader.getInt(tag);
    } else {
      return self.reader.getInt();
    }
  }

  public static Object getDouble(Context cx, Scriptable thisObj, Object[] args, Function funObj)
      throws TaggedReaderException, IOException, InformException {
    ScriptableTaggedReader self = (ScriptableTaggedReader) thisObj;
    if (self.reader == null) {
      TaggedReader.throwInvalidTagSize();
    }
    if (args.length == 1) {
      int tag = ValueCaster.toInt(args[0]);
      return self.reader.getDouble(tag);
    } else {
      return self.reader.getDouble();
    }
  }

  public static Object getString(Context cx, Scriptable thisObj, Object[] args, Function funObj)
      throws TaggedReaderException, IOException, InformException {
    ScriptableTaggedReader self = (ScriptableTaggedReader) thisObj;
    if (self.reader == null) {
      TaggedReader.throwInvalidTagSize();
    }
    if (args.length == 1) {
      int tag = ValueCaster.toInt(args[0]);
      return self.reader.getString(tag);
    } else {
      return self.reader.getString();
    }
  }

  public static Object getAnsiString(Context cx, Scriptable thisObj, Object[] args, Function funObj)
      throws TaggedReaderException, IOException, InformException {
    ScriptableTaggedReader self = (ScriptableTaggedReader) thisObj;
    if (self.reader == null) {
      TaggedReader.throwInvalidTagSize();
    }
    if (args.length == 1) {
      int tag = ValueCaster.toInt(args[0]);
      return self.reader.getAnsi(tag);
    } else {
      return self.reader.getAnsi();
    }
  }

  public static Object getUnicodeString(Context cx, Scriptable thisObj, Object[] args, Function funObj)
      throws TaggedReaderException, IOException, InformException {
    ScriptableTaggedReader self = (ScriptableTaggedReader) thisObj;
    if (self.reader == null) {
      TaggedReader.throwInvalidTagSize();
    }
    if (args.length == 1) {
      int tag = ValueCaster.toInt(args[0]);
      return self.reader.getUnicode(tag);
    } else {
      return self.reader.getUnicode();
    }
  }

  /**
   * The raw bytes are returned wrapped in a BinaryObject rather than as a Java array.
   */
  public static Object getBinary(Context cx, Scriptable thisObj, Object[] args, Function funObj)
      throws TaggedReaderException, IOException, InformException {
    ScriptableTaggedReader self = (ScriptableTaggedReader) thisObj;
    if (self.reader == null) {
      TaggedReader.throwInvalidTagSize();
    }
    byte[] data;
    if (args.length == 1) {
      int tag = ValueCaster.toInt(args[0]);
      data = self.reader.getRaw(tag);
    } else {
      data = self.reader.getRaw();
    }
    return new BinaryObject(data);
  }

  /**
   * Advances to the next tag and returns its id, or 0 when there is no data.
   */
  public int next() throws IOException {
    if (reader == null) {
      return 0;
    } else {
      return reader.getNextTag();
    }
  }

  public boolean containsSignature() {
    if (reader == null) {
      return false;
    } else {
      // The check runs on the whole stored array, not just the first size bytes.
      return TaggedReader.containsSignature(data);
    }
  }

  @Override
  public String getClassName() {
    return "TaggedReader";
  }

}
