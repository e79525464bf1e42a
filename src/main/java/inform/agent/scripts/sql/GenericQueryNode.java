/*
 * The base of every node in a query tree. A node knows its query, parent and children, and it
 * takes an alias number from the query when it is built. It reads its entry id, caption, script
 * name and child nodes from a tagged stream, creating each child by its kind and registering it
 * with the query. Subclasses supply the SQL, alias and field-lookup parts, while this class
 * handles tree walking, error details and entry id bookkeeping.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.sql.SqlBuilder;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;

abstract public class GenericQueryNode extends SmartScriptableObject implements IntegerHash.Entry  {

    /**
     * This field is static, so all nodes of all queries in the process share it. It holds the
     * highest entry id seen, loaded or set, and generateEntryID hands out the next one.
     */
    private static int maxEntryId = 0;
    private int entryId = 0;

    protected String description = null;
    protected String scriptName = null;
    protected final ArrayList<GenericQueryNode> children;
    protected GenericQueryNode parent;
    protected Query query;
    protected final int aliasNo;

    GenericQueryNode(final Query query, final GenericQueryNode parentNode) {
        children = new ArrayList<>();
        this.query = query;
        this.parent = parentNode;
        // Each node takes its alias number once, in creation order, so children built during
        // loading get numbers after their parent.
        aliasNo = query.nextAlias();
    }

    public Query getQuery() {
        return query;
    }

    /**
     * Создает список всех таблиц FROM и их join
     * @param joins The joins.
     * @param nonjoins The nonjoins.
     */
    protected void enumFromTablesThis(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins) {
    }

    /**
     * A pre-order walk: a node adds itself through the subclass hook before its children, in child
     * order, so the joins list has each parent before its children.
     */
    public void enumFromTables(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins) {
        enumFromTablesThis(joins, nonjoins);
        for (GenericQueryNode child : children) {
            child.enumFromTables(joins, nonjoins);
        }
    }

    @Override
    public String getClassName() {
        return "QueryNode";
    }

    public int getEntryId() {
        return entryId;
    }

    public int getParentEntryId() {
        // 0 stands for no parent, and ExpressionFilterQuery's join walk compares against this
        // value.
        return (parent == null ? 0 : parent.entryId);
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getDescription() {
        return description;
    }

    public abstract QueryNodeKind getKind();

    public abstract void internalGenerateAlias(StringBuilder sql);

    public abstract void generateAlias(StringBuilder sql, boolean rootExpr) throws InformException;

    public abstract void generateRaw(StringBuilder sql, IntegerSet fieldUsage, SqlBuilder.GenerateParams generateParams) throws Exception;

    public abstract void generateJoin(StringBuilder sql, IntegerSet fieldsUsage) throws Exception;

    public abstract void generateChildAlias(StringBuilder sql, String itemName) throws InformException;

    public abstract void generateFieldAlias(StringBuilder sql, int fieldId, boolean rootExpr) throws InformException;

    public abstract FieldDescriptor getFieldByName(String fieldName);

    /**
     * The error text is followed by the id, caption and script name in parentheses, and the query
     * builds and throws the exception.
     */
    public void throwNodeError(String error) throws InformException {
        StringBuilder msg = new StringBuilder();
        msg.append("(id: ").append(entryId)
                .append(", заголовок: ").append(description)
                .append(", имя: ").append(scriptName).append(')');
        query.throwDetailingError(error, msg);
    }

    /**
     * Before afterLoad, a missing caption appears here as the text "null".
     */
    public void getDetailing(StringBuilder detailing) {
        detailing.append(description);
        detailing.append("(id: ").append(entryId).append(", имя: ").append(scriptName).append(')');
    }

    public void throwDetailingError(String error, StringBuilder detailing) throws InformException {
        detailing.append("(id: ").append(entryId).append(", заголовок: ").append(description).append(", имя: ").append(scriptName).append(')');
        query.throwDetailingError(error, detailing);
    }

    /**
     * Each child is a tag 1 whose value is a node kind id, followed by a sub-stream holding the
     * child's own tags. Unknown kinds, and kinds that create no node, are skipped. A child is
     * loaded before it is registered, so it is registered under its loaded entry id.
     */
    protected void loadChildren(TaggedReader reader) throws IOException, InformException {
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 1:
                    //child node
                    int nodeKindId = reader.getInt();
                    QueryNodeKind kind = QueryNodeKind.fromInt(nodeKindId);
                    if (kind == null) {
                        continue;
                    }
                    GenericQueryNode node = kind.create(query, this);
                    if (node == null) {
                        continue;
                    }
                    children.add(node);
                    node.load(new TaggedReader(reader.getSubStream()));
                    query.registerNode(node);
            }
        }
    }

    /**
     * Load single node tag.
     *
     * @throws InformException the inform exception
     * @throws IOException     Signals that an I/O exception has occurred.
     */
    protected void loadTag(int tag, TaggedReader reader) throws InformException, IOException {
        // Tags not listed here are ignored; overrides of loadTag can handle them.
        switch (tag) {
            case 1:
                //entry id
                entryId = reader.getInt();
                // Keeping the maximum means ids generated later do not collide with ids that were
                // loaded.
                if (maxEntryId < entryId)
                    maxEntryId = entryId;
                // The id and the name are also published as constant script properties on the
                // node.
                putConstProperty(this, "id", entryId);
                break;
            case 2:
                //children
                reader.skip();
                loadChildren(new TaggedReader(reader.getSubStream()));
                break;
            case 6:
                //description
                description = reader.getAnsi();
                break;
            case 7:
                //scriptName
                scriptName = reader.getAnsi();
                putConstProperty(this, "name", scriptName);
                break;
        }
    }

    public void load(TaggedReader reader) throws IOException, InformException {
        while (reader.getNextTag() != 0) {
            loadTag(reader.getCurrentTag(), reader);
        }
    }

    /**
     * After load.
     */
    protected void afterLoad() {
        // Missing captions and script names become empty strings, so later message and script code
        // does not see null.
        if (description == null) {
            description = "";
        }
        if (scriptName == null)
            scriptName = "";
    }

    @Override
    public int key() {
        return entryId;
    }

    protected void generateEntryID() {
        // The increment comes first: if the maximum is 7, the node gets 8 and the maximum becomes
        // 8.
        entryId = ++maxEntryId;
    }

    void internalSetEntryID(int id) {
        // Used for reserved ids such as the filter root's 1. The maximum can be raised here but is
        // never lowered.
        entryId = id;
        if (maxEntryId < entryId)
            maxEntryId = entryId;
    }

    public abstract void writeGetTableRecordsRefsContent(TaggedWriter out) throws InformException, IOException;
}
