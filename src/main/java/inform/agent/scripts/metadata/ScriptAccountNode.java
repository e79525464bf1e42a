/*
 * Wraps one account node's stored metadata as a script object: the constructor registers the names
 * in jsProperties, and most getters and setters below back those names. load hands the reader to
 * the superclass and then decodes the node's content bytes through loadContent and loadContentTag,
 * while loadTag handles numbered attribute tags. User-interface rights come in two encodings, a
 * nested legacy stream and flat tags 14 to 37, and reading any flat tag sets newUserInterface so
 * the legacy paths skip later values. Startup settings and UI rights are resolved by walking up
 * parent account nodes, and the results are cached. Setters flag attribute tags as modified, and
 * saveModifiedAttrTag serialises those tags from the current fields.
 */
package inform.agent.scripts.metadata;

import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CoreConsts;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.request.GetAccountNodeInfo;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Holds three kinds of cached state (resolved startup account, UI view, role lists), and none of
 * them is rebuilt once created.
 */
class ScriptAccountNode extends ScriptCustomNode {

    /**
     * Tags inside the nested legacy UI stream that loadUISettings reads, not top-level content or
     * attribute tags.
     */
    private static final int TAG_UI_FAST_SAVE				= 1;
    private static final int TAG_UI_PROP_SETTING			= 2;
    private static final int TAG_UI_NODE_TYPES				= 3;
    private static final int TAG_UI_NODE_TYPES_ALL			= 4;
    private static final int TAG_UI_SIMPLE_POPUP			= 5;

    /**
     * Entry tags inside the server-IP sub-stream, read by loadServerIPs and written again when
     * attribute tag 50 is saved.
     */
    public static final int TAG_USER_SERVER_ALL_IP = 1;
    public static final int TAG_USER_SERVER_IP = 2;

    /**
     * Written from roles in saveModifiedAttrTag; every Roles edit flags it.
     */
    private static final int TAG_NODE_USER_GROUP_NODES			=	34;   // Linear list of parent NODE IDs
    
    private static final int TAG_NODE_USER_SERVER_IPS			= 50;   // User-defined list of allowed connections to the INFORM server.
    private static final int TAG_NODE_USER_INHERIT_SERVER_IPS	= 51;   // Determines whether to inherit parent server list settings.
    
    /**
     * Raw group ids from attribute tag 105, possibly with duplicates; null until that tag is read,
     * and Roles drops repeats when copying.
     */
    protected double[] groups;
    /**
     * Raw sub-stream bytes from content tag 6 or attribute tag 107; whichever is read last wins.
     */
    protected byte[] constantsContent;
    protected boolean locked = false;  // most recent lock value
    protected boolean _locked = false;  // pending lock value
    /**
     * Read from attribute tag 120 as an int and stored as a double.
     */
    protected double passwordChangeDate = 0;

    /**
     * Loaded from attribute tag 114 but saved under tag 51.
     */
    protected boolean ineritedConnectionToServer = false;
    
    /**
     * Set when the IP sub-stream holds a TAG_USER_SERVER_ALL_IP entry, which carries no value.
     */
    protected boolean allowConnectionToAnyServer = false;
    /**
     * Null until the first TAG_USER_SERVER_IP entry is read; then grows from capacity 4.
     */
    protected IntegerList specifiedConnectionsToServer = null;
    /**
     * Built on the first getAllowedConnections call; once present, saving tag 50 takes its IP list
     * instead of specifiedConnectionsToServer.
     */
    protected InetAddList scriptConnectionsToServer = null;
    
    /**
     * Created lazily by getRoles; while it is null, saving tag 34 writes nothing and returns
     * false.
     */
    public Roles roles = null;
    protected double[] parentRoles = null;
    protected Roles effectiveRoles = null;
    
    /**
     * This node's own stored UI values and inherited flags, kept apart from the resolved copy that
     * getUserInterface builds.
     */
    protected final AccountNode.UserInterface userInterface = new AccountNode.UserInterface();
    protected ScriptUserInterface scriptUI = null;
    /**
     * True once any flat UI tag has been read from the content; it makes loadUISettings and the
     * all-inherited tags 8 and 111 ignore their data.
     */
    private boolean newUserInterface = false;

    protected boolean activeDirectory = false;
    
    /**
     * Set from attribute tag 104 inverted, so true here means tag 104 was false.
     */
    protected boolean inheritedStartup = false;
    protected double startupRootNodeId = 0;
    protected double startupStartNodeId = 0;
    /**
     * Stays -1 when content tag 3 is absent.
     */
    protected int startupStartNodeAction = -1;
    protected double startupScriptId = 0;
    /**
     * Account whose startup fields the startup getters return; filled once by findStartupAccount.
     */
    protected ScriptAccountNode startupAccountNode = null;
    protected double webStartNodeId;
    
    /**
     * Each name in jsProperties lines up with a getter below, plus a setter where one exists, e.g.
     * "isLocked" with getIsLocked and setIsLocked.
     */
    public ScriptAccountNode(MetadataLibrary lib, MetadataNodeReader srcNode) {
        super(lib, srcNode);
        for (String prop : jsProperties) {
            defineProperty(prop, ScriptAccountNode.class, 0);
        }
    }
    
    /**
     * Both userId and userID are registered, and both return the node id.
     */
    public double getUserId() {
        return getId();
    }

    public double getUserID() {
        return getId();
    }
    
    /**
     * The four ID-spelled startup getters match the Id-spelled ones further down; both sets
     * resolve the account through findStartupAccount first.
     */
    @SuppressWarnings("unused")
    public double getStartupRootNodeID() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.startupRootNodeId;
    }

    @SuppressWarnings("unused")
    public double getStartupStartNodeID() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.startupStartNodeId;
    }

    @SuppressWarnings("unused")
    public double getStartupScriptID() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.startupScriptId;
    }

    @SuppressWarnings("unused")
    public double getStartupStartWebNodeID() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.webStartNodeId;
    }

    @SuppressWarnings("unused")
    public boolean getActiveDirectory() {
        return activeDirectory;
    }
    
    /**
     * With DEFAULT, the ADMIN overrides in ScriptUserInterface never apply to views built by this
     * class.
     */
    UserRole getUserRole() {
        return UserRole.DEFAULT;
    }
    
    /**
     * Walks up from this node, passing each parent account's stored userInterface and the
     * remaining bit mask to ui.updateInheritedValues. The returned mask replaces bits, and the
     * walk stops when it reaches zero. It also stops at a null parent, the root node, a node that
     * is its own parent, or a non-account parent.
     */
    void findUserInterface(AccountNode.UserInterface ui, int bits) throws IOException, SQLException {
        ScriptNode node;
        ScriptAccountNode accountNode = this;
        // The counter caps the walk at 1025 steps, so a parent cycle cannot loop forever.
        for (int i = 0;  i <= 1024 && bits != 0; i++)
        {	
            node = accountNode.getParent();

            // Comparing the ids of accountNode and node catches a node that reports itself as its
            // own parent.
            if (node == null || node.getId() == CoreConsts.ROOT_NODE_ID || accountNode.getId() == node.getId() || !(node instanceof ScriptAccountNode)) {
                break;
            }
            accountNode = (ScriptAccountNode)node;
            bits = ui.updateInheritedValues(accountNode.userInterface, bits);
        }
    }

    @SuppressWarnings("unused")
    public String getUserName() {
        return getName();
    }
    
    /**
     * On the first call, seeds realUI from userInterface through its constructor and fills
     * inherited values from ancestors for the bits getInheritedBits reports. The result is cached
     * in scriptUI and returned on every later call.
     */
    @SuppressWarnings("unused")
    public ScriptUserInterface getUserInterface() throws IOException, SQLException {
        if (scriptUI == null) {
            AccountNode.UserInterface realUI = new AccountNode.UserInterface(userInterface);
            findUserInterface(realUI, realUI.getInheritedBits());
            scriptUI = new ScriptUserInterface(getUserRole(), userInterface, realUI);
       }
       return scriptUI;
    }

    /**
     * Starting from this node, climbs while the current account has inheritedStartup set. It stops
     * at a null parent, a non-account parent, or a self-parent, with at most 1025 steps. Example:
     * A inherits and its parent B does not, so the result is B and A's startup getters return B's
     * fields. Unlike findUserInterface, there is no root-node check.
     */
    void findStartupAccount() throws IOException, SQLException {
        if (startupAccountNode == null) {
            ScriptNode node;
            startupAccountNode = this;
            for (int i = 0;  i <= 1024; i++) {
                if (!startupAccountNode.inheritedStartup) {
                    break;
                }
                node = startupAccountNode.getParent();
                if (node == null || !(node instanceof ScriptAccountNode)) {
                    break;
                }
                if (startupAccountNode.getId() == node.getId()) {
                    break;
                }
                startupAccountNode = (ScriptAccountNode) node;
            }
        }
    }

    @SuppressWarnings("unused")
    public boolean getInheritedStartup() {
        return inheritedStartup;
    }
    
    @SuppressWarnings("unused")
    public void setInheritedStartup(boolean value) {
        inheritedStartup = value;
    }
    
    @SuppressWarnings("unused")
    public double getStartupRootNodeId() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.startupRootNodeId;
    }

    @SuppressWarnings("unused")
    public double getStartupStartNodeId() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.startupStartNodeId;
    }

    @SuppressWarnings("unused")
    public int getStartupStartNodeAction() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.startupStartNodeAction;
    }

    @SuppressWarnings("unused")
    public double getStartupScriptId() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.startupScriptId;
    }

    @SuppressWarnings("unused")
    public double getStartupStartWebNodeId() throws IOException, SQLException {
        findStartupAccount();
        return startupAccountNode.webStartNodeId;
    }

    /**
     * Decodes the legacy nested UI stream. It does nothing if a flat tag was already read.
     * Otherwise it first clears every inherited flag, so a node with a legacy stream always uses
     * its own values.
     */
    void loadUISettings(TaggedReader reader) throws IOException, TaggedReaderException {
        if (newUserInterface) {
            return;
        }
        idle();
        userInterface.setAllInherited(false);
        // getNextTag returning 0 ends the stream; tags outside 1 to 5 are skipped.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_UI_FAST_SAVE:
                    userInterface.savePerRecord = reader.getBoolean();
                    break;
                case TAG_UI_PROP_SETTING:
                    userInterface.canSetupUser = reader.getBoolean();
                    break;
                case TAG_UI_NODE_TYPES:
                    // A type list turns off canCreateAnyNodes, so tag order matters: tag 4 true
                    // followed by tag 3 leaves it false, while tag 3 followed by tag 4 true leaves
                    // it true.
                    userInterface.canCreateNodeTypes = LittleEndian.toIntArray(reader.getRaw());
                    userInterface.canCreateAnyNodes = false;
                    break;
                case TAG_UI_NODE_TYPES_ALL:
                    userInterface.canCreateAnyNodes = reader.getBoolean();
                    break;
                case TAG_UI_SIMPLE_POPUP:
                    userInterface.simplePopup = reader.getBoolean();
                    break;
            }
        }
        idle();
    }
    
    /**
     * Resets both connection flags but not specifiedConnectionsToServer, so each IP entry is
     * appended to any list already present.
     */
    void loadServerIPs(TaggedReader reader) throws IOException, TaggedReaderException {
        idle();
        ineritedConnectionToServer = false;
        allowConnectionToAnyServer = false;
        while (reader.getNextTag() != 0)
        {
            switch (reader.getCurrentTag())
            {
                case TAG_USER_SERVER_ALL_IP:   // an empty entry means a connection to any server is allowed
                    allowConnectionToAnyServer = true;
                    break;
                case TAG_USER_SERVER_IP:
                    if (specifiedConnectionsToServer == null) {
                        specifiedConnectionsToServer = new IntegerList(4);
                    }
                    specifiedConnectionsToServer.add(reader.getInt());
                    break;
            }
        }
        idle();
    }
    
    /**
     * Dispatches one top-level content tag; numbers not listed are ignored. Tags 1 to 4 and 12
     * fill startup fields, 6 stores constants, 9 and 11 open nested streams, and 14 to 37 are the
     * flat UI encoding.
     */
    void loadContentTag(int tag, TaggedReader reader) throws IOException, TaggedReaderException {
        idle();
        
        switch (tag) {
            case 1:
                startupRootNodeId = reader.getNodeID();
                break;
            case 2:
                startupStartNodeId = reader.getNodeID();
                break;
            case 3:
                startupStartNodeAction = reader.getInt();
                break;
            case 4:
                startupScriptId = reader.getNodeID();
                break;
            case 8:
                // Ignored only if a flat tag came earlier in the same content; a flat tag that
                // comes later overwrites individual values on top of this bulk setting.
                if (!newUserInterface) {
                    userInterface.setAllInherited(reader.getBoolean());
                }
                break;
            case 6:
                constantsContent = reader.getSubStreamData();
                break;
            case 9:
                // loadUISettings returns at once if a flat UI tag has already been read.
                loadUISettings(reader.getStreamReader());
                break;
            case 11:
                loadServerIPs(reader.getStreamReader());
                break;
            case 12:
                webStartNodeId = reader.getNodeID();
                break;
            case 14:
                // Every flat UI case also sets newUserInterface.
                userInterface.savePerRecord = reader.getBoolean();
                newUserInterface = true;
                break;
            case 15:
                userInterface.inheritedSavePerRecord = reader.getBoolean();
                newUserInterface = true;
                break;
            case 16:
                userInterface.canSetupUser = reader.getBoolean();
                newUserInterface = true;
                break;
            case 17:
                userInterface.inheritedCanSetupUser = reader.getBoolean();
                newUserInterface = true;
                break;
            case 18:
                // Tag 18 carries no value; its presence alone allows any node type.
                userInterface.canCreateAnyNodes = true;
                newUserInterface = true;
                break;
            case 19:
                userInterface.canCreateAnyNodes = false;
                userInterface.canCreateNodeTypes = LittleEndian.toIntArray(reader.getRaw());
                newUserInterface = true;
                break;
            case 20:
                userInterface.inheritedCanCreateNodes = reader.getBoolean();
                newUserInterface = true;
                break;
            case 21:
                userInterface.simplePopup = reader.getBoolean();
                newUserInterface = true;
                break;
            case 22:
                userInterface.inheritedSimplePopup = reader.getBoolean();
                newUserInterface = true;
                break;
            case 23:
                userInterface.canWritePublicFilters = reader.getBoolean();
                newUserInterface = true;
                break;
            case 24:
                userInterface.inheritedCanWritePublicFilters = reader.getBoolean();
                newUserInterface = true;
                break;
            case 25:
                // Tag 25 sets both write and upload rights, while 31 and 33 set them separately.
                // Example: tag 25 true then tag 33 false gives write true and upload false.
                userInterface.canWritePex = reader.getBoolean();
                userInterface.canUploadPex = userInterface.canWritePex;
                newUserInterface = true;
                break;
            case 26:
                userInterface.inheritedCanWritePex = reader.getBoolean();
                // Like tag 25, tag 26 copies one inherited flag into both inherited write and
                // inherited upload.
                userInterface.inheritedCanUploadPex = userInterface.inheritedCanWritePex;
                newUserInterface = true;
                break;
            case 27:
                userInterface.canViewDataHistory = reader.getBoolean();
                newUserInterface = true;
                break;
            case 28:
                userInterface.inheritedCanViewDataHistory = reader.getBoolean();
                newUserInterface = true;
                break;
            case 29:
                userInterface.canViewMetadataHistory = reader.getBoolean();
                newUserInterface = true;
                break;
            case 30:
                userInterface.inheritedCanViewMetadataHistory = reader.getBoolean();
                newUserInterface = true;
                break;
            case 31:
                userInterface.canWritePex = reader.getBoolean();
                newUserInterface = true;
                break;
            case 32:
                userInterface.inheritedCanWritePex = reader.getBoolean();
                newUserInterface = true;
                break;
            case 33:
                userInterface.canUploadPex = reader.getBoolean();
                newUserInterface = true;
                break;
            case 34:
                userInterface.inheritedCanUploadPex = reader.getBoolean();
                newUserInterface = true;
                break;
            case 36:
                userInterface.editNode = reader.getBoolean();
                newUserInterface = true;
                break;
            case 37:
                userInterface.inheritedEditNode = reader.getBoolean();
                newUserInterface = true;
                break;
        }
    }
    
    /**
     * Resets the flat-tag flag and marks everything inherited before reading, so content with no
     * UI tags leaves all UI settings inherited.
     */
    void loadContent(TaggedReader reader) throws IOException, TaggedReaderException {
        newUserInterface = false;
        userInterface.setAllInherited(true);
        while (reader.getNextTag() != 0) {
            idle();
            loadContentTag(reader.getCurrentTag(), reader);
        }
    }
    
    @Override
    void load(TaggedReader reader) throws IOException, TaggedReaderException {
        idle();
        super.load(reader);
        if (metaNode.getContent() != null) {
            loadContent(new TaggedReader(new ByteArrayInputStream(metaNode.getContent()), metaNode.getContent().length));
        }
    }
    
    @Override
    void loadTag(int tag, TaggedReader reader) throws IOException, TaggedReaderException {
        idle();
        
        switch (tag) {
            case 119:
                activeDirectory = reader.getBoolean();
                break;
            
            case 107:
                constantsContent = reader.getSubStreamData();
                break;
            
            case 111:
                // Attribute counterpart of content tag 8, subject to the same newUserInterface
                // check as it stands when this tag arrives.
                if (!newUserInterface) {
                    userInterface.setAllInherited(reader.getBoolean());
                }
                break;
            
            case 110:
                loadUISettings(reader.getStreamReader());
                break;
            
            case 113:
                loadServerIPs(reader.getStreamReader());
                break;
            
            case 114:
                ineritedConnectionToServer = reader.getBoolean();
                break;
                
            case 105:
                groups = LittleEndian.toDoubleArray(reader.getRaw());
                break;
            
            case 104:
                inheritedStartup = !reader.getBoolean();
                break;
            
            case 115:
                // Loading sets both lock fields, so the pending value matches the stored one until
                // setIsLocked changes it.
                _locked = locked = reader.getBoolean();
                break;

            case 120:
                passwordChangeDate = reader.getInt();
                break;
            
            default:
                super.loadTag(tag, reader);
                break;
        }
    }

    @SuppressWarnings("unused")
    public boolean getIsInheritedConnections() {
        idle();
        return ineritedConnectionToServer;
    }

    @SuppressWarnings("unused")
    public void setIsInheritedConnections(boolean v) {
        idle();
        if (ineritedConnectionToServer != v) {
            setAttrTagModified(TAG_NODE_USER_INHERIT_SERVER_IPS);
        }
        ineritedConnectionToServer = v;
    }

    @SuppressWarnings("unused")
    public boolean getIsAllowAnyConnections() {
        idle();
        return allowConnectionToAnyServer;
    }

    @SuppressWarnings("unused")
    public void setIsAllowAnyConnections(boolean v) {
        idle();
        if (allowConnectionToAnyServer != v) {
            setAttrTagModified(TAG_NODE_USER_SERVER_IPS);
        }
        allowConnectionToAnyServer = v;
    }

    @SuppressWarnings("unused")
    public boolean getIsLocked() {
        idle();
        return locked;
    }
    
    @SuppressWarnings("unused")
    public void setIsLocked(boolean locked) {
        idle();
        if (this.locked != locked) {
            setAttrTagModified(52);
        }
        // only the pending value changes; it is written when the node is saved
        this._locked = locked;
    }
    
    @SuppressWarnings("unused")
    public Object getAllowedConnections() {
        idle();
        if (scriptConnectionsToServer == null) {
            scriptConnectionsToServer = new InetAddList(this, TAG_NODE_USER_SERVER_IPS, specifiedConnectionsToServer);
        }
        return scriptConnectionsToServer;
    }
    
    @Override
    protected boolean saveModifiedAttrTag(int tag, TaggedWriter writer) throws IOException {
        idle();
        if (super.saveModifiedAttrTag(tag, writer)) {
            return true;
        }
        switch (tag) {
            case TAG_NODE_USER_GROUP_NODES:
                if (roles != null) {
                    // Writes the roles in insertion order, with their count, as one raw value.
                    writer.putRaw(tag, LittleEndian.doubleCursorToBinary(roles.roles.iterator(), roles.roles.size()));
                    return true;
                }
                return false;
            
            case TAG_NODE_USER_INHERIT_SERVER_IPS:
                writer.putBool(tag, ineritedConnectionToServer);
                return true;
            
            case TAG_NODE_USER_SERVER_IPS:
                // Builds a nested stream: one empty ALL_IP entry if any server is allowed, then
                // one int32 entry per IP. Example: allow-any true with two IPs gives entries 1, 2,
                // 2.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                TaggedWriter stream = new TaggedWriter(bytes);
                if (scriptConnectionsToServer != null) {
                    // Copies script-side edits back, so the saved list and the field agree.
                    specifiedConnectionsToServer = scriptConnectionsToServer.getIps();
                }
                if (allowConnectionToAnyServer) {
                    stream.putEmpty(TAG_USER_SERVER_ALL_IP);
                }
                if (specifiedConnectionsToServer != null) {
                    for (Cursor.Integer ip : specifiedConnectionsToServer) {
                        stream.putInt32(TAG_USER_SERVER_IP, ip.value);
                    }
                }
                // The nested writer is flushed before its bytes are copied into the outer tag.
                stream.flush();
                writer.putRaw(tag, bytes);
                return true;
                
            case 52:
                writer.putBool(tag, _locked);
                return true;
                    
            default:
                return false;
        }
    }
    
    @SuppressWarnings("unused")
    public Object getRoles() {
        if (roles == null) {
            roles = new Roles(this);
        }
        return roles;
    }
    
    /**
     * Collects ids of every account ancestor, nearest first, and caches the result. Non-account
     * ancestors are skipped but the walk continues until a null parent or a node that is its own
     * parent. The buffer holds 1024 ids, so a deeper chain or a longer parent loop overflows it
     * with an exception.
     */
    public double[] parentGroups() throws IOException, SQLException {
        if (parentRoles == null) {
            ScriptNode node;
            double[] tmp = new double[1024];
            int idx = 0;
            node = this;
            do {
                ScriptNode child = node;
                node = node.getParent();
                if (node != null && node.getId() == child.getId()) {
                    break;
                }
                if (node != null && node instanceof ScriptAccountNode) {
                    tmp[idx++] = node.getId();
                }
            } while (node != null);
            parentRoles = idx == 0 ? Empty.doubleArray : Arrays.copyOf(tmp, idx);
        }
        return parentRoles;
    }
    
    @SuppressWarnings("unused")
    public Object getEffectiveRoles() throws IOException, SQLException {
        if (effectiveRoles == null) {
            double[] parentGroup = new double[]{getParentID()};
            double[] r = GetAccountNodeInfo.calcEffectiveRoles(parentGroup, groups);
            effectiveRoles = new Roles(this, r);
        }
        return effectiveRoles;
    }
    
    /**
     * ui holds the node's stored inherited flags and realUI the resolved values: getters named
     * Inherited read ui, and the others read realUI.
     */
    public static class ScriptUserInterface extends SmartScriptableObject {

        final AccountNode.UserInterface ui;
        final AccountNode.UserInterface realUI;
        final UserRole accessLevel;
        
        public ScriptUserInterface(UserRole accessLevel, AccountNode.UserInterface ui, AccountNode.UserInterface realUI) {
            this.ui = ui;
            this.realUI = realUI;
            this.accessLevel = accessLevel;
        }

        @PropertyTag
        public boolean getInheritedCanSetupUser() {
            return ui.inheritedCanSetupUser;
        }

        @PropertyTag
        public boolean getCanSetupUser() {
            return realUI.canSetupUser;
        }

        @PropertyTag
        public boolean getCanWritePublicFilters() {
            return realUI.canWritePublicFilters;
        }

        @PropertyTag
        public boolean getInheritedCanWritePublicFilters() {
            return ui.inheritedCanWritePublicFilters;
        }

        @PropertyTag
        public boolean getSimplePopup() {
            return realUI.simplePopup;
        }

        @PropertyTag
        public boolean getInheritedSimplePopup() {
            return ui.inheritedSimplePopup;
        }

        @PropertyTag
        public boolean getCanWritePex() {
            // For pex write and upload and for data and metadata history, ADMIN forces true; the
            // other rights ignore the role.
            return realUI.canWritePex || accessLevel == UserRole.ADMIN;
        }

        @PropertyTag
        public boolean getInheritedCanWritePex() {
            return ui.inheritedCanWritePex;
        }

        @PropertyTag
        public boolean getCanUploadPex() {
            return realUI.canUploadPex || accessLevel == UserRole.ADMIN;
        }

        @PropertyTag
        public boolean getInheritedCanUploadPex() {
            return ui.inheritedCanUploadPex;
        }

        @PropertyTag
        public boolean getCanViewDataHistory() {
            return realUI.canViewDataHistory || accessLevel == UserRole.ADMIN;
        }

        @PropertyTag
        public boolean getInheritedCanViewDataHistory() {
            return ui.inheritedCanViewDataHistory;
        }

        @PropertyTag
        public boolean getCanViewMetadataHistory() {
            return realUI.canViewMetadataHistory || accessLevel == UserRole.ADMIN;
        }

        @PropertyTag
        public boolean getInheritedCanViewMetadataHistory() {
            return ui.inheritedCanViewMetadataHistory;
        }

        @PropertyTag
        public boolean getCanCreateAnyNodes() {
            return realUI.canCreateAnyNodes;
        }

        @PropertyTag
        public Object getCanCreateNodeTypes() {
            // Converts the int array into a script value scoped to this object.
            return Context.javaToJS(realUI.canCreateNodeTypes, this);
        }

        @PropertyTag
        public boolean getInheritedCanCreateNodes() {
            return ui.inheritedCanCreateNodes;
        }

    }
    
    /**
     * Keeps an ordered list for indexing and saving, plus a set for membership; the list never
     * holds the same id twice.
     */
    public static class Roles extends SmartScriptableObject {
        
        final ScriptAccountNode node;
        final DoubleList roles;
        DoubleSet hash;
        
        public Roles(ScriptAccountNode node) {
            this.node = node;
            this.roles = new DoubleList(4);
            this.hash = new DoubleSet();
            // Repeats are dropped and the first occurrence kept. Example: groups 5, 7, 5 become
            // roles 5, 7.
            if (node.groups != null) {
                for (double g : node.groups) {
                    if (hash.add(g)) {
                        roles.add(g);
                    }
                }
            }
            setParentScope(node);
        }
        
        public Roles(ScriptAccountNode node, double[] groups) {
            this.node = node;
            this.roles = new DoubleList(4);
            this.hash = new DoubleSet();
            if (groups != null) {
                for (double g : groups) {
                    if (hash.add(g)) {
                        roles.add(g);
                    }
                }
            }
            setParentScope(node);
        }
        
        @Override
        public String getClassName() {
            return "AccountRoles";
        }
        
        @PropertyTag
        public int getLength() {
            return roles.size();
        }
        
        @Override
        public Object get(int index, Scriptable start) {
            // Gives scripts array-style indexing; out-of-range indexes fall back to the superclass
            // lookup.
            if (index >= 0 && index < roles.size()) {
                return roles.get(index);
            }
            return super.get(index, start);
        }
        
        @PropertyTag
        public int getCount() {
            return roles.size();
        }
        
        @FunctionTag
        public void clear() {
            // Clearing an empty list returns early, so it does not flag tag 34.
            if (roles.empty()) {
                return;
            }
            roles.clear();
            hash = new DoubleSet();
            node.setAttrTagModified(TAG_NODE_USER_GROUP_NODES);
        }
        
        @FunctionTag
        public void add(double group) {
            // Only an id not already present is appended and flags tag 34; adding a duplicate does
            // nothing.
            if (hash.add(group)) {
                roles.add(group);
                node.setAttrTagModified(TAG_NODE_USER_GROUP_NODES);
            }
        }
        
        @FunctionTag
        public void remove(double group) {
            // The set decides whether the id exists. Because the list has no repeats, removing its
            // first match is enough, and tag 34 is flagged only after a real removal.
            if (hash.remove(group)) {
                remove:
                {
                    for (int i=0; i<roles.size(); i++) {
                        if (roles.get(i) == group) {
                            roles.remove(i);
                            break remove;
                        }
                    }
                }
                node.setAttrTagModified(TAG_NODE_USER_GROUP_NODES);
            }
        }

        @FunctionTag
        public boolean contains(double group) {
            return hash.contains(group);
        }
        
    }

    /**
     * Read by the constructor; static initialisation completes before any instance is built, so
     * placing it last is harmless.
     */
    private static final String[] jsProperties = new String[] {
        "isInheritedConnections",
        "isAllowAnyConnections",
        "allowedConnections",
        "isLocked",
        
        "roles",
        "activeDirectory",
        "inheritedStartup",
        "startupRootNodeId",
        "startupStartNodeId",
        "startupStartNodeAction",
        "startupScriptId",
        "startupStartWebNodeId",
        "userInterface",
        "effectiveRoles",

        "userName",
        "userID",
        "userId",
        "startupRootNodeID",
        "startupStartNodeID",
        "startupScriptID",
        "startupStartWebNodeID"
    };
    
}
