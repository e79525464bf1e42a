/*
 * Runs the DSL text of a table in a script context and builds a DTable from it. Named regions are
 * evaluated in a fixed order: properties, script text, fields, indexes, relationships and
 * constraints. Each evaluation leaves a script object in a field, which is then turned into the
 * matching part of the table. One publicIds list is passed through every step. The built table is
 * returned as an object and also as tagged bytes. While the top-level scope is open, it holds an
 * MtdTableLibrary bound under that library's class name.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdTableLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

//======================================================================================================================
// Дескриптор таблицы среды исполнения скрипта
//======================================================================================================================
public class DslRuntimeTable extends DslRuntime
{
    //-----------------------------------------------------------------------------------------------
    public DslRuntimeTable(SSContext parentContext, Task parentTask, ServerSideHost ssHost,
      double nodeId, int nodeType, String nodeName, String dslContent)
    //-----------------------------------------------------------------------------------------------
    {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    //-----------------------------------------------------------------------------------------------
    // Выполнить разбор содержимого таблицы
    //-----------------------------------------------------------------------------------------------
    @Override
    protected void evaluateContent()
            throws Exception
    {
        // A fresh table is created on each evaluation, replacing any table built earlier.
        table = new DTable();
        // The same list goes to every region evaluation and every create call after the
        // properties. Later steps therefore work on what earlier steps put into it.
        ArrayList<DProperty> publicIds = new ArrayList<>();
        //-----------------------------------------------------------------------------------------------
        // Получить свойства таблицы
        //-----------------------------------------------------------------------------------------------
        evaluateRegions("TABLE PROPS", "Свойства таблицы", "TABLE PROPS", publicIds,
                () -> jsTableProps = getJavaScriptObject("table"));
        //-----------------------------------------------------------------------------------------------
        // Получить скрипты таблицы
        //-----------------------------------------------------------------------------------------------
        String tableScript = extractRegions(dslContent, "TABLE SCRIPT", "TABLE SCRIPT", offsets);
        //-----------------------------------------------------------------------------------------------
        // Создать JS-объект таблицы
        //-----------------------------------------------------------------------------------------------
        table.createTableJavaScriptObject(jsTableProps, tableScript);
        //-----------------------------------------------------------------------------------------------
        // Получить поля таблицы
        //-----------------------------------------------------------------------------------------------
        evaluateRegions("TABLE FIELDS", "Поля", "TABLE FIELDS", publicIds,
                () -> jsFields = getJavaScriptObject("fields"));
        //-----------------------------------------------------------------------------------------------
        // Создать JS-объект полей таблицы
        //-----------------------------------------------------------------------------------------------
        table.createFieldsJavaScriptObject(jsFields, publicIds);
        //-----------------------------------------------------------------------------------------------
        // Получить индексы таблицы
        //-----------------------------------------------------------------------------------------------
        evaluateRegions("TABLE INDEXES", "Индексы", "TABLE INDEXES", publicIds,
                () -> jsIndexes = getJavaScriptObject("indexes"));
        //-----------------------------------------------------------------------------------------------
        // Создать JS-объект индексов таблицы
        //-----------------------------------------------------------------------------------------------
        table.createIndexesJavaScriptObject(jsIndexes, publicIds);
        //-----------------------------------------------------------------------------------------------
        // Получить связи таблицы
        //-----------------------------------------------------------------------------------------------
        evaluateRegions("TABLE RELATIONSHIPS", "Связи", "TABLE RELATIONSHIPS", publicIds,
                () -> jsRelationships = getJavaScriptObject("relationships"));
        //-----------------------------------------------------------------------------------------------
        // Создать JS-объект связей таблицы
        //-----------------------------------------------------------------------------------------------
        table.createRelationshipsJavaScriptObject(jsRelationships, publicIds);
        //-----------------------------------------------------------------------------------------------
        // Получить ограничения таблицы
        //-----------------------------------------------------------------------------------------------
        evaluateRegions("TABLE CONSTRAINTS", "Ограничения", "TABLE CONSTRAINTS", publicIds,
                () -> jsConstraints = getJavaScriptObject("constraints"));
        //-----------------------------------------------------------------------------------------------
        // Создать JS-объект ограничений таблицы
        //-----------------------------------------------------------------------------------------------
        table.createConstraintsJavaScriptObject(jsConstraints, publicIds);
    }

    //-----------------------------------------------------------------------------------------------
    // Возвратить содержимое разобранной таблицы
    //-----------------------------------------------------------------------------------------------
    @Override
    protected DItem getObjectContent()
    {
        // Returns null if evaluateContent has not created a table.
        return table;
    }

    //-----------------------------------------------------------------------------------------------
    // Получить потоковое представление разобранной таблицы
    //-----------------------------------------------------------------------------------------------
    @Override
    protected byte[] getContent()
            throws Exception
    {
        // With no table the result is an empty byte array rather than null.
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        if (table != null) {
            TaggedWriter out = new TaggedWriter(data);
            table.storeTaggedContent(out);
            // The flush moves anything still buffered in the writer into data before the bytes are
            // taken.
            out.flush();
        }

        return data.toByteArray();
    }

    @Override
    protected void createTopLevelScope()
    {
        // The superclass builds topLevelScope first, so the library has a scope to be created in
        // and bound to.
        super.createTopLevelScope();
        mtdTable = new MtdTableLibrary(topLevelScope);
        // Bound as a constant property, so scripts reach the library by its class name but cannot
        // reassign that name.
        ScriptableObject.putConstProperty(topLevelScope, mtdTable.getClassName(), mtdTable);
    }

    @Override
    protected void closeTopLevelScope()
    {
        // The reference is dropped only after the superclass has closed the scope.
        super.closeTopLevelScope();
        mtdTable = null;
    }

    @Override
    public String getClassName()
    {
        return "DslRuntimeTable";
    }

    /**
     * Set by evaluateContent and read by getObjectContent and getContent.
     */
    DTable table = null;
    /**
     * These hold the script objects read from each region. Each is used by the create call that
     * follows its region.
     */
    Object jsFields = null;
    Object jsIndexes = null;
    Object jsRelationships = null;
    Object jsConstraints = null;
    Object jsTableProps = null;

    /**
     * Exists only between createTopLevelScope and closeTopLevelScope.
     */
    private MtdTableLibrary mtdTable = null;
}
