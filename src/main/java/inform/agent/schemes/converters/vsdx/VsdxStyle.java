/*
 * Plain data holder for one style: its ID and name, the IDs of the line, fill and text styles it
 * refers to, maps of cell, character and paragraph values, and a list of fill-gradient rows. The
 * three static sets group cell names into line, fill and text properties, the same three groups
 * the TYPE enum names.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VsdxStyle {

    /**
     * Membership tests use exact, case-sensitive cell names, since these are HashSets of strings.
     */
    public static final Set<String> LINESTYLE_PROPS = new HashSet<>(Arrays.asList(
            "LineColor", "LinePattern", "LineWeight", "LineCap",
            "BeginArrow", "EndArrow", "LineColorTrans", "CompoundType",
            "BeginArrowSize", "EndArrowSize", "Rounding",
            "LineGradientDir", "LineGradientAngle", "LineGradientEnabled"));
    public static final Set<String> FILLSTYLE_PROPS = new HashSet<>(Arrays.asList(
            "FillForegnd", "FillForegndTrans", "FillBkgnd", "FillBkgndTrans",
            "FillPattern", "FillGradientDir", "FillGradientAngle",
            "FillGradientEnabled", "RotateGradientWithShape",
            "UseGroupGradient", "Contrast", "Brightness", "Gamma"));
    public static final Set<String> TEXTSTYLE_PROPS = new HashSet<>(Arrays.asList(
            "TxtPinX", "TxtPinY", "TxtLocPinX", "TxtLocPinY",
            "TxtAngle", "TxtWidth", "TxtHeight", "LeftMargin", "RightMargin",
            "TopMargin", "BottomMargin", "TextDirection", "VerticalAlign",
            "TextBkgnd", "TextBkgndTrans", "DefaultTabStop"));

    public static enum TYPE { LINESTYLE, FILLSTYLE, TEXTSTYLE };

    public String ID;
    public String Name;
    public String LineStyleID;
    public String FillStyleID;
    public String TextStyleID;
    /**
     * None of the maps or the list is initialised here, so each stays null until something assigns
     * it.
     */
    public Map<String, String> cellValues;
    public Map<String, String> characterValues;
    public Map<String, String> paragraphValues;
    public List<Map<String, String>> fillGradientValues;

}
