/*
 * One path step: a metadata table node plus a field property bound to that table.
 */
package inform.agent.mtd.obj;

public class DFieldPathItem extends DObject {
    public DFieldPathItem(DProperty object) {
        super(object, null, 32);
    }

    public final DPropertyMetadataNode table = new DPropertyMetadataNode(this, "table");
    public final DPropertyField field = new DPropertyField(this, "field", 32768, table);
}
