package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedReader;
import inform.agent.CoreConsts;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

/**
Доступ к таблице ролей пользователей из таблицы пользователей: одна запись на пару пользователь-роль
*/
public class RolesTable extends SystemTable
{
/**
Произвести инициализацию объекта
@throws IOException в случае ошибки в настройках хранилища
*/
public RolesTable() throws IOException
{
  this(((ServerNode)MtdEngine.getValidNode(CoreConsts.SERVER_NODE_ID)).descriptor(), true);
}

/**
Произвести инициализацию объекта
@param descriptor дескриптор узла Сервер
@throws IOException в случае ошибки в настройках хранилища
*/
public RolesTable(ServerNode.Descriptor descriptor) throws IOException
{
  this(descriptor, true);
}

/**
Произвести инициализацию объекта
@param descriptor дескриптор узла Сервер
@param throwExceptions флаг, указывающий на то, что необходимо выкидывать исключение в случае ошибки
@throws IOException в случае ошибки в настройках хранилища
*/
public RolesTable(ServerNode.Descriptor descriptor, boolean throwExceptions) throws IOException
{
  // The settings use the layout of the users table settings: tag 1 the table, tag 2 a field
  // number followed by tag 3 its field id, tag 4 the enabled flag.
  byte[] content = descriptor.rolesTable;
  // Without settings, table stays null and the roles table is treated as not used, with no error
  // even when throwExceptions is set.
  if(content == null || content.length == 0)
    return;
  TaggedReader in = new TaggedReader(content);
  BitSet loadedRtf = new BitSet();
  while(in.next())
    switch(in.getCurrentTag())
    {
      case 1: //таблица ролей
        double tableId = in.getNodeID();
        // A table id of 0 means no table was chosen; this returns quietly even when
        // throwExceptions is set.
        if(tableId == 0)
          return;
        table = TableDescriptor.getIfExists(tableId);
        if(table == null)
        {
          if(throwExceptions)
            throw new InformException("Таблица ролей пользователей не найдена ["+(long)tableId+"]");
          return;
        }
        break;
      case 2: //поле таблицы ролей
        // A field entry can be resolved only against a table read before it, so settings that list
        // a field first leave the object unconfigured.
        if(table == null)
          return;
        int rtf = in.getInt();
        loadedRtf.set(rtf);
        // The number is recorded as listed even when it is out of range; such entries are then
        // skipped.
        if(rtf < 0 || fields.length <= rtf)
          break;
        // The field id comes from tag 3 that follows the field number.
        fields[rtf] = table.getFieldDescriptor(in.getInt(3));
        break;
      case 4: //признак включения
        enabled = in.getBoolean();
        break;
    }
  // Both fields are required; a missing or mistyped one leaves the table unconfigured.
  for(int rtf = 0;rtf < fields.length;rtf++)
  {
    FieldDescriptor field = fields[rtf];
    SystemFieldDesc d = RTF_DESC[rtf];
    if(field == null || !d.isValid(field.getType().toInt()))
    {
      // Resetting table marks the object as unconfigured; t is kept only for the message.
      TableDescriptor t = table;
      table = null;
      if(throwExceptions)
      {
        if(field != null)
          throw new InformException("Поле "+field.getCaption()+"("+d.name+") таблицы ролей пользователей имеет неверный тип (таблица: "+t.toString()+")");
        // The number was listed, but its field id did not resolve to a field of the table.
        if(loadedRtf.get(rtf))
          throw new InformException("В таблице ролей пользователей не настроено поле "+d.name+" (таблица "+t.toString()+")");
        throw new InformException("В структуре таблицы ролей пользователей не найдено поле "+d.name+" (таблица "+t+")");
      }
      return;
    }
  }
  // A record id field of its own is filled with generated keys on insert; none is needed when the
  // table has no record id apart from the configured fields.
  primaryKey = table.getRecordIdField();
  // When the record id is the user or the role field, the two inserted values already fill it, so
  // no separate key is written.
  if(primaryKey == fields[rtfUser] || primaryKey == fields[rtfRole])
    primaryKey = null;
}

/**
Выбрать роли пользователя
@return идентификаторы ролей или null, если таблица ролей не используется
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public double[] select(SSContext ssContext, double userId) throws SQLException
{
  // A user id of 0 is answered like a disabled table, with null; a user without roles gets an
  // empty array.
  if(!enabled() || userId == 0)
    return null;
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("select ").append(fields[rtfRole]).append(" from ").appendFull(table).
    append(" where ").append(fields[rtfUser]).append("=?");
  DoubleList roles = new DoubleList(4);
  // The query runs on its own connection, committed and closed here, apart from any transaction of
  // the caller.
  DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "RolesTable.select by userId");
  try
  {
    PreparedStatement statement = connection.prepareStatement("RolesTable.select by userId", sql.toString());
    try
    {
      statement.setDouble(1, userId);
      ResultSet fetch = statement.executeQuery(ssContext);
      try
      {
        while(fetch.next())
          roles.add(fetch.getDouble(1));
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
  return roles.toArray();
}

/**
Заменить роли пользователя; выполняется в транзакции вызывающего
@param connection соединение с базой данных таблицы пользователей
@param rolesPrimaryKeys значения первичного ключа новых записей, по одному на роль
@throws SQLException в случае возникновения ошибки при выполнении запроса
*/
public void update(SSContext ssContext, ServerSideHost ssHost, DatabaseConnection connection,
  double userId, double[] roles, double[] rolesPrimaryKeys) throws SQLException
{
  // Nothing is committed here; the delete and the inserts become visible only when the caller
  // commits connection.
  if(!enabled() || userId == 0)
    return;
  SqlStringBuilder sql = new SqlStringBuilder();
  sql.append("delete from ").appendFull(table).append(" where ").append(fields[rtfUser]).append("=?");
  PreparedStatement statement = connection.prepareStatement("RolesTable.update", sql.toString());
  try
  {
    statement.setDouble(1, userId);
    statement.executeUpdate(ssContext);
  }
  finally
  {
    statement.close();
  }
  // An empty roles array just removes all of the user's roles.
  if(roles.length == 0)
    return;
  sql = new SqlStringBuilder();
  sql.append("insert into ").appendFull(table).append(" (");
  if(primaryKey != null)
    sql.append(primaryKey).append(',');
  sql.append(fields[rtfUser]).append(',').append(fields[rtfRole]).append(") values (");
  if(primaryKey != null)
    sql.append("?,");
  sql.append("?,?)");
  statement = connection.prepareStatement("RolesTable.update", sql.toString());
  try
  {
    for(int i = 0;i < roles.length;i++)
    {
      // Parameter positions shift with the key: with it 1 key, 2 user, 3 role; without it 1 user,
      // 2 role.
      int p = 0;
      if(primaryKey != null)
        statement.setDouble(++p, rolesPrimaryKeys[i]);
      statement.setDouble(++p, userId);
      statement.setDouble(++p, roles[i]);
      statement.executeUpdate(ssContext);
    }
  }
  finally
  {
    statement.close();
  }
}

/**GetField */
public FieldDescriptor field(int rtf)
{
  // rtf must be rtfUser or rtfRole; the result is null while the table is unconfigured.
  return fields[rtf];
}

/** @return первичный ключ или null, если его не надо заполнять */
public FieldDescriptor primaryKey()
{
  return primaryKey;
}

private final FieldDescriptor[] fields = new FieldDescriptor[rtfCount];
private FieldDescriptor primaryKey = null;

public static final int rtfUser = 0;
public static final int rtfRole = 1;
public static final int rtfCount = 2;

private static final SystemFieldDesc[] RTF_DESC = new SystemFieldDesc[]
{
//0 UserID
  new SystemFieldDesc("ID пользователя", keyTypes),
//1 RoleID
  new SystemFieldDesc("Роль", metaTypes),
};

}
