/*
 * Compares metadata node checksums sent by the caller with those computed from the local metabase.
 * Each record in the request is loaded into sourceCrc. crc is then recomputed for the same node id
 * over one metabase connection, and the difference is written to the streamed result, which is
 * sent as a chunk once the 1024 threshold is passed. The connection is committed after the final
 * result and closed in every case.
 */
package inform.agent.replication.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.replication.NodeCrc;

public class GetMetadataNodeDifference extends Request {

    public GetMetadataNodeDifference(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        RequestResult result = new RequestResult(this);
        Connector.Metabase connector = new Connector.Metabase();
        try {
            // Both objects are reused for every record; reset() rebinds crc to the node and
            // child-checksum setting just loaded.
            NodeCrc crc = new NodeCrc(null);
            NodeCrc sourceCrc = new NodeCrc(null);
            DatabaseConnection connection = connector.connection();
            TaggedReader in = createRequestContentReader();
            while (in.next()) {
                sourceCrc.load(in);
                crc.reset(sourceCrc.getNodeId(), sourceCrc.isHasChildrenCrc(), connection);
                crc.storeDifference(sourceCrc, result.getWriter());
                result.sendChunkIf(1024);
            }
            result.sendResult();
            connection.commit();
        } finally {
            connector.close();
        }
    }
}
