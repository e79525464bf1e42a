package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Security;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class TestInternalsLibrary extends SmartScriptableObject {

    ///////////////////////
    // Constructors

    /**
     * Instantiates new TestInternalsLibrary.
     */
    public TestInternalsLibrary(ServerSideHost ssHost) {
        this.ssHost = ssHost;
    }

    /**
     * Фукнция применения структуры таблицы к другой таблице.
     * @param fromNodeId ИД узла, содержимое которого берется
     * @param toNodeId ИД узла, в которое будет устанавливаться структура
     * @param dbNodeId ИД узла подключения к БД, который будет указан в устанавливаемой структуре
     * @exception Exception Системные исключения
     */
    @FunctionTag
    public void applyTableStructure(double fromNodeId, double toNodeId, double dbNodeId) throws Exception {
        Node from = MtdEngine.getValidNode(fromNodeId);
        // Type codes 12 and 10 are checked before the casts and structure copy below.
        if (from.getType() != NodeType.TABLE) throw new InformException("1-й аргумент должен быть узлом таблицы");

        Node to =MtdEngine.getValidNode(toNodeId);
        if (to.getType() != NodeType.TABLE) throw new InformException("2-й аргумент должен быть узлом таблицы");

        Node db = MtdEngine.getValidNode(dbNodeId);
        if (db.getType() != NodeType.DATABASE) throw new InformException("3-й аргумент должен быть узлом подключения к БД");

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(output);
        TaggedReader reader = new TaggedReader(((TableNode)from).getContent());
        // Tag 20 is replaced by an empty tag 20 followed by tag 151 holding the database node id;
        // all other tags are copied unchanged.
        while (reader.next()) {
            if (reader.getCurrentTag() == 20) {
                writer.putEmpty(20);
                writer.putDouble(151, db.getId());
            } else {
                reader.transferTag(writer);
            }
        }
        writer.flush();
        byte[] content = output.toByteArray();

        MtdEngine.setNodeContent(ssHost.getSSContext(), ssHost, to.getId(), 0, content, null,
                ssHost.getUserID(), ssHost.getSessionID(), Security.ZERO);

        ByteArrayOutputStream notification = new ByteArrayOutputStream();
        TaggedWriter notificationWriter = new TaggedWriter(notification);
        // Notification with tag 6 and tag 3 carrying the target node id; flush is needed before
        // reading the buffer.
        notificationWriter.putEmpty(6);
        notificationWriter.putDouble(3, to.getId());
        notificationWriter.flush();

        // Only the first size() bytes of the internal buffer are sent.
        AlertingEngine.sendChangeNotification(null, notification.internalBuffer(), notification.size(), 0);
    }
    /**
     * Fetches sql representation of the search. Search id must be specified.
     * @param cx JavaScript context.
     * @param thisObj The "this" object.
     * @param args Arguments: (search id, [database_id, sqlGenerationMethod, databaseType]).
     * @param funObj The function being executed.
     * @return SQL script.
     * @throws java.io.IOException when [de]serializer gets troubles.
     * @scrfunc
     */
    @FunctionTag
    static public Object sqlRepresentation(Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws IOException {

        TestInternalsLibrary self = (TestInternalsLibrary)thisObj;
        ((TestInternalsLibrary)thisObj).ssHost.idle();

        // prepare variables
        double searchNodeId = 0;
        double databaseId   = 0;
        int method = -1;
        int databaseType = -500;
        // Missing arguments keep their defaults: no database override, method taken from the
        // search content, database type -500.
        if (args.length > 0) searchNodeId = ValueCaster.toDouble(args[0]);
        if (args.length > 1) databaseId = ValueCaster.toDouble(args[1]);
        if (args.length > 2) method = ValueCaster.toInt(args[2]);
        if (args.length > 3) databaseType = ValueCaster.toInt(args[3]);

        //find id of the search node
        if (searchNodeId == 0) {
            throw new InformException("Необходимо задать ИД узла типа Поиск");
        }
        Node node = MtdEngine.getValidNode(searchNodeId);
        if (node.getType() != NodeType.FIND) {
            throw new InformException("Необходимо задать ИД узла типа Поиск");
        }
        byte[] searchContent = MtdEngine.getRuntimeContent(((TestInternalsLibrary)thisObj).ssHost, searchNodeId);

        //find table node id
        double tableId = SqlGenerator.extractRootTabled(searchContent);
        // Checks that the table node exists; access is checked against the table node's
        // mask.
        Node tableNode = MtdEngine.getValidNode(tableId);
        if (AccessMask.accessDenied(AccessMask.READ_DATA, self.ssHost.security().accessMask(tableNode)))
            throw new InformException("Вам запрещено чтение таблицы");

        // build sql
        SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;
        final SqlGenerator sqlGen = new SqlGenerator(self.ssHost, Core.serverTimeZoneHost);
        if (databaseId != 0) sqlGen.setDatabaseId(databaseId);
        sqlGen.setTableId(tableId);
        sqlGen.setSearchId(searchNodeId);
        // A negative method means the method stored in the search content is used.
        if (method >= 0) generationMethod = SqlGenerator.Method.fromInt(method);
        else generationMethod = SqlGenerator.extractSearchGenerationMethod(searchContent);
        sqlGen.setSearchContent(searchContent);
        final GeneratedSql sql = sqlGen.getGeneratedSql(generationMethod, databaseType);

        // process possible errors
        if (sql.isHasError()) {
            throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
        }

        // prepare result sql script
        return sql.formatInsensitiveSql(false);
    }


    /////////////////////
    // Overridden

    /**
     * Returns the name of this JavaScript class, "TestInternals".
     * @return The name of this JavaScript class, "TestInternals".
     */
    @Override public String getClassName() {
        return "TestInternals";
    }



    /////////////////////
    // Fields

    private final ServerSideHost ssHost;
    //messages
    private static final String SEARCH_NODE_IS_NOT_SET = "Необходимо задать ИД узла типа Поиск";
}
