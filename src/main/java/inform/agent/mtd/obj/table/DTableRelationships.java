/*
 * Keeps the relationships of a table, whose owner object is cast to DTable for each new
 * relationship. Tagged reading is a flat state machine. Tag 0x01 opens a new relationship, and
 * tags 0x02 to 0x06 fill the latest one. Tag 0x0A opens a new related field on that relationship.
 * Tags 0x0B, 0x0C and 0x0F to 0x12 fill the latest field and set its link type. Writing delegates
 * to each relationship, which emits those same tags in the order the reader expects. Script
 * loading and assign build relationships owned by this collection and bound to the same table.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

//======================================================================================================================
// Коллекция связей таблицы
//======================================================================================================================
public class DTableRelationships extends DArray
{
    //-----------------------------------------------------------------------------------------------
    // Коллекция связей таблицы
    //-----------------------------------------------------------------------------------------------
    public DTableRelationships(DProperty object)
    {
        super(object, "relationships", 4); //  0x04 - в составе связей таблицы
    }

    //-----------------------------------------------------------------------------------------------
    // Загрузка коллекции связей таблицы из потока
    //-----------------------------------------------------------------------------------------------
    @Override
    public void loadTaggedContent(TaggedReader in)
            throws IOException
    {
        // These track the most recently opened relationship and related field. Tags arriving
        // before any 0x01 or 0x0A meet a null here and are dropped.
        DTableRelationship item = null;
        DTableRelatedField relatedField = null;
        // Tags not listed in the switch are passed over without error.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                //-----------------------------------------------------------------------------------------------
                case 0x01 : // Идентификатор связи
                //-----------------------------------------------------------------------------------------------
                    item = new DTableRelationship(this, (DTable)object);
                    // The relationship is added before its id is read. relatedField is not reset
                    // here, so until the next 0x0A, field tags still go to the previous
                    // relationship's last field.
                    add(item);
                    // The id is read from the current position of the same reader, not from a
                    // sub-stream, as are all the values below.
                    item.id.loadTaggedContent(in);
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x02 : // Имя связи таблицы для получения комбинированного ключа
                //-----------------------------------------------------------------------------------------------
                    if (item != null)
                        item.scriptName.loadTaggedContent(in);
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x03 : // Данные связанной таблицы
                //-----------------------------------------------------------------------------------------------
                    if (item != null)
                        item.relatedTable.loadTaggedContent(in);
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x04 : // Имя связи таблицы в интерфейсе
                //-----------------------------------------------------------------------------------------------
                    if (item != null)
                        item.caption.loadTaggedContent(in);
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x05 : // Ключи обновления данных связи в других таблицах
                //-----------------------------------------------------------------------------------------------
                    if (item != null)
                        item.updateKeys.loadTaggedContent(in);
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x06 : // Принадлежность строк раздела таблице
                //-----------------------------------------------------------------------------------------------
                    if (item != null)
                        item.rowsOwnership.loadTaggedContent(in);
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x0A : // Идентификатор поля связанной таблицы
                //-----------------------------------------------------------------------------------------------
                    if (item != null) {
                        // The new field receives item.relatedTable, the same object the
                        // relationship holds. It therefore refers to the related table whether
                        // 0x03 came before or after this tag.
                        relatedField = new DTableRelatedField(this, (DTable)object, item.relatedTable);
                        item.relatedFields.add(relatedField);
                        relatedField.relatedField.loadTaggedContent(in);
                    }
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x0B : // Документное поле
                //-----------------------------------------------------------------------------------------------
                    if (relatedField != null) {
                        // For example, the sequence 0x01, 0x03, 0x0A, 0x0B yields one relationship
                        // with one field of link type 2. If several link tags follow one 0x0A, the
                        // last one decides the type.
                        relatedField.fieldLinkType = 2;
                        relatedField.field.loadTaggedContent(in);
                    }
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x0C : // Признак ключа изменения
                //-----------------------------------------------------------------------------------------------
                    if (relatedField != null) {
                        // Link type 3 marks the field as a change key, matching what
                        // DTableRelatedField writes under 0x0C.
                        relatedField.fieldLinkType = 3;
                        relatedField.primaryKey.loadTaggedContent(in);
                    }
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x0F : // Копируемое целое значение
                //-----------------------------------------------------------------------------------------------
                    if (relatedField != null) {
                        // Tags 0x0F, 0x10, 0x11 and 0x12 map to Integer, Double, String and Date,
                        // mirroring the writer in DTableRelatedField. The type is set before the
                        // content is loaded.
                        relatedField.fieldLinkType = 1;
                        relatedField.value.setType(DPropertyValue.Type.Integer);
                        relatedField.value.loadTaggedContent(in);
                    }
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x10 : // Копируемое вещественное значение
                //-----------------------------------------------------------------------------------------------
                    if (relatedField != null) {
                        relatedField.fieldLinkType = 1;
                        relatedField.value.setType(DPropertyValue.Type.Double);
                        relatedField.value.loadTaggedContent(in);
                    }
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x11 : // Копируемое строковое значение
                //-----------------------------------------------------------------------------------------------
                    if (relatedField != null) {
                        relatedField.fieldLinkType = 1;
                        relatedField.value.setType(DPropertyValue.Type.String);
                        relatedField.value.loadTaggedContent(in);
                    }
                    break;
                //-----------------------------------------------------------------------------------------------
                case 0x12 : // Копируемое значение даты
                //-----------------------------------------------------------------------------------------------
                    if (relatedField != null) {
                        relatedField.fieldLinkType = 1;
                        relatedField.value.setType(DPropertyValue.Type.Date);
                        relatedField.value.loadTaggedContent(in);
                    }
                    break;
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // An existing DTableRelationship is returned as the same instance.
        if (obj instanceof DTableRelationship)
            return (DTableRelationship)obj;
        else if (obj instanceof ScriptableObject) {
            //-----------------------------------------------------------------------------------------------
            // Загрузка связи таблицы из скрипта
            //-----------------------------------------------------------------------------------------------
            DTableRelationship item = new DTableRelationship(this, (DTable)object);
            // A script object becomes a new relationship bound to this collection's table, and
            // loads its properties and related fields from the script.
            item.loadScriptValue(obj);
            return item;
        }
        else
            return super.loadScriptArrayItem(obj);
    }

    //-----------------------------------------------------------------------------------------------
    // Метод внутреннего присваивания
    //-----------------------------------------------------------------------------------------------
    @Override
    protected void doAssign(DItem source)
    {
        // Relationships are copied only when checkAssignType accepts the source for this class.
        if (checkAssignType(source, this.getClass())) {
            //-----------------------------------------------------------------------------------------------
            // Копирование связей таблицы
            //-----------------------------------------------------------------------------------------------
            for (DProperty sourceProperty : ((DTableRelationships)source).properties) {
                if (sourceProperty instanceof DTableRelationship) {
                    DTableRelationship sourceItem = (DTableRelationship)sourceProperty;
                    // Each copy is built for this collection's table, so its related fields
                    // resolve against the new owner's table.
                    DTableRelationship item = new DTableRelationship(this, (DTable)object);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Хранение коллекции связей таблицы
    //-----------------------------------------------------------------------------------------------
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Each relationship writes its flat tag run one after another. Its leading 0x01 tag is
        // what separates it from the previous one when read back.
        for (DProperty p : properties) {
            if (p instanceof DTableRelationship)
                p.storeTaggedContent(out);
        }
    }
}
