/*
 * Holds the related-field entries of one relationship. Every entry it creates shares the same
 * primary table and the same related-table property. Entries come from script objects or from
 * copying another collection. Writing emits each entry's tags straight into the enclosing stream,
 * with no per-entry tag or sub-stream. Reading those tags is done by DTableRelationships, which
 * builds the entries and adds them here itself.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyDouble;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

//======================================================================================================================
// Коллекция полей первичной таблицы, связанная с полями связанной таблицы
//======================================================================================================================
public class DTableRelatedFields extends DArray
{
    /**
     * Passed to every entry this collection creates, so all entries resolve fields against one
     * primary table.
     */
    public final DTable table;
    /**
     * The same property object the owning relationship holds, so every entry sees whatever related
     * table that relationship currently refers to.
     */
    public final DPropertyDouble relatedTable;

    //-----------------------------------------------------------------------------------------------
    public DTableRelatedFields(DProperty object, String name, DTable table, DPropertyDouble relatedTable)
    //-----------------------------------------------------------------------------------------------
    {
        super(object, name);
        this.table = table;
        this.relatedTable = relatedTable;
    }

    //-----------------------------------------------------------------------------------------------
    // Загрузка поля первичной таблицы, связанного с полем связанной таблицы
    //-----------------------------------------------------------------------------------------------

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // An existing DTableRelatedField is returned as the same instance and keeps the context it
        // was built with.
        if (obj instanceof DTableRelatedField)
            return (DTableRelatedField)obj;
        else if (obj instanceof ScriptableObject) {
            // A script object becomes a new entry bound to this collection's table and
            // relatedTable, then loads its link type and values from the script.
            DTableRelatedField item = new DTableRelatedField(this, table, relatedTable);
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
        // Entries are copied only when checkAssignType accepts the source for this class.
        if (checkAssignType(source, this.getClass())) {
            //-----------------------------------------------------------------------------------------------
            // Копирование полей первичной таблицы, связанных с полями связанной таблицы
            //-----------------------------------------------------------------------------------------------
            for (DProperty sourceProperty : ((DTableRelatedFields)source).properties) {
                if (sourceProperty instanceof DTableRelatedField) {
                    DTableRelatedField sourceItem = (DTableRelatedField)sourceProperty;
                    // The copy is built with this collection's table and relatedTable, not the
                    // source's, so copied entries follow their new owner's context.
                    DTableRelatedField item = new DTableRelatedField(this, table, relatedTable);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Хранение коллекции содержимого полей
    //-----------------------------------------------------------------------------------------------
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Entries are written one after another into the same writer. Each starts with its 0x0A
        // id, which is what lets the reader split them apart.
        for (DProperty p : properties) {
            if (p instanceof DTableRelatedField)
                p.storeTaggedContent(out);
        }
    }

}
