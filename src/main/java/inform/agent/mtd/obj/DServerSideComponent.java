/*
 * Abstract base for the server-side components: folders, datasources and scripts. Each is stored
 * as a 28-byte header plus a tagged substream. The header holds the type code in bytes 0–3 and the
 * id in bytes 4–7, both little-endian. createComponentFromStream reads the header, builds the
 * matching subclass through createComponent, sets its id and loads its substream. During loading,
 * tags 20 and 21 fill the name and title, and each other tag goes to the subclass's readTag.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public abstract class DServerSideComponent extends DObject
{
	private static final int HEADER_SIZE   = 28;
	public static final int CT_FOLDER     = 1101;
	public static final int CT_DATASOURCE  = 1102;
	public static final int CT_SCRIPT      = 1103;

	public DServerSideComponent()
	{
		super( null, null );
	}

	@Override
	public void loadTaggedContent( TaggedReader in ) throws IOException
	{
		while( in.next() )
		{
			switch( in.getCurrentTag() )
			{
				case 20:
					scriptName.loadTaggedContent( in );
					break;
				case 21:
					title.loadTaggedContent( in );
					break;
				default:
					readTag( in.getCurrentTag(), in );
			}
		}
	}
	protected abstract void readTag( int tag , TaggedReader in ) throws TaggedReaderException, IOException;

	public abstract int getComponentType ();
	protected abstract void storeAsBinary (TaggedWriter out) throws IOException;

	public byte [] createHeaderData()
	{
		// Only the first eight of the 28 bytes are set; the other twenty stay zero.
		byte [] headerData = new byte [HEADER_SIZE];
		LittleEndian.setInteger( getComponentType () , headerData , 0 );
		LittleEndian.setInteger( id.getValue()     , headerData , 4 );

		return headerData;
	}

	public static DServerSideComponent createComponent( int type )
	{
		DServerSideComponent component = null;
		// A type code other than 1101, 1102 or 1103 returns null, so callers must check the
		// result.
		switch( type )
		{
			case CT_FOLDER:
				component = new DFolder ();
				break;
			case CT_DATASOURCE:
				component = new DServerSideDatasource ();
				break;
			case CT_SCRIPT:
				component = new DServerSideScript ();
				break;
		}
		return component;
	}

	public static DServerSideComponent createComponentFromStream( TaggedReader in ) throws TaggedReaderException, IOException
	{
		byte [] headerData = new byte [HEADER_SIZE];
		// Reads the fixed 28-byte header under tag 2; the component's own substream follows it.
		in.get( 2, headerData , HEADER_SIZE );

		TaggedReader subReader = new TaggedReader( in.getSubStream() );
		int typeValue    = LittleEndian.getInt( headerData , 0 );
		int idValue      = LittleEndian.getInt( headerData , 4 );

		DServerSideComponent component = createComponent( typeValue );
		// For an unknown type, the substream has already been taken from the reader, so the stream
		// still moves past the component and null is returned.
		if(component != null)
		{
			// The id comes from the header rather than the substream, so it is set before the
			// contents are loaded.
			component.id.setValue( idValue );
			component.loadTaggedContent( subReader );
		}
		return component;
	}

	protected final DPropertyInt id       = new DPropertyInt( this, "id", 32768 );
	protected final DPropertyString scriptName = new DPropertyString( this, "name", 524288 );
	protected final DPropertyString title = new DPropertyString( this, "title", 524290 );
}
