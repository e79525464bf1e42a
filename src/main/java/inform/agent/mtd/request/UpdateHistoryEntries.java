/*
 * Updates comments on node history entries from a tagged stream of id and comment pairs. Each
 * entry is written through MtdEngine as soon as its comment arrives, and read-only mode is refused
 * with an error.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;

public class UpdateHistoryEntries extends Request {
	/**
	 * Flag passed to the update call naming the field being changed, here the comment.
	 */
	public static final int	NHEC_COMMENT = 1;

	public UpdateHistoryEntries(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
		TaggedReader in = createRequestContentReader();
		MetadataNodeReader.NodeHistoryEntry entry = null;
		while (in.next()) {
			// tag 4 carries the entry id, tag 14 its new comment
			switch (in.getCurrentTag()) {
			case 4:
				entry = new MetadataNodeReader.NodeHistoryEntry();
				entry.id = in.getDouble();
				break;
			case 14:
				// A comment with no preceding id is ignored. If two ids arrive in a row, the
				// second replaces the pending entry and the first is never written.
				if (entry != null) {
					entry.comment = in.getString();
					MtdEngine.updateNodeHistoryEntry(entry, NHEC_COMMENT);
					// The entry is cleared so that a second comment without a new id is ignored.
					entry = null;
				}
				break;
			}
		}
	}
}
