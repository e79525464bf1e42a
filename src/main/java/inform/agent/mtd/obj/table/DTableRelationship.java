/*
 * Describes one relationship of a table: its id, script name, caption, two flags, the related
 * table reference and the field mappings. Tagged output is a flat run of tags in the stream that
 * DTableRelationships reads. The order is 0x01, 0x02, 0x04, 0x05 and 0x06, then 0x03 and the
 * mapping tags. The reader starts a new relationship on 0x01, so the id has to lead. Everything
 * after it attaches to this relationship until the next 0x01.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

//======================================================================================================================
// Связь таблицы
//======================================================================================================================
public class DTableRelationship extends DObjectWithTable
{
    /**
     * Written first under 0x01. On reading, that tag creates the relationship before its id is
     * loaded.
     */
    public final DPropertyInt id                    = new DPropertyInt(this, "id", 0x8000);    // Идентификатор связи
    public final DPropertyString scriptName         = new DPropertyString(this, "name",          0x200200); // Имя связи таблицы
                                                                                                	           // для получения комбинированного ключа
                                                                                                	           // в скрипте
    public final DPropertyString caption            = new DPropertyString(this, "caption",       0x200200); // Связь таблицы в интерфейсе
    public final DPropertyBool updateKeys           = new DPropertyBool(this, "updateKeys",      0x1200);   // Ключи обновления данных связи в других таблицах
    public final DPropertyBool rowsOwnership        = new DPropertyBool(this, "rowsOwnership",   0x1200);   // Принадлежность строк раздела таблице
    /**
     * Must stay declared above relatedFields. Initializers run in source order, and relatedFields
     * receives this object, so with the order reversed it would be handed null.
     */
    public final DPropertyNodeRef relatedTable      = new DPropertyNodeRef(this, "relatedTable");           // Данные связанной таблицы
    /**
     * The table comes from the superclass, already set by the constructor, and relatedTable from
     * the line above. The mappings therefore share this relationship's related-table property.
     */
    public final DTableRelatedFields relatedFields  = new DTableRelatedFields(this, "relatedFields", table, relatedTable);  // Поля, связанные с полями связанной таблицы
    //-----------------------------------------------------------------------------------------------
    public DTableRelationship(DProperty object, DTable table)
    //-----------------------------------------------------------------------------------------------
    {
        // Passes a null name and hands the table to the superclass. The field initializers above
        // rely on that table.
        super(object, null, 0x20, table);
    }

    //-----------------------------------------------------------------------------------------------
    // Сохранение содержимого связи таблицы
    //-----------------------------------------------------------------------------------------------
    @Override
    public void storeTaggedContent(TaggedWriter out)
            throws IOException
    {
        //-----------------------------------------------------------------------------------------------
        //  0x01 - Идентификатор связи
        //-----------------------------------------------------------------------------------------------
        id.storeTaggedContentAs(0x01, out);
        //-----------------------------------------------------------------------------------------------
        //  0x02 - Имя связи таблицы для получения комбинированного ключа в скрипте
        //-----------------------------------------------------------------------------------------------
        scriptName.storeTaggedContentAs(0x02, out);
        //-----------------------------------------------------------------------------------------------
        //  0x04 - Связь таблицы в интерфейсе
        //-----------------------------------------------------------------------------------------------
        caption.storeTaggedContentAs(0x04, out);
        //-----------------------------------------------------------------------------------------------
        //  0x05 - Ключи обновления данных связи в других таблицах
        //-----------------------------------------------------------------------------------------------
        updateKeys.storeTaggedContentAs(0x05, out);
        //-----------------------------------------------------------------------------------------------
        //  0x06 - Принадлежность строк раздела таблице
        //-----------------------------------------------------------------------------------------------
        rowsOwnership.storeTaggedContentAs(0x06, out);
        // A related table value of 0 stops output after the flags. Any relatedFields entries are
        // then not written and are absent after a reload.
        if (relatedTable.getValue() == 0)
            return;
        //-----------------------------------------------------------------------------------------------
        //  0x03 - Данные связанной таблицы
        //-----------------------------------------------------------------------------------------------
        relatedTable.storeTaggedContentAs(0x03, out);
        // Mapping tags follow 0x03 in the same sequence with no wrapping. The reader attaches each
        // 0x0A entry to the most recently opened relationship.
        relatedFields.storeTaggedContent(out);
    }
}
