/*
 * Describes the table, configured on the server node, that lists replication receiving nodes, and
 * looks up one row of it by receiving channel id. The constructor parses the descriptor's
 * `receivingTable` tagged bytes: the table id, a map from logical field indexes to real fields,
 * and an enabled flag. It then checks that every important field is mapped and has an allowed
 * type. `select` builds SQL from the mapped fields and runs it on its own connection, expecting at
 * most one row.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.CoreConsts;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.SystemTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

public class ReceivingTable extends SystemTable
{

    /**
     * Without a descriptor, the server node's own descriptor is used; unless told otherwise,
     * configuration errors throw.
     */
    public ReceivingTable() throws IOException
    {
        this(((ServerNode)MtdEngine.getValidNode(CoreConsts.SERVER_NODE_ID)).descriptor(), true);
    }
    
    public ReceivingTable(boolean throwExceptions) throws IOException
    {
        this(((ServerNode)MtdEngine.getValidNode(CoreConsts.SERVER_NODE_ID)).descriptor(), throwExceptions);
    }
    
    public ReceivingTable(ServerNode.Descriptor descriptor) throws IOException
    {
        this(descriptor, true);
    }

    /**
     * Leaves `table` null on empty content or failed lookups. In non-throwing mode, validation
     * failures also null `table` instead of throwing.
     */
    public ReceivingTable(ServerNode.Descriptor descriptor, boolean throwExceptions) throws IOException
    {
        // `RTF_DESC` must have one entry per logical field index.
        assert RTF_DESC.length == rtfCount;

        byte[] content = descriptor.receivingTable;
        if (content == null || content.length == 0)
        {
            return;
        }

        TaggedReader in = new TaggedReader(content);
        BitSet loadedRtf = new BitSet();
        int ctf;
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                // A table id of 0 ends parsing at once, with no table set.
                case 1: // NODEID
                    double tableId = in.getNodeID();
                    if (tableId == 0)
                    {
                        return;
                    }

                    table = TableDescriptor.getIfExists(tableId);
                    if (table == null)
                    {
                        if (throwExceptions)
                            throw new InformException("Таблица узлов приёма репликаций не найдена [" + (long) tableId + "]");
                        else
                            return;
                    }

                    // Finding the table enables it by default; a later BOOLEAN tag can turn it
                    // off.
                    enabled = true;
                    break;

                // A field mapping is ignored unless the table tag came first. Its value is the
                // logical index, and the real field id is read from tag 3. An index outside
                // `fields` is recorded in `loadedRtf` but mapped to nothing.
                case 2: // INT
                    if (table == null)
                    {
                        return;
                    }

                    ctf = in.getInt();
                    loadedRtf.set(ctf);
                    if (ctf >= 0 && fields.length > ctf)
                    {
                        int fieldId = in.getInt(3);
                        fields[ctf] = table.getFieldDescriptor(fieldId);
                    }

                    break;

                case 4: // BOOLEAN
                    enabled = in.getBoolean();
                    break;
            }
        }

        // Checks each logical field in order. `loadedRtf` picks which message is thrown for an
        // unmapped important field: the index was listed in the configuration, or it never
        // appeared. In non-throwing mode the first failure nulls `table` and stops the check.
        for (ctf = 0; ctf < fields.length; ctf++)
        {
            FieldDescriptor field = fields[ctf];
            SystemFieldDesc d = RTF_DESC[ctf];

            if (field == null)
            {
                if (isImportantField(ctf))
                {
                    TableDescriptor t = table;
                    table = null;
                    if (throwExceptions)
                    {
                        if (loadedRtf.get(ctf))
                        {
                            throw new InformException("В таблице узлов приёма репликаций не настроено поле " + d.name + " (таблица " + t.toString() + ")");
                        }
                        else
                        {
                            throw new InformException("В структуре таблицы узлов приёма репликаций не найдено поле " + d.name + " (таблица " + t.toString() + ")");
                        }
                    }
                    break;
                }
            }
            else if (!d.isValid(field.getType().toInt()))
            {
                TableDescriptor t = table;
                table = null;
                if (throwExceptions)
                {
                    throw new InformException("Поле " + field.getCaption() + "(" + d.name + ") таблицы узлов приёма репликаций имеет неверный тип (таблица: " + t.toString() + ")");
                }
                break;
            }
        }
    }

    /**
     * Returns null when the table is disabled, the id is 0, or no row matches, and throws when
     * more than one row matches. Otherwise it returns the row's values, indexed like `fields`. The
     * connection is opened here and always closed in `finally`.
     */
    public SqlParameter[] select(SSContext ssContext, double receivingId) throws SQLException
    {
        if (!enabled()
            || receivingId == 0
            )
        {
            return null;
        }
        SqlStringBuilder sql = new SqlStringBuilder();
        selectSql(sql);
        // The receiving-id field is important, so validation guarantees it is mapped whenever a
        // table is kept.
        sql.append(" where ").append(fields[rtfReceivingId]).append("=?");
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "ReceivingTable.select by channelId");
        try
        {
            PreparedStatement statement = connection.prepareStatement("ReceivingTable.select by channelId", sql.toString());
            try
            {
                statement.setDouble(1, receivingId);
                ResultSet fetch = statement.executeQuery(ssContext);
                try
                {
                    if (!fetch.next())
                    {
                        return null;
                    }

                    readSelect(fetch);
                    if (fetch.next())
                    {
                        throw new InformException("В таблице узлов приёма репликаций несколько записей с ID канала " + (long) receivingId);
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
            connection.commit();
        }
        finally
        {
            connection.close();
        }
        return values;
    }


    /**
     * Selects only the mapped fields and clears the matching slots of earlier values. For example,
     * a map of [A, null, C] gives "select A, C from" the table.
     */
    private void selectSql(SqlStringBuilder sql)
    {
        FieldDescriptor f;
        String comma = "";

        sql.append("select ");
        for (int ctf = 0; ctf < fields.length; ctf++)
        {
            f = fields[ctf];
            if (f == null)
            {
                if (values != null)
                {
                    values[ctf] = null;
                }
            }
            else
            {
                sql.append(comma).append(f);
                comma = ", ";
            }
        }
        sql.append(" from ").appendFull(table);
    }


    /**
     * Replaces `values` with the current row, read through the base class's helper for the same
     * field map.
     */
    private void readSelect(ResultSet fetch) throws SQLException
    {
        values = readSelect(fetch, fields);
    }

    /**
     * All three logical indexes are currently important, so any unmapped field fails validation.
     */
    public static boolean isImportantField(int ctf)
    {
        switch (ctf)
        {
            case rtfReceivingId:
            case rtfTitleId:
            case rtfReplicantId:
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns null for an index whose field is not mapped.
     */
    public FieldDescriptor field(int rtf)
    {
        return fields[rtf];
    }

    private final FieldDescriptor[] fields = new FieldDescriptor[rtfCount];
    private SqlParameter[] values = null;

    public static final int rtfReceivingId = 0; // Номер канала приёма репликации
    public static final int rtfTitleId = 1; // Свойство "Заголовок"
    public static final int rtfReplicantId = 2; // Свойство "Принимающий пользователь"

    public static final int rtfCount = 3; // количество полей в таблице узлов приёма репликации

    /**
     * Entries must follow the order of the `rtf` constants, since validation indexes them by the
     * same number.
     */
    private static final SystemFieldDesc[] RTF_DESC = new SystemFieldDesc[]
    {
        new SystemFieldDesc("ID Узла Приёма", keyTypes),
        new SystemFieldDesc("Заголовок", strTypes),
        new SystemFieldDesc("Принимающий пользователь", keyTypes),
    };
}
