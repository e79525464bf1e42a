/*
 * Turns one comparison term (equality, ordering, like, starts-with and their negations) into SQL
 * text appended to a StringBuilder. generate picks an operator descriptor and prepares the
 * operands. generateCondition then resolves each side to a subquery subject or a constant value
 * and fills a Param with null, list and range flags. From there it dispatches to expandLeft,
 * expandRight or generateSingle, which fan out into generateSubject, generateSingleRanged,
 * genarateRange and unrangedGenerate. Cases handled only with their special operand on one side go
 * through Param.swap, which exchanges the sides and takes the mirrored operator. The static Oper
 * descriptors are shared by all instances, and the first constructor fills their swap links once.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.adt.DateTime;
import inform.adt.TimeInfo;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.expr.Expression;
import inform.agent.expr.OperationTerm;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.FilterCondition;

import java.util.ArrayList;

public class CompareOperation extends BinaryOperation {
  /**
   * Range mode copied from the term: 1 to 4 compare dates by day, month, quarter or year (see
   * isRanged and getStaticRange), 5 compares case-insensitively, 6 compares boolean results, and
   * any other value uses the plain operator.
   */
  private final int operationRangeId;
  /**
   * When true, a comparison against a subquery with an operator that has no IN form is written as
   * op ANY(...).
   */
  private final boolean operationAny;

  public CompareOperation(OperationTerm term, QueryEvaluator left, QueryEvaluator right) {
    super(term, left, right);
    operationRangeId = term.getRangeId();
    operationAny = term.isAny();
    // The swap links are set under the class lock on first construction, and operEqual.swap still
    // being null marks them unset. Ordering operators map to their mirror (less to greater,
    // lessEqual to greaterEqual and back), and the rest map to themselves.
    synchronized (CompareOperation.class) {
      if(operEqual.swap == null) {
        operGrater.swap = operLess;
        operNotEqual.swap = operNotEqual;
        operLess.swap = operGrater;
        operLessEqual.swap = operGraterEqual;
        operEqual.swap = operEqual;
        operGraterEqual.swap = operLessEqual;
        operLike.swap = operLike;
        operNotLike.swap = operNotLike;
        operStart.swap = operStart;
        operNotStart.swap = operNotStart;
      }
    }
  }

  @Override
  public void generate(StringBuilder sql, Query query) throws Exception {
    // Ignored terms add nothing to sql.
    if(isIgnored()) return;
    Expression.Token token = term.getToken();
    // A local copy, so the field keeps its evaluator when the empty-text case below replaces
    // right.
    QueryEvaluator right = this.right;
    switch (token) {
      case startWith: case like: case notStartWith: case notLike:
        // For a like-type filter on a BOOLEAN field, a right text that is empty or a single space
        // is treated as no value. For example, flag like '' becomes flag = NULL, and flag not like
        // ' ' becomes flag != NULL, which the null handling can then write as IS NULL or IS NOT
        // NULL.
        if(term.getExpression() instanceof FilterCondition && left instanceof QueryFieldEvaluator && ((QueryFieldEvaluator)left).getDataType() == DataType.BOOLEAN) {
          QueryValueEvaluator value = right.getValue();
          if(value != null) {
            String text = value.getAsString();
            if(text != null && (text.length() == 0 || text.equals(" "))) {
              right = value.getNull();
              switch (token) {
                case startWith: case like: token = Expression.Token.equal; break;
                case notStartWith: case notLike: token = Expression.Token.notEqual; break;
              }
            }
          }
        }
    }
    Param param;
    // Like-type operators call compactNullValues on both sides. Ordering operators call
    // compactNonNullValues only on a side that is a list or holds a null, passing true for the
    // operand on the larger side (right of less, left of greater), whether mode 5 is active, and
    // the operator's SQL text.
    switch (token) {
      case startWith:
        param = new Param(operStart);
        left.compactNullValues();
        right.compactNullValues();
        break;
      case like:
        param = new Param(operLike);
        left.compactNullValues();
        right.compactNullValues();
        break;
      case notStartWith:
        param = new Param(operNotStart);
        left.compactNullValues();
        right.compactNullValues();
        break;
      case notLike:
        param = new Param(operNotLike);
        left.compactNullValues();
        right.compactNullValues();
        break;
      case equal:
        param = new Param(operEqual);
        break;
      case less:
        param = new Param(operLess);
        if(left.isMultipleValue() || left.hasNull())
          left.compactNonNullValues(false, operationRangeId == 5, param.op.opSql);
        if(right.isMultipleValue() || right.hasNull())
          right.compactNonNullValues(true, operationRangeId == 5, param.op.opSql);
        break;
      case greater:
        param = new Param(operGrater);
        if(left.isMultipleValue() || left.hasNull())
          left.compactNonNullValues(true, operationRangeId == 5, param.op.opSql);
        if(right.isMultipleValue() || right.hasNull())
          right.compactNonNullValues(false, operationRangeId == 5, param.op.opSql);
        break;
      case lessEqual:
        param = new Param(operLessEqual);
        if(left.isMultipleValue() || left.hasNull())
          left.compactNonNullValues(false, operationRangeId == 5, param.op.opSql);
        if(right.isMultipleValue() || right.hasNull())
          right.compactNonNullValues(true, operationRangeId == 5, param.op.opSql);
        break;
      case greaterEqual:
        param = new Param(operGraterEqual);
        if(left.isMultipleValue() || left.hasNull())
          left.compactNonNullValues(true, operationRangeId == 5, param.op.opSql);
        if(right.isMultipleValue() || right.hasNull())
          right.compactNonNullValues(false, operationRangeId == 5, param.op.opSql);
        break;
      case notEqual:
        param = new Param(operNotEqual);
        break;
      // Only the ten tokens above are supported.
      default:
        throw new IllegalStateException();
    }
    generateCondition(param, sql, query, left, right);
  }

  /**
   * Modes 1 to 4 make a constant date operand count as ranged in generateCondition, so it is
   * widened to an interval.
   */
  public boolean isRanged() {
    switch (operationRangeId) {
      case 1: // равенство по datetime
      case 2: // равенство по month
      case 3: // равенство по kvartal
      case 4: // равенство по year
        return true;
      default:
        return false;
    }
  }

  /**
   * Writes a comparison with no range handling. Both sides null becomes a constant: (0=0) for
   * operators with hasEqual, otherwise (0!=0). A null only on the left is moved to the right
   * through a swap, so only one branch has to handle a null operand.
   */
  private void unrangedGenerate(Param param, StringBuilder sql, Query query, QueryEvaluator left, QueryEvaluator right) throws Exception {
    if(param.leftNull && param.rightNull) {
      if(param.op.hasEqual)
        sql.append("(0=0)");
      else
        sql.append("(0!=0)");
    }
    else if(param.leftNull) {
      unrangedGenerate(param.swap(), sql, query, right, left);
    }
    else if(param.rightNull) {
      // With nullGeneration, x = NULL or x like NULL becomes x IS NULL, and x != NULL becomes x IS
      // NOT NULL. Ordering operators lack nullGeneration and write the null through
      // right.generate.
      if(param.op.nullGeneration) {
        if(param.op.hasEqual) {
          left.generate(sql, query);
          sql.append(" IS NULL ");
        }
        else {
          left.generate(sql, query);
          sql.append(" IS NOT NULL ");
        }
      }
      else {
        left.generate(sql, query);
        sql.append(param.op.opSql);
        right.generate(sql, query);
      }
    }
    else {
      // Neither side is null. like and not like call generateLike with true as the third argument,
      // the starts-with variants with false, and any returned suffix is appended after a space.
      left.generate(sql, query);
      sql.append(param.op.opSql);
      String suffix = null;
      switch (param.op.id) {
        case startWith:
        case notStartWith:
          suffix = right.generateLike(sql, query, false, true);
          break;
        case like:
        case notLike:
          suffix = right.generateLike(sql, query,true, true);
          break;
        default:
          right.generate(sql, query);
          break;
      }
      if(suffix != null)
        sql.append(' ').append(suffix);
    }
  }

  /**
   * Converts a DateTime number into the half-open interval [start, end) that contains it under the
   * current range mode. Mode 1 truncates to the day and ends at start plus 1 on DateTime's scale.
   * Mode 2 runs from the first of the month to the first of the next, with month 12 rolling over
   * to month 1 of the following year. Mode 4 spans one calendar year.
   */
  DateTimeInterval getStaticRange(double value) {
    DateTimeInterval interval = new DateTimeInterval();
    TimeInfo t = new TimeInfo();
    DateTime.toTimeInfo(value, t);
    switch (operationRangeId) {
      case 1: //equalDateTime
        value = DateTime.create(t.year, t.month, t.day);
        interval.setStartDate(value);
        interval.setEndDate(value + 1);
        break;
      case 2: //equalMonth
        value = DateTime.create(t.year, t.month, 1);
        interval.setStartDate(value);
        t.month++;
        if(t.month > 12) {
          t.month = 1;
          t.year++;
        }
        value = DateTime.create(t.year, t.month, 1);
        interval.setEndDate(value);
        break;
      // Quarters start at months 1, 4, 7 and 10. For example, month 11 gives start month 10 of its
      // own year and end month 1 of the next year, while month 5 gives months 4 to 7 of the same
      // year. t.year stays the start year, and only the local year is advanced.
      case 3: //equalKvartal
      {
        int startMonth, endMonth;
        int year = t.year;
        if(t.month < 4) {
          startMonth = 1;
          endMonth = 4;
        }
        else if(t.month < 7) {
          startMonth = 4;
          endMonth = 7;
        }
        else if(t.month < 10) {
          startMonth = 7;
          endMonth = 10;
        }
        else {
          startMonth = 10;
          endMonth = 1;
          year ++;
        }
        t.month = startMonth;
        value = DateTime.create(t.year, t.month, 1);
        interval.setStartDate(value);
        value = DateTime.create(year, endMonth, 1);
        interval.setEndDate(value);
        break;
      }
      case 4: //equalYear
        value = DateTime.create(t.year, 1, 1);
        interval.setStartDate(value);
        value = DateTime.create(t.year + 1, 1, 1);
        interval.setEndDate(value);
        break;
      // Any other mode throws.
      default:
        throw new IllegalStateException();
    }
    return interval;
  }

  /**
   * Compares the evaluator left against interval [S, E), so the whole range acts as one point.
   * equal is S <= x AND x < E, notEqual is x < S OR x >= E, less is x < S, lessEqual is x < E,
   * greater is x >= E, and greaterEqual is x >= S. In mode 2, x <= any day of month 3 means x
   * before the first day of month 4. Note that the parameter named right holds the interval.
   */
  private void genarateRange(Param param, StringBuilder sql, Query query, DateTimeInterval right, QueryEvaluator left) throws Exception {
    switch (param.op.id) {
      case equal:
        sql.append('(');
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getStartDate(), sql, query);
        sql.append(operLessEqual.opSql);
        left.generate(sql, query);
        sql.append(" AND ");
        left.generate(sql, query);
        sql.append(operLess.opSql);
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getEndDate(), sql, query);
        sql.append(')');
        break;
      case less:
        left.generate(sql, query);
        sql.append(operLess.opSql);
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getStartDate(), sql, query);
        break;
      case greater:
        left.generate(sql, query);
        sql.append(operGraterEqual.opSql);
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getEndDate(), sql, query);
        break;
      case lessEqual:
        left.generate(sql, query);
        sql.append(operLess.opSql);
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getEndDate(), sql, query);
        break;
      case greaterEqual:
        left.generate(sql, query);
        sql.append(operGraterEqual.opSql);
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getStartDate(), sql, query);
        break;
      case notEqual:
        sql.append('(');
        left.generate(sql, query);
        sql.append(operLess.opSql);
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getStartDate(), sql, query);
        sql.append(" OR ");
        left.generate(sql, query);
        sql.append(operGraterEqual.opSql);
        QueryValueEvaluator.generateValue(DataType.DATE_TIME, right.getEndDate(), sql, query);
        sql.append(')');
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Writes one comparison in the current mode when neither side is null. A null side, or a mode
   * outside 1 to 6, falls through to unrangedGenerate.
   */
  private void generateSingleRanged(Param param, StringBuilder sql, Query query, QueryEvaluator left, QueryEvaluator right) throws Exception {
    if(!param.leftNull && !param.rightNull) {
      switch (operationRangeId) {
        case 1: // равенство по datetime
        case 2: // равенство по month
        case 3: // равенство по kvartal
        case 4: // равенство по year
          // Two constant dates compare their interval starts, so in mode 3 two days of the same
          // quarter are equal. A single constant date is widened by genarateRange against the
          // other side. Ranged flags are set only for constant values, so without one the plain
          // form is used.
          if(param.leftRanged && param.rightRanged) {
            DateTimeInterval l = getStaticRange(param.leftValue.getNumber());
            DateTimeInterval r = getStaticRange(param.rightValue.getNumber());
            QueryValueEvaluator.generateValue(DataType.DATE_TIME, l.getStartDate(), sql, query);
            sql.append(param.op.opSql);
            QueryValueEvaluator.generateValue(DataType.DATE_TIME, r.getStartDate(), sql, query);
          }
          else if(param.leftRanged) {
            DateTimeInterval l = getStaticRange(param.leftValue.getNumber());
            genarateRange(param, sql, query, l, right);
          }
          else if(param.rightRanged) {
            DateTimeInterval r = getStaticRange(param.rightValue.getNumber());
            genarateRange(param, sql, query, r, left);
          }
          else {
            unrangedGenerate(param, sql, query, left, right);
          }
          return;
        case 5: // регистронезависимое сравнение
          // Both sides are wrapped in UPPER over their string form. Like-type right sides go
          // through generateLike, and any suffix follows the closing parenthesis.
          sql.append(" UPPER(");
          left.generateAsString(sql, query);
          sql.append(')').append(param.op.opSql).append(" UPPER(");
          String suffix = null;
          switch (param.op.id) {
            case startWith:
            case notStartWith:
              suffix = right.generateLike(sql, query,false, true);
              break;
            case like:
            case notLike:
              suffix = right.generateLike(sql, query,true, true);
              break;
            default:
              right.generateAsString(sql, query);
              break;
          }
          if(suffix == null)
            sql.append(')');
          else
            sql.append(") ").append(suffix);
          return;
        case 6: // сравнение с логическим результатом
          // Boolean comparison where a null column counts as false. A constant true on the right
          // turns equal into left != false, and a constant false turns it into (left = false or
          // left is null). notEqual takes the opposite forms, and only equal and notEqual are
          // allowed.
          if(param.leftValue == null || param.rightValue == null) {
            // A constant only on the left is moved to the right through swap and dispatched again
            // through generateSingle.
            if(param.leftValue != null) {
              generateSingle(param.swap(), sql, query, right, left);
            }
            else if(param.rightValue != null) {
              boolean r = param.rightValue.getNumber() != 0;
              switch (param.op.id) {
                case equal:
                  if(r) {
                    left.generate(sql, query);
                    sql.append("!=");
                    query.generateBoolValueSql(false, sql);
                  }
                  else {
                    sql.append('(');
                    left.generate(sql, query);
                    sql.append("=");
                    query.generateBoolValueSql(false, sql);
                    sql.append(" or ");
                    left.generate(sql, query);
                    sql.append(" is null)");
                  }
                  break;
                case notEqual:
                  if(r) {
                    sql.append('(');
                    left.generate(sql, query);
                    sql.append("=");
                    query.generateBoolValueSql(false, sql);
                    sql.append(" or ");
                    left.generate(sql, query);
                    sql.append(" is null)");
                  }
                  else {
                    left.generate(sql, query);
                    sql.append("!=");
                    query.generateBoolValueSql(false, sql);
                  }
                  break;
                default:
                  throw new IllegalStateException("Невозможно использовать оператор "+param.op.opSql+" для сравнения данных логического типа");
              }
            }
            else {
              // With no constant on either side, COALESCE maps nulls to false on both sides before
              // comparing.
              sql.append(" COALESCE(");
              left.generate(sql, query);
              sql.append(",");
              query.generateBoolValueSql(false, sql);
              sql.append(")");
              sql.append(param.op.opSql).append(" COALESCE(");
              right.generate(sql, query);
              sql.append(",");
              query.generateBoolValueSql(false, sql);
              sql.append(")");
            }
            return;
          }
          // Two constants are reduced to 0 or 1 and compared literally; for example, values 5 and
          // 0 under equal give (1=0).
          int l = param.leftValue.getNumber() != 0 ? 1 : 0;
          int r = param.rightValue.getNumber() != 0 ? 1 : 0;
          sql.append('(').append(l).append(param.op.opSql).append(r).append(')');
          return;
      }
    }
    unrangedGenerate(param, sql, query, left, right);
  }

  /**
   * Writes left op (subquery), which requires the subquery on the right. Operators with a list
   * form use it, as in x IN (...) or x NOT IN (...). Others write op(...), or op ANY(...) with
   * operationAny, such as x < ANY(...).
   */
  private void generateSubject(Param param, StringBuilder sql, Query query, QueryEvaluator left, QueryEvaluator right) throws Exception {
    assert param.rightSubject != null;
    left.generate(sql, query);
    if(param.op.multipleOpSql != null) {
      sql.append(param.op.multipleOpSql).append('(');
      right.generate(sql, query);
      sql.append(')');
    }
    else {
      sql.append(param.op.opSql);
      if(operationAny)
        sql.append(" ANY");
      sql.append('(');
      right.generate(sql, query);
      sql.append(')');
    }
  }

  /**
   * A subquery on the right is written directly and one on the left is swapped to the right.
   * Everything else goes to generateSingleRanged.
   */
  private void generateSingle(Param param, StringBuilder sql, Query query, QueryEvaluator left, QueryEvaluator right) throws Exception {
    if(param.rightSubject != null) {
      generateSubject(param, sql, query, left, right);
    }
    else if(param.leftSubject != null){
      generateSubject(param.swap(), sql, query, right, left);
    }
    else {
      generateSingleRanged(param, sql, query, left, right);
    }
  }

  /**
   * Expands a list or ranged constant on the right into one comparison per element, joined by
   * expandOpSql: OR for equal and like, AND for the other operators. expandParam keeps the left
   * side's flags and describes one non-null right element. A null in the list is emitted first as
   * its own comparison. For example, x = a list of NULL, 1 and 2 with two counted elements gives
   * (x IS NULL OR x IN(1,2)).
   */
  private void expandRight(Param param, StringBuilder sql, Query query, QueryEvaluator left, QueryEvaluator right) throws Exception {
    if(param.rightValue == null) throw new IllegalStateException();
    Param expandParam = new Param(param.op);
    expandParam.leftMultiple = param.leftMultiple;
    expandParam.leftNull = param.leftNull;
    expandParam.leftRanged = param.leftRanged;
    expandParam.leftValue = param.leftValue;
    expandParam.rightMultiple = false;
    expandParam.rightRanged = param.rightRanged;
    expandParam.rightNull = false;
    int aSize = param.rightValue.getArraySize(false);
    String op = "";
    // Parentheses are added when a null comparison on a non-null left is followed by elements, or
    // when there are two or more elements.
    boolean b = (param.rightNull && !param.leftNull && aSize > 0) || aSize > 1;
    if(b)
      sql.append('(');
    if(param.rightNull) {
      if(param.leftNull) {
        unrangedGenerate(param, sql, query, left, right);
        op = param.op.expandOpSql;
      }
      else {
        expandParam.rightNull = true;
        QueryValueEvaluator qEval;
        if(param.rightValue != null)
          qEval = param.rightValue.getNull();
        else
          qEval = QueryNullEvaluator.Null;
        expandParam.rightValue = qEval;
        generateSingle(expandParam, sql, query, left, qEval);
        op = param.op.expandOpSql;
      }
    }
    // A single element is compared directly, after the joiner when a null comparison came first.
    // An empty list adds nothing beyond the null part.
    if(aSize == 1) {
      sql.append(op);
      expandParam.rightNull = false;
      expandParam.rightValue = param.rightValue.arrayTopEvaluator(false);
      generateSingle(expandParam, sql, query, left, expandParam.rightValue);
    }
    else if(aSize == 0) {
      //ничего не генерируем
    }
    else if(!param.leftRanged && !param.rightRanged && param.op.multipleOpSql != null) {
      // Unranged lists under an operator with an IN form become one left IN(...) over the elements
      // except null. A null left instead writes the constant from unrangedGenerate.
      if(param.leftNull) {
        unrangedGenerate(param, sql, query, left, right);
      }
      else {
        sql.append(op);
        left.generate(sql, query);
        sql.append(param.op.multipleOpSql).append('(');
        right.generateExceptForNull(sql, query);
        sql.append(')');
      }
    }
    else {
      // Otherwise each element is compared on its own; for example, x < (1, 2) gives (x<1 AND
      // x<2), and ranged elements each widen to their interval.
      ArrayList<QueryValueEvaluator> cl = new ArrayList<>();
      param.rightValue.getArray(cl, false);
      for(QueryValueEvaluator qEval : cl) {
        sql.append(op);
        expandParam.rightNull = false;
        expandParam.rightValue = qEval;
        generateSingle(expandParam, sql, query, left, qEval);
        op = param.op.expandOpSql;
      }
    }
    if(b)
      sql.append(')');
  }

  /**
   * Both sides are lists or ranged constants. Each left element, with a null element first when
   * present, is expanded against the whole right side by expandRight. The groups are joined by
   * leftExpandOpSql inside one pair of parentheses. With no range mode, (1, 2) = (2, 3) yields ((1
   * IN(2,3)) OR (2 IN(2,3))).
   */
  private void expandLeft(Param param, StringBuilder sql, Query query, QueryEvaluator right) throws Exception {
    if(!(param.leftValue != null && param.rightValue != null))
      throw new IllegalStateException();
    String op = "";
    Param expandParam = new Param(param.op);
    expandParam.rightMultiple = param.rightMultiple;
    expandParam.rightNull = param.rightNull;
    expandParam.rightRanged = param.rightRanged;
    expandParam.rightValue = param.rightValue;
    expandParam.leftMultiple = false;
    expandParam.leftRanged = param.leftRanged;
    expandParam.leftNull = false;
    ArrayList<QueryValueEvaluator> cl = new ArrayList<>();
    param.leftValue.getArray(cl, false);
    sql.append('(');
    if(param.leftNull) {
      expandParam.leftNull = true;
      QueryValueEvaluator qEval;
      if(param.leftValue != null) {
        qEval = param.leftValue.getNull();
      }
      else
        qEval = QueryNullEvaluator.Null;
      expandParam.leftValue = qEval;
      expandRight(expandParam, sql, query, qEval, right);
      op = param.op.leftExpandOpSql;
    }
    for(QueryValueEvaluator iqEval : cl) {
      sql.append(op);
      expandParam.leftNull = false;
      expandParam.leftValue = iqEval;
      expandRight(expandParam, sql, query, iqEval, right);
      op = param.op.leftExpandOpSql;
    }
    sql.append(')');
  }

  /**
   * Resolves each side to a subquery subject, else to a constant value, else keeps the evaluator,
   * then sets the flags that choose a path. A side is expandable when it is a list or a constant
   * under a date range mode. Only the right side is expanded on its own, so a lone expandable left
   * is swapped over, and two expandable sides go to expandLeft.
   */
  private void generateCondition(Param param, StringBuilder sql, Query query, QueryEvaluator left, QueryEvaluator right) throws Exception {
    boolean isRanged = isRanged();
    param.leftSubject = left.getSubject();
    if(param.leftSubject != null) {
      left = param.leftSubject;
    } else {
      param.leftValue = left.getValue();
      if(param.leftValue != null) {
        left = param.leftValue;
      }
    }
    param.rightSubject = right.getSubject();
    if(param.rightSubject != null) {
      right = param.rightSubject;
    } else {
      param.rightValue = right.getValue();
      if(param.rightValue != null) {
        right = param.rightValue;
      }
    }
    // A missing evaluator counts as null.
    param.leftNull = left == null || left.hasNull();
    param.rightNull = right == null || right.hasNull();
    param.leftMultiple = left != null && left.isMultipleValue();
    param.rightMultiple = right != null && right.isMultipleValue();
    param.leftRanged = param.leftValue != null && isRanged;
    param.rightRanged = param.rightValue != null && isRanged;

    boolean leftExpandable = param.leftMultiple || param.leftRanged;
    boolean rightExpandable = param.rightMultiple || param.rightRanged;
    if(!leftExpandable && !rightExpandable)
      generateSingle(param, sql, query, left, right);
    else if(!leftExpandable && rightExpandable) {
      expandRight(param, sql, query, left, right);
    }
    else if(!rightExpandable) {
      expandRight(param.swap(), sql, query, right, left);
    }
    else {
      expandLeft(param, sql, query, right);
    }
  }

  /**
   * Describes one SQL operator. The constructor reads four strings from ops in the order opSql,
   * multipleOpSql, expandOpSql, leftExpandOpSql, so each params array needs at least four entries.
   */
  private static class Oper {

    Oper(Expression.Token id, String[] ops, boolean hasEqual, boolean nullGeneration) {
      this.id = id;
      int i = 0;
      opSql = ops[i++];
      multipleOpSql = ops[i++];
      expandOpSql = ops[i++];
      leftExpandOpSql = ops[i];
      swap = null;
      this.hasEqual = hasEqual;
      this.nullGeneration = nullGeneration;
    }

    final Expression.Token id;
    final String opSql;
    /**
     * List form of the operator, such as IN. It is null when the operator can only be expanded
     * element by element.
     */
    final String multipleOpSql;
    final String expandOpSql;
    final String leftExpandOpSql;
    /**
     * Mirror operator used after swapping sides, set once by the CompareOperation constructor.
     */
    CompareOperation.Oper swap;
    /**
     * Decides both-null constants ((0=0) versus (0!=0)) and, with nullGeneration, IS NULL versus
     * IS NOT NULL.
     */
    final boolean hasEqual;
    /**
     * When false, a null right side is written with the operator itself instead of IS NULL or IS
     * NOT NULL.
     */
    final boolean nullGeneration;
  }

  /**
   * Per-call state for one comparison: the operator plus, for each side, its resolved value or
   * subquery and whether it holds a null, is a list or is a ranged constant.
   */
  private class Param { //параметры для генерации результирующей строки
    Param(Oper op){this.op = op;}
    final Oper op;
    QueryValueEvaluator leftValue = null;
    QueryValueEvaluator rightValue = null;
    QuerySubjectEvaluator leftSubject  = null;
    QuerySubjectEvaluator rightSubject = null;
    boolean leftNull;
    boolean rightNull;
    boolean leftMultiple;
    boolean rightMultiple;
    boolean leftRanged;
    boolean rightRanged;

    /**
     * Returns a new Param with every left and right field exchanged and the operator replaced by
     * its swap link, so callers can pass the operands in reverse order.
     */
    Param swap() {
      Param r = new Param(op.swap);
      r.leftValue = rightValue;
      r.rightValue = leftValue;
      r.leftNull = rightNull;
      r.rightNull = leftNull;
      r.leftMultiple = rightMultiple;
      r.rightMultiple = leftMultiple;
      r.leftRanged = rightRanged;
      r.rightRanged = leftRanged;
      r.leftSubject = rightSubject;
      r.rightSubject = leftSubject;
      return r;
    }
  };

  /**
   * Entries are opSql, multipleOpSql, expandOpSql and leftExpandOpSql. Equal joins expanded
   * elements with OR (a match with any element) and not equal with AND (different from all).
   * Ordering operators must hold against each element and have no IN form.
   */
  private static final String[] eqParams = {"=", " IN", " OR ", " OR "};
  private static final String[] notEqParams = {"!=", " NOT IN", " AND ", " AND "};
  private static final String[] ltParams = {"<", null, " AND ", " AND "};
  private static final String[] ltEqParams = {"<=", null, " AND ", " AND "};
  private static final String[] gtParams = {">", null, " AND ", " AND "};
  private static final String[] gtEqParams = {">=", null, " AND ", " AND "};
  /**
   * Like and starts-with share the same SQL text; they differ only in the third argument passed to
   * generateLike.
   */
  private static final String[] likeParams = {" like ", null, " OR ", " OR "};
  private static final String[] notLikeParams = {" not like ", null, " AND ", " AND "};
  private static final String[] startWithParams = {" like ", null, " OR ", " OR "};
  private static final String[] notStartWithParams = {" not like ", null, " AND ", " AND "};

  /**
   * The two flags are hasEqual and nullGeneration. Equal, like and starts-with write IS NULL
   * against a null, their negations write IS NOT NULL, and the ordering operators write the
   * operator itself.
   */
  private final static Oper operEqual = new Oper(Expression.Token.equal, CompareOperation.eqParams, true, true);
  private final static Oper operNotEqual = new Oper(Expression.Token.notEqual, CompareOperation.notEqParams, false, true);
  private final static Oper operLess = new Oper(Expression.Token.less, CompareOperation.ltParams, false, false);
  private final static Oper operLessEqual = new Oper(Expression.Token.lessEqual, CompareOperation.ltEqParams, false, false);
  private final static Oper operGrater = new Oper(Expression.Token.greater, CompareOperation.gtParams, false, false);
  private final static Oper operGraterEqual = new Oper(Expression.Token.greaterEqual, CompareOperation.gtEqParams, false, false);
  private final static Oper operLike = new Oper(Expression.Token.like, CompareOperation.likeParams, true, true);
  private final static Oper operNotLike = new Oper(Expression.Token.notLike, CompareOperation.notLikeParams, false, true);
  private final static Oper operStart = new Oper(Expression.Token.startWith, CompareOperation.startWithParams, true, true);
  private final static Oper operNotStart = new Oper(Expression.Token.notStartWith, CompareOperation.notStartWithParams, false, true);

}
