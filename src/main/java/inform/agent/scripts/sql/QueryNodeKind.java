/*
 * Gives each kind of query tree node its stored integer id and a factory for the node object. When
 * a stored child is read, create makes the node that matches its kind. ROOT and ERROR do not
 * override create and give null. SEARCH, QUERY and SUBJECT_SOURCE all build a DataQueryNode.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.ArrayMap;

/**
 * Kinds of query tree nodes with their stored integer ids; create makes the node of a stored
 * child, or returns null for kinds that are never stored as children.
 */
public enum QueryNodeKind {

    ROOT(0),
    TABLE(1) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            return new QueryNode(query, parent);
        }
    },
    SEARCH(2) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            return new DataQueryNode(query, parent);
        }
    },
    QUERY(3) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            return new DataQueryNode(query, parent);
        }
    },
    DIRECTORY(4) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            return new DirectoryQueryNode(query, parent);
        }
    },
    UNION(5) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            // The parent is cast to RootQueryNode, so a UNION node whose parent is not the root
            // fails here with a ClassCastException.
            return new UnionQueryNode(query, (RootQueryNode) parent);
        }
    },
    FOLDER(6) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            // FOLDER and SUBJECT_FOLDER build different node classes even though both are folder
            // kinds.
            return new FolderQueryNode(query, parent, false);
        }
    },
    SUBJECT_FOLDER(7) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            return new QuerySubjectsNode(query, parent);
        }
    },
    SUBJECT_SOURCE(8) {
        @Override
        GenericQueryNode create(Query query, GenericQueryNode parent) {
            return new DataQueryNode(query, parent);
        }
    },
    ERROR(9);

    QueryNodeKind(int typeId) {
        this.typeId = typeId;
    }

    public int toInt() {
        return typeId;
    }

    /** Returns null for an unknown id. */
    public static QueryNodeKind fromInt(int typeId) {
        return typeMap.get(typeId);
    }

    /**
     * This default applies to ROOT and ERROR, so a caller must be ready for a null node.
     */
    GenericQueryNode create(Query query, GenericQueryNode parent) {
        return null;
    }

    private final int typeId;

    /**
     * Filled from values() when the class is initialized; fromInt looks ids up here.
     */
    static final ArrayMap<QueryNodeKind> typeMap = new ArrayMap<>(values());
}
