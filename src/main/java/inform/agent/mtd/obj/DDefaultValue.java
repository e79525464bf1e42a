/*
 * Holds a default value of one kind, chosen by the tag it was loaded from: int 35, double 36,
 * string 37, date-time 38, datasource 39 with field 40, constant 42, current record 41, or empty
 * 46. valueTag records the chosen kind. Storing writes only that kind's properties, and
 * isPropVisible shows only those, so one kind is active at a time. A valueTag of 0 means no value
 * was chosen.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDefaultValue extends DObject implements PropertyVisibilityReflection
{

	public DDefaultValue(DProperty object, String name)
    {
        this(object, name, 0);
    }

	public DDefaultValue(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

    @Override
    public boolean isDefault()
    {
        // Default only when option 2 is set and no kind tag has been loaded.
        return checkPropOptions(2) && valueTag == 0;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Handles only the reader's current tag and does not loop. A later kind tag replaces
        // valueTag, while earlier loaded properties keep their values. For example, reading 35
        // then 37 leaves valueTag at 37, so only the string is stored.
        switch (in.getCurrentTag())
        {
            case 35:
                valueTag = in.getCurrentTag();
                intValue.loadTaggedContent(in);
                break;
            case 36:
                valueTag = in.getCurrentTag();
                doubleValue.loadTaggedContent(in);
                break;
            case 37:
                valueTag = in.getCurrentTag();
                stringValue.loadTaggedContent(in);
                break;
            case 38:
                valueTag = in.getCurrentTag();
                dateTimeValue.loadTaggedContent(in);
                break;
            case 39:
                valueTag = in.getCurrentTag();
                datasource.loadTaggedContent(in);
                break;
            case 40:
                // field name accompanies the datasource tag
                field.loadTaggedContent(in);
                break;
            case 41:
                valueTag = in.getCurrentTag();
                // Tags 41 and 46 carry no data; the flag only records that the tag was present.
                fromCurrentRecord.value = true;
                break;
            case 42:
                valueTag = in.getCurrentTag();
                constant.loadTaggedContent(in);
                break;
            case 46:
                valueTag = in.getCurrentTag();
                empty.value = true;
                break;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Writes only the properties of the kind in valueTag; when valueTag is 0 nothing is
        // written.
        switch (valueTag)
        {
            case 35:
                intValue.storeTaggedContentAs(35, out);
                break;
            case 36:
                doubleValue.storeTaggedContentAs(36, out);
                break;
            case 37:
                stringValue.storeTaggedContentAs(37, out);
                break;
            case 38:
                dateTimeValue.storeTaggedContentAs(38, out);
                break;
            case 39:
                datasource.storeTaggedContentAs(39, out);
                // The field is written right after its datasource, as tags 39 then 40, the pairing
                // the loader expects.
                field.storeTaggedContentAs(40, out);
                break;
            case 41:
                out.putEmpty(41);
                break;
            case 46:
                out.putEmpty(46);
                break;                
            case 42:
                constant.storeTaggedContentAs(42, out);
                break;
        }
    }

    @Override
    public boolean isPropVisible(DProperty prop)
    {
        // Properties are matched by reference, and any property not listed here is hidden.
        if (prop == intValue)
        {
            return valueTag == 35;
        }
        if (prop == doubleValue)
        {
            return valueTag == 36;
        }
        if (prop == stringValue)
        {
            return valueTag == 37;
        }
        if (prop == dateTimeValue)
        {
            return valueTag == 38;
        }
        if (prop == datasource || prop == field)
        {
            return valueTag == 39;
        }
        if (prop == constant)
        {
            return valueTag == 42;
        }
        if (prop == fromCurrentRecord)
        {
            return valueTag == 41;
        }
        if (prop == empty)
        {
            return valueTag == 46;
        }

        return false;
    }

    /**
     * Tag of the selected kind, 0 until a kind tag is loaded. It drives storing and visibility.
     */
    private int valueTag = 0;
    protected final DPropertyInt intValue = new DPropertyInt(this, "intValue", 32768);
    protected final DPropertyDouble doubleValue = new DPropertyDouble(this, "doubleValue", 0);
    protected final DPropertyString stringValue = new DPropertyString(this, "stringValue", 2097152);
    protected final DPropertyDateTime dateTimeValue = new DPropertyDateTime(this, "dateTimeValue", 0);
    protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
    /**
     * The field is bound to the datasource property above.
     */
    protected final DPropertyField field = new DPropertyField(this, "field", 0, datasource);
    protected final DPropertyInt constant = new DPropertyInt(this, "constant", 32770);
    protected final DPropertyBool fromCurrentRecord = new DPropertyBool(this, "fromCurrentRecord", 2, false);
    protected final DPropertyBool empty = new DPropertyBool(this, "empty", 2, false);
}
