/*
 * Holds per-dialect SQL fragments and LIKE special characters shared by the capability classes in
 * this package.
 */
package inform.agent.db.connect;

class DbCapsConst 
{
    /**
     * Seven prefix and suffix pairs in the order day, month, year, hour, minute, second and
     * date-only cast, so "EXTRACT(day from " + d + ")" extracts the day of d.
     */
    static final String [] stdFunctions =
        {    "EXTRACT(day from ", ")",
            "EXTRACT(month from ", ")",
            "EXTRACT(year from ", ")",
            "EXTRACT(hour from ", ")",
            "EXTRACT(minute from ", ")",
            "EXTRACT(second from ", ")",
            "CAST(", " as DATE)"};

    /**
     * Time parts cast to TIMESTAMP before extraction, and the date is truncated before its cast.
     */
    static final String [] oracleFunctions =
        {    "EXTRACT(day from ", ")",
            "EXTRACT(month from ", ")",
            "EXTRACT(year from ", ")",
            "EXTRACT(hour from CAST(", " as TIMESTAMP))",
            "EXTRACT(minute from CAST(", " as TIMESTAMP))",
            "EXTRACT(second from CAST(", " as TIMESTAMP))",
            "CAST(TRUNC(", ") as DATE)"};

    static final String [] mssqlFunctions =
        {    "day(", ")",
            "month(", ")",
            "year(", ")",
            "datepart(hour, ", ")",
            "datepart(minute, ", ")",
            "datepart(second, ", ")",
            "CONVERT(datetime, ROUND( CONVERT(float, ", "), 0, 1))"};

    /**
     * Characters that are special inside a LIKE pattern; MSSQL adds caret and brackets.
     */
    static final char [] DEFAULT_LIKE_TEMPLATE = { '%', '_' };
    static final char [] MSSQL_LIKE_TEMPLATE = { '%', '_', '^', '[', ']' };
}
