/*
 * A query node that only groups other nodes and is marked as either a folder or a subject folder.
 * It has no table or fields of its own. Every field lookup, alias, raw SQL, join and record-refs
 * method therefore throws IllegalStateException, and only the inherited loading and child walking
 * work. Code that writes SQL has to go through the folder's children, not the folder itself.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.sql.SqlBuilder;

import java.io.IOException;

public class FolderQueryNode extends GenericQueryNode {

    /**
     * The kind is fixed at construction and is reported through getKind.
     */
    public FolderQueryNode(final Query query, final GenericQueryNode parentNode, final boolean isSubjectFolder) {
        super(query, parentNode);
        if (isSubjectFolder) {
            kind = QueryNodeKind.SUBJECT_FOLDER;
        } else {
            kind = QueryNodeKind.FOLDER;
        }
    }
    private QueryNodeKind kind;

    @Override
    public QueryNodeKind getKind() {
        return kind;
    }

    @Override
    public FieldDescriptor getFieldByName(final String fieldName) {
        throw new IllegalStateException();
    }

    @Override
    public void generateAlias(StringBuilder sql, boolean rootExpr) throws InformException {
        throw new IllegalStateException();
    }

    @Override
    public void internalGenerateAlias(StringBuilder sql) {
        throw new IllegalStateException();
    }

    @Override
    public void generateChildAlias(StringBuilder sql, String itemName) throws InformException {
        throw new IllegalStateException();
    }

    @Override
    public void generateRaw(StringBuilder sql, IntegerSet fieldUsage, SqlBuilder.GenerateParams generateParams) throws InformException {
        throw new IllegalStateException();
    }

    @Override
    public void generateJoin(StringBuilder sql, IntegerSet fieldsUsage) throws IOException, InformException {
        throw new IllegalStateException();
    }

    @Override
    public void generateFieldAlias(StringBuilder sql, int fieldId, boolean rootExpr) throws InformException {
        throw new IllegalStateException();
    }

    @Override
    public void writeGetTableRecordsRefsContent(TaggedWriter out) {
        throw new IllegalStateException();
    }
}
