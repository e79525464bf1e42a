/*
 * Holds the connection settings of one datasource in public fields; the constructor hands the new
 * object and the datasource name to Core.loadDBConf.
 */
package inform.agent;

import inform.adt.InformException;

public class DBConf
{
    public static class DBConfException extends InformException
    {
        public DBConfException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    public boolean isValid;
    /**
     * Starts at -1, and isValid starts at false, so an object whose fields are never assigned
     * reads as an unknown type and not valid.
     */
    public int dbType = -1;
    public String name;
    public String type;
    public String server;
    public String login;
    public String password;
    public String scheme;
    public String auditScheme;
    public String detailAuditScheme;
    public String oracleInstance;
    public boolean auditEnabled;
    public String jdbcDriver;
    public String jdbcUrl;
    public String firebirdDatapath;
    public String metabaseScheme;
    public String metabaseLogScheme;

    /**
     * Any exception thrown by Core.loadDBConf propagates out of the constructor, and no DBConf is
     * returned.
     */
    public DBConf(String datasource)
    {
        Core.loadDBConf(datasource, this);
    }
}
