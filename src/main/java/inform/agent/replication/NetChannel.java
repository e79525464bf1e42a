/*
 * Streams replication data to a remote agent over the network as a series of separately compressed
 * chunks. `connect` opens an `AgentConnection` and checks the remote receiving node with request
 * 570. It then builds a pipeline: a `SendReadyTaggedWriter` feeds a `DeflaterOutputStream`, which
 * writes into an in-memory chunk buffer. Whenever `flush` or the writer's ready signal reaches
 * `notifyReadyToSend`, the buffered data is finished as one compressed chunk and sent under a
 * request 512 that is opened lazily. `commit` then ends the chunk sequence. The connection
 * settings (server, agent, login, password) must be loaded or set before `connect`, and `connect`
 * must run before any flush or `commit`.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.net.AgentConnection;
import inform.agent.net.ClientProtocol;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class NetChannel extends ReplicationChannel implements SendReadyResponse
{
    /**
     * Counts the chunks actually sent since the last `connect`, which resets it to zero.
     */
    @Override
    protected int getChunkCount()
    {
        return chunkCount;
    }

    public NetChannel(double id, ServerSideHost ssHost)
    {
        this(id, ssHost, 0);
    }

    public NetChannel(double id, ServerSideHost ssHost, double userId)
    {
        super(id, ssHost);
        this.userId = userId;
    }
    
    /**
     * Always refuses the setting by returning false; here a chunk is whatever was buffered between
     * two ready notifications.
     */
    @Override
    public boolean setMaxChunkSize(int value)
    {
        return false;
    }

    public String getAgent()
    {
        return agent;
    }

    public void setAgent(String agent)
    {
        this.agent = agent;
    }

    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public String getName()
    {
        return "Сетевая репликация";
    }

    @Override
    public long getReplicaSize()
    {
        return sendedSize;
    }

    /**
     * `connection` is assigned only in `connect`, so this throws until `connect` has been called
     * at least once.
     */
    public AgentConnection getConnection() throws InformException
    {
        if (connection == null)
        {
            throw new InformException(String.format("Нет подключения к %s %s %s", server, agent, login));
        }
        return connection;
    }

    @Override
    public SendReadyTaggedWriter connect(double replicaId) throws InformException, IOException
    {
        Core.logger.info("Репликация через сеть {}/{}", server, agent);
        idle();
        // The stored login, password, `userId` and channel `id` are passed as they stand; an empty
        // agent or password is sent as an empty string, not omitted.
        connection = new AgentConnection(ClientProtocol.ClientType.Replication, ssHost, server, agent, userId, login, password, id);

        // Check the receiving node on the remote server
        AgentConnection.Request checkReceiving = new AgentConnection.Request(570, receivingId);

        try
        {
            // Blocks until the remote side answers request 570; a remote error is turned into an
            // `InformException` that names the receiving node id.
            connection.request(checkReceiving);
            connection.waitForResult();
            idle();
        }
        catch (AgentConnection.RemoteAgentError ex)
        {
            Throwable t = InformException.wrap(ex, "Не найден узел приема репликации на удаленном сервере");
            throw InformException.detail(t, "узел [" + NumberConverter.doubleToString(receivingId) + "]");
        }

        byte[][] receivingResult = checkReceiving.getResult();
        // If the reply is missing or empty, the type check below is skipped and the connection
        // goes ahead.
        if (receivingResult != null && receivingResult.length > 0 && receivingResult[0] != null)
        {
            TaggedReader in = new TaggedReader(receivingResult[0]);
            // Scans the reply's tags; the first INT tag decides the outcome: 0x17 passes and ends
            // the scan, any other value throws, and all other tags are skipped.
            reading:
            while (in.next())
            {
                idle();
                switch (in.getCurrentTag())
                {
                    case 2: // INT
                        int type = in.getInt();
                        if (type != 0x17)
                        {
                            MtdEngine.throwDetailError("Не найден узел приема репликации на удаленном сервере", receivingId);
                        }
                        // finished
                        break reading;

                    default:
                        break;
                }
            }
        }

        // Each connect starts a fresh pipeline and clears `request`, so the first non-empty flush
        // opens a new 512 request.
        chunk = new ByteArrayOutputStream();
        compression = new DeflaterOutputStream(chunk);
        out = new SendReadyTaggedWriter(compression, this);
        chunkCount = 0;
        request = null;

        idle();
        return out;
    }

    /**
     * Only server and login must be non-empty; agent and password may be blank.
     */
    @Override
    public boolean isValid()
    {
        return server != null && !server.isEmpty()
               && login != null && !login.isEmpty();
    }

    /**
     * Cancels only the request in flight; the connection stays open, and a failure while
     * cancelling is logged, not thrown.
     */
    @Override
    public void cancel()
    {
        if (connection != null)
        {
            try
            {
                if (connection.hasRequest())
                {
                    connection.cancelCurrentRequest();
                }
            }
            catch (InformException ex)
            {
                Core.logger.error(null, ex);
            }
        }
        idle();
    }

    /**
     * Tells the remote side that no more chunks follow and waits for its answer; any failure,
     * including a null connection, is rethrown as an `InformException`.
     */
    @Override
    protected void commit() throws InformException
    {
        idle();
        try
        {
            connection.sendEndOfChunks();
            connection.waitForResult();
        }
        catch (Throwable ex)
        {
            throw InformException.wrap(ex);
        }
    }

    @Override
    protected void ready(Readme readme, byte[] info, int infoSize) throws InformException
    {
    }

    /**
     * Does nothing if `connect` never ran; close errors are logged and swallowed, and the field is
     * not cleared afterwards.
     */
    @Override
    public void close()
    {
        idle();
        if (connection == null)
        {
            return;
        }

        try
        {
            connection.close();
        }
        catch (Throwable ex)
        {
            Core.logger.error(null, ex);
        }
        idle();
    }

    @Override
    public int getOperationCode()
    {
        return 1;
    }

    @Override
    protected void flush() throws InformException, IOException
    {
        notifyReadyToSend();
    }

    /**
     * Turns everything written since the last reset into one compressed chunk and sends it. It
     * returns early before `connect` (`out` is null) or when nothing has been written since the
     * last reset.
     */
    @Override
    public void notifyReadyToSend() throws InformException, IOException
    {
        idle();
        if (out == null)
        {
            return;
        }
        if (out.getInputSize() == 0)
        {
            return;
        }

        // The 512 request is opened only once per `connect`, so a replica that never writes data
        // never opens it.
        if (request == null)
        {
            request = new AgentConnection.Request(512, receivingId);
            connection.request(request);
        }

        out.flush();

        // Closing the deflater writes the end of the deflate stream, so each chunk is a complete
        // zlib stream that the receiver can inflate on its own.
        compression.close();

        idle();
        if (chunk.size() != 0)
        {
            chunkCount++;
            // `dataSize` counts uncompressed input and `sendedSize` counts compressed output; for
            // example, 10000 input bytes compressed to 2500 add 10000 and 2500 respectively.
            long chunkDataSize = out.getInputSize();
            long chunkSize = chunk.size();
            dataSize += chunkDataSize;
            sendedSize += chunkSize;

            Core.logger.info("Отправка части реплики(номер {}, размер {}, всего отправлено {})", chunkCount, chunkSize, sendedSize);
            // The internal buffer is passed with an explicit length because its backing array can
            // be longer than its content.
            connection.sendChunk(chunk.internalBuffer(), chunk.size());
        }

        chunk.reset();

        // The old deflater is closed, so a new one is needed; `out.reset` reattaches the writer to
        // it, ready for the next chunk.
        compression = new DeflaterOutputStream(chunk);
        out.reset(compression);
        idle();
    }

    /**
     * Parameters 4 to 7 hold server, agent, login and password in that order. A null parameter
     * leaves the current value unchanged, and a void string is stored as "".
     */
    @Override
    protected void loadFields(SqlParameter[] fields)
    {
        super.loadFields(fields);

        // Server
        SqlParameter field = fields[4];
        if (field != null)
        {
            server = field.getString();
            if (Strings.isVoid(server))
            {
                server = "";
            }
        }

        // Agent
        field = fields[5];
        if (field != null)
        {
            agent = field.getString();
            if (Strings.isVoid(agent))
            {
                agent = "";
            }
        }

        // Login
        field = fields[6];
        if (field != null)
        {
            login = field.getString();
            if (Strings.isVoid(login))
            {
                login = "";
            }
        }

        // Password
        field = fields[7];
        if (field != null)
        {
            password = field.getString();
            if (Strings.isVoid(password))
            {
                password = "";
            }
        }
    }

    /**
     * Tags 10 to 13 carry server, agent, login and password; any other tag is handed to the base
     * class.
     */
    @Override
    protected void loadTag(TaggedReader in) throws IOException, TaggedReaderException
    {
        switch (in.getCurrentTag())
        {
            case 10:  // ANSI
                server = in.getAnsi();
                break;

            case 11:   // ANSI
                agent = in.getAnsi();
                break;

            case 12:   // ANSI
                login = in.getAnsi();
                break;

            case 13: // ANSI
                password = in.getAnsi();
                break;

            default:
                super.loadTag(in);
                break;
        }
    }

    /**
     * Reports progress only when a new chunk has gone out since the caller's snapshot; for
     * example, if `info.chunkCount` is 3 and 4 chunks have been sent, the counters are copied and
     * the method returns true.
     */
    @Override
    public boolean getWriteInfo(WriteInfo info)
    {
        if (info.chunkCount == chunkCount)
        {
            return false;
        }
        info.chunkCount = chunkCount;
        info.dataSize = dataSize;
        info.sendedSize = sendedSize;
        return true;
    }

    /**
     * Adds the bytes still buffered in the writer to the uncompressed total already sent, so the
     * result grows before the next chunk is sent.
     */
    @Override
    public long getTransferSize()
    {
        if (out != null)
        {
            return dataSize + out.getInputSize();
        }
        return dataSize;
    }
    
    private String server = "";
    private String agent = "";
    private double userId = 0;
    private String login = "";
    private String password = "";
    /**
     * Null until the first `connect`; `getConnection` throws while it is null.
     */
    private AgentConnection connection = null;
    private AgentConnection.Request request = null;
    private ByteArrayOutputStream chunk = null;
    private DeflaterOutputStream compression = null;
    private SendReadyTaggedWriter out = null;
    private int chunkCount = 0;
    /**
     * Unlike `chunkCount`, these totals are not reset by `connect`, so they accumulate over the
     * channel's lifetime.
     */
    private long dataSize = 0;
    private long sendedSize = 0;
}
