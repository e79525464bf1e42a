/*
 * Script view of a symbolic-link node. loadTag reads the target id from tag 24 and a strict flag
 * from tag 17, and passes other tags to ScriptNode. getRefNode, exposed to scripts as refNode,
 * looks the target up and asks it for its own reference node, so a chain of links is followed
 * until a custom node answers.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.mtd.MetadataNodeReader;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.ScriptableObject;

public class ScriptSymLinkNode extends ScriptNode
{
  private double	refNodeId = 0;
  private boolean strict = false;

  public ScriptSymLinkNode(MetadataLibrary metadataLibrary, MetadataNodeReader metaNode)
  {
    super(metadataLibrary, metaNode);
    // Adds refNode as a read-only property, backed by getRefNode.
    defineProperty("refNode", this.getClass(), ScriptableObject.READONLY);
  }

  public ScriptCustomNode	getRefNode() throws IOException, InformException, SQLException
  {
    idle();
    // A target id the library cannot resolve gives null; otherwise the target's getRefNode decides
    // the result.
    ScriptNode node = metaLib.getNode(refNodeId);
    if (node!=null)
      return node.getRefNode();
    return null;
  }

  void loadTag(int tag, TaggedReader in) throws IOException, TaggedReaderException
  {
    idle();
    switch (tag)
    {
       case 24:
            refNodeId = in.getDouble();
            break;
       case 17:
            strict = in.getBooleanDef(false);
            break;
       default:
            super.loadTag(tag, in);
    }
  }
}
