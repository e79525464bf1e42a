/*
 * Finds rows of a table whose reference fields hold values missing from the referenced table. For
 * each reference field it runs one query over a shared connection. With a primary key, the
 * offending rows are collected and grouped per row with the fields that fail. Without one, the
 * offending values are grouped per field. Everything is written once at the end, led by a mode tag
 * that tells the reader which layout follows. The connection is closed in a finally block, and any
 * exception reaching the outer catch is logged and reported through sendError.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.nodes.TableNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

public class CheckConstraints
    extends Request
{
    /**
     * Placeholders in order: the selected column, the checked table, the checked field twice, the
     * referenced key column and the referenced table. The query returns the selected column of
     * every row whose non-null field value is absent from the referenced key column.
     */
    private static
        final String SQL =
            "SELECT %s FROM %s t"
          + " WHERE t.%s IS NOT NULL AND NOT t.%s"
              + " IN ( SELECT %s FROM %s )"
            ;
    
    /**
     * TAG_RESULT_MODE opens the result and carries ROW_ID_RESULT_MODE or VAL_RESULT_MODE; the
     * remaining tags belong to the layouts those modes select.
     */
    private static final int TAG_RESULT_MODE = 0x01;
    private static final int ROW_ID_RESULT_MODE = 0x01;
    private static final int VAL_RESULT_MODE = 0x02; 
    
    private static final int TAG_ROW_ID = 0x02;
    private static final int TAG_FIELD_NAME = 0x03;
    private static final int TAG_FIELD_VAL = 0x04; 
    
    
    public CheckConstraints (final RequestHeader rq)
    {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute () throws Throwable
    {       
		try
		{
		    double tableId = this.getNodeID();
		    
		    TableNode node = this.getNode(tableId, TableNode.class);
	
	        TableDescriptor desc = node.getDescriptor();
	        
	        // Only the first primary key column is used, and whether it exists decides the result
	        // mode for the whole request.
	        FieldDescriptor key = desc.getPrimaryKeyFields().isEmpty()
	            ? null : desc.getPrimaryKeyFields().get(0);
	        DoubleHash<Row> rows = new DoubleHash<Row>();
	        IntegerHash<Val> vals = new IntegerHash<Val>();
	        
	        DatabaseConnection connection =
	            desc.getDatabaseDescriptor().connect(this, "rq:CheckConstraints");
	        try
	        {
		        for (FieldDescriptor f : desc.getFields())
		        {
		            // Only reference fields are checked; other fields issue no query.
		            if (f.getType() == DataType.DIRECTORY)
		            {
		                TableNode refNode = null;
		                try
		                {
		                    refNode = this.getNode(f.getReferenceId(), TableNode.class);
		                }
		                catch (Exception ex)
		                {
		                    Core.logger.error(null, ex);
		                    // A reference that cannot be loaded is reported through sendError and
		                    // skipped, so the remaining fields are still checked.
		                    sendError( String.format
	                            ( "Не удалось получить справочник [%.0f] для поля \"%s\" [%d]"
		                        , f.getReferenceId(), f.getCaption(), f.getId()
		                        ), ""
		                        );
		                    continue;
		                }
		                TableDescriptor refDesc = refNode.getDescriptor();
		                if (refDesc.getPrimaryKeyFields().isEmpty())
		                {
		                    // A referenced table without a primary key aborts the whole check; the
		                    // outer catch turns this into an error reply.
		                    throw new InformException( "У таблицы-справочника "
		                        + refDesc.getCaption()
		                        + " отсутствует первичный ключ"
		                        );
		                }
		                FieldDescriptor refKey = refDesc.getPrimaryKeyFields().get(0);
		                refDesc.getFieldDescriptor(f.getRefFieldId());
		                // Example: key id, table T, field F and referenced key K in table R give
		                // SELECT id FROM T t WHERE t.F IS NOT NULL AND NOT t.F IN ( SELECT K FROM
		                // R ). Without a key the field itself is selected, so its offending values
		                // come back.
		                String _sql = String.format
	                        ( SQL
	                        , key == null ? f.getRawName() : key.getRawName()
	                        , desc.getRawName()
	                        , f.getRawName(), f.getRawName()
	                        , refKey.getRawName()
	                        , refDesc.getDatabaseDescriptor()
	                            .getTableRawName(refDesc.getRawName())
	                        );
	                    PreparedStatement statement = connection.prepareStatement(_sql)
	                        ;
	                    try
	                    {
		                    // The result set is fully consumed here, before the statement is
		                    // closed in the finally block.
		                    ResultSet rs = statement.executeQuery(null);
		                    if (key != null)
		                    {		                    
		                        processForRowIdResultMode(rows, rs, f);
		                    }
		                    else
		                    {
		                        processForValResultMode(vals, rs, f.getId());
		                    }
	                    }
	                    finally
	                    {
	                        statement.close();
	                    }
		            }
		            
		        }
	            
		        ByteArrayOutputStream result = new ByteArrayOutputStream();
		        TaggedWriter writer = new TaggedWriter(result);
		        // The mode written here and the layout written after it are chosen by the same key
		        // test, so they always agree.
		        writer.putInt32
	                ( TAG_RESULT_MODE
	                , key == null ? VAL_RESULT_MODE : ROW_ID_RESULT_MODE
	                );
		        if (key != null)
		        {
		            sendForRowIdResultMode(writer, rows);
		        }
		        else
		        {
		            sendForValResultMode(writer, vals, desc);
		        }
		        writer.flush();
		        
		        
		        // Only the used part of the internal buffer is sent, bounded by result.size().
		        this.sendResult(result.internalBuffer(), result.size());
	        }
	        finally
	        {
	            connection.close();
	        }
	    }
		catch (Exception ex)
		{
            Core.logger.error(null, ex);
		    this.sendError(ex.getMessage(), "");
		}
    }
    
    /**
     * Reads column 1 as the row's key and appends the field to that row's entry, creating the
     * entry on first sight, so a row that fails several reference checks lists each of those
     * fields.
     */
    private void processForRowIdResultMode
        ( final DoubleHash<Row> rows, final ResultSet rs, final FieldDescriptor f
        )
    throws  SQLException
    {
        while (rs.next())
        {
            double rowId = rs.getDouble(1);
            Row r = rows.get(rowId);
            if (r == null)  rows.add(r = new Row(rowId));
            r.add(f);
        }
    }   
    
    /**
     * For each row, writes its key under TAG_ROW_ID followed by the captions of its failing
     * fields, in the iteration order of DoubleHash.
     */
    private void sendForRowIdResultMode
        ( final TaggedWriter writer, final DoubleHash<Row> rows
        )
    throws  IOException
    {
        for (Row row : rows)
        {
            writer.putDouble(TAG_ROW_ID, row.key());
            for (FieldDescriptor fd : row)
            {
                writer.putString(TAG_FIELD_NAME, fd.getCaption());
            }
        }       
    }
    
    private void processForValResultMode
        (final IntegerHash<Val> vals, final ResultSet rs, final int fid
            )
    throws SQLException
    {
        // Returns without creating an entry when nothing fails, so fields with no offending values
        // are absent from the output.
        if (!rs.next())  return;
        
        Val vs = vals.get(fid);
        if (vs == null)  vals.add(vs = new Val(fid));
        
        do
        {
           // Column 1 is here the field's own value, read as a double.
           vs.add(rs.getDouble(1)); 
        }
        while (rs.next());
    }
    
    private void sendForValResultMode
        (final TaggedWriter writer, final IntegerHash<Val> vals, final TableDescriptor desc
            )
    throws IOException
    {
        // Each field's caption is followed by all of its offending values under TAG_FIELD_VAL.
        for (Val vs : vals)
        {
            writer.putString
                (TAG_FIELD_NAME
                , desc.getFieldDescriptor(vs.key()).getCaption()
                );
            for (Cursor.Double v : vs)
            {
                writer.putDouble(TAG_FIELD_VAL, v.value);
            }
        }
    }
    
    /**
     * Failing fields of one row, keyed by the row's primary key value; equality compares only the
     * key.
     */
    private static
        class Row extends ArrayList<FieldDescriptor>
            implements  DoubleHash.Entry
    {
        final double key;
        
        Row (double key)
        {
            this.key = key;
        }
        
        public double key ()
        {
            return this.key;
        }
        
        @Override
        public boolean equals
            ( final java.lang.Object o
            )
        {
            if (o == this)  return true;
            return o instanceof Row && ((Row)o).key == this.key;
        }
    }
    
    /**
     * Offending values of one reference field, keyed by that field's id.
     */
    private static
        class Val extends DoubleList
            implements  IntegerHash.Entry
    {
        final int key;
        Val (final int key)
        {
            super(16);
            this.key = key;
        }
        
        public int key()
        {
            return this.key;
        }
        
        
    }

}
