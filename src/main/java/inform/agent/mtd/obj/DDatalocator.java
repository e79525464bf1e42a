/*
 * Reads and writes a non-visual component of kind 502 that holds a description, a
 * datasource-and-field reference, a datasource namespace and two field lists. Tags it does not
 * handle go to the base class loadTag. The second field list travels as packed 4-byte
 * little-endian field ids under tag 41. Any trailing bytes that do not fill a whole id are kept in
 * leftOver and written back after the ids.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Коллекция данных
 */

public class DDatalocator extends NonVisualComponent
{
	public DDatalocator(int id, int options)
	{
		super(502, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		for (int tag = in.getNextTag(); tag != 0; tag = in.getNextTag())
			switch (tag)
			{
			case 40:
				dlDescription.loadTaggedContent(in);
				break;
			case 159:
				// Tag 159 holds 8 raw bytes: the datasource id as a little-endian int at offset 0
				// and the field id at offset 4; any other length throws InformException.
				byte[] data = in.getRaw();
				if (data.length != 8) { throw new InformException("Invalid TAG_DATASOURCE_FIELD_REF"); }
				datasourceID.value = LittleEndian.getInt(data, 0);
				datasourceFieldID.value = LittleEndian.getInt(data, 4);
				break;
			case 162:
				datasourceNamespace.loadTaggedContent(in);
				break;
			case 163:
				fieldsArr.loadTaggedContent(in);
				break;
			case 41:
				in.skip();
				// Example: 10 bytes of data give two field ids, read from offsets 0 and 4, and the
				// last 2 bytes go to leftOver.
				data = in.getSubStreamData();
				// 4-byte little-endian field ids; an incomplete tail is kept as is
				for (int i = 0; i < data.length; i += 4)
				{
					int rest = data.length - i;
					if (rest < 4)
					{
						leftOver.write(data, i, rest);
						break;
					}

					ByteBuffer buffer = ByteBuffer.wrap(data, i, 4);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					DFieldRef item = new DFieldRef(this, DFieldRef.Kind.Dl);
					item.dlField.fieldId.value = buffer.getInt();
					item.kind = DFieldRef.Kind.Dl;
					dlFieldsArr.properties.add(item);
				}
				break;
			default:
				super.loadTag(in);
				break;
			}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		getHeader(header);

		if (!dlDescription.isDefault()) dlDescription.storeTaggedContentAs(40, out);
		// The 8-byte reference is written when either id differs from its default.
		if (!datasourceID.isDefault() || !datasourceFieldID.isDefault())
		{
			byte[] data = new byte[8];
			LittleEndian.setInteger(datasourceID.value, data, 0);
			LittleEndian.setInteger(datasourceFieldID.value, data, 4);
			out.putRaw(159, data);
		}
		datasourceNamespace.storeTaggedContentAs(162, out);
		fieldsArr.storeTaggedContent(out);
		if (!dlFieldsArr.properties.isEmpty())
		{
			int offset = 0;
			// Each list entry owns a 4-byte slot, and the leftOver bytes follow the last slot; an
			// entry of another kind leaves its slot as zeros, so the following ids keep their
			// offsets.
			byte[] data = new byte[dlFieldsArr.properties.size() * 4 + leftOver.size()];
			for (DProperty p : dlFieldsArr.properties)
			{
				DFieldRef field = (DFieldRef) p;
				if (field.kind != DFieldRef.Kind.Dl)
				{
					offset += 4;
					continue;
				}
				LittleEndian.setInteger(field.dlField.fieldId.value, data, offset);
				offset += 4;
			}

			if (leftOver.size() > 0)
			{
				byte[] buf = leftOver.internalBuffer();
				for (int i = 0; i < leftOver.size(); i++)
					LittleEndian.setByte(buf[i], data, offset++);
			}

			// An empty tag 41 comes first, and the packed bytes follow right after it as raw data
			// under tag 202.
			out.putEmpty(41);
			out.putRaw(202, data);
		}
	}

	/**
	 * Bytes from tag 41 that did not fill a whole id, kept here to be written back unchanged.
	 */
	private final ByteArrayOutputStream leftOver = new ByteArrayOutputStream();
	protected DPropertyDatasource datasourceNamespace = new DPropertyDatasource(this, "datasourceNamespace");
	protected final DPropertyString dlDescription = new DPropertyString(this, "dlDescription", 524290, "");
	protected DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
	protected DPropertyField datasourceFieldID = new DPropertyField(this, "datasourceFieldID", 32770, datasourceID);
	protected final DFieldArray fieldsArr = new DFieldArray(this, "fields");
	protected final DFieldArray dlFieldsArr = new DFieldArray(this, "dlFields");
}
