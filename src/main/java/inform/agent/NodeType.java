/*
 * Integer codes for node types, declared as interface fields and so implicitly public static
 * final. The values are distinct but not contiguous: 5, 9, 13 and 17, among others, have no
 * constant. REPORT (15) is declared after CONFIG (16), so declaration order does not follow value
 * order.
 */
package inform.agent;

public interface NodeType
{
    public final int FOLDER = 0;
    public final int TRASH = 1;
    public final int SYMLINK = 2;
    public final int USER = 3;
    public final int USER_GROUP = 4;
    public final int SERVER = 6;
    public final int CONST = 7;
    public final int AUDIT = 8;
    public final int DATABASE = 10;
    public final int FORM = 11;
    public final int TABLE = 12;
    public final int SCRIPT = 14;
    public final int CONFIG = 16;
    public final int REPORT = 15;
    public final int PICTURE = 18;
    public final int FIND = 19;
    public final int REPLICA = 22;
    public final int IMPORT = 23;
    public final int FILES = 25;

    public final int SCHEME_LIBRARY = 27;
    public final int SCHEME_DATABIND = 29;
    public final int DOCUMENT = 42;
    public final int SQL_SCRIPT = 43;
    public final int WEB_FORM = 45;

    public final int SERVER_TASK = 47;
    public final int SERVERSIDE_TABLE = 48;
    public final int QUERY = 49;
    public final int JOB = 51;

    public final int SCHEME_KEEP_SETTINGS = 52;
    public final int CHANNEL_OF_REPLICA = 53;
    public final int WEB_REPORT = 54;

    public final int WEB_QUERY = 56;
    public final int ROLE = 57;
    public final int COLLECTION_ICONS = 58;
    public final int SOAP_QUERY = 60;
}
