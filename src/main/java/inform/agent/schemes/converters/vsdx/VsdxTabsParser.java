/*
 * Reads a tab section into a VsdxTabs for a shape. Each element child of the section is a row, and
 * each element cell in a row whose N name begins with "Position" or "Alignment" stores its V value
 * on the tab whose index is the rest of that name. Cells for the same index merge into one tab
 * across rows, and tabs are created in document order the first time an index appears. shape.Tabs
 * is set only when at least one tab was found, so a section without tab cells leaves the shape's
 * existing value alone.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxTabsParser extends VsdxRowsSectionParser {
    VsdxTabsParser(VsdxParser vsdxParser, Element characterNode) {
        super(vsdxParser, characterNode);
    }

    public void parse(VsdxShape shape) {
        if (shape == null) return;
        Element characterSection = getSectionNode();
        if (characterSection == null) return;

        NodeList childNodes = characterSection.getChildNodes();
        if (childNodes == null) return;
        int cnt = childNodes.getLength();
        if (cnt == 0) return;

        // The list is created up front because findVsdxTabByIndex returns null for a null list,
        // which would add duplicates.
        VsdxTabs Tabs = new VsdxTabs();
        Tabs.TabList = new ArrayList<>();
        Node item, itemj;
        NodeList cells;
        Element Cell;
        int i, j, cntj, alignmentNameLen = VsdxTabs.ALIGNMENT_NAME.length(), positionNameLen = VsdxTabs.POSITION_NAME.length();
        String cellValue;
        VsdxTabs.VsdxTab Tab;
        for (i = 0; i < cnt; ++i) {
            item = childNodes.item(i);
            if (item == null || item.getNodeType() != Node.ELEMENT_NODE) continue;
            cells = item.getChildNodes();
            if (cells == null) continue;
            cntj = cells.getLength();
            for (j = 0; j < cntj; ++j) {
                itemj = cells.item(j);
                // Text nodes such as whitespace between cells are skipped before the cast to
                // Element.
                if (itemj.getNodeType() != Node.ELEMENT_NODE) continue;
                Cell = (Element)cells.item(j);
                cellValue = Cell.getAttribute("V");
                String attributeN = Cell.getAttribute("N");
                assert attributeN != null;
                // Example: N="Position2" gives index "2", and a later "Alignment2" finds and fills
                // the same tab. A bare "Position" gives index "", which VsdxTabs.applyProperties
                // later skips.
                if (attributeN.startsWith(VsdxTabs.POSITION_NAME)) {
                    String index = attributeN.substring(positionNameLen);
                    Tab = Tabs.findVsdxTabByIndex(index);
                    if (Tab == null) {
                        Tab = new VsdxTabs.VsdxTab();
                        Tab.Index = index;
                        Tabs.TabList.add(Tab);
                    }
                    Tab.Position = cellValue;
                }
                else if (attributeN.startsWith(VsdxTabs.ALIGNMENT_NAME))  {
                    String index = attributeN.substring(alignmentNameLen);
                    Tab = Tabs.findVsdxTabByIndex(index);
                    if (Tab == null) {
                        Tab = new VsdxTabs.VsdxTab();
                        Tab.Index = index;
                        Tabs.TabList.add(Tab);
                    }
                    Tab.Alignment = cellValue;
                }
            }
        }
        // No tabs are attached when no cell matched either prefix.
        if (!Tabs.TabList.isEmpty()) shape.Tabs = Tabs;
    }

}
