/*
 * Models a user account node in the metadata tree: its credentials (an MD5 hash/salt pair and an
 * optional SHA-256 pair), access role, login limits and a tagged blob of user properties parsed on
 * demand into Props. State is read from storage through loadTag and afterLoadTag and written back
 * by storeSpecificAttributes and storeContent, which use the same tag numbers. Client edits arrive
 * through loadModifyTag, and replication maps stored tag numbers onto those modify tags so both
 * paths share the same checks. Locking, renaming and unblocking all consult a lookup of user id by
 * name to keep active user names unique.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.NodeType;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.Security;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.scripts.SSContext;
import inform.common.Empty;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Узел пользователя.
 *
 */
public class UserNode extends AccountNode {

    // Свойства пользователя.
    public static class Props {
        /**
         * Tag numbers used as keys inside the user properties blob (userProps). Props reads and
         * writes FIO, phone, email and UI scale under these keys.
         */
        public static final int TAG_NODE_USER_FIO = 1;
        public static final int TAG_NODE_USER_SUBDIVISION = 2;
        public static final int TAG_NODE_USER_POST = 3;
        public static final int TAG_NODE_USER_PHONE = 4;
        public static final int TAG_NODE_USER_EMAIL = 5;
        public static final int TAG_NODE_USER_REGISTERNUMBER = 6;
        public static final int TAG_NODE_USER_UI_SCALE = 7;

        /**
         * The string fields default to empty and the scale to 1.0, so a user whose blob lacks a
         * tag still gets a usable value.
         */
        private String fio = "";
        private String phone = "";
        private String email = "";
        private double scale = 1.0;
        /**
         * cardId, deleted, serverManaged and serverManagedEndDate live only in memory:
         * getScaleProps and getVirtualUserProps do not write them, and no constructor or loader
         * here fills them.
         */
        private double cardId = 0;
        private boolean deleted = false;
        private boolean serverManaged = false;
        private double serverManagedEndDate=0;

        public Props() {
        }

        /**
         * Reads only the FIO tag from the blob and ignores every other tag. If the blob has no FIO
         * tag, fio becomes null rather than the empty default, because loadedFio starts as null. A
         * later FIO tag overwrites an earlier one.
         */
        public Props(byte[] props) {
            String loadedFio = null;
            TaggedReader r = new TaggedReader(props);
            try {
                while (r.next()) {
                    switch (r.getCurrentTag()) {
                        case TAG_NODE_USER_FIO:
                            loadedFio = r.getAnsi();
                            break;
                    }
                }
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
            fio = loadedFio;
        }

        /**
         * Reads only the first UI scale tag and returns right after it. The value is kept only if
         * it lies within [0.5, 3.0]; for example 2.0 is taken, while 4.0 leaves the previous scale
         * in place and still ends the scan. A null blob leaves the scale unchanged.
         */
        public void loadScale(byte[] props) {
            if (props == null) {
                return;
            }
            TaggedReader r = new TaggedReader(props);
            try {
                while (r.next()) {
                    switch (r.getCurrentTag()) {
                        case TAG_NODE_USER_UI_SCALE:
                            final double s = r.getDouble();
                            if (s >= 0.5 && s <= 3.0) {
                                scale = s;
                            }
                            return;
                    }
                }
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }

        /**
         * Overlays the blob onto the current values: only tags that are present overwrite fio,
         * phone, email or scale, and absent tags keep what was there. A scale outside [0.5, 3.0]
         * is dropped just as in loadScale. A null blob is a no-op.
         */
        public void modifyVirtualUserProps(byte[] props) {
            if (props == null) {
                return;
            }
            TaggedReader r = new TaggedReader(props);
            try {
                while (r.next()) {
                    switch (r.getCurrentTag()) {
                        case TAG_NODE_USER_FIO:
                            fio = r.getAnsi();
                            break;
                        case TAG_NODE_USER_PHONE:
                            phone = r.getAnsi();
                            break;
                        case TAG_NODE_USER_EMAIL:
                            email = r.getAnsi();
                            break;
                        case TAG_NODE_USER_UI_SCALE:
                            final double s = r.getDouble();
                            if (s >= 0.5 && s <= 3.0) {
                                scale = s;
                            }
                            break;
                    }
                }
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }

        /**
         * Returns the shared empty array when the scale is exactly 1, so the default scale is
         * never stored as a tag. Any other scale becomes a blob holding only the scale tag.
         */
        public byte[] getScaleProps() throws IOException {
            if (scale == 1) {
                return Empty.byteArray;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(data);
            out.putDouble(TAG_NODE_USER_UI_SCALE, scale);
            return data.toByteArray();
        }

        /**
         * Writes only non-void strings and a non-default scale. A user with all defaults therefore
         * yields an empty blob, and modifyVirtualUserProps can read the result back.
         */
        public byte[] getVirtualUserProps() throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(data);
            if (!Strings.isVoid(fio)) {
                out.putAnsi(TAG_NODE_USER_FIO, fio);
            }
            if (!Strings.isVoid(phone)) {
                out.putAnsi(TAG_NODE_USER_PHONE, phone);
            }
            if (!Strings.isVoid(email)) {
                out.putAnsi(TAG_NODE_USER_EMAIL, email);
            }
            if (scale != 1) {
                out.putDouble(TAG_NODE_USER_UI_SCALE, scale);
            }
            return data.toByteArray();
        }

        public String getFio() {
            return fio;
        }

        public void setFio(String fio) {
            this.fio = fio;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public double getScale() {
            return scale;
        }

        public void setScale(double scale) {
            this.scale = scale;
        }

        public double getCardId() {
            return cardId;
        }

        public void setCardId(double cardId) {
            this.cardId = cardId;
        }

        public boolean getServerManaged() {
            return serverManaged;
        }

        public void setServerManaged(boolean serverManaged) {
            this.serverManaged = serverManaged;
        }

        public double getServerManagedEndDate() {
            return serverManagedEndDate;
        }

        public void setServerManagedEndDate(double serverManagedEndDate) {
            this.serverManagedEndDate = serverManagedEndDate;
        }

        public boolean getDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }
    }

    /**
     * Wraps a storage record. The credential arrays and other fields start from the defaults
     * declared below until the loaders fill them.
     */
    public UserNode(NodeRecord record) {
        super(record);
    }

    /**
     * Builds an in-memory admin account under the server node, stamped with the current time on
     * all three timestamps. The initial hash comes from the node name, an empty password argument
     * and a fresh salt. The salt and hash are copied into the preallocated MD5 arrays, which
     * assumes they fit those lengths. changePasswordOnLogin forces a new password at first login.
     */
    public static UserNode createAdminNode(final double id) throws InformException {
        final NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        record.setId(id);
        record.setType(NodeType.USER);
        record.setParentId(CoreConsts.SERVER_NODE_ID);
        record.setName("admin");
        long time = System.currentTimeMillis();
        record.setCreationTime(time);
        record.setModificationContentTime(time);
        record.setModificationAttributeTime(time);
        UserNode node = new UserNode(record);
        node.role = UserRole.ADMIN;
        byte[] salt = Security.generateSalt();
        byte[] hash = Security.calculateH1(node.getName(), "", salt);
        System.arraycopy(salt, 0, node.securitySalt, 0, salt.length);
        System.arraycopy(hash, 0, node.securityHash, 0, hash.length);
        node.changePasswordOnLogin = true;
        node.afterCreateSystem();
        return node;
    }

    /**
     * Same construction as the admin node, but with the fixed safe-mode id and the configured
     * safe-mode user name, and without forcing a password change. status is cleared only after
     * afterCreateSystem runs.
     */
    public static UserNode createSafeModeUser() throws InformException {
        final NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        record.setId(CoreConsts.SAFEMODE_USER_NODE_ID);
        record.setType(NodeType.USER);
        record.setParentId(CoreConsts.SERVER_NODE_ID);
        record.setName(Ini.SafeModeUserName);
        long time = System.currentTimeMillis();
        record.setCreationTime(time);
        record.setModificationContentTime(time);
        record.setModificationAttributeTime(time);
        UserNode node = new UserNode(record);
        node.role = UserRole.ADMIN;
        byte[] salt = Security.generateSalt();
        byte[] hash = Security.calculateH1(node.getName(), "", salt);
        System.arraycopy(salt, 0, node.securitySalt, 0, salt.length);
        System.arraycopy(hash, 0, node.securityHash, 0, hash.length);
        node.afterCreateSystem();
        node.status = null;
        return node;
    }

    /**
     * This name is also passed as the password argument when the service user's hash is computed
     * in createBuiltInServiceUser.
     */
    public static final String BUILT_IN_SERVICE_USER_NAME = "built-in-service-user-name";

    /**
     * Builds the built-in service account with the DEFAULT role rather than ADMIN. Its hash is
     * derived from the name and this constant as the password. systemLoaded is called before
     * afterCreateSystem, and status is cleared last, as in the safe-mode user.
     */
    public static UserNode createBuiltInServiceUser() throws InformException {
        final NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        record.setId(CoreConsts.BUILT_IN_SERVICE_USER_ID);
        record.setType(NodeType.USER);
        record.setParentId(CoreConsts.SERVER_NODE_ID);
        record.setName(BUILT_IN_SERVICE_USER_NAME);

        long time = System.currentTimeMillis();
        record.setCreationTime(time);
        record.setModificationContentTime(time);
        record.setModificationAttributeTime(time);

        UserNode node = new UserNode(record);
        node.role = UserRole.DEFAULT;
        byte[] salt = Security.generateSalt();
        byte[] hash = Security.calculateH1(node.getName(), BUILT_IN_SERVICE_USER_NAME, salt);
        System.arraycopy(salt, 0, node.securitySalt, 0, salt.length);
        System.arraycopy(hash, 0, node.securityHash, 0, hash.length);
        node.systemLoaded();
        node.afterCreateSystem();
        node.status = null;
        return node;
    }

    /**
     * Parses userProps lazily and caches the result. Every path that replaces userProps also nulls
     * propsCache, so the next call parses again. Returns null when userProps is null.
     */
    public Props props() {
        if (propsCache == null && userProps != null) {
            propsCache = new Props(userProps);
        }
        return propsCache;
    }

    public UserRole getRole() {
        return role;
    }

    public boolean isServiceUser() {
        return serviceUser;
    }

    public byte[] getSecurityHash() {
        return securityHash;
    }

    public byte[] getSecuritySalt() {
        return securitySalt;
    }

    public byte[] getSha256Hash() {
        return sha256Hash;
    }

    public byte[] getSha256Salt() {
        return sha256Salt;
    }

    /**
     * SHA-256 credentials take precedence wherever both pairs could apply. They count only when
     * both the hash and the salt are present; otherwise the MD5 pair is used.
     */
    public boolean isSha256() {
        return sha256Hash != null && sha256Salt != null;
    }

    public boolean isSingleLogin() {
        return singleLogin;
    }

    /**
     * In a FSTEC build an admin gets a login count within 1..POSSIBLE_ADMIN_LOGIN_COUNT_MAX_FSTEC:
     * a stored 1 returns 1, while a stored 0 or 5 returns 2. For anyone else the stored value is
     * returned unchanged, including 0.
     */
    public int getPossibleLoginCount() {
        if (UserRole.ADMIN == role && Core.isFstecBuild) {
            if (possibleLoginCount > 0 && possibleLoginCount <= POSSIBLE_ADMIN_LOGIN_COUNT_MAX_FSTEC) {
                return possibleLoginCount;
            }
            return POSSIBLE_ADMIN_LOGIN_COUNT_MAX_FSTEC;
        }

        return possibleLoginCount;
    }

    /**
     * For an admin in a FSTEC build, values outside 1..2 are ignored and the previous count is
     * kept. Setting 0 or 5 therefore changes nothing there, while other users accept any value.
     */
    private void setPossibleLoginCount(int possibleLoginCount) {
        if (UserRole.ADMIN == role && Core.isFstecBuild) {
            if (possibleLoginCount > 0 && possibleLoginCount <= POSSIBLE_ADMIN_LOGIN_COUNT_MAX_FSTEC) {
                this.possibleLoginCount = possibleLoginCount;
            }
            return;
        }

        this.possibleLoginCount = possibleLoginCount;
    }

    public boolean isChangePasswordOnLogin() {
        return changePasswordOnLogin;
    }

    public double getPasswordChangeDate() {
        return passwordChangeDate;
    }

    /**
     * Checks in order: the base blocked state or deletion, then whether the engine reports too
     * many failed logins for this id, then this node's own blocked flag. The first check that
     * holds decides, and each may add to cause.
     */
    @Override
    protected final boolean isBlockedImpl(LogContext.Builder cause) {
        if (super.isBlockedImpl(cause) || isDeletedImpl(cause)) {
            return true;
        }
        if (MtdEngine.isFailedLoginCountExceed(getId(), cause)) {
            return true;
        }
        return blocked;
    }

    /**
     * Reads the tags written by storeContent. Tag 7 replaces the props blob and drops the cached
     * Props. Tag 35 routes through setPossibleLoginCount so the FSTEC admin cap applies, then
     * derives singleLogin from the effective count.
     */
    @Override
    protected void afterLoadTag(final TaggedReader in) throws Throwable {
        switch (in.getCurrentTag()) {
            case 7:
                userProps = in.getRaw();
                propsCache = null;
                break;

            case 38:
                serviceUser = in.getBoolean();
                break;

            case 35:
                setPossibleLoginCount(in.getInt());
                singleLogin = getPossibleLoginCount() == 1;
                break;
        }
    }

    /**
     * Reads the tags written by storeSpecificAttributes. For a COPIED node the credential tags are
     * skipped, so the copy keeps its freshly allocated MD5 arrays and has no SHA-256 pair. The MD5
     * tags fill the existing fixed-size arrays, whereas the SHA-256 tags allocate new ones. Tag
     * 106 marks an admin without reading a value. Unknown tags go to the base class.
     */
    @Override
    protected void loadTag(final MtdCache mtdCache, final TaggedReader in) throws InformException, IOException, InterruptedException {
        switch (in.getCurrentTag()) {
            case 101:
                if (status != NodeStatus.COPIED) {
                    in.getRaw(securityHash, securityHash.length);
                }
                break;
            case 102:
                if (status != NodeStatus.COPIED) {
                    in.getRaw(securitySalt, securitySalt.length);
                }
                break;
            case 121:
                if (status != NodeStatus.COPIED) {
                    sha256Hash = in.getRaw();
                }
                break;
            case 122:
                if (status != NodeStatus.COPIED) {
                    sha256Salt = in.getRaw();
                }
                break;

            case 106:
                role = UserRole.ADMIN;
                break;

            case 108:
                final int roleId = in.getInt();
                role = UserRole.get(roleId);
                break;

            case 109:
                userProps = in.getRaw();
                propsCache = null;
                break;

            case 117:
                changePasswordOnLogin = in.getBoolean();
                break;

            case 120:
                passwordChangeDate = in.getInt();
                break;

            default:
                super.loadTag(null, in);
        }
    }

    /**
     * Exposes a digest of the stored hash followed by the salt, hex-encoded, rather than the hash
     * itself. It uses SHA-256 when the SHA-256 pair is present and MD5 otherwise.
     */
    private String getDisplayedPasswordHash() {
        try {
            if (isSha256()) {
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(sha256Hash);
                md.update(sha256Salt);
                return Strings.bytes2hex(md.digest());
            } else {
                final MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(securityHash);
                md.update(securitySalt);
                return Strings.bytes2hex(md.digest());
            }
        } catch (NoSuchAlgorithmException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * For an admin, the PEX upload and write rights are set on the user interface before the base
     * class writes its part, so they appear granted whatever was configured. The raw credential
     * pair is added only when needHash is set, and it is the SHA-256 pair when present, otherwise
     * the MD5 pair.
     */
    @Override
    public void getAccountInfo(TaggedWriter out, boolean needHash) throws IOException, InformException {
        if (role == UserRole.ADMIN) {
            final UserInterface ui = userInterface();
            ui.canUploadPex = true;
            ui.canWritePex = true;
        }
        super.getAccountInfo(out, needHash);
        if (userProps != null && userProps.length != 0) {
            out.putRaw(42, userProps);
        }
        out.putInt32(38, role.toInt());
        out.putBool(80, singleLogin);
        out.putInt32(110, getPossibleLoginCount());
        out.putBool(81, changePasswordOnLogin);
        out.putString(86, getDisplayedPasswordHash());
        if (needHash) {
            if (isSha256()) {
                out.putRaw(115, sha256Hash);
                out.putRaw(116, sha256Salt);
            } else {
                out.putRaw(30, securityHash);
                out.putRaw(31, securitySalt);
            }
        }
        out.putBool(114, serviceUser);
    }

    /**
     * Props are appended only when option bit 0x100 is set; for example, options 0x101 include
     * them and 0x001 do not. An empty blob is never written.
     */
    @Override
    public void getNodeInfo(NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
        super.getNodeInfo(arg);
        if ((arg.options & 0x100) == 0) {
            return;
        }
        if (userProps != null && userProps.length != 0) {
            arg.out.putRaw(42, userProps);
        }
    }

    /**
     * Hashes the given password with the user name and the matching salt, then compares the result
     * with the stored hash through Security.isHashEquals. The SHA-256 pair is used when present,
     * otherwise the MD5 pair.
     */
    public boolean checkPassword(final String password) throws InformException {
        if (isSha256()) {
            return Security.isHashEquals(
                Security.sha256CalculateH1(getName(), password, sha256Salt),
                sha256Hash
            );
        }

        return Security.isHashEquals(Security.calculateH1(getName(), password, securitySalt), securityHash);
    }

    /**
     * Instead of rejecting a name already held by another user (a lookup result that is neither 0
     * nor this id), the node is marked blocked and still takes the name. A node that is already
     * blocked skips the lookup.
     */
    @Override
    protected void assignName(final MtdCache mtdCache, final String name) {
        if (!blocked) {
            double userId = mtdCache.getUserIdByName(name);
            if (userId != 0 && userId != getId()) {
                blocked = true;
            }
        }
        super.assignName(mtdCache, name);
    }

    /**
     * Блокировка/разблокировка узла.
     *
     * @param mtdCache кэш используется для проверки наличия пользователя с таким же именем
     * @param value признак блокировки/разблокировки: true - блокируем, false - разблокируем
     */
    @Override
    public void trySetLock(MtdCache mtdCache, boolean value) throws InterruptedException, InformException {
        // Does nothing when the state already matches. Unlocking does not throw: the node stays
        // blocked whenever another user holds the same name, so a duplicate name can never end up
        // unblocked here.
        if (blocked == value) {
            return;
        }
        if (value) {
            blocked = true;
        } else {
            double userId = mtdCache.getUserIdByName(getName());
            blocked = userId != 0 && userId != getId();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Данные пользователя
    //-----------------------------------------------------------------------------------------------------------------

    private final byte[] securityHash = Security.newMD5Hash(); // MD5 хэш пароля
    /**
     * The MD5 arrays are final and preallocated, and loaders and modify tags copy into them in
     * place.
     */
    private final byte[] securitySalt = Security.newMD5Salt(); // Соль MD5 хэша
    /**
     * The SHA-256 pair stays null until a modify tag or a stored tag supplies it, and isSha256
     * depends on both being non-null.
     */
    private byte[] sha256Hash = null;                          // SHA256 хэш пароля
    private byte[] sha256Salt = null;                          // Соль SHA256 хэша
    protected UserRole role = UserRole.DEFAULT;                // Уровень доступа пользователя
    protected byte[] userProps = null;                         // Специфические свойства пользователя
    private boolean singleLogin = false;                       // Режим одиночного входа для пользователя
    private boolean serviceUser = false;                       // Признак сервисного пользователя

    /**
     * Raw stored value; read it through getPossibleLoginCount so the FSTEC admin cap applies. 0
     * means no count is set.
     */
    private int possibleLoginCount = 0;

    private boolean changePasswordOnLogin = false; // Заставлять менять пароль при следующем входе
    /**
     * Kept as a day value from DateTime, but it is stored and replicated as an int, so any
     * fractional part is dropped.
     */
    private double passwordChangeDate = 0;         // Время последней смены пароля

    /**
     * The highest login count allowed for an admin in a FSTEC build; it is also the value returned
     * when the stored count is outside 1..2.
     */
    public static final int POSSIBLE_ADMIN_LOGIN_COUNT_MAX_FSTEC = 2;

    //-----------------------------------------------------------------------------------------------------------------
    // Конец данных пользователя
    //-----------------------------------------------------------------------------------------------------------------

    protected Props propsCache;

    /**
     * Writes the props blob only when it is non-empty, plus the effective login count and the
     * service flag. afterLoadTag reads these back under the same numbers.
     */
    @Override
    protected void storeContent(TaggedWriter out) throws IOException {
        super.storeContent(out);
        if (userProps != null && userProps.length != 0) {
            out.putRaw(7, userProps);
        }
        out.putInt32(35, getPossibleLoginCount());
        out.putBool(38, serviceUser);
    }

    /**
     * Установить дату изменения пароля, если она не задана, и вызвать метод базового класса
     * @param args установить свойства узла
     */
    @Override
    public void setNodeChangingProps(ModifyNodeArg args) throws InformException {
        // The int cast means any value whose integer part is 0 counts as unset. The fallback uses
        // the attribute modification time, converted from Unix time and floored to a whole day
        // value.
        if ((int)passwordChangeDate == 0) {
            // По умолчанию пароль не менялся, устанавливаем основную дату
            passwordChangeDate = Math.floor(DateTime.fromUnixTime(getModificationAttributeTime()));
        }
        super.setNodeChangingProps(args);
    }

    /**
     * Builds the client view of the user. Each interface permission is written as an inherited
     * flag, followed by the explicit value only when it is not inherited. Some tags depend on the
     * tables: when the roles table is enabled, flag 113 replaces the explicit group list. The
     * startup block is written only when field 14 is absent and startup is not inherited.
     */
    protected void getClientTagsContent(UsersTable usersTable, RolesTable rolesTable, TaggedWriter out, boolean skipSomeTags) throws IOException {
        out.putInt32(38, role.toInt());
	    // With skipSomeTags set, the user name is left out of the output.
	    if (!skipSomeTags) {
            out.putAnsi(33, getName());
        }
        if (isSha256()) {
            out.putRaw(115, sha256Hash, sha256Hash.length);
            out.putRaw(116, sha256Salt, sha256Salt.length);
        } else {
            out.putRaw(30, securityHash, securityHash.length);
            out.putRaw(31, securitySalt, securitySalt.length);
        }
		// The Active Directory flag is written only when there is no users table or it lacks field
		// 13.
		if (usersTable == null || usersTable.field(13) == null)
			out.putBool(82, activeDirectory());
		if (rolesTable == null || !rolesTable.enabled())
			out.putRaw(34, LittleEndian.doubleArrayToBinary(explicitGroups()));
		else
			out.putBool(113, true);
		if ((usersTable == null || usersTable.field(14) == null) && inheritedStartup())
			out.putBool(35, inheritedStartup());
        out.putRaw(42, userProps);
        out.putRaw(37, constants());
        out.putBool(89, userInterface().inheritedSavePerRecord);
        if (!userInterface().inheritedSavePerRecord) {
            out.putBool(88, userInterface().savePerRecord);
        }
        out.putBool(91, userInterface().inheritedCanSetupUser);
        if (!userInterface().inheritedCanSetupUser) {
            out.putBool(90, userInterface().canSetupUser);
        }
        // Node creation rights are sent as an empty tag 92 for "any type", or otherwise as the
        // list of allowed type codes under tag 93.
        out.putBool(94, userInterface().inheritedCanCreateNodes);
        if (!userInterface().inheritedCanCreateNodes) {
            if (userInterface().canCreateAnyNodes) {
                out.putEmpty(92);
            } else {
                out.putIntArray(93, userInterface().canCreateNodeTypes);
            }
        }
        out.putBool(96, userInterface().inheritedSimplePopup);
        if (!userInterface().inheritedSimplePopup) {
            out.putBool(95, userInterface().simplePopup);
        }
        out.putBool(98, userInterface().inheritedCanWritePublicFilters);
        if (!userInterface().inheritedCanWritePublicFilters) {
            out.putBool(97, userInterface().canWritePublicFilters);
        }
        out.putBool(107, userInterface().inheritedCanWritePex);
        if (!userInterface().inheritedCanWritePex) {
            out.putBool(106, userInterface().canWritePex);
        }
        out.putBool(109, userInterface().inheritedCanUploadPex);
        if (!userInterface().inheritedCanUploadPex) {
            out.putBool(108, userInterface().canUploadPex);
        }
        out.putBool(103, userInterface().inheritedCanViewDataHistory);
        if (!userInterface().inheritedCanViewDataHistory) {
            out.putBool(102, userInterface().canViewDataHistory);
        }
        out.putBool(105, userInterface().inheritedCanViewMetadataHistory);
        if (!userInterface().inheritedCanViewMetadataHistory) {
            out.putBool(104, userInterface().canViewMetadataHistory);
        }
        out.putBool(112, userInterface().inheritedEditNode);
        if (!userInterface().inheritedEditNode) {
            out.putBool(111, userInterface().editNode);
        }
        out.putRaw(45, saveDbLogins());
        out.putBool(80, singleLogin);
        out.putInt32(110, getPossibleLoginCount());
        out.putBool(81, changePasswordOnLogin);
        out.putBool(51, inheritedServerIPs());
        if (!inheritedServerIPs()) {
            out.putRaw(50, saveServerIPs());
        }
		out.putBool(52, blocked);
		// Builds a nested tagged record where empty tags 1, 2, 4 and 12 each mark which node id
		// comes next under tag 151, and tag 3 carries the start action. Only the used part of the
		// buffer is copied out, by passing data.size().
		if (usersTable == null || usersTable.field(14) == null) {
            if (!inheritedStartup()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter out2 = new TaggedWriter(data);
                out2.putEmpty(1);
                out2.putDouble(151, startupRootNodeId());
                out2.putEmpty(2);
                out2.putDouble(151, startupStartNodeId());
                out2.putInt32(3, startupStartNodeAction());
                out2.putEmpty(4);
                out2.putDouble(151, startupScriptId());
                out2.putEmpty(12);
                out2.putDouble(151, webStartNodeId());
                out2.flush();
                out.putRaw(83, data.internalBuffer(), data.size());
            }
        }
        out.flush();
    }

    @Override
    public void storeSpecificAttributes(final TaggedWriter out, final boolean fullStore) throws InformException, IOException {
        // Exactly one credential pair is stored: the SHA-256 pair if present, otherwise the MD5
        // pair, so a user with SHA-256 credentials has no MD5 tags saved. loadTag reads these tags
        // back.
        super.storeSpecificAttributes(out, fullStore);
        // SHA256
        if (isSha256()) {
            out.putRaw(121, sha256Hash);
            out.putRaw(122, sha256Salt);
        } else {
            out.putRaw(101, securityHash);
            out.putRaw(102, securitySalt);
        }

        out.putInt32(108, role.toInt());
        out.putBool(116, singleLogin);
        out.putBool(117, changePasswordOnLogin);
        out.putInt32(120, (int)passwordChangeDate);
    }

    /**
     * Translates stored tag numbers into client modify tags, so replicated changes pass through
     * loadModifyTag with its checks. For example, 121 maps to 115 and 108 to 38, which includes
     * the admin-only role check. A name (tag 3) is applied only when bit 1 of mask is set. The
     * password date is applied directly and marks the attributes modified.
     */
    @Override
    public void loadReplicationTag(final int tag, final ModifyNodeArg arg, final int mask) throws IOException, InformException, SQLException {
        assert status != null;
        final TaggedReader in = arg.in;
        switch (tag) {
            case 3:
                if ((mask & 1) != 0) {
                    loadModifyTag(33, arg);
                }
                break;

            case 101:
                loadModifyTag(30, arg);
                break;

            case 102:
                loadModifyTag(31, arg);
                break;

            case 108:
                loadModifyTag(38, arg);
                break;

            case 116:
                loadModifyTag(80, arg);
                break;

            case 117:
                loadModifyTag(81, arg);
                break;

            case 120:
                passwordChangeDate = in.getInt();
                setAttrModified();
                break;

            case 121:
                loadModifyTag(115, arg);
                break;

            case 122:
                loadModifyTag(116, arg);
                break;

            default:
                super.loadReplicationTag(tag, arg, mask);
        }
    }

    /**
     * Applies only the credential tags and the lock tag, and ignores everything else in the
     * stream. The blocked state is captured first. If the request carried no tag 52 and the user
     * was not blocked before, setLock(false) is called after the loop to return the user to the
     * unblocked state.
     */
    public void changeAuthentication(final ModifyNodeArg arg) throws IOException, InformException, SQLException {
        boolean locked = isBlocked();
        boolean restoreLock = true;
        final TaggedReader in = arg.in;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 30:
                case 31:
                case 115:
                case 116:
                    loadModifyTag(in.getCurrentTag(), arg);
                    break;
                case 52:
                    restoreLock = false;
                    loadModifyTag(in.getCurrentTag(), arg);
                    break;
            }
        }
        if (restoreLock && !locked) {
            setLock(false); // Восстанавливаем прежнее состояние блокировки
        }
    }

    @Override
    public void loadModifyTag(final int tag, final ModifyNodeArg arg) throws IOException, InformException, SQLException {
        // The case order matters within one request: tags 33, 30, 31, 115 and 116 clear
        // changePasswordOnLogin. A later tag 81 can set it again, but an 81 that comes before a
        // password tag is overridden by that password tag. Every handled tag, including those
        // passed to the base class, ends with setContentModified.
        assert status != null;
        final TaggedReader in = arg.in;
        switch (tag) {
            case 4:
                throw new InformException("Имя узла типа ПОЛЬЗОВАТЕЛЬ возможно изменить только через настройку пользователя");
            case 33:
                // Renaming goes through setUserName, which rejects a name held by another user
                // unless this node is blocked.
                String name = in.getString();
                setUserName(name, arg);
                changePasswordOnLogin = false;
                break;
            case 30:
                in.getRaw(securityHash, securityHash.length);
                changePasswordOnLogin = false;
                passwordChangeDate = DateTime.currentDate();
                break;
            case 31:
                in.getRaw(securitySalt, securitySalt.length);
                changePasswordOnLogin = false;
                break;
            case 38:
                // The role check applies only when the role actually changes, so resending the
                // same role works for non-admins. A change also marks a significant attribute
                // modification.
                final int roleId = in.getInt();
                UserRole newRole = UserRole.get(roleId);
                // Менять уровень доступа может только пользователь с уровнем доступа «Администратор».
                if (role != newRole
                  && arg.security.role() != UserRole.ADMIN) {
                    throw new InformException("Уровень доступа пользователя может изменять только пользователь с уровнем доступа АДМИНИСТРАТОР");
                }
                role = newRole;
                setSignificantAttrModified(false);
                break;

            case 42:
                userProps = in.getRaw();
                propsCache = null;
                break;

            case 80:
                // The login count takes precedence over the flag. If no count is set, turning the
                // flag on sets the count to 1. If a count is set, the flag is recomputed from it:
                // with a count of 3 a request for single login leaves singleLogin false, and with
                // a count of 1 it is always true.
                singleLogin = in.getBoolean();
                int maxSameTimeLogins = getPossibleLoginCount();
                if (0 == maxSameTimeLogins) {
                    /*
                    Если количество входов не задано, режим одиночного входа задаёт его равным 1.
                    Иначе признак одиночного входа определяется количеством входов.
                    */
                    if (singleLogin) {
                        setPossibleLoginCount(1);
                    }
                } else {
                    singleLogin = 1 == maxSameTimeLogins;
                }
                break;

            case 110:
                setPossibleLoginCount(in.getInt());
                singleLogin = getPossibleLoginCount() == 1;
                break;

            // Unlike tag 42, which replaces the whole blob, this merges the given tags into the
            // existing props.
            case 87:
                byte[] data = in.getRaw();
                modifyUserProps(data);
                break;

            case 114:
                serviceUser = in.getBoolean();
                break;

            case 81:
                changePasswordOnLogin = in.getBoolean();
                break;

            case 115:
                // The SHA-256 array is allocated on first use and then filled in place. Like the
                // MD5 hash, setting it updates the password change date.
                byte[] oldSha256Hash = sha256Hash;
                if (sha256Hash == null) {
                    sha256Hash = Security.newSha256Hash();
                }
                in.getRaw(sha256Hash, sha256Hash.length);
                changePasswordOnLogin = false;
                passwordChangeDate = DateTime.currentDate();
                break;

            case 116:
                if (sha256Salt == null) {
                    sha256Salt = Security.newSha256Salt();
                }
                in.getRaw(sha256Salt, sha256Salt.length);
                changePasswordOnLogin = false;
                break;

            default:
                super.loadModifyTag(tag, arg);
        }
        setContentModified();
    }

    /**
     * One entry from a props merge request; transfered records whether the entry has already
     * replaced a tag in the existing blob. Null or empty data is normalized to the shared empty
     * array.
     */
    private static class ModifyTag {
        final int tag;
        final byte[] data;
        boolean transfered = false;

        private ModifyTag(int tag, byte[] data) {
            this.tag = tag;
            this.data = data == null || data.length == 0 ? Empty.byteArray : data;
        }
    }

    /**
     * Example: if userProps holds tags 1 and 7 and the request holds 7 and 4, the result is tag 1
     * copied unchanged, tag 7 with the new data and tag 4 appended, keeping the original order.
     * When the request repeats a tag, the first entry replaces existing occurrences and later
     * duplicates are appended.
     */
    private void modifyUserProps(byte[] modifyProps) throws IOException, TaggedReaderException {
        assert status != null;
        // Сначала считываем изменяемые теги. Затем переписываем свойства, заменяя совпавшие теги.
        // Теги, которые не обработались, дописываются в конце.
        ArrayList<ModifyTag> modifyTags = new ArrayList<>();
        TaggedReader in = new TaggedReader(modifyProps);
        while (in.next()) {
            ModifyTag tag = new ModifyTag(in.getCurrentTag(), in.getRaw());
            modifyTags.add(tag);
        }
        // Прочитали теги, которые хотим изменить или вставить, теперь нужно прочитать свойства.
        ByteArrayOutputStream newProps = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(newProps);
        in = new TaggedReader(userProps);
        while (in.next()) {
            int tag = in.getCurrentTag();
            ModifyTag modifyTag = null;
            for (ModifyTag t : modifyTags) {
                if (t.tag == tag) {
                    modifyTag = t;
                    break;
                }
            }
            if (modifyTag == null) {
                in.transferTag(out);
            } else {
                out.putRaw(modifyTag.tag, modifyTag.data);
                modifyTag.transfered = true;
            }
        }
        for (ModifyTag modifyTag : modifyTags) {
            if (modifyTag.transfered) {
                continue;
            }
            out.putRaw(modifyTag.tag, modifyTag.data);
        }
        out.flush();
        userProps = newProps.toByteArray();
        setContentModified();
    }

    /**
     * An unchanged name returns before any lookup. A blocked user may take a name another user
     * already has, because only unblocked users are checked for uniqueness.
     */
    private void setUserName(String newName, final ModifyNodeArg arg) throws InformException {
        String name = getName();
        if (name.equals(newName)) {
            return;
        }
        if (!blocked) {
            double userId = MtdEngine.getUserIdByName(newName);
            if (userId != 0 && userId != getId()) {
                throw new InformException("Пользователь с именем \"" + newName + "\" уже существует.");
            }
        }
        changeName(newName, arg);
    }

    @Override
    protected void setLock(boolean newBlocked) throws InformException {
        if (newBlocked == blocked) {
            return;
        }
        if (!newBlocked) {
            double userId = MtdEngine.getUserIdByName(getName());
            if (userId != 0 && userId != getId()) {
                throw new InformException("Разблокировать пользователя невозможно, имя \"" + getName() + "\" уже существует.");
            }
            if (isDeleted()) {
                throw new InformException("Разблокировать пользователя невозможно, пользователь \"" + getName() + "\" удален.");
            }
        }
        super.setLock(newBlocked);
    }

    @Override
    protected void checkCanSetLock(boolean newBlocked, final double userId) throws InformException {
        if (newBlocked && getId() == userId) {
            throw new InformException("Попытка заблокировать самого себя");
        }
    }

    /**
     * Применить изменения и зарегистрировать событие изменения аутентификации в журнале аудита
     */
    @Override
    public void applyUpdates(SSContext context, ModifyNodeArg arg) throws SQLException, IOException {
        super.applyUpdates(context, arg);
        AuditJournal.registerAuthChangeEvent(context, arg.userId, arg.sessionId, getId());
    }

    /**
     * Holds the server user, created once when this helper class is first initialized.
     */
    public static class SystemUsersHelper {
        public static UserNode SERVER_USER = createServerUser();

        /**
         * The server user has the server node's id, no parent and the ADMIN role. No salt or hash
         * is computed, so the MD5 arrays keep their freshly allocated contents. status is cleared
         * after afterCreateSystem, as for the other system users.
         */
        private static UserNode createServerUser() {
            NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
            record.setId(CoreConsts.SERVER_NODE_ID);
            record.setType(NodeType.USER);
            record.setName("Сервер");
            long time = System.currentTimeMillis();
            record.setCreationTime(time);
            record.setModificationContentTime(time);
            record.setModificationAttributeTime(time);
            UserNode user = new UserNode(record);
            user.role = UserRole.ADMIN;
            user.afterCreateSystem();
            user.status = null;
            return user;
        }
    }
}
