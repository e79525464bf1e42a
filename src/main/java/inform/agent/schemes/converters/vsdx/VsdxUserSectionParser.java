/*
 * Copies the rows of a shape's User section onto the shape. Each element row's N name chooses a
 * field: the twelve names in the switch set the matching container or list field, and any other
 * name is stored in shape.UserVars. The value is the V attribute of the row's first element child.
 * A row without such a child or without V is skipped, so it never overwrites an earlier value.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.SchemeUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxUserSectionParser extends VsdxRowsSectionParser {

    VsdxUserSectionParser(VsdxParser vsdxParser, Element userNode) {
        super(vsdxParser, userNode);
    }

    public void parse(VsdxShape shape) {
        // There is no null guard here, unlike the tabs parser; a null section makes getChildNodes
        // throw NullPointerException.
        Element userSection = getSectionNode();

        NodeList rows = userSection.getChildNodes();
        String rowN;
        String cellValue;

        for (int i = 0; i < rows.getLength(); ++i) {
            if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element row = (Element)rows.item(i);
            rowN = row.getAttribute("N");
            // Only the first element child is read; any later cells in the row are ignored.
            Element firstChild = SchemeUtils.getFirstElement(row.getChildNodes());
            if (firstChild == null) continue;
            if (!firstChild.hasAttribute("V")) continue;
            cellValue = firstChild.getAttribute("V");
            // A row without N gives "" from getAttribute, which falls to the default branch and is
            // stored under the key "".
            switch (rowN) {
            case "msvStructureType":                  shape.msvStructureType = cellValue; break;
            case "msvSDContainerMargin":              shape.msvSDContainerMargin = cellValue; break;
            case "msvSDContainerResize":              shape.msvSDContainerResize = cellValue; break;
            case "msvSDContainerLocked":              shape.msvSDContainerLocked = cellValue; break;
            case "msvShapeCategories":                shape.msvShapeCategories = cellValue; break;
            case "msvSDContainerRequiredCategories":  shape.msvSDContainerRequiredCategories = cellValue; break;
            case "msvSDContainerExcludedCategories":  shape.msvSDContainerExcludedCategories = cellValue; break;
            case "msvSDContainerHeadingEdge":         shape.msvSDContainerHeadingEdge = cellValue; break;
            case "msvSDListAlignment":                shape.msvSDListAlignment = cellValue; break;
            case "msvSDListDirection":                shape.msvSDListDirection = cellValue; break;
            case "msvSDListRequiredCategories":       shape.msvSDListRequiredCategories = cellValue; break;
            case "msvSDListExcludedCategories":       shape.msvSDListExcludedCategories = cellValue; break;
            // A repeated row name overwrites the earlier entry, because put replaces existing
            // keys.
            default:                                  shape.UserVars.put(rowN, cellValue);
            }
        }
    }
}
