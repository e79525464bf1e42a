/*
 * Creates or updates the four audit tables of one database, chosen by the request content. The
 * change log and transaction change log go in the audit scheme, and the value and blob change logs
 * go in the detail audit scheme. It refuses to run in read-only mode and does nothing when the
 * database has auditing off. Restructure messages are collected and returned, or a single matching
 * message is sent when there are none.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;

import java.util.ArrayList;
import java.util.Collection;

public class CheckSystemTables extends Request {

    public CheckSystemTables(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    private static final int TAG_CTS_LOG = 1;

    @Override
    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        DatabaseDescriptor dd = DatabaseDescriptor.getDatabase(createRequestContentReader());
        // With auditing disabled the method returns without sending any result.
        if (!dd.isAuditEnabled())
            return;
        DatabaseConnection connection = dd.connect(this, "rq:CheckSystemTables");
        try {
            String sName = dd.getAuditScheme();
            // A missing or empty audit scheme falls back to the database's main scheme.
            if (sName == null || sName.isEmpty())
                sName = dd.getScheme();
            DbScheme scheme = connection.openScheme(sName);
            DbScheme detailScheme = null;
            sName = dd.getDetailAuditScheme();
            // A missing or empty detail scheme reuses the audit scheme object, so the value and
            // blob logs land beside the change logs.
            if (sName == null || sName.isEmpty())
                detailScheme = scheme;
            else
                detailScheme = connection.openScheme(sName);
            Collection<String> log = new ArrayList<String>();
            // Keeps every info and log line for the reply while still passing it on to the real
            // logger.
            Restructure.Logger logger = new Restructure.RealLogger() {
                @Override
                public void info(String line) {
                    super.info(line);
                    log.add(line);
                }
                @Override
                public void log(TableDescriptor context, String line) {
                    super.log(context, line);
                    log.add(line);
                }
            };
            Statement statement = connection.createStatement();
            try {
                Restructure.upcreateTable(null, scheme, statement, TableDataAudit.getSystemChangelogDescriptor(), logger, true);
                // Each table is committed on its own, so tables finished before a failure stay
                // changed.
                connection.commit();
                Restructure.upcreateTable(null, scheme, statement, TableDataAudit.getSystemTransChangelogDescriptor(), logger, true);
                connection.commit();
                Restructure.upcreateTable(null, detailScheme, statement, TableDataAudit.getSystemChangelogValDescriptor(), logger, true);
                connection.commit();
                Restructure.upcreateTable(null, detailScheme, statement, TableDataAudit.getSystemChangelogBlobDescriptor(), logger, true);
                connection.commit();
            } finally {
                statement.close();
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(result);
            if (log.isEmpty()) {
                writer.putAnsi(TAG_CTS_LOG, "физическое представление соответствует метаданным");
            } else {
                for (String msg : log)
                    writer.putAnsi(TAG_CTS_LOG, msg);
            }
            writer.flush();
            // The result is sent while the connection is still open; the finally block closes it
            // afterwards, and also on failure.
            sendResult(result.internalBuffer(), result.size());
        } finally {
            connection.close();
        }
    }

}
