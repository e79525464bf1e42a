package inform.agent.schemes.converters.odg.content;

import java.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The OdgFrame superclass constructor with no arguments runs here, so attributes of the image
 * element itself are not parsed into frame fields.
 */
public class OdgImage extends OdgFrame {

    /** Декодированные данные изображения */
    private byte[] decodedBytes;

    /** Имя файла */
    private final String fileName;

    /** MIME-тип изображения */
    private String drawMimeType;

    /**
    *   Конструктор
    *   @param element - элемент, содержащий изображение
    */
    public OdgImage(Element element) {
        // Получение информации и дополнительной инфорамции по изображению
        String xlinkHred =  element.getAttribute("xlink:href");
        int slashIndex = xlinkHred.lastIndexOf("/");
        // When there is no slash, lastIndexOf gives -1 and the whole href becomes the file name.
        this.fileName = xlinkHred.substring(slashIndex +1);

        // Цикл для поиска параграфов и встроенных бинарных данных
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i ++) {
            Node node = nodeList.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) node;
                String tagName =  el.getTagName();
                // This checks the image element, not the child, so the MIME type is set only if
                // the image has at least one child element.
                if(element.hasAttribute("draw:mime-type")) {
                    this.drawMimeType = element.getAttribute("draw:mime-type");
                }

                if (tagName.equals("text:p")) {
                    if(el.getTextContent().length() != 0) {
                        text = new OdgText(element);
                    }
                }

                if(tagName.equals("office:binary-data")) {
                    // Whitespace and line breaks inside the embedded data are removed, because the
                    // Base64 decoder rejects them.
                    String base64String = el.getTextContent().replaceAll("\\s+", "");
                    decodedBytes = Base64.getDecoder().decode(base64String);
                }
            }
        }
    }

    /**
    *   Функция, возвращающая тип изображения
    *   @return - тип изображения
    */
    public String getType() {
        if(drawMimeType == null) {
            return null;
        }

        // Returns the subtype, so "image/png" gives "png"; a type without a slash gives null.
        int index = drawMimeType.indexOf('/');
        if(index == -1) {
            return null;
        }

        return drawMimeType.substring(index + 1);
    }

    /**
    *   Функция, возвращающая бинарный массив изображения
    *   @return - бинарный массив
    */
    public byte[] binaryData() {
        return decodedBytes;
    }

    /**
    *   Функция, возвращающая имя изображения
    *   @return - название изображения
    */
    public String getFileName() {
        return fileName;
    }
}
