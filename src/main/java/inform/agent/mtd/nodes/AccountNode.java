/*
 * Holds the metadata of a user or group node and resolves the settings it takes from ancestor
 * accounts. State arrives by three paths: attribute tags in loadTag, a tagged content blob that
 * loadContent parses from afterLoad or setContent, and edit tags in loadModifyTag, which accept
 * the same tag numbers that getAccountInfo writes. Startup nodes, UI permissions and allowed
 * server addresses each carry an inherited flag, and readers walk up the parent chain through
 * MtdEngine until an account sets the value itself. Group membership comes from explicit groups
 * plus ancestor accounts and is cached per node against a static change counter that
 * invalidateSecurity bumps. storeContent and storeSpecificAttributes write the form that
 * loadContent and loadTag read back.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.LogContext;
import inform.agent.db.DBLogin;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.NodeRecordIntf;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A UI setting whose inherited flag is true takes the value of the nearest ancestor AccountNode
 * whose flag for that setting is false. When no such ancestor exists, it keeps the defaults from
 * UserInterface.setAllInherited.
 */
public class AccountNode
   extends BasicNode
{
   /**
    * Tags of the content blob read by loadContent and written by storeContent. Each node id is
    * stored as an empty marker tag followed by a double under tag 151, which is why the readers
    * skip the marker before reading the value.
    */
   public static final int TAG_ACCOUNT_ROOT_NODE = 1;
   public static final int TAG_ACCOUNT_START_NODE = 2;
   public static final int TAG_ACCOUNT_START_ACTION = 3;
   public static final int TAG_ACCOUNT_START_SCRIPT = 4;
   public static final int TAG_ACCOUNT_COUNSTANTS = 6;
   public static final int TAG_ACCOUNT_PROPS = 7;
   public static final int TAG_ACCOUNT_INHERITED_UI = 8;
   public static final int TAG_ACCOUNT_UI_SETTINGS = 9;
   public static final int TAG_ACCOUNT_DB_LOGINS = 10;
   public static final int TAG_ACCOUNT_SERVER_IPS = 11;
   public static final int TAG_ACCOUNT_WEB_START_NODE = 12;
   public static final int TAG_ACCOUNT_SAVE_PER_RECORD = 14;
   public static final int TAG_ACCOUNT_INHERITED_SAVE_PER_RECORD = 15;
   public static final int TAG_ACCOUNT_CAN_SETUP_USER = 16;
   public static final int TAG_ACCOUNT_INHERITED_CAN_SETUP_USER = 17;
   public static final int TAG_ACCOUNT_CAN_CREATE_ANY_NODES = 18;
   public static final int TAG_ACCOUNT_CAN_CREATE_NODE_TYPES = 19;
   public static final int TAG_ACCOUNT_INHERITED_CAN_CREATE_NODE_TYPES = 20;
   public static final int TAG_ACCOUNT_SIMPLE_POPUP = 21;
   public static final int TAG_ACCOUNT_INHERITED_SIMPLE_POPUP = 22;
   public static final int TAG_ACCOUNT_CAN_WRITE_PUBLIC_FILTERS = 23;
   public static final int TAG_ACCOUNT_INHERITED_CAN_WRITE_PUBLIC_FILTERS = 24;
   public static final int TAG_ACCOUNT_CAN_OPERATE_PEX_OBSOLETE = 25;
   public static final int TAG_ACCOUNT_INHERITED_CAN_OPERATE_PEX_OBSOLETE = 26;
   public static final int TAG_ACCOUNT_CAN_VIEW_DATA_HISTORY = 27;
   public static final int TAG_ACCOUNT_INHERITED_CAN_VIEW_DATA_HISTORY = 28;
   public static final int TAG_ACCOUNT_CAN_VIEW_METADATA_HISTORY = 29;
   public static final int TAG_ACCOUNT_INHERITED_CAN_VIEW_METADATA_HISTORY = 30;
   public static final int TAG_ACCOUNT_CAN_WRITE_PEX = 31;
   public static final int TAG_ACCOUNT_INHERITED_CAN_WRITE_PEX = 32;
   public static final int TAG_ACCOUNT_CAN_UPLOAD_PEX = 33;
   public static final int TAG_ACCOUNT_INHERITED_CAN_UPLOAD_PEX = 34;
   public static final int TAG_ACCOUNT_POSSIBLE_LOGIN_COUNT = 35;
   public static final int TAG_ACCOUNT_EDIT_NODE = 36;
   public static final int TAG_ACCOUNT_INHERITED_EDIT_NODE = 37;
   public static final int TAG_ACCOUNT_SERVICE_USER = 38;

   /**
    * Written only by findStartup. It carries the startup account's own script id, while
    * TAG_ACCOUNT_START_SCRIPT carries the id after the server fallback.
    */
   public static final int TAG_ACCOUNT_EXPLICIT_START_SCRIPT = 100;

   /**
    * Tags inside the nested UI-settings stream read under TAG_ACCOUNT_UI_SETTINGS and edit tag 39.
    * storeContent never writes that stream; it writes the per-setting tags 14 to 37 instead.
    */
   static final int TAG_UI_FAST_SAVE = 1;
   static final int TAG_UI_PROP_SETTING = 2;
   static final int TAG_UI_NODE_TYPES = 3;
   static final int TAG_UI_NODE_TYPES_ALL = 4;
   static final int TAG_UI_SIMPLE_POPUP = 5;

   public static final int DEF_CMD_NONE = -1;

   public AccountNode(NodeRecord record)
   {
      super(record);
   }

   /**
    * Checks only this node's own flag. isAccountBlocked also checks the ancestors.
    */
   public final boolean isBlocked()
   {
      return isBlockedImpl(null);
   }

   /**
    * Overridable check that records the reason in cause when a builder is given. cause may be
    * null.
    */
   protected boolean isBlockedImpl(LogContext.Builder cause)
   {
      if (blocked && cause != null)
         cause.append("blocked", true);
      return blocked;
   }

   /**
    * Walks from this account up through the ancestor accounts and stops at the first blocked one,
    * adding that account's id to cause. The walk also ends after 256 (0x100) steps or when
    * MtdEngine.getAccountNode returns null for a parent, so a cycle in the parent chain cannot
    * loop forever.
    */
   public boolean isAccountBlocked(LogContext.Builder cause)
   {
      int i = 0;
      for (AccountNode account = this; i < 0x100 && account != null; ++i, account = MtdEngine.getAccountNode(account.getParentId()))
         if (account.isBlockedImpl(cause))
         {
            if (cause != null)
               cause.append("node", NumberConverter.doubleToString(account.getId()));
            return true;
         }
      return false;
   }
    
   /**
    * True when this node, or an ancestor GroupNode, has the active-directory flag set. The loop
    * ends at the node whose parent is ROOT_NODE_ID, so that top-level node itself is not examined.
    * The loop also ends when a parent cannot be found.
    */
   public boolean isActiveDirectoryAuthorization() throws InformException
	{
		if (this.activeDirectory)
			return true;
		Node aNode = MtdEngine.getNode(this.getParentId());

		while (aNode != null && aNode.getParentId() != CoreConsts.ROOT_NODE_ID)
		{

			if (aNode instanceof GroupNode && ((AccountNode) aNode).activeDirectory)
				return true;

			aNode = MtdEngine.getNode(aNode.getParentId());
		}
		
		return false;
	}

   /**
    * Returns false in this class; subclasses may override it.
    */
   public boolean serverManaged()
   {
      return false;
   }

   /**
    * Returns the live list, which is null until a DB-login stream has been loaded. loadDBLogins
    * replaces the list rather than refilling it, so a reference taken earlier keeps the old
    * entries.
    */
   public ArrayList<DBLogin> getDbLogins()
   {
      return dbLogins;
   }

   /**
    * Adds account data to the base node info written by BasicNode.
    */
   @Override
   public void getNodeInfo(NodeInfoArg arg)
      throws InformException, IOException, SQLException, InterruptedException
   {
      super.getNodeInfo(arg);
      // With option bit 0x100 set, only the blocked flag is written, under tag 52. Otherwise the
      // full account block from getAccountInfo is written, and it also ends with tag 52.
      if ((arg.options & 0x100) != 0)
         arg.out.putBool(52, isBlocked());
      else
         getAccountInfo(arg.out, false);
   }

   /**
    * A freshly created node inherits every UI setting, its server-address list and its startup
    * from its ancestors, while a clone keeps the values it copied. Both the attributes and the
    * content are marked modified so that the new node's state gets written out.
    */
   @Override
   public void afterCreateNew(CreationArg arg)
      throws InformException
   {
      if (!arg.clone)
      {
         userInterface.setAllInherited(true);
         inheritedServerIPs = true;
         inheritedStartup = true;
      }
      setAttrModified();
      setContentModified();
      super.afterCreateNew(arg);
   }

   /**
    * A NodeChanges record also receives the serialized content from getModifiedContent, so a
    * creation carries the startup, UI, constant and login settings as well as the base attributes.
    */
   @Override
   public void getCreationChanges(NodeRecordIntf record)
      throws InformException
   {
      super.getCreationChanges(record);
      if (record instanceof MetadataNodeReader.NodeChanges)
         ((MetadataNodeReader.NodeChanges)record).setContent(getModifiedContent());
   }

   /**
    * Writes the account's state using the edit tag numbers that loadModifyTag reads back. Each
    * inherited flag is written as stored, while its paired value is the resolved one, so a setting
    * that is inherited shows the ancestor's value. Server addresses are likewise taken from the
    * first ancestor that has its own list. DB logins, constants and explicit groups are this
    * node's own.
    */
   public void getAccountInfo(TaggedWriter out, boolean needHash)
      throws IOException, InformException
   {
      if (explicitGroups.length != 0)
         out.putRaw(34, LittleEndian.doubleArrayToBinary(explicitGroups));

      if (inheritedStartup)
         out.putEmpty(35);

      if (constants != null && constants.length != 0)
         out.putRaw(37, constants);

      // Works on a copy so that resolving inherited values never changes this node's stored
      // settings.
      UserInterface ui = new UserInterface(userInterface);
      findUserInterface(ui, ui.getInheritedBits());
      out.putBool(89, ui.inheritedSavePerRecord);
      out.putBool(88, ui.savePerRecord);

      out.putBool(91, ui.inheritedCanSetupUser);
      out.putBool(90, ui.canSetupUser);

      out.putBool(94, ui.inheritedCanCreateNodes);
      out.putBool(92, ui.canCreateAnyNodes);
      // The type list matters only when creation is limited to certain node types.
      if (!ui.canCreateAnyNodes)
         out.putIntArray(93, ui.canCreateNodeTypes);

      out.putBool(96, ui.inheritedSimplePopup);
      out.putBool(95, ui.simplePopup);

      out.putBool(98, ui.inheritedCanWritePublicFilters);
      out.putBool(97, ui.canWritePublicFilters);

      out.putBool(107, ui.inheritedCanWritePex);
      out.putBool(106, ui.canWritePex);

      out.putBool(109, ui.inheritedCanUploadPex);
      out.putBool(108, ui.canUploadPex);

      out.putBool(103, ui.inheritedCanViewDataHistory);
      out.putBool(102, ui.canViewDataHistory);

      out.putBool(105, ui.inheritedCanViewMetadataHistory);
      out.putBool(104, ui.canViewMetadataHistory);

      out.putBool(112, ui.inheritedEditNode);
      out.putBool(111, ui.editNode);

      // Skipped when logins were never loaded (null) or serialize to nothing.
      byte[] loggins = saveDbLogins();
      if (loggins != null && loggins.length != 0)
         out.putRaw(45, loggins);
      // Tag 51 tells whether the list in tag 50 belongs to this node or was found on an ancestor
      // by findAllowedServerIPs.
      out.putBool(51, inheritedServerIPs);

      out.putBool(82, activeDirectory);
      byte[] ips = findAllowedServerIPs();
      if (ips != null && ips.length != 0)
         out.putRaw(50, ips);
      out.putBool(52, isBlocked());
   }

   /**
    * Hook for subclasses: loadContent calls it for each content tag it does not recognise,
    * positioned on that tag. The base version does nothing.
    */
   protected void afterLoadTag(TaggedReader in)
      throws Throwable
   {
   }

   /**
    * Parses a content blob in the form written by storeContent. Any per-setting UI tag sets
    * newUserInterface, and after that the nested UI-settings stream and the all-inherited tag are
    * ignored. A nested stream read before the first per-setting tag is still applied, and
    * per-setting tags that follow then override it field by field.
    */
   private void loadContent(byte[] content)
      throws Throwable
   {
      TaggedReader in = new TaggedReader(new ByteArrayInputStream(content), content.length);
      while (in.getNextTag() != 0)
         switch (in.getCurrentTag())
         {
            case TAG_ACCOUNT_ROOT_NODE:
               in.skip();
               startupRootNodeId = in.getDouble(151);
               break;
            case TAG_ACCOUNT_START_NODE:
               in.skip();
               startupStartNodeId = in.getDouble(151);
               break;
            case TAG_ACCOUNT_START_ACTION:
               startupStartNodeAction = in.getInt();
               break;
            case TAG_ACCOUNT_START_SCRIPT:
               in.skip();
               startupScriptId = in.getDouble(151);
               break;
            // Constants are kept as raw tagged bytes; getActualConstants parses them on demand.
            case TAG_ACCOUNT_COUNSTANTS:
               in.skip();
               constants = in.getRaw(202);
               break;
            case TAG_ACCOUNT_INHERITED_UI:
               if (!newUserInterface)
                  userInterface.setAllInherited(in.getBoolean());
               break;
            case TAG_ACCOUNT_UI_SETTINGS:
               if (!newUserInterface)
               {
                  // The nested form lists only explicit settings. All flags therefore become
                  // explicit and are reset to the setAllInherited defaults before the stream
                  // overrides some of them.
                  userInterface.setAllInherited(false);
                  TaggedReader stream = in.getStreamReader();
                  while (stream.next())
                     switch (stream.getCurrentTag())
                     {
                        case TAG_UI_FAST_SAVE:
                           userInterface.savePerRecord = stream.getBoolean();
                           break;
                        case TAG_UI_PROP_SETTING:
                           userInterface.canSetupUser = stream.getBoolean();
                           break;
                        // A type list always means that creation is limited, whatever an earlier
                        // tag said.
                        case TAG_UI_NODE_TYPES:
                           userInterface.canCreateAnyNodes = false;
                           userInterface.canCreateNodeTypes = LittleEndian.toIntArray(stream.getRaw());
                           break;
                        case TAG_UI_NODE_TYPES_ALL:
                           userInterface.canCreateAnyNodes = stream.getBoolean();
                           break;
                        case TAG_UI_SIMPLE_POPUP:
                           userInterface.simplePopup = stream.getBoolean();
                           break;
                     }
               }
               break;
            case TAG_ACCOUNT_DB_LOGINS:
               loadDBLogins(in.getStreamReader());
               break;
            // Any stored server list stops inheritance, even an empty list, which loadServerIPs
            // turns into allow-any.
            case TAG_ACCOUNT_SERVER_IPS:
               inheritedServerIPs = false;
               loadServerIPs(in.getStreamReader());
               break;
            case TAG_ACCOUNT_WEB_START_NODE:
               in.skip();
               webStartNodeId = in.getDouble(151);
               break;
            case TAG_ACCOUNT_SAVE_PER_RECORD:
               userInterface.savePerRecord = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_SAVE_PER_RECORD:
               userInterface.inheritedSavePerRecord = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_CAN_SETUP_USER:
               userInterface.canSetupUser = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_CAN_SETUP_USER:
               userInterface.inheritedCanSetupUser = in.getBoolean();
               newUserInterface = true;
               break;
            // The presence of this tag alone means creation is not limited; no value is read.
            case TAG_ACCOUNT_CAN_CREATE_ANY_NODES:
               userInterface.canCreateAnyNodes = true;
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_CAN_CREATE_NODE_TYPES:
               userInterface.canCreateAnyNodes = false;
               userInterface.canCreateNodeTypes = LittleEndian.toIntArray(in.getRaw());
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_CAN_CREATE_NODE_TYPES:
               userInterface.inheritedCanCreateNodes = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_SIMPLE_POPUP:
               userInterface.simplePopup = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_SIMPLE_POPUP:
               userInterface.inheritedSimplePopup = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_CAN_WRITE_PUBLIC_FILTERS:
               userInterface.canWritePublicFilters = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_CAN_WRITE_PUBLIC_FILTERS:
               userInterface.inheritedCanWritePublicFilters = in.getBoolean();
               newUserInterface = true;
               break;
            // The combined flag feeds both the write and the upload setting. A later CAN_WRITE_PEX
            // or CAN_UPLOAD_PEX tag in the same blob overrides its half.
            case TAG_ACCOUNT_CAN_OPERATE_PEX_OBSOLETE:
               userInterface.canWritePex = in.getBoolean();
               userInterface.canUploadPex = userInterface.canWritePex;
               newUserInterface = true;
               break;
            // Same pairing as above for the two inherited flags.
            case TAG_ACCOUNT_INHERITED_CAN_OPERATE_PEX_OBSOLETE:
               userInterface.inheritedCanWritePex = in.getBoolean();
               userInterface.inheritedCanUploadPex = userInterface.inheritedCanWritePex;
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_CAN_VIEW_DATA_HISTORY:
               userInterface.canViewDataHistory = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_CAN_VIEW_DATA_HISTORY:
               userInterface.inheritedCanViewDataHistory = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_CAN_VIEW_METADATA_HISTORY:
               userInterface.canViewMetadataHistory = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_CAN_VIEW_METADATA_HISTORY:
               userInterface.inheritedCanViewMetadataHistory = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_CAN_WRITE_PEX:
               userInterface.canWritePex = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_CAN_WRITE_PEX:
               userInterface.inheritedCanWritePex = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_CAN_UPLOAD_PEX:
               userInterface.canUploadPex = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_CAN_UPLOAD_PEX:
               userInterface.inheritedCanUploadPex = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_EDIT_NODE:
               userInterface.editNode = in.getBoolean();
               newUserInterface = true;
               break;
            case TAG_ACCOUNT_INHERITED_EDIT_NODE:
               userInterface.inheritedEditNode = in.getBoolean();
               newUserInterface = true;
               break;
            default:
               afterLoadTag(in);
               break;
         }
   }

   /**
    * A node with no content keeps its field defaults. A parse failure is logged and the node is
    * marked blocked instead of failing the load. Fields read before the error keep their new
    * values.
    */
   @Override
   protected void afterLoad()
      throws InformException
   {
      try
      {
         byte[] content = getContent();
         if (content == null || content.length == 0)
            return;
         loadContent(content);
      } catch (Throwable ex)
      {
         Core.logger.error("Ошибка чтения контента узла пользователя/группы[" + NumberConverter.doubleToString(getId()) + "], узел заблокирован", ex);
         blocked = true;
      }
   }

   /**
    * Clears the per-setting marker so the loaded data decides again which UI form applies.
    * setContent and loadModifyTag do not clear it.
    */
   @Override
   public void beforeLoad()
   {
      newUserInterface = false;
   }

   /**
    * Stores the array as given, without a copy; explicitGroups() returns that same array.
    */
   protected void loadExplicitGroups(double[] value)
   {
      explicitGroups = value;
   }

   /**
    * Reads the attribute tags written by storeSpecificAttributes, plus the nested UI,
    * all-inherited, DB-login and server-list tags. Unrecognised tags are passed to
    * BasicNode.loadTag, with a null cache.
    */
   @Override
   protected void loadTag(MtdCache mtdCache, TaggedReader in)
      throws InformException, IOException, InterruptedException
   {
      switch (in.getCurrentTag())
      {
         // Tag 104 holds "has own startup", the inverse of inheritedStartup. A tag without a value
         // counts as true, which leaves inheritedStartup false.
         case 104:
            inheritedStartup = !in.getBooleanDef(true);
            break;
         case 105:
            explicitGroups = LittleEndian.toDoubleArray(in.getRaw());
            break;
         case 107:
            in.skip();
            constants = in.getRaw(202);
            break;
         // Same nested UI stream as in loadContent: it starts from the setAllInherited(false)
         // defaults and is ignored once per-setting tags have been seen.
         case 110:
            if (!newUserInterface)
            {
               userInterface.setAllInherited(false);
               in = in.getStreamReader();
               while (in.next())
                  switch (in.getCurrentTag())
                  {
                     case 1:
                        userInterface.savePerRecord = in.getBoolean();
                        break;
                     case 2:
                        userInterface.canSetupUser = in.getBoolean();
                        break;
                     case 3:
                        userInterface.canCreateAnyNodes = false;
                        userInterface.canCreateNodeTypes = LittleEndian.toIntArray(in.getRaw());
                        break;
                     case 4:
                        userInterface.canCreateAnyNodes = in.getBoolean();
                        break;
                     case 5:
                        userInterface.simplePopup = in.getBoolean();
                        break;
                  }
            }
            break;
         case 111:
            if (!newUserInterface)
               userInterface.setAllInherited(in.getBoolean());
            break;
         case 112:
            loadDBLogins(in.getStreamReader());
            break;
         case 113:
            inheritedServerIPs = false;
            loadServerIPs(in.getStreamReader());
            break;
         case 114:
            inheritedServerIPs = in.getBoolean();
            break;
         // A copied node is always loaded locked, whatever the stored value. Otherwise a missing
         // value means unlocked.
         case 115:
            if (status == NodeStatus.COPIED)
               trySetLock(mtdCache, true);
            else
               trySetLock(mtdCache, in.getBooleanDef(false));
            break;
         case 119:
            activeDirectory = in.getBoolean();
            break;
         default:
            super.loadTag(null, in);
            break;
      }
   }

   /**
    * Assigns the flag; subclasses may override this to do more when the lock changes.
    */
   public void trySetLock(MtdCache mtdCache, boolean value)
      throws InterruptedException, InformException
   {
      blocked = value;
   }

   /**
    * Appends this account's constants, then recursively those of each ancestor account. Each entry
    * is keyed by an id under tag 19; negative ids and ids already in complete are skipped, so the
    * nearest account wins. Example: the child defines 5 and its parent defines 5 and 7. The output
    * holds the child's 5, then the parent's 7 with the empty tag-20 marker, because the parent
    * call runs with isInherited true.
    */
   private void getActualConstants(TaggedWriter out, IntegerSet complete, boolean isInherited)
      throws IOException, InformException
   {
      if (constants != null)
      {
         TaggedReader in = new TaggedReader(new ByteArrayInputStream(constants), constants.length);
         while (in.getNextTag() != 0)
         {
            int constId = in.getInt(19);
            if (constId < 0 || !complete.add(constId))
            {
               in.skip();
               continue;
            }
            // The id is written again because the read above consumed it. Tag 20 marks every entry
            // reached with isInherited set, and transferTag then copies the entry's data.
            out.putInt32(19, constId);
            if (isInherited)
               out.putEmpty(20);
            in.transferTag(out);
         }
      }
      // Recursion goes through AccountNode parents only and stops at the first parent that is not
      // an account.
      Node parentNode = MtdEngine.getNode(getParentId());
      if (parentNode != null && parentNode instanceof AccountNode)
      {
         AccountNode parentAccount = (AccountNode)parentNode;
         parentAccount.getActualConstants(out, complete, true);
         return;
      }
   }

   /**
    * Builds the full constant list: the account chain first, then ConstantsNode adds the entries
    * whose ids are not yet in complete. An empty result returns the shared Empty.byteArray, and an
    * IOException is wrapped in InformException.
    */
   private byte[] getActualConstants(boolean isInherited)
      throws InformException
   {
      try
      {
         ByteArrayOutputStream result = new ByteArrayOutputStream();
         TaggedWriter out = new TaggedWriter(result);
         IntegerSet complete = new IntegerSet();
         getActualConstants(out, complete, isInherited);
         ConstantsNode.getActualContstants(out, complete);
         out.flush();
         if (result.size() == 0)
            return Empty.byteArray;
         return result.toByteArray();
      } catch (IOException ex)
      {
         throw InformException.wrap(ex);
      }
   }

   /**
    * Entries from this node come out unmarked; only those from ancestors carry tag 20.
    */
   public byte[] getActualConstants()
      throws InformException
   {
      return getActualConstants(false);
   }

   /**
    * Returns the list a child of the parent would inherit: the parent chain with every entry
    * marked inherited. When the parent is not an account, only the ConstantsNode entries are
    * returned.
    */
   public byte[] getInheritedActualConstants()
      throws InformException, IOException
   {
      Node parentNode = MtdEngine.getNode(getParentId());
      if (parentNode != null && parentNode instanceof AccountNode)
      {
         AccountNode parentAccount = (AccountNode)parentNode;
         return parentAccount.getActualConstants(true);
      }

      ByteArrayOutputStream result = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter(result);
      IntegerSet complete = new IntegerSet();
      ConstantsNode.getActualContstants(out, complete);
      out.flush();
      if (result.size() == 0)
         return Empty.byteArray;
      return result.toByteArray();
   }

   /**
    * Reads tag 1 (allow any), tag 2 (one address as an int) and tag 3 (one host name), growing
    * each array by four slots as needed. Previous lists are discarded first, so a reload never
    * merges with old entries.
    */
   private void loadServerIPs(TaggedReader in)
      throws IOException, TaggedReaderException
   {
      allowedServerIPs = null;
      allowedServerNames = null;

      int ipCount = 0;
      int nameCount = 0;

      allowAnyServerIP = false;
      while (in.getNextTag() != 0)
         switch (in.getCurrentTag())
         {
            case 1:
               allowAnyServerIP = true;
               break;
            case 2:
               if (allowedServerIPs == null)
                  allowedServerIPs = new int[4];
               else if (ipCount >= allowedServerIPs.length)
                  allowedServerIPs = Arrays.copyOf(allowedServerIPs, allowedServerIPs.length + 4);
               allowedServerIPs[ipCount++] = in.getInt();
               break;
            case 3:
               if (allowedServerNames == null)
                  allowedServerNames = new String[4];
               else if (nameCount >= allowedServerNames.length)
                  allowedServerNames = Arrays.copyOf(allowedServerNames, allowedServerNames.length + 4);
               allowedServerNames[nameCount++] = in.getAnsi();
               break;
         }

      // A list that names neither addresses nor hosts means any server is accepted.
      if (ipCount == 0 && nameCount == 0)
         allowAnyServerIP = true;

      // Trims to the exact counts so that saveServerIPs writes no empty slots. For example, five
      // addresses grow the array from 4 to 8 slots, and it is then trimmed to 5.
      if (ipCount == 0)
         allowedServerIPs = null;
      else if (ipCount != allowedServerIPs.length)
         allowedServerIPs = Arrays.copyOf(allowedServerIPs, ipCount);

      if (nameCount == 0)
         allowedServerNames = null;
      else if (nameCount != allowedServerNames.length)
         allowedServerNames = Arrays.copyOf(allowedServerNames, nameCount);
   }

   /**
    * Writes the form that loadServerIPs reads. Because loading turns an empty list into allow-any,
    * such a node saves as a single tag 1.
    */
   protected byte[] saveServerIPs()
      throws IOException
   {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter(data);

      if (allowAnyServerIP)
         out.putEmpty(1);
      if (allowedServerIPs != null)
         for (int ip : allowedServerIPs)
            out.putInt32(2, ip);

      if (allowedServerNames != null)
         for (String ip : allowedServerNames)
            out.putAnsi(3, ip);

      out.flush();
      return data.toByteArray();
   }
   /**
    * Tag 1 opens a login and tag 2 closes it. Every tag read while a login is open, including the
    * opening tag 1, is passed to DBLogin.loadTag. A login is kept only if it is closed and has a
    * nonzero database id; one left open at the end of the stream is dropped.
    */
   private void loadDBLogins(TaggedReader in)
      throws IOException, TaggedReaderException
   {
      dbLogins = new ArrayList<>();
      DBLogin dbLogin = null;
      while (in.getNextTag() != 0)
      {
         switch (in.getCurrentTag())
         {
            case 1:
               dbLogin = new DBLogin();
               break;
            case 2:
               if (dbLogin != null && dbLogin.getDatabaseId() != 0)
                  dbLogins.add(dbLogin);
               dbLogin = null;
               break;
         }
         if (dbLogin != null)
            dbLogin.loadTag(in);
      }
   }

   /**
    * Returns null when logins were never loaded, and callers test for that before writing a tag.
    */
   protected byte[] saveDbLogins()
      throws IOException
   {
      if (dbLogins == null)
         return null;
      ByteArrayOutputStream loggins = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter(loggins);
      for (DBLogin dbLogin : dbLogins)
         dbLogin.save(out);
      out.flush();

      return loggins.toByteArray();
   }

   /**
    * Resolves the settings whose bits are set by walking up the ancestor accounts. At each
    * ancestor, updateInheritedValues copies every value that ancestor sets explicitly and clears
    * its bit. Example: the child inherits save-per-record and edit-node (bits 1|512 = 513). The
    * parent sets save-per-record itself, leaving 512, and the grandparent sets edit-node, leaving
    * 0, which ends the loop.
    */
   private void findUserInterface(UserInterface ui, int bits)
   {
      AccountNode accountNode = this;
      // walk up the account hierarchy until every inherited setting has been resolved
      while (bits != 0)
      {
         Node node = MtdEngine.getNode(accountNode.getParentId());
         // The walk also ends at the root, at a missing parent, or at a parent that is not an
         // account. Settings still flagged then keep the defaults copied into ui.
         if (node == null || node.getId() == CoreConsts.ROOT_NODE_ID || !(node instanceof AccountNode))
            break;
         accountNode = (AccountNode)node;
         bits = ui.updateInheritedValues(accountNode.userInterface, bits);
      }
   }

   /**
    * Returns a new object in which every inherited setting holds the nearest ancestor's explicit
    * value. Changing it does not affect the node.
    */
   public UserInterface getActualUserInterface()
   {
      UserInterface ui = new UserInterface(userInterface);
      findUserInterface(ui, ui.getInheritedBits());
      return ui;
   }

   /**
    * Serializes the list of the first account in the chain whose server IPs are not inherited.
    * Returns null when the chain reaches a missing or non-account parent first.
    */
   private byte[] findAllowedServerIPs()
      throws InformException, IOException
   {
      AccountNode accountNode = this;
      for (;;)
      {
         if (!accountNode.inheritedServerIPs)
            return accountNode.saveServerIPs();

         Node node = MtdEngine.getNode(accountNode.getParentId());
         if (node == null || !(node instanceof AccountNode))
            return null;

         accountNode = (AccountNode)node;
      }
   }

   /**
    * Finds the account that owns the server list the same way findAllowedServerIPs does, then
    * tests addr against it. It tries allow-any first, then host names by text, then host names by
    * DNS lookup, and finally the numeric addresses.
    */
   public boolean acceptServerIP(InetAddress addr, String serverHostName)
      throws InformException
   {
      AccountNode accountNode = this;
      for (;;)
         if (!accountNode.inheritedServerIPs)
            break;
         else
         {
            Node node = MtdEngine.getNode(accountNode.getParentId());
            if (node == null || !(node instanceof AccountNode))
               break;
            accountNode = (AccountNode)node;
         }

      // The whole chain inherits, so no restriction applies.
      if (accountNode.inheritedServerIPs)
         return true;

      if (accountNode.allowAnyServerIP)
         return true;

      if (accountNode.allowedServerNames != null)
      {
         // Host names are compared without regard to case, and only when the caller supplied a
         // non-empty name.
         if (serverHostName != null && !serverHostName.isEmpty())
            for (String host : accountNode.allowedServerNames)
               if (host.equalsIgnoreCase(serverHostName))
                  return true;
         // Each listed name is resolved on every call. A name that fails to resolve is logged and
         // the next one is tried.
         for (String host : accountNode.allowedServerNames)
            try
            {
               InetAddress[] addresses = InetAddress.getAllByName(host);
               for (InetAddress address : addresses)
                  if (address.equals(addr))
                     return true;
            } catch (UnknownHostException ex)
            {
               Core.logger.error("acceptServerIP", ex);
            }
      }

      // A null address list accepts here, whether or not names were checked above.
      if (accountNode.allowedServerIPs == null)
         return true;

      // For an IPv4 address, InetAddress.hashCode is the 32-bit address value, and the stored ints
      // are compared against it.
      for (int allowedIp : accountNode.allowedServerIPs)
         if (allowedIp == addr.hashCode())
            return true;

      return false;
   }

   /**
    * Returns null when the account supplying the startup has a nonzero root id. Otherwise it
    * returns a message naming this account, and also the group it inherits from when that is
    * another node.
    */
   public String checkStartupRootNodeAssigned()
   {
      AccountNode node = this;
      AccountNode accountNode = this;
      while (accountNode.inheritedStartup)
      {
         Node n = MtdEngine.getNode(accountNode.getParentId());
         if (!(n instanceof AccountNode))
         {
            node = null;
            break;
         }
         node = accountNode = (AccountNode)n;
      }

      // A nonzero root id means a root is assigned; 0, the field default, produces a message. node
      // is null when the chain broke at a non-account parent, and then accountNode is the last
      // account reached.
      if (node != null && node.startupRootNodeId != 0)
         return null;

      StringBuilder msg = new StringBuilder();
      if (accountNode.getId() == getId())
         msg.append("У пользователя ").append(getName()).append(" [").append(NumberConverter.doubleToString(getId())).append("] настроен системный корневой узел");
      else
         msg.append("У пользователя ").append(getName()).append(" [").append(NumberConverter.doubleToString(getId())).append("] наследуется системный корневой узел от группы-шаблона ").append(accountNode.getName()).append(" [").append(NumberConverter.doubleToString(accountNode.getId())).append(']');

      return msg.toString();
   }

   public boolean isInheritedStartup()
   {
      return inheritedStartup;
   }

   /**
    * Returns the first account in the chain whose startup is not inherited. Returns null when a
    * parent is missing or is not an account, since instanceof is false for null.
    */
   protected AccountNode findStartupAccount()
   {
      AccountNode accountNode = this;
      while (accountNode.inheritedStartup)
      {
         Node node = MtdEngine.getNode(accountNode.getParentId());
         if (!(node instanceof AccountNode))
         {
            accountNode = null;
            break;
         }
         accountNode = (AccountNode)node;
      }
      return accountNode;
   }

   /**
    * Snapshot of the startup fields of the account found by findStartupAccount; it does not follow
    * later changes.
    */
   public static class StartupInfo
   {
      public final double rootNode;
      public final double startNode;
      public final int startAction;
      public final double scriptNode;
      public final double webNode;

      StartupInfo(AccountNode node)
      {
         rootNode = node.startupRootNodeId;
         startNode = node.startupStartNodeId;
         startAction = node.startupStartNodeAction;
         scriptNode = node.startupScriptId;
         webNode = node.webStartNodeId;
      }
   }

   /**
    * Returns null when the startup chain breaks before reaching an account with its own startup.
    */
   public StartupInfo findStartupInfo()
   {
      AccountNode accountNode = findStartupAccount();
      if (accountNode == null)
         return null;
      return new StartupInfo(accountNode);
   }

   /**
    * Writes the resolved startup settings in the content-tag form. The script falls back to the
    * server's user startup script when the account's id is 0. Example: the startup account has
    * script 0 and the server has script 9, so tag 4 carries 9 while tag 100 still carries 0.
    */
   public byte[] findStartup()
      throws InformException, IOException
   {
      AccountNode accountNode = findStartupAccount();

      // setup startup, настроенный для пользователя
      double startupScript = accountNode == null ? 0 : accountNode.startupScriptId;

      // Only 0 falls back; the field default of -1 does not, so -1 passes through unchanged.
      if (startupScript == 0)
         // setup startup, настроенный на сервере
         startupScript = MtdEngine.serverNode().descriptor().userStartupScript;

      // Nothing to send when there is no startup account and no server script.
      if (accountNode == null && startupScript == 0)
         return Empty.byteArray;

      ByteArrayOutputStream result = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter(result);

      if (accountNode != null)
      {
         out.putEmpty(TAG_ACCOUNT_ROOT_NODE);

         out.putDouble(151, accountNode.startupRootNodeId);
         out.putEmpty(TAG_ACCOUNT_START_NODE);
         out.putDouble(151, accountNode.startupStartNodeId);
         out.putInt32(TAG_ACCOUNT_START_ACTION, accountNode.startupStartNodeAction);
         out.putEmpty(TAG_ACCOUNT_WEB_START_NODE);
         out.putDouble(151, accountNode.webStartNodeId);

         out.putDouble(TAG_ACCOUNT_EXPLICIT_START_SCRIPT, accountNode.startupScriptId);
      }

      out.putEmpty(TAG_ACCOUNT_START_SCRIPT);
      out.putDouble(151, startupScript);

      out.flush();
      return result.toByteArray();
   }

   /**
    * Returns the root id of the startup account, or 0.0 when the chain reaches a missing or
    * non-account parent.
    */
   public double getActualRootNodeId()
      throws InformException
   {
      AccountNode accountNode = this;
      while (accountNode.inheritedStartup)
      {
         Node node = MtdEngine.getNode(accountNode.getParentId());
         if (node == null)
            return 0.0;
         if (!(node instanceof AccountNode))
            return 0.0;
         accountNode = (AccountNode)node;
      }
      return accountNode.startupRootNodeId;
   }

   public double[] explicitGroups()
   {
      return explicitGroups;
   }

   /**
    * Lists the ids of all ancestor accounts, nearest first, rebuilding the cache only when the
    * global change number has moved. Like the other group methods, it is asserted to run with a
    * null status, while the modification methods assert a non-null one.
    */
   public double[] parentGroups()
      throws InformException
   {
      assert (status == null);
      double[] result = parentGroupsCache;

      int chNo = globalSecurityChangeNo.get();
      if (result == null || chNo != securityChangeNo)
      {
         NodeHashTable nht = MtdEngine.getMtdCache().getNodes();
         double[] tmp = new double[1024];
         int idx = 0;
         AccountNode n;
         n = this;
         // getAccount returning null for a parent id ends the chain.
         do
            if ((n = nht.getAccount(n.getParentId())) != null)
               tmp[idx++] = n.getId();
         while (n != null);
         result = idx == 0 ? Empty.doubleArray : Arrays.copyOf(tmp, idx);
         parentGroupsCache = result;
         // The effective set depends on parentGroups, so it is dropped whenever the parent list is
         // rebuilt.
         effectiveGroupsCache = null;
         securityChangeNo = chNo;
      }
      return result;
   }

   /**
    * Adds to out every group this account belongs to, directly or transitively: explicit groups,
    * ancestor groups and, recursively, the groups of each of those. Only GroupNode entries that
    * are neither blocked nor in the trash count. A valid cache is used as is.
    */
   private void gatherEffectiveGroups(DoubleSet out, NodeHashTable nodes, DoubleSet recursiveCheck)
      throws InformException
   {
      assert (status == null);
      int chNo = globalSecurityChangeNo.get();
      if (securityChangeNo == chNo)
      {
         double[] result = effectiveGroupsCache;
         if (result != null)
         {
            for (double g : result)
               out.add(g);
            return;
         }
      }

      // recursiveCheck holds every node already expanded in this gathering, so a membership cycle
      // is logged and cut off instead of recursing without end.
      if (!recursiveCheck.add(getId()))
      {
         Core.logger.error("recursive node [" + NumberConverter.doubleToString(getId()) + "] in gatherEffectiveGroups");
         return;
      }

      DoubleSet selfGroups = new DoubleSet();
      // selfGroups.add returning false means the group was already gathered, which prevents
      // expanding it twice.
      for (double g : explicitGroups)
      {
         AccountNode n;
         if ((n = nodes.getAccount(g)) instanceof GroupNode && !n.isBlocked() && !n.isInTrashRecursive())
            if (selfGroups.add(g))
               n.gatherEffectiveGroups(selfGroups, nodes, recursiveCheck);
      }

      for (double g : parentGroups())
      {
         AccountNode n;
         if ((n = nodes.getAccount(g)) instanceof GroupNode && !n.isBlocked() && !n.isInTrashRecursive())
            if (selfGroups.add(g))
               n.gatherEffectiveGroups(selfGroups, nodes, recursiveCheck);
      }

      // The computed set is cached on this node and stamped with the change number read at the
      // start.
      double[] result = selfGroups.toArray();
      for (double g : result)
         out.add(g);

      effectiveGroupsCache = result;
      securityChangeNo = chNo;
   }

   /**
    * Returns the cached transitive group set, or gathers it afresh after invalidateSecurity has
    * moved the global counter.
    */
   public double[] effectiveGroups()
      throws InformException
   {
      assert (status == null);
      double[] result = effectiveGroupsCache;

      int chNo = globalSecurityChangeNo.get();
      if (result == null || chNo != securityChangeNo)
      {
         DoubleSet tmp = new DoubleSet();
         DoubleSet recursiveCheck = new DoubleSet();
         gatherEffectiveGroups(tmp, MtdEngine.getMtdCache().getNodes(), recursiveCheck);
         effectiveGroupsCache = result = tmp.toArray();
         securityChangeNo = chNo;
      }

      return result;
   }

   /**
    * Permission and UI flags, each paired with an inherited flag. A value is meaningful for the
    * node only when its inherited flag is false; otherwise findUserInterface replaces it.
    */
   public static class UserInterface
   {
      /**
       * One bit per inheritable setting. getInheritedBits and updateInheritedValues use them to
       * track which settings are still unresolved.
       */
      public static final int SAVE_PER_RECORD = 1;
      public static final int CAN_SETUP_USER = 1 << 1;

      public static final int CAN_WRITE_PUBLIC_FILTERS = 1 << 2;

      public static final int SIMPLE_POPUP = 1 << 3;

      public static final int CAN_CREATE_NODES = 1 << 4;

      public static final int CAN_WRITE_PEX = 1 << 5;

      public static final int CAN_VIEW_DATA_HISTORY = 1 << 6;
      public static final int CAN_VIEW_METADATA_HISTORY = 1 << 7;

      public static final int CAN_UPLOAD_PEX = 1 << 8;
      public static final int EDIT_NODE = 1 << 9;

      public boolean savePerRecord;
      public boolean inheritedSavePerRecord;

      public boolean canSetupUser;
      public boolean inheritedCanSetupUser;

      public boolean canWritePublicFilters;
      public boolean inheritedCanWritePublicFilters;

      public boolean simplePopup;
      public boolean inheritedSimplePopup;

      public boolean canCreateAnyNodes;
      /**
       * Matters only when canCreateAnyNodes is false, and may be null.
       */
      public int[] canCreateNodeTypes;
      public boolean inheritedCanCreateNodes;

      public boolean inheritedCanWritePex;
      public boolean canWritePex;

      public boolean inheritedCanUploadPex;
      public boolean canUploadPex;

      public boolean inheritedCanViewDataHistory;
      public boolean canViewDataHistory;

      public boolean inheritedCanViewMetadataHistory;
      public boolean canViewMetadataHistory;

      public boolean inheritedEditNode;
      public boolean editNode;

      /**
       * The no-argument form starts with every setting inherited and the default values.
       */
      public UserInterface()
      {
         setAllInherited(true);
      }

      /**
       * Copies field by field; canCreateNodeTypes is shared by reference, not copied.
       */
      public UserInterface(UserInterface ui)
      {
         savePerRecord = ui.savePerRecord;
         inheritedSavePerRecord = ui.inheritedSavePerRecord;
         canSetupUser = ui.canSetupUser;
         inheritedCanSetupUser = ui.inheritedCanSetupUser;
         canWritePublicFilters = ui.canWritePublicFilters;
         inheritedCanWritePublicFilters = ui.inheritedCanWritePublicFilters;
         simplePopup = ui.simplePopup;
         inheritedSimplePopup = ui.inheritedSimplePopup;
         canCreateAnyNodes = ui.canCreateAnyNodes;
         canCreateNodeTypes = ui.canCreateNodeTypes;
         inheritedCanCreateNodes = ui.inheritedCanCreateNodes;
         canWritePex = ui.canWritePex;
         inheritedCanWritePex = ui.inheritedCanWritePex;
         canUploadPex = ui.canUploadPex;
         inheritedCanUploadPex = ui.inheritedCanUploadPex;
         canViewDataHistory = ui.canViewDataHistory;
         inheritedCanViewDataHistory = ui.inheritedCanViewDataHistory;
         canViewMetadataHistory = ui.canViewMetadataHistory;
         inheritedCanViewMetadataHistory = ui.inheritedCanViewMetadataHistory;
         editNode = ui.editNode;
         inheritedEditNode = ui.inheritedEditNode;
      }

      /**
       * Builds the mask of settings still to be resolved. Example: only inheritedSavePerRecord and
       * inheritedEditNode set gives 1 | 512 = 513.
       */
      public int getInheritedBits()
      {
         int bits = 0;
         if (inheritedSavePerRecord)
            bits |= SAVE_PER_RECORD;
         if (inheritedCanSetupUser)
            bits |= CAN_SETUP_USER;
         if (inheritedCanWritePublicFilters)
            bits |= CAN_WRITE_PUBLIC_FILTERS;
         if (inheritedSimplePopup)
            bits |= SIMPLE_POPUP;
         if (inheritedCanCreateNodes)
            bits |= CAN_CREATE_NODES;
         if (inheritedCanViewDataHistory)
            bits |= CAN_VIEW_DATA_HISTORY;
         if (inheritedCanViewMetadataHistory)
            bits |= CAN_VIEW_METADATA_HISTORY;
         if (inheritedCanWritePex)
            bits |= CAN_WRITE_PEX;
         if (inheritedCanUploadPex)
            bits |= CAN_UPLOAD_PEX;
         if (inheritedEditNode)
            bits |= EDIT_NODE;

         return bits;
      }

      /**
       * For each bit still set in bits, copies the value from ui when ui sets it explicitly, and
       * clears the bit. Returns the remaining mask, so that findUserInterface stops once it
       * reaches 0.
       */
      public int updateInheritedValues(UserInterface ui, int bits)
      {
         if ((bits & SAVE_PER_RECORD) != 0 && !ui.inheritedSavePerRecord)
         {
            bits &= ~SAVE_PER_RECORD;
            savePerRecord = ui.savePerRecord;
         }
         if ((bits & CAN_SETUP_USER) != 0 && !ui.inheritedCanSetupUser)
         {
            bits &= ~CAN_SETUP_USER;
            canSetupUser = ui.canSetupUser;
         }
         if ((bits & CAN_WRITE_PUBLIC_FILTERS) != 0 && !ui.inheritedCanWritePublicFilters)
         {
            bits &= ~CAN_WRITE_PUBLIC_FILTERS;
            canWritePublicFilters = ui.canWritePublicFilters;
         }
         if ((bits & SIMPLE_POPUP) != 0 && !ui.inheritedSimplePopup)
         {
            bits &= ~SIMPLE_POPUP;
            simplePopup = ui.simplePopup;
         }

         if ((bits & CAN_WRITE_PEX) != 0 && !ui.inheritedCanWritePex)
         {
            bits &= ~CAN_WRITE_PEX;
            canWritePex = ui.canWritePex;
         }

         if ((bits & CAN_UPLOAD_PEX) != 0 && !ui.inheritedCanUploadPex)
         {
            bits &= ~CAN_UPLOAD_PEX;
            canUploadPex = ui.canUploadPex;
         }

         if ((bits & CAN_VIEW_DATA_HISTORY) != 0 && !ui.inheritedCanViewDataHistory)
         {
            bits &= ~CAN_VIEW_DATA_HISTORY;
            canViewDataHistory = ui.canViewDataHistory;
         }
         if ((bits & CAN_VIEW_METADATA_HISTORY) != 0 && !ui.inheritedCanViewMetadataHistory)
         {
            bits &= ~CAN_VIEW_METADATA_HISTORY;
            canViewMetadataHistory = ui.canViewMetadataHistory;
         }
         if ((bits & EDIT_NODE) != 0 && !ui.inheritedEditNode)
         {
            bits &= ~EDIT_NODE;
            editNode = ui.editNode;
         }
         // The type array is copied so that later changes to the result cannot reach the
         // ancestor's settings.
         if ((bits & CAN_CREATE_NODES) != 0 && !ui.inheritedCanCreateNodes)
         {
            bits &= ~CAN_CREATE_NODES;
            canCreateAnyNodes = ui.canCreateAnyNodes;
            if (ui.canCreateNodeTypes == null)
               canCreateNodeTypes = ui.canCreateNodeTypes;
            else
               canCreateNodeTypes = Arrays.copyOf(ui.canCreateNodeTypes, ui.canCreateNodeTypes.length);
         }

         return bits;
      }

      /**
       * Sets every inherited flag to value.
       */
      public void setAllInherited(boolean value)
      {
         inheritedSavePerRecord = value;
         inheritedCanSetupUser = value;
         inheritedCanWritePublicFilters = value;
         inheritedSimplePopup = value;
         inheritedCanCreateNodes = value;
         inheritedCanWritePex = value;
         inheritedCanUploadPex = value;
         inheritedCanViewDataHistory = value;
         inheritedCanViewMetadataHistory = value;
         inheritedEditNode = value;

         // Values are reset to the defaults whatever value is: canSetupUser, canCreateAnyNodes and
         // editNode become true and the rest false. canCreateNodeTypes is left as it was.
         savePerRecord = false;
         canSetupUser = true;
         simplePopup = false;
         canWritePublicFilters = false;
         canCreateAnyNodes = true;
         canWritePex = false;
         canUploadPex = false;
         canViewDataHistory = false;
         canViewMetadataHistory = false;
         editNode = true;
      }
   }

   /**
    * Raw stored values for subclasses, with no inheritance resolved.
    */
   protected boolean activeDirectory()
   {
      return activeDirectory;
   }
   
   protected boolean inheritedStartup()
   {
      return inheritedStartup;
   }

   protected double startupRootNodeId()
   {
      return startupRootNodeId;
   }

   protected double startupStartNodeId()
   {
      return startupStartNodeId;
   }

   protected int startupStartNodeAction()
   {
      return startupStartNodeAction;
   }

   protected double startupScriptId()
   {
      return startupScriptId;
   }

   protected byte[] constants()
   {
      return constants;
   }

   protected UserInterface userInterface()
   {
      return userInterface;
   }

   protected boolean inheritedServerIPs()
   {
      return inheritedServerIPs;
   }

   /**
    * Shared by all accounts. A node's group caches are valid only while its securityChangeNo
    * equals this counter.
    */
   private static final AtomicInteger globalSecurityChangeNo = new AtomicInteger(0);
   /**
    * Counter value at which parentGroupsCache and effectiveGroupsCache were last filled.
    */
   private volatile int securityChangeNo;

   /**
    * Directly assigned group ids; empty by default rather than null.
    */
   private double[] explicitGroups = Empty.doubleArray;
   private double[] parentGroupsCache;
   private double[] effectiveGroupsCache;
   private byte[] constants = null;
   private ArrayList<DBLogin> dbLogins = null;

   /**
    * Addresses as 32-bit ints and host names. Each is null when the loaded list has no such
    * entries.
    */
   private int[] allowedServerIPs = null;
   private String[] allowedServerNames = null;

   /**
    * Both flags start true, so a node with no stored list accepts any server.
    */
   private boolean allowAnyServerIP = true;
   private boolean inheritedServerIPs = true;

   protected boolean blocked = false;
   protected boolean activeDirectory = false;
   
   /**
    * Startup defaults: a root of 0 means none is assigned, and the start node, action and script
    * default to -1.
    */
   protected boolean inheritedStartup = true;
   protected double startupRootNodeId = 0;
   protected double startupStartNodeId = -1;
   protected int startupStartNodeAction = -1;
   protected double startupScriptId = -1;

   protected double webStartNodeId;

   private final UserInterface userInterface = new UserInterface();
   /**
    * Set once any per-setting UI tag has been read, after which the nested form and the
    * all-inherited tag are ignored. Only beforeLoad clears it.
    */
   private boolean newUserInterface = false;
   private boolean obsolate = false;

   public static int globalSecurityChangeNo()
   {
      return globalSecurityChangeNo.get();
   }

   /**
    * Bumping the counter makes every account's parentGroups and effectiveGroups recompute on their
    * next call.
    */
   public static void invalidateSecurity()
   {
      globalSecurityChangeNo.incrementAndGet();
   }

   /**
    * Resolved through the startup chain, and 0 when the chain breaks; the field itself holds only
    * this node's value.
    */
   public double webStartNodeId()
   {
      AccountNode accountNode = findStartupAccount();
      return accountNode == null ? 0 : accountNode.webStartNodeId;
   }

   /**
    * Writes the blob that loadContent reads. Startup values are written only when this node has
    * its own. UI settings are written only in per-setting form: each inherited flag always, and
    * its value only when explicit. Reloading therefore sets newUserInterface and never needs the
    * nested stream.
    */
   protected void storeContent(TaggedWriter out)
      throws IOException
   {
      // Tag 150 goes first as an empty tag; loadContent does not handle it itself and hands it to
      // afterLoadTag.
      out.putEmpty(150);

      if (!inheritedStartup)
      {
         out.putEmpty(TAG_ACCOUNT_ROOT_NODE);
         out.putDouble(151, startupRootNodeId);

         out.putEmpty(TAG_ACCOUNT_START_NODE);
         out.putDouble(151, startupStartNodeId);

         out.putInt32(TAG_ACCOUNT_START_ACTION, startupStartNodeAction);

         out.putEmpty(TAG_ACCOUNT_START_SCRIPT);
         out.putDouble(151, startupScriptId);

         out.putEmpty(TAG_ACCOUNT_WEB_START_NODE);
         out.putDouble(151, webStartNodeId);
      }

      if (constants != null)
      {
         out.putEmpty(TAG_ACCOUNT_COUNSTANTS);
         out.putRaw(202, constants);
      }

      out.putBool(TAG_ACCOUNT_INHERITED_SAVE_PER_RECORD, userInterface.inheritedSavePerRecord);
      if (!userInterface.inheritedSavePerRecord)
         out.putBool(TAG_ACCOUNT_SAVE_PER_RECORD, userInterface.savePerRecord);

      out.putBool(TAG_ACCOUNT_INHERITED_CAN_SETUP_USER, userInterface.inheritedCanSetupUser);
      if (!userInterface.inheritedCanSetupUser)
         out.putBool(TAG_ACCOUNT_CAN_SETUP_USER, userInterface.canSetupUser);

      out.putBool(TAG_ACCOUNT_INHERITED_CAN_CREATE_NODE_TYPES, userInterface.inheritedCanCreateNodes);
      // Unlimited creation is written as an empty tag and a limit as the type list; loadContent
      // treats the presence of either as the value.
      if (!userInterface.inheritedCanCreateNodes)
         if (userInterface.canCreateAnyNodes)
            out.putEmpty(TAG_ACCOUNT_CAN_CREATE_ANY_NODES);
         else
            out.putIntArray(TAG_ACCOUNT_CAN_CREATE_NODE_TYPES, userInterface.canCreateNodeTypes);

      out.putBool(TAG_ACCOUNT_INHERITED_SIMPLE_POPUP, userInterface.inheritedSimplePopup);
      if (!userInterface.inheritedSimplePopup)
         out.putBool(TAG_ACCOUNT_SIMPLE_POPUP, userInterface.simplePopup);

      out.putBool(TAG_ACCOUNT_INHERITED_CAN_WRITE_PUBLIC_FILTERS, userInterface.inheritedCanWritePublicFilters);
      if (!userInterface.inheritedCanWritePublicFilters)
         out.putBool(TAG_ACCOUNT_CAN_WRITE_PUBLIC_FILTERS, userInterface.canWritePublicFilters);

      out.putBool(TAG_ACCOUNT_INHERITED_CAN_WRITE_PEX, userInterface.inheritedCanWritePex);
      if (!userInterface.inheritedCanWritePex)
         out.putBool(TAG_ACCOUNT_CAN_WRITE_PEX, userInterface.canWritePex);

      out.putBool(TAG_ACCOUNT_INHERITED_CAN_UPLOAD_PEX, userInterface.inheritedCanUploadPex);
      if (!userInterface.inheritedCanUploadPex)
         out.putBool(TAG_ACCOUNT_CAN_UPLOAD_PEX, userInterface.canUploadPex);

      out.putBool(TAG_ACCOUNT_INHERITED_CAN_VIEW_DATA_HISTORY, userInterface.inheritedCanViewDataHistory);
      if (!userInterface.inheritedCanViewDataHistory)
         out.putBool(TAG_ACCOUNT_CAN_VIEW_DATA_HISTORY, userInterface.canViewDataHistory);

      out.putBool(TAG_ACCOUNT_INHERITED_CAN_VIEW_METADATA_HISTORY, userInterface.inheritedCanViewMetadataHistory);
      if (!userInterface.inheritedCanViewMetadataHistory)
         out.putBool(TAG_ACCOUNT_CAN_VIEW_METADATA_HISTORY, userInterface.canViewMetadataHistory);

      out.putBool(TAG_ACCOUNT_INHERITED_EDIT_NODE, userInterface.inheritedEditNode);
      if (!userInterface.inheritedEditNode)
         out.putBool(TAG_ACCOUNT_EDIT_NODE, userInterface.editNode);

      // DB logins and the server list are written as nested raw streams, the list only when this
      // node does not inherit it.
      if (dbLogins != null)
         out.putRaw(TAG_ACCOUNT_DB_LOGINS, saveDbLogins());
      if (!inheritedServerIPs)
         out.putRaw(TAG_ACCOUNT_SERVER_IPS, saveServerIPs());

   }

   /**
    * Serializes the current state through storeContent and wraps an IOException in
    * InformException.
    */
   @Override
   public byte[] getModifiedContent()
      throws InformException
   {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter(data);
      try
      {
         storeContent(out);
         out.flush();
      } catch (IOException ex)
      {
         throw InformException.wrap(ex);
      }
      return data.toByteArray();
   }

   /**
    * Full store writes explicitGroups even when the array is empty, so the receiving side also
    * gets an empty list.
    */
   @Override
   protected void replicationStoreAttributes(int mask, TaggedWriter out, Connector connector, Client client)
      throws InformException, IOException
   {
      super.replicationStoreAttributes(mask, out, connector, client);
      storeSpecificAttributes(out, true);
   }

   /**
    * Sends the current content under tag 14 when it is non-empty, and returns 0 in either case.
    */
   @Override
   protected double replicationStoreContent(TaggedWriter out, Connector connector, Client client)
      throws InformException, IOException
   {
      byte[] content = getModifiedContent();
      if (content != null && content.length != 0)
         out.putRaw(14, content);
      return 0;
   }

   /**
    * Writes the attribute tags that loadTag reads: 105 groups, 104 has-own-startup, 114 inherited
    * server list, 119 active directory and 115 blocked. Groups are left out when empty, unless
    * fullStore is set.
    */
   public void storeSpecificAttributes(TaggedWriter out, boolean fullStore)
      throws InformException, IOException
   {
      if (explicitGroups.length != 0 || fullStore)
         out.putRaw(105, LittleEndian.doubleArrayToBinary(explicitGroups));

      out.putBool(104, !inheritedStartup);
      out.putBool(114, inheritedServerIPs);
      out.putBool(119, activeDirectory);
      out.putBool(115, blocked);
   }

   @Override
   public void storeAttributes(TaggedWriter out)
      throws InformException, IOException
   {
      super.storeAttributes(out);
      storeSpecificAttributes(out, false);
   }

   /**
    * After the base class stores the buffer, the same bytes are parsed into the fields. An empty
    * or null buffer leaves the fields as they were, and a parse error is rethrown as
    * InformException.
    */
   @Override
   public void setContent(byte[] buffer, String dslContent, ModifyNodeArg arg)
      throws InformException, SQLException
   {
      assert (status != null);
      super.setContent(buffer, dslContent, arg);

      if (buffer == null || buffer.length == 0)
         return;

      try
      {
         loadContent(buffer);
      } catch (Throwable ex)
      {
         throw InformException.wrap(ex);
      }
   }

   /**
    * Maps replication attribute tags onto edit tags (105 to 34, 114 to 51, 119 to 82) so that both
    * paths share loadModifyTag. Startup and lock are handled here.
    */
   @Override
   public void loadReplicationTag(int tag, ModifyNodeArg arg, int mask)
      throws IOException, InformException, SQLException
   {
      assert (status != null);
      TaggedReader in = arg.in;

      switch (tag)
      {
         case 104:
            // Tag 104 carries "has own startup", so the stored flag is its inverse.
            inheritedStartup = !in.getBoolean();
            setSignificantAttrModified(false);
            break;
         case 105:
            loadModifyTag(34, arg);
            break;
         case 114:
            loadModifyTag(51, arg);
            break;
         case 119:
            loadModifyTag(82, arg);
            break;
         // The lock goes through checkCanSetLock and then trySetLock, so subclass overrides of
         // trySetLock run. An interrupt is wrapped in InformException.
         case 115:
         {
            boolean newBlocked = in.getBooleanDef(false);
            checkCanSetLock(newBlocked, arg.userId);
            try
            {
               trySetLock(MtdEngine.getMtdCache(), newBlocked);
            } catch (InterruptedException ex)
            {
               throw InformException.wrap(ex);
            }
            break;
         }

         default:
            super.loadReplicationTag(tag, arg, mask);
            break;
      }
   }

   /**
    * Applies one edit tag to the fields; the numbers match those written by getAccountInfo. Every
    * call ends by marking the content modified.
    */
   @Override
   public void loadModifyTag(int tag, ModifyNodeArg arg)
      throws IOException, InformException, SQLException
   {
      assert (status != null);
      TaggedReader in = arg.in;

      switch (tag)
      {
         // Replaces the whole group list and marks a significant attribute change.
         case 34:
            explicitGroups = LittleEndian.toDoubleArray(in.getRaw());
            setSignificantAttrModified(false);
            break;
         // Both the content tag 10 and the edit tag 45 carry the same DB-login stream.
         case 10:
         case 45:
            loadDBLogins(in.getStreamReader());
            break;
         // Both tags carry a server-list stream; receiving one ends inheritance, as in
         // loadContent.
         case 11:
         case 50:
            inheritedServerIPs = false;
            loadServerIPs(in.getStreamReader());
            break;
         case 51:
            inheritedServerIPs = in.getBoolean();
            setSignificantAttrModified(false);
            break;
         // Turning the flag on fails when MtdEngine finds another node for this name. Finding
         // none, or finding this node itself, is accepted. Turning the flag off needs no check.
         case 82:
         {
            activeDirectory = in.getBooleanDef(false);
            if (activeDirectory)
            {
               Node adAccount = MtdEngine.getAcitiveDirectoryUserNodes(getName());
               if (adAccount == null || adAccount.getId() == getId())
                  break;
               throw new InformException("Конфликт учетных записей: найдено более одного пользователя с таким именем:\n" + toLogString() + '\n' + adAccount.toLogString());
            }
            break;
         }
         // Same self-lock check as in replication, but the flag is assigned through setLock rather
         // than trySetLock.
         case 52:
         {
            boolean newBlocked = in.getBooleanDef(false);
            checkCanSetLock(newBlocked, arg.userId);
            setLock(newBlocked);
            break;
         }

         // Accepted without reading anything; the content is still marked modified below.
         case 42:
            break;
         case 39:
            // Same nested UI stream as in loadContent and loadTag, ignored once per-setting tags
            // have arrived.
            if (!newUserInterface)
            {
               userInterface.setAllInherited(false);
               in = in.getStreamReader();
               while (in.next())
                  switch (in.getCurrentTag())
                  {
                     case 1:
                        userInterface.savePerRecord = in.getBoolean();
                        break;
                     case 2:
                        userInterface.canSetupUser = in.getBoolean();
                        break;
                     case 3:
                        userInterface.canCreateAnyNodes = false;
                        userInterface.canCreateNodeTypes = LittleEndian.toIntArray(in.getRaw());
                        break;
                     case 4:
                        userInterface.canCreateAnyNodes = in.getBoolean();
                        break;
                     case 5:
                        userInterface.simplePopup = in.getBoolean();
                        break;
                  }
            }
            break;
         // Here the tag value itself is the constants blob, with no marker and no tag 202.
         case 37:
            constants = in.getRaw();
            break;
         // Only the flag changes; the stored startup values stay, so clearing inheritance later
         // brings them back.
         case 35:
            inheritedStartup = true;
            setSignificantAttrModified(false);
            break;
         case 44:
            if (!newUserInterface)
               userInterface.setAllInherited(true);
            break;

         // Reads the startup stream in the content-tag form and then marks the startup as this
         // node's own, even when the stream held no tags.
         case 83:
         {
            TaggedReader stream = in.getStreamReader();
            while (stream.getNextTag() != 0)
               switch (stream.getCurrentTag())
               {
                  case TAG_ACCOUNT_ROOT_NODE:
                     stream.skip();
                     startupRootNodeId = stream.getDouble(151);
                     break;
                  case TAG_ACCOUNT_START_NODE:
                     stream.skip();
                     startupStartNodeId = stream.getDouble(151);
                     break;
                  case TAG_ACCOUNT_START_ACTION:
                     startupStartNodeAction = stream.getInt();
                     break;
                  case TAG_ACCOUNT_START_SCRIPT:
                     stream.skip();
                     startupScriptId = stream.getDouble(151);
                     break;
                  case TAG_ACCOUNT_WEB_START_NODE:
                     stream.skip();
                     webStartNodeId = stream.getDouble(151);
                     break;
               }
            inheritedStartup = false;
            break;
         }
         case 88:
            userInterface.savePerRecord = in.getBoolean();
            newUserInterface = true;
            break;
         case 89:
            userInterface.inheritedSavePerRecord = in.getBoolean();
            newUserInterface = true;
            break;
         case 90:
            userInterface.canSetupUser = in.getBoolean();
            newUserInterface = true;
            break;
         case 91:
            userInterface.inheritedCanSetupUser = in.getBoolean();
            newUserInterface = true;
            break;
         case 92:
            userInterface.canCreateAnyNodes = true;
            newUserInterface = true;
            break;
         case 93:
            userInterface.canCreateAnyNodes = false;
            userInterface.canCreateNodeTypes = LittleEndian.toIntArray(in.getRaw());
            newUserInterface = true;
            break;
         case 94:
            userInterface.inheritedCanCreateNodes = in.getBoolean();
            newUserInterface = true;
            break;
         case 95:
            userInterface.simplePopup = in.getBoolean();
            newUserInterface = true;
            break;
         case 96:
            userInterface.inheritedSimplePopup = in.getBoolean();
            newUserInterface = true;
            break;
         case 97:
            userInterface.canWritePublicFilters = in.getBoolean();
            newUserInterface = true;
            break;
         case 98:
            userInterface.inheritedCanWritePublicFilters = in.getBoolean();
            newUserInterface = true;
            break;
         // Combined write/upload flag, as TAG_ACCOUNT_CAN_OPERATE_PEX_OBSOLETE does in
         // loadContent.
         case 99:
            userInterface.canWritePex = in.getBoolean();
            userInterface.canUploadPex = userInterface.canWritePex;
            newUserInterface = true;
            break;
         case 100:
            userInterface.inheritedCanWritePex = in.getBoolean();
            userInterface.inheritedCanUploadPex = userInterface.inheritedCanWritePex;
            newUserInterface = true;
            break;
         case 102:
            userInterface.canViewDataHistory = in.getBoolean();
            newUserInterface = true;
            break;
         case 103:
            userInterface.inheritedCanViewDataHistory = in.getBoolean();
            newUserInterface = true;
            break;

         case 104:
            userInterface.canViewMetadataHistory = in.getBoolean();
            newUserInterface = true;
            break;
         case 105:
            userInterface.inheritedCanViewMetadataHistory = in.getBoolean();
            newUserInterface = true;
            break;
         case 106:
            userInterface.canWritePex = in.getBoolean();
            newUserInterface = true;
            break;
         case 107:
            userInterface.inheritedCanWritePex = in.getBoolean();
            newUserInterface = true;
            break;
         case 108:
            userInterface.canUploadPex = in.getBoolean();
            newUserInterface = true;
            break;
         case 109:
            userInterface.inheritedCanUploadPex = in.getBoolean();
            newUserInterface = true;
            break;
         case 111:
            userInterface.editNode = in.getBoolean();
            newUserInterface = true;
            break;
         case 112:
            userInterface.inheritedEditNode = in.getBoolean();
            newUserInterface = true;
            break;

         default:
            super.loadModifyTag(tag, arg);
            break;
      }
      // Runs for every tag, including those passed to BasicNode and the ignored tag 42.
      setContentModified();
   }

   /**
    * Refuses to block this node when it is among the ancestor groups of the acting user identified
    * by userId. Unblocking is never checked.
    */
   protected void checkCanSetLock(boolean newBlocked, double userId)
      throws InformException
   {
      if (newBlocked)
      {
         AccountNode accountNode = MtdEngine.getAccountNode(userId);
         if (accountNode != null)
            for (double g : accountNode.parentGroups())
               if (g == getId())
                  throw new InformException("Попытка заблокировать самого себя");
      }
   }

   /**
    * Direct assignment; subclasses may override it.
    */
   protected void setLock(boolean newBlocked)
      throws InformException
   {
      blocked = newBlocked;
   }

   /**
    * The clone starts with this node's cached group arrays, shared by reference.
    */
   @Override
   public AccountNode clone(double appId, NodeStatus status)
      throws InformException
   {
      AccountNode result = (AccountNode)super.clone(appId, status);
      result.parentGroupsCache = parentGroupsCache;
      result.effectiveGroupsCache = effectiveGroupsCache;

      return result;
   }

   /**
    * Returns false in this class; subclasses decide through isDeletedImpl.
    */
   public final boolean isDeleted()
   {
      return isDeletedImpl(null);
   }

   protected boolean isDeletedImpl(LogContext.Builder cause)
   {
      return false;
   }

}
