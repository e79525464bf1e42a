/*
 * Maps a configurable database table onto a fixed set of user attributes and reads and writes user
 * records through it. The constructor decodes a tagged settings blob from the server node into a
 * table descriptor plus a field-descriptor array indexed by the utf constants. It checks that the
 * mandatory attributes exist and that every configured field has an allowed type. Insert, update
 * and mark-delete build SQL from those descriptors, bind parameters in the order the columns were
 * appended, record the change in a table audit, commit, and then register an authentication change
 * event. Select methods share selectSql and readSelect, which store the last row read in the
 * values array, so each read replaces what an earlier call returned.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntHashMap;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditInfo;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;

/**
Доступ к таблице пользователей
*/
public class UsersTable extends SystemTable
{
/**
Произвести инициализацию объекта
@throws IOException в случае ошибки в настройках хранилища
*/
public UsersTable() throws IOException
{
  // Uses the descriptor of the node registered under SERVER_NODE_ID, cast to ServerNode, and
  // throws on any configuration error.
  this(((ServerNode)MtdEngine.getValidNode(CoreConsts.SERVER_NODE_ID)).descriptor(), true);
}

/**
Произвести инициализацию объекта
@param throwExceptions флаг, указывающий на то, что необходимо выкидывать исключение в случае ошибки
@throws IOException в случае ошибки в настройках хранилища
*/
public UsersTable(boolean throwExceptions) throws IOException
{
  // Same source as the default constructor, but with throwExceptions false a configuration error
  // leaves table null, which disables the object, instead of raising an exception.
  this(((ServerNode)MtdEngine.getValidNode(CoreConsts.SERVER_NODE_ID)).descriptor(), throwExceptions);
}
  
/**
Произвести инициализацию объекта
@param descriptor дескриптор узла Сервер
@throws IOException в случае ошибки в настройках хранилища
*/
public UsersTable(ServerNode.Descriptor descriptor) throws IOException
{
  // Throws on configuration errors; the caller supplies the server node descriptor directly.
  this(descriptor, true);
}

/**
Произвести инициализацию объекта
@param descriptor дескриптор узла Сервер
@param throwExceptions флаг, указывающий на то, что необходимо выкидывать исключение в случае ошибки
@throws IOException в случае ошибки в настройках хранилища
*/
public UsersTable(ServerNode.Descriptor descriptor, boolean throwExceptions) throws IOException
{
  // The validation loop below reads UTF_DESC[utf] for every slot of fields, so the two arrays must
  // have the same length.
  assert UTF_DESC.length == utfCount;
  byte[] content = descriptor.usersTable;
  // With no stored settings, table stays null, and every method that tests table or enabled()
  // treats the users table as not configured.
  if(content == null || content.length == 0)
    return;
  TaggedReader in = new TaggedReader(content);
  // Records which utf indexes were listed in the settings, even when their field could not be
  // resolved. The error message below uses this to tell an unresolved entry from one that was
  // never listed.
  BitSet loadedUtf = new BitSet();
  // Tags are handled in stream order: a field entry (tag 2) seen before the table entry (tag 1)
  // ends loading with no table. Tags other than 1, 2 and 4 are ignored.
  while(in.next())
    switch(in.getCurrentTag())
    {
      case 1: //таблица пользователей
        double tableId = in.getNodeID();
        // A zero table id means no users table is chosen; returning here skips validation and
        // leaves the object disabled.
        if(tableId == 0)
          return;
        table = TableDescriptor.getIfExists(tableId);
        if(table == null)
        {
          // An id that names no existing table either aborts construction or silently leaves table
          // null, depending on the flag.
          if(throwExceptions)
            throw new InformException("Таблица пользователей не найдена ["+(long)tableId+"]");
          return;
        }
        break;
      case 2: //поле таблицы пользователей
        if(table == null)
          return;
        int utf = in.getInt();
        loadedUtf.set(utf);
        // Indexes outside 0..utfCount-1 are skipped rather than rejected, and the rest of the
        // stream is still read.
        if(utf < 0 || fields.length <= utf)
          break;
        int fieldId = in.getInt(3);
        // Resolves the field inside the chosen table by its field id; if this yields null, the
        // validation loop treats the slot like an absent field.
        fields[utf] = table.getFieldDescriptor(fieldId);
        break;
      case 4: //признак включения
        // Stores the enabled flag checked by enabled() in the select methods; insert and update
        // test only table.
        enabled = in.getBoolean();
        break;
    }
  // Validation pass. A missing mandatory field (see isImportantField), or any configured field
  // whose type UTF_DESC rejects, disables the whole table. Optional fields may stay null, and
  // later code checks them one by one.
  for(int utf = 0;utf < fields.length;utf++)
  {
    FieldDescriptor field = fields[utf];
    SystemFieldDesc d = UTF_DESC[utf];
    if(field == null)
    {
      if(isImportantField(utf))
      {
        // table is cleared before throwing so that, if the caller catches the exception, the
        // object still reads as unconfigured; t keeps the descriptor only for the message text.
        TableDescriptor t = table;
        table = null;
        if(throwExceptions)
        {
          // A set bit means the settings named this attribute but its field id did not resolve,
          // giving the "not configured" message. Otherwise the attribute was never listed, giving
          // the "not found in structure" message.
          if(loadedUtf.get(utf))
            throw new InformException("В таблице пользователей не настроено поле "+d.name+" (таблица "+t.toString()+")");
          else
            throw new InformException("В структуре таблицы пользователей не найдено поле "+d.name+" (таблица "+t.toString()+")");
        }
        return;
      }
    }
    else
      if(!d.isValid(field.getType().toInt()))
      {
        TableDescriptor t = table;
        table = null;
        if(throwExceptions)
          throw new InformException("Поле "+field.getCaption()+"("+d.name+") таблицы пользователей имеет неверный тип (таблица: "+t.toString()+")");
        return;
      }
  }
  // Reached only when validation passed. Elsewhere this field is compared by reference with
  // fields[utfID] to decide whether the user id and the record id are separate columns.
  primaryKey = table.getRecordIdField();
}

/** @return true, если поле можно использовать при вставке пользователя, но оно не используется в insertUserEx по умолчанию */
private boolean isExtraInsertableProp(int utf)
{
  // Attributes listed here are either written explicitly by insertUserEx (ID, login, group,
  // locked, IsValid, Deleted, ServiceAccount) or not written on insert at all (FIO). Any other
  // attribute becomes an extra insert column only when its field is configured. Example: utfPhone
  // with a phone field gives true, utfPhone without one gives false, and 25 gives false.
  switch(utf)
  {
    case utfID:
    case utfLogin:
    case utfGroup:
    case utfLocked:
    case utfFIO:
    case utfIsValid:
    case utfDeleted:
    case utfServiceAccount:
      return false; //они используются в insertUserEx или вообще не используются
    default:
      // The range check keeps ids coming from caller-supplied props from indexing outside fields.
      return 0 <= utf && utf < utfCount && fields[utf] != null; //используем все поля, значение для которых можно где-нибудь получить
  }
}

/**
Вставить пользователя в базу данных
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public void insertUserEx(SSContext ssContext, ServerSideHost ssHost,
  double userId, String login, double parentGroupId, SqlParameter[] props) throws SQLException
{
  // Unlike update, which returns false, inserting into an unconfigured table is an error.
  if(table == null)
    throw new InformException("Не настроена структура таблицы пользователей");

  SqlStringBuilder sql = new SqlStringBuilder();
  // Looks for any row that already has this user id or this login. The select lists every
  // configured field and, when it is a separate column, the primary key last.
  selectSql(sql);
  sql.append(" where ").append(fields[utfID]).append("=? or ").append(fields[utfLogin]).append("=?");
  DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.insertUser");
  try
  {
    double recordId = userId;
    AuditModification auditModification = null;
    // True when the user id column is not the table's own record id field, so the record id is a
    // separate value that must be fetched or generated.
    boolean dedicId = fields[utfID] != primaryKey;
    // All audit entries of this call go through this object and are flushed on the same connection
    // before commit.
    TableDataAudit audit = new TableDataAudit(ssContext, connection, ssHost.getUserID(), ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
    audit.setOwnerId(ssHost.getNodeID());
    SqlParameter[] parameters = null;
    PreparedStatement statement = connection.prepareStatement("UsersTable.insertUser", sql.toString());
    try
    {
      statement.setDouble(1, userId);
      statement.setString(2, login);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        FieldDescriptor isValidField = fields[utfIsValid];
        // Every matching row is examined. A row counts as an existing user, and aborts the insert,
        // unless the table has an IsValid field and that row's flag is false. So only records
        // marked as not in use can be reused.
        while(fetch.next())
        {
          readSelect(fetch);
          if(isValidField == null ||  values[utfIsValid].getAsBoolean())
          {
            if(values[utfID].getDouble() == userId)
              throw new InformException("Пользователь с таким id уже существует");
            else
              throw new InformException("Пользователь с таким именем уже существует");
          }
          // Keeps the first matching row, replacing it with a later one only when the later one
          // has an empty settings blob and the kept one has not. After the loop, parameters is
          // non-null exactly when at least one reusable row matched.
          if(parameters == null || values[utfSettings].isBlobEmpty() && !parameters[utfSettings].isBlobEmpty())
            parameters = values;
          if(dedicId)
            recordId = fetch.getDouble(fetch.getColumnCount());
        }
      }
      finally
      {
        fetch.close();
      }
    }
    finally
    {
      statement.close();
    }
    // A reusable row exists and no extra properties were passed, so the old record is revived
    // instead of a new one being inserted. Passing any props array always takes the insert path,
    // even when a not-in-use record matches.
    if(parameters != null && props == null)
    {
      auditModification = AuditModification.MODIFY;
      //пользователь уже есть в базе. значит надо сделать сброс, вместо insert делаем update
      sql = new SqlStringBuilder();
      // Resets login, group and, when present, the IsValid flag to true; all other columns of the
      // revived row keep their old values.
      sql.append("update ").appendFull(table).append(" set ").append(fields[utfLogin]).append("=?,").append(fields[utfGroup]).append("=?");
      if(fields[utfIsValid] != null)
        sql.append(',').append(fields[utfIsValid]).append("=?");
      sql.append(" where ").append(fields[utfID]).append("=?");
      AuditInfo auditInfo = new AuditInfo(audit, table, recordId, auditModification);
      statement = connection.prepareStatement("UsersTable.insertUser", sql.toString());
      try
      {
        int i = 0;
        statement.setString(++i, login);
        auditInfo.setField(fields[utfLogin]).setString(login);
        // A zero group id is stored as SQL NULL, and the audit records a null to match.
        if(parentGroupId == 0)
        {
          statement.setNull(++i, SqlDataType.DOUBLE);
          auditInfo.setField(fields[utfGroup]).setNull();
        }
        else
        {
          statement.setDouble(++i, parentGroupId);
          auditInfo.setField(fields[utfGroup]).setNumber(parentGroupId);
        }
        if(fields[utfIsValid] != null)
        {
          statement.setBoolean(++i, true);
          auditInfo.setField(fields[utfIsValid]).setNumber(1);
        }
        // The user id always fills the last placeholder, the one in the where clause.
        statement.setDouble(++i, userId);
        statement.executeUpdate(ssContext);
      }
      finally
      {
        statement.close();
      }
    }
    else
    {
      auditModification = AuditModification.APPEND;
      sql = new SqlStringBuilder();
      // This column order fixes the bind order below: ID, login, locked, then IsValid, group,
      // primary key, Deleted and ServiceAccount when they apply, then extra props.
      sql.append("insert into ").appendFull(table).append(" (").append(fields[utfID]).
        append(',').append(fields[utfLogin]).append(',').append(fields[utfLocked]);
      if(fields[utfIsValid] != null)
        sql.append(',').append(fields[utfIsValid]);
      if(parentGroupId != 0)
        sql.append(',').append(fields[utfGroup]);
      if(dedicId)
        sql.append(',').append(primaryKey);
      if(fields[utfDeleted] != null)
        sql.append(',').append(fields[utfDeleted]);
			if(fields[utfServiceAccount] != null)
				sql.append(',').append(fields[utfServiceAccount]);
      // New users start locked unless a props entry with id utfLocked supplies another value; that
      // entry is read here and never becomes an extra column.
      boolean initialLocked = true;
      if(props != null)
        for(SqlParameter prop : props)
          if(null != prop)
          {
            int utf = prop.getId();
            if(isExtraInsertableProp(utf))
              sql.append(',').append(fields[utf]);
            else
              if(utf == utfLocked)
                initialLocked = prop.getAsBoolean();
          }
      // The three fixed placeholders match ID, login and locked. Each optional column above adds
      // one ",?" under the identical condition, so the counts stay equal. Example: with IsValid
      // and Deleted configured, group 0, no separate key and no props, there are five columns and
      // "(?,?,?,?,?)".
      sql.append(") values (?,?,?");
      if(fields[utfIsValid] != null)
        sql.append(",?");
      if(parentGroupId != 0)
        sql.append(",?");
      if(dedicId)
      {
        // A fresh record id is generated only when the user id column is not the primary key;
        // otherwise recordId stays equal to userId.
        recordId = Core.generateId();
        sql.append(",?");
      }
      if(fields[utfDeleted] != null)
        sql.append(",?");
      if(fields[utfServiceAccount] != null)
        sql.append(",?");
      if(props != null)
        for(SqlParameter prop : props)
          if(null != prop && isExtraInsertableProp(prop.getId()))
            sql.append(",?");
      // Built after recordId is final, so the audit entry refers to the generated key rather than
      // the user id.
      AuditInfo auditInfo = new AuditInfo(audit, table, recordId, auditModification);
      sql.append(")");
      statement = connection.prepareStatement("UsersTable.insertUser", sql.toString());
      try
      {
        // i counts placeholders already bound. Every optional binding below is guarded by the same
        // test used when building the column list; a mismatch would shift every later value into
        // the wrong column.
        int i = 0;
        statement.setDouble(++i, userId);
        auditInfo.setField(fields[utfID]).setNumber(userId);
        statement.setString(++i, login);
        auditInfo.setField(fields[utfLogin]).setString(login);
        statement.setBoolean(++i, initialLocked);
        auditInfo.setField(fields[utfLocked]).setNumber(initialLocked ? 1 : 0);
        if(fields[utfIsValid] != null)
        {
          statement.setBoolean(++i, true);
          auditInfo.setField(fields[utfIsValid]).setNumber(1);
        }
        if(parentGroupId != 0)
        {
          statement.setDouble(++i, parentGroupId);
          auditInfo.setField(fields[utfGroup]).setNumber(parentGroupId);
        }
        // The generated key is bound to its column but not recorded as an audit field value, since
        // the AuditInfo already carries it as the record id.
        if(dedicId)
          statement.setDouble(++i, recordId);
        if(fields[utfDeleted] != null)
        {
          // New users are written as not deleted and not a service account; there is no parameter
          // to change either on insert.
          statement.setBoolean(++i, false);
          auditInfo.setField(fields[utfDeleted]).setNumber(0);
        }
				if(fields[utfServiceAccount] != null)
				{
					statement.setBoolean(++i, false);
					auditInfo.setField(fields[utfServiceAccount]).setNumber(0);
				}
        if(props != null)
          for(SqlParameter prop : props)
            if(null != prop)
            {
              int utf = prop.getId();
              if(isExtraInsertableProp(utf))
              {
                // The audit call receives i before it is incremented, and the statement gets the
                // next placeholder. Both loops apply the same filter as the column list, so the
                // k-th extra column receives the k-th extra value.
                prop.applyTo(i, auditInfo, fields[utf]);
                prop.applyTo(++i, statement);
              }
            }
        statement.executeUpdate(ssContext);
      }
      finally
      {
        statement.close();
      }
    }
    // The data change and its audit entries share one connection and are committed together.
    audit.registrateModification(table, recordId, auditModification);
    audit.flush();
    connection.commit();
  }
  finally
  {
    // Runs on every path; on success it follows the commit, and on failure it closes without
    // committing.
    connection.close();
  }
  // Reached only after a successful commit; any exception above skips the auth change event.
  AuditJournal.registerAuthChangeEvent(ssContext, ssHost.getUserID(), ssHost.getSessionID(), userId);
}

/**
Вставить пользователя в базу данных
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public void insertUser(SSContext ssContext, ServerSideHost ssHost,
  double userId, String login, double parentGroupId) throws SQLException
{
  // With null props, a matching record marked not in use is revived rather than a new row
  // inserted.
  insertUserEx(ssContext, ssHost, userId, login, parentGroupId, null);
}

/**
Прочитать идентификатор пользователя
@param connection уже установленное соединение
*/
private double readRecordId(SSContext ssContext, DatabaseConnection connection, double userId) throws SQLException
{
  // Returns the primary key value for a user id, falling back to the user id itself when there is
  // no table, when the two columns coincide, or when no row matches.
  if(table == null)
    return userId;
  if(fields[utfID] == primaryKey)
    return userId; //не настроена таблица пользователей или в ней используется встроенный primary key
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("select ").append(primaryKey).append(" from ").appendFull(table).append(" where ").append(fields[utfID]).append("=?");
  PreparedStatement statement = connection.prepareStatement("UsersTable.readRecordId", sql.toString());
  try
  {
    statement.setDouble(1, userId);
    ResultSet fetch = statement.executeQuery(ssContext);
    try
    {
      // Only the first matching row is read.
      if(fetch.next())
        return fetch.getDouble(1);
    }
    finally
    {
      fetch.close();
    }
  }
  finally
  {
    statement.close();
  }
  // No matching row, so the user id stands in as record id; callers that must know about absence
  // use readValidRecordId.
  return userId;
}

/**
Прочитать идентификатор существующего пользователя
*/
public Double getValidRecordId(SSContext ssContext, ServerSideHost ssHost, double userId) throws SQLException
{
  // Without a table, or with the user id as primary key, the id is returned without checking that
  // the row exists.
  if(table == null)
    return userId;
  if(fields[utfID] == primaryKey)
    return userId; //не настроена таблица пользователей или в ней используется встроенный primary key
  DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.getValidRecordId");
  try
  {
    try
    {
      return readValidRecordId(ssContext, connection, userId);
    }
    finally
    {
      // Commit runs in finally, so the read transaction ends even when the query throws; the outer
      // finally then closes the connection.
      connection.commit();
    }
  }
  finally
  {
    connection.close();
  }
}

/**
Прочитать идентификатор существующего пользователя
@param connection уже установленное соединение
*/
private Double readValidRecordId(SSContext ssContext, DatabaseConnection connection, double userId) throws SQLException
{
  // Same query as readRecordId, but a user id with no row gives null instead of the id, so callers
  // can skip work for absent users.
  if(table == null)
    return userId;
  if(fields[utfID] == primaryKey)
    return userId; //не настроена таблица пользователей или в ней используется встроенный primary key
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("select ").append(primaryKey).append(" from ").appendFull(table).append(" where ").append(fields[utfID]).append("=?");
  PreparedStatement statement = connection.prepareStatement("UsersTable.readRecordId", sql.toString());
  try
  {
    statement.setDouble(1, userId);
    ResultSet fetch = statement.executeQuery(ssContext);
    try
    {
      if(fetch.next())
        return fetch.getDouble(1);
    }
    finally
    {
      fetch.close();
    }
  }
  finally
  {
    statement.close();
  }
  return null;
}

/**
Пометить или снять пометку на удаление с пользователя
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public void markDelete(SSContext ssContext, ServerSideHost ssHost, double userId, boolean deleted) throws SQLException
{
  // Silently does nothing when there is no table, the id is zero, or the table has no Deleted
  // field.
  if(table == null || userId == 0 || fields[utfDeleted] == null)
    return;
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("update ").appendFull(table).append(" set ").append(fields[utfDeleted]).append("=? ");
  sql.append(" where ").append(fields[utfID]).append("=?");

  DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.select by userId");
  try
  {
    // An absent user makes the method return inside try: the connection is still closed, but
    // nothing is audited, updated or reported as an auth change.
    Double recordId = readValidRecordId(ssContext, connection, userId);
    if(recordId == null)
      return;
    TableDataAudit audit = new TableDataAudit(ssContext, connection, ssHost.getUserID(), ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
    audit.setOwnerId(ssHost.getNodeID());
    PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
    try
    {
      AuditInfo auditInfo = new AuditInfo(audit, table, recordId, AuditModification.MODIFY);
      // The boolean is audited as a number, 1 for deleted and 0 for restored, matching the other
      // flag columns.
      auditInfo.setField(fields[utfDeleted]).setNumber(deleted ? 1 : 0);
      int i = 0;
      statement.setBoolean(++i, deleted);
      // The update filters by the user id column, while the audit entry uses the record id read
      // above.
      statement.setDouble(++i, userId);
      statement.executeUpdate(ssContext);
    }
    finally
    {
      statement.close();
    }
    audit.registrateModification(table, recordId, AuditModification.MODIFY);
    audit.flush();
    connection.commit();
  }
  finally
  {
    connection.close();
  }
  AuditJournal.registerAuthChangeEvent(ssContext, ssHost.getUserID(), ssHost.getSessionID(), userId);
}

/**
Данные для обновления пользователя
*/
public static final class UpdateParams
{
  /**
   * Written to the ActiveDirectory column when that field is configured.
   */
  public boolean adLogin;
  public boolean inheritedStartup;
  public double rootNode;
  public double startNode;
  public int startAction;
  public double startScript;
  public double startWebNode;
  /**
   * roles and rolesPrimaryKeys are handed together to RolesTable.update; a null roles array leaves
   * role assignments untouched.
   */
  public double[] roles;
  public double[] rolesPrimaryKeys;
  /**
   * A null props leaves FIO, phone, e-mail, card id and the server-managed columns out of the
   * update entirely.
   */
  public UserNode.Props props;
  /**
   * Holds the settings blob; only the first contentLength bytes are written and audited.
   */
  public byte[] content;
  public int contentLength;
}

/**
Обновить пользователя в базе данных, возможно без авторизации
@return false, если таблица пользователей или поле даты актуальности не настроены
*/
public boolean updateServerManagedEndDate(SSContext ssContext, ServerSideHost ssHost, double userId, double endDate) throws SQLException
{
  // A zero user id or an unconfigured table means nothing can be addressed, reported as false.
  if(table == null || userId == 0)
    return false;
  if(fields[utfServerManagedEndDate] == null)
    return false;
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("update ").appendFull(table).append(" set ").append(fields[utfServerManagedEndDate]).append("=?");
  sql.append(" where ").append(fields[utfID]).append("=?");

  DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.updateServerManagedEndDate");
  try
  {
    // Only the audit uses recordId; the update itself filters by the user id column.
    double recordId = readRecordId(ssContext, connection, userId);
    TableDataAudit audit = new TableDataAudit(ssContext, connection, ssHost.getUserID(), ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
    audit.setOwnerId(ssHost.getNodeID());
    AuditInfo auditInfo = new AuditInfo(audit, table, recordId, AuditModification.MODIFY);
    PreparedStatement statement = connection.prepareStatement("UsersTable.updateServerManagedEndDate", sql.toString());
    try
    {
      int i = 0;
      // The date is passed as a double in the representation setDateTime expects, and the audit
      // uses the same value.
      statement.setDateTime(++i, endDate);
      auditInfo.setField(fields[utfServerManagedEndDate]).setDateTime(endDate);
      statement.setDouble(++i, userId);
      statement.executeUpdate(ssContext);
    }
    finally
    {
      statement.close();
    }
    audit.registrateModification(table, recordId, AuditModification.MODIFY);
    audit.flush();
    connection.commit();
  }
  finally
  {
    connection.close();
  }
  // ssHost may be null here, in which case the event is registered with user and session 0.
  AuditJournal.registerAuthChangeEvent(ssContext, (ssHost != null) ? ssHost.getUserID() : 0, (ssHost != null) ? ssHost.getSessionID() : 0, userId);
  return true;
}

/**
Обновить пользователя в базе данных, возможно без авторизации
@return false, если таблица пользователей не настроена
*/
public boolean update(SSContext ssContext, ServerSideHost ssHost,
  double userId, String login, double parentGroupId, boolean locked, UpdateParams updateParams, RolesTable rolesTable)
  throws SQLException
{
  // Returns false instead of throwing when the table is not configured or the id is zero.
  if(table == null || userId == 0)
    return false;

  // Each optional column adds "name=?," so the list can always end with the mandatory settings
  // column without a trailing comma. Example: with only the mandatory fields configured, the
  // clause is "login=?,group=?,locked=?,settings=? where id=?".
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("update ").appendFull(table).append(" set ").append(fields[utfLogin]).append("=?,").
    append(fields[utfGroup]).append("=?,").append(fields[utfLocked]).append("=?,");
  if(fields[utfActiveDirectory] != null)
    sql.append(fields[utfActiveDirectory]).append("=?,");
  if(fields[utfInheritedStartup] != null)
    sql.append(fields[utfInheritedStartup]).append("=?,");
  if(fields[utfRootNode] != null)
    sql.append(fields[utfRootNode]).append("=?,");
  if(fields[utfStartNode] != null)
    sql.append(fields[utfStartNode]).append("=?,");
  if(fields[utfStartAction] != null)
    sql.append(fields[utfStartAction]).append("=?,");
  if(fields[utfStartScript] != null)
    sql.append(fields[utfStartScript]).append("=?,");
  if(fields[utfStartWebNode] != null)
    sql.append(fields[utfStartWebNode]).append("=?,");
  // The props-dependent columns are included only when props are supplied; the binding code below
  // uses the same condition.
  if(updateParams.props != null)
  {
    if(fields[utfFIO] != null)
      sql.append(fields[utfFIO]).append("=?,");
    if(fields[utfPhone] != null)
      sql.append(fields[utfPhone]).append("=?,");
    if(fields[utfEMail] != null)
      sql.append(fields[utfEMail]).append("=?,");
    if(fields[utfCardID] != null)
      sql.append(fields[utfCardID]).append("=?,");
    if(fields[utfServerManaged] != null)
      sql.append(fields[utfServerManaged]).append("=?,");
    if(fields[utfServerManagedEndDate] != null)
      sql.append(fields[utfServerManagedEndDate]).append("=?,");
  }
  sql.append(fields[utfSettings]).append("=?");
  sql.append(" where ").append(fields[utfID]).append("=?");

  DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.select by userId");
  try
  {
    // recordId is used only for the audit; the statement filters by the user id column.
    double recordId = readRecordId(ssContext, connection, userId);
    TableDataAudit audit = new TableDataAudit(ssContext, connection, ssHost.getUserID(), ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
    AuditInfo auditInfo = new AuditInfo(audit, table, recordId, AuditModification.MODIFY);
    PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
    try
    {
      // Bindings follow exactly the order of the set clause above, with settings and then the user
      // id last.
      int i = 0;
      statement.setString(++i, login);
      auditInfo.setField(fields[utfLogin]).setString(login);
      if(parentGroupId == 0)
      {
        statement.setNull(++i, SqlDataType.DOUBLE);
        auditInfo.setField(fields[utfGroup]).setNull();
      }
      else
      {
        statement.setDouble(++i, parentGroupId);
        auditInfo.setField(fields[utfGroup]).setNumber(parentGroupId);
      }
      statement.setBoolean(++i, locked);
      auditInfo.setField(fields[utfLocked]).setNumber(locked ? 1 : 0);
      if(fields[utfActiveDirectory] != null)
      {
        statement.setBoolean(++i, updateParams.adLogin);
        auditInfo.setField(fields[utfActiveDirectory]).setNumber(updateParams.adLogin ? 1 : 0);
      }
      if(fields[utfInheritedStartup] != null)
      {
        statement.setBoolean(++i, updateParams.inheritedStartup);
        auditInfo.setField(fields[utfInheritedStartup]).setNumber(updateParams.inheritedStartup ? 1 : 0);
      }
      if(fields[utfRootNode] != null)
      {
        statement.setDouble(++i, updateParams.rootNode);
        auditInfo.setField(fields[utfRootNode]).setNumber(updateParams.rootNode);
      }
      if(fields[utfStartNode] != null)
      {
        statement.setDouble(++i, updateParams.startNode);
        auditInfo.setField(fields[utfStartNode]).setNumber(updateParams.startNode);
      }
      if(fields[utfStartAction] != null)
      {
        statement.setInt(++i, updateParams.startAction);
        auditInfo.setField(fields[utfStartAction]).setNumber(updateParams.startAction);
      }
      if(fields[utfStartScript] != null)
      {
        statement.setDouble(++i, updateParams.startScript);
        auditInfo.setField(fields[utfStartScript]).setNumber(updateParams.startScript);
      }
      if(fields[utfStartWebNode] != null)
      {
        statement.setDouble(++i, updateParams.startWebNode);
        auditInfo.setField(fields[utfStartWebNode]).setNumber(updateParams.startWebNode);
      }
      if(updateParams.props != null)
      {
        if(fields[utfFIO] != null)
        {
          statement.setString(++i, updateParams.props.getFio());
          auditInfo.setField(fields[utfFIO]).setString(updateParams.props.getFio());
        }
        if(fields[utfPhone] != null)
        {
          statement.setString(++i, updateParams.props.getPhone());
          auditInfo.setField(fields[utfPhone]).setString(updateParams.props.getPhone());
        }
        if(fields[utfEMail] != null)
        {
          statement.setString(++i, updateParams.props.getEmail());
          auditInfo.setField(fields[utfEMail]).setString(updateParams.props.getEmail());
        }
        if(fields[utfCardID] != null)
        {
          // A card id of 0 is stored as SQL NULL.
          if(updateParams.props.getCardId() == 0)
          {
            statement.setNull(++i, SqlDataType.DOUBLE);
            auditInfo.setField(fields[utfCardID]).setNull();
          }
          else
          {
            statement.setDouble(++i, updateParams.props.getCardId());
            auditInfo.setField(fields[utfCardID]).setNumber(updateParams.props.getCardId());
          }
        }
        if(fields[utfServerManaged] != null)
        {
          statement.setBoolean(++i, updateParams.props.getServerManaged());
          auditInfo.setField(fields[utfServerManaged]).setNumber(updateParams.props.getServerManaged() ? 1 : 0);
        }
        if(fields[utfServerManagedEndDate] != null)
        {
          // An end date of 0 means no date and is stored as a NULL date-time.
          if(updateParams.props.getServerManagedEndDate() == 0)
          {
            statement.setNull(++i, SqlDataType.DATE_TIME);
            auditInfo.setField(fields[utfServerManagedEndDate]).setNull();
          }
          else
          {
            statement.setDateTime(++i, updateParams.props.getServerManagedEndDate());
            auditInfo.setField(fields[utfServerManagedEndDate]).setDateTime(updateParams.props.getServerManagedEndDate());
          }
        }
      }
      // Settings are always written, so content must not be null and contentLength must not exceed
      // its length.
      statement.setBlob(++i, updateParams.content, updateParams.contentLength);
      // The audit gets a copy trimmed to contentLength, so bytes past that length in the buffer
      // are not recorded.
      auditInfo.setField(fields[utfSettings]).setBlob(Arrays.copyOf(updateParams.content, updateParams.contentLength));
      statement.setDouble(++i, userId);
      statement.executeUpdate(ssContext);
    }
    finally
    {
      statement.close();
    }

    // Roles are updated on the same connection before commit, so user and role changes are
    // committed together. rolesTable is dereferenced here, so it must be non-null even when roles
    // are not changed.
    if(rolesTable.enabled() && updateParams.roles != null)
      rolesTable.update(ssContext, ssHost, connection, userId, updateParams.roles, updateParams.rolesPrimaryKeys);

    audit.registrateModification(table, recordId, AuditModification.MODIFY);
    audit.flush();
    connection.commit();
  }
  finally
  {
    connection.close();
  }
  // ssHost is null-checked here, but it is already used unconditionally above.
  AuditJournal.registerAuthChangeEvent(ssContext, (ssHost != null) ? ssHost.getUserID() : 0, (ssHost != null) ? ssHost.getSessionID() : 0, userId);
  return true;
}

/**
Получить данные пользователя из набора данных
@param ra набор данных для получения
@return соответствующие набору данных параметры
@throws Exception в случае возникновения ошибки
*/
public SqlParameter[] selectFromDatasource(RowsetAccessor ra) throws Exception
{
  // Returns null when the table is not configured; the other nulls below mean the rowset does not
  // match this table.
  if(table == null)
    return null;
  TableDescriptor t = ra.getTableDescriptor();
  // Only rowsets over the same table node, compared by node id, are accepted.
  if(t == null || t.getNodeId() != table.getNodeId())
    return null;
  // A fresh array replaces the shared values array, so arrays returned by earlier reads are left
  // as they were.
  values = new SqlParameter[utfCount];
  for(int utf = 0;utf < fields.length;utf++)
  {
    FieldDescriptor f = fields[utf];
    if(null != f)
    {
      // A field id of -1 is read from the current row's id instead of from a dataset field.
      if(f.getId() == -1)
      {
        Row row = ra.getCurrentRow();
        if(row == null)
          return null;
        values[utf] = new SqlParameter().setDouble(row.getId());
      }
      else
      {
        DatasetField field = ra.findfieldById(f.getId());
        // If any configured field is absent from the dataset, the whole result is null rather than
        // partly filled.
        if(field == null)
          return null;
        SqlDataType type = f.getType().toSqlDataType();
        // A null field becomes a typed null parameter, so the SQL type is kept for later binding.
        if(field.getIsNull())
          values[utf] = new SqlParameter(type);
        else
          switch(type)
          {
            // Numbers are turned into booleans by testing for nonzero. Types not listed in this
            // switch leave their slot null.
            case BOOLEAN:
              values[utf] = new SqlParameter().setBoolean(field.getAsNumber() != 0);
              break;
            case INTEGER:
            case DOUBLE:
              values[utf] = new SqlParameter().setDouble(field.getAsNumber());
              break;
            case STRING:
            case UNICODE:
              values[utf] = new SqlParameter().setString(field.getAsString());
              break;
            case DATE_TIME:
            case TIMESTAMP:
              values[utf] = new SqlParameter().setDateTime(field.getAsNumber());
              break;
            case BLOB:
            case GEOMETRY:
              // A blob value is taken only from a BlobField with a binary object; any other case
              // becomes a typed null.
              if(field instanceof BlobField)
              {
                BlobField blobField = (BlobField)field;
                BinaryObject bin = blobField.getAsBinary();
                if(bin != null)
                  values[utf] = new SqlParameter().setBlob(bin.toByteArray());
                else
                  values[utf] = new SqlParameter(type);
              }
              else
                values[utf] = new SqlParameter(type);
              break;
          }
      }
    }
  }
  return values;
}

/**
Выборка пользователя из базы данных
@return данные, прочитанные из базы данных
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public SqlParameter[] select(SSContext ssContext, double userId) throws SQLException
{
  // Returns null when the table is disabled, the id is zero, or no valid row exists.
  if(!enabled() || userId == 0)
    return null;
  SqlStringBuilder sql = new SqlStringBuilder();
  selectSql(sql);
  sql.append(" where ").append(fields[utfID]).append("=?");
  FieldDescriptor isValidField = fields[utfIsValid];
  // Excludes rows whose IsValid flag is null or false; false is bound as parameter 2.
  if(isValidField != null)
    sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
  // Connects without a host, so the read is not tied to a session.
  DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
  try
  {
    PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
    try
    {
      statement.setDouble(1, userId);
      if(isValidField != null)
        statement.setBoolean(2, false);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        if(!fetch.next())
          return null;
        readSelect(fetch);
        // A second matching row is treated as an error rather than silently choosing one.
        if(fetch.next())
          throw new InformException("В таблице пользователей несколько записей с ID пользователя "+(long)userId);
      }
      finally
      {
        fetch.close();
      }
    }
    finally
    {
      statement.close();
    }
    connection.commit();
  }
  finally
  {
    connection.close();
  }
  // Returns the shared values array; the next read on this object replaces it.
  return values;
}

/**
Выборка пользователя по первичному ключу
@return данные, прочитанные из базы данных
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public SqlParameter[] selectByRecordId(SSContext ssContext, double recordId) throws SQLException
{
  if(!enabled() || recordId == 0)
    return null;
  SqlStringBuilder sql = new SqlStringBuilder();
  selectSql(sql);
  // No IsValid filter here, so records marked not in use are also returned.
  sql.append(" where ").append(primaryKey).append("=?");
  DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
  try
  {
    PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
    try
    {
      statement.setDouble(1, recordId);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        if(!fetch.next())
          return null;
        readSelect(fetch);
        if(fetch.next())
          throw new InformException("В таблице пользователей несколько записей с первичным ключом "+(long)recordId);
      }
      finally
      {
        fetch.close();
      }
    }
    finally
    {
      statement.close();
    }
    connection.commit();
  }
  finally
  {
    connection.close();
  }
  return values;
}

/**
Выбрать всех пользователей из базы по имени пользователя
@param login логин пользователя в нижнем регистре
@return результирующий набор данных для просмотра выборки
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public ClosableResult selectAll(SSContext ssContext, String login) throws SQLException
{
  // Returns null for a disabled table or an empty login.
  if(!enabled() || Strings.isVoid(login))
    return null;

  SqlStringBuilder sql = new SqlStringBuilder();
  selectSql(sql);
  // Both the column and the bound login are upper-cased, so the match ignores case: "Admin" and
  // "ADMIN" select the same rows.
  sql.append(" where UPPER(").append(fields[utfLogin]).append(")=?");
  FieldDescriptor isValidField = fields[utfIsValid];
  if(isValidField != null)
    sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");

  DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
  try
  {
    PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
    try
    {
      statement.setString(1, login.toUpperCase());
      if(isValidField != null)
        statement.setBoolean(2, false);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        // Ownership of connection, statement and cursor passes to the ClosableResult, and the
        // caller must close it. Nulling the locals keeps the finally blocks from closing them; if
        // the constructor throws, the locals are still set and each finally closes its own
        // resource.
        ClosableResult result = new ClosableResult(connection, statement, fetch, true);
        fetch = null;
        statement = null;
        connection = null;
        return result;
      }
      finally
      {
        if(fetch != null)
          fetch.close();
      }
    }
    finally
    {
      if(statement != null)
        statement.close();
    }
  }
  finally
  {
    if(connection != null)
      connection.close();;
  }
}

/**
Выборка всех пользователей из базы данных по фильтру
@param users куда добавлять результаты выборки
@param filter фильтр на выборку пользователей. каждое поле в фильтре имеет каждое поле соединением по &
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public void selectFiltered(SSContext ssContext, DoubleSet users, boolean deleted, IntHashMap<SqlParameter> filter) throws SQLException
{
  // A disabled table adds nothing to users.
  if(!enabled())
    return;
  SqlParameterList params = new SqlParameterList();
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("select ").append(fields[utfID]).append(" from ").appendFull(table);
  SqlStringBuilder filterSql = new SqlStringBuilder();
  // Holds the separator for the next condition; it becomes " and " once any condition is written.
  String and = "";
  if(fields[utfDeleted] != null)
  {
    // Both branches bind false: deleted=true selects rows whose flag is not null and not false,
    // and deleted=false selects rows whose flag is false or null.
    if(deleted)
      filterSql.append(fields[utfDeleted]).append("<>? and ").append(fields[utfDeleted]).append(" is not null");
    else
      filterSql.append('(').append(fields[utfDeleted]).append("=? or ").append(fields[utfDeleted]).append(" is null)");
    params.add(new SqlParameter().setBoolean(false));
    and = " and ";
  }
  if(filter != null)
    for(IntHashMap.Cursor<SqlParameter> cursor : filter)
    {
      // The parameter's own id is looked up as a field id of the table, and its value is compared
      // for equality.
      FieldDescriptor field = table.getExistingFieldDescriptor(cursor.value.getId());
      filterSql.append(and).append(field).append("=?");
      and = " and ";
      // Parameters are added in the same order as their placeholders; applyTo binds them in list
      // order.
      params.add(cursor.value);
    }
  FieldDescriptor isValidField = fields[utfIsValid];
  if(isValidField != null)
  {
    filterSql.append(and).append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
    params.add(new SqlParameter().setBoolean(false));
  }
  // With no conditions at all, the query selects every row.
  if(filterSql.length() != 0)
    sql.append(" where ").append(filterSql);
  DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select all");
  try
  {
    PreparedStatement statement = connection.prepareStatement("UsersTable.select all", sql.toString());
    try
    {
      params.applyTo(statement);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        // Each matching user id is added to the caller's set; the statement and cursor are closed
        // before returning.
        while(fetch.next())
          users.add(fetch.getAsDouble(1));
      }
      finally
      {
        fetch.close();
      }
    }
    finally
    {
      statement.close();
    }
  }
  finally
  {
    if(connection != null)
      connection.close();
  }
}

/**
Выборка всех пользователей из базы данных
@return результирующий набор данных для просмотра выборки
*/
public ClosableResult selectAll(SSContext ssContext)
{
  // Returns null both when disabled and, through the catch below, on any error, so null does not
  // tell the two apart.
  if(!enabled())
    return null;
  SqlStringBuilder sql = new SqlStringBuilder();
  selectSql(sql);
  FieldDescriptor isValidField = fields[utfIsValid];
  if(isValidField != null)
    sql.append(" where ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");

  // Every Throwable is logged and turned into a null result instead of being propagated.
  try
  {
    DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select all");
    try
    {
      PreparedStatement statement = connection.prepareStatement("UsersTable.select all", sql.toString());
      try
      {
        if(isValidField != null)
          statement.setBoolean(1, false);
        ResultSet fetch = statement.executeQuery(ssContext);
        try
        {
          // Same ownership hand-over as in selectAll by login: the caller must close the returned
          // result.
          ClosableResult result = new ClosableResult(connection, statement, fetch, true);
          fetch = null;
          statement = null;
          connection = null;
          return result;
        }
        finally
        {
          if(fetch != null)
            fetch.close();
        }
      }
      finally
      {
        if(statement != null)
          statement.close();
      }
    }
    finally
    {
      if(connection != null)
        connection.close();;
    }
  }
  catch(Throwable ex)
  {
    Core.logger.error(null, ex);
    return null;
  }
}

/**
Выборка всех пользователей из базы данных по группе
@param ssContext контекст пользователя СС. может быть null
@param groupID код родительской группы
@return результирующий набор данных для просмотра выборки
*/
public ClosableResult selectByGroup(SSContext ssContext, double groupID)
{
  if(!enabled())
    return null;
  SqlStringBuilder sql = new SqlStringBuilder();
  selectSql(sql);
  FieldDescriptor isValidField = fields[utfIsValid];
  sql.append(" where ");
  // Group 0 matches users whose group is NULL or 0; in both branches groupID is bound at index 1.
  if(groupID == 0)
    sql.append('(').append(fields[utfGroup]).append(" is null or ").append(fields[utfGroup]).append("=?)");
  else
    sql.append(fields[utfGroup]).append("=?");
  // Parentheses keep the IsValid test a single and-term next to the group condition.
  if(isValidField != null)
    sql.append(" and ").append('(').append(isValidField).append(" is not null and ").append(isValidField).append("<>?)");

  try
  {
    DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select all");
    try
    {
      PreparedStatement statement = connection.prepareStatement("UsersTable.select all", sql.toString());
      try
      {
        statement.setDouble(1, groupID);
        if(isValidField != null)
          statement.setBoolean(2, false);
        ResultSet fetch = statement.executeQuery(ssContext);
        try
        {
          // The ClosableResult takes over connection, statement and cursor; the caller closes it
          // when done.
          ClosableResult result = new ClosableResult(connection, statement, fetch, true);
          fetch = null;
          statement = null;
          connection = null;
          return result;
        }
        finally
        {
          if(fetch != null)
            fetch.close();
        }
      }
      finally
      {
        if(statement != null)
          statement.close();
      }
    }
    finally
    {
      if(connection != null)
        connection.close();;
    }
  }
  catch(Throwable ex)
  {
    Core.logger.error(null, ex);
    return null;
  }
}

/**
Выборка пользователя из базы данных
@param login логин пользователя в нижнем регистре
@return данные, прочитанные из базы данных
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public SqlParameter[] select(SSContext ssContext, String login) throws SQLException
{
  // Returns null for a disabled table, an empty login, or no valid row.
  if(!enabled() || Strings.isVoid(login))
    return null;

  SqlStringBuilder sql = new SqlStringBuilder();
  selectSql(sql);
  sql.append(" where UPPER(").append(fields[utfLogin]).append(")=?");
  FieldDescriptor isValidField = fields[utfIsValid];
  if(isValidField != null)
    sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");

  DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
  try
  {
    PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
    try
    {
      // The login is upper-cased to match the UPPER() applied to the column, so the lookup ignores
      // case.
      statement.setString(1, login.toUpperCase());
      if(isValidField != null)
        statement.setBoolean(2, false);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        if(!fetch.next())
          return null;
        readSelect(fetch);
        // Two valid rows with the same login (ignoring case) are an error.
        if(fetch.next())
          throw new InformException("В таблице пользователей несколько записей с именем пользователя "+login);
      }
      finally
      {
        fetch.close();
      }
    }
    finally
    {
      statement.close();
    }
    connection.commit();
  }
  finally
  {
    connection.close();
  }
  return values;
}

/**
Выборка всех пользвателей с повторяющимся именем
@return данные, прочитанные из базы данных
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public ClosableResult selectLoginConflicts(SSContext ssContext, String login, double userId) throws SQLException
{
  // Checks only table, not enabled(), and selects just the user id column.
  if(table == null || Strings.isVoid(login))
    return null;
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("select ").append(fields[utfID]).append(" from ").appendFull(table);
  sql.append(" where UPPER(").append(fields[utfLogin]).append(")=?");
  // A nonzero userId excludes that user's own row, so renaming a user does not conflict with
  // itself.
  if(userId != 0)
    sql.append(" and ").append(fields[utfID]).append("<>?");
  FieldDescriptor isValidField = fields[utfIsValid];
  if(isValidField != null)
    sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");

  DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
  try
  {
    PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
    try
    {
      statement.setString(1, login.toUpperCase());
      // idx tracks the next placeholder, because the optional conditions shift the IsValid
      // parameter between index 2 and 3.
      int idx = 2;
      if(userId != 0)
        statement.setDouble(idx++, userId);
      if(isValidField != null)
        statement.setBoolean(idx++, false);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        // The caller owns and must close the returned result.
        ClosableResult result = new ClosableResult(connection, statement, fetch, true);
        fetch = null;
        statement = null;
        connection = null;
        return result;
      }
      finally
      {
        if(fetch != null)
          fetch.close();
      }
    }
    finally
    {
      if(statement != null)
        statement.close();
    }
  }
  finally
  {
    if(connection != null)
      connection.close();
  }
}

/** Использование закэшированных параметров, полученных из ResultSet */
public SqlParameter[] getValues(ResultSet resultSet)
{
  // Reads the cursor's current row, which must have the column layout produced by selectSql.
  if(resultSet == null)
    return null;
  try
  {
    readSelect(resultSet);
  }
  catch(SQLException e)
  {
    // SQL errors are logged and reported as a null result.
    Core.logger.error(null, e);
    return null;
  }
  return values;
}

/** @return идентификатор таблицы пользователей */
public double getTableID()
{
  // Gives 0 when no users table is configured.
  return (table != null) ? table.getNodeId() : 0;
}

/**GetField */
public FieldDescriptor field(int utf)
{
  // Null when the attribute is not configured; an index outside 0..utfCount-1 throws
  // ArrayIndexOutOfBoundsException.
  return fields[utf];
}

/**
Получить поле таблицы пользователей
@param utf идентификатор поля
@return дескриптор поля
@throws InformException если таблица пользователей настроена некорректно
*/
public FieldDescriptor validField(int utf)
{
  FieldDescriptor field = fields[utf];
  // Turns a missing field into an InformException naming the attribute's descriptor and index.
  if(field == null)
    throw new InformException("Не найдено поле \""+UTF_DESC[utf]+"\" ["+utf+"] в таблице пользователей");
  return field;
}

/** @return первичный ключ */
public FieldDescriptor pkfield()
{
  // Null until the constructor has validated a table.
  return primaryKey;
}

/** Прочитать данные из курсора */
private void readSelect(ResultSet fetch) throws SQLException
{
  // Replaces the shared values array with the row read through the inherited helper, in fields
  // order.
  values = readSelect(fetch, fields);
}

/** Сформировать часть запроса, относящуюся к списку полей */
private void selectSql(SqlStringBuilder sql)
{
  // Starts with a space instead of a comma, so the first column follows "select" directly and each
  // later one is preceded by ",".
  char comma = ' ';
  sql.append("select");
  for(int utf = 0;utf < fields.length;utf++)
  {
    FieldDescriptor f = fields[utf];
    if(null == f)
    {
      // Clears slots of unconfigured attributes in the previous result, so a stale value cannot be
      // read for them.
      if(values != null)
        values[utf] = null;
    }
    else
    {
      sql.append(comma).append(f);
      comma = ',';
    }
  }
  // The primary key is appended last only when it is a separate column; insertUserEx reads it by
  // column count. Example: with the five mandatory fields and a separate key, the query is "select
  // ID,Login,Group,Settings,Locked,PK from T".
  if(fields[utfID] != primaryKey)
    sql.append(',').append(primaryKey);
  sql.append(" from ").appendFull(table);
}

/**
 * Indexed by the utf constants; a null slot means that attribute is not configured in the table.
 */
private final FieldDescriptor[] fields = new FieldDescriptor[utfCount];
/**
 * The table's record id field, compared by reference with fields[utfID] to detect a separate key
 * column.
 */
private FieldDescriptor primaryKey = null;
/**
 * The last row read by any select method, shared across calls and replaced by each new read.
 */
private SqlParameter[] values = null;

/**
 * Indexes into fields and UTF_DESC; the order of UTF_DESC entries must match these values.
 */
public static final int utfID = 0;
public static final int utfLogin = 1;
public static final int utfGroup = 2;
public static final int utfSettings = 3;
public static final int utfLocked = 4;
//дополнительные свойства
public static final int utfFIO = 5;
public static final int utfIsValid = 6;
public static final int utfIcon = 7;
public static final int utfPhone = 8;
public static final int utfEMail = 9;
public static final int utfCardID = 10;
public static final int utfDeleted = 11;
public static final int utfServiceAccount = 12;
//настройки доменной аутентификации и старта сервера
public static final int utfActiveDirectory = 13;
public static final int utfInheritedStartup = 14;
public static final int utfRootNode = 15;
public static final int utfStartNode = 16;
public static final int utfStartAction = 17;
public static final int utfStartScript = 18;
public static final int utfStartWebNode = 19;

public static final int utfServerManaged = 20;
public static final int utfServerManagedEndDate = 21;
/**
 * Array size for fields, values and UTF_DESC, one past the highest attribute index.
 */
public static final int utfCount = 22;

/** @return исключительно важное поле или нет */
public static boolean isImportantField(int utf)
{
  // The five attributes without which the constructor disables the table; all other attributes are
  // optional.
  switch(utf)
  {
  case utfID:
  case utfLogin:
  case utfGroup:
  case utfSettings:
  case utfLocked:
    return true;
  default:
    return false;
  }
}

/**
 * Display name and allowed field types for each attribute, in utf index order; the constructor
 * uses the names in error messages and the types to validate fields.
 */
private static final SystemFieldDesc[] UTF_DESC = new SystemFieldDesc[]
{
//0 ID
  new SystemFieldDesc("ID", keyTypes),
//1 Login
  new SystemFieldDesc("Имя пользователя", strTypes),
//2 UserGroup
  new SystemFieldDesc("Группа", metaTypes),
//3 UserSettings
  new SystemFieldDesc("Настройки", blobTypes),
//4 IsLocked
  new SystemFieldDesc("Пользователь заблокирован", boolTypes),
//дополнительные свойства
//5 FIO
  new SystemFieldDesc("Ф.И.О.", strTypes),
//6 IsValid
  new SystemFieldDesc("Признак использования записи", boolTypes),
//7 UserIcon
  new SystemFieldDesc("Рисунок", intTypes),
//8 Phone
  new SystemFieldDesc("Телефон", strTypes),
//9 EMail
  new SystemFieldDesc("e-mail", strTypes),
//10 CardID
  new SystemFieldDesc("Card ID", keyTypes),
//11 IsDeleted
  new SystemFieldDesc("Пользователь удален", boolTypes),
//12 IsServiceAccount
  new SystemFieldDesc("Служебная учетная запись", boolTypes),
//настройки доменной аутентификации и настройки старта комплиента
//13 ActiveDirectory
  new SystemFieldDesc("Признак доменной аутентификации", boolTypes),
//14 InheritedStartup
  new SystemFieldDesc("Признак наследования стартовых настроек", boolTypes),
//15 RootNode
  new SystemFieldDesc("Корневой узел", metaTypes),
//16 StartNode
  new SystemFieldDesc("Стартовый узел", metaTypes),
//17 StartAction
  new SystemFieldDesc("Действие для стартового узла", intTypes),
//18 StartScript
  new SystemFieldDesc("Стартовый сценарий", metaTypes),
//19 StartWebNode
  new SystemFieldDesc("Стартовый узел (web)", metaTypes),
//20 ServerManaged
  new SystemFieldDesc("Управление сервером: признак", boolTypes),
//21 ServerManagedEndDate
  new SystemFieldDesc("Управление сервером: дата актуальности", dateTypes),
};

}
