/*
 * Holds one agreement subject, made of a name, data-source, component and field ids, and two
 * direction switches, and writes them under tags 1 to 6.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAgreementSubj extends DObject {
    public DAgreementSubj(DProperty object) {
        super(object, null, 32);
    }

    /**
     * True when every property is either default or not storable, and also true when there are no
     * properties, so one storable changed value makes the whole subject non-default.
     */
    public boolean isDefault() {
        for (DProperty p : this.properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }

        return true;
    }

    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Tags 1 to 6 match the cases DAgreementSubjList reads when it fills a subject.
        this.name.storeTaggedContentAs(1, out);
        this.datasourceId.storeTaggedContentAs(2, out);
        this.componentId.storeTaggedContentAs(3, out);
        this.fieldId.storeTaggedContentAs(4, out);
        this.agreesUp.storeTaggedContentAs(5, out);
        this.agreesDown.storeTaggedContentAs(6, out);
    }

    public final DPropertyString name = new DPropertyString(this, "name", 2097154);
    public final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
    public final DPropertyInt componentId = new DPropertyInt(this, "componentId", 32770);
    public final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);
    public final DPropertyBool agreesUp = new DPropertyBool(this, "agreesUp", 32770);
    public final DPropertyBool agreesDown = new DPropertyBool(this, "agreesDown", 32770);
}
