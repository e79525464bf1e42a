/*
 * Describes a blob-handling form component. It reads a datasource id and three field-id arrays
 * from a tagged stream, then writes a JavaScript constructor call that binds content, caption and
 * extension to fields of that datasource in the client data model. generate reads what loadTag
 * filled, so loading must finish first, and appendUsedDirectoriesTo reports the same datasource
 * and arrays.
 */
package inform.agent.web.forms.components;

import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.web.forms.DatasourceUsage;
import inform.agent.web.forms.JSRequire;
import inform.agent.web.forms.WebForm;

import java.io.IOException;

@JSRequire("WebBlobManager")
public class WebBlobManager extends WebComponent implements DatasourceUsage
    {
    private static final int TAG_WEB_BLOB_DATASOURCE = 41;
    private static final int TAG_WEB_BLOB_FIELD = 42;
    private static final int TAG_WEB_BLOB_CAPTION_FIELD = 43;
    private static final int TAG_WEB_BLOB_EXT_FIELD = 44;
    /**
     * Zero means no datasource tag was read, and generate then emits only ownerId.
     */
    private int dsid;
    /**
     * Decoded from raw little-endian bytes, and generate uses only its first element; it stays
     * null if its tag never appears, like the caption and extension arrays.
     */
    private int[] fieldId;
    private int[] captFieldId;
    private int[] extFieldId;
    
    public WebBlobManager(int id, int options, WebComponentContainer parent) 
        {
        // Passes false for isSubComponent whatever the caller does, and options is not kept.
        super(id, parent, false);
        }
    @Override
    protected void loadTag(TaggedReader reader) throws IOException 
        {
        switch (reader.getCurrentTag())
            {
            case TAG_WEB_BLOB_DATASOURCE:
                dsid = reader.getInt();
                break;
            case TAG_WEB_BLOB_FIELD:
                fieldId = LittleEndian.toIntArray(reader.getRaw());
                break;
            case TAG_WEB_BLOB_CAPTION_FIELD:
                captFieldId = LittleEndian.toIntArray(reader.getRaw());
                break;
            case TAG_WEB_BLOB_EXT_FIELD:
                extFieldId = LittleEndian.toIntArray(reader.getRaw());
                break;
            // Unrecognised tags go to the base class, which reads the name and title tags and
            // ignores the rest.
            default:
                super.loadTag(reader);
                break;
            }
        }

    @Override
    public void generate(Appendable out, String pad, WebForm.Task task) throws IOException
        {
        out.append(pad).append("components[").append(Integer.toString(id)).append("] = new WebBlobManager({");
        out
            .append("ownerId:").append(NumberConverter.doubleToString(getOwnerId()));
        // Field lines appear only with a datasource. For example, id 5, dsid 3 and fieldId {7}
        // yield components[5] = new WebBlobManager({ownerId:…, then
        // ,content:datamodel._datasources[3]._fbyid[7] on its own line, then the closing });.
        if (dsid != 0)
            {
            if (fieldId != null)
                out.append("\n\t").append(pad).append(",content:datamodel._datasources[").append(Integer.toString(dsid)).append("]._fbyid[").append(Integer.toString(fieldId[0])).append(']');
            if (captFieldId != null)
                out.append("\n\t").append(pad).append(",caption:datamodel._datasources[").append(Integer.toString(dsid)).append("]._fbyid[").append(Integer.toString(captFieldId[0])).append(']');
            if (extFieldId != null)
                out.append("\n\t").append(pad).append(",extension:datamodel._datasources[").append(Integer.toString(dsid)).append("]._fbyid[").append(Integer.toString(extFieldId[0])).append(']');
            }
        out.append('\n').append(pad).append("});\n");
        }
    @Override
    public void appendUsedDirectoriesTo(Scanner out) throws IOException
        {
        // Each of the three arrays is reported against the same datasource, even when the array is
        // null.
        out.append(this, dsid, fieldId);
        out.append(this, dsid, captFieldId);
        out.append(this, dsid, extFieldId);
        }
    }
