/*
 * Writes a replica into a zip file on disk. connect deletes and recreates the file, then returns a
 * tagged writer that deflates into an in-memory buffer. Each time the writer reports it is ready
 * to send, or flush is called, the buffered compressed bytes become an uncompressed zip entry
 * named replica.N. ready adds the .info and readme.txt entries, finishes the archive and closes
 * it. The calls must therefore come in the order connect, chunks, ready. Counters for chunks and
 * sizes feed getWriteInfo and getTransferSize.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Канал репликаций в файл
 * @category Репликации
 */
public class FileChannel extends ReplicationChannel implements SendReadyResponse {

    public FileChannel( double id, String fileName, ServerSideHost ssHost ) {
        super( id, ssHost );
        this.fileName = fileName;
    }

    @Override
    public String getName() {
        return "Репликация в файл";
    }

    @Override
    public long getReplicaSize() {
        return replicaSize;
    }

    /**
     * The chunk size cannot be changed for a file, so this always reports false.
     */
    @Override
    public boolean setMaxChunkSize( int value ) {
        return false;
    }

    @Override
    public SendReadyTaggedWriter connect( double replicaId ) throws InformException, IOException {
        Core.logger.info( "Репликация через файл '{}'", fileName );
        file = new File( fileName );
        // An existing file is replaced, and failing to delete or create it throws before any
        // stream is opened.
        if( file.exists() && !file.delete() ) {
            throw new InformException( "Не возможно удалить файл '" + fileName + "'" );
        }

        if( !file.createNewFile() ) {
            throw new InformException( "Не возможно создать файл '" + fileName + "'" );
        }

        chunkCount = 0;
        zipFile = new FileOutputStream( file );
        zip = new ZipOutputStream( zipFile );
        // The deflater writes into result, not into the file, so each zip entry holds bytes that
        // are already deflated.
        compression = new DeflaterOutputStream( result );
        out = new SendReadyTaggedWriter( compression, this );
        return out;
    }

    @Override
    public boolean isValid() {
        return fileName != null && !fileName.isEmpty();
    }

    private void createChunk() throws IOException {
        out.flush();
        // Closing the deflater finishes its stream, so result holds a complete compressed block
        // for this chunk.
        compression.close();

        chunkCount++;
        // dataSize adds the uncompressed input of the writer and sendedSize adds the compressed
        // bytes of this chunk.
        dataSize += out.getInputSize();
        sendedSize += result.size();
        Core.logger.info( "Отправка части реплики(номер {}, размер {}, всего отправлено {})",
            chunkCount, result.size(), sendedSize );

        ZipEntry entry = new ZipEntry( "replica." + chunkCount );
        // A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
        // ZipOutputStream throws a ZipException. The data is already deflated, so both sizes are
        // equal.
        entry.setMethod( ZipEntry.STORED );
        entry.setSize( result.size() );
        entry.setCompressedSize( result.size() );
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update( result.internalBuffer(), 0, result.size() );
        entry.setCrc( crc.getValue() );

        zip.putNextEntry( entry );
        zip.write( result.internalBuffer(), 0, result.size() );
        zip.closeEntry();

        // The buffer is reset and a new deflater is attached to the same writer, so each replica.N
        // entry is an independent deflate stream.
        result.reset();
        compression = new DeflaterOutputStream( result );
        out.reset( compression );

        idle();
    }

    /**
     * No work is needed here; the file is completed in ready.
     */
    @Override
    protected void commit() throws InformException, IOException, SQLException {
        
    }

    @Override
    protected void ready( ReplicationChannel.Readme readme, byte[] info, int infoSize ) throws InformException, IOException {
        // пишем в файл информацию
        ZipEntry entry = new ZipEntry( ".info" );
        zip.putNextEntry( entry );
        zip.write( info, 0, infoSize );
        zip.closeEntry();
        // пишем README
        entry = new ZipEntry( "readme.txt" );
        zip.putNextEntry( entry );
        String readmeStr = readme.getReadme();
        // The readme text is encoded with the TaggedWriter.ANSI charset.
        byte[] readmeContent = readmeStr.getBytes( TaggedWriter.ANSI );
        zip.write( readmeContent, 0, readmeContent.length );
        zip.closeEntry();
        // The archive is finished here after .info and readme.txt are written, so write errors
        // reach the caller; close() then closes the streams.
        zip.finish();
        close();
    }

    @Override
    public void close() {
        // zip is set to null before the streams are closed, so a second call returns early. Errors
        // are logged and not thrown.
        idle();
        if( zip == null ) return;
        try {
            // ошибки при закрытии только логируются
            ZipOutputStream file = zip;
            zip = null;
            file.close();
            idle();
            zipFile.close();
            // The reported replica size is the length of the file on disk after the archive is
            // closed.
            if( this.file != null ) replicaSize = this.file.length();
            idle();
        }
        catch( Throwable ex ) {
            Core.logger.error( null, ex );
        }
    }

    @Override
    public int getOperationCode() {
        return 4;
    }

    @Override
    public void notifyReadyToSend() throws Exception {
        idle();
        if( out == null ) return;
        // Returns without a chunk when nothing was written, so no empty entries are created.
        if( out.getInputSize() == 0 ) return;
        createChunk();
    }

    @Override
    protected void flush() throws Exception {
        notifyReadyToSend();
    }

    @Override
    public boolean getWriteInfo( WriteInfo info ) {
        // Reports only when a new chunk exists. Example: with info.chunkCount at 2 and chunkCount
        // at 3, it copies the counters and returns true; a repeat call returns false.
        if( info.chunkCount == chunkCount ) return false;
        info.chunkCount = chunkCount;
        info.dataSize = dataSize;
        info.sendedSize = sendedSize;
        return true;
    }

    // записанное/записываемое количество данных выборок в минимальном исходном виде
    @Override
    public long getTransferSize() {
        // Includes the uncompressed bytes still pending in the current chunk.
        if( out != null ) return dataSize+out.getInputSize();
        return dataSize;
    }

    @Override
    protected int getChunkCount() {
        return chunkCount;
    }

    private File file = null;
    private final String fileName; //имя файла реплики
    private FileOutputStream zipFile = null;
    private ZipOutputStream zip = null;
    private DeflaterOutputStream compression = null;
    private SendReadyTaggedWriter out = null;

    private int chunkCount = 0; //номер куска передачи
    private long dataSize = 0; // количество данных выборок в не сжатом виде
    private long sendedSize = 0; // количество данных выборок в сжатом виде
    private long replicaSize = 0; // выходной размер

    /**
     * Holds the compressed bytes of the current chunk and is reused through reset after each
     * entry.
     */
    private final ByteArrayOutputStream result = new ByteArrayOutputStream();
}
