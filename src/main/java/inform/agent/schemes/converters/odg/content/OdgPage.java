package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.converters.odg.styles.OdgStylePageLayoutProperties;

import org.w3c.dom.Element;

/**
 * A page holds its name at construction; the layout and the top-level shape group are set later by
 * the caller.
 */
public class OdgPage {

	// Главные фигуры страницы
    private OdgGraphicGroup shape;
    // Стиль страницы
    private OdgStylePageLayoutProperties properties;
    //  Имя страницы
    private final String drawName;

    /**
    *   Конструктор,принимающий элемент Xml
    *   @param element - элемент, из которого достаются свойства
    */
    public OdgPage(Element element) {
        drawName = element.getAttribute("draw:name");
    }

    /**
    *   Установка свойств страницы
    *   @param properties - свойства страницы
     */
    public void setProperties(OdgStylePageLayoutProperties properties) {
        this.properties = properties;
    }

    /**  Получение свойств страницы */
    public OdgStylePageLayoutProperties getProperties() {
        return properties;
    }

    /**  Получение имени страницы */
    public String getDrawName() {
        return drawName;
    }

    /** Установка фигуры страницы
    * @param shape обрабатываемая фигура
    */
    public void setShape(OdgGraphicGroup shape) {
        this.shape = shape;
    }

    /** Получение фигуры страницы */
    public OdgGraphicGroup getShape() {
        return shape;
    }

    /**
    *   Получение количества фигур на странице

    * @return - количество фигур на странице
    */
    public int countFigures() {
        // Throws NullPointerException if setShape has not been called yet.
        return shape.getFigures().size();
    }
}
