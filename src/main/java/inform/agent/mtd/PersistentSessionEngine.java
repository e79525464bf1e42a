/*
 * Inserts, refreshes, reads and deletes persistent login sessions in the metabase sessions table.
 * Each public entry point opens a Connector.Metabase, hands its connection to a matching do
 * method, logs failures and closes the connector in finally. The insert, update and delete methods
 * prepare one statement and commit on success. On SQLException from execution they roll back and
 * return false. Session and user ids are bound as doubles, and user-agent strings are cut to 512
 * characters before storing.
 */
package inform.agent.mtd;

import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.net.ClientLoginInfo;

import java.sql.SQLException;

public class PersistentSessionEngine {

	private final static String COMMA = ", ";
	public final static int      SESSION_MAX_LIFETIME_SECONDS = 34560000; 

	/**
	 * Stores loginInfo's persistentSessionId, userId and persistentSessionH1 as a new row. Any
	 * Throwable, including one from opening the connection, is logged. When the result is not true
	 * a second, shorter error is logged too, so a caught exception yields two log lines.
	 */
	public static void initPersistentSession(ClientLoginInfo loginInfo, String userAgent) {
		Connector.Metabase connector = new Connector.Metabase();
		boolean ok = false;
		try {
			ok = doInitPersistentSession(connector.connection(), loginInfo, userAgent);
		} catch (Throwable e) {
			Core.logger.error("Couldn't initiate persistent session for {} ({}): {}", loginInfo.userName, userAgent, e.toString());
		} finally {
			try {
				connector.close();
			} catch (SQLException e) {
				Core.logger.error("Couldn't close connector while init persistent session for {} ({})",  loginInfo.userName, userAgent);
			}
		}
		if (!ok)
			Core.logger.error("Couldn't initiate persistent session for {} ({})",  loginInfo.userName, userAgent);
	}
	
	/**
	 * Requires a nonzero persistentSessionId, checked only when assertions are on. Returns the
	 * session user's node, or null when no row matches or any error occurs.
	 */
	public static UserNode syncLoginInfoAndGetUserNode(ClientLoginInfo loginInfo) {
		assert (loginInfo.persistentSessionId != 0.0);
		
		Connector.Metabase connector = new Connector.Metabase();
		UserNode userNode = null;
		
		try {
			userNode = doSyncLoginInfoAndGetUserNode(connector.connection(), loginInfo);
		} catch (Throwable e) {
			Core.logger.error("Error while sync LoginInfo with PersistentSession {}, user {}: {}", Double.toString(loginInfo.persistentSessionId), Double.toString(loginInfo.userId), e.toString());
		} finally {
			try {
				connector.close();
			} catch (SQLException e) {
				Core.logger.error("Error closing connector while sync LoginInfo with PersistentSession {}, user {}: {}", Double.toString(loginInfo.persistentSessionId), Double.toString(loginInfo.userId), e.toString());
			}
		}
		
		return userNode; 
	}

	
	/**
	 * Reads at most the first row; with no row, loginInfo is left unchanged and null is returned.
	 * userId and the hash are written into loginInfo before the user lookup. If
	 * MtdEngine.getUserNode then returns null, those fields stay updated while the thrown
	 * SQLException makes the caller return null.
	 */
	private static UserNode doSyncLoginInfoAndGetUserNode(DatabaseConnection connection, ClientLoginInfo loginInfo) throws SQLException {
		PreparedStatement selectStmt = connection.prepareStatement("PersistentSessionEngine.Select", SELECT_USER_ID_HASH_SQL);
		UserNode userNode = null;
		try {
			selectStmt.setDouble(1, loginInfo.persistentSessionId);

			ResultSet resultSet = selectStmt.executeQuery(connection.getSSContext());
			if (resultSet.next()) {
				try {
					// user_id, hash1
					loginInfo.userId = resultSet.getAsDouble(1);
					loginInfo.persistentSessionH1 = resultSet.getBlobBytes(2);

					userNode = MtdEngine.getUserNode(loginInfo.userId);
					
					if (null == userNode)
						throw new SQLException("Sync LoginInfo With PersistentSession failed, no userNode with id " + loginInfo.userId);
					
					loginInfo.userName = userNode.getName();
				} finally {
					resultSet.close();
				}
			}
		} finally {
			selectStmt.close();
		}
		
		return userNode;
	}

	/**
	 * Inlines the database's current date-time expression for both CREATION_TIME and
	 * LAST_LOGIN_TIME, so four placeholders remain: ID, USER_ID, HASH1 and LAST_USER_AGENT, bound
	 * in that order. Failures while preparing the statement propagate; only execute or commit
	 * failures are rolled back and reported as false.
	 */
	private static boolean doInitPersistentSession(DatabaseConnection connection, ClientLoginInfo loginInfo, String userAgent) throws SQLException {
		DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
		StringBuilder builder;
		builder=new StringBuilder();
		builder
			.append("INSERT INTO ").append(MetadataNodeReader.mtdPersistentSessionsTableName).append(" (")
			.append(       "ID"        ).append(COMMA)
			.append(       "USER_ID"          ).append(COMMA)
			.append(       "HASH1"          ).append(COMMA)
			.append(       "CREATION_TIME"  ).append(COMMA)
			.append(       "LAST_LOGIN_TIME"    ).append(COMMA)
			.append(       "LAST_USER_AGENT"    ).append(')')
			.append(" VALUES (?, ?, ?").append(COMMA).append(caps.currentDateTime()).append(COMMA).append(caps.currentDateTime()).append(COMMA).append("?)");

		PreparedStatement insertLock = connection.prepareStatement("PersistentSessionEngine.insertLock", builder.toString());
		try {
			insertLock.setDouble(1, loginInfo.persistentSessionId);
			insertLock.setDouble(2, loginInfo.userId);
			insertLock.setBlob(3, loginInfo.persistentSessionH1);
			insertLock.setString(4, ensureUserAgentLength(userAgent));
			try {
				insertLock.executeUpdate(connection.getSSContext());
				
				connection.commit();
				
				return true;
			} catch (SQLException e) {
				Core.logger.error(null, e);

				// A failed rollback is only logged, so the method still returns false and the
				// statement is still closed.
				try {
					connection.rollback();
				} catch (Throwable e2) {
					Core.logger.error(null, e2);
				}
				
				return false;
			}
		} finally {
			insertLock.close();
		}
	}

	/**
	 * Follows the same pattern as initPersistentSession: errors are logged, and a false result
	 * adds a second log line.
	 */
	public static void updatePersistentSessionOnLogin(double persistentSessionId, String userAgent) {
		Connector.Metabase connector = new Connector.Metabase();
		boolean ok = false;
		try {
			ok = doUpdatePersistentSessionOnLogin(connector.connection(), persistentSessionId, userAgent);
		} catch (Throwable e) {
			Core.logger.error("Couldn't update persistent session on login {} ({}): {}", Double.toString(persistentSessionId), userAgent, e.toString());
		} finally {
			try {
				connector.close();
			} catch (SQLException e) {
				Core.logger.error("Couldn't close connector while updating persistent session on login {} ({}): {}",  Double.toString(persistentSessionId), userAgent, e.toString());
			}
		}
		if (!ok)
			Core.logger.error("Couldn't update persistent session on login {} ({})",  Double.toString(persistentSessionId), userAgent);
	}
	
	/**
	 * Sets LAST_LOGIN_TIME inline and binds the user agent as parameter 1 and the id as parameter
	 * 2, matching their order in the SQL text. An id with no row updates nothing yet still commits
	 * and returns true.
	 */
	private static boolean doUpdatePersistentSessionOnLogin(DatabaseConnection connection, double persistentSessionId, String userAgent) throws SQLException {
		DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
		StringBuilder builder;
		builder=new StringBuilder();
		builder
			.append("UPDATE ").append(MetadataNodeReader.mtdPersistentSessionsTableName).append(" SET ")
			.append(       "LAST_LOGIN_TIME").append('=').append(caps.currentDateTime()).append(COMMA)
			.append(       "LAST_USER_AGENT").append('=').append('?')
			.append(" WHERE ")
			.append(       "ID").append("=?");
		
		PreparedStatement updateLock = connection.prepareStatement("PersistentSessionEngine.UpdateLock", builder.toString());
		try {
			updateLock.setString(1, ensureUserAgentLength(userAgent));
			updateLock.setDouble(2, persistentSessionId);
			
			
			try {
				updateLock.executeUpdate(connection.getSSContext());
				
				connection.commit();
				
				return true;
			} catch (SQLException e) {
				Core.logger.error(null, e);

				try {
					connection.rollback();
				} catch (Throwable e2) {
					Core.logger.error(null, e2);
				}
				
				return false;
			}
		} finally {
			updateLock.close();
		}
	}
	
	/**
	 * Catches only SQLException, so other exceptions reach the caller after finally has closed the
	 * connector.
	 */
	public static void removePersistentSession(double sessionId) {
		Connector.Metabase connector = new Connector.Metabase();
		boolean ok = false;
		try {
			ok = doRemovePersistentSession(connector.connection(), sessionId);
		} catch (SQLException e) {
			Core.logger.error("Couldn't remove persistent session for {} ",  e.getMessage());
		} finally {
			try {
				connector.close();
			} catch (SQLException e) {
				Core.logger.error("Error closing connector while removing persistent session for {} ",  Double.toString(sessionId));
			}
		}
		if (!ok)
			Core.logger.error("Couldn't remove persistent session for {} ",  Double.toString(sessionId));
	}

	
	/**
	 * Uses and commits on the connection it is given. Deleting an absent id still returns true.
	 */
	public static boolean doRemovePersistentSession(DatabaseConnection connection, double sessionId) throws SQLException {
		connection.getDescriptor().getDatabaseType().caps();
		StringBuilder builder;
		builder=new StringBuilder();
		builder
			.append("DELETE FROM ").append(MetadataNodeReader.mtdPersistentSessionsTableName)
			.append(" WHERE ")
			.append(       "ID").append("=?");
		
		PreparedStatement updateLock = connection.prepareStatement("PersistentSessionEngine.UpdateLock", builder.toString());
		try {
			updateLock.setDouble(1, sessionId);
			
			try {
				updateLock.executeUpdate(connection.getSSContext());
				
				connection.commit();
				
				return true;
			} catch (SQLException e) {
				Core.logger.error(null, e);

				try {
					connection.rollback();
				} catch (Throwable e2) {
					Core.logger.error(null, e2);
				}
				
				return false;
			}
		} finally {
			updateLock.close();
		}
	}
	
	/**
	 * Keeps the first 512 characters, so a 600-character agent is stored as its first 512 and a
	 * shorter one is unchanged. A null agent throws NullPointerException, which the insert and
	 * update wrappers catch as Throwable.
	 */
	private static String ensureUserAgentLength(String userAgentString) {
		if (userAgentString.length() >512) {
			return userAgentString.substring(0, 512);
		} else {
			return userAgentString;
		}
	}

	/**
	 * Its two columns are read by position as 1 and 2 in doSyncLoginInfoAndGetUserNode.
	 */
	private final static String SELECT_USER_ID_HASH_SQL = "SELECT USER_ID, HASH1 FROM " + MetadataNodeReader.mtdPersistentSessionsTableName + " WHERE ID=?";
}
