/*
 * Stores a replica as compressed rows of a configured database table. connect() must come first:
 * it resolves the table and its fields, opens a connection, prepares the insert and returns a
 * writer that buffers input in chunk. Each notifyReadyToSend() deflates the buffer and inserts it
 * as one row or as several numbered pieces. ready() then writes the final piece count onto every
 * row of the replica and commits, and close() releases the statement and the connection. The
 * counters chunkCount, dataSize and sendedSize are shared by these steps and reported to callers.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.utils.SqlStringBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.DeflaterOutputStream;

/**
 * Канал для репликации через BLOB.<br/>
 */
public class BlobChannel extends ReplicationChannel implements SendReadyResponse {

    public BlobChannel(double id, ServerSideHost ssHost) throws InformException {
        super(id, ssHost);
    }

    /**
     * Определяет имя этого канала.
     *
     * @return Короткое описание канала.
     */
    @Override
    public String getName() {
        return "Репликация через блоб";
    }

    /**
     * Общий размер реплики.
     *
     * @return Размер реплики в байтах.
     */
    @Override
    public long getReplicaSize() {
        // Counts the compressed bytes already inserted, not the raw input.
        return sendedSize;
    }

    /**
     * Устанавливает максимальный размер одной части реплики.
     */
    @Override
    public boolean setMaxChunkSize(int value) {
        // A value of 1 or less, including the default 0, turns off splitting in writeChunk.
        maxChunkSize = value;
        return true;
    }

    @Override
    public SendReadyTaggedWriter connect(double replicaId)
            throws InformException, IOException, SQLException {

        Core.logger.info("Репликация через BLOB");

        idle();
        // Kept in a field because every insert and the final update in ready() tag or filter rows
        // by it.
        this.replicaId = replicaId;

        table = TableDescriptor.get(outputTableId);
        FieldDescriptor pkField = table.getValidRecordIdField();
        // Only the replica-id and count fields are kept in fields, since ready() needs them. The
        // other fields serve only the insert text built below.
        fieldReplicaId = table.getValidFieldDescriptor(
                replicaIdFieldId, "Не настроено поле 'ID реплики'");
        FieldDescriptor fieldChunkContent = table.getValidFieldDescriptor(
                chunkContentFieldId, "Не настроено поле 'Часть реплики'");
        fieldChunkCount = table.getValidFieldDescriptor(
                chunkCountFieldId, "Не настроено поле 'Количество частей'");
        FieldDescriptor fieldChunkNo = table.getValidFieldDescriptor(
                chunkNoFieldId, "Не настроено поле 'Номер части'");
        FieldDescriptor fieldFlag = table.getValidFieldDescriptor(
                chunkFlagFieldId, "Не настроено поле 'Флаг части'");
        DatabaseDescriptor database = table.getDatabaseDescriptor();
        idle();

        connection = database.connect(ssHost, "BlobChanel:connect");

        // The five placeholders are, in order, the row key, the replica id, the piece number, the
        // compressed content and the flag, matching the indexes set in executeInsert. The count
        // column is filled later by ready().
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("insert into ").append(table)
                .append(" (").append(pkField).append(',');
        sql.append(fieldReplicaId).append(',');
        sql.append(fieldChunkNo).append(',');
        sql.append(fieldChunkContent).append(',');
        sql.append(fieldFlag);
        sql.append(") values (?,?,?,?,?)");
        statement = connection.prepareStatement(sql.toString());

        // Основные параметры установлены, можно открывать поток для
        // приемки реплики...
        out = new SendReadyTaggedWriter(chunk, this);

        idle();
        return out;
    }

    @Override
    public boolean isValid() {
        // Repeats connect()'s checks without throwing. A table id of 0 means no table, a lookup
        // error is logged, and any of the five fields missing makes the channel invalid.
        if (outputTableId == 0)
            return false;
        TableDescriptor tableDescriptor = null;
        try {
            tableDescriptor = TableDescriptor.getIfExists(outputTableId);
        } catch (InformException info) {
            Core.logger.error(null, info);
            return false;
        }
        if (tableDescriptor == null)
            return false;
        if (tableDescriptor.getFieldDescriptor(replicaIdFieldId) == null)
            return false;
        if (tableDescriptor.getFieldDescriptor(chunkContentFieldId) == null)
            return false;
        if (tableDescriptor.getFieldDescriptor(chunkCountFieldId) == null)
            return false;
        if (tableDescriptor.getFieldDescriptor(chunkNoFieldId) == null)
            return false;
        if (tableDescriptor.getFieldDescriptor(chunkFlagFieldId) == null)
            return false;
        return true;
    }

    @Override
    protected void flush() throws Exception {
    }

    /**
     * Заканчивает формирование последней части реплики.<br/>
     * Завершает запись в базу все, что попало из потока данных в буфер.
     *
     * @throws java.lang.Exception
     */
    @Override
    protected void finish() throws Exception {
        // Pushes whatever is still buffered as the last group of rows. The count update and the
        // commit come later, in ready().
        notifyReadyToSend();
    }

    @Override
    protected void rollback(Readme readme, byte[] info, int infoSize)
            throws InformException, IOException, SQLException {

        idle();
    }

    @Override
    protected void commit() throws InformException, IOException, SQLException {
    }

    @Override
    protected void ready(Readme readme, byte[] info, int infoSize)
            throws InformException, IOException, SQLException {
        // логически закончен ввод новой реплики
        // необходимо обновить таблицу общими данными по реплике
        idle();
        // Sets the total piece count on every row with this replica id; for example, 3 after one
        // batch split into three pieces.
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("update ").append(table)
                .append(" set ").append(fieldChunkCount).append("=? where ");
        sql.append(fieldReplicaId).append("=?");
        PreparedStatement update = connection.prepareStatement(sql.toString());
        try {
            idle();
            update.setInt(1, chunkCount);
            update.setDouble(2, replicaId);
            update.executeUpdate(ssContext);
            idle();
        } finally {
            // Closed in finally so a failed update does not leave the statement open. The commit
            // runs only after a successful update.
            update.close();
        }
        connection.commit();
        idle();
    }

    @Override
    public int getOperationCode() {
        return 5;
    }

    /**
     * Определяет количество частей, записанных в базу.
     */
    @Override
    protected int getChunkCount() {
        return chunkCount;
    }

    @Override
    public void close() {
        // The statement is closed before its connection, and both are nulled so a second close()
        // does nothing.
        idle();
        if (statement != null) {
            statement.close();
            statement = null;
        }
        idle();
        if (connection != null) {
            connection.close();
            connection = null;
        }
        idle();
    }

    @Override
    public boolean getWriteInfo(WriteInfo info) {
        // Returns false while no new row has been inserted since the caller's last copy, so
        // progress is reported only when chunkCount changes.
        if (info.chunkCount == chunkCount) {
            return false;
        }
        info.chunkCount = chunkCount;
        info.dataSize = dataSize;
        info.sendedSize = sendedSize;
        return true;
    }

    /**
     * Определяет количество данных, вставленных в канал
     *
     * @return Количество данных, вставленных в канал
     */
    @Override
    public long getTransferSize() {
        // dataSize covers input already compressed, and the writer's input size adds what is still
        // buffered.
        if (out != null) {
            return dataSize + out.getInputSize();
        }
        return dataSize;
    }

    /**
     * Уведомляет канал, что вставка массива данных закончена,
     * и накопленные данные нужно сжать и записать в базу.
     *
     * @throws java.lang.Exception
     */
    @Override
    public void notifyReadyToSend() throws Exception {
        idle();
        // Returns early before connect(), when nothing has been written, or when flushing left no
        // bytes in chunk.
        if (out == null) {
            return;
        }
        if (out.getInputSize() == 0) {
            return;    // при длине = 0 ничего вставлять не надо
        }
        out.flush();
        if (chunk.size() == 0) {
            return;
        }
        // Added before the writer is reset and bound again to the emptied chunk for the next
        // batch.
        dataSize += out.getInputSize();
        writeChunk();
        chunk.reset();
        out.reset(chunk);
        idle();
    }

    private void executeInsert(byte[] blob, int offset, int blobSize, int flag)
            throws InformException, SQLException {

        // Counts compressed bytes. The caller has already increased chunkCount, so piece numbers
        // start at 1 and continue across batches. Each row gets a freshly generated key.
        sendedSize += blobSize;
        Core.logger.info("Отправка части реплики(номер {}, размер {}, всего отправлено {})", chunkCount, blobSize, sendedSize);

        statement.setDouble(1, Core.generateId());
        statement.setDouble(2, replicaId);
        statement.setInt(3, chunkCount);
        // setBlob gets a copy of only the slice, because the source is the shared internal buffer
        // read from offset.
        byte[] blobData = new byte[blobSize];
        System.arraycopy(blob, offset, blobData, 0, blobSize);
        statement.setBlob(4, blobData);
        statement.setInt(5, flag);
        statement.executeUpdate(ssContext);
    }

    private void writeChunk() throws InformException, SQLException, IOException {
        idle();

        compressedChunk.reset();
        // Closing the compressor finishes the deflate stream and writes its final bytes into
        // compressedChunk before its size is read.
        DeflaterOutputStream compressor = new DeflaterOutputStream(compressedChunk);
        compressor.write(chunk.internalBuffer(), 0, chunk.size());
        compressor.close();

        ByteArrayOutputStream buffer = compressedChunk;

        // When the data fits or splitting is off, it goes into a single row with flag 0x3, marking
        // it as both first and last.
        if (maxChunkSize <= 1 || maxChunkSize >= buffer.size()) {
            chunkCount++;
            executeInsert(buffer.internalBuffer(), 0,
                    buffer.size(), 0x3); // Единая часть.
        } else {
            int size = buffer.size();

            // Ceiling division: 2500 compressed bytes with maxChunkSize 1000 give count 3, as
            // pieces of 1000, 1000 and 500 with flags 0x1, 0x0 and 0x2.
            int count = size / maxChunkSize;
            int rest = size % maxChunkSize;
            if (rest != 0) {
                count++;
            }
            int lastNo = count - 1;
            int offset = 0;
            byte[] blob = buffer.internalBuffer();
            for (int i = 0; i < count; i++) {
                // Only the last piece is shorter, because it takes just the remaining size.
                int s = maxChunkSize;
                if (s > size) {
                    s = size;
                }
                int flag = 0;
                if (i == 0) flag |= 0x1; // Первая часть.
                if (i == lastNo) flag |= 0x2; // Последняя часть.
                chunkCount++;
                executeInsert(blob, offset, s, flag);
                offset += s;
                size -= s;
            }
        }
        idle();
    }
    /**
     * These have the same bit values as the first-part and last-part flags written as literals in
     * writeChunk.
     */
    public static final int BEGIN_CHUNK = 0x01;

    public static final int END_CHUNK = 0x02;

    private double replicaId = 0;

    private int maxChunkSize = 0;

    /**
     * Raw writer output for the current batch; reset after each batch is written.
     */
    private final ByteArrayOutputStream chunk = new ByteArrayOutputStream();   // для обработки данных

    /**
     * Reused to hold each batch's deflated bytes.
     */
    private final ByteArrayOutputStream compressedChunk = new ByteArrayOutputStream();   // для обработки данных

    /**
     * Writes into chunk and is given this channel as its SendReadyResponse. It is null until
     * connect(), and while null notifyReadyToSend() does nothing and getTransferSize() reports
     * only dataSize.
     */
    private SendReadyTaggedWriter out = null;

    /**
     * Rows inserted for the replica so far, also used as the next piece number.
     */
    private int chunkCount = 0;

    /**
     * Uncompressed bytes already passed to compression.
     */
    private long dataSize = 0;

    private long sendedSize = 0;

    private TableDescriptor table = null;

    private DatabaseConnection connection = null;

    private PreparedStatement statement = null;

    private FieldDescriptor fieldReplicaId = null;

    private FieldDescriptor fieldChunkCount = null;
}
