/*
 * Builds one replica of a replication node, sends it through a replication channel and records
 * each outcome in the replication journal. The constructor binds the host, node and channel and
 * reads the node's properties, and setters choose the mode before execute runs. execute locks the
 * node and channel pair and works out the data slice. It then calls load(), which feeds addItem
 * with the nodes to export, and generateReplication, which writes structure checks, table
 * metadata, general metadata and table rows into the channel writer in that order. The fields
 * metaList, metaCache, dataList, checkDataList, dataParam and audit are filled by the earlier
 * steps and read by the later ones, while infoOut gathers a summary that is handed to
 * channel.ready or channel.rollback. getReplicaNodes reuses load() with scopeList set, so addItem
 * only records scopes instead of building export lists.
 */
package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.net.AgentConnection;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Проведение репликации.
 */
public class Replication implements TableDataIO.Idler, ReplicationChannel.Readme {
    /**
     * Packed version number that setMinApplyServerVersion writes under tag 100 once a node with
     * DSL content is exported. The receiving side reads it from the stream, so it must stay within
     * int range because it is narrowed when written.
     */
    final static public long MIN_APPLY_REPLICATION_SERVER_WITH_DSL_VERSION
        = VersionInfo.toNumber(5, 2, 3022);

    /**
     * Script-context component for one replica, created under the caller's context. It carries the
     * channel id and channel name, and store writes them under tags 12 and 13 after the base
     * component data.
     */
    static public class ReplicaContext extends SSContext.Component {
        ReplicaContext(SSContext parent) {
            super(parent, 6);
        }

        double channelId;
        public String type;

        public void store(TaggedWriter out) throws IOException {
            super.store(out);
            out.putDouble(12, channelId);
            out.putString(13, type);
        }
    }

    /**
     * Progress marker advanced by generateReplication and execute. It feeds only log lines and the
     * error text built in execute, which reports the stage reached when a failure occurred.
     */
    public enum Stage {
        CONNECTING_TO_REMOTE_SERVER,
        CHECK_TABLES,
        EXPORT_TABLE_NODE,
        EXPORT_NODE,
        EXPORT_TABLE_DATA,
        PENDING_FINISH;
    }

    /**
     * One metadata node queued for export. level comes from calcLevel and drives ItemComparator.
     * difference holds the bit mask returned by the remote checksum comparison in syncFilter,
     * children holds the child ids captured while local checksums were computed, and hasData marks
     * a table whose rows are also exported.
     */
    static public class MetaItem implements DoubleHash.Entry {
        final Node node;
        boolean syncChildren;
        boolean authenticationOnly;
        final int level;
        int difference = 0;
        double[] children = null;
        boolean hasData = false;

        MetaItem(Node node, boolean syncChildren, boolean authenticationOnly) throws InformException {
            this.node = node;
            this.syncChildren = syncChildren;
            this.authenticationOnly = authenticationOnly;
            // Computed once here; ItemComparator reads this cached value on every comparison
            // during the sort.
            level = node.calcLevel();
        }

        /**
         * Keyed by node id, so metaCache.get in addItem and syncFilter finds the item queued for a
         * node.
         */
        @Override
        public double key() {
            return node.getId();
        }
    }

    /**
     * Parameters handed to TableDataIO.replicate for every table. The slice bounds come from
     * execute, the three transaction times are refreshed per database by updateDataParams before
     * each slice-based table, and the constants, back-receiving id and field-change flag are set
     * once per run.
     */
    static class DataParam {
        double periodBegin = 0;
        double periodEnd = 0;
        double minChangesTime = 0;
        double minTransEndTime = 0;
        double maxTransEndTime = 0;
        Constants constants = null;
        double backReceivingId = 0;
        boolean useFieldChanges = false;
    }

    /**
     * Создание репликации узла репликации.
     * @param parentContext контекст
     * @param host   интерфейс клиент-сервер
     * @param replNodeId   узел репликации
     * @param channel   канал репликации
     * @throws InformException
     * @throws IOException
     */
    public Replication(SSContext parentContext, ServerSideHost host, double replNodeId, ReplicationChannel channel) throws InformException, IOException {
        // A channel without a receiving node is rejected before any field is set. A null channel
        // passes this check and skips the context wiring below, but execute and the log helpers
        // dereference the channel, so only calls that avoid them work without one.
        if (channel != null && channel.receivingId == 0) {
            StringBuilder msg = new StringBuilder("Не задан узел приёма\nканал репликации:");
            channel.appendNodeNameForLog(msg);
            throw new InformException(msg.toString());
        }
        this.host = host;
        this.replNodeId = replNodeId;
        this.channel = channel;
        channelInfo = new ReplicationChannel.WriteInfo();

        // The parent goes through SSContext.getContext first; the replica context is then created
        // under it and stamped with the replication node id.
        parentContext = SSContext.getContext(parentContext);
        ssContext = new ReplicaContext(parentContext);
        ssContext.nodeId = replNodeId;
        if (channel != null) {
            ssContext.channelId = channel.getId();
            ssContext.type = channel.getName();
            channel.setContext(ssContext);
        }
        // This manager supplies the metabase connector and the per-database connections used by
        // updateDataParams and TableDataIO; close() releases everything it holds.
        connectionManager = new ConnectionManager(ssContext, "Replication", true);
        metabaseConnector = connectionManager.metadataConnector("Replication");
        // Without a host the user id stays 0, and that 0 is what execute writes into the replica
        // header and the journal.
        if (host != null) userId = host.security().id;

        // Must run after replNodeId is assigned, because loadProps returns at once while the id is
        // 0.
        loadProps();
    }

    /**
     * Switches execute to the start-replica path: the slice end becomes this date instead of the
     * current time. execute journals a success only when the resulting slice is empty, and in
     * every case returns before connecting the channel.
     */
    public void setStartReplicaDate(double startReplicaDate) {
        startReplicaOnly = true;
        this.startReplicaDate = startReplicaDate;
    }

    void setMaxChunkSize(int chunkSize) {
        // When the channel accepts the size, both limits take it unchanged. Otherwise the size is
        // raised to at least 4 KiB and each limit is capped by its default: 16 MiB gives
        // mtdChunkSize 4 MiB and dataChunkSize 16 MiB, while 1 KiB gives 4 KiB for both. A null
        // channel fails at this first call.
        if (channel.setMaxChunkSize(chunkSize)) {
            mtdChunkSize = chunkSize;
            dataChunkSize = chunkSize;
            return;
        }
        if (chunkSize < 4 * 1024) chunkSize = 4 * 1024;
        if (chunkSize < MTD_CHUNK_SIZE) mtdChunkSize = chunkSize;
        else mtdChunkSize = MTD_CHUNK_SIZE;
        if (chunkSize < DATA_CHUNK_SIZE) dataChunkSize = chunkSize;
        else dataChunkSize = DATA_CHUNK_SIZE;
    }

    long getReplicaSize() {
        // Set after channel.commit in execute; the cancel-for-no-data path sets it to 0 instead.
        return replicaSize;
    }

    /**
     * Включить трассировку репликации.
     */
    public void setRequestStateLogEnabled(boolean requestStateLogEnabled) {
        this.requestStateLogEnabled = requestStateLogEnabled;
    }

    /**
     * Вывод трассировки репликации на клиентскую сторону.
     * @param msg сообщение трассировки
     */
    public void putRequestStateLog(String msg) throws Exception {
        // Messages are dropped while tracing is off; tracing starts enabled. Callers such as
        // execute and replicationInfo rely on this to avoid checking the flag themselves.
        if (requestStateLogEnabled) host.putRequestStateLog(msg);
    }

    /*
        Информация по каналу
     */
    private StringBuilder getChannelInfo() {
        StringBuilder msg = new StringBuilder();
        msg.append("Передано данных/сжатых/частей [").append(channelInfo.dataSize);
        msg.append("/").append(channelInfo.sendedSize).append("/").append(channelInfo.chunkCount).append("]");
        return msg;
    }

    /**
     * Logs only when getWriteInfo refreshed channelInfo and returned true. idle() calls this on
     * every pause, so a false result keeps those pauses silent.
     */
    private void updateChannelInfo() throws Exception {
        if (channel != null && channel.getWriteInfo(channelInfo)) {
            StringBuilder msg = getChannelInfo();
            Core.logger.info("export stage {} {}", stage, msg);
            putRequestStateLog(msg.toString());
        }
    }

    /**
     * Вывод информационного сообщения на клиентскую сторону.
     */
    private void replicationInfo(Node node) throws Exception {
        // Nothing is reported without a host or a channel. For a node the client text becomes
        // "name [id] "; lastInfo keeps the latest message so a failure in execute can name the
        // node being processed. With a null node the message stays empty, but the channel counters
        // are still refreshed.
        if (host == null || channel == null) return;
        StringBuilder msg = new StringBuilder();
        if (node != null) {
            msg.append(node.getName());
            msg.append(" [").append(NumberConverter.doubleToString(node.getId())).append("] ");
            host.putRequestStateText(msg.toString());
        }
        Core.logger.info("export stage {} {}", stage, msg);
        putRequestStateLog(msg.toString());
        updateChannelInfo();
        lastInfo = msg.toString();
    }

    /**
     * Освобождение ресурсов репликации.
     */
    public void close() throws SQLException {
        // Releases every connection held by the shared manager, including those opened by
        // updateDataParams and by table export.
        connectionManager.release();
    }

    /**
     * Включить режим полной репликации.
     */
    public void setFullReplica() {
        fullReplica = true;
    }

    public void setSyncMetadata() {
        syncMetadata = true;
    }

    public void setCancelIfNoData() {
        cancelIfNoData = true;
    }

    public void setDisableAudit() {
        disableAudit = true;
    }

    public void setReplaceData() {
        replaceData = true;
    }

    public boolean isFullReplica() {
        return fullReplica;
    }

    boolean isSyncMetadata() {
        return syncMetadata;
    }

    /**
     * Only the value 2 turns field-level changes on; 0, 1 or any other value read from tag 32 of
     * the node content leaves them off.
     */
    private boolean isUseFieldChanges() {
        return useFieldChanges == 2;
    }

    public void setUseFieldChanges(int value) {
        useFieldChanges = value;
    }

    public void setDeferrableCheckConstraints(boolean deferrableCheckConstraints) {
        this.deferrableCheckConstraints = deferrableCheckConstraints;
    }

    public void setIgnoreNoneAuditTables() {
        ignoreNoneAuditTables = true;
    }

    /**
     * Caps the length of an incremental slice in execute. A value of 0 or less means no cap, and
     * the cap never applies to full replicas.
     */
    public void setMaxRange(double maxRange) {
        this.maxRange = maxRange;
    }

    public double getReplicaId() {
        // 0 until execute generates the id for a run.
        return replicaId;
    }

    /**
     * Вычисление контрольных сумм.
     */
    private void syncFilter() throws Exception {
        // Metadata sync step. It computes a checksum record for every queued metadata item, sends
        // all of them in one request over the network channel, then keeps only the items the
        // remote side reports as different. The cast requires the channel to be a NetChannel.
        host.putRequestStateInstruction("Подсчет контрольных сумм");
        Core.logger.info("--- Подсчет контрольных сумм {}", getLogInfo());
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(params);

        // One NodeCrc is reused for every item: reset is called with the item id, its children
        // flag and the connection, and getChildren and store then read that state.
        NodeCrc crc = new NodeCrc(ssContext);

        Connector.Metabase connector = new Connector.Metabase();
        try {
            // All checksums are read through one metabase connection and committed together; the
            // connector is closed even when a node fails part way.
            DatabaseConnection databaseConnection = connector.connection();
            for (MetaItem item : metaList) {
                crc.reset(item.key(), item.syncChildren, databaseConnection);
                // Cleared first, so an item the remote side does not mention keeps 0 and is
                // dropped below.
                item.difference = 0;
                item.children = crc.getChildren();
                crc.store(writer);
            }
            databaseConnection.commit();
        } finally {
            connector.close();
        }
        writer.flush();
        host.putRequestStateInstruction("Запрос контрольных сумм на удаленном сервере");
        Core.logger.info("--- Запрос контрольных сумм на удаленном сервере {}", getLogInfo());

        AgentConnection connection = ((NetChannel)channel).getConnection();
        // The packed checksum records travel as the request parameters, and waitForResult blocks
        // until the remote answer has arrived.
        AgentConnection.Request request = new AgentConnection.Request(518);
        request.setParams(params.toByteArray());
        connection.request(request);
        connection.waitForResult();

        String logInfo = getLogInfo();
        host.putRequestStateInstruction("Подсчёт контрольных сумм");
        Core.logger.info("--- Подсчёт контрольных сумм {}", logInfo);
        int changedNodeCount = 0;
        // A null result empties metaList, so no metadata nodes are exported in this run; metaCache
        // keeps its entries.
        byte[][] chunks = request.getResult();
        if (chunks == null)
            metaList.clear();
        else {
            for (byte[] chunk : chunks) {
                TaggedReader reader = new TaggedReader(chunk);
                while (reader.next()) {
                    // Each entry carries the difference mask as its tag and the node id as its
                    // value; ids not queued in metaCache are ignored.
                    int difference = reader.getCurrentTag();
                    double nodeId = reader.getDouble();
                    MetaItem item = metaCache.get(nodeId);
                    if (item != null) {
                        if (difference != 0) changedNodeCount++;
                        item.difference = difference;
                    }
                }
            }
            // проверяем children
            for (MetaItem item : metaList) {
                // Bit 2 in a parent's mask marks a changed child set. Each queued child of that
                // parent then gets the SCOPE_METADATA bit, so a child whose own checksum matched
                // (mask 0) ends with mask 1 and survives the filter below.
                if ((item.difference & 2) == 2) {
                    if (item.children != null) {
                        for (double childId : item.children) {
                            MetaItem childItem = metaCache.get(childId);
                            if (childItem != null) {
                                if (item.difference != 0) changedNodeCount++;
                                childItem.difference |= SCOPE_METADATA;
                            }
                        }
                    }
                }
            }
            // удаляем элементы с нулевой разностью
            Iterator<MetaItem> it = metaList.iterator();
            // Removal goes through the iterator because metaList is being traversed; metaCache
            // still holds the removed items.
            while (it.hasNext()) {
                MetaItem item  = it.next();
                if (item.difference == 0) {
                    it.remove();
                }
            }
        }
        String msg = "Найдено измененных узлов: "+changedNodeCount+" шт";
        putRequestStateLog(msg);
        Core.logger.info("--- "+msg+" {}", logInfo);
    }

    /**
     * Получить общую информацию о репликации.
     * Реализация <code>ReplicationChannel.Readme</code>.
     * @return readme string
     */
    @Override
    public String getReadme() throws InformException {
        // Builds the readable description of a replica from the audit record filled in execute, so
        // replica id, slice, mode and ids are meaningful only once execute has set them. The
        // creation date is the time of this call.
        StringBuilder str = new StringBuilder();
        str.append("Реплика: ").append(NumberConverter.doubleToString(audit.replicaId));
        str.append("\n").append(mode);
        str.append("\nДата создания: ").append(DateTime.toString(DateTime.currentDateTime()));
        str.append("\nСрез данных");
        // A zero slice begin, as in a full replica, prints only the end date.
        if (audit.dataSliceBegin != 0) str.append(" c ").append(DateTime.toString(audit.dataSliceBegin));
        str.append(" по ").append(DateTime.toString(audit.dataSliceEnd));

        str.append("\nПользователь: ");
        MtdEngine.appendUserNameForLog(str, audit.userNodeId);
        str.append("\nКанал: ");
        MtdEngine.appendNodeNameForLog(str, audit.channelId);
        str.append("\nУзел репликации: ");
        MtdEngine.appendNodeNameForLog(str, audit.replNodeId);
        str.append("\nУзел приема: ").append(NumberConverter.doubleToString(channel.getReceivingId()));
        if (!Strings.isVoid(Ini.AgentName)) {
            str.append("\nИмя агента: ").append(Ini.AgentName);
        }
        return str.toString();
    }

    /**
     * Запись информации для get-replication-nodes
     */
    private void writeDataReplicaNodeSpecific(ScopeItem item, boolean needSpecific, TaggedWriter out) throws IOException {
        // The node id always goes under tag 11; only with needSpecific are the include filter (tag
        // 31, left out when 0) and a non-empty field filter (tag 32) added.
        out.putDouble(11, item.id);
        if (needSpecific) {
            if (item.filterId != 0) out.putDouble(31, item.filterId);
            if (item.fieldFilter != null && !item.fieldFilter.empty()) {
                out.putIntArray(32, item.fieldFilter.toArray());
            }
        }
    }

    /**
     * Запрос информации об узлах реплики по метаданным.
     */
    public void getReplicaNodes(TaggedWriter out, boolean needIncludeFilter) throws InformException, IOException, SQLException {
        // Lists the nodes load() would replicate without building a replica: a fresh scopeList
        // makes addItem record scopes only, and fullReplica is forced on. Scopes whose low two
        // bits are exactly 1, metadata only, go under tag 10; every other value, including
        // metadata plus data (3), goes through writeDataReplicaNodeSpecific under tag 11, so each
        // node is reported once. scopeList stays set afterwards, so later load() calls on this
        // instance also only record scopes.
        scopeList = new ScopeList();
        fullReplica = true;
        load();
        for (ScopeItem item : scopeList) {
            switch (item.scope & 3) {
                case 1 : out.putDouble(10, item.id);
                    break;
                case 3 :
                    writeDataReplicaNodeSpecific(item, needIncludeFilter, out);
                    break;
                case 2 :
                default:
                    writeDataReplicaNodeSpecific(item, needIncludeFilter, out);
                    break;
            }
        }
    }

    /*
        Выполнение репликации.
        Репликация выполняется по этапам:
        - проверка структур таблиц, для которых передаются только данные
        - метаданные таблиц
        - все узлы метаданных
        - данные репликации (записи в таблицах)
        Результат и ошибки регистрируются в журнале репликаций.
     */
    public void execute(double periodBegin, double periodEnd) throws ReplicationException {
        // Start time of the run in milliseconds, kept in a field of this instance.
        startReplicationTime = System.currentTimeMillis();

        AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
        // The node and channel pair is locked first. A non-null Locker means the pair is held
        // already; that refusal is journaled as a failed operation with equal begin and end times
        // and thrown. The finally at the end belongs to the try below, so unlocking happens only
        // for a lock taken here.
        LockEngine.Locker replicaAlreadyLocked = LockEngine.lockReplica(replNodeId, channel.getId(), userId);
        if (replicaAlreadyLocked != null) {
            String msg = replicaAlreadyLocked.getReplicaError();
            audit.timeBeginOperation = audit.timeEndOperation = DateTime.currentDateTime();
            audit.userNodeId = userId;
            audit.replNodeId = replNodeId;
            audit.replicaId = replicaId;
            audit.channelId = channel.getId();
            audit.opCode = channel.getOperationCode();
            audit.successfullyResult = false;
            audit.resultMessage = msg;
            journal.registerReplication(ssContext, audit);

            throw new ReplicationException(msg).detail(getLockReplicaLogString());
        }

        try {
            double periodBegin0, periodEnd0;

            try {
                // The caller's period arguments are kept in periodBegin0 and periodEnd0 so the log
                // line written before sending can show what the script asked for.
                replicaId = Core.generateId();
                periodBegin0 = periodBegin; periodEnd0 = periodEnd;
            } catch (InformException ex) {
                throw ReplicationException.remake("генерация ID реплики", getLogInfo(), ex);
            }
            DateTime lastSuccessfulDate = null;
            try {
                audit.timeBeginOperation = DateTime.currentDateTime();
                audit.userNodeId = userId;
                audit.replNodeId = replNodeId;
                audit.replicaId = replicaId;
                audit.channelId = channel.getId();
                audit.opCode = channel.getOperationCode();

                // Equal bounds, for example 0 and 0, or start-replica mode ask for a computed
                // slice ending now or at the start date. A full replica then starts at 0;
                // otherwise the slice starts at the last successful replication for this node and
                // channel, or at the end itself when there is none, which makes the slice empty.
                if (periodBegin == periodEnd || startReplicaOnly) {
                    if (startReplicaOnly) {
                        periodEnd = startReplicaDate;
                    } else {
                        periodEnd = DateTime.currentDateTime();
                    }
                    if (fullReplica) {
                        periodBegin = 0;
                    } else {
                        try {
                            lastSuccessfulDate = journal.getLastSuccessfulReplication(ssContext, replNodeId, channel.id);
                        } catch (InformException | SQLException ex) {
                            throw ReplicationException.remake("получение даты последней репликации", getLogInfo(), ex);
                        }
                        if (lastSuccessfulDate == null)
                            periodBegin = periodEnd;
                        else
                            periodBegin = lastSuccessfulDate.value();
                    }
                } else if (periodBegin != 0 && periodEnd == 0) {
                    // Only a begin was given, so the slice runs up to the current time.
                    periodEnd = DateTime.currentDateTime();
                }
                // Incremental slices that are reversed or longer than maxRange are cut to begin +
                // maxRange: begin 100.0, end 130.0 and maxRange 10.0 give end 110.0, and begin
                // 100.0 with end 90.0 also gives 110.0.
                if (maxRange > 0 && periodBegin != 0 && periodBegin != periodEnd && !fullReplica) {
                    if (periodEnd < periodBegin || (periodEnd - periodBegin) > maxRange) {
                        periodEnd = periodBegin + maxRange;
                    }
                }
                dataParam.periodBegin = periodBegin;
                dataParam.periodEnd = periodEnd;
                dataParam.backReceivingId = channel.backReceivingId;
                dataParam.useFieldChanges = isUseFieldChanges();

                audit.dataSliceBegin = periodBegin;
                audit.dataSliceEnd = periodEnd;
                // An empty slice counts as an immediate success: it is journaled with the slice
                // begin as end time and nothing is sent over the channel.
                audit.successfullyResult = periodBegin == periodEnd;
                if (audit.successfullyResult) {
                    audit.timeEndOperation = periodBegin;
                    try {
                        journal.registerReplication(ssContext, audit);
                    } catch (InformException ex) {
                        throw ReplicationException.remake("регистрация начальной реплики в журнале репликаций", getLogInfo(), ex);
                    }
                    return;
                }
                // Start-replica mode with a non-empty slice stops here, without connecting and
                // without a journal entry.
                if (startReplicaOnly) return;
                // Channel constants -8 and -9 receive the slice bounds; the constants then travel
                // in dataParam to TableDataIO for every table.
                dataParam.constants = channel.getConstants();
                Constant sliceBegin = dataParam.constants.get(-8);
                Constant sliceEnd = dataParam.constants.get(-9);
                sliceBegin.setRawValue(periodBegin);
                sliceEnd.setRawValue(periodEnd);
            } catch (ReplicationException ex) {
                // Failures while computing the slice are journaled here because the outer handler
                // below covers only the sending phase.
                audit.timeEndOperation = DateTime.currentDateTime();
                audit.successfullyResult = false;
                audit.resultMessage = AuditJournal.getJournalErrorText(ex);
                try {
                    journal.registerReplication(ssContext, audit);
                } catch (InformException ex1) {
                    Core.logger.error(null, ex1);
                }
                throw ex;
            }
            try {
                String logInfo = getLogInfo();
                host.putRequestStateInstruction("Начало передачи реплики");
                Core.logger.info("--- Начало передачи реплики {}", logInfo);
                StringBuilder propMsg = new StringBuilder();
                propMsg.append("replica props:");
                propMsg.append(" periodBegin=").append(DateTime.toString(periodBegin));
                propMsg.append(" periodEnd=").append(DateTime.toString(periodEnd));
                propMsg.append(" lastPeriod=").append(lastSuccessfulDate);
                if (periodBegin0!=0 || periodEnd0!=0 || maxRange!=0) {
                    propMsg.append("\nscript assigned:");
                    if (periodBegin0!= 0) propMsg.append(" periodBegin=").append(DateTime.toString(periodBegin0));
                    if (periodEnd0!= 0) propMsg.append(" periodEnd=").append(DateTime.toString(periodEnd0));
                    if (maxRange!= 0) propMsg.append(" maxRange=").append(maxRange);
                }
                Core.logger.info(propMsg.toString());

                // Clearing the summary buffer ensures only node ids and totals from this run reach
                // channel.ready or channel.rollback.
                infoData.reset();
                infoOut.reset(infoData);
                putRequestStateLog("Соединение ...");
                // connect opens the replica on the channel and returns the writer for its payload.
                // The notify size starts at the metadata limit and generateReplication raises it
                // to the data limit before rows are written.
                SendReadyTaggedWriter out = channel.connect(replicaId);
                out.setNotifySize(mtdChunkSize);
                try {
                    host.putRequestStateInstruction("Создание списка узлов...");
                    try {
                        // Zero loaded nodes aborts the run; that error and any other load failure
                        // are rewrapped with the log info by the catch below.
                        if (load()==0)
                            throw new ReplicationException("Не настроены узлы для репликации ").detail(logInfo);
                    } catch (Throwable ex) {
                        throw ReplicationException.remake("загрузка узла репликации ", logInfo, ex);
                    }
                    String subMode = "";
                    if (deferrableCheckConstraints) {
                        // Deferred constraint checking is dropped when no table data is queued, so
                        // neither the header flag nor the mode suffix appears in a metadata-only
                        // replica.
                        if (dataList.isEmpty())
                            deferrableCheckConstraints = false;
                        else
                            subMode = " (отложенная проверка ограничений)";
                    }
                    if (!fullReplica) {
                        // Replacing data is honoured only for full replicas; an incremental run
                        // clears the flag before the header is written.
                        replaceData = false;
                    }

                    // Incremental export reads changes from audit tables, so each real table in
                    // dataList must have auditing on, both in the table and in its database
                    // connection. Virtual tables and views are skipped; a database found with
                    // auditing on, or without a descriptor, is recorded in enabledDatabases and
                    // not checked again. All offending tables are listed before one exception is
                    // thrown.
                    if (!fullReplica && !ignoreNoneAuditTables) {
                        // Проверяем, что в таблицах и подключениях включен аудит
                        putRequestStateLog("Проверка узлов");
                        boolean hasDisabledAuditTable = false;
                        StringBuilder msg = new StringBuilder();
                        DoubleSet enabledDatabases = new DoubleSet();
                        for (TableDataIO.ReplicationItem item : dataList) {
                            TableDescriptor descriptor = TableDescriptor.get(item.tableId);
                            switch (descriptor.getKind()) {
                                case VIRTUAL:
                                case VIEW:
                                    continue;
                                default:
                            }

                            if (descriptor.getAuditType() == TableDescriptor.AuditType.NONE) {
                                hasDisabledAuditTable = true;
                                msg.append(descriptor.getCaption()).append(" [").append(NumberConverter.doubleToString(descriptor.getNodeId())).append("]");
                                msg.append(" - отключен аудит в таблице\n");
                                continue;
                            }

                            if (!enabledDatabases.contains(descriptor.getDbId())) {
                                DatabaseDescriptor databaseDescriptor =  descriptor.getDbDescIfExists();
                                if (databaseDescriptor == null || databaseDescriptor.isAuditEnabled()) {
                                    enabledDatabases.add(descriptor.getDbId());
                                    continue;
                                }
                                hasDisabledAuditTable = true;
                                msg.append(descriptor.getCaption()).append(" [").append(NumberConverter.doubleToString(descriptor.getNodeId())).append("]");
                                msg.append(" - отсключен аудит в подключении\n");
                            }

                        }
                        if (hasDisabledAuditTable) {
                            msg.append(logInfo);
                            throw new ReplicationException("В реплицируемых таблицах отключен аудит данных").detail(msg.toString());
                        }
                    }
                    // Exactly one mode is chosen: metadata sync, which may shrink metaList through
                    // syncFilter, wins over full replica. The mode text goes to the log, to
                    // getReadme and to the summary under tag 11.
                    if (isSyncMetadata()) {
                        mode = "Режим синхронизация метаданных";
                        putRequestStateLog(mode);
                        Core.logger.info(mode);
                        try {
                            syncFilter();
                        } catch (Exception ex) {
                            throw ReplicationException.remake("подсчёт контрольных сумм", logInfo, ex);
                        }
                    } else if (fullReplica) {
                        if (replaceData) {
                            mode = "Режим полная репликация с замещением данных"+subMode;
                            putRequestStateLog(mode);
                            Core.logger.info(mode);
                        } else {
                            mode = "Режим полная репликация"+subMode;
                            putRequestStateLog(mode);
                            Core.logger.info(mode);
                        }
                    } else {
                        mode = "Режим репликация по изменениям"+subMode;
                        putRequestStateLog(mode);
                        Core.logger.info(mode);
                    }
                    // Replica header: user, receiving node, replica id, optional back-receiving
                    // node, replication node, server zone offset and slice bounds, followed by
                    // empty flag tags for disabled audit, data replacement and deferred checks.
                    // generateReplication appends the body, and tag 99 ends the stream.
                    out.putDouble(19, userId);
                    out.putDouble(27, channel.getReceivingId());
                    out.putDouble(20, replicaId);
                    if (channel.backReceivingId != 0) {
                        out.putDouble(32, channel.backReceivingId);
                    }
                    out.putDouble(26, replNodeId);
                    out.putInt32(34, DateTime.serverZoneOffset());
                    out.putDouble(21, periodBegin);
                    out.putDouble(22, periodEnd);
                    if (disableAudit) {
                        out.putEmpty(24);
                    }
                    if (replaceData) {
                        out.putEmpty(25);
                    }
                    if (deferrableCheckConstraints) {
                        out.putEmpty(31);
                    }
                    generateReplication(out);
                    out.putEmpty(99);
                    out.flush();
                    // After finish the replica is either rolled back or committed below, depending
                    // on whether any rows were exported.
                    channel.finish();
                    stage = Stage.PENDING_FINISH;
                    Core.logger.info("export stage {} {}", stage, "Формирование реплики завершено");
                    putRequestStateLog("Формирование реплики завершено");
                    putRequestStateLog("Ожидание завершения передачи реплики ...");

                    // With cancelIfNoData set and no rows exported, the summary is rebuilt to hold
                    // only tag 9 and passed to rollback; the audit record is marked successful
                    // with size 0.
                    if (needCancelByAbsentData()) {
                        replicaSize = 0;
                        audit.replicaSize = replicaSize;
                        infoData.reset();
                        infoOut.reset(infoData);
                        infoOut.putEmpty(9);
                        infoOut.flush();
                        host.putRequestStateInstruction("Репликация отменена нет данных");
                        channel.rollback(this, infoData.internalBuffer(), infoData.size());
                        Core.logger.info("--- Репликация отменена нет данных {}", logInfo);
                        audit.timeEndOperation = DateTime.currentDateTime();
                        audit.successfullyResult = true;
                    } else {
                        // Counters are copied before commit for the client text below, and the
                        // replica size is read after commit.
                        channel.getWriteInfo(channelInfo);
                        channel.commit();
                        replicaSize = channel.getReplicaSize();

                        // Ставим в буфер данные для идентификации репликации и ее описания
                        infoOut.putDouble(10, replicaSize);
                        // Summary fields that identify the replica: receiving node, chunk count,
                        // replica id, slice bounds, user and mode, after the replica size.
                        infoOut.putDouble(1, channel.receivingId);
                        infoOut.putInt32(8, channel.getChunkCount());
                        infoOut.putDouble(2, replicaId);
                        infoOut.putDouble(3, periodBegin);
                        infoOut.putDouble(4, periodEnd);
                        infoOut.putDouble(5, userId);
                        infoOut.putAnsiIf(11, mode);

                        String successMsg = shortLogInfo();
                        String channelInfoMsg = getChannelInfo().toString();
                        host.putRequestStateInstruction(successMsg);
                        host.putRequestStateText(channelInfoMsg);
                        host.putRequestStateLog(channelInfoMsg);

                        if (!needCancelByAbsentData()) {
                            try {
                                audit.timeEndOperation = DateTime.currentDateTime();
                                audit.successfullyResult = true;
                                audit.replicaSize = replicaSize;

                                // A nonzero journal id is added under tag 12, so channel.ready
                                // receives it along with the rest of the summary.
                                double auditId = journal.registerReplication(ssContext, audit);
                                if (auditId != 0) infoOut.putDouble(12, auditId);
                            } catch (InformException ex) {
                                throw ReplicationException.remake("регистрация формирования реплики в журнале репликаций", logInfo, ex);
                            }
                        }

                        // Flushed only after the journal id, so ready sees the complete buffer.
                        infoOut.flush();
                        channel.ready(this, infoData.internalBuffer(), infoData.size());
                        Core.logger.info("--- Завершение передачи реплики {}", logInfo);
                    }

                } catch ( AgentConnection.RemoteAgentError ex ) {
                    // Remote agent errors are rewrapped without cancelling the channel; any other
                    // failure cancels it first, with cancel errors only logged. The channel is
                    // closed in every case.
                    throw ReplicationException.remake(null, logInfo, ex);
                } catch (Throwable ex) {
                    try {
                        channel.cancel();
                    } catch (Throwable e) {
                        Core.logger.error(null, e);
                    }
                    throw ReplicationException.remake(null, logInfo, ex);
                } finally {
                    try {
                        channel.close();
                    } catch (Throwable e) {
                        Core.logger.error(null, e);
                    }
                }
            } catch (Throwable ex) {
                // Any failure in the sending phase lands here. The detail gets the log info, the
                // last reported node and the stage; the failure is journaled, and a journal
                // failure is thrown instead while keeping the original error's text. If even the
                // client notice fails, the error is rethrown without journaling.
                StringBuilder msg = new StringBuilder();
                msg.append(getLogInfo());
                if (lastInfo != null)
                    msg.append('\n').append(lastInfo);
                msg.append("\n stage ").append(stage);

                try {
                    host.putRequestStateInstruction("Ошибка при передаче реплики");
                } catch (Exception ex1) {
                    throw ReplicationException.remake(null, msg.toString(), ex);
                }
                Core.logger.error("--- Ошибка при передаче реплики "+getLogInfo(), ex);

                audit.timeEndOperation = DateTime.currentDateTime();
                audit.successfullyResult = false;
                audit.resultMessage = AuditJournal.getJournalErrorText(ex);
                try {
                    journal.registerReplication(ssContext, audit);
                } catch (InformException ex1) {
                    msg.append('\n').append(ex.toString());
                    throw ReplicationException.remake("регистрация ошибки в журнале репликаций", msg.toString(), ex1);
                }
                throw ReplicationException.remake(null, msg.toString(), ex);
            }
        } finally {
            // Runs on every path once the lock was taken, including the early returns for an empty
            // slice and start-replica mode.
            LockEngine.unlockReplica(replNodeId, channel.getId());
        }
    }

    private boolean needCancelByAbsentData() {
        // processedRows counts modified plus deleted rows from the data stage; with no data tables
        // it keeps its initial 0, so such a run is cancelled whenever cancelIfNoData is set.
        return cancelIfNoData && processedRows == 0;
    }

    private String getLockReplicaLogString() {
        // Used when the lock is refused, before a replica id is generated, so it leaves out the
        // replica and receiving ids; it dereferences host and channel.
        return "\""+MtdEngine.tryGetNodeName(replNodeId)+"\" через канал \""+channel.getTitle()+"\""+
                " [replnode-id:"+ NumberConverter.doubleToString(replNodeId)+", channel-id: "+NumberConverter.doubleToString(channel.getId())+
                ", session-id: "+(long) host.getSessionID()+"]";
    }

    private String getLogInfo() {
        // Context added to log lines and exception details throughout execute; it dereferences
        // host and channel, so both must be non-null when it is called.
        return "\""+MtdEngine.tryGetNodeName(replNodeId)+"\" через канал \""+channel.getTitle()+"\""+
                " [replnode-id: "+ NumberConverter.doubleToString(replNodeId)+", channel-id: "+NumberConverter.doubleToString(channel.getId())+
                ", replica-id: "+NumberConverter.doubleToString(replicaId)+", receiving-id: "+NumberConverter.doubleToString(channel.receivingId)+
                ", back-receiving-id: "+NumberConverter.doubleToString(channel.backReceivingId)
                +", session-id: "+(long) host.getSessionID()+"]";
    }

    private String shortLogInfo() {
        return "Репликация '" + channel.getTitle() + "'";
    }

    Connector metabaseConnector() {
        return metabaseConnector;
    }

    boolean isProcessNodeByTime(double time) {
        // Full and sync modes accept every time. Otherwise a time is inside the slice when begin
        // <= time < end: with slice [10, 20), 10 passes and 20 does not.
        return fullReplica || syncMetadata || dataParam.periodBegin<=time && time<dataParam.periodEnd;
    }

    /**
     * Обработка паузы по сигналу от хоста.
     */
    @Override
    public void idle() {
        if (host != null) {
            try {
                host.idle();
            } catch (Throwable e) {
                String reason = null;
                try {
                    String coreReason = Core.getAgentStopReason();
                    String hostReason = host.getCancelReason();
                    if (coreReason != null) reason = coreReason;
                    if (hostReason != null) {
                        if (reason == null) reason = hostReason;
                        else reason += "\n"+hostReason;
                    }
                } catch (Throwable ee) {
                    Core.logger.error(null, ee);
                }
                if (reason==null) throw InformException.wrap(e);
                throw InformException.detail(e, reason);
            }
        }
        try {
            updateChannelInfo();
        } catch (Throwable ex) {
            Core.logger.error(null, ex);
        }
    }

    void addSharedConf(double id) {
        // A configuration id is queued once, since sharedConf remembers every id seen. load()
        // reads conf by index against its current size, so ids appended while it loops are
        // processed too.
        if (!sharedConf.add(id)) return;
        conf.add(id);
    }

    /**
     * Добавить элемент для репликации.
     * В зависимости от состояния <code>option</code> добавляется узел метаданных,
     * данные репликации или то и другое вместе.
     * @param node   реплицируемый узел
     * @param option       признак репликации
     * @param conf         параметры конфигурации
     * @throws InformException
     */
    void addItem(Node node, int option, ReplicationConf.Conf conf) throws InformException {
        // Scope-listing mode: the first call for a node creates its ScopeItem. Later calls OR in
        // the option bits; the filter id comes from the first call that brings the data bit, and
        // field filters are merged only while the stored one is non-null, so a first call without
        // a field filter keeps all fields.
        if (scopeList != null) {
            double id = node.getId();
            ScopeItem s = scopeList.get(id);
            if (s == null) {
                s = new ScopeItem(id, conf.includeDataFilter, conf.fieldFilter, option);
                scopeList.put(s);
            } else {
                if ((option & SCOPE_DATA) != 0 && (s.scope & SCOPE_DATA) == 0) { // for data the first clause
                    s.filterId = conf.includeDataFilter;
                }
                s.scope |= option;
                if (s.fieldFilter != null && conf.fieldFilter != null) { // first NULL filter clause
                    for (Cursor.Integer c : conf.fieldFilter) {
                        s.fieldFilter.add(c.value);
                    }
                }
            }
            return;
        }
        // Metadata scope: each node is queued once in both metaCache and metaList. Repeated calls
        // can only turn syncChildren on, turn authenticationOnly off and turn hasData on for
        // tables; hasTableNodes lets generateReplication skip the table pass when it is false.
        if ((option & SCOPE_METADATA) != 0) {
            MetaItem item = metaCache.get(node.getId());
            if (item == null) {
                item = new MetaItem(node, (option & SYNC_CHILDREN)!=0, (option & AUTHENTICATION_ONLY)!=0);
                metaCache.add(item);
                metaList.add(item);
                if (node.getType() == NodeType.TABLE) {
                    hasTableNodes = true;
                    item.hasData = (option & SCOPE_DATA) != 0;
                }
            } else {
                if ((option & SYNC_CHILDREN)!=0) item.syncChildren = true;
                if ((option & AUTHENTICATION_ONLY)==0) item.authenticationOnly = false;
                if (node.getType() == NodeType.TABLE && !item.hasData) item.hasData = ((option & SCOPE_DATA)!=0);
            }
        }
        // Data scope: useDataSlice is on for incremental runs. An entry equal by isEqual is merged
        // rather than duplicated: a full-table request wins, and a null field filter widens the
        // existing one to all fields. New entries without metadata scope also go to checkDataList,
        // because their table structure is checked instead of being sent as metadata.
        if ((option & SCOPE_DATA) != 0) {
            TableDataIO.ReplicationItem param = new TableDataIO.ReplicationItem();
            param.tableId = node.getId();
            if (param.tableId == node.getId()) {
                param.includeFilter = conf.includeDataFilter;
                param.excludeFilter = conf.excludeDataFilter;
                if (conf.fieldFilter != null) {
                    param.fieldFilter = conf.fieldFilter;
                }
            }
            param.useDataSlice = !fullReplica;

            for (TableDataIO.ReplicationItem item : dataList) {
                if (!item.isEqual(param)) continue;

                if (!param.useDataSlice) item.useDataSlice = false;
                if (param.fieldFilter == null) {
                    item.fieldFilter = null;
                } else if (item.fieldFilter != null) {
                    for (Cursor.Integer c : param.fieldFilter) {
                        item.fieldFilter.add(c.value);
                    }
                }
                param = null;
                break;
            }
            if (param != null) {
                dataList.add(param);
                if ((option & SCOPE_METADATA) == 0) {
                    checkDataList.add(param);
                }
            }
        }
    }

    /**
     * Scans the replication node content: tag 32 sets the field-change value and the mere presence
     * of tag 33 turns deferred constraint checks on; other tags are ignored.
     */
    private void loadProps() throws InformException, IOException {
        if (replNodeId == 0) return;
        TaggedReader in = new TaggedReader(MtdEngine.getNodeContent(replNodeId));
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 32:
                    setUseFieldChanges(in.getInt());
                    break;
                case 33:
                    setDeferrableCheckConstraints(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Загрузить конфигурации репликации.
     * @return число загруженных узлов
     */
    private int load() throws InformException, IOException, SQLException {
        // Seeds the queue with the replication node itself, then builds a ReplicationConf for each
        // queued id, passing this instance, and sums their getNodes counts.
        addSharedConf(replNodeId);
        int nodeCount=0;
        for (int i=0; i<conf.size(); i++) {
            Double aConf = conf.get(i);
            ReplicationConf c = new ReplicationConf(aConf, this);
            nodeCount+=c.getNodes();
        }
        return nodeCount;
    }

    /**
     * Компаратор для определения порядка узлов.
     * Сначала сравниваются уровни узлов в навигационной структуре, если уровни
     * равны, то родители (если родители равны, то по позиции узла).
     */
    private static class ItemComparator implements Comparator<MetaItem> {
        /**
         * Lower level sorts first. Parent ids are doubles, so they are compared explicitly rather
         * than subtracted; level and orderNo differences give the sign directly. For example
         * levels 1 and 2 put the level 1 node first, and two level 2 nodes under parents 5 and 7
         * put the one under 5 first.
         */
        @Override
        public int compare(MetaItem o1, MetaItem o2) {
            if (o1.level != o2.level)
                return o1.level - o2.level;

            if (o1.node.getParentId() != o2.node.getParentId()) {
                if (o1.node.getParentId() < o2.node.getParentId())
                    return -1;
                else
                    return 1;
            }

            return o1.node.getOrderNo() - o2.node.getOrderNo();
        }
    }

    /**
     * Работа с узлом при репликации дочерних элементов.
     */
    private void replicateSyncChildren(Node node, TaggedWriter out) throws Exception {
        // Used for a node that came from the back-receiving side in sync mode: only its id and
        // child ids are written, without the tag 15 terminator, and a node with no children writes
        // nothing at all.
        idle();

        double[] children = node.getChildren(metabaseConnector);
        if (children == null || children.length == 0) return;

        // Записываем инфо об узле
        infoOut.putDouble(6, node.getId());

        // Записываем данные узла для репликации
        out.putDouble(1, node.getId());
        // Child ids travel as a little-endian double array under tag 14.
        out.putRaw(14, LittleEndian.doubleArrayToBinary(children));

        out.notifyReady();
    }

    /**
     * Работа с узлом при репликации общего случая
     */
    private void replicateMetadata(Node node, TaggedWriter out, boolean syncChildren, boolean hasData, MetaItem replicatedItem) throws Exception {
        // With replicatedItem set, which happens for tables in the general pass after the table
        // pass sent them in full, only id, parent and type are written. Otherwise the full node
        // record is read from the metabase and written field by field. Every record ends with tag
        // 15 followed by notifyReady.
        idle();

        if (replicatedItem != null) {
            out.putDouble(1,  node.getId());
            out.putDouble(2, node.getParentId());
            out.putInt32(3, node.getType());
        } else {
            MetadataNodeReader mtd = MetadataNodeReader.createNode(ssContext, node.getId(), metabaseConnector.connection(), true);
            Core.logger.debug("Репликация узла {} {}",
                    NumberConverter.doubleToString(mtd.getId()),
                    mtd.getName());

            // Записываем инфо об узле
            infoOut.putDouble(6, mtd.getId());

            // Записываем данные узла для репликации
            out.putDouble(1, mtd.getId());
            out.putDouble(2, mtd.getParentId());
            out.putInt32(3, mtd.getType());
            out.putAnsiIf(4, mtd.getName());
            out.putAnsiIf(5, mtd.getIdentName());
            out.putAnsiIf(6, mtd.getDescription());
            out.putDouble(7, mtd.getOwnerId());
            out.putInt32(8, mtd.getOrderNo());
            out.putDouble(9, mtd.getCreationTime());
            out.putDouble(10, mtd.getModificationContentTime());
            out.putDouble(11, mtd.getModificationUserId());
            out.putRaw(12, mtd.getAttributesContent());
            // DSL content takes precedence over binary content and may raise the minimum applying
            // server version; empty binary content is still sent, as an empty tag 13.
            if (mtd.getDslContent() != null) {
                setMinApplyServerVersion(out, MIN_APPLY_REPLICATION_SERVER_WITH_DSL_VERSION);
                out.putRaw(35, mtd.getDslContent().getBytes(TaggedWriter.UTF8));
            } else if (Memory.isVoid(mtd.getContent())) {
                out.putEmpty(13);
            } else {
                out.putRaw(13, mtd.getContent());
            }
            // Tag 30 marks a table whose rows follow in the data stage.
            if (hasData) {
                out.putEmpty(30);
            }

            // The child list is read again through the metabase connector, with an idle pause
            // before it, and sent only when non-empty.
            if (syncChildren) {
                idle();
                double[] children = node.getChildren(metabaseConnector);

                if (children != null && children.length != 0)
                    out.putRaw(14, LittleEndian.doubleArrayToBinary(children));
            }//if syncChildren

            // In incremental mode the newest node modification time seen so far becomes the
            // journaled slice end: nodes changed at 5.1 and then 5.3 leave 5.3, and a later node
            // at 5.2 changes nothing.
            if (!fullReplica) {
                double nodeTime = DateTime.fromUnixTime(node.lastModificationTime());
                if (maxTransEndTime < nodeTime) {
                    maxTransEndTime = nodeTime;
                    audit.dataSliceEnd = nodeTime;
                }
            }
        }

        idle();

        out.putEmpty(15);
        out.notifyReady();
    }

    /*
        Репликация аутентификационных данных пользователя
     */
    private void replicateAuthentication(UserNode node, TaggedWriter out, boolean syncChildren) throws Exception {
        // Sends only the user's credential hash and salt, packed as a nested tagged block under
        // tag 23: SHA-256 values use tags 115 and 116, the other scheme uses 30 and 31. Children
        // and the tag 15 terminator follow as for full nodes, and the slice end is tracked the
        // same way.
        ByteArrayOutputStream authentication = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(authentication);
        if (node.isSha256()) {
            writer.putRaw(115, node.getSha256Hash());
            writer.putRaw(116, node.getSha256Salt());
        } else {
            writer.putRaw(30, node.getSecurityHash());
            writer.putRaw(31, node.getSecuritySalt());
        }
        writer.flush();

        out.putDouble(1,  node.getId());
        out.putRaw(23, authentication);

        if (syncChildren) {
            double[] children = node.getChildren(metabaseConnector);
            if (children != null && children.length != 0)
                out.putRaw(14, LittleEndian.doubleArrayToBinary(children));
        }

        out.putEmpty(15);
        out.notifyReady();

        if (!fullReplica) {
            double nodeTime = DateTime.fromUnixTime(node.lastModificationTime());
            if (maxTransEndTime < nodeTime) {
                maxTransEndTime = nodeTime;
                audit.dataSliceEnd = nodeTime;
            }
        }
    }

    /**
     * Audit transaction bounds cached by database id, so the audit query in updateDataParams runs
     * once per database on this instance once it has found data.
     */
    private static class TransParams implements DoubleHash.Entry {
        final double databaseId;
        final double minTime;
        final double minEndTime;
        final double maxTime;
        private TransParams(double databaseId, double minChangesTime, double minEndTime, double maxEndTime) {
            this.databaseId = databaseId;
            this.minTime = minChangesTime;
            this.minEndTime = minEndTime;
            this.maxTime = maxEndTime;
        }

        @Override
        public double key() {
            return databaseId;
        }
    }
    private final DoubleHash<TransParams> transParams = new DoubleHash<>();
    /**
     * Largest end time seen from audit transactions or node modifications; every increase also
     * moves audit.dataSliceEnd.
     */
    private double maxTransEndTime = 0;

    /**
     * For slice-based items, fills dataParam with the earliest change time and the earliest and
     * latest transaction end times of the table's database inside the slice. Returns false when
     * the query finds no row or any of the three values is null; that result is not cached, so the
     * next table of the same database repeats the query. Full-table items return true without
     * touching dataParam.
     */
    private boolean updateDataParams(TableDataIO.ReplicationItem item) throws SQLException {
        if (item.useDataSlice) {
            TableDescriptor  tableDescriptor = TableDescriptor.get(item.tableId);
            double databaseId = tableDescriptor.getDbId();
            TransParams tp = transParams.get(databaseId);

            if (tp == null) {
                double minChangesTime, maxEndTime, minEndTime;
                DatabaseDescriptor databaseDescriptor = tableDescriptor.getDatabaseDescriptor();
                SqlStringBuilder sql = new SqlStringBuilder();
                sql.append("select min(T.").append(TableDataAudit.TRANS_AUDIT_BEGIN_FIELD).append("), max(T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD).append("), min(T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD).append(") from ");
                databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG_TRANS", sql.getBuilder());
                // Both bounds are strict, so a transaction ending exactly at periodBegin or
                // periodEnd is outside. SQL <> never matches NULL, so rows with a null
                // REPL_NODE_ID are kept by their own clause, and with a back-receiving node only
                // transactions from that node are excluded.
                sql.append(" T where ?<T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD).append(" and T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD).append("<? and (");
                if (channel.backReceivingId != 0 ) {
                    sql.append("T.").append("REPL_NODE_ID").append("<>? or ");
                }
                sql.append("T.").append("REPL_NODE_ID").append(" is null)");

                DatabaseConnection connection = connectionManager.getConnection(databaseId, "Replication.updateDataParams");
                PreparedStatement statement = connection.prepareStatement(sql.toString());
                try {
                    // Parameter order follows the placeholders: begin, end, then the
                    // back-receiving id only when the extra clause was added.
                    statement.setDateTime(1, dataParam.periodBegin);
                    statement.setDateTime(2, dataParam.periodEnd);
                    if (channel.backReceivingId != 0) {
                        statement.setDouble(3, channel.backReceivingId);
                    }

                    ResultSet resultSet = statement.executeQuery(ssContext);
                    try {
                        if (!resultSet.next()) return false;
                        minChangesTime = resultSet.getDateTime(1);
                        if (resultSet.wasNull()) return false;
                        maxEndTime = resultSet.getDateTime(2);
                        if (resultSet.wasNull()) return false;
                        minEndTime = resultSet.getDateTime(3);
                        if (resultSet.wasNull()) return false;
                    } finally {
                        resultSet.close();
                    }
                } finally {
                    statement.close();
                }
                tp = new TransParams(databaseId, minChangesTime, minEndTime, maxEndTime);
                transParams.add(tp);

                if (maxTransEndTime < maxEndTime) {
                    maxTransEndTime = maxEndTime;
                    audit.dataSliceEnd = maxEndTime;
                }
            }
            dataParam.minChangesTime = tp.minTime;
            dataParam.minTransEndTime = tp.minEndTime;
            dataParam.maxTransEndTime = tp.maxTime;
        }
        return true;
    }

    /**
     * Writes the replica body in up to three sections, each opened by an empty marker tag: 28
     * before each checked table structure, 16 and 17 for table and general metadata, 18 for rows.
     * The first two sections flush the channel before the next starts, and progress is reported to
     * the host.
     */
    private void generateReplication(SendReadyTaggedWriter out) throws Exception {
        // Проверяем структуры таблиц
        if (!checkDataList.isEmpty()) {
            // Structure checks cover only tables queued for data without metadata, so the receiver
            // can compare fields; virtual tables and views are skipped.
            stage = Stage.CHECK_TABLES;
            host.putRequestStateInstruction("Проверка структур таблиц...");
            for (TableDataIO.ReplicationItem item : checkDataList) {
                ByteArrayOutputStream checkStruct = null;
                TaggedWriter writer = null;

                try {
                    replicationInfo(MtdEngine.getValidNode(item.tableId));
                    TableDescriptor descriptor = TableDescriptor.get(item.tableId);
                    switch (descriptor.getKind()) {
                        case VIRTUAL:
                        case VIEW:
                            continue;
                        default:
                    }

                    if (checkStruct == null) {
                        out.putEmpty(28);
                        checkStruct = new ByteArrayOutputStream();
                        writer = new TaggedWriter(checkStruct);
                    } else {
                        checkStruct.reset();
                        writer.reset(checkStruct);
                    }

                    // Internal tables also list an implicit ID primary key, with field id -1,
                    // before their real fields; abstract fields are never listed.
                    if (descriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
                        writer.putInt32(1, -1);
                        writer.putInt32(2, DataType.PRIMARY_KEY.toInt());
                        writer.putString(3, "ID");
                    }
                    for (FieldDescriptor field : descriptor.getFields()) {
                        if (field.isAbstract()) continue;
                        writer.putInt32(1, field.getId());
                        writer.putInt32(2, field.getType().toInt());
                        writer.putString(3, field.getCaption());
                    }
                    writer.flush();
                    // A table whose structure buffer stays empty sends no tag 29 and 202 pair.
                    if (checkStruct.size() != 0) {
                        out.putDouble(29, item.tableId);
                        out.putRaw(202, checkStruct.internalBuffer(), checkStruct.size());
                    }
                } catch ( AgentConnection.RemoteAgentError ex ) {
                    throw ReplicationException.remake(null, getLogInfo(), ex);
                } catch (Throwable ex) {
                    String msg = "проверка структуры талицы " + MtdEngine.tryGetNodeName(item.tableId) + " "+NumberConverter.doubleToString(item.tableId);
                    throw ReplicationException.remake(msg, getLogInfo(), ex);
                }
            }
            channel.flush();
        }

        if (!metaList.isEmpty()) {
            stage = Stage.EXPORT_TABLE_NODE;
            host.putRequestStateInstruction("Репликация метаданных...");
            host.putRequestStateProgressMin(0);
            host.putRequestStateProgressMax(metaList.size());
            // Sorting with ItemComparator writes shallower nodes first, grouped by parent and
            // ordered by position within a parent.
            Collections.sort(metaList, new ItemComparator());
            int progress = 0;
            host.putRequestStateProgressPosition(progress);

            // Экспортируем сначала таблицы
            if (hasTableNodes) {
                // Tables go first under tag 16 with full metadata; the general pass below sends
                // them again only as id, parent and type. Tables whose repl node id equals the
                // back-receiving id in sync mode send only their child list, and continue skips
                // their progress step.
                putRequestStateLog("Метаданные таблиц:");
                out.putEmpty(16);
                for (MetaItem item : metaList) {
                    if (item.node.getType() == NodeType.TABLE) try {
                        if (channel.backReceivingId != 0 && channel.backReceivingId == item.node.getReplNodeId() && isSyncMetadata() && item.syncChildren) {
                            replicationInfo(item.node);
                            replicateSyncChildren(item.node, out);
                            continue;
                        } else {
                            replicationInfo(item.node);
                            replicateMetadata(item.node, out, item.syncChildren, item.hasData, null);
                        }
                    } catch ( AgentConnection.RemoteAgentError ex ) {
                        throw ReplicationException.remake(null, getLogInfo(), ex);
                    } catch (Throwable ex) {
                        String msg = "метаданные таблицы " + item.node.getName() + " [" + NumberConverter.doubleToString(item.node.getId()) + "]";
                        throw ReplicationException.remake(msg, getLogInfo(), ex);
                    }
                    if (item.node.getType() == NodeType.TABLE) host.putRequestStateProgressPosition(++progress);
                }
            }

            // The general section under tag 17 always opens once metaList is non-empty, even when
            // it holds only tables.
            stage = Stage.EXPORT_NODE;
            // Формируем репликацию узлов метаинформации
            out.putEmpty(17);
            if (!metaList.isEmpty()) putRequestStateLog("Метаданные:");
            for (MetaItem item : metaList) {
                try {
                    switch (item.node.getType()) {
                    // Users flagged authenticationOnly and loaded as UserNode send credentials
                    // only; other users follow the same rules as the default case.
                    case NodeType.USER:
                        if (item.authenticationOnly && item.node instanceof UserNode) {
                            replicationInfo(item.node);
                            replicateAuthentication((UserNode) item.node, out, item.syncChildren);
                        } else if (channel.backReceivingId != 0 && channel.backReceivingId == item.node.getReplNodeId() && isSyncMetadata() && item.syncChildren) {
                            replicationInfo(item.node);
                            replicateSyncChildren(item.node, out);
                            continue;
                        } else {
                            replicationInfo(item.node);
                            replicateMetadata(item.node, out, item.syncChildren, false, null);
                        }
                        host.putRequestStateProgressPosition(++progress);
                        break;
                    // Tables were counted by the table pass, so this branch does not advance
                    // progress.
                    case NodeType.TABLE:
                        replicationInfo(item.node);
                        replicateMetadata(item.node, out, item.syncChildren, item.hasData, item);
                        break;
                    default:
                        if (channel.backReceivingId != 0 && channel.backReceivingId == item.node.getReplNodeId() && isSyncMetadata() && item.syncChildren) {
                            replicationInfo(item.node);
                            replicateSyncChildren(item.node, out);
                            continue;
                        } else {
                            replicationInfo(item.node);
                            replicateMetadata(item.node, out, item.syncChildren, false, null);
                        }
                        host.putRequestStateProgressPosition(++progress);
                        break;
                    }
                } catch ( AgentConnection.RemoteAgentError ex ) {
                    throw ReplicationException.remake(null, getLogInfo(), ex);
                } catch (Throwable ex) {
                    String msg = "метаданные узла " + item.node.getName() + " [" + NumberConverter.doubleToString(item.node.getId()) + "]";
                    throw ReplicationException.remake(msg, getLogInfo(), ex);
                }
            }
            channel.flush();
        }

        // Репликация данных
        if (!dataList.isEmpty()) {
            // Row export switches the writer to the larger data chunk size and resets
            // processedRows.
            stage = Stage.EXPORT_TABLE_DATA;
            out.setNotifySize(dataChunkSize);
            host.putRequestStateInstruction("Репликация данных...");
            host.putRequestStateProgressMin(0);
            host.putRequestStateProgressMax(dataList.size());
            int progress = 0;
            host.putRequestStateProgressPosition(progress);
            out.putEmpty(18);

            // One TableDataIO exports every table and calls back into idle() through setIdler.
            TableDataIO io = new TableDataIO(ssContext, host, Core.serverTimeZoneHost);
            io.setIdler(this);
            processedRows = 0;
            putRequestStateLog("Репликация данных");
            for (TableDataIO.ReplicationItem item : dataList) {
                TableDataIO.RowStats stats = null;
                TableDescriptor descriptor = null;
                long transferBegin = 0;
                try {
                    replicationInfo(MtdEngine.getValidNode(item.tableId));
                    descriptor = TableDescriptor.get(item.tableId);
                    // Virtual tables and views send nothing and leave stats null, so they are
                    // neither logged nor counted. Slice-based tables without auditing are skipped
                    // with a line starting with '!'.
                    switch (descriptor.getKind()) {
                        case VIRTUAL:
                        case VIEW:
                            break;
                        default:
                            if (item.useDataSlice && descriptor.getAuditType() == TableDescriptor.AuditType.NONE) {
                                StringBuilder msg = new StringBuilder();
                                msg.append('!');
                                msg.append(descriptor.getCaption()).append(" [").append(NumberConverter.doubleToString(descriptor.getNodeId())).append("]");
                                msg.append(" - отключен аудит данных");
                                putRequestStateLog(msg.toString());
                                Core.logger.info("export stage {} {}", stage, msg.toString());
                                break;
                            }
                            Core.logger.debug("Репликация данных {} {}"
                                    , NumberConverter.doubleToString(item.tableId)
                                    , NumberConverter.doubleToString(item.includeFilter));
                            // The channel byte counter read before and after a table gives the
                            // size reported for it.
                            transferBegin = channel.getTransferSize();
                            // When the audit query finds no transactions in the slice, the shared
                            // emptyRowStats is used, so the table is logged like any other without
                            // calling replicate.
                            if (updateDataParams(item)) {
                                stats = io.replicate(item, dataParam, connectionManager, out);
                            } else {
                                stats = emptyRowStats;
                            }
                            break;
                    }
                } catch ( AgentConnection.RemoteAgentError ex ) {
                    throw ReplicationException.remake(null, getLogInfo(), ex);
                } catch (Throwable ex) {
                    String msg = "получение данных " + MtdEngine.tryGetNodeName(item.tableId) + " " + NumberConverter.doubleToString(item.tableId);
                    throw ReplicationException.remake(msg, getLogInfo(), ex);
                }
                long transferEnd = channel.getTransferSize();
                if (stats != null) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("  (").append(stats.modified).append(" измененных ").append(stats.deleted).append(" удаленных строк, ");
                    msg.append(transferEnd - transferBegin).append(" байт)");
                    putRequestStateLog(msg.toString());
                    msg = new StringBuilder();
                    if (descriptor != null) msg.append(descriptor.toString());
                    msg.append("  (передано: ").append(stats.modified).append(" измененных ").append(stats.deleted).append(" удаленных строк)");
                    Core.logger.info("export stage {} {}", stage, msg.toString());
                    // Feeds needCancelByAbsentData; tables skipped above add nothing.
                    processedRows+=stats.deleted+stats.modified;
                }
                host.putRequestStateProgressPosition(++progress);
            }
        }
    }

    /**
     * Journal record filled step by step by execute and the replicate methods, then passed to
     * registerReplication.
     */
    private final AuditJournal.ReplicationParams audit = new AuditJournal.ReplicationParams();

    private final ServerSideHost host;
    protected final ReplicaContext ssContext;
    private final ReplicationChannel channel;
    private final double replNodeId;
    private double userId;
    private boolean startReplicaOnly = false;
    /**
     * Defaults to the time this instance was created when setStartReplicaDate is not called.
     */
    private double startReplicaDate = DateTime.currentDateTime();

    private boolean fullReplica = false;   // полная репликация или нет
    private boolean syncMetadata = false; // режим синхронизации узлов модели
    private boolean disableAudit = false;  // не вносить изменения аудита данных
    private boolean replaceData = false;   // замещать данные в таблице
    private boolean cancelIfNoData = false;
    private int useFieldChanges = 0;     // 2 - использовать изменения полей
    private boolean deferrableCheckConstraints = false;

    private final ByteArrayOutputStream infoData = new ByteArrayOutputStream(); // список обработанных узлов на передающей стороне
    /**
     * Writes into infoData; execute resets both together before each use.
     */
    private final TaggedWriter infoOut = new TaggedWriter(infoData);
    private final ReplicationChannel.WriteInfo channelInfo;
    private long replicaSize = 0;

    private final AbstractConnectionManager connectionManager;
    private final Connector metabaseConnector;
    private double replicaId;
    private int processedRows;

    private final DataParam dataParam = new DataParam();
    /**
     * metaCache indexes the same MetaItem objects as metaList by node id, but syncFilter removes
     * unchanged items only from metaList.
     */
    private final DoubleHash<MetaItem> metaCache = new DoubleHash<>();
    private final ArrayList<MetaItem> metaList = new ArrayList<>();
    private boolean hasTableNodes = false;
    private final ArrayList<TableDataIO.ReplicationItem> dataList = new ArrayList<>();
    private final ArrayList<TableDataIO.ReplicationItem> checkDataList = new ArrayList<>();

    /**
     * sharedConf prevents duplicates while conf keeps the order in which load() processes
     * configuration ids.
     */
    private final DoubleSet sharedConf = new DoubleSet();
    private final DoubleList conf = new DoubleList(8);

    private Stage stage = Stage.CONNECTING_TO_REMOTE_SERVER;
    private String lastInfo = null;

    private boolean requestStateLogEnabled = true;
    /**
     * Both limits start at their defaults and change only through setMaxChunkSize.
     */
    private int mtdChunkSize = MTD_CHUNK_SIZE;
    private int dataChunkSize = DATA_CHUNK_SIZE;
    private String mode = null;
    private boolean ignoreNoneAuditTables = false;
    private double maxRange = 0;

    private static final int MTD_CHUNK_SIZE = 4 * 1024 * 1024; // mtd chunk
    private static final int DATA_CHUNK_SIZE = 32 * 1024 * 1024; // data chunk

    /**
     * Bit flags for addItem options that can be combined: 1|2|4 = 7 queues a node's metadata and
     * data and sends its child list.
     */
    static final int SCOPE_METADATA = 1;
    static final int SCOPE_DATA = 2;
    static final int SYNC_CHILDREN = 4;
    static final int AUTHENTICATION_ONLY = 8;
    /**
     * Scope record used only when scopeList is set; scope holds the OR of all option bits seen for
     * the id.
     */
    static private class ScopeItem implements DoubleHash.Entry {
        private ScopeItem(double id, double filterId, IntegerSet fieldFilter, int scope) {
            this.id = id;
            this.filterId = filterId;
            this.fieldFilter = fieldFilter;
            this.scope = scope;
        }

        @Override
        public double key() {
            return id;
        }

        final double id;
        double filterId;
        final IntegerSet fieldFilter;
        int scope;
    }
    /**
     * The list keeps insertion order for output while the hash gives lookups by id; put adds to
     * both.
     */
    private static class ScopeList implements Iterable<ScopeItem> {
        @Override
        public Iterator<ScopeItem> iterator() {
            return order.iterator();
        }

        public ScopeItem get(double id) {
            return hash.get(id);
        }

        public void put(ScopeItem s) {
            hash.add(s);
            order.add(s);
        }

        final DoubleHash<ScopeItem> hash = new DoubleHash<>();
        final ArrayList<ScopeItem> order = new ArrayList<>();
    }
    /**
     * Null in normal runs; getReplicaNodes sets it to switch addItem into scope-listing mode.
     */
    private ScopeList scopeList = null;
    private long startReplicationTime;

    private static final TableDataIO.RowStats emptyRowStats = new TableDataIO.RowStats();

    private long minApplyServerVersion = 0;

    /**
     * Writes tag 100 only when the required version rises, so it appears once per new maximum, not
     * once per DSL node; the long is narrowed to int for the tag.
     */
    private void setMinApplyServerVersion(TaggedWriter out, long minApplyServerVersion) throws IOException {
        if (this.minApplyServerVersion < minApplyServerVersion) {
            this.minApplyServerVersion = minApplyServerVersion;
            out.putInt32(100, (int)minApplyServerVersion);
        }
    }

    /**
     * Lock entry for a replication node and channel pair that also remembers the user and the
     * start time in milliseconds. getErrorText names both nodes, the user and the start time, and
     * throwError raises that text as a ReplicationException.
     */
    static private class ReplicationLock extends NodeLock {
        double userId;
        long time;

        ReplicationLock(double replNodeId, double channelId, double userId) {
            super(replNodeId, channelId);
            this.userId = userId;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String getErrorText() {
            return "Репликация \"" + MtdEngine.tryGetNodeName(nodeId) + "\" [" + (long) nodeId + "]"
                    + " по каналу \"" + MtdEngine.tryGetNodeName(lockId) + "\" [" + (long) lockId + "]"
                    + " уже выполняется\n"
                    + " пользователь \"" + MtdEngine.tryGetUserName(userId) + "\" [" + (long) userId + "]"
                    + " время начала " + DateTime.toString(DateTime.fromUnixTime(time));
        }

        @Override
        public void throwError() {
            throw new ReplicationException(getErrorText(), null);
        }
    }
}
