/*
 * Reads the direct children of a styles element into three static lookup tables: gradients keyed
 * by draw:name, styles keyed by style:name, and table templates that map each template child's tag
 * name to a style. Because the tables are static, building an instance replaces them for the whole
 * program, and the static getters answer from whichever element was parsed last. An instance must
 * be constructed before any getter is called, since the tables stay null until then.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.converters.odg.OdgParser;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgOfficeStyles {

    /** Параметры градиентной заливки */
    public static class OdgGradient {
        public Color drawStartColor;
        public Color drawEndColor;
        public double drawAngle;
        public String drawStyle;
    }

    /** Таблицы */
    private static HashMap<String, OdgGradient> gradientHashMap;
    private static HashMap<String, OdgStyleStyle> styleHashMap;
    private static HashMap<String, HashMap<String, OdgStyleStyle>> tableHashMap;

    /**
    *   Конструктор принимает документ
    *   @param element - документ, в котором содержатся стили, в которых находится диаграмма
    */
    public OdgOfficeStyles(Element element) {
        writeStyles(element);
    }

    /**
     *   Функция добавления стилей
     *   @param element - элемент, содержащий стили
     */
    private static
    void writeStyles(Element element) {
        // Задаём таблицы
        gradientHashMap = new HashMap<String, OdgGradient>();
        // All three tables are recreated here, so entries from a previously parsed element do not
        // survive.
        styleHashMap = new HashMap<String, OdgStyleStyle>();
        tableHashMap = new HashMap<String, HashMap<String, OdgStyleStyle>>();

        // Массив страниц описания стилей
        List<Element> listPage = OdgParser.getChildElements(element);
        for(Element page : listPage) {
            String tagName = page.getTagName();
            // There is no default branch, so children with any other tag are ignored without a
            // warning.
            switch (tagName)
            {
                case "draw:gradient":
                    OdgGradient gradient = new OdgGradient();
                    // Color.decode expects a numeric colour string such as "#ff0000"; a missing
                    // attribute yields an empty string, which Color.decode rejects with a
                    // NumberFormatException that aborts the parse.
                    gradient.drawStartColor = Color.decode(page.getAttribute("draw:start-color"));
                    gradient.drawEndColor = Color.decode(page.getAttribute("draw:end-color"));
                    gradient.drawStyle = page.getAttribute("draw:style");
                    String drawAngle = page.getAttribute("draw:angle");
                    if(drawAngle.contains("deg")) {
                        // For "45deg" the text before "deg" is "45", giving 45.0; a value with no
                        // "deg" suffix falls through to 0.
                        gradient.drawAngle = Double.parseDouble(drawAngle.substring(0, drawAngle.indexOf("deg")));
                    } else {
                        gradient.drawAngle = 0;
                    }
                    String gradientName = page.getAttribute("draw:name");
                    // A later gradient with the same name overwrites the earlier one; the same
                    // holds for styles and templates.
                    gradientHashMap.put(gradientName, gradient);
                    break;
                case "style:style":
                    styleHashMap.put(page.getAttribute("style:name"), new OdgStyleStyle(page));
                    break;
                case "table:table-template":
                    String style = page.getAttribute("table:name");
                    HashMap<String, OdgStyleStyle> templateMap = new HashMap<>();

                    NodeList nodeList = page.getChildNodes();
                    int cnt = nodeList.getLength();
                    for (int i = 0; i <  cnt; i ++) {
                        Node node = nodeList.item(i);
                        if(node.getNodeType() == Node.ELEMENT_NODE) {
                            Element el = (Element) node;
                            String styleName =  el.getAttribute("table:style-name");
                            // The template looks up styles already stored in styleHashMap, so a
                            // style:style entry that appears after this template in the child list
                            // is not yet present, and its slot maps to null.
                            templateMap.put(el.getTagName(), getStyle(styleName));
                        }
                    }
                    tableHashMap.put(style, templateMap);
                    break;
            }
        }
    }

    /**
     *  Функция возвращает список стилей для таблиц
     *  @param tableStyle - имя таблицы
     *  @return - HashMap, содержащий стили
     */
    public static
    HashMap<String, OdgStyleStyle> getTableStyles(String tableStyle) {
        // Returns null when no template with this name was parsed.
        return tableHashMap.get(tableStyle);
    }

    /** Возвращает информацию о стилях */
    public static
    OdgStyleStyle getStyle(String styleName) {
        return styleHashMap.get(styleName);
    }

    /** Возвращает информацию о заливке */
    public static
    OdgGradient getGradient(String name) {
        return gradientHashMap.get(name);
    }
}
