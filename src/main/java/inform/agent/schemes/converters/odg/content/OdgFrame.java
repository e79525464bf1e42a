/*
 * Wraps a frame element and builds the child content it carries (a text box, an image or a table),
 * each from the matching child element; any other element child is logged as unsupported and
 * skipped, and the is* checks report what was found by testing the field for null.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.Core;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgFrame extends OdgFigure{

    /** Фигуры*/
    private OdgTextBox textBox;
    private OdgImage image;
    private OdgTable table;

    /** Пустой конструктор */
    OdgFrame() {

    }

    /**
    *   Конструктор
    *   @param element - элемент, описывающий фрейм
    */
    OdgFrame(Element element) {
        super(element);

        // Цикл для поиска текстового блока, изображения, таблицы
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i ++) {
            Node node = nodeList.item(i);
            // Only element nodes are examined, so whitespace and text nodes between the children
            // are passed over.
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getNodeName();
                switch (name) {
                    case "draw:text-box":
                        // If a frame holds two children of the same kind, the later one replaces
                        // the earlier, so only one of each kind is kept.
                        textBox = new OdgTextBox((Element) node);
                        break;
                    case "draw:image":
                        image = new OdgImage((Element) node);
                        break;
                    case "table:table":
                        table = new OdgTable((Element) node);
                        break;
                    default: {
                        Core.logger.warn("Фигура: " + name + " не поддерживается");
                        break;
                    }
                }
            }
        }
    }

    /** Возвращает таблицу */
    public OdgTable getTable() {
        return table;
    }

    /** Возвращает изображение */
    public OdgImage getImage() {
        return image;
    }

    /** Проверка таблицы */
    public boolean isTable() {
        // The three flags are independent, so a frame holding both a table and an image reports
        // true for both.
        return table != null;
    }

    /** Проверка изображения */
    public boolean isPicture() {
        return image != null;
    }

    /** Проверка текстового блока */
    public boolean isTextBox() {
        return textBox != null;
    }

     /**  Возвращает текстовый блок */
    public OdgTextBox getTextBox() {
        return textBox;
    }
}
