/*
 * Base for data-model nodes: each has a uid, script name, description, unique value, access rights
 * and a list of child nodes, and keeps a link to its parent. The parent links form the chain that
 * getDatamodel, addUniqueString and canAddUniqueString climb to reach the root, which overrides
 * all three. Loading hands each tag to loadTag, and internalStoreTaggedContent writes the same
 * tags back.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.UniqueStrings;

import java.io.IOException;

/**
 * Базовый класс для всех объктов, которые связаны с моделью данных (DDatasource, DBuildupDatasource и т.д.)
 * 
 */

public class DDatamodelNode extends DObject implements UniqueStrings
{
	public DDatamodelNode(DProperty object, String name, int propOptions, DDatamodelNode parent, String dsl)
	{
		super(object, name, propOptions);
		this.parent = parent;
		this.dsl = dsl;
	}

	/**
	 * Children are written before this node, so the output lists descendants first.
	 */
	public StringBuilder storeNamedNodes(StringBuilder out)
	{
		for (DProperty property : datasources.properties)
		{
			if (property instanceof DDatamodelNode)
			{
				((DDatamodelNode) property).storeNamedNodes(out);
			}
		}

		if (isTextNameStorable())
		{
			storeTextContent(4, out, 0, false);
		}
		
		return out;
	}

	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		for (boolean next = in.next(); next; next = in.next())
			loadTag(in);
	}

	protected void internalStoreTaggedContent(TaggedWriter out) throws IOException
	{
		uid.storeTaggedContentAs(1, out);
		scriptName.storeTaggedContentAs(5, out);
		description.storeTaggedContentAs(7, out);
		unique.storeTaggedContentAs(8, out);
		accessRights.storeTaggedContentAs(154, out);
	}

	protected void loadTag(TaggedReader in) throws IOException
	{
		switch (in.getCurrentTag())
		{
		case 1:
			uid.loadTaggedContent(in);
			break;
		case 5:
			scriptName.loadScriptName(this, in);
			break;
		case 7:
			description.loadTaggedContent(in);
			break;
		case 8:
			unique.loadTaggedContent(in);
			break;
		case 154:
			accessRights.loadTaggedContent(in);
			break;
		default:
			// Unrecognised tags are loaded into an item from addUnhandled instead of being
			// dropped.
			addUnhandled().loadTaggedContent(in);
			break;
		}
	}

	/**
	 * Depth-first search: this node is checked first, then the child list.
	 */
	protected DDatamodelNode find(int uid)
	{
		if (this.uid.value == uid) return this;
		return datasources.find(uid);
	}

	protected DDatamodel getDatamodel()
	{
		if (parent != null)
		{
			return parent.getDatamodel();
		}
		// Reached only by a node that has no parent and is not a DDatamodel.
		throw new InformException("Не найдена модель данных источника");
	}

	@Override
	public String addUniqueString(String value)
	{
		// A node without a parent has no set to add to, so it returns an empty string, and
		// canAddUniqueString returns false.
		return parent != null ? parent.addUniqueString(value) : "";
	}

	@Override
	public boolean canAddUniqueString(String value)
	{
		return parent != null && parent.canAddUniqueString(value);
	}

	@Override
	public void doAssign(DItem source)
	{
		if (checkAssignType(source, this.getClass()))
		{
			DDatamodelNode sourceItem = (DDatamodelNode) source;
			for (DProperty p : sourceItem.properties)
			{
				if (p instanceof DDatamodelNode)
				{
					DDatamodelNode sourceNode = (DDatamodelNode) p;
					// Each child node is rebuilt by the root's createNode from the source node's
					// type, with this node as parent, and then filled by assign.
					DDatamodelNode node = getDatamodel().createNode(sourceNode.nodeType.value, this);
					node.assign(sourceNode);
				}
			}
			
			// After the children, only the properties named in the source's
			// scriptModifiedProperties are copied, matched by name.
			if (sourceItem.scriptModifiedProperties != null && !sourceItem.scriptModifiedProperties.isEmpty()) {
				for(String n : sourceItem.scriptModifiedProperties) {
					DProperty p = propertyByName.get(n);
					DProperty s = sourceItem.propertyByName.get(n);
					p.assign(s);
				}
			}
			
		}
	}

	protected final DPropertyEnum nodeType = new DPropertyEnum(this, "type", 33280, 2,
			DATAMODEL_NODE_TYPE_NAMES);
	protected final DPropertyInt uid = new DPropertyInt(this, "uid", 32768);
	protected final DPropertyDouble unique = new DPropertyDouble(this, "unique", 0);
	protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
	protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString description = new DPropertyString(this, "description", 2097154);
	protected final DDatasources datasources = new DDatasources(this);
	protected final DDatamodelNode parent;
}
