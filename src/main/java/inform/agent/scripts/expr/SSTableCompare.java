/*
 * Evaluates a single filter comparison such as equal, less, like or startWith. Both sides must be
 * SSTableArgument operands, and the left operand alone picks the type kind. For ordering and
 * pattern tokens, both sides are first asked to compact their values. The pair then goes to the
 * multi-value, null or per-type method. The term's range id selects a calendar period for dates (1
 * to 4) or case-insensitive strings (5). An ignored comparison passes.
 */
package inform.agent.scripts.expr;

import inform.adt.DateTime;
import inform.adt.TimeInfo;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Expression;
import inform.agent.expr.OperationTerm;
import inform.agent.scripts.DateLibrary;

public class SSTableCompare extends SSTableOperation {
  final OperationTerm operationTerm;
  /**
   * Used only for the dateOf, beginOfMonth and beginOfYear helpers in executeDate.
   */
  final DateLibrary dates = new DateLibrary(null);

  public SSTableCompare(OperationTerm term, SSTableEvaluator left, SSTableEvaluator right) {
    super(term, left, right);
    this.operationTerm = term;
  }

  @Override
  public boolean execute() throws Exception {
    if (isIgnored()) {
      return true;
    }

    // Any other operand shape, such as a nested condition on one side, makes the comparison fail
    // instead of throwing.
    if (!(left instanceof SSTableArgument && right instanceof SSTableArgument)) {
      return false;
    }

    SSTableArgument leftArg = (SSTableArgument) left;
    SSTableArgument rightArg = (SSTableArgument) right;

    // The right operand's type is never consulted. For example, an INTEGER field compared with a
    // text value still takes the FLOAT path.
    DataType dataType = normalizeType(leftArg.getDataType());

    // range id 5 means case-insensitive comparison
    switch(term.getToken()) {
      case less :
        leftArg.compactNonNulls(false, operationTerm.getRangeId() == 5);
        rightArg.compactNonNulls(true, operationTerm.getRangeId() == 5);
        break;
      case greater :
        leftArg.compactNonNulls(false, operationTerm.getRangeId() == 5);
        rightArg.compactNonNulls(true, operationTerm.getRangeId() == 5);
        break;

      case lessEqual :
        leftArg.compactNonNulls(false, operationTerm.getRangeId() == 5);
        rightArg.compactNonNulls(true, operationTerm.getRangeId() == 5);
        break;
      case greaterEqual :
        leftArg.compactNonNulls(false, operationTerm.getRangeId() == 5);
        rightArg.compactNonNulls(true, operationTerm.getRangeId() == 5);
        break;

      case like :
        leftArg.compactNulls();
        rightArg.compactNulls();
        break;
      case notLike:
        leftArg.compactNulls();
        rightArg.compactNulls();
        break;

      case startWith:
        leftArg.compactNulls();
        rightArg.compactNulls();
        break;
      case notStartWith:
        leftArg.compactNulls();
        rightArg.compactNulls();
        break;

      // equal and notEqual keep every value, so executeMultiple can test each entry.
      case equal :
        break;
      case notEqual :
        break;
    }


    // This check comes before the null test, so a right side with several values goes to
    // executeMultiple even when a side is null.
    if (rightArg.valueCount() > 1) {
      return executeMultiple(dataType, leftArg.getValue(), (Object[])rightArg.getValue());
    } else // Nulls
    if (leftArg.isNull() || rightArg.isNull()) {
      return executeNull(leftArg.isNull(), rightArg.isNull());
    } else {
      switch(dataType) {
        case FLOAT : // integer types are normalized to FLOAT
        case METATREE_NODE : // Metatree Node
          return executeNumber(leftArg.getValue(), rightArg.getValue());
        case DATE_TIME :
          return executeDate(leftArg.getValue(), rightArg.getValue());
        case BOOLEAN :
          return executeBool(leftArg.getValue(), rightArg.getValue());
        case STRING :
          return executeString(leftArg.getValue(), rightArg.getValue());
        default :
          return false;
      }
    }
  }

  // Only the second argument is multiple
  boolean executeMultiple(DataType dataType, Object f, Object[] values) throws Exception {
    // When the left value is null, only like, equal, notLike and notEqual can hold; every other
    // token fails.
    if (f == null) {
      switch(term.getToken()) {
        case like :
        case equal :
          for(Object v : values) {
            if (v == null) return true;
          }
          break;

        case notLike :
        case notEqual :
          break;

        default :
          return false;
      }

      for(Object v : values) {
        if (v != null) return true;
      }
      return false;
    }


    // For numbers, dates and booleans, a match with any entry is enough; notEqual and notLike
    // must hold for every entry.
    boolean negated = term.getToken() == Expression.Token.notEqual || term.getToken() == Expression.Token.notLike;
    // Each loop stops at the first decisive entry. For a plain token, a true result returns true;
    // for a negated token, a false result returns false. Finishing the loop gives the opposite
    // answer.
    switch(dataType) {
      case FLOAT : // integer types are normalized to FLOAT
      case METATREE_NODE : // Metatree Node
        for(Object v : values) {
          if (executeNumber(f, v) != negated) return !negated;
        }
        return negated;

      case DATE_TIME :
        for(Object v : values) {
          if (executeDate(f, v) != negated) return !negated;
        }
        return negated;


      case BOOLEAN :
        for(Object v : values) {
          if (executeBool(f, v) != negated) return !negated;
        }
        return negated;

      default : // String, and others
        // Strings also treat notStartWith as negated. For example, "abc" notStartWith ["x", "ab"]
        // is false because "ab" is a prefix.
        switch(term.getToken()) {
          case notLike :
          case notStartWith:
          case notEqual :
            for(Object v : values) {
              if (!executeString(f, v)) return false;
            }
            return true;

          default:
            for(Object v : values) {
              if (executeString(f, v)) return true;
            }
            return false;
        }
    }
  }


  /**
   * When both sides are null, only equal holds. When one side is null, only notLike, notStartWith
   * and notEqual hold, so null < 5 is false.
   */
  boolean executeNull(boolean leftNull, boolean rightNull) throws Exception {
    if (leftNull && rightNull) {
      return term.getToken() == Expression.Token.equal;
    }

    switch(term.getToken()) {
      case notLike:
      case notStartWith:
      case notEqual :
        return true;
      default :
        return false;
    }
  }


  /**
   * Two nulls match equal or like, and one null matches notEqual or notLike. Otherwise both values
   * are cast to double and like acts as equality, so 2 like 2.0 is true.
   */
  boolean executeNumber(Object field, Object value) throws Exception {
    Expression.Token op = term.getToken();
    if (field == null && value == null) {
      return op == Expression.Token.equal || op == Expression.Token.like;
    }
    if (field == null || value == null) {
      return op == Expression.Token.notEqual || op == Expression.Token.notLike;
    }
    double f = ValueCaster.toDouble(field);
    double v = ValueCaster.toDouble(value);
    switch(op) {
      case less :
        return f < v;
      case greater :
        return f > v;

      case lessEqual :
        return f <= v;
      case greaterEqual :
        return f >= v;

      case like :
      case equal :
        return f == v;

      case notLike :
      case notEqual :
        return f != v;

      default :
        return false; // TODO signal error
    }
  }

  /**
   * With a range id, the right value is widened to the half-open period [v1, v2) that contains it.
   * Each token is then judged against that period rather than the exact instant.
   */
  boolean executeDate(Object field, Object value) throws Exception {
    double v1, v2;
    boolean hasRange = true;

    Expression.Token op = term.getToken();
    if (field == null && value == null) {
      return op == Expression.Token.equal || op == Expression.Token.like;
    }
    if (field == null || value == null) {
      return op == Expression.Token.notEqual || op == Expression.Token.notLike;
    }
    double f = ValueCaster.toDouble(field);
    double v = ValueCaster.toDouble(value);

    // range id: 1 - day, 2 - month, 3 - quarter, 4 - year
    switch (operationTerm.getRangeId()) {
      // The day range takes v1 as the day start from dateOf and v2 = v1 + 1 as the exclusive end.
      case 1 :
        v1 = dates.dateOf(v);
        v2 = v1 + 1;
        break;

      case 2 :
        v1 = dates.beginOfMonth(v);
        v2 = DateLibrary.incMonth(null, null, new Object[] {v1, 1}, null);
        break;

      // The quarter range snaps, for example, month 5 to month 4 day 1, and v2 lands three months
      // later at the start of month 7.
      case 3 :
        TimeInfo time = new TimeInfo();
        DateTime.toTimeInfo(v, time);
        time.day = 1;
        if (time.month < 4) {
          time.month = 1;
        } else if (time.month < 7) {
          time.month = 4;
        } else if (time.month < 10) {
          time.month = 7;
        } else {
          time.month = 10;
        }
        v1 = DateTime.create(time.year, time.month, time.day);
        v2 = DateLibrary.incMonth(null, null, new Object[] {v1, 3}, null);
        break;

      case 4 :
        v1 = dates.beginOfYear(v);
        v2 = DateLibrary.incYear(null, null, new Object[] {v1, 1}, null);
        break;

      // Any other range id, including 5, compares exact values.
      default :
        hasRange = false;
        v1 = v2 = v;
        break;
    }

    switch(op) {
      case less :
        if (hasRange) {
          return f < v1;
        }
        return f < v;

      // With a range, greater means at or after the end of the period. For example, a time inside
      // month 4 is not greater than a month-range value in month 4.
      case greater :
        if (hasRange) {
          return f >= v2;
        }
        return f > v;

      case lessEqual :
        if (hasRange) {
          return f < v2;
        }
        return f <= v;

      case greaterEqual :
        if (hasRange) {
          return f >= v1;
        }
        return f >= v;

      case like :
      case equal :
        if (hasRange) {
          return v1 <= f && f < v2;
        }
        return f == v;

      case notLike :
      case notEqual :
        if (hasRange) {
          return !(v1 <= f) || !(f < v2);
        }
        return f != v;

      default :
        return false; // TODO signal error
    }
  }

  /**
   * Maps each value to 1 or 0 via ValueCaster.toBoolean, so the same integer comparisons as in
   * executeNumber apply; like acts as equal.
   */
  boolean executeBool(Object field, Object value) throws Exception {
    Expression.Token op = term.getToken();
    if (field == null && value == null) {
      return op == Expression.Token.equal || op == Expression.Token.like;
    }
    if (field == null || value == null) {
      return op == Expression.Token.notEqual || op == Expression.Token.notLike;
    }
    int f = ValueCaster.toBoolean(field) ? 1 : 0;
    int v = ValueCaster.toBoolean(value) ? 1 : 0;
    switch(op) {
      case less :
        return f < v;
      case greater :
        return f > v;

        // true > false
      case lessEqual :
        return f <= v;
      case greaterEqual :
        return f >= v;

      case like :
      case equal :
        return f == v;

      case notLike :
      case notEqual :
        return f != v;

      default :
        return false; // TODO signal error
    }
  }


  /**
   * like tests substring containment and startWith tests a prefix, so "report" like "port" is
   * true. Ordering uses String.compareTo, so "B" < "a" is true, but with range id 5 the
   * lower-cased "b" < "a" is false.
   */
  boolean executeString(Object field, Object value) throws Exception {

    Expression.Token op = term.getToken();
    if (field == null && value == null) {
      return op == Expression.Token.equal || op == Expression.Token.like;
    }
    if (field == null || value == null) {
      return op == Expression.Token.notEqual || op == Expression.Token.notLike;
    }
    String f = ValueCaster.toString(field);
    String v = ValueCaster.toString(value);

    // range id 5 means case-insensitive comparison
    if (operationTerm.getRangeId() == 5) {
      f = f.toLowerCase();
      v = v.toLowerCase();
    }

    switch(op) {
      case less :
        return f.compareTo(v) < 0;
      case greater :
        return f.compareTo(v) > 0;

      case lessEqual :
        return f.compareTo(v) <= 0;
      case greaterEqual :
        return f.compareTo(v) >= 0;

      case like :
        return f.contains(v);
      case notLike:
        return !f.contains(v);

      case startWith :
        return f.startsWith(v);
      case notStartWith :
        return !f.startsWith(v);

      case equal :
        return f.equals(v);
      case notEqual :
        return !f.equals(v);

      default :
        return false; // TODO signal error
    }
  }

  /**
   * Any ignored part makes the whole comparison pass; for example, a field whose path did not
   * resolve.
   */
  @Override
  public boolean isIgnored() {
    return term.isIgnored() || left.isIgnored() || right.isIgnored();
  }
}
