/*
 * Lists the table names of a database named in the request body. The descriptor is read from the
 * request content and a connection is opened and then closed in finally. Each table of the scheme
 * is written as an empty begin tag, its name and an empty end tag. The flushed buffer is then
 * sent.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;

import java.util.Map;

public class GetPhysicalTablesInfo extends Request
{
    private static final int TAG_TABLE_BEGIN = 1;
    private static final int TAG_TABLE_END = 2;
    private static final int TAG_TABLE_NAME = 3;

    public GetPhysicalTablesInfo(RequestHeader rq)
    {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable
    {
        DatabaseDescriptor dd = DatabaseDescriptor.getDatabase(createRequestContentReader());

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);

        DatabaseConnection connection = dd.connect(this, "rq:GetPhysicalTablesInfo");
        try
        {
        	DbScheme scheme = connection.openScheme();
        	Map<String, DbTable> tables = scheme.getAllTables(null);
            // Names are written as the scheme returns them, with no case change and no filtering.
            for(DbTable t : tables.values())
            {
                writer.putEmpty(TAG_TABLE_BEGIN);
                writer.putAnsi(TAG_TABLE_NAME, t.name());
                writer.putEmpty(TAG_TABLE_END);
            }
        }
        finally
        {
        	connection.close();
        }

        writer.flush();

        // Only the first size() bytes of the internal buffer are sent.
        sendResult(result.internalBuffer(), result.size());
    }
}
