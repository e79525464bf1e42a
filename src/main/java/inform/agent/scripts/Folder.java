/*
 * Builds a script-visible folder from a tagged stream. Each tag-2 record becomes a child component
 * through ComponentsFactory, is added to the task's component list and is published as a constant
 * property. A named folder is the scope of its children, while an unnamed one puts them straight
 * into its parent scope. Only toString is exposed to scripts as a function.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

class Folder extends ServerSideComponent
{
	private final static String[] availJSFunctionsNames = new String[] {
		"toString"
	};

	private final ComponentList taskComponents;
	protected final SSContext ssContext;

	Folder(SSContext parentContext, Task task, Scriptable parentScope, ComponentHeader header, TaggedReader reader) throws IOException, TaggedReaderException, InformException
	{
		super(task, parentScope, header);
		taskComponents = task.getComponents();
		ssContext  = parentContext;
		defineFunctionProperties(availJSFunctionsNames,getClass(),0);

		// load runs after taskComponents and ssContext are assigned, and readTag uses both of
		// them.
		load(reader);
	}

	@Override
	protected void readTag(int tag, TaggedReader reader) throws InformException
	{
		switch(tag)
		{
		case 2:

			// With a null or empty folder name, a child called Report is defined in the parent
			// scope and reached as Report, not through this folder.
			Scriptable scope = getName() == null || getName().length() == 0 ? getParentScope() : this;
			ServerSideComponent c = ComponentsFactory.readAndCreateComponent(ssContext, getTask(), scope, reader);
			// A null result from the factory is skipped, so nothing is registered for it; tags
			// other than 2 fall through the switch and are ignored.
			if (c != null)
			{
				taskComponents.add(c);
				putConstProperty(scope, c.getName(), c);
			}

			break;
		}
	}

	@Override
	public String getClassName()
	{
		return "Folder";
	}

	@Override
	public String toString()
	{
		return String.format("%s %s", getClassName(), getName());
	}

}
