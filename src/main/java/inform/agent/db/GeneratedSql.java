/*
 * Describes one SQL query to be run: its text, error state, flags that shape execution, and hooks
 * for binding parameters. Subclasses supply the parameters through appendParametersTo,
 * logParameters and getSortingGeneration, while setParametersTo clears a prepared statement before
 * delegating to appendParametersTo. getSqlText adds a row-locking clause only when locking was
 * requested and the agent is not in read-only mode. formatInsensitiveSql builds on that text plus
 * the parameter log.
 */
package inform.agent.db;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.sql.QueryTokenizer;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.Context;

/**
 * Информация о выполняемом SQL-запросе.
 */
public abstract class GeneratedSql extends GeneratedSqlInfo {
	public static final int TAG_JSG_ERROR = 1;
	public static final int TAG_JSG_SQL_TEXT = 2;
	public static final int TAG_JSG_SQL_PARAMETERS = 3;
	public static final int TAG_JSG_SQL_EMPTY_DATASET = 4;
	public static final int TAG_JSG_SQL_ADVANCED = 5;
	public static final int TAG_JSG_SQL_QUERY_CONTENT = 6;
	public static final int TAG_JSG_SQL_DISABLED_LOCK_RECORDS = 7;
	public static final int TAG_JSG_SQL_VALID_FOR_SELECT_BLOBS = 8;
	public static final int TAG_JSG_SQL_SUBJECT = 9;
	public static final int TAG_JSG_SQL_FAILED_SORT = 10;
	public static final int TAG_JSG_SQL_HASPRIMARYKEYEXPR = 11;
	public static final int TAG_JSG_ERROR_DETAILING = 12;
	/**
	 * The parameter type tags reuse the values 1 to 8 of the query tags above, so which meaning
	 * applies depends on the group being read.
	 */
	public static final int TAG_JSG_PARAM_NULL = 1;
	public static final int TAG_JSG_PARAM_INT = 2;
	public static final int TAG_JSG_PARAM_DOUBLE = 3;
	public static final int TAG_JSG_PARAM_ANSI = 4;
	public static final int TAG_JSG_PARAM_BLOB = 5;
	public static final int TAG_JSG_PARAM_DATE = 6;
	public static final int TAG_JSG_PARAM_UNICODE = 7;
	public static final int TAG_JSG_PARAM_BOOLEAN = 8;
	public static enum Sorting {
		DEFAULT,
		GENERATED,
		FAILED
	}
	protected boolean hasError;
	protected String error;
	protected String errorDetailing;
	protected String sqlText;
	protected boolean emptyDataset = false;
	protected boolean advanced;
	protected boolean lockRecords = false;
	protected boolean skipLockedRecords = false;
	protected boolean disabledLockRecords = false;
	protected boolean validForSelectBlob = false;
	protected boolean subject = false;
	protected boolean hasPrimaryKeyExpression = false;

	public GeneratedSql() {
	}

    public GeneratedSql(String sqlText) {
        this.sqlText = sqlText;
		hasError = false;
    }

	public boolean isHasError() {
		return hasError;
	}
	public String getError() {
		return error;
	}
	public String getErrorDetailing() {
		return errorDetailing;
	}
	public boolean isLockRecords() {
		// Read-only mode overrides a lock request, so getSqlText then returns the plain text.
		return lockRecords && !Ini.ReadonlyMode;
	}
	public void setLockRecords(boolean value,boolean skipLockedRecords) {
		lockRecords=value;
		// Skipping locked rows is kept only together with a lock request: setLockRecords(false,
		// true) leaves both flags false.
		this.skipLockedRecords=value&&skipLockedRecords;
	}
	public boolean isDisabledLockRecords() {
		return disabledLockRecords;
	}
	public final String getSqlText() {
		// For text "select * from t" with locking on, the result is "select * from t for update
		// nowait", or "select * from t for update skip locked" when skipping was asked for.
		if (isLockRecords()) {
			if (skipLockedRecords)
				return sqlText+" for update skip locked";
			else
				return sqlText+" for update nowait";
		} else
			return sqlText;
	}
	public TaggedReader getParamersReader() {
		return null;
	}
	public boolean isEmptyDataset() {
		return emptyDataset;
	}
	/** Очищает и заново устанавливает параметры запроса.
	 * @param statement Подготовленный оператор.
	 */
	public boolean setParametersTo(PreparedStatement statement) throws IOException, SQLException, TaggedReaderException {
		// Parameters are cleared before appending, so appendParametersTo starts from a statement
		// with no parameters set.
		statement.clearParameters();
		return appendParametersTo(statement);
	}
	public abstract boolean appendParametersTo(PreparedStatement statement) throws IOException, SQLException, TaggedReaderException;
	public abstract void logParameters(int jsLogLevel, StringBuilder toAppend);
	public abstract Sorting getSortingGeneration();
	public boolean isAdvanced() {
		return advanced;
	}

	public boolean isValidForSelectBlob() {
		return validForSelectBlob;
	}

	public boolean isSubject() {
		return subject;
	}

	public boolean hasPrimaryKeyExpression() {
		return hasPrimaryKeyExpression;
	}

 	public boolean hasPostProcess(){
		return false;
	}

	public ResultSetPostProcess createPostProcess(SSContext factory, Context jsContext, ServerSideHost host, AbstractConnectionManager connectionManager, int nullSortKind) {
		return null;
	}

	public String formatInsensitiveSql(boolean containsParams) {
		// Uses getSqlText, so an active locking clause is part of the formatted text; null text
		// becomes an empty string.
		String sql = getSqlText();
		if (sql == null)
			sql = "";
		if (!containsParams) {
			// When the text holds no parameters inline, the parameter log at level 1 is appended
			// on a new line so the values become part of the result.
			StringBuilder text = new StringBuilder(sql);
			text.append('\n');
			logParameters(1, text);
			sql = text.toString();
		}
		sql = QueryTokenizer.formatInsensitiveText(sql);
		return sql;
	}
}
