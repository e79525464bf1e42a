/*
 * Holds a list of integer field entries. Each entry is read from and written to a tagged stream
 * under tag 1, and the list can also be filled from script values or copied from another instance
 * of the same class. Each entry is a DPropertyInt owned by this array.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReturnedFields extends DArray
{
	protected final DDatasource datasource;

	public DReturnedFields( DProperty object, String name, DDatasource datasource )
	{
		super( object, name, 2 );
		this.datasource = datasource;
	}

	@Override
	public void loadTaggedContent( TaggedReader in ) throws IOException
	{
		// Any tag other than 1 falls through the switch and is skipped without error.
		while( in.next() )
		{
			switch( in.getCurrentTag() )
			{
				case 1:
					// The entry is added to the list before its value is loaded, so a load that
					// throws still leaves it in the list.
					DPropertyInt field = new DPropertyInt( this, null, 32 );
					properties.add( field );
					field.loadTaggedContent( in );
					break;
			}
		}
	}

	@Override
	public DProperty loadScriptArrayItem( Object obj )
	{
		DPropertyInt field = new DPropertyInt( this, null, 32 );
		field.loadScriptValue( obj );
		return field;
	}

	@Override
	protected void doAssign( DItem source )
	{
		// If the source is not of this class, nothing is copied. Source entries that are not
		// DPropertyInt are skipped, and each kept entry becomes a fresh copy owned by this array.
		if( checkAssignType( source, getClass() ) )
		{
			for( DProperty sourceProperty : ( ( DReturnedFields )source ).properties )
			{
				if( checkAssignType( sourceProperty, DPropertyInt.class ) )
				{
					DPropertyInt sourceField = ( DPropertyInt )sourceProperty;
					DPropertyInt field = new DPropertyInt( this, null, 32 );
					field.assign( sourceField );
					properties.add( field );
				}
			}
		}
	}

	@Override
	public DProperty getDefaultArrayItem()
	{
		// Unlike the entries built on load, copy and script input, which use 32, the default item
		// is created with flag 0.
		return new DPropertyInt( this, null, 0 );
	}

	@Override
	public void storeTaggedContent( TaggedWriter out ) throws IOException
	{
		// Entries are written in list order, each as its own tag 1, which is the same form
		// loadTaggedContent reads back.
		for( DProperty p : properties )
		{
			p.storeTaggedContentAs( 1, out );
		}
	}
}
