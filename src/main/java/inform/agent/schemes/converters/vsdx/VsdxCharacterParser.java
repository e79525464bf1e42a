/*
 * Walks the rows of a shape's character section and fills the shape's VsdxCharacter list. Each row
 * is found by its IX or newly created, and then every known cell writes its V value into the
 * matching field. Rows and cells that are not elements are skipped, as are cell names with no
 * case.
 */
package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Helper class to parse Vsdx characters
 */
public class VsdxCharacterParser extends VsdxRowsSectionParser {

    VsdxCharacterParser(VsdxParser vsdxParser, Element characterNode){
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

        for (int i = 0; i < cnt; i++) {
            Node item = childNodes.item(i);
            if((item == null) || (item.getNodeType() != Node.ELEMENT_NODE)) continue;

            NodeList cells = item.getChildNodes();
            if(cells == null)continue;

            // A row without IX gets an empty string, so all such rows resolve to the same entry.
            String IX = ((Element) item).getAttribute("IX"); 
            VsdxCharacter row = shape.findCharacterById(IX);
            // A new row is seeded from shape.Character before the cells are read, so the row's own
            // cells override those defaults. An existing row is updated in place.
            if(row == null){
                row = new VsdxCharacter();
                row.IX = IX;
                shape.Characters.add(row);
                if(shape.Character != null) row.applyProperties(shape.Character);
            }

            int cntj = cells.getLength();
            for(int j=0; j<cntj; j++){
                if(cells.item(j).getNodeType()!= Node.ELEMENT_NODE) continue;

                Element cell = (Element) cells.item(j);
                // Unlike VsdxAction, a cell without V is not skipped: getAttribute then yields an
                // empty string, which overwrites the field.
                final String cellValue = cell.getAttribute("V");
                // The XML name "DblUnderline" maps to DoubleULine, and the remaining names match
                // their fields.
                switch(cell.getAttribute("N")){
                    case "Font":
                        row.Font = cellValue;
                        break;
                    case "Size":
                        row.Size = cellValue;
                        break;
                    case "Style":
                        row.Style = cellValue;
                        break;
                    case "Color":
                        row.Color = cellValue;
                        break;
                    case "Case":
                        row.Case = cellValue;
                        break;
                    case "Strikethru":
                        row.Strikethru = cellValue;
                        break;
                    case "Pos":
                        row.Pos = cellValue;
                        break;
                    case "DblUnderline":
                        row.DoubleULine = cellValue;
                        break;
                    case "DoubleStrikethrough":
                        row.DoubleStrikethrough = cellValue;
                        break;
                    case "FontScale":
                        row.FontScale = cellValue;
                        break;
                    case "ColorTrans":
                        row.ColorTrans = cellValue;
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }	
}
