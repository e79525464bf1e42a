/*
 * Turns a query condition's list of terms into SQL evaluators. It extends Expression, and its
 * createEvaluator overloads, chosen by the number of arguments, map leaf, unary and binary terms
 * to QueryEvaluator objects, throwing IllegalStateException for any token they do not list.
 * Constants and input parameters are taken from the owning Query. The rootExpr flag passed to the
 * constructor reaches every field evaluator, and addTableParam and createObjectArg add terms to
 * the list directly.
 */
package inform.agent.scripts.sql.expr;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.ConstantTerm;
import inform.agent.expr.Expression;
import inform.agent.expr.OperationTerm;
import inform.agent.expr.ParameterTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constants;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryField;
import inform.agent.scripts.sql.QueryNode;
import inform.agent.scripts.sql.expr.cnd.BinaryOperation;
import inform.agent.scripts.sql.expr.cnd.BraceEvaluator;
import inform.agent.scripts.sql.expr.cnd.CompareOperation;
import inform.agent.scripts.sql.expr.cnd.InlineEvaluator;
import inform.agent.scripts.sql.expr.cnd.LogicalOperation;
import inform.agent.scripts.sql.expr.cnd.NopEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFieldEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryIgnoredEvaluator;
import inform.agent.scripts.sql.expr.cnd.QuerySubjectEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryValueEvaluator;
import inform.agent.scripts.sql.expr.cnd.UnaryOperation;
import inform.agent.scripts.sql.expr.fn.SQLAbsEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLAddDaysEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLAddMonthsEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLAddSeparators;
import inform.agent.scripts.sql.expr.fn.SQLAggregativeFunction;
import inform.agent.scripts.sql.expr.fn.SQLBlobSizeEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLCaseEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLDateExtractEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLDateValueEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLDaysBetweenEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLExists;
import inform.agent.scripts.sql.expr.fn.SQLMonthEndDateEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLMonthsBetweenEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLNVLEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLNumberToStringEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLPriorEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLRegexpSubstrEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLRoundToEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLToDateEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLToNumberEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLTruncDateEvaluator;
import inform.agent.scripts.sql.expr.fn.SQLTruncEvaluator;

import java.util.Collection;

/**
 * <p>SQL условие. Содержит выражения котрые необходимо интегрировать в SQL запрос для выборки
 * строк из таблицы выборки запроса.</p>
 */
public class Condition extends Expression<QueryEvaluator>
	{

	private final Query query;

	/**
	 * Passed to each QueryFieldEvaluator. RootQueryNode sets it only for HAVING.
	 */
	private final boolean rootExpr;

	/**
	 * Создает условие SQL запроса.
	 * @param query SQL запрос.
	 */
	public Condition (Query query, boolean rootExpr)
		{
		super (query);
		this.query = query;
		this.rootExpr = rootExpr;
		}

	/**
	 * Добавит в SQL запрос условие по параметру.
	 * @param entryId Ид-т элемента запроса.
	 * @param fieldId Ид-т поля.
	 * @param paramId Ид-т параметра.
	 */
	public void addTableParam (int entryId, int fieldId, int paramId)
		{
		// New term ids are the list size plus one, so they follow the position in the list.
		// Operation 10 is added only when terms already exist: a first call on an empty list gives
		// ids 1 to 4, and a second call adds op 10 as id 5 and then ids 6 to 8.
		if (!expr.isEmpty ()) expr.add (new OperationTerm (expr.size () + 1,
			10, this));
		expr.add (new QueryFieldTerm (expr.size () + 1, entryId, fieldId, query, this));
		expr.add (new OperationTerm (expr.size () + 1, 9, this));
		expr.add (new ParameterTerm (expr.size () + 1, paramId, this));
		}

	public Collection<Term> terms ()
		{
		// Returns the term list itself, so changes made by the caller go into this condition.
		return expr;
		}

	@Override
	public QueryEvaluator compile ()
		{
		return super.compile ();
		}

	@Override
	public Constants getConstants ()
		{
		return query.getConstants ();
		}

	@Override
	public ParametersList getParameters ()
		{
		return query.getInputParameters ();
		}

	//region Формирования выражений согласно терму
	// Общий вычислитель для пропущенных аргументов
	private final static QueryEvaluator ignoredEvaluator = new QueryIgnoredEvaluator ();

	@Override
	public QueryEvaluator createIgnored ()
		{
		// A single static instance is shared by every condition for skipped arguments.
		return ignoredEvaluator;
		}

	@Override
	public QueryEvaluator createNOP (QueryEvaluator left, QueryEvaluator right)
		{
		return new NopEvaluator (nopOperation, left, right);
		}

	@Override
	public QueryEvaluator createEvaluator (Term term)
		{
		switch (term.getToken ())
			{
			// A field on a subject node gets a subject evaluator. Any other field is evaluated
			// with this condition's rootExpr. The cast assumes field terms are QueryFieldTerm,
			// which is what createTerm and this class create.
			case field:
				QueryFieldTerm fieldTerm = (QueryFieldTerm) term;
				QueryNode node = fieldTerm.getNode ();
				if (node.isSubject ()) return new QuerySubjectEvaluator (term, node, fieldTerm.getFieldId ());
				return new QueryFieldEvaluator (fieldTerm, rootExpr);

			case param:
				ParameterTerm paramTerm = (ParameterTerm) term;
				Parameter p = paramTerm.getParameter ();
				// An unbound parameter is output as a value. A parameter bound to a query node is
				// treated like a field, using its field binding.
				node = p.getBindedToQueryNode ();
				if (node == null) return new QueryValueEvaluator (paramTerm);
				if (node.isSubject ()) return new QuerySubjectEvaluator (term, node, p.getFieldBinding ());
				return new QueryFieldEvaluator (term, node, p.getFieldBinding (), rootExpr);

			case value:
				return new QueryValueEvaluator ((ValueTerm) term);

			case globalConst:
				return new QueryValueEvaluator ((ConstantTerm) term);

			case inline:
				return new InlineEvaluator ((QueryInlineTerm) term);

			case functionTrunc:
				return new SQLTruncEvaluator (term);

			case functionRoundTo:
				return new SQLRoundToEvaluator (query, term);

			case functionAbs:
				return new SQLAbsEvaluator (term);

			case functionToNumber:
				return new SQLToNumberEvaluator (term);

			case functionNumberToString:
				return new SQLNumberToStringEvaluator (term);

			// All the date-part tokens share one evaluator class, which receives the term and
			// therefore its token.
			case functionDayOf:
			case functionMonthOf:
			case functionQuarterOf:
			case functionYearOf:
			case functionHourOf:
			case functionMinuteOf:
			case functionSecondOf:
			case functionDateOf:
				return new SQLDateExtractEvaluator (term);

			// Each truncate-date token picks its matching DatabaseCaps.TruncDateType.
			case functionTruncDateYear:
				return new SQLTruncDateEvaluator (DatabaseCaps.TruncDateType.year, term);

			case functionTruncDateMonth:
				return new SQLTruncDateEvaluator (DatabaseCaps.TruncDateType.month, term);

			case functionTruncDateQuarter:
				return new SQLTruncDateEvaluator (DatabaseCaps.TruncDateType.quarter, term);

			case functionTruncDateHour:
				return new SQLTruncDateEvaluator (DatabaseCaps.TruncDateType.hour, term);

			case functionTruncDateWeek:
				return new SQLTruncDateEvaluator (DatabaseCaps.TruncDateType.week, term);

			case functionDaysBetween:
				return new SQLDaysBetweenEvaluator (term);

			case functionMonthsBetween:
				return new SQLMonthsBetweenEvaluator (term);

			case functionAddMonths:
				return new SQLAddMonthsEvaluator (term);

			case functionAddDays:
				return new SQLAddDaysEvaluator (term);

			case functionToDate:
				return new SQLToDateEvaluator (term);

			case functionNVL:
				return new SQLNVLEvaluator (term);

			case functionBlobSize:
				return new SQLBlobSizeEvaluator (term);

			case functionRegexpSubstr:
				return new SQLRegexpSubstrEvaluator (term);

			case functionAddSeparators:
				return new SQLAddSeparators (term);

			case functionExists:
				return new SQLExists (term);

			case functionCase:
				return new SQLCaseEvaluator (term);

			case functionPrior:
				return new SQLPriorEvaluator (term);

			case functionDateValue:
				return new SQLDateValueEvaluator (term);

			case functionMonthEndDate:
				return new SQLMonthEndDateEvaluator (term);

			case functionAgrSum:
			case functionAgrAvg:
			case functionAgrCount:
			case functionAgrCountAll:
			case functionAgrMin:
			case functionAgrMax:
				return new SQLAggregativeFunction (term);

			default:
				throw new IllegalStateException ();
			}
		}

	/**
	 * add and sub appear in both this overload and the binary one. The number of arguments decides
	 * whether they are sign operators or arithmetic.
	 */
	@Override
	public QueryEvaluator createEvaluator (Term term, QueryEvaluator arg)
		{
		switch (term.getToken ())
			{
			// Унарные
			case add:
			case sub:
			case not:
				return new UnaryOperation ((OperationTerm) term, arg);

			case openBrace:
				return new BraceEvaluator (term, arg);

			default:
				throw new IllegalStateException ();
			}
		}

	@Override
	public QueryEvaluator createEvaluator (Term term, QueryEvaluator left, QueryEvaluator right)
		{
		switch (term.getToken ())
			{
			// Арифметические
			case add:
			case sub:
			case mul:
			case div:
			case mod:
				return new BinaryOperation ((OperationTerm) term, left, right);

			// Логические
			case and:
			case or:
				return new LogicalOperation ((OperationTerm) term, left, right);

				// Операции сравнения
			case equal:
			case notEqual:
			case less:
			case lessEqual:
			case greater:
			case greaterEqual:
			case like:
			case notLike:
			case startWith:
			case notStartWith:
				return new CompareOperation ((OperationTerm) term, left, right);

			default:
				throw new IllegalStateException ();
			}
		}

	@Override
	protected Term createTerm (int id)
		{
		// Term id 1 builds a query field term and id 9 an inline term. Every other id goes to the
		// base factory.
		switch (id)
			{
			case 1:
				return new QueryFieldTerm (query, this);

			case 9:
				return new QueryInlineTerm (this);

			// Иначе преобразуем через базовую функцию
			default:
				return super.createTerm (id);
			}
		}

	@Override
	protected Term createObjectArg (Term term, Object arg) throws Exception
		{
		// A QueryField arg becomes a new field term inserted at the index of term, so it ends up
		// just before term in the list. A DatasourceField is added as a value of its data type,
		// holding its current available value. Anything else goes to the base handling.
		if (arg instanceof QueryField)
			{// Формируем ссылку на поле запроса
			QueryField field = (QueryField) arg;
			QueryFieldTerm fieldTerm = new QueryFieldTerm (query, this);
			fieldTerm.setField (field.getEntryId (), field.key ());
			int index = expr.indexOf (term);
			expr.add (index, fieldTerm);
			return fieldTerm;
			}
		else if (arg instanceof DatasourceField)
			{// Формируем ссылку на поле DataSource в скриптах
			DatasourceField field = (DatasourceField) arg;
			return addValue (term, field.getDataType (), field.getAvailableValue ());
			}

		return super.createObjectArg (term, arg);
		}

	//endregion
	}
