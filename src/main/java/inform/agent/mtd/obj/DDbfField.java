/*
 * Describes one DBF field (name, type, size and decimals) stored as tags 1 to 4. Loading looks
 * each value up by its tag number. Storing under an outer tag first writes into a buffer and emits
 * a raw block only if something was written.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDbfField extends DObject
{

	public DDbfField(DProperty object)
    {
        super(object, null, 32);
    }
    
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
		// Values are fetched by tag number rather than by walking the tags in stream order.
		fieldName.value = in.getAnsi(1);
		fieldType.value = in.getInt(2);
		fieldSize.value = in.getInt(3);
		fieldDecimals.value = in.getInt(4);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        fieldName.storeTaggedContentAs(1, out);
        fieldType.storeTaggedContentAs(2, out);
        fieldSize.storeTaggedContentAs(3, out);
        fieldDecimals.storeTaggedContentAs(4, out);
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
    {
        // Buffering lets a field whose properties write nothing produce no tag at all.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        storeTaggedContent(stream);
        // The flush must come before the size check, or buffered bytes would not yet be counted in
        // data.
        stream.flush();
        if (data.size() != 0)
            out.putRaw(tag, data);
    }
    // data
    protected final DPropertyString fieldName = new DPropertyString(this, "fieldName", 524288);
    protected final DPropertyEnum fieldType = new DPropertyEnum(this, "fieldType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
    protected final DPropertyInt fieldSize = new DPropertyInt(this, "fieldSize", 32768);
    protected final DPropertyInt fieldDecimals = new DPropertyInt(this, "fieldDecimals", 32768);    
		
}
