/*
 * Base for data-access requests that serialise result sets into tagged binary output.
 * writeResultSet emits a metadata block with the column count and each column's label and type id.
 * It then emits a content block of rows, each a row marker followed by one value per column
 * written by writeParamValue. writeParamValue maps a column's SQL type onto a value tag or the
 * null tag, and rewrites SQL errors into a message naming the column and the table. checkTable
 * validates a table id for subclasses.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.MultitypeArrayGetter;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.scripts.format.FormatManager;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class AbstractDataRequest
    extends Request
{
    /**
     * Описание структуры набора результатов:
     *     <ul><li>{@see  #TAG_RESULT_COLUMN_COUNT} - количество колонок результата</li>
     *         <li>{@see  #TAG_RESULT_COLUMN_NAME} - наименование колонки с индексом N</li>
     *         <li>{@see  #TAG_RESULT_COLUMN_DATA_TYPE} - тип данных для значений колонки с
     *     индексом N</li>
     *     </ul><br/>
     * Entry {@see #TAG_RESULT_ROWS_CONTENT}<br/>
     *     Содержит в своем составе секции {@see #TAG_RESULT_ROW}<br/>
     */
    static
        protected final int TAG_RESULT_ROWS_METADATA = 0x06;
        
    /**
     * Shares its value with TAG_RESULT_ROW, but the two are written into different blocks,
     * metadata and content, so a reader tells them apart by block.
     */
    static
        private final int TAG_RESULT_COLUMN_COUNT = 0x01;
   
	static
		protected final int TAG_RESULT_COLUMN_NAME = 0x02;
    static
        protected final int TAG_RESULT_COLUMN_DATA_TYPE = 0x03;

	
    static
        protected final int TAG_RESULT_COLUMN_ID = 0x04;
    
    /**
     * Структура секции {@see  #TAG_RESULT_ROW}:<br/>
     * <ul><li>N значений (количество записей
     *     определяется содержимым {@see  #TAG_RESULT_ROWS_METADATA})</li>
     * </ul><br/>
     */
    static
        protected final int TAG_RESULT_ROWS_CONTENT = 0x07;
        
    static
        protected final int TAG_RESULT_ROW = 0x01;
        
    /**
     * Value tags written by writeParamValue; the null tag carries no payload and is also used for
     * types that have no mapping.
     */
    static
        protected final int TAG_PARAMETER_NULL = 0x0A;
    
    static
        protected final int TAG_PARAMETER_INTEGER = 0x0B;
        
    static
        protected final int TAG_PARAMETER_DOUBLE = 0x0c;
    
    static
        protected final int TAG_PARAMETER_DATE_TIME = 0x0d;
    
    static
        protected final int TAG_PARAMETER_STRING = 0x0e;
   
	static
		protected final int TAG_PARAMETER_DATA_TYPE = 0x0f;
		
	static
		protected final int TAG_PARAMETER_TYPE = 0x10;

    static
        protected final int TAG_RESULT_WARNING = 0x14;
        
    static
        protected final int TAG_UPDATE_COUNT = 0x15;
        
    

    public AbstractDataRequest (final RequestHeader rq)
    {
        super(rq, RequestDuration.DATA_ACCESS);
    }
    
    /**
     * Writes the whole result set into writer and returns the number of rows read. Each block is
     * built in its own in-memory buffer and then written raw under TAG_RESULT_ROWS_METADATA or
     * TAG_RESULT_ROWS_CONTENT. formats, when given, holds one format per column indexed from 0;
     * null means format 0 for every column. tableId is 0 unless a table's data is returned, and it
     * only shapes error messages.
     */
    protected int writeResultSet
        ( final TaggedWriter writer
        , ResultSet rs
        , final double tableId /*< указывается только при возврате данных таблицы*/
        , int[] formats
        )
        throws Exception
    {
        this.idle();
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter wrt = new TaggedWriter(out);
        ResultSetMetaData rsm = rs.getMetaData();
        int cc = rsm.getColumnCount();
        wrt.putInt32(TAG_RESULT_COLUMN_COUNT, cc);
        // Types are resolved once from the metadata, so every row reuses the same per-column
        // mapping; columns are 1-based in the result set and 0-based in this array.
        DataType[] types = new DataType[cc];
        for (int i = 1; i <= cc; ++i)
        {
            wrt.putAnsi(TAG_RESULT_COLUMN_NAME, rsm.getColumnLabel(i));
            types[i - 1] = DataType.getDataTypeBySqlTypeId(rsm.getColumnType(i));
            wrt.putInt32(TAG_RESULT_COLUMN_DATA_TYPE, types[i - 1].getTypeId());
        }
        wrt.flush();
        writer.putRaw(TAG_RESULT_ROWS_METADATA, out);

        this.idle();
        
        out = new ByteArrayOutputStream();
        wrt = new TaggedWriter(out);       
        int recordCount = 0;
        while (rs.next())
        {
            ++recordCount;
            // An empty row marker precedes each row's cc values, and there is no per-row length,
            // so readers rely on the column count from the metadata block.
            wrt.putEmpty(TAG_RESULT_ROW);
            for (int i = 1; i <= cc; ++i)
            {
            
                // this serves as the time zone host for doubles with a time format.
                writeParamValue
                    ( wrt
                    , rs, i
                    , types[i - 1]
                    , formats != null ? formats[i - 1] : 0
                    , this
                    , tableId
                    );
            }
            // The size is checked after each full row, so the buffer can pass 262144000 bytes (250
            // × 1024 × 1024) by one row before the request fails; the content block is then never
            // written to writer.
            if (out.size() > 262144000)
            {
                throw new InformException
                    ( "Превышен допустимый размер полученных записей"
                    );
            }
            this.idle();
        }
        wrt.flush();
        writer.putRaw(TAG_RESULT_ROWS_CONTENT, out);
        return recordCount;
    }
    
    /**
     * Записывает значенмие параметра в писатель с указанием типа и значения
     */
    static
        protected void writeParamValue
            ( final TaggedWriter writer
            , final MultitypeArrayGetter getter, final int idx
            , final DataType type, final int format
            , final TimeZoneHost timeZoneHost
            , final double tableId /*< указывается только при возврате данных таблицы*/
            )
    throws
        Exception
    {
        // Only SQLException is caught; other failures propagate unchanged. idx is 1-based, as in
        // writeResultSet.
        try
        {
            // Each case reads the value before calling wasNull, since JDBC defines wasNull in
            // terms of the last get. Booleans go out as the integers 1 or 0.
            switch (type.toSqlDataType())
            {
                case BOOLEAN:
                {
                    final boolean b = getter.getBoolean(idx);
                    if (getter.wasNull())  writer.putEmpty(TAG_PARAMETER_NULL);
                    else  writer.putInt32(TAG_PARAMETER_INTEGER, b ? 1 : 0);
                } break;
                
                case INTEGER:
                {
                    final int i = getter.getInt(idx);
                    if (getter.wasNull())  writer.putEmpty(TAG_PARAMETER_NULL);
                    else  writer.putInt32(TAG_PARAMETER_INTEGER, i);
                } break;
                
                case DOUBLE:
                {
                    final double f = getter.getDouble(idx);
                    if (getter.wasNull())  writer.putEmpty(TAG_PARAMETER_NULL);
                    else
                    {
                        // When the column's format includes time, the value is converted from
                        // server time through the time zone host before writing; otherwise it is
                        // written as read.
                        if (FormatManager.hasTime(format))
                        {
                            writer.putDouble
                                (TAG_PARAMETER_DOUBLE
                                , FormatManager.fromServerTime(f, format, timeZoneHost
	                                )
                                );
                        }
                        else  writer.putDouble(TAG_PARAMETER_DOUBLE, f);
                    }
                } break;
                
                // Dates and timestamps arrive as doubles from getDateTime and go out under their
                // own tag.
                case DATE_TIME:
                case TIMESTAMP:
                {
                	double d = getter.getDateTime(idx);
                    if (getter.wasNull())  writer.putEmpty(TAG_PARAMETER_NULL);
                    else  writer.putDouble(TAG_PARAMETER_DATE_TIME, d);
                } break;
                
                case STRING:
                case UNICODE:
                {
                    final String str = getter.getString(idx);
                    if (getter.wasNull())  writer.putEmpty(TAG_PARAMETER_NULL);
                    else  writer.putAnsi(TAG_PARAMETER_STRING, str);
                } break;
                
		        // Unmapped types write the null tag without reading the column, which keeps the
		        // number of values in a row equal to the column count.
		        default:
		        {
		            writer.putEmpty(TAG_PARAMETER_NULL);   
					break;
		        }
            }
        }
        catch  ( SQLException e
        		)
        {
            // The label lookup is best effort: a failure there is only logged. The original
            // exception is rethrown unchanged when there is neither a label nor a table id to add.
            String cn = null;
            try
            {
                cn = getter.getColumnLabel(idx);
            }catch (Throwable t)
            {
                Core.logger.error(null, t);
            }
            if (cn == null && tableId == 0)  throw e;
            // The message says field and adds the table id, printed as a whole number, when
            // tableId is non-zero, and says parameter otherwise. It quotes the column label when
            // known and ends with the original message, which stays as the cause.
            StringBuilder tmp = new StringBuilder("При получении значения");
            tmp.append(tableId != 0 ? " поля" : " параметра");
            if (cn != null)  tmp.append(" \"").append(cn).append('"');
            if (tableId != 0)
            {
                tmp.append(" таблицы (ID:").append((long)tableId).append(')');
            }
            tmp.append(" возникла ошибка: ").append(e.getMessage());
            throw new SQLException(tmp.toString(), e);
        }
    }
    
    static
        protected TableDescriptor checkTable
            ( final double tableId
            )
    throws
        InformException
    {
        // Both failures are IllegalArgumentException, outside the declared InformException. A zero
        // id is rejected before any lookup, and a table whose database id is 0 is rejected after
        // it.
        if (tableId == 0)
        {
            throw new IllegalArgumentException("Не задана таблица");
        }
        final TableDescriptor td = TableDescriptor.get(tableId);
        if (td.getDbId() == 0)
        {
            throw new IllegalArgumentException("У таблицы не указана база данных");
        }
        return td;
    }
}
