/*
 * Exposes to scripts a metadata node that can carry its own access list, and computes a user's
 * access mask against it. loadTag reads tag 2 into the ACL, tag 14 into raw inline content and tag
 * 18 into the inheritance flag, and passes every other tag to ScriptNode. The script function
 * getAccessMask takes a user node or a numeric id, turns an id into a user node through the
 * library, and then calls calculateAccessMask. That method combines a role bit with the ACL of
 * this node or, when the ACL is inherited, of the nearest ancestor custom node that has its own.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MetadataNodeReader;

import java.io.IOException;
import java.sql.SQLException;

public class ScriptCustomNode extends ScriptNode
{
  protected Acl acl;
  /**
   * Defaults to true, so a node whose attributes lack tag 18 takes its rights from an ancestor;
   * acl stays null unless tag 2 was loaded.
   */
  protected boolean inheritedAcl = true;
  private byte[] inlineContent;
  private double fileContentNodeId;

  public ScriptCustomNode(MetadataLibrary metadataLibrary, MetadataNodeReader metaNode)
  {
    super(metadataLibrary, metaNode);
    // Binds each name in jsMethods to the static Java method of the same name on this class.
    defineFunctionProperties(jsMethods, ScriptCustomNode.class, 0);
  }

   /**
   * Returns the access mask of the object for the given user (a user node or a user id).
   */
  public static Object getAccessMask(org.mozilla.javascript.Context context, org.mozilla.javascript.Scriptable thisObj,
			 Object[] args, org.mozilla.javascript.Function	funObj) throws IOException, InformException, SQLException
  {
    // Called with no argument, the script gets 0, meaning no access bits.
    if (args.length == 0)
        return 0;

    ScriptCustomNode self = (ScriptCustomNode)thisObj;
    if (args[0] instanceof ScriptUserNode)
        return self.calculateAccessMask((ScriptUserNode)args[0]);
    else
    {
        // Any argument that is not a user node is converted to a number and used as a node id. An
        // id that resolves to a non-user node, or to nothing, yields 0.
        double userId = ValueCaster.toDouble(args[0]);
        return self.calculateAccessMask(userId);
    }
  }

  int calculateAccessMask(ScriptUserNode userNode) throws IOException, InformException, SQLException
  {
    idle();
    int mask = 0;

    // Only the ADMIN role adds a starting bit; every other role starts from 0.
    switch (userNode.getUserRole())
    {
        case ADMIN:
           mask = AccessMask.ADMIN;
           break;
        default:
           break;
    }

    if (inheritedAcl)
    {
        // A user whose id equals this node's parent id gets read and write on top of whatever the
        // ancestor ACL grants.
        if (getParentID() == userNode.getId())
            mask |= AccessMask.READ | AccessMask.WRITE;
        // walk up to the nearest ancestor that has its own ACL
        ScriptNode node = this.getParent();
        // Nodes that are not custom nodes are passed over but still climbed through. If the walk
        // reaches the root without meeting an own ACL, only the role and parent-user bits are
        // returned.
        while (node != null)
        {
            idle();
            if (node instanceof ScriptCustomNode)
            {
                ScriptCustomNode parentNode = (ScriptCustomNode)node;
                if (!parentNode.inheritedAcl)
                    return mask | userNode.getAccessMask(parentNode.acl);
            }
            node = node.getParent();
        }
        return mask;
    }
    else
        return mask | userNode.getAccessMask(acl);
  }

  int calculateAccessMask(double nodeId) throws IOException, InformException, SQLException
  {
    idle();
    ScriptNode node = metaLib.getNode(nodeId);
    if (node != null && node instanceof ScriptUserNode)
    {
        ScriptUserNode userNode = (ScriptUserNode)node;
        return calculateAccessMask(userNode);
    }
    else
        return 0;
  }

  public String getClassName()
  {
    return "CustomNode";
  }

  void loadTag(int tag, TaggedReader in) throws IOException
  {
    idle();
    switch (tag)
    {
    case 2:
      acl = new Acl();
      acl.load(in);
      break;
    case 14:
      inlineContent = in.getRaw();
      break;
    case 18:
      inheritedAcl = in.getBoolean();
      break;
    default:
      super.loadTag(tag, in);
    }
  }

  /**
   * A custom node is its own reference target, which ends the chain that link nodes follow in
   * getRefNode.
   */
  public ScriptCustomNode getRefNode()
  {
    idle();
    return this;
  }

  /**
   * A list of dynamically bound script methods.
   * NOTE: Each method must be backed by a Java method with the same name.
   */
  private static final String[] jsMethods = new String[] {"getAccessMask"};

}
