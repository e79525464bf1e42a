/*
 * Array property of report controls that accepts only DReportControl items from scripts, writes
 * nested named controls as text and lists its components.
 */
package inform.agent.mtd.obj.report;

import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.util.ArrayList;

public class DReportControls extends DArray {
    public DReportControls(DProperty object, String name) {
        super(object, name, 66);
    }

    @Override
    public boolean isDefault() {
        // The array is default only when option 2 is set and it holds no items.
        return checkPropOptions(2) && properties.isEmpty();
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // Any object that is not a report control is rejected with null.
        if(checkAssignType(obj, DReportControl.class))
            return (DReportControl)obj;
        else
            return null;
    }

    @Override
    protected void doAssign(DItem source) {
        if(checkAssignType(source, getClass())) {
            DReportControls sourceProperties = (DReportControls) source;
            for(DProperty property : sourceProperties.properties) {
                if(checkAssignType(property, DReportControl.class)) {
                    DReportControl sourceControl = (DReportControl) property;
                    int[] unassigned = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
            }
        }
    }

    /**
     * Recurses into each control's children first, so for a control A with child B, B's text is
     * written before A's. Then each text-name-storable item is written with options 4, at level 0
     * and with no leading comma.
     */
    public StringBuilder storeNamedControls(StringBuilder out) {
        for(DProperty prop : properties) {
            if(prop instanceof DReportControl) {
                ((DReportControl)prop).children.storeNamedControls(out);
            }
        }
        
        for (DProperty p:properties) {
            if (p instanceof DObject) {
                DObject obj = ((DObject)p);
                if (obj.isTextNameStorable())
                    obj.storeTextContent(4,out,0,false);
            }
        }

        // Returns the same builder that was passed in, so calls can be chained.
        return out;
    }

    public ArrayList<DComponent> getComponents() {
        ArrayList<DComponent> components = new ArrayList<>();
        for(DProperty property : properties) {
            if(property instanceof DComponent)
                components.add((DComponent) property);
        }
        return components;
    }
}
