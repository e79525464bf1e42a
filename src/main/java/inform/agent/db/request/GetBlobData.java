/*
 * Streams a blob's bytes to the client. The request content is the blob id, which is read through
 * a session-bound BlobDataReader and sent in chunks of up to 4096 bytes; an empty result then ends
 * the reply.
 */
package inform.agent.db.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.BlobDataReader;
import inform.agent.db.types.BlobValueId;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.TableNode;

import java.io.InputStream;

public class GetBlobData extends Request 
{
    public GetBlobData(RequestHeader rq) 
    {
		super(rq, RequestDuration.MIDDLE);
    }

    @Override
    public void execute() throws Throwable 
    {
	BlobValueId blobId = new BlobValueId(getRequestContent());
	BlobDataReader blobData = new BlobDataReader(getRequestSessionID(), this);
	double databaseId = getNodeID();
        BasicNode node = MtdEngine.getValidTranslatedNode(databaseId);
        // When the node is a table, its database id is used for the read instead.
        if (node instanceof TableNode)
            databaseId = ((TableNode)node).getDescriptor().getDbId();
	try {
	    InputStream in = blobData.readData(null, databaseId, blobId);
	    try {
		// A null stream sends no chunks, so the reply is empty.
		if (in != null) {
		    byte[] buffer = new byte[4096];
		    int bytesReaden;
		    do {
			// read returns -1 at the end of the stream; zero-length reads send nothing but keep
			// the loop going.
			bytesReaden = in.read(buffer);
			if (bytesReaden > 0) sendChunk(buffer, bytesReaden);
			idle();
		    } while (bytesReaden > -1);
		}
	    } finally {
		if (in != null) in.close();
	    }
	} finally {
	    blobData.release();
	}
	sendResult();
    }
}
