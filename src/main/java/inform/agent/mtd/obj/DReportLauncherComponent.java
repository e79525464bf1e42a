/*
 * Reads and writes a report launcher's settings as a tagged stream. Loading loops until a zero
 * tag, sends each known tag to its property and passes unknown tags to the base class's loadTag.
 * Storing fills the header and then writes each property under a fixed tag. Two properties travel
 * as nested tag-202 substreams. customAction follows action when action is nonzero, and
 * saveSettings follows storeMode when storeMode is at index 2 ("store"). Loading is driven by
 * tags, so write order only matters for these two pairs.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReportLauncherComponent extends NonVisualComponent
{
	/**
	 * The outputType enum gets both this array and outputTypes, nine entries each, so an added
	 * output type needs an entry at the same position in both.
	 */
	private final int[] numberTypes          = { 3, 6, 7, 8, 9, 10, 11, 12, 13 };
	private final String[] outputTypes       = { "Html", "PDF", "PhxDoc", "Text", "WordDocx", "XLSX", "ODT", "ODS","ServerPDF" };
	private final String[] printDocumentTypes = { "default", "print", "open" };
	private final String[] configStorageTypes = { "configUnused", "configUser", "configGlobal" };
	private final String[] showModeTypes    = { "default", "hide", "show" };
	private final String[] storeModeTypes   = { "default", "lose", "store" };

	public DReportLauncherComponent( int id, int options )
	{
		super( 201, id, options );
	}

	@Override
	public void loadTaggedContent( TaggedReader stream ) throws IOException
	{
		int currentTag;
		while( ( currentTag = stream.getNextTag() ) != 0 )
		{
			switch( currentTag )
			{
				case 50:
				{
					storeMode.loadTaggedContent( stream );
					// in "store" mode the save settings may follow as a substream
					if( storeMode.value == 2 )
					{
						// Peeks at the following tag and then steps back with tagback, so a tag
						// other than 202 is left for the main loop to read on its next pass.
						int nextTag = stream.getNextTag();
						stream.tagback();
						if( nextTag == 202 )
						{
							saveSettings.loadTaggedContent( stream.getSubStreamReader() );
						}
					}
				}
				break;
				case 52:
					copyFileName.loadTaggedContent( stream );
					break;
				case 51:
					notStoreParams.loadTaggedContent( stream );
					break;
				case 46:
					configStorage.loadTaggedContent( stream );
					break;
				case 45:
					customizeConfig.loadTaggedContent( stream.getSubStreamReader() );
					break;
				case 44:
					reportID.loadTaggedContent( stream );
					break;
				case 56:
					printDocument.loadTaggedContent( stream );
					break;
				case 57:
					datasourceID.loadTaggedContent( stream );
					break;
				case 58:
					fieldID.loadTaggedContent( stream );
					break;
				case 59:
					captionFieldID.loadTaggedContent( stream );
					break;
				case 60:
					rootNodeID.loadTaggedContent( stream );
					break;
				case 61:
					targetCtrlID.loadTaggedContent( stream );
					break;
				// The customAction substream is read straight after the action value. This matches
				// the store side, which writes the 202 block right after tag 41.
				case 41:
					action.loadTaggedContent( stream );
					customAction.loadTaggedContent( stream.getSubStreamReader() );
					break;
				case 42:
					dmBindings.loadTaggedContent( stream.getSubStreamReader() );
					break;
				case 53:
					docName.loadTaggedContent( stream );
					break;
				case 54:
					dontAskParams.loadTaggedContent( stream );
					break;
				case 40:
					reportObsolateID.loadTaggedContent( stream );
					break;
				case 43:
					outputType.loadTaggedContent( stream );
					break;

				case 49:
					showMode.loadTaggedContent( stream );
					break;

				// Tags 47 and 48 are read and dropped here, so they never reach super.loadTag.
				case 47:
				case 48:
					break;
				// Tag 22, written by storeTaggedContent for description, has no case of its own
				// and is handled here by the base class.
				default:
					super.loadTag( stream );
			}
		}
	}

	@Override
	public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException
	{
		// The header array is filled before any property is written.
		getHeader( header );

		reportID.storeTaggedContentAs( 44, out );
		reportObsolateID.storeTaggedContentAs( 40, out );

		outputType.storeTaggedContentAs( 43, out );
		showMode.storeTaggedContentAs( 49, out );
		description.storeTaggedContentAs( 22, out );

		action.storeTaggedContentAs( 41, out );
		// The substream is built in its own buffer, flushed, and then emitted whole as one raw 202
		// block. An action of 0 writes no block at all.
		if( action.value != 0 )
		{
			ByteArrayOutputStream subData = new ByteArrayOutputStream();
			TaggedWriter subOut = new TaggedWriter( subData );

			customAction.storeTaggedContent( subOut );
			subOut.flush();
			out.putRaw( 202, subData );
		}

		configStorage.storeTaggedContentAs( 46, out );
		storeMode.storeTaggedContentAs( 50, out );
		// This uses the same index-2 test as loadTaggedContent, so the 202 block sits right after
		// tag 50 where the loader peeks for it.
		if( storeMode.value == 2 )
		{
			ByteArrayOutputStream subData = new ByteArrayOutputStream();
			TaggedWriter subOut = new TaggedWriter( subData );
			saveSettings.storeTaggedContent( subOut );
			subOut.flush();
			out.putRaw( 202, subData );
		}

		copyFileName.storeTaggedContentAs( 52, out );

		notStoreParams.storeTaggedContentAs( 51, out );

		docName.storeTaggedContentAs( 53, out );

		dontAskParams.storeTaggedContentAs( 54, out );

		printDocument.storeTaggedContentAs( 56, out );

		datasourceID.storeTaggedContentAs( 57, out );
		fieldID.storeTaggedContentAs( 58, out );
		captionFieldID.storeTaggedContentAs( 59, out );
		rootNodeID.storeTaggedContentAs( 60, out );
		targetCtrlID.storeTaggedContentAs( 61, out );
		dmBindings.storeTaggedContentAsNonEmptyStream( 42, out );
		customizeConfig.storeTaggedContentAsNonEmptyStream( 45, out );
	}

	/**
	 * The numeric flag arguments are passed through unchanged to the property classes.
	 */
	protected final DPropertyEnum outputType       = new DPropertyEnum( this, "outputType", 131074, numberTypes, outputTypes );
	protected final DPropertyInt action            = new DPropertyInt( this, "action", 32770 );
	protected final DFieldAction customAction      = new DFieldAction( this, "customAction" );
	protected final DPropertyString docName        = new DPropertyString( this, "docName", 2097154 );
	protected final DPropertyString copyFileName   = new DPropertyString( this, "copyFileName", 2097154 );
	protected final DPropertyBool dontAskParams    = new DPropertyBool( this, "dontAskParams", 32770, false );
	protected final DPropertyEnum configStorage    = new DPropertyEnum( this, "configStorage", 32770, configStorageTypes );
	protected final DPropertyEnum showMode         = new DPropertyEnum( this, "showMode", 32770, showModeTypes );
	protected final DPropertyEnum storeMode        = new DPropertyEnum( this, "storeMode", 32770, storeModeTypes );
	protected final DPropertyBool notStoreParams   = new DPropertyBool( this, "notStoreParams", 32770 );
	protected final DPropertyEnum printDocument    = new DPropertyEnum( this, "printDocument", 32770, printDocumentTypes );
	protected final DPropertyNodeRef reportID      = new DPropertyNodeRef( this, "reportID", 2 );
	protected final DPropertyNodeRef reportObsolateID = new DPropertyNodeRef( this, "reportObsolateID", 2 );
	protected final DPropertyDouble rootNodeID     = new DPropertyDouble( this, "rootNodeID", 2 );
	protected final DPropertyInt datasourceID      = new DPropertyInt( this, "datasourceID", 32770 );
	protected final DPropertyInt fieldID           = new DPropertyInt( this, "fieldID", 32770 );
	protected final DPropertyInt captionFieldID    = new DPropertyInt( this, "captionFieldID", 32770 );
	protected final DPropertyInt targetCtrlID      = new DPropertyInt( this, "targetCtrlID", 32770 );
	/**
	 * Read and written only when storeMode is at index 2; at other indices it keeps whatever value
	 * it already had.
	 */
	protected final DFieldSaveSettings saveSettings = new DFieldSaveSettings( this, "saveSettings" );
	protected final DLaunchBindings dmBindings      = new DLaunchBindings( this, "dmBindings" );
	protected final DCustomizeConfig customizeConfig = new DCustomizeConfig( this, "customizeConfig" );
}
