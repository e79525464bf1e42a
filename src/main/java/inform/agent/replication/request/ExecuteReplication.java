/*
 * Runs one replication described by a tagged request and, in one mode, streams the replica back as
 * compressed chunks. execute() refuses work in read-only mode, reads the request tags into local
 * options, checks that the channel and replica ids name metadata nodes of the right types, builds
 * a channel, configures a Replication with the options and runs it over the requested time slice.
 * When the replica is returned to the caller, the channel writes into out, which feeds
 * compression, which deflates into result. Each notifyReadyToSend() call sends result as one chunk
 * and rebuilds compression so the next chunk is a new deflate stream.
 */
package inform.agent.replication.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.replication.BlobChannel;
import inform.agent.replication.NetChannel;
import inform.agent.replication.Replication;
import inform.agent.replication.ReplicationChannel;
import inform.agent.replication.RequestResultChannel;

import java.util.zip.DeflaterOutputStream;

import org.slf4j.impl.AsmoLogger;

public class ExecuteReplication extends Request implements SendReadyResponse {

    /**
     * Field initializers run before this body, so result already exists when compression wraps it.
     * Passing this to the writer lets it call notifyReadyToSend() back. The response is marked as
     * packed because every chunk is deflated.
     */
    public ExecuteReplication(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX, AsmoLogger.Level.INFO);
        this.rq.contentPacked = true;
        compression = new DeflaterOutputStream(result);
        out = new SendReadyTaggedWriter(compression, this);
    }

    /**
     * Request tag numbers; execute() ignores any tag not listed here. Tags 3, 4, 10 to 16, 18 and
     * 21 are flags whose presence alone sets an option, while the others carry a value.
     */
    public static final int TAG_ER_CHANEL_ID = 1;
    public static final int TAG_ER_REPL_ID = 2;
    public static final int TAG_ER_GET_REPLICA = 3;
    public static final int TAG_ER_FULL_REPLICA = 4;
    public static final int TAG_ER_CHANEL_CONSTANTS = 5;
    public static final int TAG_ER_SLICEDATE_BEGIN = 6;
    public static final int TAG_ER_SLICEDATE_END = 7;
    public static final int TAG_ER_SERVER_NAME = 8;
    public static final int TAG_ER_AGENT_NAME = 9;
    public static final int TAG_ER_CANCEL_IF_DATA_ABSENT = 10;
    public static final int TAG_ER_REPLACE_DATA = 11;
    public static final int TAG_ER_DISABLE_DATA_AUDIT = 12;
    public static final int TAG_ER_SYNC_METADATA = 13;
    public static final int TAG_ER_USE_FIELDCHANGES = 14;
    public static final int TAG_ER_HIDE_LOG = 15;
    public static final int TAG_ER_BLOB_REPLICATION = 16;
    public static final int TAG_ER_CREATE_START_REPLICA = 17;
    public static final int TAG_ER_IGNORE_NONE_AUDIT_TABLES = 18;
    public static final int TAG_ER_MAX_RANGE = 19;
    private static final int TAG_ER_OWNER_NODE = 20;
    private static final int TAG_ER_DEFERRED_CHK_CONSTR = 21;

    /**
     * The order of steps matters: parse all tags, validate both nodes, build and load the channel,
     * apply the overrides, configure, then execute and always close.
     */
    @Override
    public void execute() throws Throwable {
        // The check comes before anything is read, so a read-only agent answers with an error and
        // touches no data.
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }

        TaggedReader in = createRequestContentReader();
        // A zero channel or replica id means the tag was absent, and the checks below report it as
        // "not specified". startReplicaDate defaults to now but reaches Replication only when tag
        // 17 is present.
        double chanelId = 0;
        double replId = 0;
        boolean getReplica = false;
        boolean blobReplica = false;
        boolean fullReplica = false;
        boolean syncMetadata = false;
        byte[] constants = null;
        double sliceBegin = 0;
        double sliceEnd = 0;
        String serverName = null;
        String agentName = null;
        boolean cancelIfNoData = false;
        boolean replaceData = false;
        boolean disableAudit = false;
        boolean useFieldChanges = false;
        boolean hideLog = false;
        boolean createStartReplica = false;
        double startReplicaDate = DateTime.currentDateTime();
        boolean ignoreNoneAuditTables = false;
        boolean deferredCheckConstraints = false;
        double maxRange = 0;
        // If a value tag repeats, the last occurrence wins.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_ER_CHANEL_ID:
                    chanelId = in.getDouble();
                    // The channel id is also stored in the request statistics.
                    rqstat.nodeId = chanelId;
                    break;
                case TAG_ER_REPL_ID:
                    replId = in.getDouble();
                    break;
                case TAG_ER_GET_REPLICA:
                    getReplica = true;
                    break;
                case TAG_ER_FULL_REPLICA:
                    fullReplica = true;
                    break;
                case TAG_ER_CHANEL_CONSTANTS:
                    constants = in.getRaw();
                    break;
                case TAG_ER_SERVER_NAME:
                    serverName = in.getString();
                    break;
                case TAG_ER_AGENT_NAME:
                    agentName = in.getString();
                    break;
                case TAG_ER_SLICEDATE_BEGIN:
                    // Slice bounds are converted with DateTime.toServerTime, using this request as
                    // context, before they reach Replication.execute; an absent bound stays 0.
                    sliceBegin = DateTime.toServerTime(in.getDouble(), this);
                    break;
                case TAG_ER_SLICEDATE_END:
                    sliceEnd = DateTime.toServerTime(in.getDouble(), this);
                    break;
                case TAG_ER_CANCEL_IF_DATA_ABSENT:
                    cancelIfNoData = true;
                    break;
                case TAG_ER_REPLACE_DATA:
                    replaceData = true;
                    break;
                case TAG_ER_DISABLE_DATA_AUDIT:
                    disableAudit = true;
                    break;
                case TAG_ER_SYNC_METADATA:
                    syncMetadata = true;
                    break;
                case TAG_ER_USE_FIELDCHANGES:
                    useFieldChanges = true;
                    break;
                case TAG_ER_HIDE_LOG:
                    hideLog = true;
                    break;
                case TAG_ER_BLOB_REPLICATION:
                    blobReplica = true;
                    break;
                case TAG_ER_CREATE_START_REPLICA:
                    createStartReplica = true;
                    startReplicaDate = DateTime.toServerTime(in.getDouble(), this);
                    break;
                case TAG_ER_IGNORE_NONE_AUDIT_TABLES:
                    ignoreNoneAuditTables = true;
                    break;
                case TAG_ER_MAX_RANGE:
                    maxRange = in.getDouble();
                    break;
                case TAG_ER_OWNER_NODE:
                    rqstat.ownerId = in.getDouble();
                    break;
                case TAG_ER_DEFERRED_CHK_CONSTR:
                    deferredCheckConstraints = true;
                    break;
                default:
                    break;
            }
        }

        // Cancel-if-no-data only applies when the replica is returned to the caller. For example,
        // a request with tag 10 but not tag 3 never calls setCancelIfNoData.
        if (!getReplica) {
            cancelIfNoData = false;
        }

        // A node that is missing and a node of the wrong type are handled the same way; only a
        // zero id gets the "not specified" message.
        Node chanelNode = MtdEngine.getNode(chanelId);
        if (chanelNode == null || chanelNode.getType() != NodeType.CHANNEL_OF_REPLICA) {
            if (chanelId == 0) {
                throw new InformException("Не задан канал репликаций");
            }
            MtdEngine.throwDetailError("Не найден узел канала репликаций", chanelId);
        }

        Node replNode = MtdEngine.getNode(replId);
        if (replNode == null || replNode.getType() != NodeType.REPLICA) {
            if (replId == 0) {
                throw new InformException("Не задан узел настройки репликаций");
            }
            MtdEngine.throwDetailError("Не найден узел настройки репликаций", replId);
        }

        // getReplica takes precedence over blobReplica, and the network channel is the fallback.
        // Only RequestResultChannel gets out, which is how replica data reaches this response.
        ReplicationChannel chanel = null;
        if (getReplica) {
            chanel = new RequestResultChannel(chanelId, this, out);
        } else if (blobReplica) {
            chanel = new BlobChannel(chanelId, this);
        } else {
            chanel = new NetChannel(chanelId, this);
        }
        // Constants, server and agent from the request are applied after load(), so they are set
        // on the loaded channel.
        chanel.load();
        if (constants != null) {
            chanel.setConstantsContent(constants);
        }
        // Server and agent names are silently ignored unless the channel is a NetChannel.
        if (serverName != null || agentName != null) {
            if (chanel instanceof NetChannel) {
                if (serverName != null) {
                    ((NetChannel) chanel).setServer(serverName);
                }
                if (agentName != null) {
                    ((NetChannel) chanel).setAgent(agentName);
                }
            }
        }

        Replication replication = new Replication(ssContext, this, replId, chanel);
        // Metadata sync implies a full replica, so tag 13 alone also calls setFullReplica.
        if (fullReplica || syncMetadata) {
            replication.setFullReplica();
        }
        if (syncMetadata) {
            replication.setSyncMetadata();
        }
        if (cancelIfNoData) {
            replication.setCancelIfNoData();
        }
        if (disableAudit) {
            replication.setDisableAudit();
        }
        if (replaceData) {
            replication.setReplaceData();
        }
        if (useFieldChanges) {
            replication.setUseFieldChanges(2);
        }
        if (createStartReplica) {
            replication.setStartReplicaDate(startReplicaDate);
        }
        if (ignoreNoneAuditTables) {
            replication.setIgnoreNoneAuditTables();
        }
        // Unlike the other flags, this one is always passed, whether true or false.
        replication.setDeferrableCheckConstraints(deferredCheckConstraints);

        // Only a positive maximum range is passed on; 0, the default, leaves Replication with its
        // own setting.
        if (maxRange > 0) {
            replication.setMaxRange(maxRange);
        }
        replication.setRequestStateLogEnabled(!hideLog);

        // close() runs in finally, so the replication is released even when execute throws.
        try {
            replication.execute(sliceBegin, sliceEnd);
        } finally {
            replication.close();
        }
    }

    /**
     * result holds the compressed bytes of the current chunk only, and is reset after each send.
     */
    private final ByteArrayOutputStream result = new ByteArrayOutputStream();
    private DeflaterOutputStream compression = null;
    private final SendReadyTaggedWriter out;

    /**
     * Ends the response with no data body, only the info bytes.
     */
    public void finalizeSend(byte[] info, int infoSize) throws Exception {
        sendResult(null, 0, info, infoSize);
    }

    /**
     * Does nothing when no bytes were written since the last chunk. Closing the deflater writes
     * the end of its stream into result, so each chunk can be inflated on its own. That is why a
     * new DeflaterOutputStream is created afterwards and the writer is pointed at it.
     */
    @Override
    public void notifyReadyToSend() throws Exception {
        idle();
        if (out == null) {
            return;
        }
        if (out.getInputSize() == 0) {
            return;
        }

        out.flush();
        compression.close();
        idle();

        // dataSize counts uncompressed bytes and sendedSize counts compressed bytes. For example,
        // a chunk of 4096 input bytes that deflates to 1000 bytes adds 4096 and 1000 respectively.
        chunkCount++;
        dataSize += out.getInputSize();
        sendedSize += result.size();

        Core.logger.info("Отправка части реплики(номер {}, размер {}, всего отправлено {})", chunkCount, result.size(), sendedSize);
        sendChunk(result.internalBuffer(), result.size());
        result.reset();
        compression = new DeflaterOutputStream(result);
        out.reset(compression);
        idle();
    }

    private int chunkCount = 0;

    public int getChunkCount() {
        return chunkCount;
    }

    private long dataSize = 0;

    public long getDataSize() {
        return dataSize;
    }

    private long sendedSize = 0;

    public long getSendedSize() {
        return sendedSize;
    }

    /**
     * Adds the bytes written to out but not yet sent to the uncompressed total already sent.
     */
    public long getTransferSize() {
        if (out != null) {
            return dataSize + out.getInputSize();
        }
        return dataSize;
    }
}
