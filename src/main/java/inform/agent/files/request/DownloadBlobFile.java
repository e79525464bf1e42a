/*
 * Streams a blob file so that the client can skip blocks it already holds. The request names a
 * field (tag 4), then either a temporary file by digest (tag 3) or a record (tag 8); the reply
 * starts with the file length under tag 1. For each block the client describes (tag 2, with size
 * and digest), the next bytes of the file are hashed with SHA-1 and are either confirmed by offset
 * or sent in full. Bytes the client did not describe are then sent in CHUNK_SIZE pieces. The file,
 * digest, writer and buffer are fields shared by execute and its helpers.
 */
package inform.agent.files.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.files.BFS;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

public class DownloadBlobFile extends Request
{
    public DownloadBlobFile(RequestHeader rq)
    {
        super(rq, RequestDuration.COMPLEX);
    }

    @Override
    public void execute() throws Throwable
    {
        md = MessageDigest.getInstance("SHA-1");
        if(md == null)
            throw new IllegalStateException();

        TableDescriptor table = TableDescriptor.get(getNodeID());
        boolean recordIdValid = false;
        FieldDescriptor field = null;

        // Every reply is encoded into result; after each sendChunk the buffer is reset and the
        // writer rebound, so each chunk carries only new messages.
        out = new TaggedWriter(result);
        try
        {
            TaggedReader in = createRequestContentReader();

            while(in.next())
            {
                switch(in.getCurrentTag())
                {
                // Must come before tags 3 and 8, which throw when no field is set.
                case 4: // идентификатор поля
                    {
                        int fieldId = in.getInt();
                        field = table.getExistingFieldDescriptor(fieldId);
                        BFS.checkBlobFSField(table, field);
                    }
                    break;
                // Accepted only after tag 3 or 8 has selected the file.
                case 9:
                    if(!recordIdValid)
                        throw new IllegalStateException();
                    break;
                // A missing or empty temporary file is reported as length 0 and ends the request
                // early.
                case 3: // дайджест временного файла
                    {
                        if(field == null)
                            throw new IllegalStateException();

                        byte[] fileDigest = in.getRaw();
                        recordIdValid = true;

                        String path = BFS.getFullTempPath(table, field, fileDigest);
                        // A path is formed as mount point, colon, slash, then the relative path,
                        // and is resolved through Core.blobfs.
                        String blobPath = field.getBlobFS() + ':' + '/' + path;
                        File filePath = new File(Core.blobfs.resolvePath(blobPath));
                        if(!filePath.exists())
                        {
                            out.putLong(1, 0);
                            out.flush();
                            sendResult(result.internalBuffer(), result.size());
                            return;
                        }
                        file = new RandomAccessFile(filePath, "r");
                        if(file.length() == 0)
                        {
                            out.putLong(1, 0);
                            out.flush();
                            sendResult(result.internalBuffer(), result.size());
                            return;
                        }
                        // Reading starts at zero, and processDigest and processFileRest advance
                        // the pointer as they read, so blocks are matched in order from the start
                        // of the file.
                        file.seek(0);
                        out.putLong(1, file.length());
                        out.flush();
                        sendChunk(result.internalBuffer(), result.size());
                        result.reset();
                        out.reset(result);
                    }
                    break;
                case 8: // идентификатор записи
                    if(field == null)
                        throw new IllegalStateException();

                    {
                        double recordId = in.getDouble();
                        recordIdValid = true;
                        DatabaseConnection connection = table.getDatabaseDescriptor().connect(this, "rq:" + "DownloadBlobFile");
                        try
                        {
                            String path = BFS.selectBlobPath(null, connection, table, field, recordId);
                            // Unlike tag 3, a row without a path gives length 0, while a path
                            // whose file is missing raises an error.
                            if(Strings.isVoid(path))
                            {
                                out.putLong(1, 0);
                                out.flush();
                                sendResult(result.internalBuffer(), result.size());
                                return;
                            }
                            String blobPath = field.getBlobFS() + ':' + '/' + path;
                            File filePath = new File(Core.blobfs.resolvePath(blobPath));
                            if(!filePath.exists())
                                throw new InformException("В хранилище отсутствует блоб-файл " + blobPath);
                            file = new RandomAccessFile(filePath, "r");
                            if(file.length() == 0)
                            {
                                out.putLong(1, 0);
                                out.flush();
                                sendResult(result.internalBuffer(), result.size());
                                return;
                            }
                            file.seek(0);
                            out.putLong(1, file.length());
                            out.flush();
                            sendChunk(result.internalBuffer(), result.size());
                            result.reset();
                            out.reset(result);
                        }
                        finally
                        {
                            connection.close();
                        }
                    }
                    break;
                // Valid only once the file is open; processDigest throws otherwise.
                case 2: // размер и дайджест очередного блока
                    {
                        int size = in.getInt();
                        byte[] digest = in.getRaw(5);
                        processDigest(size, digest);
                    }
                    break;
                } // switch
            }

            // Sends whatever lies past the blocks the client described; if neither tag 3 nor tag 8
            // arrived, the file is null and this throws.
            processFileRest();
            if(file == null)
                throw new IllegalStateException();
        }
        finally
        {
            // Closed on every path, including the early returns.
            if(file != null)
                file.close();
        }
    }

    // сверяет дайджест очередного блока файла: совпадение подтверждается тегом 11,
    // иначе блок отправляется целиком (теги 7 и 10)
    private void processDigest(int size, byte[] digest) throws Exception
    {
        if(file == null)
            throw new IllegalStateException();
        if(md == null)
            throw new IllegalStateException();
        if(size < 0)
            throw new IllegalArgumentException("Недопустимый размер блока: " + size);

        // Each block is taken from the current pointer, so blocks must be described in file order.
        long offset = file.getFilePointer();
        long remaining = Math.max(file.length() - offset, 0);
        // With 10 bytes remaining and size 32, chunkSize becomes 10, which differs from size, so
        // those 10 bytes are sent without hashing.
        int bufferSize = (int) Math.min((long) size, remaining);
        if(chunk == null || chunk.length < bufferSize)
            chunk = new byte[bufferSize];

        int chunkSize = file.read(chunk, 0, chunk.length);
        if(chunkSize < 0)
            chunkSize = 0;

        byte[] chunkDigest = null;
        // Only a full block is hashed, because a short block cannot match.
        if(chunkSize == size)
        {
            md.reset();
            md.update(chunk, 0, size);
            chunkDigest = md.digest();
        }

        if(chunkSize != size || !Arrays.equals(chunkDigest, digest))
        {
            out.putLong(7, offset);
            out.putRaw(10, chunk, chunkSize);
            out.flush();
            sendChunk(result.internalBuffer(), result.size());
            result.reset();
            out.reset(result);
        }
        else
        {
            out.putLong(11, offset);
            out.flush();
            sendChunk(result.internalBuffer(), result.size());
            result.reset();
            out.reset(result);
        }
    }

    /**
     * Sends the file from the current pointer to its end; a zero-byte read sends nothing, and the
     * loop stops at end of file (-1).
     */
    private void processFileRest() throws Exception
    {
        if(file == null)
            throw new IllegalStateException();
        if(chunk == null || chunk.length < CHUNK_SIZE)
            chunk = new byte[CHUNK_SIZE];

        while(true)
        {
            long offset = file.getFilePointer();
            int size = file.read(chunk, 0, chunk.length);
            if(size > 0)
            {
                out.putLong(7, offset);
                out.putRaw(10, chunk, size);
                out.flush();
                sendChunk(result.internalBuffer(), result.size());
                result.reset();
                out.reset(result);
            }
            if(size < 0)
                break;
        }
    }

    private RandomAccessFile file = null;
    private MessageDigest md;
    private TaggedWriter out;
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    private byte[] chunk = null;
    /**
     * Bytes per message for the part of the file the client did not describe.
     */
    public static final int CHUNK_SIZE = 2000000;
}
