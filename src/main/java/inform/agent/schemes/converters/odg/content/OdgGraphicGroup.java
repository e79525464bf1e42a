package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A group has no geometry of its own; its shape is the list of children added after construction.
 */
public class OdgGraphicGroup extends OdgGraphicObject {

    /** Список потомков, если фигура является группой*/
    public List<OdgGraphicObject> childShape = new ArrayList<>();

    /** Пустой конструктор */
    public OdgGraphicGroup() {

    }

    /** Конструктор принимает элемент, который связан с группой фигур */
    public OdgGraphicGroup(Element element) {
        super(element);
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
    *   Функция, возвращающая список фигур данной группы
    *   @return - список фигур
    */
    public List<OdgGraphicObject> getFigures() {
        return childShape;
    }

    /**
    *   Функция добавления фигур в группу
    *   @param object - фигура
    */
    public void add(OdgGraphicObject object) {
        childShape.add(object);
    }
}
