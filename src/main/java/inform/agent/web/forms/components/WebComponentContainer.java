/*
 * Container component that builds its children while loading. Each id or type tag in its stream
 * starts a child: the header gives its type, id and options, and its body is read from a
 * sub-stream. The type code picks the concrete class, and each child is created with this
 * container as parent and kept in components in load order.
 */
package inform.agent.web.forms.components;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class WebComponentContainer extends WebComponent
    {
    private static final int TAG_WEB_COMPONENT_ID = 1;
    private static final int TAG_WEB_COMPONENT_TYPE = 2;
    private static final int TAG_WEB_COMPONENT_OPTIONS = 3;

    private static final int COMPONENT_WC_FORM_MENU = 1601;
    private static final int COMPONENT_WC_FORM_LAUNCHER = 1602;
    private static final int COMPONENT_WC_BLOB_MANAGER = 1604;
    private static final int COMPONENT_WC_REPORT_LAUNCHER = 1605;
    private static final int COMPONENT_WC_QUERY_LAUNCHER = 1606;

    /**
     * Receives only children created in this container's loadTag.
     */
    public final Collection<WebComponent> components = new ArrayList<>();

    public WebComponentContainer(int id, WebComponentContainer parent, boolean isSubComponent)
        {
        super(id, parent, isSubComponent);
        }

    @Override
    protected void loadTag(TaggedReader reader) throws IOException
        {
        switch (reader.getCurrentTag())
            {
            // Both tags start a child. The header layouts differ, and loadTypedComponent reads the
            // one the current tag names.
            case TAG_WEB_COMPONENT_ID:
            case TAG_WEB_COMPONENT_TYPE:
                {
                components.add(loadTypedComponent(reader));
                break;
                }
            default:
                super.loadTag(reader);
            }
        }
    protected WebComponent loadTypedComponent(TaggedReader reader) throws IOException
        {
        int cid;
        int type;
        int options;
        if (reader.getCurrentTag() == TAG_WEB_COMPONENT_ID)
            {
            // The id tag carries three ints, read in the order id, type, options.
            cid = reader.getInt();
            type = reader.getInt();
            options = reader.getInt();
            }
        else
            {
            // packed header: type, id, ..., options at index 6
            int[] header = LittleEndian.toIntArray(reader.getRaw());
            type = header[0];
            cid = header[1];
            options = header[6];
            }
        WebComponent c = createTypedComponent(type, cid, options);
        // The child reads its own tags from the sub-stream of the current tag.
        c.load(reader.getSubStreamReader());
        return c;
        }
    protected WebComponent createTypedComponent(int type, int id, int options)
        {
        switch (type)
            {
            case 1101:
                return new WebFolder(id, options, this);
            case 1102:
                return new WebDatasource(id, options, this);
            case 1103:
                return new WebScriptLauncher(id, options, this);
            case COMPONENT_WC_FORM_MENU:
                return new WebMenu(id, options, this);
            case COMPONENT_WC_FORM_LAUNCHER:
                return new WebFormLauncher(id, options, this);
            case COMPONENT_WC_REPORT_LAUNCHER:
                return new WebReportLauncher(id, options, this);
            case COMPONENT_WC_QUERY_LAUNCHER:
                return new WebQueryLauncher(id, options, this);
            case COMPONENT_WC_BLOB_MANAGER:
                return new WebBlobManager(id, options, this);
            default:
                // Unknown codes still yield a component that keeps the type code, so its
                // sub-stream is loaded like any other.
                return new WebUnknownComponent(id, options, this, type);
            }
        }
    }
