/*
 * Maps each query kind to its stored integer id and to the SqlBuilder that writes its SQL. toInt
 * and fromInt convert in both directions, and fromInt looks the id up in typeMap.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.ArrayMap;
import inform.agent.db.sql.ProcedureQueryBuilder;
import inform.agent.db.sql.ProxyQueryBuilder;
import inform.agent.db.sql.QueryInSqlBuilder;
import inform.agent.db.sql.SimpleSqlBuilder;
import inform.agent.db.sql.SqlBuilder;

/**
 * Query kinds with their stored integer ids; each kind makes the builder of its SQL text.
 */
public enum QueryKind {

    SIMPLE(0) {
        @Override
        public SqlBuilder createSqlBuilder(Query query) {
            return new SimpleSqlBuilder(query);
        }
    },
    SQL(1) {
        @Override
        public SqlBuilder createSqlBuilder(Query query) {
            return new QueryInSqlBuilder(query);
        }
    },
    /**
     * ADVANCED uses the same SimpleSqlBuilder as SIMPLE, so the two kinds differ only by their id
     * here.
     */
    ADVANCED(2) {
        @Override
        public SqlBuilder createSqlBuilder(Query query) {
            return new SimpleSqlBuilder(query);
        }
    },
    PROCEDURE(3) {
        @Override
        public SqlBuilder createSqlBuilder(Query query) {
            return new ProcedureQueryBuilder(query);
        }
    },
    PROXY(4) {
        @Override
        public SqlBuilder createSqlBuilder(Query query) {
            return new ProxyQueryBuilder(query);
        }
    };

    QueryKind(int typeId) {
        this.typeId = typeId;
    }

    public int toInt() {
        return typeId;
    }

    /** Returns null for an unknown id. */
    public static QueryKind fromInt(int typeId) {
        return typeMap.get(typeId);
    }

    public abstract SqlBuilder createSqlBuilder(Query query);

    private final int typeId;

    /**
     * Built from every constant when the enum class is initialized; fromInt reads only this map.
     */
    static final ArrayMap<QueryKind> typeMap = new ArrayMap<>(values());
}
