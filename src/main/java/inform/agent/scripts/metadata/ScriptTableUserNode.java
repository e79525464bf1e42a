/*
 * Represents a user stored as one row of the users table. The constructor copies fixed columns out
 * of the SqlParameter array: id, login, parent group, content blob, the locked flag and optional
 * profile columns. init must then run once to parse the blob's tagged records through load, after
 * which the startup and directory columns override them. load and save use the same tag numbers,
 * so a tag written by save is read back into the same field by load. save rebuilds the blob,
 * bundles it with startup, role and profile values into UsersTable.UpdateParams, updates the row
 * and drops the user and security caches.
 */
package inform.agent.scripts.metadata;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.Security;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

public class ScriptTableUserNode extends ScriptUserNode {

    /**
     * Column positions are fixed: 0 id, 1 login, 2 parent group id, 3 content blob, 4 locked flag
     * are read without a null check, while 5, 7 to 10, 20 and 21 are skipped when their slot is
     * null. The array must have at least 22 slots because index 21 is always read, and it is kept
     * until init reads columns 13 to 19.
     */
    public ScriptTableUserNode(MetadataLibrary metadataLibrary, SqlParameter[] fields,
            UsersTable usersTable, RolesTable rolesTable) throws SQLException {
        super(metadataLibrary, null);

        this.attributes = fields;
        this.userId = attributes[0].getDouble();
        this.usersTable = usersTable;
        this.rolesTable = rolesTable;
        this.content = attributes[3].getBlob();
        this.login = attributes[1].getString();
        this.parentGroupId = attributes[2].getDouble();

        // A NULL locked column counts as locked, so a row with no value yields a locked user; the
        // result goes into both locked fields.
        this._locked = locked = attributes[4].isNull() || attributes[4].getAsBoolean();
        // заполняем поля
        if (attributes[5] != null)  // аттрибута может не быть
            this.propFio = attributes[5].getString();
        if (attributes[8] != null)  // аттрибута может не быть
            this.propPhone = attributes[8].getString();
        if (attributes[9] != null)  // аттрибута может не быть
            this.propEmail = attributes[9].getString();
        if (attributes[7] != null)  // аттрибута может не быть
            this.imageId = attributes[7].getInteger();
        if (attributes[10] != null)  // аттрибута может не быть
            props.setCardId(attributes[10].getDouble());
        if (attributes[20] != null)  // аттрибута может не быть
            props.setServerManaged(attributes[20].getAsBoolean());
        if (attributes[21] != null)  // аттрибута может не быть
            props.setServerManagedEndDate(attributes[21].getDateTime());

        // доводим до ума
        props.setFio(propFio);
        props.setEmail(propEmail);
        props.setPhone(propPhone);

        children = new ScriptNode.Children();
    }

    @Override
    public String getClassName() {
        return "TableUserNode";
    }

    @Override
    void init() throws IOException, TaggedReaderException {
        idle();
        // A missing or empty blob skips load, leaving every tagged field at its default.
        if (content != null && content.length != 0) {
            TaggedReader in = new TaggedReader(new ByteArrayInputStream(content), content.length);
            load(in);
        }
        // These columns are applied after load, so a column value wins over the matching blob tag,
        // for example tag 82 for activeDirectory or tags 35 and 83 for inheritedStartup.
        if (attributes[13] != null)  // аттрибута может не быть
            this.activeDirectory = attributes[13].getAsBoolean();
        if (attributes[14] != null)  // аттрибута может не быть
            this.inheritedStartup = attributes[14].getAsBoolean();
        if (attributes[15] != null)  // аттрибута может не быть
            this.startupRootNodeId = attributes[15].getDouble();
        if (attributes[16] != null)  // аттрибута может не быть
            this.startupStartNodeId = attributes[16].getDouble();
        if (attributes[17] != null)  // аттрибута может не быть
            this.startupStartNodeAction = attributes[17].getInteger();
        if (attributes[18] != null)  // аттрибута может не быть
            this.startupScriptId = attributes[18].getDouble();
        if (attributes[19] != null)  // аттрибута может не быть
            this.webStartNodeId = attributes[19].getDouble();

        // Dropping the row array makes init single-use: a second call would throw at the first
        // column read.
        this.attributes = null;
    }

    @Override
    void load(TaggedReader in) throws IOException, TaggedReaderException {
        // Every UI flag starts as inherited, so a flag whose tag is missing from the blob stays
        // inherited.
        userInterface.setAllInherited(true);
        // Tags that match no case leave every field unchanged.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 20:
                    inheritedAcl = in.getBoolean();
                    if (inheritedAcl)
                        acl = null;
                    break;
                // Reads exactly securityHash.length bytes into the preallocated array. Loading a
                // hash clears changePasswordOnLogin and stamps passwordChangeDate with the current
                // date; save writes tag 81 after the hash tags, so the stored flag is restored on
                // the next load.
                case 30:  // password hash
                    in.getRaw(securityHash, securityHash.length);
                    changePasswordOnLogin = false;
                    passwordChangeDate = DateTime.currentDate();
                    break;
                case 31:  // password salt
                    in.getRaw(securitySalt, securitySalt.length);
                    changePasswordOnLogin = false;
                    break;
                case 34:
                    groups = LittleEndian.toDoubleArray(in.getRaw());
                    break;
                case 35:
                    inheritedStartup = true;
                    break;
                case 37:
                    constantsContent = in.getRaw();
                    break;
                case 38: {
                    int intVal = in.getInt();
                    accessLevel = UserRole.get(intVal);
                    assert accessLevel != null;
                    break;
                }
                case 42:
                    props.loadScale(in.getRaw());
                    break;
                case 45:
                    dbLogins = in.getRaw();
                    break;
                // A connection list implies the setting is not inherited; save writes tag 50 only
                // in that case and after tag 51, so tag 50 has the final say when the blob is
                // read.
                case 50:
                    ineritedConnectionToServer = false;
                    loadServerIPs(in.getStreamReader());
                    break;
                case 51:
                    ineritedConnectionToServer = in.getBoolean();
                    break;
                // Keeps singleLogin and possibleLoginCount consistent whichever of tags 80 and 110
                // comes first. Example: with the count at 0, singleLogin true sets the count to 1;
                // with a count of 3 already read, singleLogin becomes false whatever boolean is
                // stored.
                case 80:
                    singleLogin = in.getBoolean();
                    if (possibleLoginCount == 0) {
                        if (singleLogin)
                            possibleLoginCount = 1;
                    }
                    else
                        singleLogin = possibleLoginCount == 1;
                    break;
                case 81:
                    changePasswordOnLogin = in.getBoolean();
                    break;
                case 82:
                    activeDirectory = in.getBooleanDef(false);
                    break;
                case 83:
                    startups = in.getRaw();
                    inheritedStartup = false;
                    break;
                case 88:
                    userInterface.savePerRecord = in.getBoolean();
                    break;
                case 89:
                    userInterface.inheritedSavePerRecord = in.getBoolean();
                    break;
                case 90:
                    userInterface.canSetupUser = in.getBoolean();
                    break;
                case 91:
                    userInterface.inheritedCanSetupUser = in.getBoolean();
                    break;
                case 92:
                    userInterface.canCreateAnyNodes = true;
                    break;
                case 93:
                    userInterface.canCreateAnyNodes = false;
                    userInterface.canCreateNodeTypes = LittleEndian.toIntArray(in.getRaw());
                    break;
                case 94:
                    userInterface.inheritedCanCreateNodes = in.getBoolean();
                    break;
                case 95:
                    userInterface.simplePopup = in.getBoolean();
                    break;
                case 96:
                    userInterface.inheritedSimplePopup = in.getBoolean();
                    break;
                case 97:
                    userInterface.canWritePublicFilters = in.getBoolean();
                    break;
                case 98:
                    userInterface.inheritedCanWritePublicFilters = in.getBoolean();
                    break;
                // Tag 99 sets write and upload together, and tags 106 to 109 can then set each one
                // alone; the tag read later wins.
                case 99:
                    userInterface.canWritePex = in.getBoolean();
                    userInterface.canUploadPex = userInterface.canWritePex;
                    break;
                case 100:
                    userInterface.inheritedCanWritePex = in.getBoolean();
                    userInterface.inheritedCanUploadPex = userInterface.inheritedCanWritePex;
                    break;
                case 102:
                    userInterface.canViewDataHistory = in.getBoolean();
                    break;
                case 103:
                    userInterface.inheritedCanViewDataHistory = in.getBoolean();
                    break;
                case 104:
                    userInterface.canViewMetadataHistory = in.getBoolean();
                    break;
                case 105:
                    userInterface.inheritedCanViewMetadataHistory = in.getBoolean();
                    break;
                case 106:
                    userInterface.canWritePex = in.getBoolean();
                    break;
                case 107:
                    userInterface.inheritedCanWritePex = in.getBoolean();
                    break;
                case 108:
                    userInterface.canUploadPex = in.getBoolean();
                    break;
                case 109:
                    userInterface.inheritedCanUploadPex = in.getBoolean();
                    break;
                // Only a count of exactly 1 means single login; any other count, 0 included,
                // clears singleLogin.
                case 110:
                    possibleLoginCount = in.getInt();
                    singleLogin = possibleLoginCount == 1;
                    break;
                case 111:
                    userInterface.editNode = in.getBoolean();
                    break;
                case 112:
                    userInterface.inheritedEditNode = in.getBoolean();
                    break;
                // When a roles table exists and is enabled, the group ids come from it for this
                // user id and replace whatever tag 34 set earlier. SQL failures are rethrown
                // wrapped by InformException.
                case 113:
                    if (rolesTable != null && rolesTable.enabled())
                        try {
                            groups = rolesTable.select(metaLib.getSsContext(), getId());
                        } catch (SQLException e) {
                            throw InformException.wrap(e);
                        }
                    break;
                // Tags 115 and 116 hold hash and salt arrays of any length, unlike tags 30 and 31,
                // which fill fixed-size arrays.
                case 115:  // password hash
                    sha256Hash = in.getRaw();
                    changePasswordOnLogin = false;
                    passwordChangeDate = DateTime.currentDate();
                    break;
                case 116:  // password salt
                    sha256Salt = in.getRaw();
                    changePasswordOnLogin = false;
                    break;
            }
        }
    }

    @Override
    public void save() throws Exception {
        ByteArrayOutputStream userContent = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(userContent);


        // The profile strings and scale are copied into props again, so edits made to the fields
        // since construction reach both tag 42 and the row update.
        props.setFio(propFio);
        props.setEmail(propEmail);
        props.setPhone(propPhone);
        props.setScale(propUIScale);
        out.putInt32(38, accessLevel.toInt());
        // The SHA-256 pair is written only when both arrays are present; otherwise the
        // preallocated hash and salt arrays go out as tags 30 and 31.
        if (sha256Hash == null || sha256Salt == null) {
            out.putRaw(30, securityHash, securityHash.length);
            out.putRaw(31, securitySalt, securitySalt.length);
        } else {
            out.putRaw(115, sha256Hash);
            out.putRaw(116, sha256Salt);
        }
        // Tag 82 is stored in the blob only when the users table has no column 13; in either case
        // the value is also passed as UpdateParams.adLogin.
        if (usersTable.field(13) == null)
            out.putBool(82, activeDirectory);
        // Member groups are written as a little-endian double array, taken from the roles
        // collection when it is loaded and from groups otherwise.
        if (roles == null)
            out.putRaw(34, LittleEndian.doubleArrayToBinary(groups));
        else
            out.putRaw(34, LittleEndian.doubleCursorToBinary(roles.roles.iterator(), roles.roles.size()));
        // Tag 35 is written only when startup is inherited, because load treats its mere presence
        // as true. The startups blob (tag 83) is written further down in the opposite case, and
        // both are skipped when column 14 exists.
        if (usersTable.field(14) == null && inheritedStartup)
            out.putBool(35, inheritedStartup);
        out.putRaw(42, props.getScaleProps());
        // Modified constants are serialized first so that tag 37 carries current values, and the
        // flag is cleared so unchanged constants are not serialized again on the next save.
        if (constants != null && constants.isModified()) {
            constantsContent = constants.storeActualConstants();
            constants.clearModifiedFlag();
        }
        out.putRaw(37, constantsContent);
        // Each inherited flag is written before its value, and the value only when the flag is not
        // inherited, which matches load's all-inherited starting state.
        out.putBool(89, userInterface.inheritedSavePerRecord);
        if (!userInterface.inheritedSavePerRecord)
            out.putBool(88, userInterface.savePerRecord);
        out.putBool(91, userInterface.inheritedCanSetupUser);
        if (!userInterface.inheritedCanSetupUser)
            out.putBool(90, userInterface.canSetupUser);
        out.putBool(94, userInterface.inheritedCanCreateNodes);
        // Node creation is stored as an empty tag 92 meaning any type, or as tag 93 with the int
        // array of allowed types.
        if (!userInterface.inheritedCanCreateNodes)
            if (userInterface.canCreateAnyNodes)
                out.putEmpty(92);
            else
                out.putIntArray(93, userInterface.canCreateNodeTypes);
        out.putBool(96, userInterface.inheritedSimplePopup);
        if (!userInterface.inheritedSimplePopup)
            out.putBool(95, userInterface.simplePopup);
        out.putBool(98, userInterface.inheritedCanWritePublicFilters);
        if (!userInterface.inheritedCanWritePublicFilters)
            out.putBool(97, userInterface.canWritePublicFilters);
        out.putBool(107, userInterface.inheritedCanWritePex);
        if (!userInterface.inheritedCanWritePex)
            out.putBool(106, userInterface.canWritePex);
        out.putBool(109, userInterface.inheritedCanUploadPex);
        if (!userInterface.inheritedCanUploadPex)
            out.putBool(108, userInterface.canUploadPex);
        out.putBool(103, userInterface.inheritedCanViewDataHistory);
        if (!userInterface.inheritedCanViewDataHistory)
            out.putBool(102, userInterface.canViewDataHistory);
        out.putBool(105, userInterface.inheritedCanViewMetadataHistory);
        if (!userInterface.inheritedCanViewMetadataHistory)
            out.putBool(104, userInterface.canViewMetadataHistory);
        out.putBool(112, userInterface.inheritedEditNode);
        if (!userInterface.inheritedEditNode)
            out.putBool(111, userInterface.editNode);
        out.putRaw(45, dbLogins);
        out.putBool(80, singleLogin);
        out.putInt32(110, possibleLoginCount);
        out.putBool(81, changePasswordOnLogin);
        out.putBool(51, ineritedConnectionToServer);

        // Connections are nested in their own tagged stream under tag 50: an empty tag 1 allows
        // any server, and one tag 2 is written per listed IP value. The script-side list, when
        // present, first replaces specifiedConnectionsToServer.
        if (!ineritedConnectionToServer) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(bytes);
            if (scriptConnectionsToServer != null)
                specifiedConnectionsToServer = scriptConnectionsToServer.getIps();
            if (allowConnectionToAnyServer)
                stream.putEmpty(1);
            if (specifiedConnectionsToServer != null)
                for (Cursor.Integer ip : specifiedConnectionsToServer)
                    stream.putInt32(2, ip.value);
            stream.flush();
            out.putRaw(50, bytes);
        }

        if (usersTable.field(14) == null && !inheritedStartup)
            out.putRaw(83, startups);

        // Flushing before the update ensures userContent holds every tag written above.
        out.flush();

        UsersTable.UpdateParams updateParams = new UsersTable.UpdateParams();
        if (inheritedStartup) {
            updateParams.rootNode = 0d;
            updateParams.startNode = 0d;
            updateParams.startAction = -1;
            updateParams.startScript = 0d;
            updateParams.startWebNode = 0d;
        } else {
            updateParams.rootNode = startupRootNodeId;
            updateParams.startNode = startupStartNodeId;
            updateParams.startAction = startupStartNodeAction;
            updateParams.startScript = startupScriptId;
            updateParams.startWebNode = webStartNodeId;
        }
        if (rolesTable.enabled() && roles != null) {
            updateParams.roles = roles.roles.toArray();
            if (updateParams.roles != null && updateParams.roles.length != 0) {
                // One freshly generated key is created per role, so three roles get three new
                // primary keys in matching positions.
                updateParams.rolesPrimaryKeys = new double[updateParams.roles.length];
                for (int i = 0; i < updateParams.rolesPrimaryKeys.length; i++)
                    updateParams.rolesPrimaryKeys[i] = Core.generateId();
            }
        }
        updateParams.adLogin = activeDirectory;
        updateParams.inheritedStartup = inheritedStartup;
        updateParams.rootNode = startupRootNodeId;
        updateParams.startNode = startupStartNodeId;
        updateParams.startAction = startupStartNodeAction;
        updateParams.startScript = startupScriptId;
        updateParams.startWebNode = webStartNodeId;
        updateParams.props = props;
        // contentLength limits the stored content to the size() bytes actually written into the
        // internal buffer.
        updateParams.content = userContent.internalBuffer();
        updateParams.contentLength = userContent.size();
        usersTable.update(metaLib.getSsContext(), metaLib.getServerSideHost(), userId, login,
                parentGroupId, _locked, updateParams, rolesTable);

        // чистим кеши
        VirtualUser.invalidateUser(userId);
        // The user and security caches are cleared after the row update, so later lookups read the
        // new values.
        AccountNode.invalidateSecurity();
    }

    @Override
    public double getId() {
        idle();
        return userId;
    }

    @Override
    public Object getContent() {
        idle();
        return this.content;
    }

    @Override
    public String getName() {
        idle();
        return login;
    }

    /**
     * Table-backed users have no script name or description, so empty strings are returned.
     */
    @Override
    public String getScriptName() {
        idle();
        return "";
    }

    @Override
    public String getDescription() {
        idle();
        return "";
    }

    @Override
    public int getType() {
        idle();
        return NodeType.USER;
    }

    @Override
    public double getParentID() {
        idle();
        return parentGroupId;
    }

    /**
     * Table rows carry no owner or audit data, so this getter and the ones that follow return 0 or
     * null without calling idle.
     */
    @Override
    public double getOwnerID() {
        return 0;
    }

    @Override
    public ScriptNode getOwner() throws IOException, InformException {
        return null;
    }

    @Override
    public double getCreationTime() {
        return 0;
    }

    @Override
    public double getModificationAttributeTime() {
        return 0;
    }

    @Override
    public double getModificationContentTime() {
        return 0;
    }

    @Override
    public ScriptNode getModificationUser() throws IOException, InformException {
        return null;
    }

    @Override
    public double getModificationUserID() {
        return 0;
    }

    /**
     * Constants are built on the first call from the parent group, the global constants and the
     * tag 37 content, and are then cached; save serializes them again only when they are modified.
     */
    @Override
    public Constants getConstants() throws InformException, IOException {
        idle();
        if (constants == null) {
            constants = new Constants(getId());
            constants.loadFromUser(parentGroupId, metaLib.getGlobalConstantsContent(),
                    constantsContent);
            constants.setParentScope(this);
        }
        return constants;
    }

    // data members for table-based layer
    private final UsersTable usersTable;
    private final RolesTable rolesTable;
    private final double userId;
    private byte[] content;
    private String login;
    private double parentGroupId;
    /**
     * Row columns, non-null only from construction until init finishes.
     */
    private SqlParameter[] attributes;
    private final UserNode.Props props = new UserNode.Props();
    private int imageId = 0;

    /**
     * Preallocated arrays that tags 30 and 31 fill in place; their length fixes how many bytes
     * load reads and save writes.
     */
    private final byte[] securityHash = Security.newMD5Hash();
    private final byte[] securitySalt = Security.newMD5Salt();

    /**
     * Set only from tags 115 and 116; while either one is null, save falls back to the fixed-size
     * arrays.
     */
    private byte[] sha256Hash = null;
    private byte[] sha256Salt = null;

    /**
     * Raw bytes carried from tags 45 and 83 back into the same tags without being interpreted.
     */
    private byte[] dbLogins = null;
    private byte[] startups = null;
}
