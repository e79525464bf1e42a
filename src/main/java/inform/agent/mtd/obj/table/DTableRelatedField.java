/*
 * Describes how one field of the primary table is tied to a field of the related table, with the
 * kind of tie kept in fieldLinkType. The kind is set in one of two ways. Script loading picks it
 * from the properties present. The tagged reader in DTableRelationships sets it from the tag it
 * meets. On text output only the property matching the kind is marked storable. On tagged output
 * the related field id goes under 0x0A, followed by that one property under its own tag. A link
 * type of 0 puts nothing at all into the tagged stream.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

//======================================================================================================================
// Поле первичной таблицы, связанное с полем связанной таблицы
//======================================================================================================================
public class DTableRelatedField extends DObjectWithRelatedTable
{
    /**
     * Selects which one of field, primaryKey or value is written. It is assigned in
     * loadScriptContent and by the tag handlers in DTableRelationships.
     */
    public int fieldLinkType = 0;  // 0 - нет связи
                                   // 1 = копируемое значение
                                   // 2 = документное поле
                                   // 3 = ключ изменения

    public final DPropertyField relatedField = new DPropertyField(this, "relatedField", 0, relatedTable);   //  связанное поле связанной таблицы
    /**
     * Field initializers run after the superclass constructor, so the table and relatedTable
     * handed to super are already set when these two properties are built.
     */
    public final DPropertyField field        = new DPropertyField(this, "field",        0, table);          //  документное поле
    public final DPropertyBool primaryKey    = new DPropertyBool(this, "primaryKey",    0x1200);            //  признак ключа изменения
    public final DPropertyValue value        = new DPropertyValue(this, "value",        0x200, null);       //  значение

    //-----------------------------------------------------------------------------------------------
    public DTableRelatedField(DProperty object, DTable table, DPropertyDouble relatedTable)
    //-----------------------------------------------------------------------------------------------
    {
        super(object, null, 0x20, table, relatedTable);
    }


    /**
     * Priority runs field, then primaryKey, then value. For example, {field: x, value: 5} gives 2.
     * {primaryKey: false, value: 5} gives 1, because primaryKey counts only when it is present and
     * converts to true. An object with none of the three gives 0.
     */
    @Override
    public void loadScriptContent(ScriptableObject obj)
    {
        //-----------------------------------------------------------------------------------------------
        // Определение связи
        //-----------------------------------------------------------------------------------------------
        if (obj.has(field.getPropName(), null))
            fieldLinkType = 2;
        else if (obj.has(primaryKey.getPropName(), null) && ValueCaster.toBoolean(obj.get(primaryKey.getPropName(), null)))
            fieldLinkType = 3;
        else if (obj.has(value.getPropName(), null))
            fieldLinkType = 1;
        else
            fieldLinkType = 0;

        // The superclass still loads every property the script object supplies. The link type
        // chosen above only decides which of them is output later.
        super.loadScriptContent(obj);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        // All three are switched off first. This clears any choice left from an earlier call, so
        // exactly the property for the current link type is re-enabled, and with type 0 none of
        // them is.
        field.setStorable(false);
        primaryKey.setStorable(false);
        value.setStorable(false);

        switch (fieldLinkType) {
            case 1 :
                value.setStorable(true);
                break;
            case 2 :
                field.setStorable(true);
                break;
            case 3 :
                primaryKey.setStorable(true);
                break;
        }

        return super.storeTextContent(textOptions, out, level, needComma);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // With no link, not even the related field id is written. The entry therefore leaves no
        // trace in the stream and is absent after a reload.
        if (fieldLinkType == 0)
            return;

        // The id must come first. The reader opens a new related field on 0x0A and attaches the
        // following 0x0B, 0x0C or 0x0F to 0x12 tags to that field.
        relatedField.storeTaggedContentAs(0x0A, out);  // Идентификатор поля связанной таблицы
        switch (fieldLinkType) {
            case 1 :  // Копируемое значение
              // Only Integer, Double, Date and String values are written; for any other type only
              // the related field id goes out. Each is written under its own tag, 0x0F to 0x12,
              // as the reader expects for values.
              switch (value.getType()) {
              case Integer:
                  value.storeTaggedContentAs(0x0F, out);
                  break;
              case Double:
                  value.storeTaggedContentAs(0x10, out);
                  break;
              case Date:
                  value.storeTaggedContentAs(0x12, out);
                  break;
              case String:
                  value.storeTaggedContentAs(0x11, out);
                  break;
              default:
                  break;
              }
              break;
            case 2 :  // Документное поле
                // On reading, 0x0B sets the link type back to 2 before the field is loaded.
                field.storeTaggedContentAs(0x0B, out);  // Документное поле
                break;

            case 3 :  // Ключ изменения
                // On reading, 0x0C sets the link type back to 3 before the flag is loaded.
                primaryKey.storeTaggedContentAs(0x0C, out);  // Признак ключа изменения
                break;
        }
    }
}
