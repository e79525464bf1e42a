package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameter (shape data row) of a primitive or a graphic block. Type holds the Visio property
 * type: 0 string, 1 fixed list, 2 number, 3 boolean, 4 variable list, 5 date, 6 duration,
 * 7 currency; Dict holds the choices of the two list types.
 */
public class PrimParam
{
    public String Name = "";
    public String Caption = "";
    public int Type = 0;
    public String Value = "";
    public List<String> Dict = new ArrayList<>();
    private boolean ShowInContextMenu = false;

    public String getName()
    {
        return Name;
    }

    public String getCaption()
    {
        return Caption;
    }

    public String getValue()
    {
        return Value;
    }

    public List<String> getDict()
    {
        return Dict;
    }

    public void setShowInContextMenu(boolean value)
    {
        ShowInContextMenu = value;
    }

    /**
     * The type code as decimal text; for example Type 2 (number) gives "2".
     */
    public String getVisioParamType()
    {
        return String.valueOf(Type);
    }

    /**
     * Unit of the Value cell in Visio terms.
     */
    public String getVisioValueType()
    {
        // String, fixed list and variable list (0, 1, 4) and any unknown code all fall through to
        // STR.
        switch (Type)
        {
            case 2: return "NUM";
            case 3: return "BOOL";
            case 5: return "DATE";
            case 6: return "ED";
            case 7: return "CY";
            default: return "STR";
        }
    }

    /**
     * Reads tags until tag 0; unknown tags are skipped.
     */
    protected void parse(TaggedReader reader) throws IOException, TaggedReaderException
    {
        while (reader.getNextTag() != 0)
            switch (reader.getCurrentTag())
            {
                case 1:
                    Name = reader.getUnicode();
                    break;
                case 2:
                    Caption = reader.getUnicode();
                    break;
                case 3:
                    Type = reader.getInt();
                    break;
                case 4:
                    Value = reader.getUnicode();
                    break;
                case 5:
                    // A repeated tag 5 replaces the choices instead of appending to them. Inside
                    // the nested stream only tag 1 entries are kept.
                    Dict.clear();
                    TaggedReader dictReader = reader.getStreamReader();
                    while (dictReader.getNextTag() != 0)
                        if (dictReader.getCurrentTag() == 1)
                            Dict.add(dictReader.getUnicode());
                    break;
                case 6:
                    ShowInContextMenu = reader.getBoolean();
                    break;
            }
    }

    /**
     * Writes the tags parse reads; empty texts, an empty dictionary and a false flag are left out.
     */
    protected void store(TaggedWriter writer) throws IOException
    {
        if (Name != null && !Name.isEmpty())
            writer.putUnicode(1, Name);
        if (Caption != null && !Caption.isEmpty())
            writer.putUnicode(2, Caption);
        // Type is always written, even when it is 0, so the parameter's kind is never left
        // implicit.
        writer.putInt32(3, Type);
        if (Value != null && !Value.isEmpty())
            writer.putUnicode(4, Value);
        if (!Dict.isEmpty())
        {
            ByteArrayOutputStream dictStream = new ByteArrayOutputStream();
            TaggedWriter dictWriter = new TaggedWriter(dictStream);
            // Every choice is written, empty strings included, in list order.
            for (String item : Dict)
                dictWriter.putUnicode(1, item);
            dictWriter.flush();
            writer.putRaw(5, dictStream);
        }
        // Only true is written; when tag 6 is absent, parse leaves the flag false on a new object.
        if (ShowInContextMenu)
            writer.putBool(6, true);
    }
}
