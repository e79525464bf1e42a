/*
 * Each constant describes one database dialect and supplies the SQL text the query generator
 * splices in for it. That text covers literal rendering, sequence and procedure calls, fetch-limit
 * clauses, date arithmetic, LIKE escaping, statistics and index checks. The enum body holds
 * defaults that constants override. The month and regexp pieces are abstract, so every constant
 * must supply them, and several constants throw IllegalStateException where the dialect lacks that
 * operation. Most builders append to a StringBuilder the caller owns. Expressions are usually
 * given as begin/middle/end strings that helpers such as monthsBetween or daysBetween wrap around
 * the caller's operands. truncDate instead calls back through ArgGenerator at each point where the
 * date expression must appear.
 */
package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.sql.engine.AggregateFunction;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.SqlParameter;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Класс для хранения особенностей разных СУБД, типа версии jdbc драйвера.
 *
 */
public enum DatabaseCaps
{
	
	/**
	 * Параметры для JDBC/ODBC-драйвера, в качестве сравнения значений null
	 * использует наинизший возможный приоритет.
	 */
	ODBC(true, "length", "||", DbCapsConst.stdFunctions, DbCapsConst.DEFAULT_LIKE_TEMPLATE)
	{
		// This dialect has no month difference, month addition or regexp substring, so each of
		// these required pieces throws IllegalStateException and callers must not build such
		// expressions for it.
		@Override
		public String monthsBetweenBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public boolean addMonthsDateFirstArg()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrEnd()
		{
			throw new IllegalStateException();
		}
	},
	
	/**
	 * Параметры для Oracle JDBC/OCI-драйвера, в качестве сравнения значений null
	 * использует НЕнаинизший возможный приоритет.
	 */
	ORACLE(false, "length", "||", DbCapsConst.oracleFunctions, DbCapsConst.DEFAULT_LIKE_TEMPLATE)
	{
		// Overrides the base false, reporting that an explicit null ordering can be requested for
		// this dialect.
		@Override
		public boolean isNullSortSupport()
		{
			return true;
		}

		@Override
		public String c_dateTime2sql(double val)
		{
			// The day-number value is turned into a Calendar; Calendar.MONTH is zero-based, so
			// month index 0 is printed as 01.
			Calendar calValue = DateTime.toCalendar(val);
			String dateStr = String.format("%04d-%02d-%02d %02d:%02d:%02d",
				calValue.get(Calendar.YEAR), calValue.get(Calendar.MONTH) + 1, calValue.get(Calendar.DAY_OF_MONTH),
				calValue.get(Calendar.HOUR_OF_DAY), calValue.get(Calendar.MINUTE), calValue.get(Calendar.SECOND));
			// The text is parsed through TO_DATE with an explicit mask instead of relying on the
			// session's default date format.
			return "TO_DATE('" + dateStr + "', 'YYYY-MM-DD HH24:MI:SS')";
		}

		@Override
		public void g_storedProcedureExecuteSql(CharSequence params, CharSequence name, CharSequence fields, StringBuilder sql)
		{
			// The procedure result is read as a table function; parentheses around params are
			// added only when params is non-empty, e.g. fields f, name p, params ?,? gives select
			// f from Table(p(?,?)).
			sql.append("select ").append(fields).append(" from Table(").append(name);
			if (params != null && params.length() > 0)
				sql.append('(').append(params).append(')');
			sql.append(')');
		}

		@Override
		public String g_selectFromSequenceSQL(DatabaseDescriptor database, String sequenceName, boolean asString)
		{
			StringBuilder sql = new StringBuilder();
			String scheme = database.getScheme();
			sql.append("select ");
			if (asString)
				sql.append("CAST(");
			// The schema prefix is added only when a schema is set and the sequence name is not
			// already qualified with a dot; a non-empty instance is appended after '@' as a
			// database link.
			if (scheme != null && !scheme.isEmpty() && !sequenceName.contains("."))
				sql.append(scheme).append('.');
			sql.append(sequenceName).append(".NEXTVAL");
			String instance = database.getInstance();
			if (instance != null && !instance.isEmpty())
				sql.append('@').append(instance);
			sql.append(" F");
			if (asString)
				sql.append(" as varchar2)");
			sql.append(" from dual");
			return sql.toString();
		}

		@Override
		public String g_selectResultStoredProcSQL(DatabaseDescriptor database, String procName, boolean asString)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			if (asString)
				sql.append("CAST(");
			// The procedure name is emitted verbatim, with no schema prefix and no argument
			// parentheses.
			sql.append(procName);
			if (asString)
				sql.append(" as varchar2)");
			sql.append(" F");
			sql.append(" from dual");
			return sql.toString();
		}

		@Override
		public void appendSequenceToFields(DatabaseDescriptor database, String sequenceName, StringBuilder sql)
		{
			// Uses the same qualification rules as g_selectFromSequenceSQL, but appends the bare
			// NEXTVAL expression into a field list instead of building a whole select.
			String scheme = database.getScheme();
			if (scheme != null && !scheme.isEmpty() && !sequenceName.contains("."))
				sql.append(scheme).append('.');
			sql.append(sequenceName).append(".NEXTVAL");
			String instance = database.getInstance();
			if (instance != null && !instance.isEmpty())
				sql.append('@').append(instance);
		}

		@Override
		public void appendStoredProcToFields(DatabaseDescriptor database, String procName, StringBuilder sql)
		{
			sql.append(procName);
		}

		@Override
		public String getEmptyFromSQL()
		{
			// Oracle selects without a real table must read from dual, so this replaces the base
			// empty string.
			return " from dual";
		}

		@Override
		public String truncateTableRecords()
		{
			// Uses TRUNCATE instead of the base "delete from".
			return "truncate table ";
		}

		@Override
		public StringBuilder fetchLimitBeginning(int fetchLimit, StringBuilder sql)
		{
			if (fetchLimit <= 0)
				return sql;
			// A non-positive limit adds nothing. The FIRST_ROWS hint only steers the optimizer;
			// the actual row cap comes from fetchLimitEnding.
			return sql.append(" /*+FIRST_ROWS(").append(fetchLimit).append(")*/ ");
		}

		@Override
		public StringBuilder fetchLimitEnding(int fetchLimit, StringBuilder sql)
		{
			if (fetchLimit <= 0)
				return sql;
			// Wraps the whole finished query, so it must run after the statement is complete; e.g.
			// limit 10 turns select a from t into select * from(select a from t) where ROWNUM <=
			// 10.
			return sql.insert(0, "select * from(").append(") where ROWNUM <= ").append(fetchLimit);
		}

		@Override
		public StringBuilder fetchLimitWrap(int fetchLimit, StringBuilder sql)
		{
			// The wrap form and the ending form are the same subquery wrapper for this dialect.
			return fetchLimitEnding(fetchLimit, sql);
		}

		@Override
		public void lpad(StringBuilder sql, String field, int size)
		{
			sql.append(" LPAD(").append(field).append(',').append(size).append(')');
		}

		@Override
		public boolean canLogNodeID()
		{
			return true;
		}

		@Override
		public String monthsBetweenBegin()
		{
			// monthsBetween assembles MONTHS_BETWEEN(date1,date2) from this piece and the two
			// below.
			return "MONTHS_BETWEEN(";
		}

		@Override
		public String monthsBetweenMiddle()
		{
			return ",";
		}

		@Override
		public String monthsBetweenEnd()
		{
			return ")";
		}

		@Override
		public String addMonthsBegin()
		{
			return "ADD_MONTHS(";
		}

		@Override
		public String addMonthsMiddle()
		{
			return ",";
		}

		@Override
		public String addMonthsEnd()
		{
			return ")";
		}

		@Override
		public boolean addMonthsDateFirstArg()
		{
			// ADD_MONTHS takes the date before the month count, so this reports the date as the
			// first argument.
			return true;
		}

		@Override
		public String regexpSubstrBegin()
		{
			return "REGEXP_SUBSTR(";
		}

		@Override
		public String regexpSubstrMiddle()
		{
			return ",";
		}

		@Override
		public String regexpSubstrEnd()
		{
			return ")";
		}

		@Override
		public void truncDate(StringBuilder sql, ArgGenerator date, TruncDateType tdt)
		{
			String format;
			// Each truncation kind maps to a TRUNC format model (Q for quarter, IW for ISO week).
			// none, the default, emits the date untouched with no TRUNC call.
			switch (tdt)
			{
				case year:
					format = "YEAR";
					break;
				case month:
					format = "MONTH";
					break;
				case quarter:
					format = "Q";
					break;
				case hour:
					format = "HH24";
					break;
				case week:
					format = "IW";
					break;
				default:
					date.generate();
					return;
			}
			sql.append("TRUNC(");
			// The callback runs exactly where the date expression must sit inside TRUNC( ... ,
			// 'fmt').
			date.generate();
			sql.append(", '").append(format).append("')");
		}
		
		@Override
		public String g_gatherTableStatsSQL(DatabaseDescriptor database, TableDescriptor table)
		{
			// Schema and raw table name are spliced into an anonymous PL/SQL block;
			// estimate_percent 100 makes the statistics read every row.
			return "BEGIN dbms_stats.gather_table_stats(ownname=>'"+database.getScheme()+"', tabname=>'"+table.getRawName()+"',estimate_percent=>100); END;";
		}

		@Override
		public String toNumberFunction()
		{
			return "TO_NUMBER(";
		}

		@Override
		public String toNumberSuffix()
		{
			return ")";
		}

		@Override
		public SqlParameter intervalParameter(StringBuilder sql, double value)
		{
			sql.append("NUMTODSINTERVAL(?, 'second')");
			// The value is in days; times 24*60*60 and truncated to whole seconds by the long
			// cast, e.g. 1.5 days binds 129600 to NUMTODSINTERVAL(?, 'second').
			return new SqlParameter().setDouble((long)(value * 24 * 60 * 60));
		}

		@Override
		public boolean callFunctionSql(StringBuilder sql, DatabaseDescriptor dd, String name, String fields,
			DatabaseType.FunctionArgument[] args, boolean asFunction)
		{
			// Non-null fields select from a table function; otherwise the call becomes an
			// anonymous block, and asFunction adds a "? :=" output placeholder in front of the
			// call.
			if (fields != null)
				sql.append("SELECT").append(fields).append(" FROM TABLE(");
			else
			{
				sql.append("BEGIN ");
				if (asFunction)
					sql.append("? := ");
			}
			sql.append(name).append('(');
			if (args != null)
			{
				for (int i = 0; i < args.length; ++i)
				{
					if (i != 0)
						sql.append(',');
					DatabaseType.FunctionArgument arg = args[i];
					// Boolean arguments are written as true/false/null literals and flagged
					// inlined, so no placeholder is produced for them. Every other argument gets
					// '?' and has its flag reset to false, which tells the binder which arguments
					// still need values.
					if (arg.sqlType == SqlDataType.BOOLEAN)
					{
						if (arg.value == null)
							sql.append("null");
						else if (ValueCaster.toBoolean(arg.value))
							sql.append("true");
						else
							sql.append("false");
						arg.inlined = true;
					}
					else
					{
						sql.append('?');
						arg.inlined = false;
					}
				}
			}
			sql.append(')');
			if (fields != null)
				sql.append(')');
			else
				sql.append("; END;");
			// Returns true exactly when the block form was built, i.e. fields was null.
			return fields == null;
		}

		@Override
		public void formatDateTime(int formatId, String field, StringBuilder sql)
		{
			String fmt;
			// Ids 401–410 and 412 select a to_char mask; any other id, 411 included, falls to the
			// base, which emits the field unformatted.
			switch (formatId)
			{
				case 401:
					fmt = "DD.MM.YYYY";
					break;
				case 402:
					fmt = "MM.YYYY";
					break;
				case 403:
					fmt = "YYYY";
					break;
				case 404:
					fmt = "HH24:MI";
					break;
				case 405:
					fmt = "HH24:MI:SS";
					break;
				case 406:
					fmt = "DD.MM.YYYY HH24:MI";
					break;
				case 407:
					fmt = "HH24";
					break;
				case 408:
					fmt = "DD";
					break;
				case 409:
					fmt = "DD.MM";
					break;
				case 410:
					fmt = "DD.MM.YYYY HH24:MI:SS";
					break;
				case 412:
					fmt = "YYYY.MM.DD";
					break;
				default:
					super.formatDateTime(formatId, field, sql);
					return;
			}
			sql.append("to_char(").append(field).append(", '").append(fmt).append("')");
		}

		@Override
		public String currentDateTime()
		{
			return "SYSDATE";
		}

		@Override
		public String getIndexesValidationSql()
		{
			// Lists indexes whose status is not VALID, with the index name first and the table
			// name second, as the base contract for this method requires.
			return "SELECT INDEX_NAME, TABLE_NAME FROM USER_INDEXES WHERE STATUS <> 'VALID' "
				+ "ORDER BY TABLE_NAME";
		}
		
		@Override
		public boolean isAnsiHierarchicSyntax()
		{
			return false;
		}
	},
	/**
	 * Параметры для JDBC-драйвера MS SQL Server, в качестве сравнения значений null
	 * использует наинизший возможный приоритет.
	 *
	 */
	MSSQL(true, "datalength", "+", DbCapsConst.mssqlFunctions, DbCapsConst.MSSQL_LIKE_TEMPLATE)
	{
		@Override
		public StringBuilder fetchLimitTop(int fetchLimit, StringBuilder sql)
		{
			// TOP must follow SELECT directly, so the top form reuses fetchLimitBeginning; a
			// non-positive limit leaves sql unchanged.
			return fetchLimitBeginning(fetchLimit, sql);
		}

		@Override
		public String c_dateTime2sql(double val)
		{
			Calendar calValue = DateTime.toCalendar(val);
			// Unlike the Oracle variant, milliseconds are included, and CONVERT style 121 reads
			// the yyyy-mm-dd hh:mi:ss.mmm text.
			String dateStr = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",
				calValue.get(Calendar.YEAR), calValue.get(Calendar.MONTH) + 1, calValue.get(Calendar.DAY_OF_MONTH),
				calValue.get(Calendar.HOUR_OF_DAY), calValue.get(Calendar.MINUTE), calValue.get(Calendar.SECOND),
				calValue.get(Calendar.MILLISECOND));
			return "CONVERT(datetime, '" + dateStr + "', 121)";
		}

		@Override
		public void g_storedProcedureExecuteSql(CharSequence params, CharSequence name, CharSequence fields, StringBuilder sql)
		{
			// Params are appended directly after the name with no parentheses, and fields is not
			// used by this form.
			sql.append("exec ").append(name).append(params);
		}

		@Override
		public StringBuilder fetchLimitBeginning(int fetchLimit, StringBuilder sql)
		{
			if (fetchLimit <= 0)
				return sql;
			// e.g. limit 5 appends " top 5 "; zero or negative appends nothing.
			return sql.append(" top ").append(fetchLimit).append(' ');
		}

		@Override
		public String monthsBetweenBegin()
		{

			// The month difference is approximated as a DATEDIFF in seconds divided by a fixed
			// constant, so the result can be fractional.
			return "(DATEDIFF(second, ";
		}

		@Override
		public String monthsBetweenMiddle()
		{

			return ",";
		}

		@Override
		public String monthsBetweenEnd()
		{

			return ") / 2629746)";
		}

		@Override
		public String addMonthsBegin()
		{

			// Assembles DATEADD(second, (count*2629746), date): the month count is scaled to
			// seconds and comes first, which is why addMonthsDateFirstArg returns false.
			return "DATEADD(second, (";
		}

		@Override
		public String addMonthsMiddle()
		{

			return "*2629746), ";
		}

		@Override
		public String addMonthsEnd()
		{

			return ")";
		}

		@Override
		public boolean addMonthsDateFirstArg()
		{

			return false;
		}

		@Override
		public String regexpSubstrBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public void truncDate(StringBuilder sql, ArgGenerator date, TruncDateType tdt)
		{
			// Each kind rebuilds a datetime from text parts with style 121. The quarter's first
			// month is 1+3*(quarter-1), e.g. quarter 3 gives month 7. The date callback runs once
			// per part, so the date expression is repeated up to four times.
			switch (tdt)
			{
				case year:
					sql.append("CONVERT(datetime, CONVERT(varchar, YEAR(");
					date.generate();
					sql.append("))+'-01-01', 121)");
					break;
				case month:
					sql.append("CONVERT(datetime, CONVERT(varchar, YEAR(");
					date.generate();
					sql.append("))+'-'+CONVERT(varchar, MONTH(");
					date.generate();
					sql.append("))+'-01', 121)");
					break;
				case quarter:
					sql.append("CONVERT(datetime, CONVERT(varchar, YEAR(");
					date.generate();
					sql.append("))+'-'+CONVERT(varchar, (1+3*(DATEPART(QUARTER,");
					date.generate();
					sql.append(")-1)))+'-01', 121)");
					break;
				case hour:
					sql.append("CONVERT(datetime, CONVERT(varchar, YEAR(");
					date.generate();
					sql.append("))+'-'+CONVERT(varchar, MONTH(");
					date.generate();
					sql.append("))+'-'+CONVERT(varchar, DAY(");
					date.generate();
					sql.append("))+' '+CONVERT(varchar, DATEPART(hour,");
					date.generate();
					sql.append("))+':00:00', 121)");
					break;
				case week:
					// Subtracts (weekday-1) days. datepart(dw) follows the session's DATEFIRST
					// setting, so the day treated as week start depends on that setting.
					sql.append("dateadd(dd, 1 - datepart(dw, ");
					date.generate();
					sql.append("), ");
					date.generate();
					sql.append(')');
					break;
				default:
					// Only none reaches here, and the base throws InformException for it.
					super.truncDate(sql, date, tdt);
					return;
			}
		}

		@Override
		public String stringToDateBegin()
		{
			return "CONVERT(datetime, ";
		}

		@Override
		public String stringToDateEnd()
		{
			// Style 103 reads day/month/year text into a datetime.
			return ", 103)";
		}

		@Override
		public String numberToStringFunction()
		{
			return "CONVERT(VARCHAR, ";
		}

		@Override
		public String numberToStringSuffix()
		{
			return ")";
		}

		@Override
		public String toMaxStringPrefix()
		{

			return "CONVERT(VARCHAR(MAX), ";
		}

		@Override
		public String toMaxStringSuffix()
		{

			return ")";
		}

		@Override
		public void dateTimeToStringFunction(StringBuilder sql, String date)
		{

			// Style 104 gives the day.month.year part and style 108 the hh:mi:ss part; they are
			// joined with a space.
			sql.append("(CONVERT(VARCHAR(10), ").append(date).append(", 104)").append("+' '+CONVERT(VARCHAR(10), ").append(date).append(", 108))");
		}

		@Override
		public void addSelectForUpdate(StringBuilder sql)
		{
			// do nothing
		}

		@Override
		public String currentDateTime()
		{
			return "GetDate()";
		}

		@Override
		public String c_interval2sql(double val)
		{
			// Intervals are rendered as a plain float count of days via c_float2sql instead of the
			// base interval literal.
			return c_float2sql(val);
		}
		
		@Override
		public String g_gatherTableStatsSQL(DatabaseDescriptor database, TableDescriptor table)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE STATISTICS ");
			// The table name is formatted by the descriptor's appendTableRawName.
			database.appendTableRawName(table.getRawName(), sql);
			return sql.toString();
		}
	},
	/**
	 * Параметры для JDBC-драйвера, в качестве сравнения значений null
	 * использует наинизший возможный приоритет.
	 */
	JDBC(true, "length", "||", DbCapsConst.stdFunctions, DbCapsConst.DEFAULT_LIKE_TEMPLATE)
	{
		@Override
		public String monthsBetweenBegin()
		{
			// As with the ODBC constant, month arithmetic and regexp substring are unavailable
			// here, so every such piece throws IllegalStateException.
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public boolean addMonthsDateFirstArg()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrEnd()
		{
			throw new IllegalStateException();
		}

	},
	/**
	 * Параметры для PostgreSQL. Имеется поддержка сравнения значений null,
	 * то есть можно принудительно указать якобы "наинизший",
	 * или "наивысший", приоритет для null'ов.
	 */
	POSTGRESQL(false, "length", "||", DbCapsConst.stdFunctions, DbCapsConst.DEFAULT_LIKE_TEMPLATE)
	{
		@Override
		public boolean isNullSortSupport()
		{
			return true;
		}

		@Override
		public String c_string2sql(String val, boolean typed)
		{
			// Escapes through the base with typed=false, then appends ::text when typed; e.g. it's
			// becomes 'it'||''''||'s'::text.
			String sql = super.c_string2sql(val, false);
			if (typed)
				return sql + "::text";
			return sql;
		}

		@Override
		public String c_dateTime2sql(double val)
		{
			Calendar calValue = DateTime.toCalendar(val);
			String dateStr = String.format("%04d-%02d-%02d %02d:%02d:%02d",
				calValue.get(Calendar.YEAR), calValue.get(Calendar.MONTH) + 1, calValue.get(Calendar.DAY_OF_MONTH),
				calValue.get(Calendar.HOUR_OF_DAY), calValue.get(Calendar.MINUTE), calValue.get(Calendar.SECOND));
			// to_timestamp with an explicit mask; the leading space separates it from preceding
			// text.
			return " to_timestamp('" + dateStr + "', 'YYYY-MM-DD HH24:MI:SS')";
		}

		@Override
		public String c_zeroTime2sql()
		{
			// Returns a fixed timestamp expression instead of converting 0.0 through
			// c_dateTime2sql as the base does.
			return "timezone('Europe/Moscow'::text, '1899-12-30 00:00:00+03'::timestamp with time zone)";
		}

		@Override
		public String c_bool2sql(boolean val)
		{
			return val ? "true" : "false";
		}

		@Override
		public String g_selectFromSequenceSQL(DatabaseDescriptor database, String sequenceName, boolean asString)
		{
			StringBuilder sql = new StringBuilder();
			String scheme = database.getScheme();
			// Emits nextval('seq') with the name passed as a string argument and qualified by the
			// same schema rule as Oracle; asString is not used here and no FROM is added.
			sql.append("select nextval('");
			if (scheme != null && !scheme.isEmpty() && !sequenceName.contains("."))
				sql.append(scheme).append('.');
			sql.append(sequenceName).append("')");
			return sql.toString();
		}

		@Override
		public String g_selectResultStoredProcSQL(DatabaseDescriptor database, String procName, boolean asString)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			if (asString)
				sql.append("CAST(");
			// Calls the procedure with empty parentheses; asString wraps the call in CAST(... as
			// text).
			sql.append(procName).append("()");
			if (asString)
				sql.append(" as text)");
			sql.append(" F");
			return sql.toString();
		}

		@Override
		public void appendSequenceToFields(DatabaseDescriptor database, String sequenceName, StringBuilder sql)
		{
			String scheme = database.getScheme();
			sql.append("nextval('");
			if (scheme != null && !scheme.isEmpty() && !sequenceName.contains("."))
				sql.append(scheme).append('.');
			sql.append(sequenceName).append("')");
		}

		@Override
		public void appendStoredProcToFields(DatabaseDescriptor database, String procName, StringBuilder sql)
		{
			sql.append(procName).append("()");
		}

		@Override
		public StringBuilder fetchLimitEnding(int fetchLimit, StringBuilder sql)
		{
			if (fetchLimit <= 0)
				return sql;
			// The limit goes after the query as LIMIT n; fetchLimitBottom reuses this form.
			sql.append(" LIMIT ").append(fetchLimit);
			return sql;
		}

		@Override
		public StringBuilder fetchLimitBottom(int fetchLimit, StringBuilder sql)
		{
			return fetchLimitEnding(fetchLimit, sql);
		}

		@Override
		public String daysBetweenBegin()
		{
			// The days difference is the epoch-second difference divided by 86400, cast to
			// numeric; the base subtracts the dates directly.
			return "cast(extract(epoch from (";
		}

		@Override
		public String daysBetweenMiddle()
		{
			return ")-(";
		}

		@Override
		public String daysBetweenEnd()
		{
			return "))/86400 as numeric)";
		}

		@Override
		public String monthsBetweenBegin()
		{
			// Splits age(date1,date2) into years*12 + months + days/31, e.g. an age of 1 year 2
			// months 15 days gives 12+2+15/31 ≈ 14.48.
			return "cast((select extract(year from age)*12+extract(month from age)+(extract(day from age))/31 from age(";
		}

		@Override
		public String monthsBetweenMiddle()
		{
			return ",";
		}

		@Override
		public String monthsBetweenEnd()
		{
			return ") as age) as numeric)";
		}

		@Override
		public String addMonthsBegin()
		{
			// Assembles (date+cast(cast(n as text)||'months' as interval)), e.g. n=3 builds the
			// interval '3months'; the date comes first, hence true below.
			return "(";
		}

		@Override
		public String addMonthsMiddle()
		{
			return "+cast(cast(";
		}

		@Override
		public String addMonthsEnd()
		{
			return " as text)||'months' as interval))";
		}

		@Override
		public boolean addMonthsDateFirstArg()
		{
			return true;
		}

		// Same shape as the month addition, with a 'days' interval.
		@Override
		public String addDaysBegin()
		{
			return "(";
		}

		@Override
		public String addDaysMiddle()
		{
			return "+cast(cast(";
		}

		@Override
		public String addDaysEnd()
		{
			return " as text)||'days' as interval))";
		}

		@Override
		public String regexpSubstrBegin()
		{
			// substring(str from pattern) is PostgreSQL's regex form of substring.
			return "substring(";
		}

		@Override
		public String regexpSubstrMiddle()
		{
			return " from ";
		}

		@Override
		public String regexpSubstrEnd()
		{
			return ")";
		}

		@Override
		public void truncDate(StringBuilder sql, ArgGenerator date, TruncDateType tdt)
		{
			String format;
			// date_trunc takes the unit name first; none emits the date untouched.
			switch (tdt)
			{
				case year:
					format = "year";
					break;
				case month:
					format = "month";
					break;
				case quarter:
					format = "quarter";
					break;
				case hour:
					format = "hour";
					break;
				case week:
					format = "week";
					break;
				default:
					date.generate();
					return;
			}
			sql.append("date_trunc('").append(format).append("', ");
			date.generate();
			sql.append(")");
		}

		@Override
		public void lpad(StringBuilder sql, String field, int size)
		{
			// Passes '0' as the fill character, so values are zero-padded rather than space-padded
			// as in the Oracle and H2 forms.
			sql.append(" LPAD(").append(field).append(',').append(size).append(", '0')");
		}

		@Override
		public SqlParameter intervalParameter(StringBuilder sql, double value)
		{
			sql.append("cast(? as interval)");
			// Days are converted to whole seconds and bound as text like "43200 second" for 0.5
			// day, which the SQL casts to interval.
			final String v = (long)(value * 24 * 60 * 60) + " second";
			return new SqlParameter().setString(v);
		}

		@Override
		public String enquoteIfNeed(String name)
		{
			// A name that already starts with a double quote is left alone. limit and notnull are
			// quoted in lower case, so LIMIT becomes "limit"; every other name is returned
			// unchanged.
			if (Strings.startsWith(name, '\"'))
				return name;
			final String lname = name.toLowerCase();
			if ("limit".equals(lname))
				return "\"" + lname + "\"";
			if ("notnull".equals(lname))
				return "\"" + lname + "\"";
			return name;
		}
		
		@Override
		public void formatDateTime(int formatId, String field, StringBuilder sql)
		{
			String fmt;
			// Uses the same id-to-mask mapping as the Oracle constant; unknown ids fall to the
			// base.
			switch (formatId)
			{
				case 401:
					fmt = "DD.MM.YYYY";
					break;
				case 402:
					fmt = "MM.YYYY";
					break;
				case 403:
					fmt = "YYYY";
					break;
				case 404:
					fmt = "HH24:MI";
					break;
				case 405:
					fmt = "HH24:MI:SS";
					break;
				case 406:
					fmt = "DD.MM.YYYY HH24:MI";
					break;
				case 407:
					fmt = "HH24";
					break;
				case 408:
					fmt = "DD";
					break;
				case 409:
					fmt = "DD.MM";
					break;
				case 410:
					fmt = "DD.MM.YYYY HH24:MI:SS";
					break;
				case 412:
					fmt = "YYYY.MM.DD";
					break;
				default:
					super.formatDateTime(formatId, field, sql);
					return;
			}
			sql.append("to_char(").append(field).append(", '").append(fmt).append("')");
		}

		@Override
		public String tranformSqlParameter(FieldDescriptor fd)
		{
			// Only BLOB fields marked TSVECTOR get their placeholder wrapped in
			// to_tsvector('russian', ?::text); every other field binds a plain '?'.
			if (fd.getType() == DataType.BLOB && fd.getPostgreSQLReviewType() == FieldDescriptor.PostgreSQLReviewType.TSVECTOR)
				return "to_tsvector('russian',?::text)";
			return "?";
		}
		
		@Override
		public String getIndexesValidationSql()
		{
			// Reads pg_index for entries with indisvalid false, skipping system schemas; the table
			// column is schema-qualified as schema.table.
			return "SELECT c1.relname AS INDEX_NAME, n.nspname || '.' || c2.relname AS TABLE_NAME "
				+ "FROM pg_catalog.pg_index i "
				+ "JOIN pg_catalog.pg_class AS c1 ON i.indexrelid = c1.oid "
				+ "LEFT JOIN pg_catalog.pg_namespace AS n ON n.oid = c1.relnamespace "
				+ "JOIN pg_catalog.pg_class AS c2 ON i.indrelid = c2.oid "
				+ "WHERE NOT indisvalid AND n.nspname NOT IN ('pg_catalog', 'pg_toast', 'information_schema') "
				+ "ORDER BY TABLE_NAME";
		}
		
		@Override
		public String g_gatherTableStatsSQL(DatabaseDescriptor database, TableDescriptor table)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("ANALYZE ");
			database.appendTableRawName(table.getRawName(), sql);
			return sql.toString();
		}
		
		@Override
		public boolean isPostgreSqlHierarchicSyntax()
		{
			return true;
		}

		public void typifySuffix(DataType dataType, StringBuilder sql)
		{
			// Appends a PostgreSQL cast for each listed type; types not listed, such as BLOB, get
			// no suffix.
			switch (dataType)
			{
				case DIRECTORY, METATREE_NODE, PRIMARY_KEY:
					sql.append("::double precision");
					break;
				case FLOAT, INTERVAL:
					sql.append("::numeric");
					break;
				case INTEGER:
					sql.append("::integer");
					break;
				case BOOLEAN:
					sql.append("::boolean");
					break;
				case STRING, UNICODE:
					sql.append("::character varying");
					break;
				case DATE_TIME:
					sql.append("::timestamp without time zone");
					break;
				case FILE:
					sql.append("::character varying");
					break;
				case GEOMETRY:
					sql.append("::geometry");
					break;
			}
		}

		public void typifySuffixCompat(DataType dataType, StringBuilder sql)
		{
			// Matches typifySuffix except that STRING and UNICODE cast to text instead of
			// character varying.
			switch (dataType)
			{
				case DIRECTORY, METATREE_NODE, PRIMARY_KEY:
					sql.append("::double precision");
					break;
				case FLOAT, INTERVAL:
					sql.append("::numeric");
					break;
				case INTEGER:
					sql.append("::integer");
					break;
				case BOOLEAN:
					sql.append("::boolean");
					break;
				case STRING, UNICODE:
					sql.append("::text");
					break;
				case DATE_TIME:
					sql.append("::timestamp without time zone");
					break;
				case FILE:
					sql.append("::character varying");
					break;
				case GEOMETRY:
					sql.append("::geometry");
					break;
			}
		}
		
		@Override
		public String aggregativePrefix(DataType dataType, AggregateFunction function)
		{
			// For booleans, Min maps to bool_and and Max to bool_or; other functions and types
			// fall through to the base prefix.
			if (dataType == DataType.BOOLEAN)
				switch (function)
				{
					case Min:
						return "bool_and(";
					case Max:
						return "bool_or(";
				}
			return super.aggregativePrefix(dataType, function);
		}
	},
	/**
	 * Параметры для MySQL.
	 */
	MYSQL(false, "length", "||", DbCapsConst.stdFunctions, null)
	{

		// The month and regexp pieces throw IllegalStateException. The null LIKE template passed
		// to the constructor means getEscapeLikeChar always returns 0 for this dialect.
		@Override
		public String monthsBetweenBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public boolean addMonthsDateFirstArg()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrEnd()
		{
			throw new IllegalStateException();
		}
		
		@Override
		public String g_gatherTableStatsSQL(DatabaseDescriptor database, TableDescriptor table)
		{
			// ANALYZE TABLE followed by the name formatted by the descriptor.
			StringBuilder sql = new StringBuilder();
			sql.append("ANALYZE TABLE ");
			database.appendTableRawName(table.getRawName(), sql);
			return sql.toString();
		}
	},
	
	/**
	 * Параметры для H2, в качестве сравнения значений null использует наинизший
	 * возможный приоритет.
	 */
	H2(true, "length", "||", DbCapsConst.stdFunctions, DbCapsConst.DEFAULT_LIKE_TEMPLATE)
	{
		@Override
		public String c_dateTime2sql(double val)
		{
			Calendar calValue = DateTime.toCalendar(val);
			String dateStr = String.format("%04d-%02d-%02d %02d:%02d:%02d",
				calValue.get(Calendar.YEAR), calValue.get(Calendar.MONTH) + 1, calValue.get(Calendar.DAY_OF_MONTH),
				calValue.get(Calendar.HOUR_OF_DAY), calValue.get(Calendar.MINUTE), calValue.get(Calendar.SECOND));
			// A standard TIMESTAMP literal, wrapped in parentheses.
			return "(TIMESTAMP '" + dateStr + "')";
		}

		@Override
		public StringBuilder fetchLimitEnding(int fetchLimit, StringBuilder sql)
		{
			if (fetchLimit <= 0)
				return sql;
			// Appends LIMIT n at the end; zero or negative adds nothing.
			sql.append(" LIMIT ").append(fetchLimit);
			return sql;
		}

		@Override
		public StringBuilder fetchLimitBottom(int fetchLimit, StringBuilder sql)
		{
			return fetchLimitEnding(fetchLimit, sql);
		}

		@Override
		public String c_bool2sql(boolean val)
		{
			return val ? "true" : "false";
		}

		@Override
		public String g_selectFromSequenceSQL(DatabaseDescriptor database, String sequenceName, boolean asString)
		{
			// The sequence name is formatted through appendTableRawName instead of the schema rule
			// other constants use; asString is not used here.
			StringBuilder sql = new StringBuilder();
			sql.append("select nextval('");
			database.appendTableRawName(sequenceName, sql);
			sql.append("')");
			return sql.toString();
		}

		@Override
		public void lpad(StringBuilder sql, String field, int size)
		{
			sql.append(" LPAD(").append(field).append(',').append(size).append(')');
		}
		
		@Override
		public int calculateUpdatesCount(int[] batchResult, java.sql.Statement statement)
		{
			// Sums every batch entry; the statement is not consulted, and an empty batch gives 0.
			int result = 0;
			for (int c : batchResult)
				result += c;
			return result;
		}
		
		@Override
		public String monthsBetweenBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String monthsBetweenEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public String addMonthsBegin()
		{

			// Assembles DATEADD('MONTH', count, date): the count comes before the date, hence
			// false below.
			return "DATEADD('MONTH', ";
		}

		@Override
		public String addMonthsMiddle()
		{

			return ", ";
		}

		@Override
		public String addMonthsEnd()
		{

			return ")";
		}

		@Override
		public boolean addMonthsDateFirstArg()
		{

			return false;
		}

		@Override
		public String regexpSubstrBegin()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrMiddle()
		{
			throw new IllegalStateException();
		}

		@Override
		public String regexpSubstrEnd()
		{
			throw new IllegalStateException();
		}

		@Override
		public void truncDate(StringBuilder sql, ArgGenerator date, TruncDateType tdt)
		{
			// Rebuilds the truncated value as text parsed by PARSEDATETIME, e.g.
			// '01-'||MONTH(d)||'-'||YEAR(d) read with dd-MM-yyyy. There is no quarter case, so
			// quarter and none reach the base, which throws.
			switch (tdt)
			{
				case year:
					sql.append("PARSEDATETIME('01-01-'||YEAR(");
					date.generate();
					sql.append("), 'dd-MM-yyyy')");
					break;
				case month:
					sql.append("PARSEDATETIME('01-'||MONTH(");
					date.generate();
					sql.append(")||'-'||YEAR(");
					date.generate();
					sql.append("), 'dd-MM-yyyy')");
					break;
				case hour:
					sql.append("PARSEDATETIME(''||DAY_OF_MONTH(");
					date.generate();
					sql.append(")||'-'||MONTH(");
					date.generate();
					sql.append(")||'-'||YEAR(");
					date.generate();
					sql.append(")||' '||HOUR(");
					date.generate();
					sql.append("), 'dd-MM-yyyy HH')");
					break;
				case week:
					// When day_of_week is 1 the date moves back 6 days; otherwise it moves by
					// 2-day_of_week, e.g. 4 gives -2, landing on the day numbered 2.
					sql.append("dateadd(day,(case day_of_week(");
					date.generate();
					sql.append(")when 1 then -6 else 2-day_of_week(");
					date.generate();
					sql.append(")end), ");
					date.generate();
					sql.append(')');
					break;
				default:
					super.truncDate(sql, date, tdt);
			}
		}

		@Override
		public String enquoteIfNeed(String name)
		{
			// Like the PostgreSQL rule, but it compares in upper case, returns the upper-case form
			// and also quotes KEY.
			if (Strings.startsWith(name, '"'))
				return name;
			final String lname = name.toUpperCase();
			if ("LIMIT".equals(lname))
				return "\"" + lname + "\"";
			if ("NOTNULL".equals(lname))
				return "\"" + lname + "\"";
			if ("KEY".equals(lname))
				return "\"" + lname + "\"";
			return name;
		}
		
		@Override
		public String currentDateTime()
		{
			return "CURRENT_TIMESTAMP";
		}
		
		@Override
		public String g_gatherTableStatsSQL(DatabaseDescriptor database, TableDescriptor table)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("ANALYZE TABLE ");
			database.appendTableRawName(table.getRawName(), sql);
			// Statistics are computed from a sample of 100000 rows.
			sql.append(" SAMPLE_SIZE 100000");
			return sql.toString();
		}
		
		@Override
		public boolean isPostgreSqlHierarchicSyntax()
		{
			return true;
		}
	},
	;

	/**
	 * The two codes returned by nullSortType.
	 */
	private static final int SORT_LAST = 0;
	private static final int SORT_FIRST = 1;

	/**
	 * Указание, считать ли null'ы в полях по умолчанию наинизшим приоритетом
	 * при сортировке в order by.
	 */
	private final boolean nullIsLeast;

	/**
	 * Функция/выражение размера поля blob. Например, использование
	 * DATALENGTH(value) для MSSQL.
	 */
	public final String blobLengthFunction;

	/**
	 * Функция или выражение конкатенации строк (||, +, etc.).
	 */
	public final String concatOperator;
	
	/**
	 * Holds pairs of prefix and suffix, where type k uses entries 2k and 2k+1.
	 */
	private final String[] functions;
	
	/**
	 * Characters special in LIKE for this dialect; a null or empty template disables escaping.
	 */
	private final char[] likeTemplate;
	
	public static final int DAY_OF = 0;
	public static final int MONTH_OF = 1;
	public static final int YEAR_OF = 2;
	public static final int HOUR_OF = 3;
	public static final int MINUTE_OF = 4;
	public static final int SECOND_OF = 5;
	public static final int DATE_OF = 6;

	/**
	 * The arrays are stored as given, not copied.
	 */
	DatabaseCaps(boolean nullIsLeast, String blobLengthFunction, String concatOperator, String[] functions, char[] likeTemplate)
	{
		this.nullIsLeast = nullIsLeast;
		this.blobLengthFunction = blobLengthFunction;
		this.concatOperator = concatOperator;
		this.functions = functions;
		this.likeTemplate = likeTemplate;
	}
	
	public boolean isNullFirst(int nullSortKind)
	{
		// 1 forces nulls first, 2 forces them last, and any other kind falls back to the dialect's
		// nullIsLeast default.
		switch (nullSortKind)
		{
			case 1:
				return true;
			case 2:
				return false;
			default:
				return this.nullIsLeast;
		}
	}
	
	/**
	 * Возвращает nullSortKind по умолчанию. Если true, то SORT_FIRST, иначе SORT_LAST
	 */
	public int nullSortType()
	{
		// Maps nullIsLeast true to SORT_FIRST (1) and false to SORT_LAST (0).
		return this.nullIsLeast ? SORT_FIRST : SORT_LAST;
	}

	public String c_float2sql(double val)
	{
		String result = SqlGenerator.doubleToString(val);
		// Adds ".0" when the text has no dot, so 5 becomes 5.0 and the literal reads as a float;
		// 2.5 stays as is.
		if (result.indexOf('.') == -1)
			result += ".0";
		return result;
	}

	public String c_bool2sql(boolean val)
	{
		return val ? "1" : "0";
	}

	public String c_zeroTime2sql()
	{
		// Goes through c_dateTime2sql, so a dialect's own date literal format also applies to the
		// zero time.
		return c_dateTime2sql(0.0);
	}

	public String c_number2sql(double val)
	{
		return ValueCaster.toString(val);
	}

	public String c_interval2sql(double val)
	{
		// Days become whole seconds, truncated, e.g. 0.25 gives interval '21600' second.
		return "interval '" + (long)(val * 24 * 60 * 60) + "' second";
	}

	public String c_dateTime2sql(double val)
	{
		return "'" + DateTime.toString(val) + "'";
	}

	public String c_string2sql(String val)
	{
		return c_string2sql(val, false);
	}

	/**
	 * Quoted runs of ordinary characters are split at each apostrophe. The apostrophe itself
	 * becomes the literal '''' and the pieces are joined with the dialect's concat operator, e.g.
	 * it's gives 'it'||''''||'s', or 'it'+''''+'s' with the MSSQL operator.
	 */
	public String c_string2sql(String val, boolean typed)
	{
		// Handled separately because the loop would produce an empty string, not '', for empty
		// input.
		if (val.isEmpty())
			return "''";
		StringBuilder str = new StringBuilder();
		boolean noneApostrophe = false;
		boolean addApostrophe = true;
		boolean endApostrophe = false;
		boolean addConcat = false;
		for (int i = 0; i < val.length(); ++i)
		{
			if (addConcat)
			{
				addConcat = false;
				str.append(this.concatOperator);
			}
			if (val.charAt(i) == '\'')
			{
				// Closes an open quoted run before the apostrophe literal, and adds the concat
				// operator only if something precedes it.
				if (endApostrophe)
					str.append('\'');
				endApostrophe = false;
				if (addConcat || noneApostrophe)
					str.append(this.concatOperator);
				str.append("''''");
				addApostrophe = true;
				// addConcat makes the next character, of either kind, start with the concat
				// operator.
				addConcat = true;
				noneApostrophe = false;
			}
			else
			{
				if (addApostrophe)
				{
					addApostrophe = false;
					str.append('\'');
				}
				str.append(val.charAt(i));
				endApostrophe = true;
				noneApostrophe = true;
			}
		}
		if (endApostrophe)
			str.append('\'');

		return str.toString();
	}

	public void g_storedProcedureExecuteSql(CharSequence params, CharSequence name, CharSequence fields, StringBuilder sql)
	{
		// A null fields becomes an empty select list; the params parentheses are added only when
		// params is non-empty.
		sql.append("select ").append(fields != null ? fields : "").append(" from ").append(name);
		if (params != null && params.length() != 0)
			sql.append("(").append(params).append(")");
	}
	
	public String g_selectFromSequenceSQL(DatabaseDescriptor database, String sequenceName, boolean asString)
	{
		throw new UnsupportedOperationException("последовательности не поддерживаются");
	}

	public String g_selectResultStoredProcSQL(DatabaseDescriptor database, String procName, boolean asString)
	{
		throw new UnsupportedOperationException("получение значения сохраненной процедуры не поддерживается");
	}

	public void appendSequenceToFields(DatabaseDescriptor database, String sequenceName, StringBuilder sql)
	{
		throw new UnsupportedOperationException("последовательности не поддерживаются");
	}

	public void appendStoredProcToFields(DatabaseDescriptor database, String procName, StringBuilder sql)
	{
		throw new UnsupportedOperationException("получение значения сохраненной процедуры не поддерживается");
	}

	public String getEmptyFromSQL()
	{
		// Dialects that can select without a table need no FROM, so the default is empty.
		return "";
	}
	
	public String g_gatherTableStatsSQL(DatabaseDescriptor database, TableDescriptor table)
	{
		throw new UnsupportedOperationException("сбор статистики таблицы не поддерживается");
	}
	
	public String function(int type)
	{
		// Type k reads entry 2k here and entry 2k+1 in functionSuffix, e.g. type 3 reads entries 6
		// and 7.
		return functions[2 * type];
	}
	
	public String functionSuffix(int type)
	{
		return functions[2 * type + 1];
	}

	public String truncateTableRecords()
	{
		return "delete from ";
	}

	public void lpad(StringBuilder sql, String field, int size)
	{
		// Space-pads on the left using SPACE, datalength and + concatenation.
		sql.append(" SPACE(").append(size).append(" - datalength(").append(field).append(")) + ").append(field);
	}
	
	/**
	 * Each fetch-limit hook returns sql unchanged by default; a dialect overrides only the
	 * positions its syntax uses.
	 */
	public StringBuilder fetchLimitBeginning(int fetchLimit, StringBuilder sql)
	{
		return sql;
	}

	public StringBuilder fetchLimitEnding(int fetchLimit, StringBuilder sql)
	{
		return sql;
	}

	public StringBuilder fetchLimitTop(int fetchLimit, StringBuilder sql)
	{
		return sql;
	}

	public StringBuilder fetchLimitWrap(int fetchLimit, StringBuilder sql)
	{
		return sql;
	}

	public StringBuilder fetchLimitBottom(int fetchLimit, StringBuilder sql)
	{
		return sql;
	}

	public boolean canLogNodeID()
	{
		return true;
	}
	
	public static boolean canLogNodeID(DatabaseType databaseType)
	{
		// These four connection types report false whatever their caps say; all others ask their
		// caps object.
		switch (databaseType)
		{
			case INTERBASE:
			case ODBC:
			case ORACLE_ODBC:
			case INSQL_ODBC:
				return false;

			default:
				return databaseType.caps().canLogNodeID();
		}
	}
	
	public boolean isNullSortSupport()
	{
		return false;
	}
	
	/**
	 * Возвращает true если база поддерживает ANSI SQL синтаксис "START WITH x CONNECT BY NOCYCLE PRIOR y".
	 * В частности это не поддерживает ORACLE.
	 */
	public boolean isAnsiHierarchicSyntax()
	{
		return true;
	}
	
	/**
	 * Возвращает true если база поддерживает специфичный для PostgreSQL синтаксис "START WITH x CONNECT BY y = PRIOR y".
	 * 
	 */
	public boolean isPostgreSqlHierarchicSyntax()
	{
		return false;
	}

	public int calculateUpdatesCount(int[] batchResult, java.sql.Statement statement) throws SQLException
	{
		// Uses the statement's update count when it is non-negative. Otherwise it sums only the
		// positive batch entries, e.g. -1 with {2,0,3} gives 5, and {0} leaves -1.
		int result = statement.getUpdateCount();
		if (result < 0)
		{
			for (int u : batchResult)
			{
				if (u > 0)
				{
					if (result < 0)
						result = u;
					else
						result += u;
				}
			}
		}
		return result;
	}

	public SqlParameter intervalParameter(StringBuilder sql, double value)
	{
		// By default the interval is bound as a double count of days.
		sql.append("?");
		return new SqlParameter().setDouble(value);
	}

	public String toNumberFunction()
	{
		return "CAST(";
	}

	public String toNumberSuffix()
	{
		return " as NUMERIC)";
	}

	public String numberToStringFunction()
	{
		// A number becomes a string by concatenating it to an empty string.
		return "(''||(";
	}

	public String numberToStringSuffix()
	{
		return "))";
	}

	public String toMaxStringPrefix()
	{
		return "(''||(";
	}

	public String toMaxStringSuffix()
	{
		return "))";
	}

	public void dateTimeToStringFunction(StringBuilder sql, String date)
	{
		sql.append("TO_CHAR(").append(date).append(", 'DD.MM.YYYY HH24:MI:SS')");
	}

	public String daysBetweenBegin()
	{
		return "((";
	}

	public String daysBetweenMiddle()
	{
		return ")-(";
	}

	public String daysBetweenEnd()
	{
		return "))";
	}

	public void daysBetween(StringBuilder sql, String date1, String date2)
	{
		// Wraps both dates in the dialect's pieces; the defaults give ((date1)-(date2)).
		sql.append(daysBetweenBegin()).append(date1).append(daysBetweenMiddle()).append(date2).append(daysBetweenEnd());
	}

	public String dateValueBegin()
	{
		return daysBetweenBegin();
	}

	public String dateValueEnd()
	{
		// The date value is the date minus the zero time, e.g. ((date)-(literal of 0.0)).
		return daysBetweenMiddle() + c_dateTime2sql(0) + daysBetweenEnd();
	}

	public void dateValue(StringBuilder sql, String date)
	{
		sql.append(dateValueBegin()).append(date).append(dateValueEnd());
	}

	/**
	 * Every constant must supply these pieces; constants without the operation throw instead.
	 */
	public abstract String monthsBetweenBegin();

	public abstract String monthsBetweenMiddle();

	public abstract String monthsBetweenEnd();

	public void monthsBetween(StringBuilder sql, String date1, String date2)
	{
		// Joins begin, date1, middle, date2 and end; the argument order is the caller's.
		sql.append(monthsBetweenBegin()).append(date1).append(monthsBetweenMiddle()).append(date2).append(monthsBetweenEnd());
	}

	public abstract String addMonthsBegin();

	public abstract String addMonthsMiddle();

	public abstract String addMonthsEnd();

	public abstract boolean addMonthsDateFirstArg();

	public abstract String regexpSubstrBegin();

	public abstract String regexpSubstrMiddle();

	public abstract String regexpSubstrEnd();

	public String addDaysBegin()
	{
		return "((";
	}

	public String addDaysMiddle()
	{
		return ")+(";
	}

	public String addDaysEnd()
	{
		return "))";
	}

	public interface ArgGenerator
	{

		/**
		 * Callback that emits the date expression; truncDate implementations may call it several
		 * times.
		 */
		void generate();
	}

	public enum TruncDateType
	{
		/**
		 * none means no truncation; several dialects then emit the date unchanged.
		 */
		none, year, quarter, month, hour, week
	}

	public void truncDate(StringBuilder sql, ArgGenerator date, TruncDateType tdt)
	{
		// The base supports no truncation: every kind, none included, throws InformException
		// naming the function.
		switch (tdt)
		{
			case year:
				throw new InformException("Функция 'Начало года' (truncYear) для данного типа подключения не поддерживается.");
			case month:
				throw new InformException("Функция 'Начало месяца' (truncMonth) для данного типа подключения не поддерживается.");
			case quarter:
				throw new InformException("Функция 'Начало квартала' (truncQuarter) для данного типа подключения не поддерживается.");
			case hour:
				throw new InformException("Функция 'Начало часа' (truncHour) для данного типа подключения не поддерживается.");
			case week:
				throw new InformException("Функция 'Начало недели' (truncWeek) для данного типа подключения не поддерживается.");
			default:
				throw new InformException("Функция 'Начало даты' (???) для данного типа подключения не поддерживается.");
		}
	}

	public String stringToDateBegin()
	{
		return "TO_DATE(";
	}

	public String stringToDateEnd()
	{
		return ", 'DD MM YYYY HH24:MI:SS')";
	}

	public void stringToDate(StringBuilder sql, String date)
	{
		sql.append(stringToDateBegin()).append(date).append(stringToDateEnd());
	}

	public boolean callFunctionSql(StringBuilder sql, DatabaseDescriptor dd,
		String name, String fields, DatabaseType.FunctionArgument[] args, boolean asFunction)
	{
		// Produces select fields from name(?,...) or select ? from name(...); with neither fields
		// nor asFunction, name follows "select " directly. Every argument becomes a '?' with
		// inlined false.
		sql.append("select ");
		if (fields != null)
			sql.append(fields).append(" from ");
		else if (asFunction)
			sql.append("? from ");
		dd.appendTableRawName(name, sql);
		sql.append('(');
		if (args != null)
			for (int i = 0; i < args.length; ++i)
			{
				args[i].inlined = false;
				if (i != 0)
					sql.append(',');
				sql.append('?');
			}
		sql.append(')');
		return false;
	}
	
	public String enquoteIfNeed(String name)
	{
		return name;
	}
	
	/**
	 * Escape candidates, tried in this order.
	 */
	private static final char[] VALID_ESCAPE_CHARS =
	{
		'\\', '|', '&', '#', '@', '$', '(', ')', '-', '+', '=', '/',
		':', ';', ',', '.', '?', '{', '}', '<', '>', '[', ']', '^', '!'
	};
	
	public char getEscapeLikeChar(String value)
	{
		// Returns 0 when Strings.isVoid(value) holds, when the dialect has no template, or when
		// the value contains no template character.
		if (Strings.isVoid(value))
			return 0;
		if (likeTemplate == null || likeTemplate.length == 0)
			return 0;
		boolean escapeless = true;
		for (char t : likeTemplate)
		{
			if (value.indexOf(t) >= 0)
			{
				escapeless = false;
				break;
			}
		}
		if (escapeless)
			return 0;
		char escapeChar = 0;
		// Takes the first candidate that is not itself a template character and does not occur in
		// the value; returns 0 if no candidate qualifies.
		candidates:
		for (char e : VALID_ESCAPE_CHARS)
		{
			// символы самого шаблона LIKE экранирующими быть не могут
			for (char t : likeTemplate)
				if (t == e)
					continue candidates;
			if (value.indexOf(e) < 0)
			{
				escapeChar = e;
				break;
			}
		}
		return escapeChar;
	}
	
	public String toLikeString(String value, char escapeChar)
	{
		// Expects the char from getEscapeLikeChar for the same value. With 0 the value is returned
		// as is; otherwise each template character is prefixed, e.g. with '!' and '%' in the
		// template, 5% becomes 5!%.
		if (escapeChar == 0)
			return value;
		StringBuilder v = new StringBuilder();
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			for (char t : likeTemplate)
			{
				if (t == c)
				{
					v.append(escapeChar);
					break;
				}
			}
			v.append(c);
		}
		return v.toString();
	}
	
	public void formatDateTime(int formatId, String field, StringBuilder sql)
	{
		// The base ignores formatId and emits the field as is.
		sql.append(field);
	}
	
	public void addSelectForUpdate(StringBuilder sql)
	{
		sql.append(" for update");
	}
	
	public String currentDateTime()
	{
		return "now()";
	}

	/**
	 * Трансформация SQL параметра запроса с учетом особенностей БД. Например,
	 * для PostgreSQL значение поля TSVECTOR передаётся через to_tsvector.
	 */
	public String tranformSqlParameter(FieldDescriptor fd)
	{
		return "?";
	}
	
	/**
	 * Возвращает SQL для валидации индексов в рамках текущего соединения,
	 * например:<br>
	 * &nbsp;&nbsp;<tt>SELECT INDEX_NAME, TABLE_NAME</tt><br>
	 * &nbsp;&nbsp;<tt>FROM USER_INDEXES</tt><br>
	 * &nbsp;&nbsp;<tt>WHERE STATUS &lt;> 'VALID'</tt>.<br>
	 * 
	 * Результат запроса должен содержать 2 столбца первый из которых &mdash; имена индексов,
	 * а второй &mdash; имена таблиц.
	 */
	public String getIndexesValidationSql()
	{
		// The base has no index check and throws InformException.
		throw new InformException("Проверка индексов для текущей СУБД не реализована");
	}

	/**
	 * The base adds no type cast suffix.
	 */
	public void typifySuffix(DataType dataType, StringBuilder sql)
	{ }

	public void typifySuffixCompat(DataType dataType, StringBuilder sql)
	{ }

	public String aggregativePrefix(DataType dataType, AggregateFunction function)
	{
		// By default the aggregate prefix is the function's own sql text.
		return function.sql;
	}
}
