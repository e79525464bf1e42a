/*
 * Gives scripts sequential little-endian reads of primitive values from an input stream. It also
 * serves as a raw byte source for digest and writer code through read. Each typed read returns
 * undefined at end of input and sets the eof flag, while other I/O errors are rethrown to the
 * script as runtime exceptions.
 */
package inform.agent.scripts;

import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.common.SmartScriptableObject;

import java.io.Closeable;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ScriptableBinaryFileReader extends SmartScriptableObject implements FileSystemLibrary.BinaryReader {
    /**
     * Always a LittleEndianDataInputStream; close and read cast it back to Closeable and
     * InputStream.
     */
    protected DataInput input;
    protected boolean eof = false;

    public ScriptableBinaryFileReader(Scriptable scope, InputStream input) {
        setParentScope(scope);
        this.input = new LittleEndianDataInputStream(input);
    }

    @Override
    public String getClassName() {
        return "BinaryFileReader";
    }

    @PropertyTag
    public boolean getBigEndian() {
        // Byte order is fixed by the stream wrapper chosen in the constructor, so this is always
        // false.
        return false;
    }

    @PropertyTag
    public boolean getEof() {
        return eof;
    }

    @FunctionTag
    public Object readByte() {
        try {
            byte b = input.readByte();
            // Converts Java's signed byte to the range 0..255: -1 becomes 256 + (-1) = 255.
            return b >= 0 ? (int)b : 256 + b;  // беззнаковое число
        } catch (EOFException e) {
            eof = true;
            return Undefined.instance;
        } catch (IOException e) {
            // throwAsScriptRuntimeEx throws, so the return below only satisfies the compiler.
            Context.throwAsScriptRuntimeEx(e);
            return Undefined.instance;
        }
    }

    @FunctionTag
    public Object readInt16() {
        try {
            return input.readShort();
        } catch (EOFException e) {
            eof = true;
            return Undefined.instance;
        } catch (IOException e) {
            Context.throwAsScriptRuntimeEx(e);
            return Undefined.instance;
        }
    }

    @FunctionTag
    public Object readInt32() {
        try {
            return input.readInt();
        } catch (EOFException e) {
            eof = true;
            return Undefined.instance;
        } catch (IOException e) {
            Context.throwAsScriptRuntimeEx(e);
            return Undefined.instance;
        }
    }

    @FunctionTag
    public Object readUInt32() {
        try {
            int i = input.readInt();
            // Reads a signed int and shifts negative values up by 2^32, so -1 becomes 4294967295
            // as a long.
            return i >= 0 ? (long) i : 4294967296L + i;
        } catch (EOFException e) {
            eof = true;
            return Undefined.instance;
        } catch (IOException e) {
            Context.throwAsScriptRuntimeEx(e);
            return Undefined.instance;
        }
    }

    @FunctionTag
    public Object readSingle() {
        try {
            return input.readFloat();
        } catch (EOFException e) {
            eof = true;
            return Undefined.instance;
        } catch (IOException e) {
            Context.throwAsScriptRuntimeEx(e);
            return Undefined.instance;
        }
    }

    @FunctionTag
    public Object readDouble() {
        try {
            return input.readDouble();
        } catch (EOFException e) {
            eof = true;
            return Undefined.instance;
        } catch (IOException e) {
            Context.throwAsScriptRuntimeEx(e);
            return Undefined.instance;
        }
    }

    @FunctionTag
    public void close() {
        try {
            ((Closeable)input).close();
        } catch (Exception e) {
            Context.throwAsScriptRuntimeEx(e);
        }
    }

    /**
     * Bypasses the typed readers and the eof flag, and returns the stream's byte count, which is
     * negative at end of input.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return ((InputStream)input).read(buffer, offset, length);
    }
}
