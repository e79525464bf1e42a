/*
 * Enumerates SQL aggregate functions, each pairing an integer id with the SQL text that opens the
 * call.
 */
package inform.agent.db.sql.engine;

public enum AggregateFunction {

    NONE(0, ""), Sum(1, " sum( "), CountEx(2, " count(*)"), Count(3, " count("),
    Min(4, " min("), Max(5, " max("), Avg(6, " avg("), StringAGG(7, " string_agg("),

    Unknown( -1, "(");

    private final int typeId;

    AggregateFunction(int value, String sql) {
        this.typeId = value;
        this.sql = sql;
    }

    public final String sql;

    public int toInt() {
        return typeId;
    }

    public static AggregateFunction fromInt(int id) {
        // Ids 0 to 7 equal the constants' ordinals, so lookup indexes values(); other ids give
        // Unknown, whose own id is -1.
        return (id < 0 || id >= items.length) ? Unknown : items[id];
    }

    final static AggregateFunction[] items = AggregateFunction.values();

}
