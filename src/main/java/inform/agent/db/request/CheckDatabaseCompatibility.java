/*
 * Reads a reference database id and a list of numbered entries, each naming a metadata node. Every
 * node is resolved to the database its table belongs to, and the entries are grouped by that
 * database id in a DoubleHash. Once the whole request is read, each grouped database other than
 * the reference one is compared with the reference through DatabaseDescriptor.isCompatible. Each
 * incompatible database is written as its id followed by the array of entry numbers that resolved
 * to it. Entries whose node or table cannot be resolved keep database id 0.0 and share one group.
 */
package inform.agent.db.request;

import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Проверяет совместимость баз данных с эталонной базой.
 * Аргументы: id эталонной БД и пары (номер записи, id узла).
 * Результат: для каждой несовместимой с эталоном БД - её id и номера записей, узлы которых к ней относятся.
 * Если эталонная БД не задана или не найдена, результат не отправляется.
 * */
public class CheckDatabaseCompatibility extends Request {

    public CheckDatabaseCompatibility(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    /**
     * One request entry: the caller's entry number, the node it names, and the id of the database
     * that node's table belongs to, or 0.0 if none was found.
     */
    private static class CheckEntry {
        int entryId;
        Node node;
        double databaseId = 0.0;

        /**
         * The database is resolved in the constructor. A missing node returns early. FIND and
         * QUERY nodes carry the table id under content tag 1, and server-side tables under tag 6.
         * TABLE nodes give their descriptor directly. Any other node type leaves databaseId at
         * 0.0.
         */
        private CheckEntry(int entryId, double nodeId) throws IOException {
            this.entryId = entryId;
            this.node = MtdEngine.getNode(nodeId);
            if (this.node == null)
                return;
            TableDescriptor tableDescriptor = null;
            switch(node.getType()) {
                case NodeType.FIND:
                case NodeType.QUERY:
                    double tableId = 0.0;
                    TaggedReader reader = new TaggedReader(new ByteArrayInputStream(MtdEngine.getNodeContent(nodeId)));
                    // Scans tags until getNextTag returns 0 and stops at the first matching tag,
                    // so a later duplicate of that tag is ignored.
                    while (reader.getNextTag() != 0)
                        if (reader.getCurrentTag() == 1) { // тег с id таблицы
                            tableId = reader.getNodeID();
                            break;
                        }
                    // A table id of 0.0 means the tag was absent; getIfExists may still yield
                    // null, which also leaves databaseId at 0.0.
                    if (tableId != 0.0)
                        tableDescriptor = TableDescriptor.getIfExists(tableId);
                    break;
                case NodeType.SERVERSIDE_TABLE:
                    tableId = 0.0;
                    reader = new TaggedReader(new ByteArrayInputStream(MtdEngine.getNodeContent(nodeId)));
                    while (reader.getNextTag() != 0)
                        if (reader.getCurrentTag() == 6) { // тег с id таблицы
                            tableId = reader.getNodeID();
                            break;
                        }
                    if (tableId != 0.0)
                        tableDescriptor = TableDescriptor.getIfExists(tableId);
                    break;
                case NodeType.TABLE:
                    tableDescriptor = ((TableNode)this.node).getDescriptor();
                    break;
            }
            if (tableDescriptor != null)
                this.databaseId = tableDescriptor.getDbId();
        }
    }

    /**
     * A group of entries sharing one database id; that id is the key under which DoubleHash stores
     * and finds the group.
     */
    private static class CheckDB implements DoubleHash.Entry {
        final double databaseId;
        final ArrayList<CheckEntry> entries = new ArrayList<>();

        private CheckDB(double databaseId) {
            this.databaseId = databaseId;
        }

        @Override
        public double key() { return this.databaseId; }
    }

    /**
     * Tags of the request and the reply. Entry number and node id come in pairs, and the reference
     * database id comes once. Each incompatible database is answered by its id followed by its
     * entry numbers.
     */
    private static final int TAG_CDC_ENTRY_ID = 1;
    private static final int TAG_CDC_NODE_ID = 2;
    private static final int TAG_CDC_ETALON_DB = 3;
    private static final int TAG_CDC_INCOMPATIBLE_DB = 4;
    private static final int TAG_CDC_INCOMPATIBLE_ENTRIES = 5;

    @Override
    public void execute() throws Throwable {
        DoubleHash<CheckDB> databases = new DoubleHash<>();
        {
            TaggedReader in = createRequestContentReader();
            double etalonDbId = 0.0;
            while (in.next()) {
                idle();
                switch (in.getCurrentTag()) {
                    case TAG_CDC_ENTRY_ID:
                        int entryId = in.getInt();
                        // The node id is read right after the entry number, so each entry tag must
                        // be followed by its node id tag.
                        double nodeId = in.getDouble(TAG_CDC_NODE_ID);
                        CheckEntry entry = new CheckEntry(entryId, nodeId);
                        // Groups are created on first sight of a database id: entries 1 and 3 on
                        // database 7.0 and entry 2 on 9.0 give two groups, {1, 3} and {2}.
                        CheckDB db = databases.get(entry.databaseId);
                        if (db == null) {
                            databases.add(db = new CheckDB(entry.databaseId));
                        }
                        db.entries.add(entry);
                        break;
                    case TAG_CDC_ETALON_DB:
                        etalonDbId = in.getDouble();
                        break;
                }
            }
            if (etalonDbId == 0.0)
                return;
            Node node = MtdEngine.getNode(etalonDbId);
            if (node == null || node.getType() != NodeType.DATABASE)
                return;
            idle();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(result);
            DatabaseDescriptor etalonDb = ((DatabaseNode)node).getDescriptor();

            // Skips the reference database itself and any group whose id does not resolve to a
            // DATABASE node, which includes the 0.0 group unless such a node exists.
            for (CheckDB db : databases) {
                if (etalonDbId == db.databaseId)
                    continue;
                node = MtdEngine.getNode(db.databaseId);
                if (node == null || node.getType() != NodeType.DATABASE)
                    continue;
                DatabaseDescriptor databaseDescriptor = ((DatabaseNode)node).getDescriptor();
                if (DatabaseDescriptor.isCompatible(etalonDb, databaseDescriptor))
                    continue;
                // The id tag is written before the entries tag so the reader can pair each array
                // with the database id before it. Compatible databases write nothing, so a fully
                // compatible set yields an empty reply.
                out.putDouble(TAG_CDC_INCOMPATIBLE_DB, db.databaseId);
                int[] entries = new int[db.entries.size()];
                int index = 0;
                for (CheckEntry e : db.entries)
                    entries[index++] = e.entryId;
                out.putIntArray(TAG_CDC_INCOMPATIBLE_ENTRIES, entries);
            }
            out.flush();
            sendResult(result.internalBuffer(), result.size());
        }
    }

}
