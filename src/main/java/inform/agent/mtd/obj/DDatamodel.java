/*
 * Loads and stores a whole data model as one flat tagged stream that starts with tag 150 and then
 * holds every node, each parent before its children. Each node begins with its type under tag 3
 * and its parent uid under tag 2, and the tags that follow belong to that node until the next tag
 * 3. The root node also carries the model-wide state: the uid counter, the parameter-applying
 * mode, the parameters and each parameter's change handlers. It keeps the set of unique names that
 * the nodes below reach through their parent chain, and it creates node objects by type.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.HashSet;

/**
 * Модель данных
 * Этот объект имеет свойства, которыек относятся к внутренней структуре модели данных. 
 * Он всегда лежит в корне объекта модели данных
 */

public class DDatamodel extends DDatamodelNode
{
	public DDatamodel(DProperty object)
	{
		this(object, "MtdForm", DParameters.Kind.Client);
	}
	
	/**
	 * The root has uid -1 and type 1; its type is hidden from scripts and its unique value is not
	 * stored, and the parameters get a DSL name built from dslLib.
	 */
	public DDatamodel(DProperty object, String dslLib, DParameters.Kind parameterKind)
	{
		super(object, "datamodel", 4, null, dslLib + ".datamodel");
		uid.value = -1;
		nodeType.value = 1;
		nodeType.setScriptable(false);
		unique.setStorable(false);
		this.dsl = dslLib + ".datamodel";
		parameters = new DParameters(this, parameterKind, dslLib + ".parameter");
	}

	public DDatasource findDatasource(int uid)
	{
		DDatamodelNode node = find(uid);
		return (node instanceof DDatasource ? (DDatasource) node : null);		
	}
	
	/**
	 * The first entry must be the root's own type tag 3 with value 1, and its parent uid is
	 * skipped; the root's tags are then read until the first child node header.
	 */
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		in.get(150);
		if(in.getInt(3) != 1)
			throw new InformException("Неверный формат потока модели данных");
		in.skipInt();

		DDatamodelNode node = this;
		for (boolean next = in.next(); next; next = in.next())
		{
			// A child's parent is looked up among the nodes already loaded, which is why
			// storeTagged writes a parent before its children. A type unknown to createNode yields
			// null, and that node's tags are dropped until the next header. A node whose parent is
			// not found is created but not attached.
			if (in.getCurrentTag() == 3)
			{
				int type = in.getInt();
				int parentUID = in.getInt(2);
				DDatamodelNode parent = find(parentUID);
				node = createNode(type, parent);
				if (node != null)
				{
					if (parent != null)
					{
						node.parent.datasources.properties.add(node);
					}
				}
			}
			else if (node != null) node.loadTag(in);

			// uidGenerator ends up at least as large as the largest uid read, even when tag 50
			// held a smaller value.
			if (node != null)
			{
				int uid = node.uid.value;
				if (uidGenerator < uid) uidGenerator = uid;
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		out.putEmpty(150);
		storeTagged(this, out);
	}

	@Override
	protected void loadTag(TaggedReader in) throws IOException
	{
		switch (in.getCurrentTag())
		{
		case 4:
		// Tags 4 and 153 are handled the same way: both are read as a sub-stream of parameters.
		case 153:
			parameters.loadTaggedContent(in.getSubStreamReader());
			break;
		case 6:
			TaggedReader info = in.getSubStreamReader();
			for (boolean next = info.next(); next; next = info.next())
			{
				switch (info.getCurrentTag())
				{
				// Each group starts with tag 30, which holds a parameter id, and ends at tag 31;
				// for an unknown id the group is still read through but nothing is applied. A
				// script name from tag 32 is used only if the parameter has none yet.
				case 30:
					int id = info.getInt();
					DParameter par = null;
					for (DProperty prop : parameters.properties)
					{
						if (!(prop instanceof DParameter)) continue;
						DParameter p = (DParameter) prop;
						if (p.id.value == id)
						{
							par = p;
							break;
						}
					}
					for (next = info.next(); next && info.getCurrentTag() != 31; next = info.next())
					{
						switch (info.getCurrentTag())
						{
						case 32:
							if (par != null && par.scriptName.isEmpty()) par.scriptName.loadScriptName(parameters, info);
							break;
						case 33:
							if (par != null) par.onChange.loadTaggedContent(info);
							break;
						case 45:
							if (par != null) par.onBeforeChange.loadTaggedContent(info);
							break;
						}
					}
					break;
				}
			}
			break;
		case 50:
			uidGenerator = in.getInt();
			break;
		case 51:
			paramApplying.loadTaggedContent(in);
			break;
		default:
			super.loadTag(in);
			break;
		}
	}
	
	@Override
	protected void internalStoreTaggedContent(TaggedWriter out) throws IOException
	{
		super.internalStoreTaggedContent(out);
		out.putInt32(50, uidGenerator);
		paramApplying.storeTaggedContentIf(51, out);
		parameters.storeTaggedContentAsNonEmptyStream(153, out);
		
		// Only parameters that have an onChange or onBeforeChange handler get a 30 to 31 group;
		// when none has one, neither tag 6 nor the data is written.
		if(!parameters.properties.isEmpty()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			for(DProperty p : parameters.properties) {
				if(p instanceof DParameter) {
					DParameter par = (DParameter)p;
					if(par.onChange.isEmpty() && par.onBeforeChange.isEmpty()) continue;
					stream.putInt32(30, par.id.value);					
					if(!par.onChange.isEmpty()) {
						stream.putAnsiIf(33, par.onChange.value);
					}
					if(!par.onBeforeChange.isEmpty()) {
						stream.putAnsiIf(45, par.onBeforeChange.value);
					}
					stream.putEmpty(31);					
				}
			}
			stream.flush();
			
			if(data.size() != 0) {
				out.putEmpty(6);
				out.putRaw(202, data);				
			}
		}
		
	}

	/**
	 * Writes the node header and then its content, then recurses into child nodes in list order,
	 * so every parent precedes its children as loadTaggedContent requires; the root gets parent
	 * uid -1.
	 */
	private void storeTagged(DDatamodelNode node, TaggedWriter out) throws IOException
	{
		node.nodeType.storeTaggedContentAs(3, out);
		out.putInt32(2, (node.parent != null ? node.parent.uid.value : -1));
		node.internalStoreTaggedContent(out);
		for (DProperty p : node.datasources.properties)
		{
			if (p instanceof DDatamodelNode) storeTagged((DDatamodelNode) p, out);
		}
	}

	@Override
	protected DDatamodel getDatamodel()
	{
		return this;
	}

	@Override
	public String addUniqueString(String value)
	{
		// Returns the value and records it when it is a valid simple script name not yet in the
		// set; a repeated or invalid name gives an empty string.
		return isValidScriptNameSimple(value) && uniqueNames.add(value) ? value : "";
	}

	@Override
	public boolean canAddUniqueString(String value)
	{
		return isValidScriptNameSimple(value) && !uniqueNames.contains(value);
	}

	DDatamodelNode createNode(int nodeType, DDatamodelNode parent)
	{
		// Types 4 and 5 get their own classes, types 2, 6 and 7 share DDatasource, and any other
		// type returns null.
		switch (nodeType)
		{
		case 4:
			return new DDirectoryDatasource(this, parent);
		case 5:
			return new DBuildupDatasource(this, parent);
		case 2:
		case 6:
		case 7:
			return new DDatasource(this, nodeType, parent);
		}
		return null;
	}

	public DParameters getParameters()
	{
		return parameters;
	}
	
	final HashSet<String> uniqueNames = new HashSet<String>();
	protected int uidGenerator = 0;
	protected final DPropertyEnum paramApplying = new DPropertyEnum(this, "paramApplying", 32770, PARAM_APPLYING_TO_DATASOURCE_NAMES);
	protected final DParameters parameters;
}
