/*
 * Holds the child datamodel nodes of a node under the fixed name "children" and searches them by
 * uid. Copying recreates each child through the owning node's datamodel, so each copy gets the
 * source node's type and this node as parent.
 */
package inform.agent.mtd.obj;

public class DDatasources extends DObject
{
	public DDatasources(DProperty object)
	{
		super(object, "children", 82);
	}

	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && properties.isEmpty();
	}

	/**
	 * Each child's own find is asked in list order, and the first non-null match is returned. It
	 * returns null when the list is empty or nothing matches.
	 */
	protected DDatamodelNode find(int uid)
	{
		for(DProperty p : properties)
		{
			if(p instanceof DDatamodelNode node)
			{
				node = node.find(uid);
				if(node != null)
				{
					return node;
				}
			}
		}
		return null;
	}
	
	@Override
	public DProperty loadScriptArrayItem(Object obj)
	{
		// A script item is accepted only if it is already a DDatasource; it is returned as is,
		// without copying.
		if(checkAssignType(obj, DDatasource.class)) return (DDatasource) obj;
		return null;
	}

    @Override
    protected void doAssign(DItem source)
    {
        if (checkAssignType(source, getClass()))
        {
            for (DProperty sourceProperty : ((DDatasources) source).properties)
            {
				// Requires the owner to be a DDatamodelNode and every source item to be a
				// DDatamodelNode, or these casts throw ClassCastException.
				DDatamodelNode parent = (DDatamodelNode) object;
				DDatamodel datamodel = parent.getDatamodel();
				DDatamodelNode sourceNode = (DDatamodelNode) sourceProperty;
                DDatamodelNode node = datamodel.createNode(sourceNode.nodeType.value, parent);
				node.assign(sourceNode);
                properties.add(node);
            }
        }
    }
}
