/*
 * Stores a security component, type code 7, as just its header and its description under tag 22.
 * Loading is left to the base class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSecurityComponent extends NonVisualComponent
{
	public DSecurityComponent( int id, int options )
	{
		super( 7, id, options );
	}

	@Override
	public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException
	{
		getHeader( header );
		description.storeTaggedContentAs( 22, out );
	}
}
