package inform.agent.scripts.sql;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Optimizer hints of a query, one set per database type. Stored as a sub-stream: tag 1 starts the
 * hints of a database type (its id), tag 2 is the hint text, tag 3 the entry id of a source for
 * leading().
 */
public class QueryOptimizerHint {

    /**
     * Hints for one database type, written as a comment right after "select".
     */
    public static class OptimizerHint {
        String hint;
        final ArrayList<Integer> leading = new ArrayList<>();

        /** Sources left out of the query get no place in leading() */
        public void generateAfterSelectKeyword(Query query, DatasourceUsage usage, StringBuilder sql) {
            StringBuilder leadingSql = null;
            // Sources are listed in stored order.
            for (int entryId : leading) {
                GenericQueryNode node = query.findNodeById(entryId);
                // Entries for unknown or unused sources are skipped and add no separator.
                if (node == null || !usage.contains(entryId))
                    continue;
                if (leadingSql == null)
                    leadingSql = new StringBuilder(" leading(");
                else
                    leadingSql.append(' ');
                node.internalGenerateAlias(leadingSql);
            }
            // Nothing is written when there is neither hint text nor a listed source.
            if (Strings.isVoid(hint) && leadingSql == null)
                return;
            sql.append("/*+");
            if (!Strings.isVoid(hint))
                sql.append(' ').append(hint);
            if (leadingSql != null)
                sql.append(leadingSql).append(')');
            sql.append(" */ ");
        }
    }

    public void load(TaggedReader in) throws IOException {
        OptimizerHint optimizer = null;
        for (TaggedReader stream = in.getSubStreamReader(); stream.next(); ) {
            switch (stream.getCurrentTag()) {
                case 1:
                    optimizer = new OptimizerHint();
                    // A repeated database type replaces its earlier hints.
                    hints.put(DatabaseType.get(stream.getInt()), optimizer);
                    break;
                case 2:
                    // Tags 2 and 3 before any tag 1 are dropped; a later tag 2 for the same type
                    // replaces the text.
                    if (optimizer != null)
                        optimizer.hint = stream.getString();
                    break;
                case 3:
                    // Tags 3 add up in stream order.
                    if (optimizer != null)
                        optimizer.leading.add(stream.getInt());
                    break;
            }
        }
    }

    /** Null when there are no hints for the database type */
    public OptimizerHint getOptimizer(DatabaseType databaseType) {
        return hints.get(databaseType);
    }

    private final HashMap<DatabaseType, OptimizerHint> hints = new HashMap<>();
}
