package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

/**
 * A glue point is a connection point, stored in raw parsed units and converted to millimetres only
 * when read.
 */
public class OdgGluePoint {

    /** Координаты точек соединения*/
    protected double svgX;
    protected double svgY;

    /**
    *   Конструктор
    *   @param element - элемент, содержащий информацию о точке соединения
    */
    public OdgGluePoint(Element element) {
        // Установка координаты по Х
        String nodeSvgX = element.getAttribute("svg:x");
        svgX = OdgUtils.parseSizeValue(nodeSvgX);

        // Установка координаты по У
        String nodeSvgY = element.getAttribute("svg:y");
        svgY = OdgUtils.parseSizeValue(nodeSvgY);
    }

     /**
    *   Функция, возвращающая координату Х точки соединения
    *   @return - координата Х в миллиметрах
    */
    public double getX() {
        // Conversion happens on every call, so svgX stays in the units returned by parseSizeValue.
        return OdgUtils.asMillimeters(svgX);
    }

    /**
    *   Функция, возвращающая координату У точки соединения
    *   @return - координата У в миллиметрах
    */
    public double getY() {
        return OdgUtils.asMillimeters(svgY);
    }
}
