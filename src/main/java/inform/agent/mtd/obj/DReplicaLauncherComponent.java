/*
 * Maps the launcher's settings to tags 1 to 7 of the tagged stream. Loading reads tags until
 * getNextTag returns 0 and passes every other tag to the base component's loadTag. Storing calls
 * getHeader(header) first, writes tags 1 to 7 in order and then lets the base class write its own
 * part with the same header. The description property is inherited; the other six are declared
 * here.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Component type 405: launches the reception of a replica from a channel or a file, under the
 * reception launcher tags 1 to 7; tag 1 carries the description.
 */
public class DReplicaLauncherComponent extends NonVisualComponent {

  public DReplicaLauncherComponent ( int id, int options ) {
    super(COMPONENT_REP_LAUNCHER, id, options); }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    int tag;
    while ( (tag= in.getNextTag()) != 0 )
      switch ( tag ) {
      case 1: description.loadTaggedContent(in); break;
      case 2: replicaId.loadTaggedContent(in); break;
      case 3: channelId.loadTaggedContent(in); break;
      case 4: fileName.loadTaggedContent(in); break;
      case 5: closeMode.loadTaggedContent(in); break;
      case 6: importType.loadTaggedContent(in); break;
      case 7: maxRange.loadTaggedContent(in); break;
      default: super.loadTag(in);
      }
  }

  @Override
  public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException {
    getHeader(header);
    description.storeTaggedContentAs(1, out);
    replicaId.storeTaggedContentAs(2, out);
    channelId.storeTaggedContentAs(3, out);
    fileName.storeTaggedContentAs(4, out);
    closeMode.storeTaggedContentAs(5, out);
    importType.storeTaggedContentAs(6, out);
    maxRange.storeTaggedContentAs(7, out);
    super.storeTaggedContent(header, out);
  }

  /**
   * replicaId and channelId are node references. closeMode starts at -1 and takes its names and
   * titles from the server task close mode tables, while importType and maxRange get no default
   * here.
   */
  protected final DPropertyNodeRef replicaId= new DPropertyNodeRef(this, "replicaId", 2);
  protected final DPropertyNodeRef channelId= new DPropertyNodeRef(this, "channelId", 2);
  protected final DPropertyString fileName= new DPropertyString(this, "fileName", 2097154);
  protected final DPropertyEnum closeMode= new DPropertyEnum(this, "closeMode", 32770, -1, null,
      SERVER_TASK_CLOSE_MODE_NAMES, SERVER_TASK_CLOSE_MODE_TITLES);
  protected final DPropertyInt importType= new DPropertyInt(this, "importType", 32770);
  protected final DPropertyInt maxRange= new DPropertyInt(this, "maxRange", 32770);
}
