package inform.agent.exchange;

import inform.agent.mtd.NodeRecord;

// Описатель функциональной сущности Узел в механизме экспорта и импорта.
public class ExchangeNode	
{
	// Информация об узле.
	private	NodeRecord _nodeRecord;
	// Полное имя поля, в котором хранится описатель контента узла в пакете обмена.
	private	String _entryPath;
	// Количество полей данных. Если 0 - поле одно.
	private int _entryDataCount;
		
	// Список непосредственных подчиненных узлов.
	private ExportNodesList _children;
    // Ссылка на родительский узел.
    private ExchangeNode _parentNode;
    
    /**
     * Public flag with no reader or writer in these files; changing its default has no effect
     * visible here.
     */
    public boolean moveToHierarchyRoot = false;

	// Конструктор.
	public ExchangeNode(NodeRecord rec)
	{
        // The record is kept by reference, not copied, so later changes to it through nodeRecord()
        // are seen by this node.
        _nodeRecord = rec;
        // The child list starts empty, so haveChildren() is false until addChildNode() is called.
        _children = new ExportNodesList();
	}
	
    // Возвращает информацию об узле.
    public NodeRecord nodeRecord()
    {
	    return _nodeRecord;
    }
    
    // Записывает путь к полю пакета обмена данными, где хранится контент узла.
    public void entryPath(String v){
        _entryPath = v;
    }
    
    // Возвращает путь к полю пакета обмена данными, где хранится контент узла.
    public String contentEntryPath(){
        return _entryPath;
    }
    
    // Задает количество фрагментов данных узла в пакете обмена.
    // Если значение не 0, то имя поля есть путь с расширением .dat и суффиксом "." + (index + 1).
    public void dataEntryCount(int v){
	    // Zero means unsplit data with a single entry; a value n means entries with suffixes ".1"
	    // through ".n".
	    _entryDataCount = v;
    }
    
    // Возвращает количество фрагментов данных узла в пакете обмена.
    // Если значение не 0, то имя поля есть путь с расширением .dat и суффиксом "." + (index + 1).
    public int dataEntryCount(){
	    return _entryDataCount;
    }
    
	public boolean haveChildren()
	{
		return !_children.isEmpty();
	}
	
    // Устанавливает родительский узел.
    public void setParentNode(ExchangeNode v)
    {
        _parentNode = v;
    }
    
    // Вовращает ссылку на родительский узел.
    public ExchangeNode parentNode()
    {
        return _parentNode;
    }

	// Возвращает список подчиненных узлов.
	public ExportNodesList children()
	{
        return _children;
	}

    
    // Возвращает путь к полю в пакете обмена данными, которое содержит данные узла.
    
    // index - номер требуемого фрагмента (если данные разбиты на фрагменты).
    public String getDataEntryPath(int index)
    {
        // Requires entryPath() to have been called first; a null path throws NullPointerException
        // on the length check below.
        String path = _entryPath;
        // Заменим расширение с .cnt на .dat
        if (_entryPath.length() <= ExchangeConsts.CONTENT_ENTRY_EXT.length())
            throw new IllegalStateException();
        
        // Strips the last four characters without checking that they are ".cnt"; "a/b.cnt" becomes
        // "a/b".
        path = path.substring(0, _entryPath.length() - ExchangeConsts.CONTENT_ENTRY_EXT.length());
        path += ExchangeConsts.DATA_ENTRY_EXT;
        
        // Only index 0 of an unsplit node gets the bare name: "a/b.cnt" gives "a/b.dat", while
        // index 0 of a split node gives "a/b.dat.1".
        if (index == 0 && _entryDataCount == 0)
            return path;
        
        // The suffix is one-based, so index 2 gives "a/b.dat.3"; the index is not checked against
        // the chunk count.
        return path + "." + (index + 1);
    }
    
    // Добавляет подчиненный узел.
    public void addChildNode(ExchangeNode node)
    {
        _children.addNode(node);
    }
    
    // Очищает связи в иерархии.
    public void hierarchyClear()
    {
        // Only the links are cleared; the node record and entry path remain, so the node can be
        // placed in a new hierarchy.
        _parentNode = null;
        _children.clear();
    }

}
