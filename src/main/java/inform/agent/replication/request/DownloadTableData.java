/*
 * Streams a table's rows to the client as deflate-compressed tagged data, with the row count in a
 * separate info block. execute downloads through TableDataIO into a writer from createWriter. In
 * chunked mode that writer calls notifyReadyToSend when its notify size is reached. That call
 * completes the current deflate stream, sends it as a chunk and starts a fresh buffer and
 * compressor. The last part is finished and sent by sendResult.
 */
package inform.agent.replication.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.replication.DownloadParams;
import inform.agent.replication.TableDataIO;

import java.util.zip.DeflaterOutputStream;

public class DownloadTableData extends Request
implements SendReadyResponse
{
	public DownloadTableData(RequestHeader rq)
	{
		super(rq, RequestDuration.LONG);
		this.rq.contentPacked = true;
	}

	@Override
	public void execute()
	throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		DownloadParams params = new DownloadParams();
		params.parse(in);
		double tableId = getNodeID();
			TaggedWriter out = createWriter(params.isChunkedData());
			TableDataIO tableData = new TableDataIO(null, this, Core.serverTimeZoneHost);
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			if (params.getProcessData() != 0) {
				TableDataIO.RowStats stats = tableData.download(tableId, params, out);
				int rowCount;
				// With no stats the count is 0; otherwise the modified counter is reported under
				// tag 1.
				if (stats == null) rowCount = 0; else rowCount = stats.modified;
				TaggedWriter writer = new TaggedWriter(info);
				writer.putInt32(TAG_DOWNLOAD_TABLE_DATA_RECORD_COUNT, rowCount);
				writer.flush();
				info.flush();
			}

			out.flush();
			// Closing the deflater writes the end of the compressed stream, so the final buffer
			// can be inflated on its own.
			compression.close();

		sendResult(result.internalBuffer(), result.size(), info.internalBuffer(), info.size());
	}

	@Override
	public void notifyReadyToSend()
	throws Exception
	{
		// Non-chunked mode never sets this field, so there is nothing to split.
		if (writer == null) return;
		writer.flush();
		compression.close();

		sendChunk(result.internalBuffer(), result.size());
		result = new ByteArrayOutputStream();
		compression = new DeflaterOutputStream(result);
		writer.reset(compression);
	}

	private ByteArrayOutputStream result = null;
	private DeflaterOutputStream compression = null;
	private SendReadyTaggedWriter writer = null;

	private TaggedWriter createWriter(boolean chunkedData)
	{
		result = new ByteArrayOutputStream();
		compression = new DeflaterOutputStream(result);

		if (chunkedData) {
			writer = new SendReadyTaggedWriter(compression, this);
			writer.setNotifySize(RAW_CHUNK_SIZE);
			return writer;
		}
		else
			return new TaggedWriter(compression);
	}

	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes, used as the chunked writer's notify size.
	 */
	public static final int RAW_CHUNK_SIZE = 32 * 1024 * 1024;

	private static final int TAG_DOWNLOAD_TABLE_DATA_RECORD_COUNT = 1;
}
