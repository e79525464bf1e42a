/*
 * Streams JSON text to an Appendable while tracking nesting on an int stack. Callers open an
 * object or array, call prop before each member or element, write the value with val or js, and
 * close the level with end. prop inserts the separating commas. Inside objects it also starts a
 * new line indented by one tab per open object, counting from the offset passed to the
 * constructor.
 */
package inform.agent.web.forms;

import inform.adt.Strings;
import inform.agent.web.JSON;

import java.io.IOException;
import java.util.Arrays;

public class JsonWriter
{
    private final Appendable out;
    // Per nesting level: bit 0 set for an array, bit 1 set if the enclosing level already had an element
    private int[] stack = new int[32];
    private int pos;
    private int offset;
    /**
     * True once the current level has an element, so the next prop writes a comma first.
     */
    private boolean next;

    public interface JsonPropable
    {
        void commonProp(JsonWriter out) throws IOException;
    }

    public JsonWriter(Appendable out, int offset)
    {
        this.out = out;
        this.offset = offset;
    }

    public JsonWriter object() throws IOException
    {
        return begin(false);
    }

    public JsonWriter array() throws IOException
    {
        return begin(true);
    }

    public JsonWriter end() throws IOException
    {
        // Restores next from the saved bit, so the parent level knows whether it already had an
        // element. An object that had members puts } on its own line at the parent's indent.
        int v = stack[--pos];
        boolean object = (v & 1) == 0;
        if (object)
            offset--;
        if (next && object)
            out.append('\n').append(Strings.dup('\t', offset));
        out.append(object ? '}' : ']');
        next = (v & 2) != 0;
        return this;
    }

    private JsonWriter begin(boolean array) throws IOException
    {
        // Grows the stack by 32 levels whenever it is full.
        if (pos == stack.length)
            stack = Arrays.copyOf(stack, pos + 32);
        stack[pos++] = (array ? 1 : 0) | (next ? 2 : 0);
        if (!array)
            offset++;
        out.append(array ? '[' : '{');
        next = false;
        return this;
    }

    public JsonWriter underscore(String name, JsonPropable p) throws IOException
    {
        // Writes a member named "_" whose value is the raw text name, then calls p.commonProp with
        // this writer at the same level.
        prop("_");
        js(name);
        p.commonProp(this);
        return this;
    }

    public JsonWriter prop(String name) throws IOException
    {
        prop();
        out.append(JSON.toString(name)).append(':');
        return this;
    }

    public JsonWriter prop() throws IOException
    {
        if (next)
            out.append(',');
        next = true;
        int v = stack[pos - 1];
        // Array elements stay on one line, so two prop/val pairs with 1 and 2 produce [1,2].
        if ((v & 1) == 0)
            out.append('\n').append(Strings.dup('\t', offset));
        return this;
    }

    public JsonWriter val(Object value) throws IOException
    {
        out.append(JSON.toString(value));
        return this;
    }

    public JsonWriter js(String js) throws IOException
    {
        out.append(js);
        return this;
    }
}
