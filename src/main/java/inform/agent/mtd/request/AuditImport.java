/*
 * Reads a client's report of an audit file import, moves its operation times onto the server
 * clock, builds a result message and records it in the replication audit journal. Requests in
 * read-only mode get an error and nothing is recorded. Parsing fills a ReplicationParams and two
 * locals, then the time rules and fixed fields are applied before one registerReplication call.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

public class AuditImport extends Request {
  /**
   * Captured once when the request is built, so every time rule below shares one server reference.
   */
  private final double serverTime = DateTime.currentDateTime();
  /**
   * Zero means no usable minimum was received, and the time rules rely on that.
   */
  private double minServerTime = 0.;

  private static final int TAG_IMPORT_AUDIT_SUCCESSFUL = 1;
  private static final int TAG_IMPORT_AUDIT_BEGIN_TIME = 2;
  private static final int TAG_IMPORT_AUDIT_END_TIME = 3;
  private static final int TAG_IMPORT_AUDIT_FILENAME = 4;
  private static final int TAG_IMPORT_AUDIT_FILEID = 5;
  private static final int TAG_IMPORT_AUDIT_FILECOMMENT = 6;
  private static final int TAG_IMPORT_AUDIT_MIN_SERVER_TIME = 7;

  private static final int TAG_IMPORT_AUDIT_FILE_SIZE = 8;
  private static final int TAG_IMPORT_AUDIT_FILE_NAME = 9;
  private static final int TAG_IMPORT_AUDIT_NOTE = 10;

  public AuditImport(final RequestHeader rq) {
    super(rq, RequestDuration.NORMAL);
  }

  @Override
  public void execute() throws Throwable {
    if (Ini.ReadonlyMode) {
      sendError("Агент запущен в режиме только для чтения!", "");
      return;
    } else {
      AuditJournal.ReplicationParams params = new AuditJournal.ReplicationParams();
      TaggedReader in = createRequestContentReader();
      String file_name = null;
      String comment = null;

      while (in.next()) {
        switch (in.getCurrentTag()) {
          case TAG_IMPORT_AUDIT_SUCCESSFUL:
            // Only the tag's presence marks success; its value is never read.
            params.successfullyResult = true;
            break;
          case TAG_IMPORT_AUDIT_BEGIN_TIME:
            params.timeBeginOperation = DateTime.toServerTime(in.getDouble(), this);
            break;
          case TAG_IMPORT_AUDIT_END_TIME:
            params.timeEndOperation = DateTime.toServerTime(in.getDouble(), this);
            break;
          case TAG_IMPORT_AUDIT_FILENAME:
            file_name = in.getString();
            break;
          case TAG_IMPORT_AUDIT_FILEID:
            params.replicaId = in.getDouble();
            break;
          case TAG_IMPORT_AUDIT_FILECOMMENT:
            comment = in.getString();
            break;
          case TAG_IMPORT_AUDIT_MIN_SERVER_TIME:
            final double minTime = in.getDouble();
            // Values at or after serverTime are dropped, so in that branch begin never falls after
            // end.
            if (minTime < serverTime) {
              minServerTime = minTime;
            }
            break;
          case TAG_IMPORT_AUDIT_FILE_SIZE:
            params.replicaSize = in.getLong();
            break;
          case TAG_IMPORT_AUDIT_FILE_NAME:
            params.fileName = in.getString();
            break;
          case TAG_IMPORT_AUDIT_NOTE:
            params.note = in.getString();
            break;
          default: // ignored
            break;
        }
      }

      // A received minimum wins over client times: begin becomes that minimum and end becomes
      // serverTime.
      if (minServerTime != 0.) {
        params.timeBeginOperation = minServerTime;
        params.timeEndOperation = serverTime;
      } else if ((params.timeBeginOperation != 0.) && (params.timeEndOperation != 0.)) {
        // сдвиг к времени сервера минус полсекунды (в долях суток)
        final double delta = serverTime - params.timeEndOperation
            - 5.787037037037037e-06;
        // Shifts begin by the same delta as end. Example: end 100.0, begin 99.9, serverTime 100.5
        // gives delta 0.5 minus the half-second, so begin ends near 100.4 and end is exactly
        // 100.5.
        params.timeBeginOperation += delta;
        params.timeEndOperation  = serverTime;
      }

      // Operation code and replication node are the same for every import.
      params.opCode = 3;
      params.replNodeId = CoreConsts.SERVER_NODE_ID;
      final StringBuilder msg = new StringBuilder();
      if (params.successfullyResult) {
        msg.append("Загрузка файла ");
      } else {
        msg.append("Ошибка загрузки файла ");
      }
      // Uses the tag 4 name, not params.fileName from tag 9.
      msg.append(file_name);
      // The comment goes on its own line only when non-empty.
      if (comment != null && !comment.isEmpty()) {
        msg.append("\n").append(comment);
      }
      params.resultMessage = msg.toString();
      params.userNodeId = getUserID();

      AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
      journal.registerReplication(ssContext, params);
    }
  }
}
