package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser of a shape's Property section (shape data rows).
 */
public class VsdxPropertyParser extends VsdxRowsSectionParser {

    VsdxPropertyParser(VsdxParser vsdxParser, Element propertyNode) {
        super(vsdxParser, propertyNode);
    }

    /**
     * Merges the rows of the Property section into shape.Properties: a row named like an existing
     * property (e.g. one inherited from the master) updates it, any other row is appended.
     */
    void parse(VsdxShape shape) {
        if (shape == null)
            return;

        // Captured before the loop, so rows appended here are never matched against each other.
        final boolean empty = shape.Properties.isEmpty();
        for (Element row : getRows()) {
            VsdxProperty parsed = new VsdxProperty();
            // A row without N gets the name "", so all such rows share that name.
            parsed.name = row.getAttribute("N");
            // Del is set only when present, so applyProperties keeps an inherited deletion flag.
            if (row.hasAttribute("Del"))
                parsed.del = row.getAttribute("Del");

            NodeList cells = row.getChildNodes();
            for (int i = 0; i < cells.getLength(); i++) {
                if (cells.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element cell = (Element) cells.item(i);
                // Cells without V are skipped so they cannot overwrite inherited values with empty
                // strings.
                if (!cell.hasAttribute("V"))
                    continue;
                String cellValue = cell.getAttribute("V");
                // Cells other than these five are ignored.
                switch (cell.getAttribute("N")) {
                    case "Label":
                        parsed.label = cellValue;
                        break;
                    case "Type":
                        parsed.type = cellValue;
                        break;
                    case "Format":
                        parsed.format = cellValue;
                        break;
                    case "Value":
                        parsed.value = cellValue;
                        break;
                    case "Invisible":
                        parsed.invisible = cellValue;
                        break;
                    default:
                        break;
                }
            }

            // If the shape had no properties before this call, every row is appended, even when
            // two rows have the same name.
            VsdxProperty p = empty ? null : shape.findPropertyByName(parsed.name);
            if (p == null)
                shape.Properties.add(parsed);
            else
                p.applyProperties(parsed);
        }
    }
}
