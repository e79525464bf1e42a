/*
 * Join kinds with their stored integer ids. Each constant writes its own SQL join keyword, and
 * fromInt maps a stored id back to a constant through a table built from values().
 */
package inform.agent.scripts.sql;

import inform.adt.collections.ArrayMap;

public enum JoinType {

    INNER(0) {
        @Override
        public void generateSql(StringBuilder sql) {
            sql.append(" INNER JOIN ");
        }
    },
    LEFT_OUTER(1) {
        @Override
        public void generateSql(StringBuilder sql) {
            sql.append(" LEFT OUTER JOIN ");
        }
    };

    JoinType(int typeId) {
        this.typeId = typeId;
    }

    public int toInt() {
        return typeId;
    }

    public static JoinType fromInt(int typeId) {
        return typeMap.get(typeId);
    }

    /**
     * Both constants override this method, and the base body writes nothing.
     */
    public void generateSql(StringBuilder sql) {

    }

    private int typeId;

    static final ArrayMap<JoinType> typeMap

            = new ArrayMap<>(values());
}
