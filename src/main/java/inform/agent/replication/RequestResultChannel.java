/*
 * Adapts a replication channel to a client request that is already running, so the replica is
 * written into the writer given at construction rather than to a file or network peer. Sizes,
 * chunk counts and completion are all delegated to the owning ExecuteReplication. flush tells the
 * request that data is ready to send, and ready hands it the final info block, wrapping any
 * throwable as InformException.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.agent.Core;
import inform.agent.replication.request.ExecuteReplication;

import java.io.IOException;

public class RequestResultChannel extends ReplicationChannel
{
	
	private final SendReadyTaggedWriter out;
	private final ExecuteReplication request;

	public RequestResultChannel(double chId, ExecuteReplication parent, SendReadyTaggedWriter out)
	{
		super(chId, parent);
		this.request = parent;
		this.out = out;
	}

	@Override
	public String getName()
	{
		return "Репликация по запросу файла реплики";
	}

	@Override
	public long getReplicaSize()
	{
		return request.getSendedSize();
	}

	@Override
	public boolean setMaxChunkSize(int value)
	{
		// The chunk size is fixed by the request, so the channel refuses changes and reports
		// false.
		return false;
	}

	@Override
	protected void commit() throws InformException
	{
	}

	@Override
	protected void ready(ReplicationChannel.Readme readme, byte[] info, int infoSize) throws InformException, IOException
	{
		try{
			// Catching Throwable here means errors from finalizeSend, not only checked ones, reach
			// callers as InformException.
			request.finalizeSend(info, infoSize);
		}catch(Throwable ex){
			throw InformException.wrap(ex);
		}
	}

	@Override
	protected void flush() throws Exception
	{
		request.notifyReadyToSend();
	}

	@Override
	public SendReadyTaggedWriter connect(double fileReplicaID) throws InformException, IOException
	{
		Core.logger.info("Репликация через файл(клиентский запрос)");
		return out;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public void close()
	{
	}

	@Override
	public int getOperationCode()
	{
		return 4;
	}

	@Override
	protected int getChunkCount()
	{
		return request.getChunkCount();
	}

	@Override
	public boolean getWriteInfo(WriteInfo info)
	{
		// Reports progress only when the request's chunk count has moved since the caller's last
		// snapshot. For example, if info holds 3 and the request holds 3, it returns false and
		// info is untouched; if the request holds 4, the three counters are copied and it returns
		// true.
		if (info.chunkCount == request.getChunkCount()){
			return false;
		}else{
			info.chunkCount = request.getChunkCount();
			info.dataSize = request.getDataSize();
			info.sendedSize = request.getSendedSize();
			return true;
		}
	}

	@Override
	public long getTransferSize()
	{
		return request.getTransferSize();
	}

}
