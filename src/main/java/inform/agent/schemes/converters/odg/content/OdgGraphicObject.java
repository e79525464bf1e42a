package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of all shapes: reads the name, styles, layer, path, viewBox, text, glue points and id
 * shared by every drawing element.
 */
public abstract class OdgGraphicObject {

    /** Основной, графический стиль объекта */
    OdgStyleStyle styleName;

    /** Стиль текста, если он есть, внутри */
    OdgStyleStyle textStyleName;

    /** Текст */
    OdgText text;

    /** Имя слоя - локальное имя слоя, в котором объект находится */
    String drawLayer;

    /** Имя фигуры, указанное        пользователем в редакторе */
    String drawName;

    /** Угол поворота объекта */
    double rotateAngle;

    /** Команды контура, полученные из атрибута svg:d */
    List<OdgEnhancedGeometry.OdgCommand> listOdgCommand;

    /** Пользовательские точки соединения */
    List<OdgGluePoint> listCustomGluePoint;

    /** Основная точка начала координат объекта */
    int[] svgViewBox = {0, 0, 21600, 21600};

    /** Id */
    int drawId = -1;

    /** Пустой конструктор */
    OdgGraphicObject() {

    }

    /** Конструктор принимает объект, у которого берётся уникальная часть стилей */
    OdgGraphicObject(Element element) {
        // Always created by this constructor, so getCustomGluePoint returns an empty list rather
        // than null when there are no glue points.
        this.listCustomGluePoint = new ArrayList<>();
        if(element.hasAttribute("draw:name")) {
            this.drawName =  element.getAttribute("draw:name");
        }

        // Устанавливаем стиль
        if(element.hasAttribute("draw:style-name")) {
            OdgAutomaticStyles automaticStyles = new OdgAutomaticStyles(element.getAttribute("draw:style-name"));
            this.styleName = automaticStyles.getStyleByName(element.getAttribute("draw:style-name"));
        }

        // Устанавливаем текстовый стиль
        if(element.hasAttribute("draw:text-style-name")) {
            OdgAutomaticStyles automaticStyles = new OdgAutomaticStyles(element.getAttribute("draw:text-style-name"));
            this.textStyleName = automaticStyles.getStyleByName(element.getAttribute("draw:text-style-name"));;
        }

        // Устанавливаем имя слоя
        if(element.hasAttribute("draw:layer")) {
            this.drawLayer = element.getAttribute("draw:layer");
        }

        // Разбиваем контур на команды и числа
        if(element.hasAttribute("svg:d")) {
            String path = element.getAttribute("svg:d");
            // Letters and numbers are matched, including decimals such as 1.5 or .5.
            Pattern commandPattern = Pattern.compile("[a-zA-Z]|-?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");
            Matcher commandMatcher = commandPattern.matcher(path);
            StringBuilder builder = new StringBuilder();
            while (commandMatcher.find()) {
                String command = commandMatcher.group();
                builder.append(command).append(" ");
            }
            // An svg:d with no matches yields an array holding one empty string.
            String[] arr = builder.toString().trim().split(" ");

           // Парсер OdgCommand
            OdgEnhancedGeometry geometry = new OdgEnhancedGeometry();
            this.listOdgCommand = geometry.svgParsing(arr);
        }

        // Устанавливаем основную точку начала координат
        if(element.hasAttribute("svg:viewBox")) {
            String svgViewBox =  element.getAttribute("svg:viewBox");
            String[] splitValues = svgViewBox.split(" ");
            // Exactly four space-separated integers are expected; fewer or non-integer values
            // throw at runtime.
            this.svgViewBox[0] = Integer.parseInt(splitValues[0]);
            this.svgViewBox[1] = Integer.parseInt(splitValues[1]);
            this.svgViewBox[2] = Integer.parseInt(splitValues[2]);
            this.svgViewBox[3] = Integer.parseInt(splitValues[3]);
        }

        // Цикл для поиска параграфов, списков, точек соединения
        if(element.hasChildNodes()) {
            NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i ++) {
                Node node = nodeList.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) node;
                    String tagName =  el.getTagName();
                    if (tagName.equals("text:p")) {
                        if(el.getTextContent().length() != 0) {
                            // The whole shape element is passed here, not the paragraph, so
                            // several non-empty paragraphs rebuild text from the same element.
                            this.text = new OdgText(element);
                        }
                    } else if(tagName.equals("text:list")) {

                        // The first list creates the text; later lists are merged into the
                        // existing one.
                        if(text == null) {
                            this.text = new OdgText(el.getChildNodes());
                        } else {
                            OdgText newText = new OdgText(el.getChildNodes());
                            text.clone(newText);
                        }

                    } else if(tagName.equals("draw:glue-point")) {
                        // Добавление точек соединения в список
                        listCustomGluePoint.add(new OdgGluePoint(el));
                    }
                }
            }
        }

        // Установка идентификатора фигуры
        if(element.hasAttribute("draw:id")) {
            String id =  element.getAttribute("draw:id");
            // The first two characters of the id are dropped before parsing, so for example "id12"
            // gives 12; a shorter or non-numeric id throws.
            drawId = Integer.parseInt(id.substring(2));
        }
    }

    public abstract OdgEnhancedGeometry getGeometry();

    public abstract boolean hasGeometry();

    /** Возвращает стили отображения */
    public OdgStyleStyle getStyle() {
        return styleName;
    }

    /** Возвращает тектовые стили */
    public OdgStyleStyle getTextStyle()  {
        return textStyleName;
    }

    /** Возвращает массив точек */
    public List<OdgEnhancedGeometry.OdgCommand> getListOdgCommand() {
        return listOdgCommand;
    }

    /** Возвращает точки соединения */
    public List<OdgGluePoint> getCustomGluePoint() {
        return listCustomGluePoint;
    }

    /** Возвращает координаты начала основной точки */
    public int[] getSvgViewBox() {
        return this.svgViewBox;
    }

    /** Возвращает номер id */
    public int getDrawId() {
        return drawId;
    }

    /** Проверяет, задан ли у фигуры id */
    public boolean hasDrawId() {
        return drawId != -1;
    }

    /** Наличие текста в фигуре */
    public boolean hasText() {
        return text != null;
    }

    /** Возвращает угол вращения фигуры */
    public double getRotateAngle() {
        return rotateAngle;
    }

    public OdgText getText() {
        return text;
    }

    public String getDrawLayer() {
        return drawLayer;
    }

    public String getDrawName() {
        return drawName;
    }
}
