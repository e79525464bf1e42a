/*
 * Answers a client's request for scheme changes by sending back only the scheme objects that are
 * newer than the client's revision. execute first opens the scheme through openScheme, which reads
 * the location or keep settings at the start of the request. It then reads the client revision,
 * the revisions to ignore and a start time from the remaining tags. It saves the matching objects
 * into a byte stream while the scheme is held for saving, then sends that stream. pendingTag
 * carries one tag that openScheme read ahead, so execute's tag loop must run after openScheme.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;
import java.util.HashSet;

public class SchemeUpdatesRequest extends Request {
	/**
	 * Passes an object only when its revision is strictly above the client's and not in the
	 * ignored set; with client revision 5 and ignored {7}, revisions 6 and 8 pass while 5 and 7 do
	 * not.
	 */
	private static class RevisionObjectsFilter implements SchemeObjectFilter {

		private int clientRevision;
		private HashSet<Integer> ignoredRevisions;

		public RevisionObjectsFilter(int clientRevision, HashSet<Integer> ignoredRevisions) {
			this.clientRevision = clientRevision;
			this.ignoredRevisions = ignoredRevisions;
		}

		@Override
		public boolean fits(SchemeObject object) {
			int objectRevision = object.getRevision();
			return objectRevision > clientRevision
					&& !ignoredRevisions.contains(objectRevision);
		}
	}

	/**
	 * A value of -1 means openScheme holds no tag read ahead; 0 would end execute's tag loop at
	 * once.
	 */
	private int pendingTag = -1;

	public SchemeUpdatesRequest(RequestHeader rq) {
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable {
		// получим клиентскую ревизию и список исключений
		TaggedReader reqReader = createRequestContentReader();
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

		// открываем mtd-соединение
		ConnectionManager dbMgr = new ConnectionManager(null,
				"rq:SchemeUpdatesRequest");

		Scheme scheme;
		// The connection is needed only to open the scheme, so it is released in finally whether
		// opening succeeds or throws.
		try {
			scheme = openScheme(dbMgr, reqReader);
		} finally {
			dbMgr.release();
		}
		// No scheme is opened for a node in library mode, nor in a table without a record id; as
		// SchemeModificationRequest does, it returns, and an empty result closes the request.
		if (scheme == null) {
			return;
		}

		int clientRevision = 0;
		boolean SameStartTime = false;
		HashSet<Integer> ignoredRevisions = new HashSet<>();

		// Starts from the tag openScheme read ahead, if any, so that tag is not lost; tag 0 ends
		// the list, and unknown tags are skipped without reading a value.
		for (int tag = pendingTag >= 0 ? pendingTag : reqReader.getNextTag(); tag != 0; tag = reqReader
				.getNextTag()) {
			switch (tag) {
				case 11: {
					clientRevision = reqReader.getInt();
					break;
				}
				case 12: {
					ignoredRevisions.add(reqReader.getInt());
					break;
				}
				case 14: {
					// Exact double comparison with the scheme's start time; if tag 14 occurs more
					// than once, the last one decides.
					SameStartTime = reqReader.getDouble() == scheme.GetStartTime();
					break;
				}
			}
		}

		StringBuilder bldr = new StringBuilder();
		bldr.append("Update requested, client has revision ");
		bldr.append(clientRevision);
		bldr.append(", and wants to ignore revisions ");
		for (Integer ir : ignoredRevisions) {
			bldr.append(ir);
			bldr.append(" ");
		}
		Core.logger.debug(bldr.toString());

		scheme.acquireForSaving();

		try {
			scheme.saveAll(resultStream, new RevisionObjectsFilter(
					clientRevision, ignoredRevisions), SameStartTime);
		} finally {
			// A failure while releasing is only logged, so it cannot replace an exception already
			// thrown by saveAll.
			try {
				scheme.releaseFromSaving();
			} catch (Throwable ex) {
				Core.logger.error(null, ex);
			}
		}

		// отправляем результат клиенту
		sendResult(resultStream.internalBuffer(), resultStream.size());
	}

	/**
	 * A positive node ID selects a node scheme; otherwise a 20-byte little-endian location under
	 * tag 1 gives the table ID (offset 0), record ID (offset 8) and field ID (offset 16).
	 */
	private Scheme openScheme(ConnectionManager dbMgr, TaggedReader reqReader)
			throws Exception, InformException, IOException,
			TaggedReaderException {
		Scheme scheme = null;
		if (getNodeID() > 0.0) {
			if (!Ini.libraryMode)
				scheme = SchemesManager.getScheme(MtdEngine
						.getValidNode(getNodeID()).getRealNode(), dbMgr.getSSHost(), null);
		} else {
			// получаем параметры местоположения
			byte[] locationData;
			locationData = new byte[20];
			reqReader.get(1, locationData,
					locationData.length);
			double tableID = LittleEndian.getDouble(locationData, 0);
			double recordID = LittleEndian.getDouble(locationData, 8);
			int fieldID = LittleEndian.getInt(locationData, 16);
			int dateFieldID = 0;


			//получаем настройки
			SchemeKeepSettings NewKeepSettings = null;
			// Peeks one tag to see whether keep settings under tag 49 follow; any other tag,
			// including the 0 terminator, is kept in pendingTag for execute.
			int nextTag = reqReader.getNextTag();
			if (nextTag != 49)
				pendingTag = nextTag;
			if (nextTag == 49) {
				NewKeepSettings = new SchemeKeepSettings(
						reqReader.getSubStreamReader());

				if (NewKeepSettings != null)
					dateFieldID = NewKeepSettings.getSchemeDate();
			}

			scheme = SchemesManager.getScheme(null, dbMgr, tableID,
					recordID, fieldID, dateFieldID, NewKeepSettings);
		}

		return scheme;
	}
}
