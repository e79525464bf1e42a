/*
 * Holds SQL keyword and punctuation fragments for building statements by string concatenation.
 * Most keywords carry their own leading and trailing spaces so fragments can be joined directly.
 * The function openers end in an open parenthesis that the caller closes with right_brace.
 */
package inform.agent.db;

/**
 * Constants holding some SQL primitives.
 */
public class Sql
{
    /**
     * Statement starters have only a trailing space, because they begin the text.
     */
    public static final String insertInto = "insert into ";
    public static final String deleteFrom = "delete from ";
    public static final String select = "select ";
    public static final String distinct = " distinct ";
    public static final String from = " from ";
    public static final String where = " where ";
    public static final String having = " having ";
    public static final String with = "with ";
    public static final String startWith = " start with ";
    public static final String connectBy = " connect by ";
    public static final String groupBy = " group by ";
    public static final String orderBy = " order by ";
    public static final String orderSiblingsBy = " order siblings by ";
    /**
     * Set operators sit on a line of their own between CRLF pairs, unlike the other keywords.
     */
    public static final String union = "\r\nunion\r\n";
    public static final String union_all = "\r\nunion all\r\n";

    public static final String as = " as ";
    /**
     * sum_b has a space after the parenthesis, unlike the other aggregate openers.
     */
    public static final String sum_b = " sum( ";
    public static final String countStar = " count(*)";
    public static final String count_b = " count(";
    public static final String min_b = " min(";
    public static final String max_b = " max(";
    public static final String avg_b = " avg(";
    public static final String string_agg_b = " string_agg(";

    public static final String prior = "prior ";
    public static final String nulls_first = " nulls first ";
    public static final String nulls_last = " nulls last ";
    /**
     * Bare keyword with no padding, for places where the caller supplies the separators.
     */
    public static final String _null = "null";
    public static final String asc = " asc ";
    public static final String desc = " desc ";

    public static final String case_ = "case ";
    public static final String case_when = "case when ";
    public static final String then = " then ";
    public static final String when = " when ";
    public static final String _else_ = " else ";
    public static final String end = " end";
    public static final String is_null = " is null";
    public static final String is_not_null = " is not null";
    public static final String escape = " escape ";
    
    public static final String upper_b = "upper(";
    public static final String cast_b = "cast(";
    public static final String coalesce_b = "coalesce(";
    public static final String length_b = " length(";
    public static final String round_b = "round(";
    public static final String trunc_b = "trunc(";
    public static final String abs_b = "abs(";
    public static final String tmp = "tmp";
    /**
     * Two single quotes, which is the SQL literal for an empty string.
     */
    public static final String emptyString = "''";
    public static final String slashStar = "/*";
    public static final String startSlash = "*/";
    public static final String leftOuterJoin = " left outer join ";
    public static final String innerJoin = " inner join ";
    public static final String on = " on ";

    /**
     * CRLF line break, the same one used around the set operators.
     */
    public static final String n = "\r\n";
    public static final String comma = ", ";
    /**
     * Char form of the comma with no space, for appending a single character.
     */
    public static final char commaShort = ',';
    public static final String left_brace = "(";
    public static final String right_brace = ")";

}
