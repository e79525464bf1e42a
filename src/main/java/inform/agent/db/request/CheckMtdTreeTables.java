/*
 * Creates or updates, in the metadata database, the system metadata tables selected by flag tags
 * in the request: the tree group, the tree log, and the configuration group. Every message the
 * restructure logger reports is collected and sent back, one result tag each. When nothing was
 * logged, a single message says the physical layout matches the metadata. The work runs on a
 * privileged metabase connection, with a commit after each table.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;

import java.util.ArrayList;
import java.util.Collection;

public class CheckMtdTreeTables extends Request {

    public CheckMtdTreeTables(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    /**
     * TAG_CMTT_RESULT is the reply tag. The other three are request flags whose presence alone
     * selects a group; their values are never read.
     */
    private static final int TAG_CMTT_RESULT = 1;
    private static final int TAG_CMTT_MTD_TREE = 2;
    private static final int TAG_CMTT_MTD_TREE_LOG = 3;
    private static final int TAG_CMTT_MTD_TREE_CONF = 4;

    @Override
    public void execute() throws Throwable {
        boolean checkMtdTree = false;
        boolean checkMtdTreeLog = false;
        boolean checkMtdConf = false;
        {
            TaggedReader in = createRequestContentReader();
            // A request with none of the flags checks nothing and gets the single matching
            // message.
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case TAG_CMTT_MTD_TREE:
                        checkMtdTree = true;
                        break;
                    case TAG_CMTT_MTD_TREE_LOG:
                        checkMtdTreeLog = true;
                        break;
                    case TAG_CMTT_MTD_TREE_CONF:
                        checkMtdConf = true;
                }
            }
        }
        Collection<String> log = new ArrayList<String>();
        // Wraps the real logger so each line still goes through its usual output and is also kept
        // for the reply; both info lines and per-table log lines are captured.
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
        DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
        // Uses a privileged connection to the metabase, not a connection tied to the request
        // session.
        DatabaseConnection connection = dd.connectPrivileged("CheckMtdTreeTables::execute");
        try {
            Statement statement = connection.createStatement();
            try {
                if (checkMtdTree) {
                    Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdTree(), logger, true);
                    // Committing after every table means a failure on a later table does not undo
                    // the tables already restructured.
                    connection.commit();
                    Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdAgents(), logger, true);
                    connection.commit();
                    Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdLocks(), logger, true);
                    connection.commit();
                }
                if (checkMtdTreeLog) {
                    // The log table lives in the configured metadata log scheme; a null or empty
                    // setting falls back to the metabase's own scheme.
                    String logScheme = inform.agent.Core.getMetadataLogScheme();
                    if (logScheme == null || logScheme.isEmpty())
                        logScheme = dd.getScheme();
                    Restructure.upcreateTable(null, connection.openScheme(logScheme), statement, TableDescriptor.getSystemMtdTreeLog(), logger, true);
                    connection.commit();
                }
                if (checkMtdConf) {
                    Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdConfNodes(), logger, true);
                    connection.commit();
                    Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdConf(), logger, true);
                    connection.commit();
                }
            } finally {
                // The statement is closed before the connection, and both are closed even when a
                // restructure throws; in that case no reply is sent here.
                statement.close();
            }
        } finally {
            connection.close();
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);
        // All log lines go out under the same tag, in the order they were logged.
        if (log.isEmpty()) {
            writer.putAnsi(TAG_CMTT_RESULT, "физическое представление соответствует метаданным");
        } else {
            for (String msg : log)
                writer.putAnsi(TAG_CMTT_RESULT, msg);
        }
        writer.flush();
        sendResult(result.internalBuffer(), result.size());
    }

}
