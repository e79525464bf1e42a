/*
 * Turns the server node's content, a tagged stream, into a Descriptor of server-wide settings and
 * keeps the parsed result for reuse. The Descriptor constructor walks the stream once and assigns
 * each recognised tag to its field. Nested settings blobs stay raw, and only their on/off flag is
 * pulled out with isEnabled. ServerNode.descriptor() caches one Descriptor together with the
 * content array it came from, and parses again only when getContent returns a different array.
 * setContent stores the new content first and then passes the freshly read descriptor to
 * HttpServer.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.ValidateLicense;
import inform.agent.web.HttpServer;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The server node (id 2): its content holds the server-wide settings, read through descriptor().
 */
public class ServerNode extends SystemNode {

    /**
     * Server settings parsed from the node content. Absent settings keep their defaults: no
     * licence, no realm, no limits and every option off.
     */
    public static class Descriptor {

        /**
         * These numbers are matched against the tags found in stored content, so changing a value
         * makes existing server content load into a different field or be ignored.
         */
        private static final int TAG_SERVER_LICENCE = 1;
        private static final int TAG_SERVER_USE_TIME_ZONE = 2;
        private static final int TAG_SERVER_TIME_ZONE_OFFSET = 3;     // seconds east of UTC
        private static final int TAG_SERVER_USERS_TABLE = 4;
        private static final int TAG_SERVER_ROLES_TABLE = 5;
        private static final int TAG_SERVER_CHANNEL_TABLE = 6;
        private static final int TAG_SERVER_RECEIVING_TABLE = 7;
        private static final int TAG_SERVER_LDAP = 8;
        private static final int TAG_SERVER_FAILED_LOGIN_COUNT = 9;
        private static final int TAG_SERVER_FAILED_LOGIN_DELAY = 10;  // seconds
        private static final int TAG_SERVER_REQUIRED_CHANGE_EMPTY_PASSWORD = 11;
        private static final int TAG_SERVER_PASSWORD_MIN_LENGTH = 12;
        private static final int TAG_SERVER_PASSWORD_ADMIN_LENGTH = 13;
        private static final int TAG_SERVER_PASSWORD_SERVICE_LENGTH = 14;
        // 15 and 23 hold the data filter storage and the pivot settings (AuditJournal)
        private static final int TAG_SERVER_PASSWORD_COMPLEX = 30;
        private static final int TAG_SERVER_PASSWORD_DIFFERENT = 16;
        private static final int TAG_SERVER_PASSWORD_PERIOD = 17;     // days
        private static final int TAG_SERVER_ADMIN_PASSWORD_PERIOD = 18;
        private static final int TAG_SERVER_ALL_USER_SINGLE_LOGIN = 19;
        private static final int TAG_SERVER_REQUIRED_ROOT_NODE = 20;
        private static final int TAG_SERVER_WEB_USER = 21;
        private static final int TAG_SERVER_WEB_SESSION_TIMEOUT = 22; // seconds, 0 - default
        private static final int TAG_SERVER_WEB_ALLOW_EMPTY_PASSWORDS = 31;
        private static final int TAG_SERVER_REALM = 24;
        private static final int TAG_SERVER_NTLM = 25;
        private static final int TAG_SERVER_USER_STARTUP_SCRIPT = 26;
        private static final int TAG_SERVER_SOAP_USER = 27;
        private static final int TAG_SERVER_WEB_DEFAULT_NODE = 28;
        private static final int TAG_SERVER_ADMIN_NOTIFY_MODULE = 29;

        /** Ключ лицензии базы данных, null - не задан */
        public String licence = null;
        public boolean useTimeZone = false;
        public int timeZoneOffsetSec = 0;
        /** Настройки таблиц (потоки тегов), null - не заданы */
        public byte[] usersTable = null;
        public byte[] rolesTable = null;
        public byte[] channelTable = null;
        public byte[] receivingTable = null;
        public byte[] ldap = null;
        /** Включены ли таблица пользователей (тег 4 её настроек) и интеграция с LDAP (тег 1) */
        public boolean useUsersTable = false;
        public boolean useLDAP = false;
        public int failedLoginCount = 0;
        /**
         * Held in milliseconds, although tag 10 stores seconds; the constructor converts it.
         */
        public long delayAfterFailedLoginTimeout = 0;
        public boolean requiredChangeEmptyPassword = false;
        public int passwordMinLength = 0;
        public int passwordAdminLength = 0;
        public int passwordServiceLength = 0;
        public boolean passwordComplex = false;
        public boolean passwordDifferent = false;
        public int passwordPeriod = 0;
        public int adminPasswordPeriod = 0;
        public boolean allUserSingleLogin = false;
        public boolean requiredRootNode = false;
        /**
         * Node ids read with getNodeID; 0 means the tag was absent.
         */
        public double webUser = 0;
        public int webSessionTimeout = 0;
        public boolean webAllowEmptyPasswords = false;
        /** Область HTTP Digest, null - Digest не используется */
        public String realm = null;
        public boolean ntlm = false;
        /** Стартовый сценарий пользователей, у которых не задан свой */
        public double userStartupScript = 0;
        /** Пользователь анонимных SOAP-запросов */
        public double soapUser = 0;
        /** Узел, открываемый в web по умолчанию */
        public double webDefaultNode = 0;
        /** Серверный модуль уведомлений администратора */
        public double adminNotifyModule = 0;

        /**
         * -1 marks the licence limit as not yet computed; maxConnectionCount() fills it on first
         * use.
         */
        private int maxConnectionCount = -1;

        public Descriptor(TaggedReader in) throws IOException {
            // Tags without a case, such as 15 and 23, leave the switch without being read here. A
            // tag that occurs twice ends with its last value.
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case TAG_SERVER_LICENCE:
                        licence = in.getString();
                        break;
                    case TAG_SERVER_USE_TIME_ZONE:
                        useTimeZone = in.getBoolean();
                        break;
                    case TAG_SERVER_TIME_ZONE_OFFSET:
                        timeZoneOffsetSec = in.getInt();
                        break;
                    case TAG_SERVER_USERS_TABLE:
                        // The raw blob is kept for later readers. useUsersTable is the boolean
                        // under tag 4 inside it, and it is false if that tag is missing.
                        usersTable = in.getRaw();
                        useUsersTable = isEnabled(usersTable, 4);
                        break;
                    case TAG_SERVER_ROLES_TABLE:
                        rolesTable = in.getRaw();
                        break;
                    case TAG_SERVER_CHANNEL_TABLE:
                        channelTable = in.getRaw();
                        break;
                    case TAG_SERVER_RECEIVING_TABLE:
                        receivingTable = in.getRaw();
                        break;
                    case TAG_SERVER_LDAP:
                        ldap = in.getRaw();
                        // LDAP integration counts as on only if tag 1 inside the nested LDAP
                        // settings is true.
                        useLDAP = isEnabled(ldap, 1);
                        break;
                    case TAG_SERVER_FAILED_LOGIN_COUNT:
                        failedLoginCount = in.getInt();
                        break;
                    case TAG_SERVER_FAILED_LOGIN_DELAY:
                        // Multiplying by the long 1000L makes the product long, so large second
                        // counts do not overflow int: 3,000,000 s gives 3,000,000,000 ms, which is
                        // beyond the int range.
                        delayAfterFailedLoginTimeout = in.getInt() * 1000L;
                        break;
                    case TAG_SERVER_REQUIRED_CHANGE_EMPTY_PASSWORD:
                        requiredChangeEmptyPassword = in.getBoolean();
                        break;
                    case TAG_SERVER_PASSWORD_MIN_LENGTH:
                        passwordMinLength = in.getInt();
                        break;
                    case TAG_SERVER_PASSWORD_ADMIN_LENGTH:
                        passwordAdminLength = in.getInt();
                        break;
                    case TAG_SERVER_PASSWORD_SERVICE_LENGTH:
                        passwordServiceLength = in.getInt();
                        break;
                    case TAG_SERVER_PASSWORD_COMPLEX:
                        passwordComplex = in.getBoolean();
                        break;
                    case TAG_SERVER_PASSWORD_DIFFERENT:
                        passwordDifferent = in.getBoolean();
                        break;
                    case TAG_SERVER_PASSWORD_PERIOD:
                        passwordPeriod = in.getInt();
                        break;
                    case TAG_SERVER_ADMIN_PASSWORD_PERIOD:
                        adminPasswordPeriod = in.getInt();
                        break;
                    case TAG_SERVER_ALL_USER_SINGLE_LOGIN:
                        allUserSingleLogin = in.getBoolean();
                        break;
                    case TAG_SERVER_REQUIRED_ROOT_NODE:
                        requiredRootNode = in.getBoolean();
                        break;
                    case TAG_SERVER_WEB_USER:
                        webUser = in.getNodeID();
                        break;
                    case TAG_SERVER_WEB_SESSION_TIMEOUT:
                        webSessionTimeout = in.getInt();
                        break;
                    case TAG_SERVER_WEB_ALLOW_EMPTY_PASSWORDS:
                        webAllowEmptyPasswords = in.getBoolean();
                        break;
                    case TAG_SERVER_REALM:
                        realm = in.getString();
                        break;
                    case TAG_SERVER_NTLM:
                        ntlm = in.getBoolean();
                        break;
                    case TAG_SERVER_USER_STARTUP_SCRIPT:
                        userStartupScript = in.getNodeID();
                        break;
                    case TAG_SERVER_SOAP_USER:
                        soapUser = in.getNodeID();
                        break;
                    case TAG_SERVER_WEB_DEFAULT_NODE:
                        webDefaultNode = in.getNodeID();
                        break;
                    case TAG_SERVER_ADMIN_NOTIFY_MODULE:
                        adminNotifyModule = in.getNodeID();
                        break;
                }
            }
        }

        /**
         * Client limit of the database licence kept in the server node: 0 (no limit) without a
         * licence, otherwise what the licence allows, 2 for one that does not verify.
         */
        public int maxConnectionCount() {
            // Computed once per Descriptor. Because descriptor() builds a new Descriptor when the
            // content changes, a changed licence gets a fresh check.
            if (maxConnectionCount < 0)
                maxConnectionCount = licence == null ? 0 : ValidateLicense.validate(4, licence);
            return maxConnectionCount;
        }

        /**
         * Scans a nested tagged stream and returns the boolean at the first occurrence of the tag.
         * It returns false when the tag never appears, including for an empty stream.
         */
        private static boolean isEnabled(byte[] settings, int tag) throws IOException {
            TaggedReader in = new TaggedReader(settings);
            while (in.next())
                if (in.getCurrentTag() == tag)
                    return in.getBoolean();
            return false;
        }
    }

    /**
     * The exact array the cached descriptor was parsed from. It is compared by reference, not by
     * contents.
     */
    private byte[] descriptorContent;
    private Descriptor descriptor;

    public ServerNode(NodeRecord record) {
        super(record);
    }

    /**
     * Parsed anew whenever the content differs from the one the cached descriptor was read from.
     */
    public synchronized Descriptor descriptor() throws InformException {
        byte[] content = getContent();
        // Substituting the shared empty array keeps the reference check stable when the node has
        // no content, so a null content is parsed once, into all-default settings, and not on
        // every call.
        if (content == null)
            content = Empty.byteArray;
        // Any new content array forces a parse, even one with identical bytes; the same array
        // returns the cached descriptor.
        if (descriptor == null || content != descriptorContent) {
            try {
                // If parsing throws, neither field is updated, so the previous descriptor stays
                // cached and the next call tries again.
                descriptor = new Descriptor(new TaggedReader(content));
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
            // Recorded only after a successful parse, so descriptor and descriptorContent always
            // belong together; the synchronized method keeps them paired across threads.
            descriptorContent = content;
        }
        return descriptor;
    }

    /**
     * New settings reach the web server's session timeout at once.
     */
    @Override
    public void setContent(byte[] buffer, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        // The base store runs first, so descriptor() reads the content as it stands after the
        // store. If the store throws, HttpServer is not notified.
        super.setContent(buffer, dslContent, arg);
        HttpServer.serverNodeUpdated(descriptor());
    }
}
