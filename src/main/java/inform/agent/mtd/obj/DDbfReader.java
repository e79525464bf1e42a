/*
 * Component of type 401 that describes a DBF source: description in tag 22, file name in 40, code
 * page in 41, writable flag in 42 and the field list in 43. Loading walks the tags and passes any
 * other tag to the base class through loadTag. Storing writes the description and file name only
 * when non-empty and the flag only when true. The code page and the field block are always
 * written.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDbfReader extends NonVisualComponent
{

	public DDbfReader(int id, int options)
    {
        super(401, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        while ((tag = in.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 22:
                    dbfDescription.loadTaggedContent(in);
                    break;
                case 40:
                    fileName.loadTaggedContent(in);
                    break;
				case 42:
					// Tag 42 carries no value: its presence alone marks the reader writable.
					dbfWritable.value = true;
					break;
				case 41:
					codePage.loadTaggedContent(in);
					break;
                case 43:
                    // Wraps the underlying stream in a new reader and loads the field array from
                    // each tag 43 it yields; other nested tags are ignored.
                    TaggedReader read = new TaggedReader(in.getStream());
                    while (read.next())
                    {
                        switch (read.getCurrentTag())
                        {
                            case 43:
                                fieldsArr.loadTaggedContent(read);
                                break;
                        }
                    }
                    break;
                default:
                    super.loadTag(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        getHeader(header);
        if (!dbfDescription.isEmpty())
        {
            dbfDescription.storeTaggedContentAs(22, out);
        }
        if (!fileName.isEmpty())
        {
            out.putAnsi(40, fileName.value);
        }
		if(dbfWritable.value)
		{
			out.putEmpty(42);
		}
		// Unlike the description and file name, the code page is written without an emptiness
		// check here.
		codePage.storeTaggedContentAs(41, out);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        fieldsArr.storeTaggedContent(stream);
        stream.flush();
        // Tag 43 goes out twice, first empty and then with the fields' bytes. The block is written
        // even when the field array is empty.
        out.putEmpty(43);
        out.putRaw(43, data);
    }

    // data
    protected final DPropertyString fileName = new DPropertyString(this, "fileName", 524288, "");
	// Поле, описывающее DBF
	protected final DPropertyString dbfDescription = new DPropertyString(this, "dbfDescription", 524290, "");
	/**
	 * Stored as the valueless tag 42 rather than through this property's own tagged form.
	 */
	protected final DPropertyBool dbfWritable = new DPropertyBool(this, "writable", 4096, false);
	protected final DPropertyEnum codePage = new DPropertyEnum(this, "codePage",  32768, DBF_READER_CODE_PAGES);
	protected final DFieldArray fieldsArr = new DFieldArray(this, "fields");
}
