/*
 * Models a report control as a node in a tree: parent points up, children holds the controls
 * below, and setParent keeps both sides in step. Controls with a non-empty script name add
 * themselves to a public-id list.
 */
package inform.agent.mtd.obj.report;

import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DFont;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyAction;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;

import java.util.ArrayList;

public class DReportControl extends DComponent {
    public DReportControl() {
        super(true);
    }

    public DReportControl parent() {
        return parent;
    }

    /**
     * Returns early when the parent is unchanged. Otherwise it removes this control from the old
     * parent's children before adding it to the new one, so the control is listed under only one
     * parent at a time.
     */
    public void setParent(DReportControl parent) {
        if(this.parent == parent)
            return;
        DReportControl oldParent = this.parent;
        this.parent = parent;
        if(oldParent != null)
            oldParent.children.remove(this);
        if(this.parent != null)
            this.parent.children.add(this);
        font.setStorableBy(parentFont, false);
    }

    @Override
    public ArrayList<DComponent> getChildren() {
        // Returns a fresh copy, so callers can change the list without altering children.
        return new ArrayList<>(children.getComponents());
    }

    public void getPublicIds(ArrayList<DProperty> publicIds) {
        if( !scriptName.isEmpty())
            publicIds.add(this);
    }

    protected DReportControl parent = null;
    protected final DPropertyAction action = new DPropertyAction(this, "action");    // Event when pressed
    protected DReportControls children = new DReportControls(this, "children");
    protected final DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 536870911, DColors.VALUES, DColors.NAMES);
    protected final DFont font = new DFont(this, "font");
    protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);    // Should we use the parent font
}
