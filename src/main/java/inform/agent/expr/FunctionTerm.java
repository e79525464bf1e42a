/*
 * Represents a function call inside an expression: a numeric function id paired with the parser
 * Token it stands for, plus an opaque block of static argument bytes. Terms are filled by
 * Term.load, which hands each tag to loadTag here; the function id tag goes through setFunctionId,
 * so token always follows the last id read. The argument bytes are kept exactly as read and
 * returned unchanged by getStaticArgsContent. Priority is always FUNCTION, whatever the id.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression.Priority;
import inform.agent.expr.Expression.Token;

import java.io.IOException;

/**
 * A function term whose token is derived from functionId; several distinct ids can share one
 * token.
 */
public class FunctionTerm extends Term {

    public FunctionTerm(Expression expr) {
        super(expr);
    }

    @Override
    public final Term createClone(Expression expr) {
        FunctionTerm t = new FunctionTerm(expr);
        t.functionId = functionId;
        t.token = token;
        t.staticArgsContent = staticArgsContent;
        return t;
    }

    @Override
    public Token getToken() {
        return token;
    }

    @Override
    public Priority getPriority() {
        // Fixed for every function id, so the parser ranks all function calls alike.
        return Priority.FUNCTION;
    }

    @Override
    public void loadTag(TaggedReader in) throws IOException {
        // Tags arrive in stream order; each one that is not a function tag falls through to Term.
        switch (in.getCurrentTag()) {
            case TAG_ELEMENT_FUNCTION_ID:
                setFunctionId(in.getInt());
                break;
            case TAG_ELEMENT_FUNCTION_ARGS:
                // Raw bytes are stored without interpretation; they stay null if this tag never
                // appears.
                staticArgsContent = in.getRaw();
                break;
            default:
                // Term handles id and name and silently skips any other tag.
                super.loadTag(in);
                break;
        }
    }

    /**
     * Nothing to resolve after loading; the token was already set when the id tag was read.
     */
    @Override
    public void afterLoad() {
    }

    public int getFunctionId() {

        return functionId;
    }

    /**
     * The id is stored even when it maps to nothing, so getFunctionId returns it while getToken
     * reports Token.invalid. For example, fnSQLRound (1103) yields functionRoundTo, the same token
     * as fnRoundTo (0), and fnWebStyle (4003) falls to the default case and yields invalid.
     */
    public void setFunctionId(int functionId) {
        this.functionId = functionId;
        switch (functionId) {
            case FunctionTerm.fnRoundTo:
                token = Token.functionRoundTo;
                break;
            case FunctionTerm.fnMax:
                token = Token.functionMax;
                break;
            case FunctionTerm.fnMin:
                token = Token.functionMin;
                break;
            case FunctionTerm.fnTrim:
                token = Token.functionTrim;
                break;
            case FunctionTerm.fnAbs:
                token = Token.functionAbs;
                break;
            case fnSQLDay:
                token = Token.functionDayOf;
                break;
            case fnSQLMonth:
                token = Token.functionMonthOf;
                break;
            case fnSQLYear:
                token = Token.functionYearOf;
                break;
            case fnSQLHour:
                token = Token.functionHourOf;
                break;
            case fnSQLMinute:
                token = Token.functionMinuteOf;
                break;
            case fnSQLSecond:
                token = Token.functionSecondOf;
                break;
            case fnSQLDate:
                token = Token.functionDateOf;
                break;
            case fnSQLQuarter:
                token = Token.functionQuarterOf;
                break;

            case fnSQLMonthsBetween:
                token = Token.functionMonthsBetween;
                break;
            case fnSQLTruncDateYear:
                token = Token.functionTruncDateYear;
                break;
            case fnSQLTruncDateMonth:
                token = Token.functionTruncDateMonth;
                break;
            case fnSQLTruncDateQuarter:
                token = Token.functionTruncDateQuarter;
                break;
            case fnSQLTruncDateHour:
                token = Token.functionTruncDateHour;
                break;

            case fnSQLToDate:
                token = Token.functionToDate;
                break;
            case fnSQLAddMonths:
                token = Token.functionAddMonths;
                break;
            case fnSQLDaysBetween:
                token = Token.functionDaysBetween;
                break;
            case fnSQLTruncDateWeek:
                token = Token.functionTruncDateWeek;
                break;
            case fnSQLAddDays:
                token = Token.functionAddDays;
                break;
            case fnSQLDateValue:
                token = Token.functionDateValue;
                break;
            case fnSQLMonthEndDate:
                token = Token.functionMonthEndDate;
                break;
            case fnSQLNVL:
                token = Token.functionNVL;
                break;
            case fnSQLBlobSize:
                token = Token.functionBlobSize;
                break;
            // Shares its token with fnRoundTo, so the token alone does not tell the two ids apart.
            case fnSQLRound:
                token = Token.functionRoundTo;
                break;
            case fnSQLTrunc:
                token = Token.functionTrunc;
                break;
            case fnSQLToNumber:
                token = Token.functionToNumber;
                break;
            case fnSQLRegexpSubstr:
                token = Token.functionRegexpSubstr;
                break;
            case fnSQLAddSeparators:
                token = Token.functionAddSeparators;
                break;
            case fnSQLNumberToString:
                token = Token.functionNumberToString;
                break;

            // Shares functionCase with fnCase (4001); only functionId distinguishes them.
            case fnSQLCase:
                token = Token.functionCase;
                break;
            case fnSQLExists:
                token = Token.functionExists;
                break;
            case fnPrior:
                token = Token.functionPrior;
                break;

            case fnAgrSum:
                token = Token.functionAgrSum;
                break;
            case fnAgrAvg:
                token = Token.functionAgrAvg;
                break;
            case fnAgrCount:
                token = Token.functionAgrCount;
                break;
            case fnAgrCountAll:
                token = Token.functionAgrCountAll;
                break;
            case fnAgrMin:
                token = Token.functionAgrMin;
                break;
            case fnAgrMax:
                token = Token.functionAgrMax;
                break;

            case fnCase:
                token = Token.functionCase;
                break;
            case fnWhen:
                token = Token.functionWhen;
                break;
            // Covers fnWebStyle, fnDSIsEmpty, fnDSRecordIndex, fnDSRecordCount and any id read
            // from input that has no constant here.
            default:
                token = Token.invalid;
                break;
        }
    }

    /**
     * Returns the stored array itself, so a caller's changes show in this term and in every clone
     * that shares it.
     */
    public byte[] getStaticArgsContent() {
        return staticArgsContent;
    }

    /**
     * -1 matches no constant, so a fresh term reports Token.invalid until an id is set.
     */
    protected int functionId = -1;
    protected Token token = Token.invalid;
    protected byte[] staticArgsContent = null;

    /**
     * Ids fall into groups: 0 to 4, 1001 to 1020, 1101 to 1108, 1201 to 1202, 1301, 1501 to 1506,
     * 4001 to 4003 and 4501 to 4503.
     */
    public static final int fnRoundTo = 0;
    public static final int fnMax = 1;
    public static final int fnMin = 2;
    public static final int fnTrim = 3;
    public static final int fnAbs = 4;

    public static final int fnSQLDay = 1001;
    public static final int fnSQLMonth = 1002;
    public static final int fnSQLYear = 1003;
    public static final int fnSQLHour = 1004;
    public static final int fnSQLMinute = 1005;
    public static final int fnSQLSecond = 1006;
    public static final int fnSQLDate = 1007;
    public static final int fnSQLQuarter = 1008;
    public static final int fnSQLMonthsBetween = 1009;
    public static final int fnSQLTruncDateYear = 1010;
    public static final int fnSQLTruncDateMonth = 1011;
    public static final int fnSQLTruncDateQuarter = 1012;
    public static final int fnSQLTruncDateHour = 1013;
    public static final int fnSQLToDate = 1014;
    public static final int fnSQLAddMonths = 1015;
    public static final int fnSQLDaysBetween = 1016;
    public static final int fnSQLTruncDateWeek = 1017;
    public static final int fnSQLAddDays = 1018;
    public static final int fnSQLDateValue = 1019;
    public static final int fnSQLMonthEndDate = 1020;

    public static final int fnSQLNVL = 1101;
    public static final int fnSQLBlobSize = 1102;
    public static final int fnSQLRound = 1103;
    public static final int fnSQLTrunc = 1104;
    public static final int fnSQLToNumber = 1105;
    public static final int fnSQLRegexpSubstr = 1106;
    public static final int fnSQLAddSeparators = 1107;
    public static final int fnSQLNumberToString = 1108;

    public static final int fnSQLCase = 1201;
    public static final int fnSQLExists = 1202;
    public static final int fnPrior = 1301;

    public static final int fnAgrSum = 1501;
    public static final int fnAgrAvg = 1502;
    public static final int fnAgrCount = 1503;
    public static final int fnAgrCountAll = 1504;
    public static final int fnAgrMin = 1505;
    public static final int fnAgrMax = 1506;

    public static final int fnCase = 4001;
    public static final int fnWhen = 4002;


    /**
     * Aliases with the same values as fnCase and fnWhen, so they map to functionCase and
     * functionWhen.
     */
    public static final int fnWebCase = fnCase;
    public static final int fnWebWhen = fnWhen;
    public static final int fnWebStyle = 4003;


    /**
     * None of these three ids has a case in setFunctionId, so they yield Token.invalid.
     */
    public static final int fnDSIsEmpty = 4501;
    public static final int fnDSRecordIndex = 4502;
    public static final int fnDSRecordCount = 4503;
}
