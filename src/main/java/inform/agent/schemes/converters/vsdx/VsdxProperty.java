package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.PrimParam;

import java.util.Arrays;
import java.util.Map;

/**
 * One row of a shape's Property section (shape data): name, label, type, list format and value.
 */
public class VsdxProperty {
    private static final String USER_PREFIX = "User.";

    String name;
    String label;
    /**
     * 0 string, 1 fixed list, 2 number, 3 boolean, 4 variable list, 5 date, 6 duration, 7 currency
     */
    String type;
    /**
     * For the list types, the choices separated by ';'
     */
    String format;
    String value;
    String invisible;
    String del;

    public VsdxProperty() {
    }

    /**
     * A menu action exposed as a boolean property: its menu text becomes the label and its checked
     * state the value. When the checked formula is a plain reference to a user cell, the shape's
     * own value of that cell is taken.
     */
    public VsdxProperty(VsdxAction action, Map<String, String> userVars) {
        name = action.getName();
        // '&' marks the menu accelerator, "&&" stands for '&' itself
        label = action.getMenu() == null ? null : action.getMenu().replaceAll("&(.)", "$1");
        // Type 3 is boolean.
        type = "3";
        value = action.getChecked();
        String formula = action.getCheckedFormula();
        if (formula != null) {
            // E.g. "=User.Visible" becomes "User.Visible", and the user cell "Visible" is looked
            // up.
            formula = formula.startsWith("=") ? formula.substring(1).trim() : formula;
            // When the user cell is unknown, the checked value read from the action stays.
            if (formula.startsWith(USER_PREFIX) && userVars.containsKey(formula.substring(USER_PREFIX.length())))
                value = userVars.get(formula.substring(USER_PREFIX.length()));
        }
    }

    /**
     * Overlays only the non-null fields of property onto this one, so an inherited value survives
     * unless the overriding row sets it.
     */
    public void applyProperties(VsdxProperty property) {
        if (property == null) return;
        if (property.name != null) name = property.name;
        if (property.label != null) label = property.label;
        if (property.type != null) type = property.type;
        if (property.format != null) format = property.format;
        if (property.value != null) value = property.value;
        if (property.invisible != null) invisible = property.invisible;
        if (property.del != null) del = property.del;
    }

    public String getName() {
        return name;
    }

    public boolean isDel() {
        // Only the exact text "1" marks a row as deleted.
        return "1".equals(del);
    }

    public boolean isVisible() {
        return !"1".equals(invisible);
    }

    /**
     * Parameter of a scheme block made from this row; an empty label gives the row name as the
     * caption, the list choices go to the dictionary.
     */
    public PrimParam createPrimParam() {
        PrimParam param = new PrimParam();
        param.Name = name == null ? "" : name;
        param.Caption = label == null || label.isEmpty() ? param.Name : label;
        // The cast truncates a fractional type value.
        param.Type = (int) VsdxUtils.convertDouble(type, null);
        param.Value = value == null ? "" : value;
        // E.g. format "Red;Green;Blue" gives three choices. Trailing empty choices are dropped by
        // split().
        if ((param.Type == 1 || param.Type == 4) && format != null && !format.isEmpty())
            param.Dict.addAll(Arrays.asList(format.split(";")));
        return param;
    }
}
