/*
 * Issues and checks short-lived tickets that tie a node, an operation code, a user and a session
 * to a random key, stored as rows in the metabase ticket table. getNewTicket builds a Ticket from
 * the client and inserts it with a fresh id and key; findTicket returns the id and user id of the
 * newest row matching node, code and key that is younger than the expire interval.
 * deleteExpireAndObsoleteTickets removes one ticket by id and, while the deletingTickets flag is
 * up, also every row older than the obsolete interval. insert raises that flag on the first ticket
 * and when its counter reaches a multiple of TICKET_DELETE_COUNTER, so the age-based sweep rides
 * along with a later delete call.
 */
package inform.agent.mtd;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.net.Client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TicketEngine
{
  public static final int TICKET_EXPIRE_INTERVAL_SENONDS = 60;
  /**
   * Same 60 seconds as a fraction of a day, about 0.000694, for databases that measure ticket age
   * in days.
   */
  public static final double TICKET_EXPIRE_INTERVAL = (double)TICKET_EXPIRE_INTERVAL_SENONDS / (double)(24 * 60 * 60);
  public static final int TICKET_OBSOLETE_INTERVAL_SENONDS = 30 * 60;
  /**
   * Thirty minutes, 1800 seconds, as a fraction of a day, about 0.0208.
   */
  public static final double TICKET_OBSOLETE_INTERVAL = (double)TICKET_OBSOLETE_INTERVAL_SENONDS / (double)(24 * 60 * 60);
  public static final int TICKET_DELETE_COUNTER = 8;
  public static final int OPEN_NODE_CODE = 1;
  
  private static final SecureRandom RANDOM = new SecureRandom();
  
  
  public static class Ticket
  {
    /**
     * Takes the IP text of the client's session socket address, plus its user and session ids, at
     * construction time.
     */
    Ticket(double nodeId, int code, Client client)
    {
      _nodeId  = nodeId;
      _ipAddress = client.getSession().socketAddress().getAddress().getHostAddress();
      _opCode    = code;
      _userId    = client.getUserId();
      _sessionId = client.getSessionId();
    }
    
    /**
     * Builds the key as an MD5 digest over the new id's text, the insert counter and 16 random
     * bytes, base64 text with '+' replaced by '_', then stores the row with CREATION_TIME set by
     * the database's own current-time expression. Returns true after commit; an SQLException from
     * the update is logged, rolled back and yields false, while failures before it propagate; the
     * statement is closed in every case.
     */
    public boolean insert(DatabaseConnection connection) throws SQLException, NoSuchAlgorithmException
    {
      final DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
      
      String sql = "insert into " + MetadataNodeReader.mtdTicketsTableName + 
          " (ID, IP_ADDRESS, OP_CODE, NODE_ID, USER_ID, SESSION_ID, KEY, CREATION_TIME) values (?, ?, ?, ?, ?, ?, ?," + 
          caps.currentDateTime() + ")";
      
      // The generated id is both the row ID and the first input to the key digest.
      final double genID = Core.generateId();
      
      String message = String.valueOf(genID);
      final MessageDigest md5 = MessageDigest.getInstance("md5");
      md5.update(message.getBytes(TaggedWriter.ANSI));
      
      // The counter is created on the first insert and raises the flag at once, so the first
      // ticket already triggers an age-based sweep on the next delete call.
      if (atomicInt == null)
      {
        atomicInt = new AtomicInteger(0);
        TicketEngine.deletingTickets = true;
      }
      atomicInt.incrementAndGet();
      if (!TicketEngine.deletingTickets)
      {
        // With the flag down, a count of 8 gives 8 % 8 == 0 and raises it, while a count of 9
        // leaves it down; a raised flag stays up until a delete call clears it.
        TicketEngine.deletingTickets = (atomicInt.intValue() % TICKET_DELETE_COUNTER) == 0;
      }
      
      message = String.valueOf(atomicInt.intValue());
      
      md5.update(message.getBytes(TaggedWriter.ANSI));
      // unpredictable part of the ticket key
      final byte[] salt = new byte[16];
      RANDOM.nextBytes(salt);
      md5.update(salt);
      _key = new String(Core.base64ToStr(md5.digest())).replaceAll("\\+", "_");
      
      final PreparedStatement statement = connection.prepareStatement("TicketEngine.insertLock", sql);
      try{
        statement.setDouble(1, genID);
        statement.setString(2, _ipAddress);
        statement.setInt(3, _opCode);
        statement.setDouble(4, _nodeId);
        statement.setDouble(5, _userId);
        statement.setDouble(6, _sessionId);
        statement.setString(7, _key);
        try
        {
          statement.executeUpdate(connection.getSSContext());
          // Commit runs only after the update succeeded; a failed update falls through to rollback
          // instead.
          connection.commit();
          
          return true;
        }
        catch(SQLException e)
        {
          Core.logger.error(null, e);
          try
          {
            connection.rollback();
            return false;
          }
          catch(Throwable t)
          {
            Core.logger.error(null, t);
            return false;
          }
        }
      }
      finally{
        statement.close();
      }
    }
    
    public double getNodeId() {
      return _nodeId;
    }

    public String getIpAddress() {
      return _ipAddress;
    }
    
    public String getKey() {
      return _key;
    }
    
    public int getOpCode() {
      return _opCode;
    }
    
    public double getUserId() {
      return _userId;
    }
    
    public double getSessionId() {
      return _sessionId;
    }
    
    private final double _nodeId, _userId, _sessionId;
    private final String _ipAddress;
    private final int _opCode;
    private String _key;
  }
  
  /**
   * Returns null when the insert failed and was rolled back; the metabase connector is closed on
   * every path.
   */
  public static Ticket getNewTicket(double nodeId, int code, Client client) throws SQLException, NoSuchAlgorithmException
  {
    final Connector.Metabase connector = new Connector.Metabase();
    
    try
    {
      Ticket ticket = new Ticket(nodeId, code, client);
      if (!ticket.insert(connector.connection()))
      {
        return null;
      }
      return ticket;
    }
    finally
    {
      connector.close();
    }
  }
  
  /**
   * A null or empty key returns an empty list without a database query; otherwise the list holds
   * the ticket ID then USER_ID of the newest match, or stays empty when none is younger than the
   * expire interval.
   */
  public static ArrayList<Double> findTicket(double nodeId, int code, String key) throws SQLException
  {
    final ArrayList<Double> res = new ArrayList<>();
    
    if (key == null || key.isEmpty())
    {
      return res;
    }
    
    final Connector.Metabase connector = new Connector.Metabase();
    
    try
    {
      final DatabaseConnection connection =  connector.connection();
      final DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
      StringBuilder sql = new StringBuilder();
      sql.append("select ");
      // Together with fetchLimitEnding below, adds the database-specific form of a one-row limit;
      // fetchLimitEnding returns the builder to use from then on.
      caps.fetchLimitBeginning(1, sql);
      sql.append("ID").append(',');
      sql.append("USER_ID");
      sql.append(" from ").append(MetadataNodeReader.mtdTicketsTableName);
      sql.append(" where ").append("NODE_ID").append("=?");
      sql.append(" and ").append("OP_CODE").append("=?");
      sql.append(" and ").append("KEY").append("=?");
      sql.append(" and ((");
      
      // H2 compares the age in seconds, other databases in days
      if (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) {
        sql.append("DATEDIFF('SECOND', ").append("CREATION_TIME").append(", ").append(caps.currentDateTime()).append(")");
      } else{
        caps.daysBetween(sql, caps.currentDateTime(), "CREATION_TIME");
      }
      
      sql.append(") < ?)");
      sql.append(" order by ").append("CREATION_TIME").append(" desc");
      sql = caps.fetchLimitEnding(1, sql);
      final PreparedStatement statement = connection.prepareStatement("TicketEngine.findTicket", sql.toString());
      try{
        statement.setDouble(1, nodeId);
        statement.setInt(2, code);
        statement.setString(3, key);
        // The bound value must match the unit of the age expression above: 60 seconds on H2, about
        // 0.000694 days elsewhere.
        final double d = (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) ? TICKET_EXPIRE_INTERVAL_SENONDS : TICKET_EXPIRE_INTERVAL;
        statement.setDouble(4, d);
        final ResultSet resultSet = statement.executeQuery(connection.getSSContext());
        try
        {
          if (resultSet.next())
          {
            res.add(resultSet.getAsDouble(1));
            res.add(resultSet.getAsDouble(2));
          }
        }
        finally
        {
          resultSet.close();
        }
      }
      finally{
        statement.close();
      }
      
      return res;
    }
    finally
    {
      connector.close();
    }
  }

  /**
   * Always deletes the ticket whose ID equals pid, then commits; when the sweep flag is up the
   * same statement also deletes tickets older than thirty minutes.
   */
  public static void deleteExpireAndObsoleteTickets(double pid) throws SQLException {
    final Connector.Metabase connector = new Connector.Metabase();
    
    try
    {
      final DatabaseConnection connection =  connector.connection();
      final DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
      final StringBuilder sql = new StringBuilder();
      sql.append("delete from ");
      sql.append(MetadataNodeReader.mtdTicketsTableName).append(" where (");
      sql.append("ID").append("=?)");
      boolean withOldTickets = false;
      // The flag is read and cleared before the statement runs, so only this call performs the
      // age-based sweep, even if the statement then fails.
      if (deletingTickets)
      {
        withOldTickets = true;
        deletingTickets = false;
      }
      if (withOldTickets) {
        sql.append(" or ((");
        if (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) {
          sql.append("DATEDIFF('SECOND', ").append("CREATION_TIME").append(", ").append(caps.currentDateTime()).append(")");
        } else{
          caps.daysBetween(sql, caps.currentDateTime(), "CREATION_TIME");
        }
        sql.append(") > ?)");
      }
      final PreparedStatement statement = connection.prepareStatement("TicketEngine.deleteObsoleteTickets", sql.toString());
      try{
        statement.setDouble(1, pid);
        if (withOldTickets) {
          // Age limit in the unit of the expression: 1800 seconds on H2, about 0.0208 days
          // elsewhere.
          final double d = (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) ? TICKET_OBSOLETE_INTERVAL_SENONDS : TICKET_OBSOLETE_INTERVAL;
          statement.setDouble(2, d);
        }
        statement.executeUpdate(connection.getSSContext());
      }
      finally{
        statement.close();
      }
      connection.commit();
    }
    finally
    {
      connector.close();
    }
  }

  /**
   * Raised by insert and cleared by deleteExpireAndObsoleteTickets.
   */
  public static boolean deletingTickets = false;
  
  /**
   * Counts inserted tickets since the first insert created it; its value also feeds the key
   * digest.
   */
  private static AtomicInteger atomicInt = null;
}
