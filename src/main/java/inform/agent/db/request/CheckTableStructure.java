/*
 * Brings the physical table of one table node into line with its metadata. It calls
 * Restructure.updateTable with the UPDATE strategy on a connection to that table's database. It
 * requires write access and refuses to run in read-only mode. It returns the restructure log
 * lines, or a single matching message when none were logged.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

import java.util.ArrayList;
import java.util.Collection;

public class CheckTableStructure extends Request {

    public CheckTableStructure(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    private static final int TAG_CTS_LOG = 1;

    @Override
    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        double tableId = getNodeID();
        TableNode node = getNode(tableId, TableNode.class);
        // Write access is first tested on the raw mask, which raises a node access error, and then
        // checked again through checkAccess.
        int mask = security().accessMask(node);
        if ((mask & AccessMask.WRITE) == 0)
            throwNodeAccessDenied(tableId, AccessMask.WRITE);
        checkAccess(node, AccessMask.WRITE);
        TableDescriptor descriptor = node.getDescriptor();
        Collection<String> log = new ArrayList<String>();
        // Only per-table log lines are collected; info lines go to the real logger alone and never
        // reach the reply.
        Restructure.Logger logger = new Restructure.RealLogger() {
            @Override
            public void log(TableDescriptor context, String line) {
                super.log(context, line);
                log.add(line);
            }
        };
        DatabaseConnection connection = descriptor.getDatabaseDescriptor().connect(this, "rq:CheckTableStructure");
        try {
            DbScheme scheme = connection.openScheme();
            Statement statement = connection.createStatement();
            try {
                // The same descriptor is passed twice, so the table is compared against its own
                // metadata.
                Restructure.updateTable(null, scheme, statement, descriptor, descriptor, logger, Restructure.Strategy.UPDATE);
            } finally {
                statement.close();
            }
            // The commit runs only after updateTable returns and the statement is closed; a throw
            // skips it, and the connection is just closed.
            connection.commit();
        } finally {
            connection.close();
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
        sendResult(result.internalBuffer(), result.size());
    }

}
