/*
 * Represents one SQL statement with its text, parameters and target table, run on a
 * DatabaseConnection. Both execute methods prepare the statement and attach the timeout, table
 * descriptor and parameters. executeUpdate closes the statement itself, while executeQuery hands
 * it to a ClosableResult that the caller must close. When an update fails with a unique-index
 * violation, the command builds diagnostic text with the index's key values and the ids of rows
 * already holding them. It uses the position of each field id in modifiedFields as its index into
 * params.
 */
package inform.agent.db.utils;

import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.scripts.SSContext;
import inform.common.Exceptions;

import java.sql.SQLException;
import java.util.ArrayList;

public class SqlCommand
{
  public SqlStringBuilder sqlText;
  public SqlParameterList params;
  public boolean avoidBatch;

  /**
   * Идентификатор записи.
   */
  public double rowId;
  public boolean recordIdValid;

  /**
   * Дескриптор таблицы, данные для которой формируются в этом запросе.
   */
  private TableDescriptor tableDescriptor = null;

  /**
   * Список изменяемых полей записи.
   * При разборе конфликтов определяет параметры, которые нужно исключить из набора данных для
   * получения конфликтующих записей на сервере.
   */
  SqlCommandBatch.OrderedIntegerSet modifiedFields = null;

  public SqlCommand()
  {
    sqlText = new SqlStringBuilder();
    params = new SqlParameterList();
    avoidBatch = false;
    rowId = 0;
    recordIdValid = false;
  }

  public int executeUpdate(SSContext ssContext, DatabaseConnection database) throws SQLException
  {
    // A command with no parameters returns 0 without touching the database.
    if (params.isEmpty())
      return 0;

    PreparedStatement statement = database.prepareStatement("SqlCommand", sqlText.toString());
    try
    {
      statement.setQueryTimeout();
      statement.setTableDesc(tableDescriptor);
      params.applyTo(statement);

      try
      {
        return statement.executeUpdate(ssContext);
      }
      catch (SQLException ex)
      {
        // Восстанавливаем транзакцию после ошибки запроса.
        database.restoreTransactionAfterException(false);

        StringBuilder msg = new StringBuilder();
        if (analyseUniqueIndexConstraint(database, ex, msg))
        {
          msg.append(statement.getLogMessage());
          // The diagnostic text goes into the SQLState argument of the three-argument SQLException
          // constructor, with the original exception kept as the cause.
          throw new SQLException(ex.getMessage(), msg.toString(), ex);
        }
        throw ex;
      }
    }
    finally
    {
      // Runs on success and on every rethrow alike.
      statement.close();
    }
  }

  /**
   * Закрытие полученного результата в вызывающей процедуре является обязательным.
   * @param ssContext
   * @param database
   * @return Результат
   * @throws SQLException
   */
  public ClosableResult executeQuery(SSContext ssContext, DatabaseConnection database) throws SQLException
  {
    PreparedStatement statement = database.prepareStatement("SqlCommand", sqlText.toString());
    try
    {
      statement.setQueryTimeout();
      statement.setTableDesc(tableDescriptor);
      params.applyTo(statement);
      // On success the statement stays open; closing it is the ClosableResult's job.
      return new ClosableResult(statement, statement.executeQuery(ssContext));
    }
    catch (SQLException ex)
    {
      // Close failures are only logged, so the caller receives the original SQLException.
      try
      {
        statement.close();
      }
      catch (Throwable e)
      {
        Core.logger.error(null, e);
      }
      throw ex;
    }
  }

  /**
   * Fresh builder and list objects replace the old ones, so references taken earlier keep their
   * old contents. tableDescriptor and avoidBatch are not reset.
   */
  public void clear()
  {
    sqlText = new SqlStringBuilder();
    params = new SqlParameterList();
    if (modifiedFields != null)
      modifiedFields.clear();
    rowId = 0;
    recordIdValid = false;
  }

  public TableDescriptor getTableDescriptor()
  {
    return tableDescriptor;
  }

  public void setTableDescriptor(TableDescriptor tableDescriptor)
  {
    this.tableDescriptor = tableDescriptor;
  }

  /**
   * Добавляет поле в список изменяемых полей записи.
   * @param fieldId Поле записи
   */
  public void addModifiedField(int fieldId)
  {
    if (modifiedFields == null)
      modifiedFields = new SqlCommandBatch.OrderedIntegerSet();
    modifiedFields.add(fieldId);
  }

  /**
   * Устанавливает тип DML  команды - INSERT или UPDATE.
   * @param isInsert true - если это INSERT
   */
  public void setUpdateType(boolean isInsert)
  {
    if (modifiedFields == null)
      modifiedFields = new SqlCommandBatch.OrderedIntegerSet();
    modifiedFields.isInsert = isInsert;
  }

  /**
   * Expects modifiedFields to be non-null. A field's position in modifiedFields is used as its
   * index into params, so fields must be registered in the same order their parameters were added.
   * For example, with modifiedFields [7, 3], field id 3 reads params.get(1).
   */
  void selectUniqueViolationRecords(DatabaseConnection connection, IndexDescriptor index, StringBuilder msg)
  {

    if (index == null)
      return;
    FieldDescriptor recordIdField = tableDescriptor.getRecordIdField();
    if (recordIdField == null)
      return;

    // Реализация такая: есть список параметров , которые используются в запросе.
    // Для каждого поля уникального индекса проверяем, совпадает ли оно с каким - то
    // используемым параметром. Если совпадает, переносится
    // параметр для использования в дальнейшем, если не совпадает,
    // информация о поле заносится в список полей для извлечения их на сервере.
    SqlParameterList existingValues = new SqlParameterList();
    // Если все поля уникального индекса пришли с клиента, нет смысла запрашивать ненужные
    // значения с сервера
    SqlStringBuilder s = new SqlStringBuilder();
    s.append("select");
    char comma = ' ';
    ArrayList<FieldDescriptor> ef = new ArrayList<FieldDescriptor>();

    boolean needSelectValue = false;

    // Index fields sent by the client reuse their parameter; any others are read back from the
    // server by record id.
    for (FieldDescriptor e: index.getFields())
    {
      int pi = modifiedFields.indexOf(e.getId());
      if (pi >= 0)
      {
        SqlParameter p = params.get(pi).clone();
        p.setId(e.getId());
        existingValues.add(p);
      }
      else
      {
        s.append(comma).append(e);
        comma = ',';
        ef.add(e);
        needSelectValue = true;
      }
    }

    if (needSelectValue)
    {
      s.append(" from ").append(tableDescriptor).append(" where ").append(recordIdField).append("=?");
      int recordIdIndex = modifiedFields.indexOf(recordIdField.getId());
      // If the record id is not among the modified fields, nothing more is added to msg.
      if (recordIdIndex < 0)
        return;
      SqlParameter p = params.get(recordIdIndex).clone();
      try
      {
        PreparedStatement statement = connection.prepareStatement("SqlCommandBatch", s.toString());
        try
        {
          p.applyTo(1, statement);
          ResultSet fetch = statement.executeQuery(null);
          try
          {
            // When no row is found, server-only fields get no parameter and are later treated as
            // null. Types without a case get a parameter with no value set.
            if (fetch.next())
              for (int i = 0; i < ef.size(); i++)
              {
                FieldDescriptor e = ef.get(i);
                p = new SqlParameter(e.getType().toSqlDataType());
                p.setId(e.getId());
                existingValues.add(p);
                switch (p.getType())
                {
                  case INTEGER:
                  case DOUBLE:
                    p.setDouble(fetch.getAsDouble(i + 1));
                    break;

                  case STRING:
                  case UNICODE:
                    p.setString(fetch.getString(i + 1));
                    break;

                  case DATE_TIME:
                  case TIMESTAMP:
                    p.setDateTime(fetch.getDateTime(i + 1));
                    break;

                  case BOOLEAN:
                    p.setBoolean(fetch.getBoolean(i + 1));
                    break;
                }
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
      }
      catch (Throwable e)
      {
        // Any failure stops the analysis after logging, leaving msg with only the index line.
        Core.logger.error(null, e);
        return;
      }
    }

    // For fields A=5, B null and C null, this builds "where A=? and (B is null or C is null)" and
    // logs "'A'=5,'B'=null,'C'=null".
    SqlStringBuilder sql = new SqlStringBuilder();
    SqlParameterList sqlParameters = new SqlParameterList();
    sql.append("select ").append(recordIdField).append(" from ").append(tableDescriptor);
    sql.append(" where ");

    String and = "";
    StringBuilder nulls = new StringBuilder();
    String or = "";

    msg.append("\nЗначения уникальности:");
    char comma1 = ' ';
    for (FieldDescriptor f: index.getFields())
    {
      boolean is_null = true;
      msg.append(comma1).append("'");
      comma1 = ',';
      f.toLogString(msg);
      msg.append("'=");

      for (SqlParameter p: existingValues)
        if (p.getId() == f.getId())
        {
          if (!p.isNull())
          {
            is_null = false;
            sql.append(and).append(f).append("=?");
            sqlParameters.add(p);
            and = " and ";
            p.getLogValue(msg);
          }
          break;
        }
      if (is_null)
      {
        nulls.append(or).append(f).append(" is null");
        or = " or ";
        msg.append("null");
      }
    }
    if (nulls.length() != 0)
    {
      sql.append(and).append('(').append(nulls).append(')');
      and = " and ";
    }

    DoubleSet ids = new DoubleSet();
    try
    {
      PreparedStatement statement = connection.prepareStatement("SqlCommandBatch", sql.toString());
      try
      {
        statement.setQueryTimeout();
        statement.setTableDesc(tableDescriptor);
        sqlParameters.applyTo(statement);
        ResultSet fetch = statement.executeQuery(null);
        try
        {
          while (fetch.next())
            ids.add(fetch.getAsDouble(1));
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
    catch (SQLException e)
    {
      Core.logger.error(null, e);
    }

    comma1 = ' ';
    msg.append("\nКонфликтующие записи:");
    for (Cursor.Double id: ids)
    {
      msg.append(comma1).append(NumberConverter.doubleToString(id.value));
      comma1 = ',';
    }
    msg.append('\n');
  }

  /**
   * Returns true once the violated index is identified, even if the record lookup inside fails, so
   * executeUpdate wraps the exception. Every earlier check returning false leaves the original
   * exception thrown unchanged.
   */
  private boolean analyseUniqueIndexConstraint(DatabaseConnection database, SQLException ex, StringBuilder msg)
  {
    if (tableDescriptor == null)
      return false;
    if (!tableDescriptor.hasStandartPrimaryKey())
      return false;
    if (modifiedFields == null || modifiedFields.integerList.empty())
      return false;
    SQLException uix = database.tryGetUniqueIndexConstraintException(ex);
    if (uix == null)
      return false;
    IndexDescriptor indexDescriptor = tableDescriptor.extractIndexFromMessage(uix.getMessage());
    if (indexDescriptor == null)
      return false;
    StringBuilder detailing = new StringBuilder();
    StringBuilder callstack = new StringBuilder();
    Exceptions.toString(ex, detailing, callstack);
    msg.append("\nИндекс: ").append(indexDescriptor.getName()).append('[').append(indexDescriptor.getRawName()).append(']');
    try
    {
      selectUniqueViolationRecords(database, indexDescriptor, msg);
    }
    catch (Throwable e)
    {
      Core.logger.error(null, e);
    }
    return true;
  }

}
