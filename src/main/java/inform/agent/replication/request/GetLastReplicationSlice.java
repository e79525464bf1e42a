/*
 * For one replication channel node, reports the state of each channel kind (file, blob and
 * network) as a group of response tags. Each group has the channel's operation code, then either
 * an invalid marker, an empty marker when the audit journal has no successful replication, or the
 * date of the last success. The whole answer is built in memory and sent in one response.
 */
package inform.agent.replication.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.replication.BlobChannel;
import inform.agent.replication.FileChannel;
import inform.agent.replication.NetChannel;
import inform.agent.replication.ReplicationChannel;

public class GetLastReplicationSlice extends Request {

    public GetLastReplicationSlice(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    /**
     * The same numbers are used for the request (1 is the channel id, 2 the replica id) and for
     * the response fields.
     */
    public static final int TAG_GLRS_CODE = 1;
    public static final int TAG_GLRS_EMPTY = 2;
    public static final int TAG_GLRS_DATE = 3;
    public static final int TAG_GLRS_INVALID = 4;

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        double chanelId = 0;
        double replId = 0;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_GLRS_CODE:
                    chanelId = in.getDouble();
                    break;
                case TAG_GLRS_EMPTY:
                    replId = in.getDouble();
                    break;
            }
        }

        // The node is looked up with getTranslatedNode, and a zero id produces the "not specified"
        // message.
        Node chanelNode = MtdEngine.getTranslatedNode(chanelId);
        if (chanelNode == null || chanelNode.getType() != NodeType.CHANNEL_OF_REPLICA) {
            if (chanelId == 0) {
                throw new InformException("Не задан канал репликаций");
            }
            MtdEngine.throwDetailError("Не найден узел канала репликаций", chanelId);
        }
        // The node content is read once. Each channel gets a new TaggedReader over it, so every
        // channel parses from the start.
        byte[] chanelContent = ((BasicNode) chanelNode).getContent();

        ReplicationChannel chanels[] = new ReplicationChannel[]{new FileChannel(chanelId, "file", this),
            new BlobChannel(chanelId, this),
            new NetChannel(chanelId, this)};

        AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
        ByteArrayOutputStream result = new ByteArrayOutputStream(10);
        TaggedWriter out = new TaggedWriter(result);
        for (ReplicationChannel chanel : chanels) {
            chanel.load(new TaggedReader(chanelContent));
            out.putInt32(TAG_GLRS_CODE, chanel.getOperationCode());
            if (!chanel.isValid()) {
                out.putEmpty(TAG_GLRS_INVALID);
            } else {
                // The lookup uses the replica and channel ids, so every valid channel gets the
                // same date.
                DateTime dateTime = journal.getLastSuccessfulReplication(ssContext, replId, chanelId);
                if (dateTime == null) {
                    out.putEmpty(TAG_GLRS_EMPTY);
                } else {
                    out.putDouble(TAG_GLRS_DATE, dateTime.value());
                }
            }
        }

        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
