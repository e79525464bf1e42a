package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.SchemeUtils;

import org.w3c.dom.Element;

/**
 * Line end coordinates are stored as parsed and scaled by 10 in the getters; the angle is taken
 * from the scaled values.
 */
public class OdgLine  extends OdgGraphicObject {

    /** Координаты начала и конца линии */
    protected double svgX1;
    protected double svgY1;
    protected double svgX2;
    protected double svgY2;

    /** Конструктор принимает объект, который является линией */
    OdgLine(Element element) {
        super(element);
        // Устанавливаем обычные координаты
        if (element.hasAttribute("svg:x1")) {
            String nodeX =  element.getAttribute("svg:x1");
            svgX1 = OdgUtils.parseSizeValue(nodeX);
        }

        if (element.hasAttribute("svg:y1")) {
            String nodeY =  element.getAttribute("svg:y1");
            svgY1 = OdgUtils.parseSizeValue(nodeY);
        }

        if (element.hasAttribute("svg:x2")) {
            String nodeHeight =  element.getAttribute("svg:x2");
            svgX2 = OdgUtils.parseSizeValue(nodeHeight);
        }

        if (element.hasAttribute("svg:y2")) {
            String nodeWidth =  element.getAttribute("svg:y2");
            svgY2 = OdgUtils.parseSizeValue(nodeWidth);
        }

        // Находим угол линии
        double x = getSvgX2() - getSvgX1();
        double y = getSvgY2() - getSvgY1();

        // The atan2 angle is converted and subtracted from 360 to flip its direction; with equal
        // ends atan2 gives 0.
        rotateAngle = 360 - SchemeUtils.convertAngle(Math.atan2(y, x));
    }

   /**
    *   Функция, возвращающая геометрию объекта
    *   @return - null
    */
    @Override
    public OdgEnhancedGeometry getGeometry() {
        return null;
    }

    /**
    *   Функция, возвращающая информацию о наличии геометрии
    *   @return - false
    */
    @Override
    public boolean hasGeometry() {
        return false;
    }

    /**
    *   Функция, возвращающая первую координату Х
    *   @return - координата
    */
    public double getSvgX1() {
        return svgX1 * 10;
    }

    /**
    *   Функция, возвращающая первую координату У
    *   @return - координата
    */
    public double getSvgY1() {
        return svgY1  * 10;
    }

    /**
    *   Функция, возвращающая вторую координату Х
    *   @return - координата
    */
    public double getSvgX2() {
        return svgX2  * 10;
    }

    /**
    *   Функция, возвращающая вторую координату У
    *   @return - координата
    */
    public double getSvgY2() {
        return svgY2  * 10;
    }
}
