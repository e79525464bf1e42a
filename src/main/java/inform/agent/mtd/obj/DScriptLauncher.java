/*
 * Reads and writes a script launcher as a tagged stream. scriptId is stored as an empty marker tag
 * 40 followed by tag 151. The two booleans are stored only as presence tags 42 and 48. The
 * bindings go out as a marker tag 47 followed by a raw 202 block. Other tags go to the base
 * class's loadTag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DScriptLauncher extends NonVisualComponent
{
	public DScriptLauncher( int id, int options )
	{
		super( 301, id, options );
	}

	@Override
	public void loadTaggedContent( TaggedReader in ) throws IOException
	{
		int tag;
		while( ( tag = in.getNextTag() ) != 0 )
		{
			switch( tag )
			{
				case 40:
				{
					// Skips the tag-40 marker, then requires tag 151 as the current tag before
					// loading scriptId, mirroring the two tags written in storeTaggedContent.
					in.skip();
					in.checkCurrentTag( 151 );
					scriptId.loadTaggedContent( in );
				}
				break;

				case 22:
					description.loadTaggedContent( in );
					break;

				// The tag carries no value, so its presence alone sets the flag. If the tag is
				// absent, the field keeps its initial false.
				case 48:
					fillAllDatamodel.value = true;
					break;

				case 42:
					delayLoadObslate.value = true;
					break;

				case 47:
					dmBindings.loadTaggedContent( in.getSubStreamReader() );
					break;

				default:
					super.loadTag( in );
			}
		}
	}

	@Override
	public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException
	{
		getHeader( header );

		// A default scriptId writes neither tag 40 nor tag 151.
		if( !scriptId.isDefault() )
		{
			out.putEmpty( 40 );
			scriptId.storeTaggedContentAs( 151, out );
		}

		description.storeTaggedContentAs( 22, out );

		if( delayLoadObslate.value )
		{
			out.putEmpty( 42 );
		}

		if( fillAllDatamodel.value )
		{
			out.putEmpty( 48 );
		}

		if( !dmBindings.isDefault() )
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			TaggedWriter sout = new TaggedWriter( os );

			dmBindings.storeTaggedContent( sout );
			sout.flush();

			// The bindings are first written to a buffer, so bindings that produce no bytes emit
			// neither the 47 marker nor the 202 block.
			if( os.size() > 0 )
			{
				out.putEmpty( 47 );
				out.putRaw( 202, os );
			}
		}
	}

	protected final DPropertyMetadataNode scriptId = new DPropertyMetadataNode( this, "scriptId", 2, 0.0 );
	protected final DPropertyBool fillAllDatamodel   = new DPropertyBool( this, "fillAllDatamodel", 4098, false );
	protected final DPropertyBool delayLoadObslate   = new DPropertyBool( this, "delayLoadObslate", 4098, false );
	/**
	 * This field hides the description field inherited through NonVisualComponent. Loads and
	 * stores in this class use this one, under the property name "scriptDescription".
	 */
	protected final DPropertyString description      = new DPropertyString( this, "scriptDescription", 524290, "" );
	protected final DLaunchBindings dmBindings      = new DLaunchBindings( this, "launchParams" );
}
