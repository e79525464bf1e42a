package inform.agent.exchange;

import java.util.zip.ZipFile;

/**
 * Holds every loaded node plus views for roots, database nodes and table nodes; buildTree fills
 * parent/child links and the root list once until clear.
 */
public class NodesTree
{
    public NodesTree()
    {
        _nodes = new ExportNodesList();
        _rootNodes = new ExportNodesList();
        _databaseNodes = new ExportNodesList();
        _tableNodes = new ExportNodesList();
    }

    public ExportNodesList rootNodes()
    {
        return _rootNodes;
    }

    public ExportNodesList nodes()
    {
        return _nodes;
    }

    public ExportNodesList databaseNodes()
    {
        return _databaseNodes;
    }

    public ExportNodesList tableNodes()
    {
        return _tableNodes;
    }

    public boolean isBuild()
    {
        return _isBuild;
    }

    public void clear()
    {
        _nodes.clear();
        _rootNodes.clear();
        _databaseNodes.clear();
        _tableNodes.clear();
        _isBuild = false;
    }

    /**
     * Database nodes are never removed and report false so the caller advances past them;
     * otherwise the node is dropped from every list except the database list.
     */
    public boolean deleteNodeForBuildTree(ExchangeNode n)
    {
        if (_databaseNodes.contains(n))
        {
            return false;
        }
        _nodes.removeNode(n);
        _rootNodes.removeNode(n);
        _tableNodes.removeNode(n);
        return true;
    }

    //<editor-fold desc="Класс NodesTree. Методы условий принадлежности узлов фильтрам">
    public boolean fitsIDFilter(double id)
    {
        return true;
    }

    public boolean fitsMUserFilter(double modUser)
    {
        return true;
    }
    //</editor-fold>

    protected void buildTree()
    {
        // A built tree must be cleared first; building twice would add child links and root
        // entries again.
        if (_isBuild)
        {
            throw new IllegalStateException();
        }
        int i = 0;
        // The index advances only when the node stays in the list; after a removal the next node
        // has shifted into slot i and is checked at the same index.
        while (i < _nodes.size())
        {
            // Если удовлетв.фильтрам модификации и идентфикатора, то перепрыгиваем на следующую
            // В противном случае проверяем, можно ли удалить, если нельзя - переходим дальше.
            // если вернулось false, то тоже переходим дальше
            if (fitsMUserFilter(_nodes.get(i).nodeRecord().getModificationUserId()) &&
                    fitsIDFilter(_nodes.get(i).nodeRecord().getId()))
            {
                i++;
            }
            else
            {
                // Если есть запрет на удаление, то переходим к следующему узлу
                if (!deleteNodeForBuildTree(_nodes.get(i)))
                {
                    i++;
                }
            }
        }
        // подготавливаем списки для заполнения
        _nodes.rehash();
        _rootNodes.rehash();
        _tableNodes.rehash();
        _databaseNodes.rehash();
        // Построение дерева (расчет дочерних узлов и иерархии)
        for (i = 0; i < _nodes.size(); i++)
        {
            ExchangeNode node = _nodes.getItem(i);
            // Nodes with id 0 are not linked to a parent, so they end up in the root list.
            if (node == null || node.nodeRecord().getId() == 0)
            {
                continue;
            }
            // A parent id that is absent, possibly because its node was filtered out above, leaves
            // the node without a parent, making it a root.
            ExchangeNode parentNode = _nodes.findNode(node.nodeRecord().getParentId());
            if (parentNode != null)
            {
                node.setParentNode(parentNode);
                parentNode.addChildNode(node);
            }
        }
        // Поиск корневых узлов (узлов без родителя)
        for (i = 0; i < _nodes.size(); i++)
        {
            ExchangeNode node = _nodes.getItem(i);
            if (node.parentNode() == null)
            {
                _rootNodes.addNode(node);
            }
        }
    }

    /**
     * Процедура возвращает имя либо ".PexInfo" или ".FileData" в зависимости от того,
     * что содержится в исходном zip-файле.
     */
    public static String getPexMetadataEntryName(ZipFile zip)
    {
        if (zip.getEntry(".PexInfo") != null)
        {
            return ".PexInfo";
        } else if (zip.getEntry(".FileData") != null)
        {
            return ".FileData";
        } else
        {
            throw new IllegalStateException("Неверный либо неподдерживаемый формат pex-файла");
        }
    }

    protected ExchangeSettings _settings;

    protected ExportNodesList _rootNodes;

    protected ExportNodesList _nodes;

    protected ExportNodesList _databaseNodes;

    protected ExportNodesList _tableNodes;

    boolean _isBuild = false;
}
