/*
 * Converts an uploaded Visio drawing between the vsd and vsdx formats and streams the result back
 * to the client. The request body arrives in chunks, and processInputChunk reads the tags in each
 * one. An operation tag sets the conversion direction. Each input tag appends a file fragment to a
 * temp file. An execute tag runs the external converter and sends the output in chunks. The
 * operation tag must come before the first input tag, because the temp file extensions are chosen
 * from it.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.srv.ExternalConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConversionService extends Request
{
  /**
   * Chunked input makes processChunkedInput pass the later parts of the body to processInputChunk.
   */
  public ConversionService(RequestHeader rq)
  {
    super(rq, RequestDuration.COMPLEX);

    setChunkedInput();
  }

  @Override
  public void execute() throws Throwable
  {
    try
    {
      // The initial body is parsed first, since it can already carry the operation and the first
      // fragment.
      processInputChunk(getRequestContent());
      processChunkedInput();
      sendResult();
    }
    finally
    {
      // Temp files are removed even when conversion or sending throws.
      deleteTempFiles();
    }
  }

  @Override
  protected void processInputChunk(final byte[] chunk) throws Throwable
  {
    if (chunk == null || chunk.length == 0)
      return;

    // One chunk can hold several tags, and tags with no matching case are skipped.
    TaggedReader in = new TaggedReader(new ByteArrayInputStream(chunk), chunk.length);
    while (in.next())
    {
      switch (in.getCurrentTag())
      {
      case TAG_MICRO_SERVICE_OPERATION:
        operation = in.getInt();
        break;

      case TAG_MICRO_SERVICE_IN:
        writeFile(in.getRaw());
        break;

      case TAG_MICRO_SERVICE_EXECUTE:
        executeService();
        break;

      }
    }
  }

  private void deleteTempFiles()
  {
    try
    {
      if (fileIn != null)
      {
        if (fileIn.exists())
          fileIn.delete();

        fileIn = null;
      }
    }
    catch (Throwable e)
    {
      Core.logger.error(null, e);
    }

    try
    {
      if (fileOut != null)
      {
        if (fileOut.exists())
          fileOut.delete();

        fileOut = null;
      }
    }
    catch (Throwable e)
    {
      Core.logger.error(null, e);
    }
  }

  /**
   * Only the first fragment of an upload creates both temp files; later fragments append through
   * the open stream. An unset operation (0) hits the default case and throws.
   */
  private void writeFile(final byte[] data) throws IOException
  {
    if (fileIn == null)
    {
      deleteTempFiles();

      String inExt, outExt;
      switch (operation)
      {
      case MICRO_SERVICE_CONVERT_VSD_2_VSDX:
        inExt = ".vsd";
        outExt = ".vsdx";
        break;

      case MICRO_SERVICE_CONVERT_VSDX_2_VSD:
        inExt = ".vsdx";
        outExt = ".vsd";
        break;

      default:
        throw new IllegalStateException("Unknown microservice operation");
      };

      File tempFolder = null;
      // Without a "temp" mount point the folder stays null, so createTempFile uses the system temp
      // directory.
      if (Core.mountfs.hasMountPoint("temp"))
        tempFolder = new File(Core.mountfs.resolvePath("temp:/"));

      // With an agent ID of "A1" the prefix is "A1-"; with no ID it is "srv-".
      String prefix = Strings.isVoid(Ini.AgentID) ? "srv-" : Ini.AgentID + "-";
      fileIn = File.createTempFile(prefix, inExt, tempFolder);
      fileOut = File.createTempFile(prefix, outExt, tempFolder);
    }

    if (sourceFileStream == null)
      sourceFileStream = new FileOutputStream(fileIn);

    sourceFileStream.write(data);
  }

  private void executeService() throws Exception
  {
    boolean success;
    try
    {
      // The stream is closed so that all bytes reach the file before the converter reads it.
      sourceFileStream.close();
      sourceFileStream = null;

      // Operation 2 converts vsdx to vsd, and any other value converts vsd to vsdx.
      if (operation == MICRO_SERVICE_CONVERT_VSDX_2_VSD)
        success = ExternalConverter.convertVSDXtoVSD(fileIn, fileOut, this);
      else
        success = ExternalConverter.convertVsdToVsdx(fileIn, fileOut, this);
      // A missing or empty output file counts as a failed conversion, as does a false result.
      if (!success || !fileOut.exists() || fileOut.length() == 0)
        throw new InformException("Невозможно выполнить преобразование vsd-vsdx");

      long fileSize = fileOut.length();
      int bufferSize;
      if (fileSize > CHUNK_SIZE)
        bufferSize = CHUNK_SIZE;
      else
        bufferSize = (int) fileSize;

      byte[] buffer = new byte[CHUNK_SIZE];

      try (FileInputStream fileInputStream = new FileInputStream(fileOut))
      {
        int bytesReaden;
        // Each pass reads up to CHUNK_SIZE bytes, so a 10 MB output goes out as 4 MB, 4 MB and 2
        // MB chunks, and the loop stops when read returns -1.
        do
        {
          bytesReaden = fileInputStream.read(buffer);
          if (bytesReaden > 0)
            sendChunk(buffer, bytesReaden);

          idle();
        } while (bytesReaden > -1);
      }

      // Resetting the operation means the next upload must send its operation tag again, or
      // writeFile will throw.
      operation = 0;
    }
    finally
    {
      // This also clears fileIn, so the next input tag starts a fresh pair of temp files.
      deleteTempFiles();
    }
  }

  private int operation = 0;

  private File fileIn = null;
  private FileOutputStream sourceFileStream = null;

  private File fileOut = null;

  /**
   * Sets the size of the read buffer and so the largest chunk that is sent.
   */
  public static int CHUNK_SIZE = 4 * 1024 * 1024;//4M bytes

  // теги содержимого запроса
  public final static int TAG_MICRO_SERVICE_OPERATION = 1;
  public final static int TAG_MICRO_SERVICE_IN        = 2; //фрагмент файла при отправке на сервер
  public final static int TAG_MICRO_SERVICE_EXECUTE   = 3; //выполнение сервиса для обработки загруженого файла
  public final static int TAG_MICRO_SERVICE_OUT       = 4;

  // коды операций для преобразования файла
  public final static int MICRO_SERVICE_CONVERT_VSD_2_VSDX = 1;
  public final static int MICRO_SERVICE_CONVERT_VSDX_2_VSD = 2;
}
