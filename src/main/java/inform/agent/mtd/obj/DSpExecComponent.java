/*
 * Loads and stores a stored-procedure call component. loadTaggedContent reads tags until tag 0
 * into the procedure name, target nodes, result settings and two parameter collections, passing
 * other tags to the superclass. storeTaggedContent writes the same values in its own order. Both
 * collections travel as nested streams: search parameters under tag 45, and procedure parameters
 * under tag 50, which loadParameters unpacks.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSpExecComponent extends NonVisualComponent {

    public DSpExecComponent(int id, int options) {
        super(501, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        loop: while (true) {
            int tag = in.getNextTag();
            switch (tag) {
                case 0:
                    break loop;
                case 40:
                    storedProcName.loadTaggedContent(in);
                    break;
                case 41:
                    obsoleteDatabase.loadTaggedContent(in);
                    break;
                case 42:
                    // The description belongs to the superclass but uses tag 42 in this component.
                    super.description.loadTaggedContent(in);
                    break;
                case 43:
                    type.loadTaggedContent(in);
                    break;
                case 44:
                    searchNode.loadTaggedContent(in);
                    break;
                case 45:
                    // Tag 45 holds a nested stream parsed directly by the search parameter map.
                    searchParameters.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 46:
                    resultDataType.loadTaggedContent(in);
                    break;
                case 47:
                    resultKind.loadTaggedContent(in);
                    break;
                case 48:
                    resultTableNode.loadTaggedContent(in);
                    break;
                case 49:
                    databaseNode.loadTaggedContent(in);
                    break;
                case 50:
                    // Tag 50 holds a nested stream of tag 1 entries, each a further nested stream.
                    loadParameters(in.getSubStreamReader());
                    break;
                default:
                    super.loadTag(in);
            }
        }
    }

    /**
     * Reads entries until tag 0 and loads each tag 1 sub-stream into spParameters, so several
     * entries feed the same collection one after another; other tags load nothing.
     */
    private void loadParameters(TaggedReader reader) throws IOException {
        loop: while (true) {
            int tag = reader.getNextTag();
            switch (tag) {
            case 0:
                break loop;
            case 1: // parameter node
                spParameters.loadTaggedContent(reader.getSubStreamReader());
                break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int []header, TaggedWriter writer) throws IOException {
        getHeader(header);
        // The write order differs from the tag numbers, but the loader dispatches by tag, so order
        // does not matter on reading.
        super.description.storeTaggedContentAs(42, writer);
        storedProcName.storeTaggedContentAs(40, writer);
        obsoleteDatabase.storeTaggedContentAs(41, writer);
        databaseNode.storeTaggedContentAs(49, writer);
        type.storeTaggedContentAs(43, writer);
        searchNode.storeTaggedContentAs(44, writer);
        resultDataType.storeTaggedContentAs(46, writer);
        resultKind.storeTaggedContentAs(47, writer);
        resultTableNode.storeTaggedContentAs(48, writer);
        // Parameter collections are written only when they hold something, so an empty collection
        // produces no 50 or 45 tag.
        if (!spParameters.isEmpty())
            spParameters.storeTaggedContentAsNonEmptyStream(50, writer);
        if (!searchParameters.isEmpty())
            searchParameters.storeTaggedContentAsNonEmptyStream(45, writer);
    }

    /**
     * Names passed to the type enum below.
     */
    public static final String[] types = {"storedProc", "delete"};

    /**
     * Names passed to the resultKind enum below.
     */
    public static final String[] kinds = {"none", "value", "dataSet", "parameters"};

    public static final String[] paramTypes = {"spptIn", "spptInOut", "spptOut"};

    protected final DPropertyNodeRef searchNode = new DPropertyNodeRef(this, "searchNode", 2);
    protected final DPropertyNodeRef databaseNode = new DPropertyNodeRef(this, "databaseNode", 2);
    // Индекс типа данных результата.
    protected final DPropertyEnum resultDataType = new DPropertyEnum(this, "resultDataType", 32770,
            FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
    protected final DParametersSp spParameters = new DParametersSp(this);
    protected final DParametersMap searchParameters = new DParametersMap(this);
    protected final DPropertyEnum type = new DPropertyEnum(this, "type", 32770, types);
    /**
     * Plain double read from tag 41 and written back under the same tag; databaseNode under tag 49
     * is a separate node reference.
     */
    protected final DPropertyDouble obsoleteDatabase = new DPropertyDouble(this, "obsoleteDatabase", 2);
    protected final DPropertyNodeRef resultTableNode = new DPropertyNodeRef(this, "resultTableNode", 2);
    protected final DPropertyEnum resultKind = new DPropertyEnum(this, "resultKind", 32770, kinds);
    protected final DPropertyString storedProcName = new DPropertyString(this, "storedProcName", 2097154);
}
