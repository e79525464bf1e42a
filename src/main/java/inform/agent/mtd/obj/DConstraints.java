/*
 * Stores a control's minimum and maximum width and height as four ints, read from and written to
 * one 16-byte little-endian tagged record. isDefault counts the object as default only when every
 * int property is zero and the option check passes. storeTaggedContentAs writes nothing in that
 * case.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.Iterator;

public class DConstraints extends DObject
{
	public DConstraints(DProperty object, String name)
	{
		super(object, name, 2);
	}

	public boolean isDefault()
	{
		DProperty property;

		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			property = (DProperty)iterator.next();
			if (property instanceof DPropertyInt && ((DPropertyInt)property).value != 0)
			{
				return false;
			}
		}
		return checkPropOptions(2);
	}

	public void loadTaggedContent(TaggedReader in)
		throws IOException
	{
		// The record order is maxWidth, maxHeight, minWidth and minHeight at offsets 0, 4, 8 and
		// 12, which differs from the field declaration order. storeTaggedContentAs writes the same
		// order.
		in.checkCurrentTag(10, 16);
		byte[] content = in.getRaw();
		int offset = 0;
		maxWidth.setValue(LittleEndian.getInt(content, offset));
		offset += 4;
		maxHeight.setValue(LittleEndian.getInt(content, offset));
		offset += 4;
		minWidth.setValue(LittleEndian.getInt(content, offset));
		offset += 4;
		minHeight.setValue(LittleEndian.getInt(content, offset));
	}

	public void storeTaggedContentAs(int tag, TaggedWriter out)
		throws IOException
	{
		if (isStorable() && !isDefault())
		{
			int offset = 0;
			byte[] raw = new byte[16];
			LittleEndian.setInteger(maxWidth.value, raw, offset);
			offset += 4;
			LittleEndian.setInteger(maxHeight.value, raw, offset);
			offset += 4;
			LittleEndian.setInteger(minWidth.value, raw, offset);
			offset += 4;
			LittleEndian.setInteger(minHeight.value, raw, offset);
			out.putRaw(tag, raw, 16);
		}
	}

	public final DPropertyInt minWidth = new DPropertyInt(this, "minWidth", 32768, 0);
	public final DPropertyInt minHeight = new DPropertyInt(this, "minHeight", 32768, 0);
	public final DPropertyInt maxWidth = new DPropertyInt(this, "maxWidth", 32768, 0);
	public final DPropertyInt maxHeight = new DPropertyInt(this, "maxHeight", 32768, 0);
}
