/*
 * Builds the SQL text and bound parameters for a search Condition in three passes: a Parser turns
 * the Condition's flat plainItems list into a tree of Terms, collapse prunes that tree, and
 * generate appends SQL into a Generate.Section. While parsing, one source comparison may be
 * expanded into many ConditionTerms joined by OperatorTerms and wrapped in BraceTerms: one per
 * parameter value, per date-time interval or per calendar range chosen by the date modificator.
 * Leaves hold Argument objects (literals, columns, parameters, expressions, coalesce pairs) that
 * write themselves either inline or as '?' placeholders with a bound value. The Parser shares its
 * cOperator and lOperator fields between helper calls, and Condition.timeInfo is scratch space for
 * date arithmetic in both parsing and generation.
 */
package inform.agent.db.sql.engine;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.TimeInfo;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.sql.engine.Condition.Item;
import inform.agent.db.sql.engine.Condition.LogicalOperator;
import inform.agent.db.sql.engine.Condition.Operator;
import inform.agent.db.sql.engine.Condition.PlainItem;
import inform.agent.db.sql.engine.Condition.PlainKind;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.Parameter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Has only static members: per-call state lives in a Parser, the Term tree it builds and the
 * Condition passed in.
 */
public class GenerateCondition {

    /**
     * Returns null instead of an empty Section whenever nothing is left to filter on: no
     * condition, no plain items after prepare, no parsed term, or a tree that collapses away
     * entirely.
     */
    public static Generate.Section createSection(Engine engine, Condition condition) {
        if (condition == null || condition.isEmpty()) {
            return null;
        }
        // Must run before plainItems is checked, because the parser uses that list as its token
        // stream.
        condition.prepare();
        if (condition.plainItems.isEmpty()) {
            return null;
        }
        Parser parser = new Parser(engine, condition);
        Term term = parser.parse();
        if (term == null) {
            return null;
        }
        Result result = new Result();
        // collapse reports the surviving root through Result rather than changing the tree in
        // place, so the root is re-read from result.term; a tree whose leaves all lack arguments
        // comes back null.
        term.collapse(result);
        term = result.term;
        if (term == null) {
            return null;
        }
        Generate.Section section = new Generate.Section();
        term.generate(engine,condition,section);
        return section;
    }

    /**
     * Recursive-descent parser over condition.plainItems: token is the current item and tokenIndex
     * its position, with token set to null once the index passes the end, which every loop here
     * uses as its stop test. It also owns the helpers that expand one source comparison into a
     * Term subtree.
     */
    private static class Parser {
        PlainItem token;

        /**
         * Moves one item forward; past the last item token becomes null instead of an index error.
         */
        void nextToken( ) {
            tokenIndex++;
            token = tokenIndex < tokenCount ? plainItems.get(tokenIndex) : null;
        }

        final Condition condition;
        final Engine engine;
        final Search search;
        final ArrayList<PlainItem> plainItems;
        final int tokenCount;

        Parser(Engine engine, Condition condition) {
            this.condition = condition;
            this.engine = engine;
            this.search=condition.search;
            this.plainItems = condition.plainItems;
            tokenCount = this.plainItems.size();
            // An empty list starts with token null, so parseOperator returns null at once.
            token = this.plainItems.isEmpty() ? null : this.plainItems.get(0);
        }

        int tokenIndex = 0;

        /**
         * Entry point; a Search.Exception passes through unchanged, while any other failure during
         * parsing is replaced by a Search.Exception naming the condition source and the line
         * number of the current item.
         */
        Term parse() {
            try {
                return parseOperator();
            } catch (Search.Exception e) {
                throw e;
            } catch (Throwable e) {
                throw new Search.Exception(search,"Ошибка в "+condition.source+" (номер строки : "+token.item.lineNo);
            }
        }

        /**
         * Logical operators have no precedence here: each one takes the whole tree built so far as
         * its left side and the next item as its right, so a AND b OR c becomes (a AND b) OR c.
         * Only BraceTerms from explicit brackets group otherwise.
         */
        Term parseOperator() {
            Term term = null;
            if (token != null) {
                term = parsItem();
            }
            while (token != null && token.kind == PlainKind.Operator) {
                // The logical operator comes from the source item itself, so AND and OR items are
                // both read through this one loop.
                OperatorTerm operator = new OperatorTerm(token.item, token.item.logicalOperator);
                nextToken();
                operator.left = term;
                term = operator;
                // parsItem returns null when the item after an operator is neither a condition nor
                // an opening bracket; OperatorTerm.collapse later drops that empty side.
                operator.right = parsItem();
            }
            return term;
        }

        /**
         * Parses one operand of a logical operator: a single condition, or a bracketed group ended
         * by a CloseBrace item. Any other kind, including a stray CloseBrace, yields null and is
         * not consumed, which ends the enclosing parseOperator loop.
         */
        Term parsItem( ) {
            if (token != null) {
                switch (token.kind) {
                    case Condition:
                        Term term = parseCondition();
                        // parseCondition reads token without advancing, so the step past the
                        // condition item happens here.
                        nextToken();
                        return term;
                    case OpenBrace:
                        nextToken();
                        assert token != null;
                        token = plainItems.get(tokenIndex);
                        term = new BraceTerm(token.item, parseOperator());
                        // The inner parseOperator stops at the first item that is not a logical
                        // operator, which for well-formed input is the matching CloseBrace; the
                        // nextToken below consumes it.
                        assert token != null && token.kind == PlainKind.CloseBrace;
                        nextToken();
                        return term;
                }
            }
            return null;
        }

        /**
         * Rounds a day number with a fractional time to its whole day, moving to the next day when
         * the time part rounds up to a full 86400000 ms. Example: 45000.9999999999 gives date
         * 45000 and time 86399999.99 + 0.5 truncated to 86400000, so the result is 45001; 45000.5
         * gives 45000.
         */
        private int dateOf(double dateTime) {
            int date = (int)dateTime;
            int time = (int)Math.abs((dateTime - date) * 86400000 + 0.5);
            return time >= 86400000 ? date + 1 : date;
        }

        /**
         * Widens DATE_TIME bounds in place into a half-open range [bounds[0], bounds[1]) by the
         * modificator: 4 gives the calendar month, 5 the day and 6 the quarter containing
         * bounds[0], created even when bounds[1] was null; any other modificator only adjusts an
         * existing interval end. Other data types are left untouched. The paired-condition
         * builders later compare these ranges with >= start and < end.
         */
        private void expandDateModificator(ValueArg[] bounds, DataType dataType, int modificator) {
            if (dataType != DataType.DATE_TIME) return;
            assert bounds[0] != null;
            switch (modificator) {
                case 4:
                case 5:
                case 6:
                    if (bounds[1] == null) {
                        // The end starts as a separate copy, so setting its dbl_val below leaves
                        // bounds[0] unchanged.
                        bounds[1] = new ValueArg(bounds[0]);
                    }
                    // condition.timeInfo is shared scratch for DateTime.toTimeInfo here and in
                    // try_generate_precalculated_datetime_arg; it is created on first need and
                    // overwritten by each use.
                    if (condition.timeInfo == null) {
                        condition.timeInfo = new TimeInfo();
                    }
                    break;
                default:
                    // Without a paired modificator a single value has no range to adjust, so it is
                    // left as it is.
                    if (bounds[1] == null) return;
                    break;
            }
            int dayNumber = dateOf(bounds[0].dbl_val);
            switch (modificator) {
                case 4:
                    DateTime.toTimeInfo(dayNumber, condition.timeInfo);
                    // The end is the month start plus the month's length from
                    // DateTime.daysInMonth, so the range runs up to the first day of the next
                    // month.
                    bounds[0].dbl_val = DateTime.create(condition.timeInfo.year, condition.timeInfo.month, 1);
                    bounds[1].dbl_val = bounds[0].dbl_val + DateTime.daysInMonth(condition.timeInfo.month, condition.timeInfo.year);
                    break;
                case 5:
                    // The time of day is dropped: 45000.75 becomes the range [45000, 45001).
                    bounds[0].dbl_val = dayNumber;
                    bounds[1].dbl_val = dayNumber + 1;
                    break;
                case 6:
                    DateTime.toTimeInfo(dayNumber, condition.timeInfo);
                    int y2 = condition.timeInfo.year;
                    int m2;
                    // Maps the month to the first month of its quarter and m2 to the first month
                    // of the next one; months 10 to 12 roll the end into January of the next year.
                    // Example: month 8 of year Y gives (Y, 7, 1) to (Y, 10, 1); month 11 gives (Y,
                    // 10, 1) to (Y+1, 1, 1).
                    if (condition.timeInfo.month < 4) {
                        condition.timeInfo.month = 1;
                        m2 = 4;
                    } else if (condition.timeInfo.month < 7) {
                        condition.timeInfo.month = 4;
                        m2 = 7;
                    } else if (condition.timeInfo.month < 10) {
                        condition.timeInfo.month = 7;
                        m2 = 10;
                    } else {
                        condition.timeInfo.month = 10;
                        m2 = 1;
                        y2 += 1;
                    }
                    bounds[0].dbl_val = DateTime.create(condition.timeInfo.year, condition.timeInfo.month, 1);
                    bounds[1].dbl_val = DateTime.create(y2, m2, 1);
                    break;
                default:
                    // An interval longer than one day gets its end moved one day later, so start
                    // 100 with end 105 becomes 100 to 106; spans of one day or less keep their
                    // end.
                    if (bounds[1].dbl_val - bounds[0].dbl_val > 1)
                        bounds[1].dbl_val += 1;
                    break;
            }
        }

        /**
         * Converts one raw parameter value by the SQL category of the parameter's own type, so the
         * ValueArg carries valueType rather than the condition's dataType; only a null value or an
         * unhandled category yields a NULL ValueArg of dataType.
         */
        ValueArg createParamValueArgument(Object rawValue, DataType valueType, DataType dataType) {
            if (rawValue == null) return new ValueArg(dataType);
            switch (valueType.toSqlDataType()) {
                case BOOLEAN:
                case INTEGER:
                    return new ValueArg(valueType, ValueCaster.toInt(rawValue));
                case DOUBLE:
                case DATE_TIME:
                case TIMESTAMP:
                    return new ValueArg(valueType, ValueCaster.toDouble(rawValue));
                case STRING:
                case UNICODE:
                    return new ValueArg(valueType, ValueCaster.toString(rawValue));
                default:
                    return new ValueArg(dataType);
            }
        }

        /**
         * Fills bounds from one raw value: a DateTimeInterval gives both ends as DATE_TIME values,
         * anything else only bounds[0]. bounds[1] is cleared first so an end left by the previous
         * value in a caller's loop is not reused, and both slots receive new ValueArg objects,
         * which matters because Terms built earlier keep references to the previous ones.
         */
        void createParamValueArgument(Object rawValue, DataType valueType, DataType dataType, ValueArg[] bounds) {
            bounds[1] = null;
            if (rawValue == null) {
                bounds[0] = new ValueArg(dataType);
            } else if (rawValue instanceof DateTimeInterval) {
                DateTimeInterval dti = (DateTimeInterval) rawValue;
                bounds[0] = new ValueArg(DataType.DATE_TIME, dti.getStartDate());
                bounds[1] = new ValueArg(DataType.DATE_TIME, dti.getEndDate());
            } else {
                bounds[0] = createParamValueArgument(rawValue, valueType, dataType);
            }
        }

        /**
         * Equal, NotEqual, In and NotIn can be written as one comparison against the whole value
         * list; every other operator needs one comparison per value.
         */
        boolean needSplit(Operator operator) {
            switch (operator) {
                case Equal: case NotEqual: case In: case NotIn:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Prepares a multi-value comparison by setting cOperator, the operator for each single
         * value, and lOperator, the logical operator joining the per-value terms. Positive matches
         * join with OR (any value may match), negative and strict comparisons with AND (every
         * value must hold). Returns true only for MoreOrEqual or LessOrEqual without a paired
         * modificator; the caller then adds an In term, since x >= (3, 5) becomes x in (3, 5) OR
         * (x > 3 AND x > 5).
         */
        private boolean expandOperators(Operator operator,boolean pairedModificator) {
            cOperator = operator;
            switch (cOperator) {
                case Equal: case Like: case LikeEx:
                    lOperator = LogicalOperator.OR;
                    return false;
                case NotEqual: case More: case Less: case NotLike: case NotLikeEx:
                    lOperator = LogicalOperator.AND;
                    return false;
                case In:
                    cOperator = Operator.Equal;
                    lOperator = LogicalOperator.OR;
                    return false;
                case NotIn:
                    cOperator = Operator.NotEqual;
                    lOperator = LogicalOperator.AND;
                    return false;
                case MoreOrEqual:
                    // With a paired modificator every value is already a range, so >= and <= keep
                    // their meaning per range and the ranges join with OR.
                    if (pairedModificator) {
                        lOperator = LogicalOperator.OR;
                        return false;
                    } else {
                        cOperator = Operator.More;
                        lOperator = LogicalOperator.AND;
                        return true;
                    }
                case LessOrEqual:
                    if (pairedModificator) {
                        lOperator = LogicalOperator.OR;
                        return false;
                    } else {
                        cOperator = Operator.Less;
                        lOperator = LogicalOperator.AND;
                        return true;
                    }
                default:
                    lOperator = LogicalOperator.NONE;
                    return false;
            }
        }

        /**
         * Builds the comparison of a range [left1, left2) on the left with a single point on the
         * right. Equal-like operators need the point inside the range, NotEqual-like ones outside
         * it; for example [10, 11) = 10.5 becomes 10 <= 10.5 AND 10.5 < 11. Operators not listed
         * give null, which collapse later drops.
         */
        private Term createLeftPairedCondition(Operator operator, Argument left1, Argument left2, Argument right, int modificator) {
            // When Generate.isSqlDateModificator accepts the modificator, only the range start is
            // compared, with the original operator and the modificator kept on the term.
            if (Generate.isSqlDateModificator(modificator))
                return new ConditionTerm(token.item, operator, left1, right, modificator);
            switch (operator) {
                case Equal: case In: case Like: case LikeEx:
                    Term t1 = new ConditionTerm(token.item, Operator.LessOrEqual, left1, right, modificator);
                    Term t2 = new ConditionTerm(token.item, Operator.Less, right, left2, modificator);
                    return new BraceTerm(token.item
                            , new OperatorTerm(token.item, LogicalOperator.AND, t1, t2));
                case NotEqual: case NotIn: case NotLike: case NotLikeEx:
                    t1 = new ConditionTerm(token.item, Operator.Less, right, left1, modificator);
                    t2 = new ConditionTerm(token.item, Operator.MoreOrEqual, right, left2, modificator);
                    return new BraceTerm(token.item
                            , new OperatorTerm(token.item, LogicalOperator.OR, t1, t2));
                // "range > point" means the whole range lies after the point: left1 > right.
                // "range >= point" also takes a point inside the range: left2 > right. Example:
                // [10, 11) > 10.5 is 10 > 10.5 (false), [10, 11) >= 10.5 is 11 > 10.5 (true).
                case More:
                    return new ConditionTerm(token.item, Operator.More, left1, right, modificator);
                // [10, 11) < 11 is 11 <= 11 (true), while [10, 11) < 10.5 is 11 <= 10.5 (false):
                // the whole range must lie before the point.
                case Less:
                    return new ConditionTerm(token.item, Operator.LessOrEqual, left2, right, modificator);
                case MoreOrEqual:
                    return new ConditionTerm(token.item, Operator.More, left2, right, modificator);
                // [10, 11) <= 10.5 is 10 <= 10.5 (true): a range starting at or before the point
                // qualifies.
                case LessOrEqual:
                    return new ConditionTerm(token.item, Operator.LessOrEqual, left1, right, modificator);
            }
            return null;
        }

        /**
         * Compares two ranges [left1, left2) and [right1, right2). When
         * Generate.isDateExtractModificator accepts the modificator, only the two starts are
         * compared. Operators not listed give null.
         */
        Term createLeftPairedRightPairedCondition(Operator operator, Argument left1, Argument left2
                , Argument right1, Argument right2, int modificator) {
            if (Generate.isDateExtractModificator(modificator))
                return new ConditionTerm(token.item, operator, left1, right1, modificator);
            Term l1,l2,r1,r2,t1,t2;
            switch (operator) {
                // Equal-like: either range contains the other. Example: [10, 12) = [9, 13) holds
                // through the first branch, 9 <= 10 AND 12 <= 13.
                case Equal: case In: case Like: case LikeEx:
                    l1 = new ConditionTerm(token.item, Operator.LessOrEqual, right1, left1, modificator);
                    l2 = new ConditionTerm(token.item, Operator.LessOrEqual, left2, right2, modificator);
                    t1 = new BraceTerm(token.item
                            , new OperatorTerm(token.item, LogicalOperator.AND, l1, l2));
                    r1 = new ConditionTerm(token.item, Operator.LessOrEqual, left1, right1, modificator);
                    r2 = new ConditionTerm(token.item, Operator.LessOrEqual, right2, left2, modificator);
                    t2 = new BraceTerm(token.item
                            , new OperatorTerm(token.item, LogicalOperator.AND, r1, r2));
                    return new BraceTerm(token.item
                            , new OperatorTerm(token.item, LogicalOperator.OR, t1, t2));
                case NotEqual: case NotIn: case NotLike: case NotLikeEx:
                    // NotEqual-like: the ranges lie apart, e.g. [10, 12) against [15, 20) gives 12
                    // < 15 (true).
                    t1 = new ConditionTerm(token.item, Operator.Less, left2, right1, modificator);
                    t2 = new ConditionTerm(token.item, Operator.More, left1, right2, modificator);
                    return new BraceTerm(token.item
                        , new OperatorTerm(token.item, LogicalOperator.OR, t1, t2));
                // More and Less need the ranges fully apart: [20, 25) > [10, 15) is 20 > 15.
                case More:
                    return new ConditionTerm(token.item, Operator.More, left1, right2, modificator);
                case Less:
                    return new ConditionTerm(token.item, Operator.Less, left2, right1, modificator);
                // MoreOrEqual compares only the starts, LessOrEqual only the ends.
                case MoreOrEqual:
                    return new ConditionTerm(token.item, Operator.MoreOrEqual, left1, right1, modificator);
                case LessOrEqual:
                    return new ConditionTerm(token.item, Operator.LessOrEqual, left2, right2, modificator);
            }
            return null;
        }

        /**
         * Builds a comparison for a BOOLEAN left side. The operator is first reduced to a plain
         * comparison, with In, Like and other positive forms becoming Equal and the Not forms
         * NotEqual. The right side is then checked for a constant (a literal or a single-valued
         * parameter) so that modificator 2 and the default path can rewrite tests against true
         * into tests against false that also cover NULL.
         */
        Term createRightBoolCondition(Operator operator, Argument leftArgument, Argument rightArgument, int modificator) {
            boolean isNull = false,isConst = false;
            int val = 0;
            switch (operator) {
                case Equal: case NotEqual: case More: case Less: case MoreOrEqual: case LessOrEqual:
                    break;
                case NotIn: case NotLike: case NotLikeEx:
                    operator = Operator.NotEqual;
                    break;
                default:
                    operator = Operator.Equal;
                    break;
            }
            // The label lets a non-boolean literal leave the outer switch with isConst still
            // false.
            right_kind:
            switch (rightArgument.kind) {
                case Value:
                    ValueArg valueArg = (ValueArg)rightArgument;
                    if (valueArg.null_val) {
                        isConst = true;
                        isNull = true;
                        break;
                    }
                    switch (valueArg.dataType) {
                        case INTEGER:
                            // An INTEGER literal is retyped in place to BOOLEAN, so the same
                            // ValueArg later renders as a boolean; the fallthrough then treats it
                            // as a constant.
                            valueArg.dataType = DataType.BOOLEAN;
                            // no break
                        case BOOLEAN:
                            break;
                        default:
                            break right_kind;
                    }
                    isConst = true;
                    val = valueArg.int_val;
                    break;
                case Param:
                    ParamArg paramArg = (ParamArg)rightArgument;
                    // A missing, ignored, NULL or empty parameter counts as a constant NULL;
                    // otherwise only INTEGER or BOOLEAN parameters give a constant, taken from
                    // their first value.
                    if (paramArg.parameter == null || paramArg.parameter.getIsIgnored() || paramArg.parameter.getIsNull()
                            || paramArg.parameter.getValueCount() == 0) {
                        isConst = true;
                        isNull = true;
                    } else if (paramArg.parameter.getValueCount() != 0){
                        switch (paramArg.parameter.getDataType()) {
                            case INTEGER: case BOOLEAN:
                                isConst = true;
                                val = paramArg.parameter.getAsIntNumberByIndex(0);
                                break;
                        }
                    }
                    break;
            }
            switch (modificator) {
                // Modificator 1 wraps both sides in coalesce(x, false), so NULL compares as false;
                // it is then cleared so the term carries no modificator.
                case 1:
                    Argument zero = new ValueArg(DataType.BOOLEAN, 0);
                    NotNullArg nvl = new NotNullArg(leftArgument, zero);
                    leftArgument = nvl;
                    nvl = new NotNullArg(rightArgument, zero);
                    rightArgument = nvl;
                    modificator = 0;
                    break;
                // Modificator 2 with a constant: Equal true becomes left <> false, Equal NULL
                // becomes a comparison with NULL that is written as is null, and Equal false stays
                // left = false.
                case 2:
                    switch (operator) {
                        case Equal:
                            if (isConst) {
                                if (!isNull && val != 0) {
                                    return new ConditionTerm(token.item, Operator.NotEqual, leftArgument, new ValueArg(DataType.BOOLEAN, 0), modificator);
                                } else if (isNull) {
                                    return new ConditionTerm(token.item, Operator.Equal, leftArgument, new ValueArg(DataType.BOOLEAN), modificator);
                                } else {
                                    return new ConditionTerm(token.item, Operator.Equal, leftArgument, new ValueArg(DataType.BOOLEAN, 0), modificator);
                                }
                            }
                            break;
                        case NotEqual:
                            // NotEqual true becomes (left = false OR left is null), so rows with
                            // NULL are kept; NotEqual NULL becomes is not null and NotEqual false
                            // becomes left <> false.
                            if (isConst) {
                                if (!isNull && val != 0) {
                                    Term term = new ConditionTerm(token.item, Operator.Equal, leftArgument, new ValueArg(DataType.BOOLEAN, 0), modificator);
                                    Term nullTerm = new ConditionTerm(token.item, Operator.Equal, leftArgument, new ValueArg(DataType.BOOLEAN), modificator);
                                    return new BraceTerm(token.item
                                            , new OperatorTerm(token.item, LogicalOperator.OR, term, nullTerm));
                                } else if (isNull) {
                                    return new ConditionTerm(token.item, Operator.NotEqual, leftArgument, new ValueArg(DataType.BOOLEAN), modificator);
                                } else {
                                    return new ConditionTerm(token.item, Operator.NotEqual, leftArgument, new ValueArg(DataType.BOOLEAN, 0), modificator);
                                }
                            }
                            break;
                    }
                    break;
                default:
                    // Without modificator 2 only NotEqual against a constant true is rewritten,
                    // again into (left = false OR left is null), so NULL rows count as not true.
                    if (operator == Operator.NotEqual && isConst && !isNull && val != 0) {
                        Term term = new ConditionTerm(token.item, Operator.Equal, leftArgument, new ValueArg(DataType.BOOLEAN, 0), modificator);
                        Term nullTerm = new ConditionTerm(token.item, Operator.Equal, leftArgument, new ValueArg(DataType.BOOLEAN), modificator);
                        return new BraceTerm(token.item, new OperatorTerm(token.item, LogicalOperator.OR, term, nullTerm));
                    }
                    break;
            }
            // All remaining cases keep the reduced operator and both arguments as they are.
            return new ConditionTerm(token.item, operator, leftArgument, rightArgument, modificator);
        }

        /**
         * Results of the last expandOperators call: the per-value operator and the logical
         * operator joining per-value terms. Every call overwrites both, including calls made by
         * the parse helpers that callers invoke inside their loops.
         */
        private Operator cOperator;
        private LogicalOperator lOperator;

        /**
         * Compares a point on the left with a range [right1, right2) on the right, the mirror of
         * createLeftPairedCondition; a date-extract modificator reduces it to a comparison with
         * right1. Example with [10, 11): 10.5 = range is 10 <= 10.5 AND 10.5 < 11 (true); 10.5 >
         * range is 10.5 >= 11 (false); 10.5 >= range is 10.5 >= 10 (true).
         */
        Term createRightPairedCondition(Operator operator, Argument left,Argument right1, Argument right2, int modificator) {
            if (Generate.isDateExtractModificator(modificator))
                return new ConditionTerm(token.item, operator, left, right1, modificator);
            switch (operator) {
                case Equal: case In: case Like: case LikeEx:
                    Term t1 = new ConditionTerm(token.item, Operator.LessOrEqual, right1, left, modificator);
                    Term t2 = new ConditionTerm(token.item, Operator.Less, left, right2, modificator);
                    return new BraceTerm(token.item
                            , new OperatorTerm(token.item, LogicalOperator.AND, t1, t2));
                case NotEqual: case NotIn: case NotLike: case NotLikeEx:
                    t1 = new ConditionTerm(token.item, Operator.Less, left, right1, modificator);
                    t2 = new ConditionTerm(token.item, Operator.MoreOrEqual, left, right2, modificator);
                    return new BraceTerm(token.item
                            , new OperatorTerm(token.item, LogicalOperator.OR, t1, t2));
                case More:
                    return new ConditionTerm(token.item, Operator.MoreOrEqual, left, right2, modificator);
                case Less:
                    return new ConditionTerm(token.item, Operator.Less, left, right1, modificator);
                case MoreOrEqual:
                    return new ConditionTerm(token.item, Operator.MoreOrEqual, left, right1, modificator);
                case LessOrEqual:
                    return new ConditionTerm(token.item, Operator.Less, left, right2, modificator);
            }
            return null;
        }

        /**
         * Turns the current condition item into a Term. It resolves both sides into Operands,
         * fills a missing type from the other side, may swap sides, clears modificators for types
         * that do not use them, matches In or Equal to the right side's cardinality, and then
         * builds one of three shapes: a ranged left parameter, a multi-value left parameter, or a
         * plain left argument.
         */
        Term parseCondition() {
            Operator operator = token.item.operator;
            // A bare expression has no sides to compare; its text becomes the left argument and
            // right stays null, which ConditionTerm accepts only for Expression.
            if (operator == Operator.Expression) {
                return new ConditionTerm(token.item, operator,
                        new ExpressionArg(DataType.NONE, token.item.rightExpression, false, token.item.lineNo), null, 0);
            }
            Operand left = new Operand(), right = new Operand();
            left.get(condition, token.item, token.item.left);
            // A non-empty right expression takes the place of the plain right operand.
            if (!right.getExpression(condition, token.item, token.item.rightExpression)) {
                right.get(condition, token.item, token.item.right);
            }
            if (left.dataType == DataType.NONE) {
                left.dataType = right.dataType;
            } else if (right.dataType == DataType.NONE) {
                right.dataType = left.dataType;
            }
            DataType dataType = left.dataType;
            // With no usable type, or NULL on both sides, the condition becomes a constant
            // comparison of 0 with 0, written inline, so Equal yields true and NotEqual false.
            if (dataType == DataType.NONE || (left.isNullOperand() && right.isNullOperand()))
                return new ConditionTerm(token.item, operator,
                        new ValueArg(DataType.INTEGER, 0), new ValueArg(DataType.INTEGER, 0)
                        , 0);

            int modificator = token.item.modificator;
            // A NULL left side moves to the right with the inequality mirrored, so null < x
            // becomes x > null; Like forms keep their order, and a subject right side is not
            // moved.
            if (left.isNullOperand() && !right.isSubject()) {
                switch (operator) {
                    case Like: case LikeEx: case NotLike: case NotLikeEx:
                        break;
                    default:
                        Operand tmp = left;left = right;right = tmp;
                        switch (operator) {
                            case More:
                                operator = Operator.Less;
                                break;
                            case Less:
                                operator = Operator.More;
                                break;
                            case MoreOrEqual:
                                operator = Operator.LessOrEqual;
                                break;
                            case LessOrEqual:
                                operator = Operator.MoreOrEqual;
                                break;
                        }
                        break;
                }
            }
            // Only BOOLEAN, STRING, UNICODE and DATE_TIME comparisons keep a modificator; all
            // other types drop it.
            switch (dataType) {
                case BOOLEAN:case STRING:case UNICODE:
                case DATE_TIME:
                    break;
                default:
                    modificator = 0;
                    break;
            }
            // The operator is aligned with the right side: Equal becomes In for several values or
            // a subject query, and In becomes Equal when there is a single value.
            if (right.isMultiple() || right.isSubject()) {
                switch (operator) {
                    case Equal:
                        operator = Operator.In;
                        break;
                    case NotEqual:
                        operator = Operator.NotIn;
                        break;
                }
            } else {
                switch (operator) {
                    case In:
                        operator = Operator.Equal;
                        break;
                    case NotIn:
                        operator = Operator.NotEqual;
                        break;
                }
            }

            // A side is paired when its parameter holds date-time intervals and at least one
            // value; each value then stands for a range.
            boolean leftPaired = left.parameter != null && left.parameter.isWithDateTimeInterval() && left.parameter.getValueCount() >= 1;
            boolean rightPaired = right.parameter != null && right.parameter.isWithDateTimeInterval() && right.parameter.getValueCount() >= 1;
            boolean pairedModificator = false;
            // Modificators 4, 5 and 6 make even single DATE_TIME values into ranges, handled like
            // intervals.
            if (dataType == DataType.DATE_TIME) {
                switch (modificator) {
                    case 4: case 5: case 6:
                        pairedModificator = true;
                        break;
                }
            }
            // Ranged left side (intervals, or a parameter under a paired modificator), unless the
            // right is a literal NULL: each left value gives its own range, and the subtrees are
            // joined with OR, so any left value may satisfy the condition.
            if ((leftPaired || (pairedModificator && left.parameter != null))
                    && !(right.operand != null && right.operand.kind == Condition.Operand.Kind.Null)) {
                Term term = null;
                ValueArg[] bounds = new ValueArg[]{null,null};
                int count = left.parameter.getValueCount();
                for (int i = 0; i < count; i++ ) {
                    createParamValueArgument(left.parameter.getRawValueByIndex(i), left.parameter.getDataType(), dataType, bounds);
                    expandDateModificator(bounds, dataType,modificator);
                    Term t = parseLeftPairedCondition(operator, bounds, right, modificator, dataType, rightPaired, pairedModificator);
                    if (term == null) term = t;
                    else term = new OperatorTerm(token.item, LogicalOperator.OR, term, t);
                }
                return new BraceTerm(token.item, term);
            } else if (left.parameter != null) {
                // Multi-value left side: per-value terms are joined by lOperator, with an extra In
                // alternative when expandOperators asks for one. The original operator, not
                // cOperator, is passed on, so parseRightCondition does its own expansion for the
                // right side.
                boolean isIn = expandOperators(operator, pairedModificator);
                Term term = null;
                int count = left.parameter.getValueCount();
                for ( int i = 0; i < count; i++) {
                    Argument a = createParamValueArgument(left.parameter.valueByIndex(i), left.parameter.getDataType(), dataType);
                    Term inTerm = null;
                    if (isIn) {
                        inTerm = parseRightCondition(Operator.In, a, right, modificator, dataType, rightPaired, pairedModificator);
                    }
                    Term t = parseRightCondition(operator, a, right, modificator, dataType, rightPaired, pairedModificator);
                    if (inTerm != null) {
                        t = new BraceTerm(token.item, new OperatorTerm(token.item,LogicalOperator.OR,inTerm,t));
                    }
                    if (term == null) term = t;
                    else term = new OperatorTerm(token.item, lOperator, term, t);
                }
                // A NULL among the parameter's values adds one more term comparing NULL with the
                // right side.
                if (left.parameter.isWithNull()) {
                    Term nullTerm = parseRightCondition(operator, new ValueArg(dataType), right, modificator, dataType, rightPaired, pairedModificator);
                    term = new OperatorTerm(token.item, lOperator, term, nullTerm);
                }
                return new BraceTerm(token.item, term);
            } else {
                // Plain left side: a single argument built from the operand.
                return parseRightCondition(operator, left.createArgument(condition.havingContext), right, modificator, dataType, rightPaired, pairedModificator);
            }
        }

        /**
         * Compares one left range [bounds[0], bounds[1]) with the right Operand. A NULL or empty
         * right parameter becomes one comparison with NULL; otherwise each right value gives a
         * term joined by lOperator, as a range when the right side is paired or widened by a
         * paired modificator, else as a point. A right side without a parameter is used as one
         * argument.
         */
        Term parseLeftPairedCondition(Operator operator
                , ValueArg[] bounds
                , Operand right
                , int modificator, DataType dataType, boolean rightPaired, boolean pairedModificator) {
            // Only sets cOperator and lOperator; its result is ignored, so the comparisons below
            // use the original operator.
            expandOperators(operator, pairedModificator);
            if (right.parameter != null) {
                if (right.parameter.getIsNull() || right.parameter.getValueCount() == 0) {
                    return createLeftPairedCondition(operator,bounds[0],bounds[1]
                            , new ValueArg(dataType), modificator);
                } else {
                    Term term = null;
                    if (rightPaired) {
                        int count = right.parameter.getValueCount();
                        ValueArg[] r = new ValueArg[]{null,null};
                        for (int i = 0; i < count; i++ ) {
                            createParamValueArgument(right.parameter.getRawValueByIndex(i), right.parameter.getDataType(), dataType,r);
                            expandDateModificator(r, dataType,modificator);
                            Term t = createLeftPairedRightPairedCondition(operator, bounds[0], bounds[1],r[0],r[1],modificator);
                            if (term == null) term = t;
                            else term = new OperatorTerm(token.item, lOperator, term, t);
                        }
                        return new BraceTerm(token.item, term);
                    } else if (pairedModificator) {
                        ValueArg[] r = new ValueArg[] {null,null};
                        int count = right.parameter.getValueCount();
                        for (int i = 0; i < count; i++) {
                            r[0] = createParamValueArgument(right.parameter.valueByIndex(i), right.parameter.getDataType(), dataType);
                            // Clearing r[1] makes expandDateModificator create a new end object
                            // from the current r[0]; keeping the previous one would change the end
                            // inside the term already built.
                            r[1] = null;
                            expandDateModificator(r, dataType, modificator);
                            Term t = createLeftPairedRightPairedCondition(operator, bounds[0], bounds[1], r[0], r[1], modificator);
                            if (term == null) term = t;
                            else term = new OperatorTerm(token.item, lOperator, term, t);
                        }
                        return new BraceTerm(token.item, term);
                    } else {
                        int count = right.parameter.getValueCount();
                        Argument rightArg;
                        for (int i = 0; i < count; i++) {
                            rightArg = createParamValueArgument(right.parameter.valueByIndex(i), right.parameter.getDataType(), dataType);
                            Term t = createLeftPairedCondition(operator, bounds[0], bounds[1], rightArg, modificator);
                            if (term == null) term = t;
                            else term = new OperatorTerm(token.item, lOperator, term, t);
                        }
                        // A NULL among the right values adds a comparison of the range with NULL,
                        // joined the same way.
                        if (right.parameter.isWithNull()) {
                            term = new OperatorTerm(token.item, lOperator, term, createLeftPairedCondition(operator, bounds[0], bounds[1]
                                            , new ValueArg(dataType), modificator));
                        }
                        return new BraceTerm(token.item, term);
                    }
                }
            } else {
                return createLeftPairedCondition(operator, bounds[0], bounds[1],
                        right.createArgument(condition.havingContext), modificator);
            }
        }

        /**
         * Compares one left Argument with the right Operand. NULL on the right gives one
         * comparison with a NULL value; a ranged right parameter gives one range comparison per
         * value; otherwise BOOLEAN goes through createRightBoolCondition, and other types either
         * compare with the whole value list at once or split into one comparison per value.
         */
        Term parseRightCondition(Operator operator, Argument leftArgument, Operand right
                , int modificator, DataType dataType, boolean rightPaired, boolean pairedModificator) {
            if (right.isNullOperand()) {
                if (dataType == DataType.BOOLEAN) {
                    return createRightBoolCondition(operator, leftArgument, new ValueArg(dataType), modificator);
                } else {
                    return new ConditionTerm(token.item, operator, leftArgument, new ValueArg(dataType), modificator);
                }
            } else if (right.parameter!=null && (rightPaired || pairedModificator)) {
                Term term = null;
                expandOperators(operator,true);
                operator = cOperator;
                ValueArg[] r = new ValueArg[] {null,null};
                if (rightPaired) {
                    int count = right.parameter.getValueCount();
                    for (int i = 0; i < count; i++) {
                        createParamValueArgument(right.parameter.getRawValueByIndex(i), right.dataType, dataType, r);
                        expandDateModificator(r, dataType, modificator);
                        Term t = createRightPairedCondition(operator, leftArgument, r[0], r[1], modificator);
                        if (term == null) term = t;
                        else term = new OperatorTerm(token.item, lOperator, term, t);
                    }
                } else {
                    int count = right.parameter.getValueCount();
                    for ( int i = 0; i < count; i++) {
                        // Under a paired modificator each value is read as a date and widened into
                        // its calendar range; r[1] is cleared so every range gets its own end
                        // object.
                        r[0] = createParamValueArgument(right.parameter.getAsDateValueByIndex(i), right.parameter.getDataType(), dataType);
                        r[1] = null;
                        expandDateModificator(r, dataType, modificator);
                        Term t = createRightPairedCondition(operator, leftArgument, r[0], r[1], modificator);
                        if (term == null) term = t;
                        else term = new OperatorTerm(token.item, lOperator, term, t);
                    }
                }
                return new BraceTerm(token.item,term);
            } else {
                if (dataType == DataType.BOOLEAN) {
                    // Several boolean values: each gets its own rewritten comparison, joined by
                    // lOperator, plus one against NULL when the parameter holds NULL.
                    if (right.isMultiple()) {
                        Term term = null;
                        expandOperators(operator, pairedModificator);
                        int count = right.parameter.getValueCount();
                        for (int i = 0; i < count; i++) {
                            ValueArg rightArg = createParamValueArgument(right.parameter.valueByIndex(i), right.parameter.getDataType(), dataType);
                            Term t = createRightBoolCondition(operator, leftArgument, rightArg, modificator);
                            if (term == null) term = t;
                            else term = new OperatorTerm(token.item, lOperator, term, t);
                        }
                        if (right.parameter.isWithNull()) {
                            term = new OperatorTerm(token.item, lOperator, term
                                    , createRightBoolCondition(operator, leftArgument
                                            , new ValueArg(DataType.BOOLEAN), modificator));
                        }
                        return new BraceTerm(token.item, term);
                    } else {
                        return createRightBoolCondition(operator, leftArgument,
                                right.createArgument(condition.havingContext), modificator);
                    }
                } else {
                    if (right.isMultiple()) {
                        Term term = null;
                        boolean isIn = expandOperators(operator, pairedModificator);
                        // Equal, NotEqual, In or NotIn without a modificator and with a non-NULL
                        // left stay one comparison against the whole list, written by ParamArg in
                        // parentheses; a NULL in the list adds a separate test with cOperator,
                        // which generation turns into is null or is not null.
                        if (!needSplit(operator) && modificator == 0 && !leftArgument.isNull()) {
                            term = new ConditionTerm(token.item, operator, leftArgument, right.createArgument(condition.havingContext), modificator);
                            if (right.parameter.isWithNull()) {
                                final Term nullTerm = new ConditionTerm(token.item, cOperator, leftArgument, new ValueArg(dataType), modificator);
                                return new BraceTerm(token.item,
                                        new OperatorTerm(token.item, lOperator, term, nullTerm));
                            } else {
                                return term;
                            }
                        } else {
                            // Split path: each value gets its own comparison with cOperator.
                            // Example: x >= a parameter holding 3 and 5 becomes (x in (3, 5)) OR
                            // (x > 3 AND x > 5).
                            Term inTerm = null;
                            operator = cOperator;
                            if (isIn) {
                                inTerm = new ConditionTerm(token.item, Operator.In, leftArgument,
                                        right.createArgument(condition.havingContext), modificator);
                                // For the In alternative a NULL in the list is matched here with
                                // an is null test, which is why the per-value NULL term below is
                                // skipped when isIn is set.
                                if (right.parameter.isWithNull()) {
                                    inTerm = new OperatorTerm(token.item, LogicalOperator.OR, inTerm,
                                            new ConditionTerm(token.item, Operator.Equal, leftArgument, new ValueArg(dataType), modificator)
                                    );
                                }
                            }
                            int count = right.parameter.getValueCount();
                            for (int i = 0; i < count; i++) {
                                ValueArg rightArg = createParamValueArgument(right.parameter.valueByIndex(i), right.parameter.getDataType(), dataType);
                                Term t = new ConditionTerm(token.item, operator, leftArgument, rightArg, modificator);
                                if (term == null) term = t;
                                else term = new OperatorTerm(token.item, lOperator, term, t);
                            }
                            if (!isIn && right.parameter.isWithNull()) {
                                Term nullTerm = new ConditionTerm(token.item, operator, leftArgument, new ValueArg(dataType), modificator);
                                term = new OperatorTerm(token.item, lOperator, term, nullTerm);
                            }
                            if (isIn) {
                                term = new OperatorTerm(token.item, LogicalOperator.OR,
                                        new BraceTerm(token.item, inTerm),
                                        new BraceTerm(token.item, term)
                                );
                            }
                            return new BraceTerm(token.item, term);
                        }
                    } else {
                        return new ConditionTerm(token.item, operator, leftArgument,
                                right.createArgument(condition.havingContext), modificator);
                    }
                }
            }
        }
    }

    /**
     * Tag naming the Term subclass: ConditionTerm, BraceTerm and OperatorTerm pass Condition,
     * Brace and Operator, and BraceTerm.collapse checks it when unwrapping nested brackets.
     */
    enum Token {
        Empty,
        Condition,
        Brace,
        Operator
    }

    /**
     * Kinds that ConditionTerm checks: two Value sides are written inline, two Field sides allow
     * the truncating date modificators, and Param sides inside a date-extract function get a type
     * suffix.
     */
    enum ArgumentKind {
        Value,
        Field,
        Param,
        Expression
    }

    /**
     * Out-parameter of collapse: term is the node replacing the collapsed one (null when it
     * vanishes), count the number of condition and operator nodes kept under it, and alwaysTrue
     * whether it may be dropped from an enclosing operator.
     */
    static class Result {
        Term term = null;
        int count = 0;
        boolean alwaysTrue = false;
    }

    /**
     * Node of the parsed condition tree; item is the source item it came from, used for line
     * numbers in error messages.
     */
    static abstract class Term {
        final Token token;
        final Item item;
        Term(Token token, Item item) {
            this.token = token;
            this.item = item;
        }
        abstract void collapse(Result result);
        abstract void generate(Engine engine, Condition condition, Generate.Section section);
    }

    /**
     * Leaf comparison: operator applied to left and right Arguments, with modificator choosing
     * case folding, date extraction or date truncation when SQL is generated.
     */
    static class ConditionTerm extends Term {

        Operator operator;
        Argument left;
        Argument right;
        final int modificator;
        /**
         * Escape character for a LIKE pattern, taken from the last argument generated; zero means
         * no escape clause.
         */
        char escapeChar;

        ConditionTerm(Item item, Operator operator, Argument left, Argument right, int modificator) {
            super(Token.Condition, item);
            this.operator = operator;
            this.left = left;
            this.right = right;
            this.modificator = modificator;
        }

        /**
         * A leaf counts as one node when its arguments exist, an Expression leaf needing only
         * left; with an argument missing it collapses to nothing.
         */
        @Override
        void collapse(Result result) {
            result.alwaysTrue = false;
            if (operator == Operator.Expression) {
                result.count = left != null ? 1 : 0;
            } else {
                result.count = left != null && right != null ? 1 : 0;
            }
            result.term = result.count != 0 ? this : null;
        }

        /**
         * Writes one comparison. NULL sides are resolved first: two NULLs give a constant, a NULL
         * left may move to the right, and a NULL right gives a constant or an is null test.
         * Otherwise left, operator and right are written, followed by an escape clause for LIKE
         * forms.
         */
        @Override
        void generate(Engine engine, Condition condition, Generate.Section section) {
            try {
                escapeChar = 0;
                if (operator == Operator.Expression) {
                    assert left != null;
                    left.generate(engine, condition, section, operator, false, item.lineNo);
                    return;
                }
                assert left != null && right != null;
                boolean leftNull = left.isNull();
                boolean rightNull = right.isNull();
                if (leftNull && rightNull) {
                    // Both sides NULL give the constant comparison (0 op 0), so Equal yields true
                    // and NotEqual false.
                    section.sql.append("(0").append(operator.sql).append("0)");
                    return;
                } else if (leftNull && right.swapable() && swapCondition(operator)) {
                    Argument swapped = left;
                    left = right;
                    right = swapped;
                    boolean swappedNull = leftNull;
                    leftNull = rightNull;
                    rightNull = swappedNull;
                }
                if (rightNull) {
                    // A side known to be non-NULL compared with NULL gives the constant (1 op 0),
                    // so Equal yields false and NotEqual true.
                    if (left.isNotNull()) {
                        section.sql.append("(1").append(operator.sql).append("0)");
                        return;
                    }
                    // Equal-like and NotEqual-like operators become is null and is not null;
                    // inequalities against NULL fall through and are written as ordinary
                    // comparisons.
                    switch (operator) {
                        case Equal:
                        case In:
                        case Like:
                        case LikeEx:
                            generateArg(engine, condition, section, Operator.Equal, left, 0, false);
                            section.sql.append(" is null");
                            return;
                        case NotEqual:
                        case NotIn:
                        case NotLike:
                        case NotLikeEx:
                            generateArg(engine, condition, section, Operator.NotEqual, left, 0, false);
                            section.sql.append(" is not null");
                            return;
                    }
                }
                int conditionModificator = 0;
                // Truncation to month, day or quarter is applied only when both sides are columns,
                // so both are truncated alike.
                if (left.kind == ArgumentKind.Field && right.kind == ArgumentKind.Field) {
                    switch (modificator) {
                        case 4:
                        case 5:
                        case 6:
                            conditionModificator = modificator;
                            break;
                    }
                }
                // When both sides are literals, inlineValue lets integer and boolean values be
                // written into the SQL text instead of bound.
                boolean leftInline = left.kind == ArgumentKind.Value;
                boolean rightInline = right.kind == ArgumentKind.Value;
                boolean inlineValue = leftInline && rightInline;
                generateArg(engine, condition, section, operator, left, conditionModificator, inlineValue);
                section.sql.append(operator.sql);
                generateArg(engine, condition, section, operator, right, conditionModificator, inlineValue);
                switch (operator) {
                    case Like:
                    case LikeEx:
                    case NotLike:
                    case NotLikeEx:
                        // escapeChar holds what the right argument chose, because generateArg
                        // resets it and the right side is written last.
                        if (escapeChar != 0) {
                            section.sql.append(" escape ").append('\'').append(escapeChar).append('\'');
                        }
                        break;
                }
            } catch (Search.Exception e) {
                throw e;
            }
            catch (Throwable ex) {
                throw new Search.Exception(condition.search,"Ошибка в "+condition.source+" (номер строки "+item.lineNo+")",ex);
            }
        }

        /**
         * Writes one argument, wrapped as the modificator requires: upper() for STRING with
         * modificator 1, a date function or a precomputed day, month or year for date-extract
         * modificators, or month, day or quarter truncation when both sides are columns.
         * escapeChar is copied from the argument after it is written.
         */
        void generateArg(
                Engine engine
                , Condition condition
                , Generate.Section section
                , Condition.Operator conditionOperator
                , Argument arg
                , int conditionModificator, boolean inlineValue) throws IOException {
            escapeChar = 0;
            String suffix = null;
            boolean needTypify = false;
            // A subject field takes the modificator itself and is written without any wrapper.
            if (!arg.setModificator(this.modificator)) switch (arg.dataType) {
                case STRING:
                    switch (this.modificator) {
                        case 1:
                            section.sql.append("upper(");
                            suffix = ")";
                            break;
                    }
                    break;
                case DATE_TIME:
                    // Generate.DATE_MOD_FUNCTION maps the modificator to a caps function id; -1
                    // means no extract function applies.
                    int functionType = Generate.isDateExtractModificator(modificator) ? Generate.DATE_MOD_FUNCTION[modificator] : -1;
                    if (functionType >= 0) {
                        if (arg instanceof ValueArg) {
                            ValueArg carg = (ValueArg) arg;
                            // A literal date can have its day, month or year computed here, so no
                            // SQL function is needed.
                            if (try_generate_precalculated_datetime_arg(condition, section, carg, this.modificator))
                                return;
                        }
                        section.sql.append(engine.caps.function(functionType));
                        suffix = engine.caps.functionSuffix(functionType);
                        // Only parameters get a type suffix appended after the value.
                        needTypify = arg.kind == ArgumentKind.Param;
                        break;
                    }
                    switch (conditionModificator) {
                        case 4:
                            // truncDate writes its own wrapper and calls back to emit the argument
                            // in place; the callback cannot throw IOException, so it is wrapped.
                            engine.caps.truncDate(section.sql, () -> {
                                try {
                                    arg.generate(engine, condition, section, conditionOperator, inlineValue, item.lineNo);
                                } catch (IOException e) {
                                    throw InformException.wrap(e);
                                }
                            }, DatabaseCaps.TruncDateType.month);
                            escapeChar = arg.escapeChar;
                            return;
                        case 5:
                            functionType = Generate.DATE_MOD_FUNCTION[5];
                            section.sql.append(engine.caps.function(functionType));
                            suffix = engine.caps.functionSuffix(functionType);
                            break;
                        case 6:
                            engine.caps.truncDate(section.sql, () -> {
                                try {
                                    arg.generate(engine, condition, section, conditionOperator, inlineValue, item.lineNo);
                                } catch (IOException e) {
                                    throw InformException.wrap(e);
                                }
                            }, DatabaseCaps.TruncDateType.quarter);
                            escapeChar = arg.escapeChar;
                            return;
                    }
                    break;
            }
            arg.generate(engine, condition, section, conditionOperator, inlineValue, item.lineNo);
            escapeChar = arg.escapeChar;
            if (needTypify) {
                engine.caps.typifySuffix(arg.dataType, section.sql);
            }
            if (suffix != null) {
                section.sql.append(suffix);
            }
        }

        /**
         * Computes the day (mod 1), month (mod 2) or year (mod 3) of a literal date in Java and
         * writes it as an integer, inline or as a bound parameter. Any other mod returns false and
         * the caller falls back to a SQL function.
         */
        private boolean try_generate_precalculated_datetime_arg(
                Condition condition
                , Generate.Section section
                , ValueArg arg
                , int mod) {
            switch (mod) {
                case 1:
                case 2:
                case 3:
                    int v;
                    if (condition.timeInfo == null) {
                        condition.timeInfo = new TimeInfo();
                    }
                    // A NULL literal clears the shared TimeInfo instead of converting a date, so
                    // the value written is what clear leaves in the chosen field.
                    if (arg.null_val) {
                        condition.timeInfo.clear();
                    } else {
                        DateTime.toTimeInfo(arg.dbl_val, condition.timeInfo);
                    }
                    switch (mod) {
                        case 1:v = condition.timeInfo.day;break;
                        case 2:v = condition.timeInfo.month;break;
                        case 3:v = condition.timeInfo.year;break;
                        default: return false;
                    }
                    // The search's inlineParams setting decides between a literal integer and a
                    // '?' with an integer parameter.
                    if (condition.search.inlineParams()) {
                        section.sql.append(v);
                    } else {
                        section.sql.append('?');
                        section.addIntegerParam(v);
                    }
                    return true;
                default:return false;
            }
        }

        /**
         * Mirrors this.operator for swapped sides and reports whether a swap is allowed: Like
         * forms are refused, while Equal and NotEqual are symmetric and stay as they are.
         */
        private boolean swapCondition(Operator operator ) {
            switch (operator) {
                case Like: case LikeEx: case NotLike: case NotLikeEx:
                    return false;
                default:
                    switch (operator) {
                        case More:
                            this.operator = Operator.Less;
                            break;
                        case Less:
                            this.operator = Operator.More;
                            break;
                        case MoreOrEqual:
                            this.operator = Operator.LessOrEqual;
                            break;
                        case LessOrEqual:
                            this.operator = Operator.MoreOrEqual;
                            break;
                    }
                    return true;
            }
        }
    }

    /**
     * Parenthesised group; body may be any Term.
     */
    static class BraceTerm extends Term {

        Term body;

        BraceTerm(Item item,Term body) {
            super(Token.Brace, item);
            this.body = body;
        }

        @Override
        void collapse(Result result) {
            // Nested brackets are unwrapped first, so ((a)) is handled like (a).
            while (body != null && body.token == Token.Brace && body instanceof BraceTerm) {
                body = ((BraceTerm)body).body;
            }
            if (body == null) {
                result.alwaysTrue = false;
                result.count = 0;
                result.term = null;
            } else {
                body.collapse(result);
                // Parentheses are kept only around more than one node, such as an operator with
                // both sides; a single condition comes back bare. body itself is not replaced by
                // result.term; OperatorTerm keeps only its surviving sides, so generation still
                // writes only what is left.
                if (result.count > 1) {
                    result.term = this;
                }
            }
        }

        @Override
        void generate(Engine engine, Condition condition, Generate.Section section) {
            assert body != null;
            section.sql.append('(');
            body.generate(engine, condition, section);
            section.sql.append(')');
        }
    }

    /**
     * Logical join of two Terms; either side may be null, in which case generate writes only the
     * other.
     */
    static class OperatorTerm extends Term {
        final LogicalOperator operator;
        Term left;
        Term right;

        OperatorTerm(Item item,LogicalOperator operator) {
            super(Token.Operator, item);
            this.operator = operator;
            left = null;
            right = null;
        }

        OperatorTerm(Item item,LogicalOperator operator, Term left, Term right) {
            super(Token.Operator, item);
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        /**
         * Collapses both sides and replaces them with what survives. A missing side passes the
         * other one up unchanged, so (a AND empty) collapses to a with count 1; two kept sides
         * keep this node with count left + right + 1, e.g. 3 for two conditions. A side flagged
         * alwaysTrue is dropped, and if both are, the node vanishes.
         */
        @Override
        void collapse(Result result) {
            int leftCount = 0, rightCount = 0;
            boolean leftTrue = false, rightTrue = false;
            if (left != null) {
                left.collapse(result);
                left = result.term;
                leftCount = result.count;
                leftTrue = result.alwaysTrue;
            }
            if (right != null) {
                right.collapse(result);
                right = result.term;
                rightCount = result.count;
                rightTrue = result.alwaysTrue;
            }
            if (left == null) {
                result.count = rightCount;
                result.alwaysTrue = rightTrue;
                result.term = right;
            } else if (right == null) {
                result.count = leftCount;
                result.alwaysTrue = leftTrue;
                result.term = left;
            } else if (leftTrue && rightTrue) {
                result.count = 0;
                result.alwaysTrue = false;
                result.term = null;
            } else if (leftTrue) {
                result.count = rightCount;
                result.alwaysTrue = rightTrue;
                result.term = right;
            } else if (rightTrue) {
                result.count = leftCount;
                result.alwaysTrue = leftTrue;
                result.term = left;
            } else {
                result.count = leftCount + rightCount + 1;
                result.alwaysTrue = false;
                result.term = this;
            }
        }

        /**
         * No parentheses are added here; grouping of logical operators in the SQL comes only from
         * BraceTerm.
         */
        @Override
        void generate(Engine engine, Condition condition, Generate.Section section) {
            if (left != null) {
                left.generate(engine, condition, section);
                if (right != null) {
                    section.sql.append(operator.sql);
                    right.generate(engine, condition, section);
                }
            } else if (right != null) {
                right.generate(engine, condition, section);
            }
        }
    }

    /**
     * One side of a comparison that writes itself into a Section. The defaults say the value is
     * not known to be NULL or non-NULL, may move to the other side, and takes no modificator.
     */
    static abstract class Argument {
        final ArgumentKind kind;
        DataType dataType;

        Argument(ArgumentKind kind, DataType dataType) {
            this.kind = kind;
            this.dataType = dataType;
        }

        /**
         * Set by generate when a LIKE pattern needed an escape character; zero otherwise.
         */
        protected char escapeChar = 0;

        boolean isNull() { return false; }
        boolean isNotNull() { return false; }
        boolean swapable() { return true; }

        /**
         * Returns true when the argument applies the modificator itself, so
         * ConditionTerm.generateArg adds no wrapper.
         */
        boolean setModificator(int modificator) { return false; }
        abstract void generate(Engine engine, Condition condition, Generate.Section section, Operator operator, boolean inlineValue, int lineNo) throws IOException;
    }

    /**
     * Literal value: null_val marks SQL NULL, otherwise int_val, dbl_val or str_val holds the
     * value according to dataType.
     */
    static class ValueArg extends Argument {
        final boolean null_val;
        int int_val;
        double dbl_val;
        String str_val;

        ValueArg(DataType dataType) {
            super(ArgumentKind.Value, dataType);
            this.null_val = true;
        }

        ValueArg(DataType dataType,int val) {
            super(ArgumentKind.Value, dataType);
            this.null_val = false;
            this.int_val = val;
        }

        ValueArg(DataType dataType,double val) {
            super(ArgumentKind.Value, dataType);
            this.null_val = false;
            this.dbl_val = val;
        }

        ValueArg(DataType dataType,String val) {
            super(ArgumentKind.Value, dataType);
            this.null_val = false;
            this.str_val = val;
        }

        /**
         * Copies every field; used to start an interval end from its start.
         */
        ValueArg(ValueArg arg) {
            super(arg.kind,arg.dataType);
            this.null_val = arg.null_val;
            this.int_val = arg.int_val;
            this.dbl_val = arg.dbl_val;
            this.str_val = arg.str_val;
        }

        @Override
        boolean isNull() { return null_val; }
        @Override
        boolean isNotNull() { return !null_val; }

        @Override
        void generate(Engine engine, Condition condition, Generate.Section section, Operator operator, boolean inlineValue, int lineNo) {
            escapeChar = 0;
            // A typed NULL is bound as a parameter; with inline parameters or type NONE the word
            // null is written instead.
            if (null_val) {
                if (!condition.search.inlineParams() && dataType != DataType.NONE) {
                    section.sql.append('?');
                    section.addNullParam(dataType);
                } else {
                    section.sql.append("null");
                }
            } else {
                switch (dataType) {
                    case INTEGER:
                        // Integers and booleans are inlined when the search inlines parameters or
                        // when both sides are literals; strings and dates follow only the search
                        // setting.
                        if (!condition.search.inlineParams() && !inlineValue) {
                            section.sql.append('?');
                            section.addIntegerParam(int_val);
                        } else {
                            section.sql.append(int_val);
                        }
                        break;
                    case BOOLEAN:
                        if (!condition.search.inlineParams() && !inlineValue) {
                            section.sql.append('?');
                            section.addBooleanParam(int_val != 0);
                        } else {
                            section.sql.append(engine.caps.c_bool2sql(int_val != 0));
                        }
                        break;
                    case STRING:
                        switch (operator) {
                            case LikeEx:
                            case NotLikeEx:
                                // For LikeEx forms an escape character is chosen for this text,
                                // the value is escaped with it and wrapped in %...% to match
                                // anywhere; str_val is rewritten in place.
                                escapeChar = engine.caps.getEscapeLikeChar(str_val);
                                str_val = "%" + engine.caps.toLikeString(str_val, escapeChar) + "%";
                                break;
                        }
                        if (condition.search.inlineParams()) {
                            section.sql.append(engine.caps.c_string2sql(str_val));
                        } else {
                            section.sql.append('?');
                            section.addStringParam(str_val);
                        }
                        break;
                    case UNICODE:
                        // UNICODE text is always bound, even when the search inlines parameters.
                        section.sql.append('?');
                        section.addUnicodeParam(str_val);
                        break;
                    case DATE_TIME:
                        if (condition.search.inlineParams()) {
                            section.sql.append(engine.caps.c_dateTime2sql(dbl_val));
                        } else {
                            section.sql.append('?');
                            section.addDateTimeParam(dbl_val);
                        }
                        break;
                    // These types are all carried in dbl_val and written as floating-point values.
                    case PRIMARY_KEY:
                    case FLOAT:
                    case INTERVAL:
                    case DIRECTORY:
                    case METATREE_NODE:
                        if (condition.search.inlineParams()) {
                            section.sql.append(engine.caps.c_float2sql(dbl_val));
                        } else {
                            section.sql.append('?');
                            section.addDoubleParam(dbl_val);
                        }
                        break;
                    case BIG_NUMBER:
                        if (condition.search.inlineParams()) {
                            section.sql.append(engine.caps.c_string2sql(str_val));
                        } else {
                            section.sql.append('?');
                            section.addStringParam(str_val);
                        }
                        break;
                    default:
                        section.sql.append("/*unknown argument*/");
                        break;
                }
            }
        }
    }

    /**
     * coalesce(arg1, arg2): the first non-NULL of two arguments. It is NULL only when both are,
     * and known non-NULL when either is.
     */
    static class NotNullArg extends Argument {
        final Argument arg1,arg2;

        NotNullArg(Argument arg1, Argument arg2) {
            // Kind Value makes ConditionTerm treat it as a literal, so when both sides are
            // coalesce pairs their inner values may be inlined.
            super(ArgumentKind.Value, arg1.dataType != DataType.NONE ? arg1.dataType : arg2.dataType);
            this.arg1 = arg1;
            this.arg2 = arg2;
        }

        @Override
        boolean isNull() { return arg1.isNull() && arg2.isNull(); }
        @Override
        boolean isNotNull() { return !arg1.isNull() || !arg2.isNull(); }

        @Override
        void generate(Engine engine, Condition condition, Generate.Section section, Operator operator, boolean inlineValue, int lineNo) throws IOException {
            escapeChar = 0;
            section.sql.append(' ').append("coalesce(");
            arg1.generate(engine, condition, section, operator, inlineValue, lineNo);
            section.sql.append(',');
            arg2.generate(engine, condition, section, operator, inlineValue, lineNo);
            section.sql.append(')');
        }
    }

    /**
     * Column reference. With a subject entry it becomes a sub-query, with a root field an
     * expression, otherwise the entry's alias for the field.
     */
    static class FieldArg extends Argument {
        final Search search;
        final SearchEntry entry;
        final FieldDescriptor field;
        final SearchField rootField;
        final boolean prior;
        final Function function;

        FieldArg(Search search,SearchEntry entry, FieldDescriptor field, SearchField rootField, boolean prior, Function function) {
            super(ArgumentKind.Field, field.getType());
            this.search = search;
            this.entry = entry;
            this.field = field;
            this.rootField = rootField;
            this.prior = prior;
            this.function = function;
        }

        /**
         * Modificator handed to the subject search when its sub-query is generated; set by
         * setModificator.
         */
        int modificator = 0;

        /**
         * A sub-query side stays where it is.
         */
        @Override
        boolean swapable() {
            return entry == null || !entry.isSubject();
        }

        @Override
        boolean setModificator(int modificator) {
            if (entry != null && entry.isSubject()) {
                this.modificator = modificator;
                return true;
            }
            return super.setModificator(modificator);
        }

        @Override
        void generate(Engine engine, Condition condition, Generate.Section section, Operator operator, boolean inlineValue, int lineNo) throws IOException {
            escapeChar = 0;
            String suffix = null;
            if (prior) {
                section.sql.append("prior ");
            }
            switch (function) {
                // BlobSize wraps BLOB columns in length(); for other types the function has no
                // effect here.
                case BlobSize:
                    if (dataType == DataType.BLOB) {
                        section.sql.append(" length(");
                        suffix = ")";
                    }
                    break;
            }
            // The subject search is told which field and modificator to return, its SQL is
            // generated, and its bound parameters are added to this section's list.
            if (entry != null && entry.isSubject()) {
                assert entry.inplaceSearch != null;
                try {
                    entry.inplaceSearch.setSubjectField(field.getId(),modificator);
                    Generate.Section subject = engine.generateEntrySql(entry.inplaceSearch, entry);
                    section.addParameters(subject.sqlParameters);
                    // For a union search the field is selected from the whole result, aliased T.
                    if (entry.inplaceSearch.isUnions()) {
                        section.sql.append('(')
                                .append("select ").append("T.").append(field.getRawName())
                                .append(" from ").append('(').append(subject.sql).append(") T)");
                    } else {
                        section.sql.append('(')
                                .append(subject.sql)
                                .append(')');
                    }
                } catch (Search.Exception e) {
                    throw e;
                } catch (Throwable e) {
                    throw new Search.Exception(condition.search,"Ошибка в "+condition.source+" (номер строки "+lineNo+")",e);
                }

            } else if (rootField != null) {
                GenerateFieldExpression.generate(search, engine, condition.havingContext, section, rootField);
            } else if (entry != null) {
                entry.generateFieldAlias(field, section.sql);
            }
            if (suffix != null) {
                section.sql.append(suffix);
            }
        }
    }

    /**
     * Parameter reference; its values are written in parentheses when the operator is In or NotIn
     * or when there are several values.
     */
    static class ParamArg extends  Argument {
        final Parameter parameter;

        ParamArg(DataType dataType, Parameter parameter) {
            super(ArgumentKind.Param, dataType);
            this.parameter = parameter;
        }

        @Override
        boolean isNull() { return parameter == null || parameter.getIsIgnored() || parameter.getIsNull(); }
        @Override
        boolean isNotNull() { return !isNull(); }
        @Override
        boolean swapable() { return parameter != null && !parameter.getIsIgnored(); }

        @Override
        void generate(Engine engine, Condition condition, Generate.Section section, Operator operator, boolean inlineValue, int lineNo) {
            escapeChar = 0;
            char sep = ' ';
            boolean need_braces = operator == Operator.In || operator == Operator.NotIn || parameter.getValueCount() > 1;
            if (need_braces) section.sql.append('(');
            // Two mirror branches: bound placeholders when the search does not inline parameters
            // and the sides are not both literals, inline literals otherwise. Both handle LikeEx
            // on strings the same way.
            if (!condition.search.inlineParams() && !inlineValue) {
                switch (operator) {
                    case LikeEx:
                    case NotLikeEx:
                        if (dataType == DataType.STRING) {
                            // One escape character is chosen for all values, from the single value
                            // or from all non-null values joined, so it fits every pattern.
                            if (parameter.getValueCount() == 1) {
                                escapeChar = engine.caps.getEscapeLikeChar(parameter.getAsString());
                            } else {
                                StringBuilder value = new StringBuilder();
                                int count=parameter.getValueCount();
                                for (int i = 0; i < count; i++ ) {
                                    Object v = parameter.valueByIndex(i);
                                    if (v != null)
                                        value.append(v.toString());
                                }
                                escapeChar = engine.caps.getEscapeLikeChar(value.toString());
                            }
                            int count=parameter.getValueCount();
                            for (int i = 0; i < count; i++ ) {
                                Object v = parameter.valueByIndex(i);
                                // Each non-null value becomes its own %...% pattern; null values
                                // are skipped.
                                if (v != null) {
                                    section.sql.append(sep).append('?');sep=',';
                                    section.addStringParam("%" + engine.caps.toLikeString(v.toString(),escapeChar) + "%");
                                }
                            }
                            break;
                        }
                    // A LikeEx on a non-STRING parameter falls through to the plain value list.
                    default:
                        Generate.parameterValues(condition.search,engine.caps,section, parameter.getDataType(),parameter);
                        break;
                }
            } else {
                switch (operator) {
                    case LikeEx:
                    case NotLikeEx:
                        if (dataType == DataType.STRING) {
                            if (parameter.getValueCount() == 1) {
                                escapeChar = engine.caps.getEscapeLikeChar(parameter.getAsString());
                            } else {
                                StringBuilder value = new StringBuilder();
                                int count=parameter.getValueCount();
                                for (int i = 0; i < count; i++ ) {
                                    Object v = parameter.valueByIndex(i);
                                    if (v != null)
                                        value.append(v.toString());
                                }
                                escapeChar = engine.caps.getEscapeLikeChar(value.toString());
                            }
                            int count=parameter.getValueCount();
                            for (int i = 0; i < count; i++ ) {
                                Object v = parameter.valueByIndex(i);
                                if (v != null) {
                                    section.sql.append(sep).append(engine.caps.c_string2sql("%" + engine.caps.toLikeString(v.toString(), escapeChar) + "%"));
                                    sep = ',';
                                }
                            }
                            break;
                        }
                    default:
                        Generate.parameterValues(condition.search,engine.caps,section, parameter.getDataType(),parameter);
                        break;
                }
            }
            if (need_braces) section.sql.append(')');
        }
    }

    /**
     * Free expression side, written in parentheses through GenerateFieldExpression.
     */
    static class ExpressionArg extends Argument {
        final FieldExpression expression;
        final boolean havingContext;
        final int lineNo;

        ExpressionArg(DataType dataType, FieldExpression expression, boolean havingContext, int lineNo) {
            super(ArgumentKind.Expression, dataType);
            this.expression = expression;
            this.havingContext = havingContext;
            this.lineNo = lineNo;
        }

        @Override
        void generate(Engine engine, Condition condition, Generate.Section section, Operator operator, boolean inlineValue, int lineNo) {
            escapeChar = 0;
            // GenerateFieldExpression works on a SearchField, so a temporary one is built carrying
            // the expression, its type and the source line.
            SearchField rootField = new SearchField(Integer.MAX_VALUE);
            rootField.dataType = this.dataType;
            rootField.expression = this.expression;
            rootField.source = condition.source;
            rootField.line = "номер строки ";
            rootField.lineNo = this.lineNo;
            section.sql.append('(');
            GenerateFieldExpression.generate(condition.search, engine, havingContext, section, rootField);
            section.sql.append(')');
        }
    }

    /**
     * A comparison side resolved from a Condition.Operand; createArgument uses the first of field,
     * parameter and expression that is set, and the literal in operand when none is.
     */
    static class Operand {
        Condition.Operand operand;
        DataType dataType = DataType.NONE;
        Parameter parameter;
        SearchEntry entry;
        FieldDescriptor field;
        SearchField rootField;
        FieldExpression expression;
        int lineNo = -1;
        Search search;

        /**
         * True for a literal NULL, or for an unbound parameter that is ignored or NULL; columns
         * and expressions are never NULL here.
         */
        boolean isNullOperand() {
            if (field == null && expression == null) {
               if (parameter != null) {
                   if ((parameter.getDatasourceBinding()==0 || parameter.getFieldBinding()==0))
                       return (parameter.getIsIgnored() || parameter.getIsNull());
               } else {
                   return operand.kind == Condition.Operand.Kind.Null;
               }
            }
            return false;
        }

        boolean isSubject() {
            return entry != null && entry.isSubject();
        }

        /**
         * More than one alternative: two or more values, or one value plus NULL. Example: a
         * parameter holding 5 and NULL is multiple.
         */
        boolean isMultiple() {
            if (operand != null && operand.kind == Condition.Operand.Kind.Parameter && parameter != null) {
                if (parameter.isWithNull()) {
                    return parameter.getValueCount() > 0;
                } else {
                    return parameter.getValueCount() > 1;
                }
            }
            return false;
        }

        void get(Condition condition, Item item, Condition.Operand source) {
            operand = source;
            dataType = source.dataType;
            switch (source.kind) {
                case Null: case Value:
                    break;
                case Parameter:
                    parameter = condition.search.getValidParameter(source.fieldId,condition.source,"номер строки ",item.lineNo);
                    // A parameter bound to a data source and field is replaced by that field,
                    // found through the deep search; parameter is then cleared so the operand acts
                    // as a column. Otherwise the parameter's own type replaces the operand's.
                    if (parameter.getDatasourceBinding() != 0 && parameter.getFieldBinding() != 0) {
                        Search deepSearch = condition.search.getDeepSearch();
                        assert deepSearch!=null;
                        deepSearch = deepSearch.throughSearch(parameter.getParamBinding());
                        getField(deepSearch,parameter.getDatasourceBinding(),parameter.getFieldBinding(),condition,item);
                        parameter = null;
                    } else {
                        dataType = parameter.getDataType();
                    }
                    break;
                case Field:
                    getField(condition.search,source.entryId,source.fieldId,condition,item);
                    break;
                default:
                    throw new Search.Exception(condition.search,"Неизвестный тип аргумента в "+condition.source+" (номер строки : "+item.lineNo+")");
            }
        }

        /**
         * Resolves entry and field through lookups that take the source and line for errors. On
         * the root entry of an Advanced search outside a hierarchic section, a field listed in the
         * search must have an expression unless its function is CountEx.
         */
        void getField(Search search,int entryId, int fieldId, Condition condition, Item item) {
            this.search = search;
            entry = this.search.getValidEntry(entryId,condition.source,"номер строки ",item.lineNo);
            field = entry.getValidFieldDescriptor(fieldId,condition.source,"номер строки ",item.lineNo);
            dataType = field.getType();
            if (this.search.kind == Search.Kind.Advanced
                    && !this.search.isHierarchicConditionSection()
                    && !entry.isSubject()
                    && entry.isRoot()) {
                rootField = this.search.fields.find(field.getId());
                if (rootField != null && !rootField.hasExpression() && rootField.function != AggregateFunction.CountEx)
                    throw new Search.Exception(condition.search,"Не задано выражение для поля "+field.getCaption()+" в "+condition.source+" (номер строки : "+item.lineNo+")");
            }
        }

        /**
         * Returns false when there is no expression, so the caller reads the plain operand
         * instead. Otherwise the type comes from the first item that yields one, and the result is
         * true even if none does.
         */
        boolean getExpression(Condition condition, Item item, FieldExpression expression) {
            if (expression != null && !expression.isEmpty()) {
                this.expression = expression;
                this.lineNo = item.lineNo;
            } else {
                return false;
            }
            for (FieldExpression.Item operand : expression.items) {
                switch (operand.kind) {
                    case Field:
                        dataType = condition.search.getValidFieldType(operand.entryId,operand.fieldId,condition.source,"номер строки ",item.lineNo);
                        if (dataType != DataType.NONE) return true;
                        break;
                    case Value:case TypedValue:
                        dataType = operand.dataType;
                        if (dataType != DataType.NONE) return true;
                        break;
                    case Parameter:
                        dataType = condition.search.getValidFieldType(-1,operand.fieldId,condition.source,"номер строки ",item.lineNo);
                        if (dataType != DataType.NONE) return true;
                        break;
                    case SystemField:
                        dataType = condition.search.getValidFieldType(-10, operand.fieldId,condition.source,"номер строки ",item.lineNo);
                        if (dataType != DataType.NONE) return true;
                        break;
                }
            }
            return true;
        }

        /**
         * An ignored or empty parameter becomes a NULL literal of the operand's type; bound
         * parameters do not reach here, since get cleared them in favour of their field.
         */
        Argument createParameter() {
            assert parameter != null;
            if (parameter.getIsIgnored() || parameter.getValueCount() == 0)
                return new ValueArg(dataType);
            assert parameter.getDatasourceBinding() == 0 && parameter.getFieldBinding() == 0;
            return new ParamArg(dataType,parameter);
        }

        /**
         * Literal operands are converted by the SQL category of their type; a NULL literal or an
         * unhandled category gives a NULL ValueArg.
         */
        Argument createArgument(boolean havingContext) {
            if (field!=null) {
                return new FieldArg(search, entry, field, rootField, operand.prior, operand.function);
            } else if (parameter!=null) {
                return createParameter();
            } else if (expression!=null) {
                return new ExpressionArg(dataType,expression,havingContext,lineNo);
            } else {
                if (operand.kind == Condition.Operand.Kind.Null) return new ValueArg(dataType);
                switch (dataType.toSqlDataType()) {
                    case BOOLEAN:case INTEGER:
                        return new ValueArg(dataType,operand.int_val);
                    case DOUBLE:case DATE_TIME:case TIMESTAMP:
                        return new ValueArg(dataType,operand.dbl_val);
                    case STRING:case UNICODE:
                        return new ValueArg(dataType,operand.str_val);
                    default:
                        return new ValueArg(dataType);
                }
            }
        }
    }
}
