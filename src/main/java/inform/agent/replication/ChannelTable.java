/*
 * Reads the replication channel table setup, which is stored as a tagged byte blob in the server
 * node descriptor, and queries that table for one channel's row. The constructor resolves the
 * table and maps each of the eight column roles (the ctf indexes) to a field of that table. It
 * then checks that the required roles are mapped and that every mapped field has an allowed type.
 * Any failure clears table and then either throws or returns quietly, depending on
 * throwExceptions. select then builds a query over the mapped fields, filtered by the channel ID
 * column, and returns that row's values in ctf order.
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

/**
 * Класс извлечения параметров канала из таблицы каналов репликаций
 * @category Репликации
 */
public class ChannelTable extends SystemTable {

    /**
     * Uses the descriptor of the node found by CoreConsts.SERVER_NODE_ID and throws on any setup
     * error.
     */
    public ChannelTable() throws IOException {
        this( ( ( ServerNode ) MtdEngine.getValidNode( CoreConsts.SERVER_NODE_ID ) ).descriptor(), true );
    }

    /**
     * Same source as the no-argument constructor; with false, a bad setup leaves the object
     * without a table instead of throwing.
     */
    public ChannelTable( boolean throwExceptions ) throws IOException {
        this( ( ( ServerNode ) MtdEngine.getValidNode( CoreConsts.SERVER_NODE_ID ) ).descriptor(), throwExceptions );
    }

    public ChannelTable( ServerNode.Descriptor descriptor ) throws IOException {
        this( descriptor, true );
    }

    public ChannelTable( ServerNode.Descriptor descriptor, boolean throwExceptions ) throws IOException {
        // Each ctf index needs both a slot in fields and an entry in RTF_DESC, so the two lengths
        // must match; this is checked only when assertions are enabled.
        assert( RTF_DESC.length == ctfCount );
        byte[] content = descriptor.channelTable;
        // A missing or empty blob leaves table null and skips validation.
        if( content == null || content.length == 0 ) {
            return; // таблица не настроена
        }

        TaggedReader in = new TaggedReader( content );
        BitSet loadedRtf = new BitSet();
        int ctf;
        // Tag 1 gives the table ID, each tag 2 maps one role to a field, and tag 4 gives the
        // enabled flag; other tags are ignored. Tags 1 and 4 both write enabled, so whichever
        // comes last wins.
        while( in.next() ) {
            switch( in.getCurrentTag() ) {
            case 1: // идентификатор таблицы
                {
                    double tableId = in.getNodeID();
                    // A zero ID means no table is configured, so parsing stops before validation.
                    if( tableId == 0 ) return; // таблица не настроена
                    table = TableDescriptor.getIfExists( tableId );
                    if( table == null ) {
                        if( throwExceptions ) {
                            throw new InformException( "Таблица каналов репликаций не найдена [" + (long)tableId + "]" );
                        }
                        return;
                    }
                    enabled = true;
                }
                break;

            case 2: // поле таблицы
                // A field tag that arrives before a resolved table stops parsing.
                if( table == null ) return; // таблица не настроена
                ctf = in.getInt();
                // The role is marked as present before the range check; only indexes 0 to 7 are
                // stored in fields.
                loadedRtf.set( ctf );
                if( ctf >= 0 && fields.length > ctf ) {
                    int fieldId = in.getInt( 3 );
                    // The field ID is resolved against the table's structure, so an unknown ID
                    // leaves the slot null and it is caught by validation below.
                    fields[ctf] = table.getFieldDescriptor( fieldId );
                }
                break;

            case 4: // признак включения
                enabled = in.getBoolean();
                break;
            }
        }
        // проверяем обязательные минимум залиты
        for( ctf = 0; ctf < fields.length; ctf++ ) {
            final FieldDescriptor field = fields[ctf];
            final SystemFieldDesc d = RTF_DESC[ctf];
            if( field == null ) {
                if( isImportantField( ctf ) ) {
                    final TableDescriptor t = table;
                    // table is cleared before throwing or returning, so a failed setup leaves no
                    // table behind.
                    table = null;
                    if( throwExceptions ) {
                        // If a tag named the role but the field ID did not resolve, the message
                        // says the field is not configured; if no tag named the role at all, it
                        // says the field is missing from the table structure.
                        if( loadedRtf.get( ctf ) ) {
                            // если поле было загружено из ранее прочитанной структуры таблицы параметров
                            throw new InformException( "В таблице каналов репликаций не настроено поле " + d.name + " (таблица " + t.toString() + ")");
                        }
                        throw new InformException( "В структуре таблицы каналов репликаций не найдено поле " + d.name + " (таблица " + t.toString() + ")");
                    }
                    return;
                }
                continue;
            }

            if( !d.isValid( field.getType().toInt() ) ) {
                final TableDescriptor t = table;
                table = null;
                if( throwExceptions ) {
                    throw new InformException( "Поле " + field.getCaption() + "(" + d.name + ") таблицы каналов репликаций имеет неверный тип (таблица: " + t.toString() + ")");
                }
                return;
            }
        }
    }

    /**
     * Returns null when the table is disabled, when channelId is 0, or when no row matches, and
     * throws when more than one row matches. Example: for channel 5 the query is "select <mapped
     * fields> from <table> where <channel ID field>=?", run with 5 as the parameter.
     */
    public SqlParameter[] select( SSContext ssContext, double channelId ) throws SQLException {
        if( !enabled() ) return null;
        if( channelId == 0 ) return null;
        final SqlStringBuilder sql = new SqlStringBuilder();
        selectSql( sql );
        sql.append( " where " ).append( fields[ctfChannelId] ).append( "=?" );

        // A connection is opened for each call. The nested finally blocks close the result set,
        // the statement and the connection in that order, even on an early return or an exception.
        DatabaseConnection connection = table.getDatabaseDescriptor().connect( null, "ChannelTable.select by channelId" );
        try {
            PreparedStatement statement = connection.prepareStatement( "ChannelTable.select by channelId", sql.toString() );
            try {
                statement.setDouble( 1, channelId );
                ResultSet fetch = statement.executeQuery( ssContext );
                try {
                    // Returning here skips commit, but the finally blocks still close everything.
                    if( !fetch.next() ) {
                        return null;
                    }
                    readSelect( fetch );
                    // A second row is treated as an error after the first has already been read
                    // into values.
                    if( fetch.next() ) {
                        throw new InformException( "В таблице каналов репликаций несколько записей с ID канала " + ( long )channelId );
                    }
                }
                finally {
                    fetch.close();
                }
            }
            finally {
                statement.close();
            }
            connection.commit();
        }
        finally {
            connection.close();
        }

        // The returned array is the instance's values field, which the next successful select
        // replaces.
        return values;
    }

    /**
     * Определяет структуру таблицы каналов, читает данные из таблицы каналов
     * @param channelId
     * @return массив полей
     */
    static public SqlParameter[] findChannel( SSContext ssContext, double channelId ) throws IOException, SQLException {
        // Uses the constructor that throws, so a misconfigured table fails here and does not
        // return null.
        ChannelTable channelTable = new ChannelTable();
        return channelTable.select( ssContext, channelId );
    }

    /**
     * Lists the mapped columns in ctf order and skips unmapped roles. Example: with roles 0, 1 and
     * 4 mapped, it builds "select f0, f1, f4 from <table>". It also nulls the matching slots in
     * any values left from an earlier select.
     */
    private void selectSql( SqlStringBuilder sql ) {
        String comma = "";
        sql.append( "select " );
        for( int ctf = 0; ctf < fields.length; ctf++ ) {
            final FieldDescriptor f = fields[ctf];
            if( f == null ) {
                if( values != null ) {
                    values[ctf] = null;
                }
                continue;
            }

            sql.append( comma ).append( f );
            comma = ", ";
        }
        sql.append( " from " ).appendFull( table );
    }

    private void readSelect( ResultSet fetch ) throws SQLException {
        values = readSelect( fetch, fields );
    }

    /**
     * Channel ID and title are the only roles whose absence makes the table setup fail.
     */
    public static boolean isImportantField( int ctf ) {
        switch( ctf ) {
            case ctfChannelId:
            case ctfTitleId:
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns null for an unmapped role; an index outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public FieldDescriptor field( int rtf ) {
        return fields[rtf];
    }

    /**
     * Indexed by ctf; a slot stays null when the role is not mapped.
     */
    private final FieldDescriptor[] fields = new FieldDescriptor[ctfCount];
    private SqlParameter[] values = null; // значения, полученные от SELECT

    /**
     * Role indexes used with fields, RTF_DESC and the values array; ctfCount sizes these arrays.
     */
    public static final int ctfChannelId = 0, ctfTitleId = 1,
        ctfReceivingId = 2, ctfBackReceivingId = 3,
        ctfRemoteServerId = 4, ctfRemoteAgentId = 5, ctfRemoteLoginId = 6, ctfRemotePasswordId = 7, ctfCount = 8;

    /**
     * One descriptor per role in ctf order, giving the display name used in error messages and the
     * allowed field types (keyTypes for IDs, strTypes for text).
     */
    private static final SystemFieldDesc[] RTF_DESC = {
        /* RSR_CHANNEL_ID */    new SystemFieldDesc( "ID Канала", keyTypes ),
        /* RSR_CHANNEL_TITLE */ new SystemFieldDesc( "Заголовок", strTypes ),
        /* RSR_RECEIVING_ID */  new SystemFieldDesc( "Узел Приёма", keyTypes ),
        /* RSR_BACK_RECEIVING_ID */ new SystemFieldDesc( "Обратный узел Приёма", keyTypes ),
        /* RSR_REMOTE_SERVER */  new SystemFieldDesc( "Удалённый сервер", strTypes ),
        /* RSR_REMOTE_AGENT */  new SystemFieldDesc( "Удалённый агент", strTypes ),
        /* RSR_REMOTE_LOGIN */  new SystemFieldDesc( "Удалённый логин", strTypes ),
        /* RSR_REMOTE_PASSWORD */  new SystemFieldDesc( "Удалённый пароль", strTypes ),
    };
}
