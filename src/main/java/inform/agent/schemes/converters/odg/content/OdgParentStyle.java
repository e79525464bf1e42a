package inform.agent.schemes.converters.odg.content;

/**
 * Loads a named style and walks its parent chain recursively, linking each level through
 * setParentStyle.
 */
public class OdgParentStyle {

    OdgStyleStyle style;

    /**
    *   Конструктор, принимающий уникальное имя стиля
    *   @param name - уникальное имя стиля
    */
    public OdgParentStyle(String name) {
        // Uses the static office style table, so OdgOfficeStyles must be built before this
        // constructor runs.
        style = OdgOfficeStyles.getStyle(name);

        // Если в родителе ещё есть родитель
        if(this.style != null) {
            if(this.style.getStyleParentStyleName() != null) {
                // A cycle in the parent names would recurse until the stack overflows.
                OdgParentStyle style = new OdgParentStyle(this.style.getStyleParentStyleName());
                this.style.setParentStyle(style);
            }
        }
    }

    /**
    *   Функция возвращает объект, обладающий стилем
    *   @param properties - стили до изменения
    *   @return - стили после изменения
    */
    public OdgProperties getClone(OdgProperties properties) {
        if (this.style != null) {
            OdgProperties globalProperties = style.getStyleProperty();
            if(globalProperties != null) {
                // Only keys missing on the child are filled from the parent, so the child keeps
                // its own values.
                properties.replaceAttributes(globalProperties);
            }
        }
        // The same object that was passed in is changed and returned, not a copy.
        return properties;
    }
}
