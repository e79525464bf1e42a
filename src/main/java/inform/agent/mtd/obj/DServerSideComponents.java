/*
 * Holds a list of server-side components. storeNamedComponents writes the text form of every
 * storable object, descending into folders. Items arriving from scripts are kept only if they are
 * already server-side components. Copying rebuilds each component through the createComponent
 * factory.
 */
package inform.agent.mtd.obj;

import java.util.Collection;

public class DServerSideComponents extends DArray
{
	public DServerSideComponents(DProperty object, String name)
	{
		super(object, name, 2);
	}
	
	public static StringBuilder storeNamedComponents(StringBuilder out, Collection<DProperty> properties)
	{
		for(DProperty property : properties)
		{
			// A folder is also a DObject, so its children are written first and then the folder
			// itself, if it is storable. With nested folders A and B, B's children come out first,
			// then B, then A.
			if(property instanceof DFolder)
			{
				DFolder folder = (DFolder) property;
				storeNamedComponents( out , folder.components.getProperties() );
			}
			if(property instanceof DObject)
			{
				DObject obj = (DObject) property;
				if(obj.isTextNameStorable())
				{
					obj.storeTextContent( 4, out, 0, false );
				}
			}
		}
		return out;
	}
	
	@Override
	public DProperty loadScriptArrayItem( Object obj )
	{
		// The script object is returned as it is, not copied. Anything that is not a
		// DServerSideComponent yields null.
		if(checkAssignType( obj, DServerSideComponent.class ))
		{
			return (DServerSideComponent) obj;
		}
		return null;		
	}
	
	@Override
	protected void doAssign( DItem source )
	{
		if(checkAssignType( source, this.getClass() ))
		{
			for(DProperty sourceProperty : ((DServerSideComponents) source).properties)
			{
				DServerSideComponent sourceComponent = (DServerSideComponent) sourceProperty;
				// Each copy is a new component of the source's type filled by assign, so the two
				// arrays do not share component objects.
				DServerSideComponent component = DServerSideComponent.createComponent( sourceComponent.getComponentType() );
				component.assign( sourceComponent );
				properties.add( component );
			}
		}		
	}
}
