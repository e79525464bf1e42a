/*
 * Shared constants of the agent: sentinel ids, fixed node ids, node subtype codes, NSK flag bits,
 * authorization type codes and fixed message strings. Its one method maps an authorization type
 * code to a scheme name.
 */
package inform.agent;

public class CoreConsts
{
    /**
     * PARAMETERS_DATASOURCE_ID and PRIMARY_KEY_FIELD_ID share the value -1, so an id alone does
     * not tell them apart; the meaning comes from where it is used.
     */
    public static final int PARAMETERS_DATASOURCE_ID = -1;
    public static final int PRIMARY_KEY_FIELD_ID = -1;
    public static final String PRIMARY_KEY_FIELD_NAME = "ID";

    public static final int AUTODETECT_SESSION_ID = -1;

    public static final String tempMountPoint = "temp";

    /**
     * The fixed node ids are declared as double rather than int, and 5, 7 and 8 are not assigned
     * here.
     */
    public static final double ROOT_NODE_ID = 0;
    public static final double TRASH_NODE_ID = 1;
    public static final double SERVER_NODE_ID = 2;
    public static final double CONSTANTS_NODE_ID = 3;
    public static final double AUDIT_NODE_ID = 4;
    public static final double ADMIN_NODE_ID = 6;
    public static final double LOSTFOUND_NODE_ID = 9;
    public static final double METABASE_NODE_ID = 10;
    public static final double SAFEMODE_USER_NODE_ID = 11;
    public static final double THEME_SETTINGS_NODE = 12;
    public static final double BUILT_IN_SERVICE_USER_ID = 13;

    public static final int NODE_SUBTYPE_STD = 0;
    public static final int NODE_SUBTYPE_OTHER = 1;
    public static final int NODE_SUBTYPE_VIRTUAL = 2;
    public static final int NODE_SUBTYPE_EXTERNAL = 3;
    public static final int NODE_SUBTYPE_PERIODIC = 4;

    public static final String AGENT_READONLY_ERROR = "Агент запущен в режиме только для чтения!";
    public static final long anyContentStamp = 0;

    /**
     * The NSK values are distinct bits (0x1 and 0x2), with NSK_DEFAULT as the empty set of bits.
     */
    public static final int NSK_DEFAULT = 0x0;
    public static final int NSK_FIRST = 0x1;
    public static final int NSK_LAST = 0x2;

    public static final int AUTHORIZATION_TYPE_NTLM = 0;
    public static final int AUTHORIZATION_TYPE_NEGOTIATE = 1;
    public static final int AUTHORIZATION_TYPE_GSS = 2;
    public static final int AUTHORIZATION_TYPE_JWT = 3;
    public static final int AUTHORIZATION_TYPE_PERSISTENT_SESSION_DIGEST = 4;

    public static final String UNSUPPORTED_GEOMETRY_FIELDS = "Тип поля \"Геометрия\" не поддерживается сервером (начиная с версии 5.2.2001)";

    public static final String INVALID_NAME = "???";

    /**
     * NTLM and every unlisted code fall to the default and yield "ntlm". That includes
     * AUTHORIZATION_TYPE_PERSISTENT_SESSION_DIGEST (4) and out-of-range values such as 99.
     */
    public static String authorizationTypeToString(int authorizationType)
    {
        switch (authorizationType)
        {
            case AUTHORIZATION_TYPE_NEGOTIATE:
                return "negotiate";

            case AUTHORIZATION_TYPE_GSS:
                return "kerberos";

            case AUTHORIZATION_TYPE_JWT:
                return "jwt";

            default:
                return "ntlm";
        }
    }
}
