/*
 * Reads one action row from a DOM element: its name comes from attribute N, and the child cells
 * supply values (V) and formulas (F) keyed by their N. applyProperties lets one action overlay
 * another, so a base action can be refined by a more specific one. The query methods read the "1"
 * flags and look inside the stored formulas.
 */
package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxAction {

    private String name;
    private String menu;


    private String actionValue;
    private String actionFormula;

    private String checked;
    private String checkedFormula;
    private String disabled;
    private String readOnly;
    private String invisible;
    private String invisibleFormula;

    public VsdxAction() {
    }

    /**
     * A cell without a V attribute is skipped entirely, so its F formula is not read either. Cell
     * names that no case matches are ignored.
     */
    public VsdxAction(Element contents) {
        name = contents.getAttribute("N");
        NodeList cells = contents.getChildNodes();
        for (int i = 0; i < cells.getLength(); ++i) {
            if (cells.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element cell = (Element)cells.item(i);
                if(!cell.hasAttribute("V"))continue;
                String value = cell.getAttribute("V");
                switch (cell.getAttribute("N")){
                    case "Menu":
                        menu = value;
                        break;
                    case "Action":
                        actionValue = value;
                        actionFormula = VsdxUtils.validateFunction(cell.getAttribute("F"));
                        break;
                    case "Checked":
                        checked = value;
                        checkedFormula = VsdxUtils.validateFunction(cell.getAttribute("F"));
                        break;
                    case "Disabled":
                        disabled = value;
                        break;
                    case "ReadOnly":
                        break;
                    case "Invisible":
                        invisible = value;
                        invisibleFormula = VsdxUtils.validateFunction(cell.getAttribute("F"));
                        break;
                }

            }
        }
    }

    /**
     * Only non-null fields of the other action overwrite this one, and a null argument changes
     * nothing. Applying a base first and then a local action therefore leaves the local values in
     * place.
     */
    public void applyProperties(VsdxAction action){
        if(action == null) return;
        if(action.name != null) name = action.name;
        if(action.menu != null) menu = action.menu;

        if(action.actionValue != null) actionValue = action.actionValue;
        if(action.actionFormula != null) actionFormula = action.actionFormula;

        if(action.checked != null) checked = action.checked;
        if(action.checkedFormula != null) checkedFormula = action.checkedFormula;
        if(action.disabled != null) disabled = action.disabled;
        if(action.readOnly != null) readOnly = action.readOnly;
        if(action.invisible != null) invisible = action.invisible;
        if(action.invisibleFormula != null) invisibleFormula = action.invisibleFormula;

    }

    public String getActionFormula() {
        return actionFormula;
    }

    public String getActionValue() {
        return actionValue;
    }

    public String getCheckedFormula() {
        return checkedFormula;
    }

    public String getName() {
        return name;
    }

    /**
     * True when any of the action, checked or invisible formulas refers to the shape's own
     * properties.
     */
    public boolean doesAffectProperties(){
        return doesFormulaAffectShapeProperties(actionFormula) ||
                doesFormulaAffectShapeProperties(checkedFormula)||
                doesFormulaAffectShapeProperties(invisibleFormula);

    }

    // counts "prop." references that are not qualified by another sheet ("!prop.")
    private boolean doesFormulaAffectShapeProperties(String formula){
        if(formula == null)return false;
        // split takes a regular expression, so the "." matches any character, and lowercasing
        // makes the match case-insensitive. For example, "setf(prop.a,1)" yields 1 and 0, so the
        // result is true, while "page!prop.a" yields 1 and 1, so it is false.
        int propsCount = formula.toLowerCase().split("prop.").length -1;
        int outerPropsCount = formula.toLowerCase().split("!prop.").length -1;

        return (propsCount - outerPropsCount > 0);
    }

    public String getMenu() {
        return menu;
    }

    public String getChecked() {
        return checked;
    }

    /**
     * Disabled only when the value is exactly "1". A null or any other value counts as enabled.
     */
    public boolean isEnabled() {
        return !"1".equals(disabled);
    }

    public boolean isVisible() {
        return !"1".equals(invisible);
    }

    /**
     * Marks an action whose formula is the literal text "No Formula".
     */
    public boolean isGroup() {
        return "No Formula".equals(actionFormula);
    }

}
