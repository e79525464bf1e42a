/*
 * Collects parameter sets for one SQL text and sends them to the database as one
 * prepared-statement batch. A new batch starts when the text changes, when a command avoids
 * batching, or when MAX_BATCH_COUNT sets are pending. Sets arrive through add from SqlCommand
 * objects, or through setSql followed by addBatch. They leave through execute, executeBatch or
 * flush, and a parent batch, when set, is flushed before this one runs. When a batch fails, its
 * sets are re-run one by one, and unique-index conflicts are traced to existing record ids, using
 * modifiedFields to map field ids to parameter slots.
 */
package inform.agent.db.utils;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerList;
import inform.adt.collections.IntegerSet;
import inform.agent.Core;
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

//---------------------------------------------------------------------------

public class SqlCommandBatch
{

  /**
   * Callback fired after each successful execution, once the pending parameter sets have been
   * cleared.
   */
  public interface FlushListener
  {

    void sqlCommandFlushed(SqlCommandBatch command);

  }

//---------------------------------------------------------------------------

  public static class BatchResult
  {
    /**
     * Per-set counts from the batch; in single-statement mode, a one-element array holding the
     * update count.
     */
    public int[] result = null;
    /**
     * Update count reported by the statement after the batch, or by executeUpdate.
     */
    public int updateCount = 0;
    /**
     * Number of parameter sets sent; forced to 1 in single-statement mode.
     */
    public int batchCount = 0;
    /**
     * Record ids of the pending sets, captured before execution because the parameter list is
     * cleared afterwards.
     */
    public double[] records = null;
  }

//---------------------------------------------------------------------------

  public static final int MAX_BATCH_COUNT = 1000;

  /**
   * When true, execute throws unless the update count equals the number of parameter sets.
   */
  private final boolean strictCheckUpdates;

  /**
   * SQL shared by every pending parameter set; a command with different text forces the pending
   * sets out first.
   */
  private String sqlText;

  private final SqlBatchParamList batchParams;

  private TableDescriptor tableDesc = null;

  private final FlushListener flushListener;

  /**
   * Context of the most recent add, addBatch or flush, used when a later call executes sets that
   * are already pending; see getCurrentContext.
   */
  private SSContext currentContext = null;

  /**
   * Batch whose pending sets must reach the database before this one runs; it is flushed with
   * avoidBatch true at the start of execute and executeBatch.
   */
  private SqlCommandBatch parentBatch = null;

  /**
   * Record ids ignored when listing rows that conflict on a unique index.
   */
  private DoubleSet deletedRows = null;

//---------------------------------------------------------------------------

  public SqlCommandBatch()
  { this(null); }

  public SqlCommandBatch(FlushListener flushListener)
  { this(flushListener, false);  }

  public SqlCommandBatch(FlushListener flushListener, boolean strictUpdateCount)
  {
    batchParams = new SqlBatchParamList();
    this.flushListener = flushListener;
    strictCheckUpdates = strictUpdateCount;
  }

//---------------------------------------------------------------------------

  public void setParentBatch(SqlCommandBatch parentBatch)
  { this.parentBatch = parentBatch; }

  public void setDeletedRows(DoubleSet deletedRows)
  { this.deletedRows = deletedRows; }

//---------------------------------------------------------------------------

  public boolean isEmpty()
  { return batchParams.isEmpty(); }

//---------------------------------------------------------------------------

  public int[] execute(DatabaseConnection database, SSContext context)
    throws SQLException
  {
    // An empty batch returns null at once, without flushing the parent.
    if(batchParams.isEmpty()) return null;

// выполняем батч из родительского оператора
    if(parentBatch != null)
    { parentBatch.flush(database, true, context); }

    // Stays null in single-statement mode, where only the update count is used, by the strict
    // check.
    int[] result = null;
    int successfulUpdateCount;
    PreparedStatement statement = database.prepareStatement("SqlCommandBatch", sqlText);

    try
    {
      statement.setQueryTimeout();
      statement.setTableDesc(tableDesc);

      // Batch mode chooses between sending every set through executeBatch and applying the
      // parameters once for a single executeUpdate.
      if (batchParams.isBatchMode())
      {

        try
        {
          batchParams.transferTo(statement);
          result = statement.executeBatch(context);
          successfulUpdateCount = statement.getLastBatchUpdateCount();
        } catch (SQLException batchException)
        {
          // The transaction is restored before analyzeBatchException, which re-runs each set alone
          // on the same connection to locate the failing one.
          database.restoreTransactionAfterException(false);
          final StringBuilder msg = new StringBuilder();
          analyzeBatchException(context, statement, msg);
          msg.append(statement.getLogMessage());
          // The original exception is kept as the cause and its message is reused; the diagnostic
          // text goes in the second argument.
          throw new SQLException(batchException.getMessage(),msg.toString(), batchException);
        }

      } else
      {
        batchParams.transferTo(statement);
        try
        {
          successfulUpdateCount = statement.executeUpdate(context);
        }
        catch (SQLException ex)
        {
          database.restoreTransactionAfterException(false);
          final StringBuilder msg = new StringBuilder();
          // A single-statement failure is analysed as batch index 0, the only pending set.
          analyseUniqueIndexConstraint(context, database, 0,ex, msg);
          msg.append(statement.getLogMessage());
          throw new SQLException(ex.getMessage(), msg.toString(), ex);
        }
      }

      // Example: three pending updates with two rows reported changed gives "only 2 of 3", with
      // per-record details from analyzeBatchStrictUpdateCount.
      if (strictCheckUpdates)
      {
        final int uc = successfulUpdateCount;
        final int bc = batchParams.getBatchCount();
        if (uc != bc)
        {
          final StringBuilder msg = new StringBuilder();
          analyzeBatchStrictUpdateCount(context, statement, msg);
          msg.append(statement.getLogMessage());
          throw new InformException("Удалось применить только " + uc + " из " + bc + " sql-команд").detail(msg.toString());
        }
      }
      // Reached only on success; when an exception leaves, the pending sets and modifiedFields
      // stay as they were.
      batchParams.clear();
      // Field positions belong to one batch, so they restart with the next SQL text.
      if(modifiedFields != null)
        modifiedFields.clear();
      if(flushListener != null)
        flushListener.sqlCommandFlushed(this);
    }
    finally
    {
      statement.close();
    }
    return result;
  }

//---------------------------------------------------------------------------
  public BatchResult executeBatch(DatabaseConnection database, SSContext context)
    throws SQLException
  {
    if(batchParams.isEmpty()) return null;

// выполняем батч из родительского оператора
    if(parentBatch != null)
    { parentBatch.flush(database, true, context); }

    BatchResult result = new BatchResult();

    // Read before execution because the clear further down empties the parameter list.
    result.batchCount = batchParams.getBatchCount();
    result.records = batchParams.getRecordIds();

    PreparedStatement statement = database.prepareStatement("SqlCommandBatch", sqlText);
    try
    {
      statement.setQueryTimeout();
      statement.setTableDesc(tableDesc);

      if (batchParams.isBatchMode())
      {
        try
        {
          batchParams.transferTo(statement);
          result.result = statement.executeBatch(context);
          result.updateCount = statement.getLastBatchUpdateCount();
        } catch (SQLException batchException)
        {
          database.restoreTransactionAfterException(false);
          final StringBuilder msg = new StringBuilder();
          analyzeBatchException(context, statement, msg);
          msg.append(statement.getLogMessage());
          throw new SQLException(batchException.getMessage(),msg.toString(), batchException);
        }

      } else
      {
        batchParams.transferTo(statement);
        // One executeUpdate runs one set, so the count is 1 whatever getBatchCount reported.
        result.batchCount = 1;
        result.result = new int[1];
        try
        {
          // The single update count serves as both the total and the only per-set entry.
          result.updateCount = result.result[0] = statement.executeUpdate(context);
        }
        catch (SQLException ex)
        {
          database.restoreTransactionAfterException(false);
          final StringBuilder msg = new StringBuilder();
          analyseUniqueIndexConstraint(context, database, 0,ex, msg);
          msg.append(statement.getLogMessage());
          throw new SQLException(ex.getMessage(), msg.toString(), ex);
        }
      }

      // Unlike execute, no strict update-count check is applied before clearing.
      batchParams.clear();
      if(modifiedFields != null)
        modifiedFields.clear();
      if(flushListener != null)
        flushListener.sqlCommandFlushed(this);
    }
    finally
    {
      statement.close();
    }
    return result;
  }
//---------------------------------------------------------------------------

  public int getBatchCount()
  { return batchParams.getBatchCount(); }

//---------------------------------------------------------------------------

  public boolean willFlush(SqlCommand command, DatabaseConnection database)
  {
    // Mirrors the condition in add: true only when sets are pending and adding this command would
    // execute them first.
    if(batchParams.isEmpty()) return false;

    String commandSql = command.sqlText.toString();
    // Example: with 1000 sets pending and the same SQL, getBatchCount() >= MAX_BATCH_COUNT makes
    // this true.
    return command.avoidBatch || !commandSql.equals(sqlText) ||
      batchParams.getBatchCount() >= MAX_BATCH_COUNT;
  }

//---------------------------------------------------------------------------

  public void add(SqlCommand command, DatabaseConnection database, SSContext context)
    throws SQLException
  {
    // Uses the record id carried by the command itself.
    add(command,database, command.rowId, command.recordIdValid, context);
  }

//---------------------------------------------------------------------------

  public void add(SqlCommand command, DatabaseConnection database, double recordId, boolean recordIdValid, SSContext context)
    throws SQLException
  {
    // The SQL builders are compared as strings, so identical text from different commands shares
    // one batch.
    String commandSql = command.sqlText.toString();
    if(command.avoidBatch ||
      !commandSql.equals(sqlText) || batchParams.getBatchCount() >= MAX_BATCH_COUNT)
    {
      // Pending sets run under the context they were added with, not the new command's.
      if(!batchParams.isEmpty())
        execute(database, getCurrentContext(context));

      sqlText = commandSql;
      // The parameter width comes from the new command, since the following sets belong to the new
      // SQL.
      batchParams.setParamCount(command.params.size());
    }
    else
    { if(batchParams.isEmpty()) batchParams.setParamCount(command.params.size()); }

    // Recorded after any flush, so the set appended now carries this context into a later
    // execution.
    currentContext = context;
    batchParams.appendParams(command.params);
    // Without a valid id, no record id is stored for this set.
    if(recordIdValid)
      batchParams.setRecordId(recordId);

    // Field ids are merged in first-seen order; the command's own list is emptied afterwards so
    // its ids are not carried twice.
    addModifiedFields(command.modifiedFields);
    if(command.modifiedFields != null)
      command.modifiedFields.clear(); // поля перенесены, очищаем список зависимых полей
  }

//---------------------------------------------------------------------------

  public void setSql(String sql, int paramCount)
  {
    // Meant only for a batch whose SQL text is not set yet; with assertions off, a second call
    // replaces the text.
    assert sqlText == null;
    sqlText = sql;
    batchParams.setParamCount(paramCount);
    if(modifiedFields != null)
      modifiedFields.clear();
  }

  public SqlBatchParamList getParameters()
  { return batchParams; }

  /**
   * Returns the parameter list positioned on a new empty set for the caller to fill; a full batch
   * is executed first.
   */
  public SqlBatchParamList addBatch(DatabaseConnection database, SSContext context)
    throws SQLException
  {
    assert  sqlText != null;
    if(batchParams.getBatchCount() >= MAX_BATCH_COUNT)
    {
      execute(database, getCurrentContext(context));
    }
    currentContext = context;
    batchParams.newParamSet();
    return batchParams;

  }

  /**
   * Executes when avoidBatch is true or the batch is full; execute returns at once for an empty
   * batch, so true does not mean rows were written.
   */
  public boolean flush(DatabaseConnection database, boolean avoidBatch, SSContext context)
    throws SQLException
  {
    boolean wasFlushed = false;
    if(avoidBatch || batchParams.getBatchCount() >= MAX_BATCH_COUNT)
    {
      execute(database, getCurrentContext(context));
      wasFlushed = true;
    }
    // Stored even when nothing ran.
    currentContext = context;
    return wasFlushed;
  }

  public TableDescriptor getTableDesc()
  { return tableDesc; }

  public void setTableDesc(TableDescriptor tableDesc)
  { this.tableDesc = tableDesc; }

//---------------------------------------------------------------------------

  void addModifiedFields(OrderedIntegerSet fields)
  {
    // A command without field tracking drops everything gathered so far, so unique-index analysis
    // is later skipped for this batch.
    if(fields == null)
    {
      if(modifiedFields != null)
        modifiedFields.clear();
      return;
    }
    if(modifiedFields == null)
      modifiedFields = new OrderedIntegerSet();
    // The insert flag follows the latest command merged.
    modifiedFields.isInsert = fields.isInsert;
    // Example: existing [5,9] merged with [9,2] gives [5,9,2].
    for(Cursor.Integer c : fields.integerList)
      modifiedFields.add(c.value);
  }

//---------------------------------------------------------------------------

  private OrderedIntegerSet modifiedFields = null;

  /**
   * Keeps field ids in insertion order without duplicates; the position returned by indexOf is
   * used as the parameter slot in selectUniqueViolationRecords.
   */
  static class OrderedIntegerSet // тоже список, но без дублей
  {
    final IntegerSet integerSet = new IntegerSet();
    final IntegerList integerList = new IntegerList(4);
    boolean isInsert = false;

    void add(int value)
    {
      // The set rejects repeats, so the list gets each value once, at its first position.
      if(integerSet.add(value))
        integerList.add(value);
    }

    void clear()
    {
      integerSet.clear();
      integerList.clear();
      isInsert = false;
    }

    int indexOf(int value)
    {
      // The hash lookup skips the linear scan for absent values. Example: after adding 7, 3 and 7,
      // indexOf(3) is 1 and indexOf(4) is -1.
      if(integerSet.contains(value))
      {
        int index = 0;
        for(Cursor.Integer c : integerList)
        {
          if(c.value == value) return index;
          index++;
        }
      }
      return -1;
    }
  }

//---------------------------------------------------------------------------

  private boolean selectUniqueViolationRecords(SSContext ssContext, DatabaseConnection connection, int batchIndex, IndexDescriptor index, StringBuilder msg)
  {
    // Builds the index key of the failing set, then lists other records holding the same key;
    // returns true only if at least one such record id is found outside deletedRows.
    if(index == null) return false;
    // Without a record id field the conflicting rows cannot be named, so the analysis stops.
    FieldDescriptor recordIdField = tableDesc.getRecordIdField();
    if(recordIdField == null)
      return false;

    SqlParameterList existingValues = new SqlParameterList();

    //------
    { // получаем значения полей тек. записи
      SqlStringBuilder s = new SqlStringBuilder();
      s.append("select");
      char comma = ' ';
      ArrayList<FieldDescriptor> ef = new ArrayList<FieldDescriptor>();
      boolean needSelectValue = false;
      // Each index field is taken from the batch when it was modified, and otherwise must be read
      // from the stored row.
      for (FieldDescriptor e : index.getFields())
      {
        int pi = modifiedFields.indexOf(e.getId());
        if (pi >= 0)
        {
          // pi is the field's position in modifiedFields, which is its parameter slot within the
          // set at batchIndex.
          SqlParameter p = batchParams.transferParam(pi, batchIndex);
          p.setId(e.getId());
          existingValues.add(p);
        } else
        {
          s.append(comma).append(e);
          comma = ',';
          ef.add(e);
          needSelectValue = true;
        }
      }

      if (needSelectValue)
      {
        // Example: an index on A and B with only A modified gives "select B from <table> where <id
        // field>=?".
        s.append(" from ").append(tableDesc).append(" where ").append(recordIdField).append("=?");
        SqlParameter p;
        PreparedStatement statement;
        int recordIdIndex = modifiedFields.indexOf(recordIdField.getId());
        // The lookup needs the record id among the batch parameters; without it the analysis gives
        // up.
        if (recordIdIndex < 0) return false;

        p = batchParams.transferParam(recordIdIndex, batchIndex);

        try
        {
          statement = connection.prepareStatement("SqlCommandBatch", s.toString());
          try
          {

            p.applyTo(1, statement);

            ResultSet fetch = statement.executeQuery(ssContext);
            try
            {
              // With no matching row, the fields selected here get no values and are later treated
              // as null.
              if (fetch.next())
              {
                // Result columns follow the order of ef, hence column i + 1.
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
                  }
                }
              }
            } finally
            {
              fetch.close();
            }

          } finally
          {
            statement.close();
          }
        }catch (Throwable e)
        {
          // Any failure reading the stored row is logged and ends the analysis with false.
          Core.logger.error(null,e);
          return false;
        }
      }
    } // получаем значения полей тек. записи
    //------------
    SqlStringBuilder sql = new SqlStringBuilder();
    SqlParameterList sqlParameters = new SqlParameterList();
    sql.append("select ").append(recordIdField).append(" from ").append(tableDesc);
    sql.append(" where ");
    String and = "";
    StringBuilder nulls = new StringBuilder();
    String or = "";

    msg.append("\nЗначения уникальности:");
    char comma = ' ';
    // Fields with values become equality terms joined by and, while fields without values are
    // gathered into one or-group.
    for(FieldDescriptor f : index.getFields())
    {
      boolean is_null = true;
      msg.append(comma).append("'");
      comma = ',';
      f.toLogString(msg);
      msg.append("'=");
      for(SqlParameter p : existingValues)
      {
        if(p.getId() == f.getId())
        {
          if(!p.isNull())
          {
            is_null = false;
            sql.append(and).append(f).append("=?");
            sqlParameters.add(p);
            and = " and ";
            p.getLogValue(msg);
          }
          break;
        }
      }
      // Reached both for a null value and for a field with no value found.
      if(is_null)
      {
        nulls.append(or).append(f).append(" is null");
        or = " or ";
        msg.append("null");
      }
    }
    if(nulls.length() != 0)
    {
      // Example: A=5 with B and C null gives "where A=? and (B is null or C is null)".
      sql.append(and).append('(').append(nulls).append(')');
      and = " and ";
    }

    DoubleSet ids  = new DoubleSet();
    try
    {
      final PreparedStatement statement = connection.prepareStatement("SqlCommandBatch", sql.toString());
      try
      {
        statement.setQueryTimeout();
        statement.setTableDesc(tableDesc);
        sqlParameters.applyTo(statement);
        ResultSet fetch = statement.executeQuery(ssContext);
        try
        {
          while(fetch.next())
          {
            final double recordId = fetch.getAsDouble(1);
            // Rows already in deletedRows are skipped so they are not reported as conflicts.
            if(deletedRows != null && deletedRows.contains(recordId)) continue;
            ids.add(recordId);
          }
        }
        finally
        {
          fetch.close();
        }
      }finally
      {
        statement.close();
      }
    }catch(SQLException e)
    { Core.logger.error(null,e); }
    // If the conflict query failed it was only logged, so the message lists no records and the
    // result is false.
    comma = ' ';
    msg.append("\nКонфликтующие записи:");
    for(Cursor.Double id : ids)
    {
      msg.append(comma).append(NumberConverter.doubleToString(id.value));
      comma = ',';
    }
    msg.append('\n');
    return !ids.empty();
  }

//---------------------------------------------------------------------------

  private void analyzeBatchStrictUpdateCount(SSContext context, PreparedStatement statement, StringBuilder msg)
    throws SQLException
  {
    // Re-runs each set alone to find the ones that did not change exactly one row.
    final DatabaseConnection database = statement.connection();
    final int batchCount = batchParams.getBatchCount();

    double[] rows = batchParams.getRecordIds();
    // Without record ids nothing is re-run.
    if(rows == null) return;
    int errorCount = 0;
    for(int i = 0; i < batchCount; i++)
    {
      PreparedStatement singleStatement = null;
      try
      {
        singleStatement = database.prepareStatement("SqlCommandBatch", sqlText);
        singleStatement.setQueryTimeout();
        singleStatement.setTableDesc(tableDesc);
        batchParams.transferTo(i, singleStatement);
        int r = singleStatement.executeUpdate(context);
        // One changed row counts as success for this set.
        if(r == 1)
          continue;

        msg.append("Не обработана запись ");
        if(rows != null && i < rows.length)
          msg.append(" recordId: ").append(NumberConverter.doubleToString(rows[i]));
        msg.append('\n');
        // Stops after the eleventh reported record.
        if(++errorCount > 10) break;
      }
      catch(SQLException ex)
      {
        Core.logger.error(null,ex);
        database.restoreTransactionAfterException(false);
        msg.append("\nBatch index: ").append(i).append('\n');
        if(singleStatement != null)
          msg.append(singleStatement.getLogMessage());
        // When the batch statement's update count differs from the failing index, it points to a
        // second set whose parameters are logged too.
        int uc = statement.getUpdateCount();
        if(uc != -1 && uc != i)
        {
          msg.append("\nBatch index2: ").append(uc).append('\n');
          if(uc < batchCount && singleStatement != null)
            batchParams.logParamValues(uc,msg);
        }
        // The first exception ends the scan.
        break;
      }
      finally
      {
        if(singleStatement != null)
          singleStatement.close();
      }
    }
  }
//---------------------------------------------------------------------------

  private void analyzeBatchException(SSContext context, PreparedStatement statement, StringBuilder message)
    throws SQLException
  {
    // Re-executes every set alone from last to first; for each failure it appends unique-index
    // details or the plain exception text, while successful sets add nothing.
    final DatabaseConnection database = statement.connection();
    final int batchCount = batchParams.getBatchCount();

    message.append("\nBatch count: ").append(batchCount);
    for(int i = batchCount - 1; i >= 0; i--)
    {
      PreparedStatement singleStatement = null;
      try
      {
        singleStatement = database.prepareStatement("SqlCommandBatch", sqlText);
        singleStatement.setQueryTimeout();
        singleStatement.setTableDesc(tableDesc);
        batchParams.transferTo(i, singleStatement);
        singleStatement.execute(context);
      }
      catch(SQLException ex)
      {
        Core.logger.error(null,ex);
        // Restored after each failure, before the next set is run.
        database.restoreTransactionAfterException(false);
        final StringBuilder msg = new StringBuilder();
        msg.append("\nBatch index: ").append(i).append('\n');
        // Index details are appended only when conflicting records were found; otherwise the
        // exception text and its detail are used.
        if(analyseUniqueIndexConstraint(context,database, i, ex, msg))
        {
          if(singleStatement != null)
            msg.append(singleStatement.getLogMessage());
          int uc = statement.getUpdateCount();
          if(uc != -1 && uc != i)
          {
            msg.append("\nBatch index2: ").append(uc).append('\n');
            if(uc < batchCount && singleStatement != null)
              batchParams.logParamValues(uc,msg);
          }
          message.append(msg);
        }
        else
        {
          final StringBuilder detailing = new StringBuilder();
          final StringBuilder callstack = new StringBuilder();
          final String text = Exceptions.toString(ex,detailing,callstack);
          message.append(text).append('\n').append(detailing);
        }
      }
      finally
      {
        if(singleStatement != null)
          singleStatement.close();
      }

    }
  }

//---------------------------------------------------------------------------

  private boolean analyseUniqueIndexConstraint(SSContext context, DatabaseConnection database,int batchIndex,
                                               SQLException ex, StringBuilder msg)
  {
    // Analysis needs a table with a standard primary key and the field positions of this batch;
    // otherwise it returns false.
    if(tableDesc == null || !tableDesc.hasStandartPrimaryKey()
      || modifiedFields == null || modifiedFields.integerList.empty())
      return false;
    // The connection decides whether the exception is a unique-index violation.
    SQLException uix = database.tryGetUniqueIndexConstraintException(ex);
    if(uix == null) return false;
    IndexDescriptor indexDescriptor = null;
    // SQLException iterates over its chain of exceptions and causes; the first message naming an
    // index of this table wins.
    for(Throwable t : uix)
    {
      if(t instanceof SQLException)
      {
        indexDescriptor = tableDesc.extractIndexFromMessage(t.getMessage());
        if(indexDescriptor != null)
          break;
      }
    }
    if(indexDescriptor == null) return false;
    final StringBuilder detailing = new StringBuilder();
    final StringBuilder callstack = new StringBuilder();
    Exceptions.toString(ex,detailing,callstack);
    msg.append("\nИндекс: ").append(indexDescriptor.getName()).append('[').append(indexDescriptor.getRawName()).append(']');

    // Errors during analysis are logged and reported as false, so the caller still rethrows the
    // original exception.
    try
    { return selectUniqueViolationRecords(context,database,batchIndex,indexDescriptor,msg); }
    catch(Throwable e)
    { Core.logger.error(null,e); }
    return false;
  }

//---------------------------------------------------------------------------

  private SSContext getCurrentContext(SSContext context)
  {
    // Falls back to the caller's context when no set has recorded one.
    if(currentContext == null)
      return context;
    return currentContext;
  }

//---------------------------------------------------------------------------

}
