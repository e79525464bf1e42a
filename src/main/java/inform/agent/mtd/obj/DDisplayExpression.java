/*
 * Loads, stores and scripts an array of DExpression items. Each tag 1 in the stream holds an int
 * kind followed by a sub-stream with one expression, which is appended to properties. Storing
 * writes each expression into a buffer and emits the buffer as one raw record under the caller's
 * tag. The script factory methods create expressions owned by this array.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDisplayExpression extends DArray {

    public DDisplayExpression(DProperty object, String name) {
        super(object, name, 2);
    }


    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 1:
                    // The kind int is read before the expression's sub-stream and applied only
                    // after the expression has loaded.
                    int kindType = in.getInt();
                    DExpression expr = new DExpression(this);

                    expr.loadTaggedContent(in.getSubStreamReader());
                    expr.setKindType(kindType);
                    // Items are appended and the list is never cleared here, so loading into a
                    // non-empty array adds to the existing expressions instead of replacing them.
                    properties.add(expr);
                    break;

                default:
                    break;
            }
        }
    }
    

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        // Nothing is written when the array is not storable or is default, so the caller's tag is
        // absent in those cases.
        if (!isStorable() || isDefault()) {
            return;
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);
        // The cast requires every element of properties to be a DExpression; any other property
        // type in the list would throw ClassCastException here.
        for (DProperty p : properties) {
            ((DExpression) p).storeTaggedContent(writer);
        }
        writer.flush();

        // The buffered expressions become one raw record under tag.
        out.putRaw(tag, result);
    }


    /**
     * Creates an expression and loads it from the supplied script object.
     */
    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DExpression field = new DExpression(this);

        field.loadScriptValue(obj);

        return field;
    }

    /**
     * Creates a new expression with default content.
     */
    @Override
    public DProperty getDefaultArrayItem() {
        return new DExpression(this);
    }
}
