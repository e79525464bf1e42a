/*
 * Renders a scalar, parameter or constant value, or an array of them, as SQL literals inside
 * generated conditions. The data type chooses how each value is written through the Query's
 * generate methods, while the held ScriptableValue supplies the raw value, which is either a
 * single object, null, or an Object[] for IN lists. Before generation, the compact methods can
 * drop nulls or reduce an array to its minimum or maximum. generateLike temporarily sets the LIKE
 * flags, so that generate adds wildcards and an escape character and reports the ESCAPE clause.
 * The array methods split a multi-value into separate evaluators that share the term and type.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.ConstantTerm;
import inform.agent.expr.ParameterTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ScriptableValue;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;
import inform.agent.web.utils.TypedValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public class QueryValueEvaluator extends QueryEvaluator implements QueryValueEvaluatorArray
{
    /**
     * Fixed at construction; it decides the literal syntax and the comparison rules for every
     * value this evaluator holds.
     */
    private final DataType dataType;
    /**
     * Replaced by the compact methods with a new TypedValue, so the raw value must be read again
     * after compacting.
     */
    private ScriptableValue value;

    /**
     * Used for typed nulls, which have no term or value, and for single elements split out of an
     * array.
     */
    QueryValueEvaluator(Term term, DataType dataType, TypedValue value) {
        super(term);
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * The term itself is the value, so its raw value is read each time it is needed rather than
     * copied here.
     */
    public QueryValueEvaluator(ValueTerm term)
    {
        super(term);
        this.dataType = term.getType();
        this.value = term;
    }

    public QueryValueEvaluator(ParameterTerm term)
    {
        super(term);
        Parameter p = term.getParameter();
        this.dataType = p.getDataType();
        this.value = p;
    }

    public QueryValueEvaluator(ConstantTerm term)
    {
        super(term);
        Constant c = term.getConstant();
        this.dataType = c.getDataType();
        this.value = c;
    }

    /**
     * BOOLEAN, INTEGER and the other numeric-like types share the number null; STRING and UNICODE
     * share the string null; DATE_TIME gets the date null; any other type gets the untyped Null.
     */
    public QueryValueEvaluator getNull()
    {
        switch(dataType)
        {
            case BOOLEAN:
            case INTEGER:
            case FLOAT:
            case DIRECTORY:
            case INTERVAL:
            case METATREE_NODE:
            case PRIMARY_KEY:
            case BIG_NUMBER:
                return QueryNullEvaluator.numberNull;
            case STRING:
            case UNICODE:
                return QueryNullEvaluator.stringNull;
            case DATE_TIME:
                return QueryNullEvaluator.dateNull;
        }
        return QueryNullEvaluator.Null;
    }

    public double getNumber()
    {
        // An evaluator without a value counts as 0 rather than failing.
        if(value == null)
            return 0;
        return ValueCaster.toDouble(value.getRawValue());
    }

    public String getAsString()
    {
        // Arrays of two or more values have no single string form.
        if(isMultipleValue())
            return null;
        return ValueCaster.toString(value.getRawValue());
    }

    public static void generateValue(DataType dataType, Object v, StringBuilder sql, Query query)
    {
        generateValue(dataType, v, sql, query, false, false);
    }

    /**
     * When an evaluator is given and either side is a wildcard, the database capabilities choose
     * an escape character for this value and escape it; the character is stored on the evaluator
     * for generateLike. Without an evaluator the % signs are still added but nothing is escaped,
     * so "ab" with both flags becomes "%ab%".
     */
    private static String likeString(String value, boolean leftLike, boolean rightLike, final Query query, final QueryValueEvaluator evaluator)
    {
        if(evaluator != null && (leftLike || rightLike)) {
            final DatabaseCaps caps = query.getDatabaseCaps();
            evaluator.escapeChar = caps.getEscapeLikeChar(value);
            value = caps.toLikeString(value, evaluator.escapeChar);
        }

        String result = value;
        if (leftLike) {
            result = "%" + result;
        }
        if (rightLike) {
            result += "%";
        }
        return result;
    }

    public static void generateValue(DataType dataType, Object v, StringBuilder sql, Query query,
                                     final boolean leftLike, final boolean rightLike)
    {
        generateValue(dataType, v, sql, query, leftLike, rightLike, null);
    }

    /**
     * The checks run in order: null first, then boolean, interval, and any type with a number
     * presentation written as a double, then the switch. BIG_NUMBER is written as a quoted ANSI
     * string so that it keeps its digits, and dates go through a double. Only string types take
     * the LIKE flags, and a type not handled here throws IllegalStateException.
     */
    public static void generateValue(DataType dataType, Object v, StringBuilder sql, Query query,
                                     final boolean leftLike, final boolean rightLike,
                                     QueryValueEvaluator evaluator)
    {
        if(v == null) {
            sql.append(" NULL ");
        }
        else if(dataType == DataType.BOOLEAN) {
            boolean value = ValueCaster.toBoolean(v);
            query.generateBoolValueSql(value, sql);
        }
        else if(dataType == DataType.INTERVAL) {
            double value = ValueCaster.toDouble(v);
            query.generateInterval(value, sql);
        }
        else if(dataType.isNumberPresentation()) {
            double value = ValueCaster.toDouble(v);
            query.generateDoubleValueSql(value, sql);
        }
        else switch (dataType) {
            case BIG_NUMBER:
                query.generateAnsiStringValueSql(ValueCaster.toString(v), sql);
                break;
            case DATE_TIME:
                query.generateDateValueSql(ValueCaster.toDouble(v), sql);
                break;
            case STRING:
                query.generateAnsiStringValueSql(likeString(ValueCaster.toString(v), leftLike, rightLike, query, evaluator), sql);
                break;
            case UNICODE:
                query.generateUTFStringValueSql(likeString(ValueCaster.toString(v), leftLike, rightLike, query, evaluator), sql);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void generate(StringBuilder sql, Query query)
    {
        if(isIgnored())
            return;

        Object raw = value.getRawValue();
        if(raw == null)
            sql.append(" NULL ");
        else if(raw instanceof Object[])
        {
            Object[] array = (Object[])raw;
            // An empty array or a lone null element renders as NULL; other arrays are written as
            // a comma list for IN. The first separator is a space.
            if(array.length == 0 || array.length == 1 && array[0] == null)
                sql.append(" NULL ");
            else
            {
                // For [1, 2, 3] this writes " 1,2,3": each element goes through the plain
                // generateValue, so array elements never get LIKE wildcards or escaping.
                char comma = ' ';
                for(Object v: array) {
                    sql.append(comma);
                    generateValue(dataType, v, sql, query);
                    comma = ',';
                }
            }
        }
        else
            generateValue(dataType, raw, sql, query, isLeftLike, isRightLike, this);
    }

    @Override
    public String generateLike(StringBuilder sql, Query query, boolean leftLike, boolean rightLike)
    {
        // Reset so that a character left over from an earlier call cannot produce a stale ESCAPE
        // clause.
        escapeChar = 0;

        boolean prevLeft = isLeftLike;
        boolean prevRight = isRightLike;
        isLeftLike = leftLike;
        isRightLike = rightLike;

        // The previous flags are restored even when generation throws, so a later plain generate
        // call writes no wildcards.
        try {
            generate(sql, query);
        }
        finally {
            isLeftLike = prevLeft;
            isRightLike = prevRight;
        }

        // Returns null when nothing was escaped, for example for an array or a non-string type;
        // otherwise it returns a clause such as " ESCAPE '\'" that the caller appends after the
        // pattern.
        return escapeChar == 0 ? null : " ESCAPE '" +escapeChar +'\'';
    }

    /**
     * True for null and for an array with no non-null element (including an empty one).
     */
    public boolean isSingleNull()
    {
        if(isIgnored())
            return false;

        Object raw = value.getRawValue();
        if(raw == null)
            return true;

        if(raw instanceof Object[]) {
            Object[] array = (Object[]) raw;
            // A single non-null element means the array is not a null.
            for(Object v: array) if(v != null)
                return false;
            return true;
        }

        return false;
    }

    @Override
    public void compactNullValues() throws Exception
    {
        if(isIgnored())
            return;

        // Without a null anywhere there is nothing to compact; a raw null is already in its
        // compact form.
        if(!hasNull())
            return;

        Object raw = value.getRawValue();
        if(raw == null)
            return;

        if(raw instanceof Object[])
        {
            // An array made only of nulls collapses to a single typed null, so generate writes
            // NULL instead of a list.
            if(isSingleNull()) {
                value = new TypedValue(dataType, null);
                return;
            }

            Object[] array = (Object[])raw;
            if(array.length == 0)
                return;
            else if(array.length == 1)
                return;

            // For [1, null, 3] this copies 1 and 3 into the buffer, giving compactCount 2 and a
            // new value [1, 3]; if no null is found, the value stays as it is.
            Object[] compact = new Object[array.length];
            int compactCount = 0;
            for(Object v: array)
                if(v != null)
                    compact[compactCount++] = v;

            if(compactCount == array.length)
                return;

            value = new TypedValue(dataType, Arrays.copyOf(compact, compactCount));
        }
    }

    /**
     * Replaces an array of two or more values with just its minimum or maximum (findMin). Numeric
     * and date types compare as doubles, big numbers as decimals; string-like types compare as
     * strings, optionally ignoring case. Nulls are skipped.
     */
    @Override
    public void compactNonNullValues(boolean findMin, boolean ignoreCase, String tokenAsString) throws Exception
    {
        if(isIgnored())
            return;

        boolean onlyNulls = true;
        Object raw = value.getRawValue();
        if(raw != null)
        {
            if(raw instanceof Object[])
            {
                Object[] array = (Object[])raw;
                // An empty array is not allowed at this point and throws.
                if(array.length == 0)
                    throw new IllegalStateException();
                else if(array.length == 1)
                    onlyNulls = array[0] != null;
                else
                {
                    // raw is reused as the running best candidate; the first non-null element
                    // seeds it.
                    raw = null;
                    for(Object v: array) if(v != null)
                    {
                        if(raw == null)
                            raw = v;
                        else try {
                            switch(dataType) {
                                case FLOAT:
                                case INTEGER:
                                case BOOLEAN:
                                case DIRECTORY:
                                case INTERVAL:
                                case PRIMARY_KEY:
                                case METATREE_NODE:
                                case DATE_TIME:
                                    if(findMin) {
                                        // For findMin over [5, 2, 7], 5 is replaced by 2 and 7 is
                                        // kept out, leaving 2; booleans and dates compare by their
                                        // double form as well.
                                        if(ValueCaster.toDouble(raw) > ValueCaster.toDouble(v))
                                            raw = v;
                                    }
                                    else {
                                        if(ValueCaster.toDouble(raw) < ValueCaster.toDouble(v))
                                            raw = v;
                                    }
                                    break;
                                case BIG_NUMBER:
                                case STRING:
                                case UNICODE:
                                    int cmp;
                                    if (dataType == DataType.BIG_NUMBER) {
                                        cmp = new BigDecimal(ValueCaster.toString(raw)).compareTo(new BigDecimal(ValueCaster.toString(v)));
                                    } else if (ignoreCase) {
                                        cmp = ValueCaster.toString(raw).compareToIgnoreCase(ValueCaster.toString(v));
                                    } else {
                                        cmp = ValueCaster.toString(raw).compareTo(ValueCaster.toString(v));
                                    }
                                    if(findMin) {
                                        if(cmp > 0) {
                                            raw = v;
                                        }
                                    } else {
                                        if(cmp < 0) {
                                            raw = v;
                                        }
                                    }
                                    break;
                            }
                        } catch (InformException | NumberFormatException e) { Core.logger.error(null, e); }
                    }

                    // The winner replaces the whole array, so later generation writes one literal.
                    if(raw != null) {
                        value = new TypedValue(dataType, raw);
                        onlyNulls = false;
                    }
                }
            }
            else
                onlyNulls = false;
        }

        if(onlyNulls)
            return;
    }

    @Override
    public void generateExceptForNull(StringBuilder sql, Query query) throws Exception {
        if(isIgnored())
            return;

        // Unlike generate, a raw null writes nothing here rather than NULL.
        Object raw = value.getRawValue();
        if(raw == null)
            return;

        if(raw instanceof Object[])
        {
            Object[] array = (Object[])raw;
            // An empty array or a lone null element writes nothing, matching how generate renders
            // them as NULL.
            if(array.length == 0 || array.length == 1 && array[0] == null)
                return;

            char comma = ' ';
            // Null elements are skipped, so [1, null, 3] becomes " 1,3", and the first written
            // value always gets the leading space.
            for(Object v: array) if(v != null) {
                sql.append(comma);
                generateValue(dataType, v, sql, query);
                comma = ',';
            }
        }
        else
            generateValue(dataType, raw, sql, query);
    }

    @Override
    public QueryValueEvaluator getValue() { return this; }

    @Override
    public void getDatasourceUsage(DatasourceUsage usage) {}

    @Override
    public boolean isAggregative() { return false; }

    @Override
    public boolean isIgnored() {
        // An ignored term or an ignored value makes the whole evaluator write nothing.
        return term.isIgnored() || value.getIsIgnored();
    }

    @Override
    public boolean isStringType() throws Exception { return isStringable(dataType); }

    @Override
    public boolean isMultipleValue()
    {
        if(value == null)
            return false;
        if(value.getIsIgnored())
            return false;
        Object raw = value.getRawValue();
        // A one-element array counts as a single value.
        return raw instanceof Object[] && ((Object[]) raw).length > 1;
    }

    @Override
    public boolean hasNull()
    {
        if(value == null)
            return false;

        if(value.getIsIgnored())
            return false;

        Object raw = value.getRawValue();

        // A raw null, or any null element inside an array, counts as a null.
        if(raw == null)
            return true;

        if(raw instanceof Object[])
            for(Object r: (Object[])raw)
                if(r == null)
                    return true;

        return false;
    }

    @Override
    public int getArraySize(boolean withNull)
    {
        // For [1, null, 2] the size is 2 without nulls and 3 with them; a raw null counts 1 only
        // when withNull is set, and a scalar counts 1.
        int size = 0;
        if(value != null)
        {
            Object raw = value.getRawValue();
            if(raw == null) {
                if (withNull)
                    ++size;
            }
            else if(raw instanceof Object[])
                for(Object r: (Object[])raw) {
                    if (withNull || r != null)
                        ++size;
                }
            else
                ++size;
        }
        else if(withNull)
            ++size;
        return size;
    }

    @Override
    public QueryValueEvaluator arrayTopEvaluator(boolean withNull)
    {
        // Returns the first element in array order: a leading null gives the typed null only when
        // withNull is set and is otherwise skipped; a scalar returns this evaluator; nothing
        // returns null.
        if(value != null)
        {
            Object raw = value.getRawValue();
            if(raw == null) {
                if (withNull)
                    return getNull();
            }
            else if(raw instanceof Object[])
                for(Object r: (Object[])raw) {
                    if(r == null && withNull)
                        return getNull();
                    if (r != null)
                        return new QueryValueEvaluator(term, dataType, new TypedValue(dataType, r));
                }
            else
                return this;
        }
        else if(withNull)
            return getNull();

        return null;
    }

    @Override
    public void getArray(final ArrayList<QueryValueEvaluator> values, final boolean withNull)
    {
        // The list is reused as output, so its previous contents are dropped; each array element
        // becomes its own evaluator with this term and type.
        values.clear();
        if(value != null)
        {
            Object raw = value.getRawValue();
            if(raw == null) {
                if (withNull)
                    values.add(this);
            }
            else if(raw instanceof Object[])
                for(Object r: (Object[])raw) {
                    if(withNull || r != null) {
                        values.add(new QueryValueEvaluator(term, dataType, new TypedValue(dataType, r)));
                    }
                }
            else
                values.add(this);
        }
        else if(withNull)
            values.add(new QueryValueEvaluator(term, dataType, new TypedValue(dataType, null)));
    }

    @Override
    public QuerySubjectEvaluator getSubject() { return null; }

    /**
     * Set only while generateLike runs, and read by generate to pass LIKE wildcards down to the
     * string literal.
     */
    private boolean isLeftLike = false, isRightLike = false;
    /**
     * Written by likeString during generation; 0 means no escape character was needed.
     */
    private char escapeChar = 0;
}
