package inform.agent.exchange;

import java.util.ArrayList;
import java.util.HashMap;

// Список узлов, участвующих в импорте/экспорте.
// Для ускоренного поиска страктура хранит хэш-список найденных узлов.
public class ExportNodesList extends ArrayList<ExchangeNode>
{
	/**
	 * Index from node id to node, kept in step with the list by addNode, removeNode, clear and
	 * rehash.
	 */
	private	HashMap<Double, ExchangeNode> _hash;
	// Списочек типов узлов
	private ArrayList<Integer> _nodesTypes;
	// Конструктор.
	public ExportNodesList()
	{
		super();
        _hash = new HashMap<Double, ExchangeNode>();
        _nodesTypes = new ArrayList<Integer>();
	}

	// Поиск узла.
	public	ExchangeNode findNode(double nodeId)
	{
		// A missing id gives null; two lookups are done where a single get would give the same
		// result.
		if	(_hash.containsKey(nodeId))
			return _hash.get(nodeId);
		return null;
    }

	// Проверка есть такой тип.
	private	boolean	containsType(int nodeType)
	{
		for (int i : _nodesTypes) 
            if (i == nodeType)
                return true;
        return false;
    }

	// Помещает в список новый узел.
	public	void addNode(ExchangeNode n)
	{
		// A node whose id is already present is not added again; the first node with that id
		// stays.
		if (findNode(n.nodeRecord().getId()) == null)
		{
			add(n);
			_hash.put(n.nodeRecord().getId(), n);
                    
		}
		// The type is still recorded even when the node was a duplicate and not added.
		if (!containsType(n.nodeRecord().getType()))
			_nodesTypes.add(n.nodeRecord().getType());
    }

    // Удаляет из списка переданный узел.
	public	void removeNode(ExchangeNode n)
	{
		// Removal by id drops the index entry even if another node with the same id is the one in
		// the list.
		_hash.remove(n.nodeRecord().getId());
        int index = -1;
        for (int i = 0; i < size(); i++)
        {
            // Comparison by identity, so an equal but distinct node instance is not removed from
            // the list.
            if (get(i) == n)
            {
                index = i;
                break;
            }
        }
		if (index >= 0)
		    remove(index);
    }

	// Возвращает узел по порядковому номеру.
	public ExchangeNode getItem(int index)
	{
		return get(index);
    }
    
    @Override
    public void clear(){
        // The type list is not cleared, so types from removed nodes stay recorded.
        _hash.clear();
        super.clear();
    }
    
    /**
     * Rebuilds the index after the list was changed through plain ArrayList methods that bypass
     * _hash; with duplicate ids the last one wins.
     */
    public void rehash()
    {
        _hash.clear();
        for (int i = 0; i < size(); i++)
            _hash.put(get(i).nodeRecord().getId(), get(i));
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Compares list contents only; the index and type list take no part in equality.
        return super.equals(o);
    }
    
}
