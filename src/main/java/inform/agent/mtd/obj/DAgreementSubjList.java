/*
 * Keeps an ordered list of agreement subjects, added from script values, copied from another list
 * or read from tagged content, and writes each subject back as its own nested stream under tag 1.
 * getDefaultArrayItem supplies a blank subject, which DArray.storeSpec uses as the sample item.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAgreementSubjList extends DArray {
    public DAgreementSubjList(DProperty object, String name) {
        super(object, name, 2);
    }

    public DProperty loadScriptArrayItem(Object obj) {
        DAgreementSubj item = new DAgreementSubj(this);
        item.loadScriptValue(obj);
        return item;
    }

    /**
     * Each subject of a same-class source is copied into a fresh subject owned by this list and
     * appended; existing subjects stay, and non-subject items are skipped.
     */
    protected void doAssign(DItem source) {
        if (this.checkAssignType(source, this.getClass())) {
            for (DProperty sourceProperty : ((DAgreementSubjList) source).properties) {
                if (this.checkAssignType(sourceProperty, DAgreementSubj.class)) {
                    DAgreementSubj sourceSubj = (DAgreementSubj) sourceProperty;
                    DAgreementSubj subj = new DAgreementSubj(this);
                    subj.assign(sourceSubj);
                    this.properties.add(subj);
                }
            }
        }

    }

    public DProperty getDefaultArrayItem() {
        return new DAgreementSubj(this);
    }

    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Tracks the subject opened by the latest tag 1, and tags 2 to 6 fill that subject in any
        // order.
        DAgreementSubj agreementSubj = null;

        int tag;
        while ((tag = in.getNextTag()) != 0) {
            // Tags outside 1 to 6 match no case and are not acted on.
            switch (tag) {
                case 1:
                    // Each tag 1 starts a new subject, so a stream of name, ids, name, ids yields
                    // two subjects.
                    agreementSubj = new DAgreementSubj(this);
                    agreementSubj.name.loadTaggedContent(in);
                    this.properties.add(agreementSubj);
                    break;
                case 2:
                    // A field tag seen before any tag 1 has no subject to fill and is dropped.
                    if (agreementSubj != null) {
                        agreementSubj.datasourceId.loadTaggedContent(in);
                    }
                    break;
                case 3:
                    if (agreementSubj != null) {
                        agreementSubj.componentId.loadTaggedContent(in);
                    }
                    break;
                case 4:
                    if (agreementSubj != null) {
                        agreementSubj.fieldId.loadTaggedContent(in);
                    }
                    break;
                case 5:
                    if (agreementSubj != null) {
                        agreementSubj.agreesUp.loadTaggedContent(in);
                    }
                    break;
                case 6:
                    if (agreementSubj != null) {
                        agreementSubj.agreesDown.loadTaggedContent(in);
                    }
            }
        }

    }

    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : this.properties) {
            // Items that are not subjects are skipped rather than written.
            if (!(p instanceof DAgreementSubj))
                continue;
            DAgreementSubj agreementSubj = (DAgreementSubj) p;
            agreementSubj.storeTaggedContentAsNonEmptyStream(1, out);
        }
    }
}
