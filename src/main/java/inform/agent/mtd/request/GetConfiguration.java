/*
 * Loads one stored configuration blob for the calling user and sends it back as raw bytes. The
 * node comes from the request header and the configuration type from the request tags. execute
 * opens a metabase connection, parses the tags, and runs a prepared query against the
 * configuration table. The result set, statement and connection are closed in nested finally
 * blocks, innermost first.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;

/**
 * Получение конфигурации пользователя.
 * <HEADER, CONF_TYPE >
 *
 * ---
 *  CONF_TYPE   INT     MC      - тип конфигурации
 * ---
 * Идентификатор узла берётся из заголовка запроса.
 *
 * Возвращаемое значение:
 * <CONF_CONTENT: BLOB>
 */
public class GetConfiguration extends Request
    {
    public static final int TAG_CONF_TYPE = 1;
    /**
     * Stays 0 when the request carries no tag 1; a repeated tag keeps the last value.
     */
    private int confType = 0;

    public GetConfiguration(RequestHeader rq)
        {
        super(rq, RequestDuration.NORMAL);
        }


    /**
     * Must run before the query binds confType. It is called inside the try so that the connection
     * is still closed if parsing throws.
     */
    void parseRequestParams() throws Throwable
        {
        TaggedReader reader = createRequestContentReader();
        while (reader.next())
            {
            switch (reader.getCurrentTag())
                {
                case TAG_CONF_TYPE:
                    this.confType = reader.getInt();
                    break;
                }
            }
        }

    @Override
    public void execute() throws Throwable
        {
        byte[] confContent = null;

        Connector.Metabase db = new Connector.Metabase();
        try
            {
            parseRequestParams();

            final double nodeId = rq.nodeId;
            final double userId = getUserID();
            
            // The first argument names the statement. The table name is read from
            // MetadataNodeReader when the query is built, not fixed in this class.
            PreparedStatement stmt = db.connection().prepareStatement("GetConfiguration",
                "SELECT id, conf_content FROM " + MetadataNodeReader.mtdConfTableName + " WHERE conf_user=? AND node_id=? AND conf_type=?");

            try
                {
                stmt.setDouble(1, userId);
                stmt.setDouble(2, nodeId);
                stmt.setInt(3, confType);

                ResultSet rs = stmt.executeQuery(null);

                try
                    {
                    // Only the first matching row is used; any further rows are ignored.
                    if (rs.next())
                        {
                        // The id column is read but its value is discarded; only column 2 feeds
                        // the reply.
                        rs.getDouble(1);
                        confContent = rs.getBlobBytes(2);
                        }
                    }
                finally
                    {
                    rs.close();
                    }
                }
            finally
                {
                stmt.close();
                }
            }
        finally
            {
            db.close();
            }

        // When no row matches, confContent stays null and this method sends no result.
        if (confContent != null)
            sendResult(confContent);
        }
    }
