/*
 * Answers replica count queries from the replication audit journal: each tag-1 entry carries a
 * replica id, and the reply holds one count per entry under the same tag, in request order.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

public class GetAuditInfo extends Request {
	private static final int TAG_GET_REPLICA_ID_COUNT = 1;

	public GetAuditInfo(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		TaggedReader in = this.createRequestContentReader();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		// Other tags are skipped, so a request without tag 1 gets an empty reply.
		while(in.next()) {
			switch(in.getCurrentTag()) {
				case TAG_GET_REPLICA_ID_COUNT:
					double replicaId = in.getDouble();
					AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
					// A new journal handle is created for each entry, and the count is taken in
					// the request's server context.
					int replicaCount = journal.getRegisteredReplicaIdCount(this.ssContext, replicaId);
					out.putInt32(TAG_GET_REPLICA_ID_COUNT, replicaCount);
					break;
				default:
					break;
			}
		}
		out.flush();
		this.sendResult(result.internalBuffer(), result.size());
	}

}
