/*
 * A non-visual component of type 403 holding node, datasource, field, file-filter and signature
 * settings, read from and written to a flat tagged stream. Each property owns one tag from 40 to
 * 53, with 41 not used, and load and store use the same numbers, so a stored component loads back
 * into the same properties. It writes directly to the given writer without a nested raw block.
 * Tags outside its own set are passed to the base class loader.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DExternalFilesComponent extends NonVisualComponent {

    protected final DPropertyMetadataNode nodeId = new DPropertyMetadataNode(this, "nodeId", 2);
    protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
    protected final DPropertyInt dataField = new DPropertyInt(this, "dataField", 32770);
    protected final DPropertyInt captionField = new DPropertyInt(this, "captionField", 32770);
    protected final DPropertyString fileDescription = new DPropertyString(this, "fileDescription", 2097154);
    protected final DPropertyBool multiSelect = new DPropertyBool(this, "multiSelect", 32770);
    protected final DPropertyNodeRef nodeRef = new DPropertyNodeRef(this, "nodeRef", 2);
    protected final DPropertyInt fileExtId = new DPropertyInt(this, "fileExtId", 32770);
    protected final DPropertyString dlgFilter = new DPropertyString(this, "dlgFilter", 2097154);
    protected final DPropertyBool lockReadOnly = new DPropertyBool(this, "lockReadOnly", 32770);
    protected final DPropertyBool packageSaving = new DPropertyBool(this, "packageSaving", 32770);
    protected final DPropertyInt signDatasourceId = new DPropertyInt(this, "signDatasourceId", 32770);
    protected final DPropertyInt signDataField = new DPropertyInt(this, "signDataField", 32770);

    public DExternalFilesComponent(int componentId, int window) {
        // The type code 403 goes to the base class together with the component id and window.
        super(403, componentId, window);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Reads until tag 0; the label lets case 0 leave the loop rather than only the switch.
        loadTagLoop: for(;;) {
            switch (in.getNextTag()) {
            case 0:
                break loadTagLoop;
            case 40:
                nodeId.loadTaggedContent(in);
                break;
            case 42:
                datasourceId.loadTaggedContent(in);
                break;
            case 43:
                dataField.loadTaggedContent(in);
                break;
            case 44:
                captionField.loadTaggedContent(in);
                break;
            case 45:
                fileDescription.loadTaggedContent(in);
                break;
            case 46:
                multiSelect.loadTaggedContent(in);
                break;
            case 47:
                nodeRef.loadTaggedContent(in);
                break;
            case 48:
                fileExtId.loadTaggedContent(in);
                break;
            case 49:
                dlgFilter.loadTaggedContent(in);
                break;
            case 50:
                lockReadOnly.loadTaggedContent(in);
                break;
            case 51:
                packageSaving.loadTaggedContent(in);
                break;
            case 52:
                signDatasourceId.loadTaggedContent(in);
                break;
            case 53:
                signDataField.loadTaggedContent(in);
                break;
            default:
                // Tags without their own case go to the base class so they are still read, and the
                // loop then continues.
                super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out)
            throws IOException {
        // The base class fills the header first; the properties then follow directly on out, with
        // no block wrapper or end tag written here.
        getHeader(header);
        // Properties are written in ascending tag order, the same order the load switch lists
        // them.
        nodeId.storeTaggedContentAs(40, out);
        datasourceId.storeTaggedContentAs(42, out);
        dataField.storeTaggedContentAs(43, out);
        captionField.storeTaggedContentAs(44, out);
        fileDescription.storeTaggedContentAs(45, out);
        multiSelect.storeTaggedContentAs(46, out);
        nodeRef.storeTaggedContentAs(47, out);
        fileExtId.storeTaggedContentAs(48, out);
        dlgFilter.storeTaggedContentAs(49, out);
        lockReadOnly.storeTaggedContentAs(50, out);
        packageSaving.storeTaggedContentAs(51, out);
        signDatasourceId.storeTaggedContentAs(52, out);
        signDataField.storeTaggedContentAs(53, out);
    }
    
}
