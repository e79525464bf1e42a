/*
 * Plain mutable holder of connection settings: database id, type, server, credentials, optional
 * JDBC driver and URL.
 */
package inform.agent.db.connect;

/**
 * Параметры подключения к базе данных.
 *
 */
public class DatabaseInfo {
	public double databaseId;
	public DatabaseType databaseType;
	public String server;
	public String userName;
	public String password;
	public String jdbcDriver = null;
	public String jdbcUrl = null;

}
