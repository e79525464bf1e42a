/*
 * Describes a form associated with a parameter: a metadata node, launch bindings, and datasource,
 * field and control ids.
 */
package inform.agent.mtd.obj;

public class DParamAssocForm extends DObject {
    public DParamAssocForm(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault(){
        // Only prop option 2 and the node decide defaultness. Non-default launch parameters or ids
        // do not make the object non-default.
        return checkPropOptions(2) && node.isDefault();
    }

    protected final DPropertyMetadataNode node = new DPropertyMetadataNode(this, "node", 2);
    protected final DLaunchBindings parameters = new DLaunchBindings(this, "launchParams");
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasource", 32770);
    protected final DPropertyInt field = new DPropertyInt(this, "field", 32770);
    protected final DPropertyInt control = new DPropertyInt(this, "control", 32770);
}
