/*
 * Holds the periodic storage items of a table and moves them between three sources: a tagged
 * stream, script objects and another collection of the same kind. On reading, each tag 1 carries
 * one item in its own sub-stream. The item is loaded from that sub-stream and then appended. On
 * writing, each DTablePeriodicStorage entry goes out under tag 1 again, so a stored collection
 * reads back with the same item order. Every item this class creates is owned by this collection.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DTablePeriodicStorages extends DArray
{
    //-----------------------------------------------------------------------------------------------
    public DTablePeriodicStorages(DProperty object, String name)
    //-----------------------------------------------------------------------------------------------
    {
        super(object, name, 2);
    }
    //-----------------------------------------------------------------------------------------------
    // Загрузка содержимого коллекции из потока
    //-----------------------------------------------------------------------------------------------
    @Override
    public void loadTaggedContent(TaggedReader in)
            throws IOException
    {
        // Reads tags until the stream is exhausted. The switch has no default, so any tag other
        // than 1 is passed over silently instead of failing the load.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:   // Периодический регистр записи
                    DTablePeriodicStorage item = new DTablePeriodicStorage(this);
                    // The item reads from a sub-stream reader, so its own tags never mix with the
                    // collection's tag sequence. It is appended only after its content has been
                    // loaded.
                    item.loadTaggedContent(in.getSubStreamReader());
                    add(item);
                    break;
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // An object that already is a DTablePeriodicStorage is returned as the same instance, with
        // no new item built around it.
        if (obj instanceof DTablePeriodicStorage)
            return (DTablePeriodicStorage)obj;
        else if (obj instanceof ScriptableObject) {
            //-----------------------------------------------------------------------------------------------
            // Загрузка периодического регистра записи из скрипта
            //-----------------------------------------------------------------------------------------------
            DTablePeriodicStorage item = new DTablePeriodicStorage(this);
            // A script object becomes a new item owned by this collection and is filled from the
            // script value. Any other input is left to DArray's own handling.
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
        // Copying takes place only when checkAssignType accepts the source for this class. The
        // cast on the next line relies on that check.
        if (checkAssignType(source, this.getClass())) {
            //-----------------------------------------------------------------------------------------------
            // Копирование периодических регистров записи
            //-----------------------------------------------------------------------------------------------
            for (DProperty sourceProperty : ((DTablePeriodicStorages)source).properties) {
                if (sourceProperty instanceof DTablePeriodicStorage) {
                    DTablePeriodicStorage sourceItem = (DTablePeriodicStorage)sourceProperty;
                    // Each source item is copied into a fresh item owned by this collection
                    // through assign, so the two collections do not share item objects. Copies are
                    // appended straight to properties.
                    DTablePeriodicStorage item = new DTablePeriodicStorage(this);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }
    //-----------------------------------------------------------------------------------------------
    // Хранение содержимого коллекции в потоке
    //-----------------------------------------------------------------------------------------------
    @Override
    public void storeTaggedContent(TaggedWriter out)
            throws IOException
    {
        // Only DTablePeriodicStorage entries are written. Each goes under tag 1, which is the one
        // tag loadTaggedContent turns back into an item.
        for (DProperty p : properties) {
            if (p instanceof DTablePeriodicStorage)
                p.storeTaggedContentAsNonEmptyStream(1, out);  // Периодический регистр записи
        }
    }
}
