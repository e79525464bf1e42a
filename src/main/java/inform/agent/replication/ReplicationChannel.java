/*
 * Base class for a replication channel identified by a numeric node id; subclasses supply the
 * transport through connect, ready, commit, flush and close. load first reads the global constants
 * once. It then takes the title and receiver ids from a channel table row if
 * ChannelTable.findChannel returns one, and otherwise parses the node's tagged content through
 * loadTag, which can also fill the blob output table ids via loadOutputTable. The chosen source is
 * kept in channelTableUsed, which getTitle and appendNodeNameForLog check later. load uses the
 * ssContext set by setContext, and idle guards against a null ssHost.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.ServerSideHost;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

public abstract class ReplicationChannel {

	/**
	 * Counters filled in by getWriteInfo; each starts at zero.
	 */
	public static class WriteInfo {
		public long dataSize = 0;
		public long sendedSize = 0;
		public int chunkCount = 0;
	}

	public interface Readme {
		String getReadme() throws InformException;
	}

	public ReplicationChannel(double id, ServerSideHost ssHost) {
		this.ssHost = ssHost;
		this.id = id;
	}

	//-------------
	public void setContext(SSContext ssContext) {
		this.ssContext = ssContext;
	}
	//-------------
	public abstract SendReadyTaggedWriter connect(double receivingId) throws InformException, IOException, SQLException;

	public void cancel() {
	}

	/**
	 * By default a rollback just calls ready with the same arguments, so a subclass that does not
	 * override it treats both paths the same.
	 */
	protected void rollback(Readme readme, byte[] info, int infoSize) throws InformException, IOException, SQLException {
		ready(readme, info, infoSize);
	}

	protected abstract void commit() throws InformException, IOException, SQLException;

	protected abstract void ready(Readme readme, byte[] info, int infoSize) throws InformException, IOException, SQLException;

	protected abstract void flush() throws Exception;

	/**
	 * Yields to the host both before and after flushing. If flush throws, the second idle is
	 * skipped and the exception propagates.
	 */
	protected void finish() throws Exception {
		idle();
		flush();
		idle();

	}

	public abstract void close();

	public abstract int getOperationCode();

	protected abstract int getChunkCount();

	public abstract boolean getWriteInfo(WriteInfo writeInfo);

	public abstract long getTransferSize();

	public abstract boolean isValid();

	public abstract boolean setMaxChunkSize(int maxChunkSize);

	public abstract String getName();

	public abstract long getReplicaSize();

	public Constants getConstants() {
		return constants;
	}

	/**
	 * A null argument is ignored. Otherwise the flag is set so that loadConstants will not later
	 * load the global constants node into this set.
	 */
	public void setExplicitConstants(Constants constants) {
		if (constants == null) {
			return;
		}
		this.constants = constants;
		constantsLoaded = true;
	}

	/**
	 * Only constants flagged modified are copied, matched by id onto this channel's set. An id
	 * with no match here is skipped, and each copied constant is marked actual.
	 */
	public void setModifiedConstants(Constants modifiedConstants) {
		if (constants == null) {
			return;
		}
		for (Constant constant : modifiedConstants.getAllConstants()) {
			if (constant.isModified()) {
				Constant c = constants.findConstant(constant.getId());
				if (c == null) {
					continue;
				}

				c.setRawValue(constant.getValue());
				c.setActual();
			}
		}
	}

	/**
	 * Loads the global constants first if needed, then loads content into the same object using
	 * this channel's host rather than the server time zone host.
	 */
	public void setConstantsContent(byte[] content) throws IOException, InformException {
		loadConstants();
		constants.load(content, ssHost);
	}

	public double getId() {
		return id;
	}

	public double getReceivingId() {
		return receivingId;
	}

	public void setReceivingId(double receivingId) {
		this.receivingId = receivingId;
	}
	public double getBackReceivingId() {
		return backReceivingId;
	}

	public void setBackReceivingId(double backReceivingId) {
		this.backReceivingId = backReceivingId;
	}
	//-------------
	public String getTitle() {
		if (title == null) {
			if (channelTableUsed) {
				title = ""; //real value - from channel table on loading
			} else {
				title = MtdEngine.tryGetNodeName(id);
			}

		}
		return title;
	}




	//-------------
	public void load() throws InformException, IOException, SQLException {
		loadConstants();

		SqlParameter[] fields = ChannelTable.findChannel(ssContext, id);
		if (fields != null) {
			channelTableUsed = true;
			loadFields(fields);
			return;
		}

		channelTableUsed = false;
		byte[] content = MtdEngine.getNodeContent(id);
		load(new TaggedReader(content));
	}

	//-------------
	protected void loadFields(SqlParameter[] fields) {
		// 1 - title, 2 - receiving id, 3 - back receiving id
		SqlParameter field = fields[1];
		if (field != null) {
			title = field.getString();
			if (Strings.isVoid(title)) {
				title = "";
			}
		}

		field = fields[2];
		if (field != null) {
			receivingId = field.getDouble();
		}

		field = fields[3];
		if (field != null) {
			backReceivingId = field.getDouble();
		}
	}
	//-------------
	public void load(TaggedReader in) throws IOException, TaggedReaderException {
		while (in.next()) {
			loadTag(in);
		}
	}
	//-------------
	public void appendNodeNameForLog(StringBuilder msg) {
		msg.append('[').append(NumberConverter.doubleToString(id)).append(']');
		if (channelTableUsed || MtdEngine.getNode(id) != null) {
			msg.append(getTitle());
		} else {
			msg.append("???");
		}

	}
	/**
	 * The flag is set before loading, so a load that throws is not tried again.
	 */
	private void loadConstants() throws InformException, IOException {
		if (constantsLoaded) {
			return;
		}
		constantsLoaded = true;

		// node 3 holds the constants content
		constants.load(MtdEngine.getNodeContent(CoreConsts.CONSTANTS_NODE_ID), Core.serverTimeZoneHost);
	}

	/**
	 * Unknown tags are skipped, and ids absent from the sub-stream keep their previous values,
	 * which start at 0.
	 */
	protected void loadOutputTable(TaggedReader in) throws IOException, TaggedReaderException {
		while (in.next()) {
			switch (in.getCurrentTag()) {

				case ReplTags.TAG_BLOBREPL_TABLE_ID :
					outputTableId = in.getNodeID();
					break;

				case ReplTags.TAG_BLOBREPL_FIELD_REPLICA_ID :
					replicaIdFieldId = in.getFieldID();
					break;

				case ReplTags.TAG_BLOBREPL_FIELD_CHUNK_NO :
					chunkNoFieldId = in.getFieldID();
					break;

				case ReplTags.TAG_BLOBREPL_FIELD_CHUNK_COUNT :
					chunkCountFieldId = in.getFieldID();
					break;

				case ReplTags.TAG_BLOBREPL_FIELD_CONTENT :
					chunkContentFieldId = in.getFieldID();
					break;

				case ReplTags.TAG_BLOBREPL_FIELD_FLAG :
					chunkFlagFieldId = in.getFieldID();
					break;

			}

		}

	}
	//-------------
	protected void loadTag(TaggedReader in) throws IOException, TaggedReaderException {
		idle();
		switch (in.getCurrentTag()) {
			case ReplTags.TAG_REPL_RECEIVING_NODE_ID_OBSOLETE :
				receivingId = in.getDouble();
				break;
			case ReplTags.TAG_REPL_CHANNEL_CONSTS :
				constants.load(in.getRaw(), Core.serverTimeZoneHost);
				break;
			case ReplTags.TAG_REPL_BACK_RECEIVER_ID :
				backReceivingId = in.getNodeID();
				break;
			case ReplTags.TAG_REPL_RECEIVER_ID :
				receivingId = in.getNodeID();
				break;
			case ReplTags.TAG_REPL_BLOBREPLICATION :
				loadOutputTable(in.getSubStreamReader());
				break;
		}

	}
	protected final void idle() {
		if (ssHost != null) {
			ssHost.idle();
		}
	}

	//-------------
	protected SSContext ssContext;
	protected final ServerSideHost ssHost;
	protected final double id;

	protected double receivingId = 0;
	protected double backReceivingId = 0;
	/**
	 * Replaced by setExplicitConstants or filled lazily by loadConstants.
	 */
	protected Constants constants = new Constants(0.0);
	private boolean constantsLoaded = false;

	/**
	 * These ids are set from a TAG_REPL_BLOBREPLICATION block and stay 0 when the channel content
	 * has none.
	 */
	protected double outputTableId = 0;
	protected int replicaIdFieldId = 0;
	protected int chunkNoFieldId = 0;
	protected int chunkCountFieldId = 0;
	protected int chunkContentFieldId = 0;
	protected int chunkFlagFieldId = 0;

	private String title = null;
	protected boolean channelTableUsed = false;
}
