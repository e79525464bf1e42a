/*
 * Wraps a metadata node reader as a Rhino scriptable object. Its read-only properties, the
 * read/write description and the methods getContent and save are bound by name to the Java members
 * below. init parses the node's tagged attribute bytes and sends each tag through loadTag, so a
 * subclass handles its own tags and passes the rest up. Script-side edits are recorded as tag
 * numbers in a bit set; save serializes only those tags through saveModifiedAttrTag and sends them
 * as one modify request for this node's id. Almost every accessor first calls idle on the library,
 * and Children resolves child ids to nodes on index access.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.request.ModifyNode;
import inform.agent.scripts.BinaryObject;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Objects;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * An abstract class for all scriptable MTD nodes
 */

public abstract class ScriptNode extends ScriptableObject
{
  /**
   * A list of dynamically bound script methods.
   * NOTE: Each method must be backed by a Java method with the same name.
   */
  private static final String[] jsMethods = new String[] {"getContent", "save"};

  /**
   * A list of dynamically bound read-only script properties.
   * NOTE: Each property must be backed by a Java getter (eg. getId).
   */
  private static final String[] readonlyJsProperties = new String[] {
    "id", "name", "scriptName", "type", "parentID", "parent", "ownerID", "owner", "creationTime", 
    "modificationAttributeTime", "modificationContentTime", "modificationUserID", "modificationUser", "isModified",
    "children"};

  /**
   * A list of dynamically bound read/write script properties.
   * NOTE: Each property must be backed by a pair of Java methods prefixed get/set (eg. getId/setId).
   */
  private static final String[] jsProperties = new String[] {"description"};

  protected MetadataLibrary     metaLib;
  protected MetadataNodeReader  metaNode;
  private   int                 defaultActionId = 0;
  private   boolean             auditEvents = false;
  /**
   * Holds the pending description. It is written out only while tag 12 is marked, and
   * getDescription keeps returning the loaded value until the node is reloaded.
   */
  private   String              _desc       = ""; 
  /**
   * Created on the first getChildren call and reused after that, so the child list is a snapshot
   * taken at that moment.
   */
  protected Children            children = null;

  public ScriptNode(MetadataLibrary metadataLibrary, MetadataNodeReader metaNode)
  {
    // The library is the parent scope, so a name the node cannot resolve is looked up there.
    setParentScope(metadataLibrary);
    this.metaLib  = metadataLibrary;
    this.metaNode = metaNode;

    // Each name in the three arrays must match a public Java method; defineProperty locates the
    // getX, and for writable names the setX, on ScriptNode.
    defineFunctionProperties(jsMethods, ScriptNode.class, 0);
    for (String propertyName : readonlyJsProperties)
        defineProperty(propertyName, ScriptNode.class, ScriptableObject.READONLY);
    for (String propertyName : jsProperties)
        defineProperty(propertyName, ScriptNode.class, 0);
  }

  /**
   * Skipped when no library is attached, so a node built without one can still be read.
   */
  public void idle() {
  	if (metaLib!=null)
  		metaLib.idle();
  }

  public double getId()
  {
    idle();
    return metaNode.getId();
  }

  public Object getContent()
  {
    idle();
    if (metaNode.getContent() == null)
        return null;
    else {
    	idle();
    	// Wraps the raw bytes for scripts; a node without content gives scripts null instead of an
    	// empty object.
    	return new BinaryObject(metaNode.getContent());
    }
  }

  public String getName()
  {
    idle();
    return metaNode.getName();
  }

  public String getScriptName()
  {
    idle();
    return metaNode.getIdentName();
  }

  public String getDescription()
  {
    idle();
    return metaNode.getDescription();
  }

  /**
   * Only a real change marks tag 12, so setting the same text leaves isModified false. The
   * comparison is against the pending description if one is set, else the loaded description.
   */
  public void setDescription(String newDesc)
  {
    idle();
    // Example: the loaded text is "a". Setting "b" marks tag 12 and stores "b". Setting "a"
    // afterwards compares against the pending "b", so tag 12 stays marked even though the text now
    // equals the loaded one.
    String current = (modifiedAttrTags != null && modifiedAttrTags.get(12)) ? _desc : metaNode.getDescription();
    if (!Objects.equals(current, newDesc))
        setAttrTagModified(12);
    this._desc = newDesc;
  }

  public int getType()
  {
    idle();
    return metaNode.getType();
  }

  public double  getParentID()
  {
    idle();
    return metaNode.getParentId();
  }

  public ScriptNode  getParent() throws IOException, InformException, SQLException
  {
    idle();
    // The parent is resolved again through the library on each call; nothing is cached on this
    // node.
    return metaLib.getNode(getParentID());
  }

  public double getOwnerID()
  {
    idle();
    return metaNode.getOwnerId();
  }

  public ScriptNode getOwner() throws IOException, InformException, SQLException
  {
    idle();
    return metaLib.getNode(metaNode.getOwnerId());
  }

  public double getModificationUserID()
  {
    idle();
    return metaNode.getModificationUserId();
  }

  public ScriptNode getModificationUser() throws IOException, InformException, SQLException
  {
    idle();
    return metaLib.getNode(metaNode.getModificationUserId());
  }

  public double getCreationTime()
  {
    idle();
    return metaNode.getCreationTime();
  }

  public double getModificationAttributeTime()
  {
    idle();
    return metaNode.getModificationAttributeTime();
  }

  public double getModificationContentTime()
  {
    idle();
    return metaNode.getModificationContentTime();
  }

  public String getClassName()
  {
    return "MetadataNode";
  }

  public abstract ScriptCustomNode getRefNode() throws IOException, InformException, SQLException;

  /**
   * The base class reads tags 13 and 33 and ignores every other tag, so any tag no subclass claims
   * ends here with no effect.
   */
  void loadTag(int tag, TaggedReader in) throws IOException
  {
    idle();
    switch (tag)
    {
       case 13:
            defaultActionId = in.getInt();
            break;
       case 33:
            auditEvents = in.getBoolean();
            break;
       default:
            break;
    }
  }

  void init() throws IOException
  {
    idle();
    // The attribute buffer's own length is passed as the reader's limit, so parsing covers exactly
    // the stored bytes.
    TaggedReader reader = new TaggedReader(new ByteArrayInputStream(metaNode.getAttributesContent()), metaNode.getAttributesContent().length);
    load(reader);
  }

  void load(TaggedReader reader) throws IOException
  {
     // A zero tag from getNextTag is treated as the end of the attribute stream.
     while (reader.getNextTag() != 0) 
     {
       idle();loadTag(reader.getCurrentTag(), reader);
     }
  }

  private BitSet modifiedAttrTags = null;

  public void setAttrTagModified(int tag)
  {
    idle();
    // Tags of zero or below are dropped, because zero is the end marker when the data is read
    // back.
    if (tag <= 0)
        return;

    if (modifiedAttrTags == null)
        modifiedAttrTags = new BitSet();
    modifiedAttrTags.set(tag);
  }

  /**
   * Returns true when it wrote the tag. The base class knows only tag 12, the description;
   * subclasses can override this to write their own tags.
   */
  protected boolean saveModifiedAttrTag(int tag, TaggedWriter writer) throws IOException
  {
    idle();
    switch (tag)
    {
      case 12:
            writer.putString(tag, this._desc);           
            return true;

      default:
            return false;
    }
  }

  public void save() throws Exception
  {
    idle();
    // With no marked tag, no request is built or sent.
    if (modifiedAttrTags == null || modifiedAttrTags.isEmpty())
        return;

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(stream);
    int tag;
    // Marked tags are written in ascending tag order, once each, however often they were set.
    for (tag = modifiedAttrTags.nextSetBit(0); tag >= 0; tag = modifiedAttrTags.nextSetBit(tag + 1))
        saveModifiedAttrTag(tag, writer);
    idle();writer.flush();

    ServerSideHost ssHost = metaLib.getServerSideHost();
    idle();ModifyNode.modifyNode(metaLib.getSsContext(), ssHost, stream.toByteArray(), false, metaNode.getId());
  }

  public boolean getIsModified()
  {
    idle();
    return (modifiedAttrTags != null && !modifiedAttrTags.isEmpty());
  }

  /**
   * Array-like script view of a node's children. An index within range returns the child node
   * looked up through the owning node's library; any other index falls back to normal property
   * lookup.
   */
  public static class Children extends SmartScriptableObject
  {
    final ScriptNode    node;
    final double[]      children;

    public Children(ScriptNode node)  throws InformException, SQLException
    {
      this.node = node;
      // Child ids are read once, here, through a metabase connection marked read-only; it is
      // committed and then closed in finally even if reading fails. A node the engine does not
      // know gets an empty list.
      Node mtdNode = MtdEngine.getNode(node.getId());
      if (mtdNode == null)
        children = Empty.doubleArray;
      else {
        Connector.Metabase connector = new Connector.Metabase("ScriptNode.Children");
        try {
          connector.markAsReadonly();
          children = mtdNode.getChildren(connector);
          connector.commit();
        } finally {
          connector.close();
        }
      }
      setParentScope(node);
    }

    /**
     * Empty list with no owning node; get never needs the node here, because no index is within
     * range.
     */
    public Children()
    {
      node = null;
      children = Empty.doubleArray;
      setParentScope(node);
    }

    public String getClassName()
    {
      return "AccountRoles";
    }

    public Object get(int index, Scriptable start)
    {
      if (index >= 0 && index < children.length) {
        try {
          return node.metaLib.getNode(children[index]);
        } catch (IOException | SQLException | InformException e) {
          Core.logger.error(null, e);
          return NOT_FOUND;
        }
      } else
        return super.get(index, start);
    }

    /**
     * length and count both report the number of child ids held in the snapshot.
     */
    @PropertyTag
    public int getLength()
    {
      return children.length;
    }

    @PropertyTag
    public int getCount()
    {
      return children.length;
    }
  }

  public Object getChildren() throws InformException, SQLException
  {
    if (this.children == null)
        this.children = new Children(this);
    return children;
  }
}
