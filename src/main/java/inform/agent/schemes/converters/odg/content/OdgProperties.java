package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.BaseShape;

import java.util.HashMap;
import java.util.Map;

/**
 * String style properties for one shape; merging never overwrites existing keys.
 */
public class OdgProperties {

    /** Параметры фигуры */
    protected final HashMap<String, String> styles;

    /** Основная фигура, конвертирующаяся из odg */
    protected BaseShape shape;

    /** Конструктор по умолчанию */
    public OdgProperties() {
        this.styles = new HashMap<String, String>();
    }

    /**
    *   Функция, возвращающая значение для ключа
    *   @return - значение
    */
    public String getStyles(String key) {
        return styles.get(key);
    }

    /**
    *   Функция добавления ключей
    *   @param key - ключ
    *   @param value - значение ключа
    */
    public void setStyles(String key, String value) {
        styles.put(key, value);
    }

   /** Получение всех стилей */
    public HashMap<String, String> getStyles() {
        // Returns the internal map itself, so changes made by callers affect this object.
        return styles;
    }

    /** Функция замены атрибутов */
    public void replaceAttributes(OdgProperties properties) {
        for(Map.Entry<String, String> entry:  properties.styles.entrySet()) {
            String key = entry.getKey();
            // A key that is already present is kept even when its value is null.
            if(!this.styles.containsKey(key)) {
                this.styles.put(key, entry.getValue());
            }
        }
    }


    /** Функция возвращающая базовую фиигуру, принадлежащую стилям */
    public BaseShape getShape() {
        return this.shape == null ? null: this.shape;
    }
}
