/*
 * Reports properties of the database node's type: a fixed -1 under tag 1, the DatabaseCaps ordinal
 * under tag 4 and its null sort type under tag 3.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.mtd.nodes.DatabaseNode;

public class GetDatabaseProps extends Request 
{

    public GetDatabaseProps(RequestHeader rq) 
    {
	super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable 
    {
	DatabaseNode node = getNode(getTranslatedNodeID(), DatabaseNode.class);
	ByteArrayOutputStream result = new ByteArrayOutputStream();
	TaggedWriter writer = new TaggedWriter(result);
	writer.putInt32(1, -1);
	DatabaseCaps dc = node.getDescriptor().getDatabaseType().caps();
	writer.putInt32(4, dc.ordinal());
	writer.putInt32(3, dc.nullSortType());
	writer.flush();
	// Only the first size() bytes of the internal buffer form the reply.
	sendResult(result.internalBuffer(), result.size());
    }

}
