/*
 * Wraps one JDBC connection for a pool. The constructor opens it with auto-commit off, and the
 * prepare and create methods record every statement in a shared set. Commit, rollback and close
 * compare three counters to decide whether a real database commit or rollback is needed:
 * transactionChangeNo rises on each registered or executed statement, fixateNo keeps its value at
 * the last real fixation, and fixateTransactionNo keeps its value at the last commit, rollback or
 * close. Failures and auto-commit mark the connection dirty, and fastCheck turns a pending-dirty
 * flag into dirty or probes the connection. A proxy variant shares another connection's JDBC
 * objects and skips the real commit and close.
 */
package inform.agent.db.connect;

import inform.adt.CallStack;
import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.ObjectSizer;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActionHooks;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.BatchInsertEngine;
import inform.agent.db.commit.DataTransaction;
import inform.agent.db.commit.DeleteEngine;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.SqlDataType;
import inform.agent.net.Client;
import inform.agent.scripts.SSContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.impl.AsmoLogger;

/**
 * Соединение с СУБД.
 *
 */
public abstract class DatabaseConnection implements Connector, DoubleHash.Entry, LogContext {

	/**
	 * Placeholder hook used before attach and restored by close, so commit, rollback and close can
	 * call hook methods without a null check.
	 */
	private static final ActionHooks.Hook STUB_HOOK = new ActionHooks.Hook("DatabaseConnection::STUB_HOOK") {
		@Override
		protected void hook() {
			// ignore
		}
	};

	/**
	 * Process-wide counter; each new connection, proxies included, takes the next value as its id,
	 * so getTotalConnectionCount reports how many were ever created, not how many are open.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger();
	protected final int id = idGenerator.incrementAndGet();

	@ObjectSizer.HintShared
	protected final DatabaseDescriptor descriptor;

	/**
	 * Not final because real_Close sets it to null, which isObsolete and the prepare methods then
	 * detect.
	 */
	protected Connection connection;
	protected final DatabaseMetaData jdbcMetadata;
	protected final boolean isProxyConnection; // true - соединение представляет собой прокси, обращающийся к другой ноде
	/**
	 * Open statements; guarded by synchronizing on the set itself, and cancel copies it under that
	 * lock before cancelling.
	 */
	private final Set<AbstractStatement> statements = new HashSet<>();
	/**
	 * Value of transactionChangeNo at the last commit, rollback or close; close rolls back when it
	 * differs, and real_Close logs an error when it differs.
	 */
	private int fixateTransactionNo = 0;
	/**
	 * Value of transactionChangeNo at the last real commit or rollback; with anycaseFixationNeed a
	 * difference forces fixation even for a clean read-only connection.
	 */
	private int fixateNo = 0;
	/**
	 * Incremented by registerStatement and notifyStatementExecuted; only compared for equality
	 * with the two snapshots above.
	 */
	private int transactionChangeNo = 0;

	/** транзакции поддерживаются */
	protected boolean transactionSupported;

	/** соединение "испорчено". */
	protected volatile boolean dirty;

	/** соединение "испорчено", но требуется завершить все запросы/транзакции */
	protected volatile boolean pendingDirty;

	/** соединение использовалось в sqlconsole. */
	protected volatile boolean dirtySqlConsole;

	/** соединение использовано последний раз. */
	protected volatile boolean obsolete;

	/** соединение использует автокомит. */
	protected volatile boolean autoCommitMode;

	/**
	 * Set by setAllConstraintsDeferred; not read in this class.
	 */
	protected boolean deferredCheckConstraints = false;

	/** Когда соединение было создано */
	final long creationTime = System.currentTimeMillis();

	/** Когда соединение проверялось */
	long lastCheckTime;

	/** Кто использует соединение. */
	@ObjectSizer.HintShared
	AbstractConnectionManager manager;

	/**
	 * Replaced by the manager's hook in attach.
	 */
	@ObjectSizer.HintShared
	ActionHooks.Hook hook = STUB_HOOK;

	/** Текущая транзакция. */
	private DataTransaction transaction;

	/** Способ использования соединения. */
	String usedBy;

	/** Соединение закрыто. */
	boolean closed = false;

	/**
	 * readonly and hasPossibleWriteOperations exclude each other: markAsReadonly and
	 * possibleWriteOperation each throw if the other is set, and beforeReturnFromPool clears both.
	 */
	private boolean readonly;
	private boolean hasPossibleWriteOperations;

	/** Требуется ли фиксация изменений даже для соединения только для чтения */
	protected boolean anycaseFixationNeed;

	/** Кэшированное значение {@link #toString()} */
	protected String toStringCache;

	/**
	 * @param descriptor Параметры соединения.
	 * @throws SQLException In case of an SQL error
	 * @throws InformException In case of an other error
	 */
	protected DatabaseConnection(DatabaseDescriptor descriptor) throws SQLException, InformException {
		// descriptor must be assigned before toString is called, because toString reads only the
		// descriptor and caches the result here, before the subclass constructor body has run.
		this.descriptor = descriptor;
		final StringBuilder msg = new StringBuilder("connecting ");
		msg.append(toString()).append(" to ");
		msg.append(descriptor);
		msg.append('(').append(connectionString()).append(") [");
		descriptor.appendPoolInfo(msg);
		msg.append(']');
		Core.logger.log(AsmoLogger.Level.INFO, msg.toString(), null, this);

		connection = establishConnection();
		try {
			// If this throws, transactionSupported stays false and commit, rollback and close then
			// issue no JDBC commit or rollback; the error is only logged.
			connection.setAutoCommit(false);
			transactionSupported = true;
		} catch (final SQLException ex) {
			Core.logger.log(AsmoLogger.Level.ERROR, ".setAutoCommit throws exeption", ex, this);
		}
		jdbcMetadata = connection.getMetaData();
		isProxyConnection = false;
	}

	/**
	 * Proxy constructor: reuses the other connection's JDBC Connection, metadata and transaction
	 * support; the assert requires the effective database id to differ from the node id.
	 */
	protected DatabaseConnection(DatabaseDescriptor descriptor, DatabaseConnection connection) {
		this.descriptor = descriptor;
		isProxyConnection = (descriptor.getEffectiveDatabaseId() != descriptor.getNodeId());
		assert isProxyConnection;
		final StringBuilder msg = new StringBuilder("connecting ");
		msg.append(toString()).append(" to ");
		msg.append(connection.descriptor);
		msg.append('(').append(connection.connectionString()).append(") [");
		connection.descriptor.appendPoolInfo(msg);
		msg.append(']');
		Core.logger.log(AsmoLogger.Level.INFO, msg.toString(), null, this);
		// The same Connection object is shared, and real_Close returns early for proxies so only
		// the owning connection closes it.
		this.connection = connection.connection;
		jdbcMetadata = connection.jdbcMetadata;
		transactionSupported = connection.transactionSupported;
	}

	/** Присоединяет соедниение к менеджеру соединений. */
	synchronized void attach(AbstractConnectionManager manager) {
		// A connection can be attached only once at a time; close sets manager back to null so it
		// can be attached again.
		if (this.manager != null)
			throw new IllegalStateException(String.format("%s is already attached to %s", this, this.manager));
		this.manager = manager;
		hook = manager.hook();
	}

	/** Выяснить, присоединина ли коннекция к данному менеджеру. */
	public boolean attached(AbstractConnectionManager mgr) {
		return manager == mgr;
	}

	/**
	 * pendingDirty always turns into dirty; otherwise the probe runs only after more than
	 * Ini.ConnectionCheckInterval ms, e.g. with 60000 and the last check 70000 ms ago
	 * internal_Check runs, and a false result or an SQLException marks the connection dirty. The
	 * finally block restarts the interval even after a failure.
	 */
	final void fastCheck() {
		try {
			if (pendingDirty) {
				setDirty();
			} else if (System.currentTimeMillis() - lastCheckTime > Ini.ConnectionCheckInterval && !internal_Check()) {
				setDirty();
			}
		} catch (final SQLException e) {
			setDirty();
			Core.logger.error("fastCheck SQLException used:" + usedBy, e); //$NON-NLS-1$
		} finally {
			lastCheckTime = System.currentTimeMillis();
		}
	}

	protected boolean internal_Check() throws SQLException {
		return connection.getMetaData() != null;
	}

	/** Указывает, что соединение стало неактуальным. */
	public final boolean isObsolete() {
		// True when flagged, after real_Close, or once the age exceeds Ini.ConnectionLifetime ms.
		return obsolete || connection == null || System.currentTimeMillis() - creationTime > Ini.ConnectionLifetime;
	}

	public final boolean isTransactionSupported() {
		return transactionSupported;
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty() {
		dirty = true;
	}

	/** Переводит соединение в авто-комитт.
	 * Прим.: всегда помечает соединение как грязное.
	 */
	public void setAutoCommit() throws SQLException {
		// dirty is set before the JDBC call, so the connection stays dirty even if setAutoCommit
		// throws; with autoCommitMode set, commit and rollback skip the JDBC calls.
		dirty = true;
		autoCommitMode = true;
		connection.setAutoCommit(true);
	}

	public final void setPendingDirty() {
		pendingDirty = true;
	}

	public final void setDirtySqlConsole() {
		dirtySqlConsole = true;
		dirty = true;
	}

	public final DatabaseDescriptor getDescriptor() {
		return descriptor;
	}

	protected abstract String connectionString();

	protected void generateToString(StringBuilder builder) {
	}

	@Override
	public final String toString() {
		// Built once: database short name, '(' , id, the subclass part from generateToString, ',',
		// node name, ')'.
		if (toStringCache == null) {
			final StringBuilder builder = new StringBuilder();
			builder.append(descriptor.getDatabaseType().shortName()).append('(').append(id);
			generateToString(builder);
			descriptor.appendNodeName(builder.append(','));
			toStringCache = builder.append(')').toString();
		}
		return toStringCache;
	}

	/** Отменяем все стейтменты. */
	public final void cancel() {
		// Returns without marking dirty when nothing is open; otherwise cancels a copy outside the
		// lock, and a failing cancel is logged while the rest are still cancelled.
		Collection<AbstractStatement> _statements;
		synchronized (statements) {
			if (statements.isEmpty())
				return;
			_statements = new ArrayList<>(statements);
		}
		setDirty();
		for (final AbstractStatement s : _statements)
			try {
				s.statement().cancel();
			} catch (final SQLException e) {
				Core.logger.error("Statement.cancel", e);
			}
	}

	/** Фиксирует транзакцию для снятия блокировок чтения; по умолчанию ничего не делает. */
	public void commitForReleaseSelectLocks() throws SQLException {
	}

	@Override
	public final void commit() throws SQLException {
		// With Ini.AutoRollback every commit becomes a rollback.
		if (Ini.AutoRollback) {
			rollback();
			return;
		}
		// Read-only and clean connections skip fixation unless anycaseFixationNeed is set and
		// changes happened since the last real fixation, e.g. fixateNo 3 and transactionChangeNo 5
		// turns skip back to false.
		boolean skip = readonly && !dirty;
		if (skip && anycaseFixationNeed && fixateNo != transactionChangeNo)
			skip = false;
		// The pending DataTransaction is registered before the JDBC commit and then dropped.
		if (!skip && transaction != null) {
			transaction.register();
			transaction = null;
		}
		// Proxies and connections without transaction support never call JDBC commit and leave
		// fixateNo unchanged.
		if (!skip && transactionSupported && !isProxyConnection) {
			Core.logger.logSql("COMMIT " + toString(), this); //$NON-NLS-1$
			if (!autoCommitMode) {
				hook.beginLongOperation(System.currentTimeMillis(), 2280000L);
				try {
					connection.commit();
				} finally {
					hook.endLongOperation();
				}
			}
			fixateNo = transactionChangeNo;
		}
		// Updated even when the commit was skipped, so close will not roll back.
		fixateTransactionNo = transactionChangeNo;
	}

	/**
	 * Drops the pending DataTransaction without registering it. If the JDBC rollback fails the
	 * connection is marked dirty and the exception is rethrown before either counter snapshot is
	 * updated.
	 */
	public final void rollback() throws SQLException {
		transaction = null;
		if (transactionSupported) {
			Core.logger.logSql("ROLLBACK " + toString(), this); //$NON-NLS-1$
			if (!autoCommitMode && !isProxyConnection) {
				hook.beginLongOperation(System.currentTimeMillis(), 2280000L);
				try {
					connection.rollback();
				} catch (final SQLException e) {
					setDirty();
					throw e;
				} finally {
					hook.endLongOperation();
				}
			}
			fixateNo = transactionChangeNo;
		}
		fixateTransactionNo = transactionChangeNo;
	}

	public void restoreTransactionAfterException(boolean commit) throws SQLException {
	}

	public final void close() {
		// Computed first, from the counters as they stand before close resets anything.
		final boolean needFixation = (anycaseFixationNeed && fixateNo != transactionChangeNo)
				|| fixateTransactionNo != transactionChangeNo;
		manager = null;
		transaction = null;
		lastCheckTime = System.currentTimeMillis();
		// Unclosed statements are logged with their messages, closed over a copy of the set, and
		// the set is then cleared.
		if (!statements.isEmpty()) {
			final StringBuilder msg = new StringBuilder();
			msg.append("used by \"").append(usedBy) //$NON-NLS-1$
					.append("\" and has ").append(statements.size()).append(" unclosed statement(s):"); //$NON-NLS-1$ //$NON-NLS-2$
			int idx = 0;
			for (final AbstractStatement s : statements)
				msg.append("\n\t").append(idx++).append(": ").append(s.getLogMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			Core.logger.log(AsmoLogger.Level.WARN, msg.toString(), null, this);
			for (final AbstractStatement s : new ArrayList<>(statements))
				s.close();
			synchronized (statements) {
				statements.clear();
			}
		}
		// Rolls back only when work happened since the last commit or rollback; a failure marks
		// the connection dirty and is logged, not thrown.
		if (transactionSupported && needFixation && !isProxyConnection) {
			hook.beginLongOperation(System.currentTimeMillis(), 2280000L);
			try {
				connection.rollback();
				Core.logger.logSql("ROLLBACK " + toString(), this); //$NON-NLS-1$
			} catch (final SQLException e) {
				setDirty();
				Core.logger.error(this + "-ROLLBACK", e); //$NON-NLS-1$
			} finally {
				hook.endLongOperation();
			}
		}
		hook = STUB_HOOK;
		closed = true;
		fixateTransactionNo = transactionChangeNo;
		// The JDBC connection stays open here; real_Close is the physical close.
		descriptor.releaseConnection(this);
	}

	/**
	 * Physical close. The field is nulled before close, so even if close throws the connection
	 * counts as closed and obsolete; a second call only logs a warning.
	 */
	final void real_Close() {
		if (isProxyConnection)
			return;
		if (connection == null) {
			Core.logger.warn("Connection {} is already really closed", this);
			return;
		}
		final StringBuilder msg = new StringBuilder("disconnecting "); //$NON-NLS-1$
		msg.append(toString()).append(' ');
		if (isDirty())
			if (dirtySqlConsole) {
				msg.append("(used by sqlconsole)"); //$NON-NLS-1$
			} else {
				msg.append("(dirty)"); //$NON-NLS-1$
			}
		msg.append('[');
		descriptor.appendPoolInfo(msg);
		msg.append(']');
		Core.logger.log(AsmoLogger.Level.INFO, msg.toString(), null, this);
		// Logs an error when statements ran after the last commit or rollback.
		if (fixateTransactionNo != transactionChangeNo)
			Core.logger.error("Освобождение соединения{} без вызовов commit или rollback", this);
		hook.beginLongOperation(System.currentTimeMillis(), 2280000L);
		try {
			final Connection c = connection;
			connection = null;
			c.close();
		} catch (final SQLException e) {
			Core.logger.error(this + "-CLOSE", e); //$NON-NLS-1$
			// With Ini.DbKillSession a failed close asks the database to kill the session; the
			// default killSessionImpl does nothing.
			if (Ini.DbKillSession)
				killSessionImpl("ошибка при закрытии соединения с БД");
		} finally {
			hook.endLongOperation();
		}
	}

	/** Вызывает kill session в БД, если такой механизм поддерживается СУБД. */
	@Deprecated
	void killSession(String cause) {
		killSessionImpl(cause);
	}

	protected void killSessionImpl(String cause) {
	}

	protected PreparedStatement newPreparedStatement(String comment, String sql) throws SQLException {
		return new PreparedStatement(comment, sql, connection.prepareStatement(sql), this);
	}

	/**
	 * By default the fetch hint is ignored.
	 */
	protected PreparedStatement newPreparedStatement(String comment, String sql, FetchHint hint)
			throws SQLException {
		return newPreparedStatement(comment, sql);
	}

	/**
	 * Rejects use after close or real_Close; a failure marks the connection dirty, and success
	 * registers the statement, which advances transactionChangeNo.
	 */
	public final PreparedStatement prepareStatement(String comment, String sql) throws SQLException {
		if (closed || connection == null)
			throw new SQLException(new InformException("Соединение закрыто").detail(toString()));
		try {
			final PreparedStatement result = newPreparedStatement(comment, sql);
			registerStatement(result);
			return result;
		} catch (final SQLException e) {
			setDirty();
			throw e;
		}
	}

	public final PreparedStatement prepareStatement(String comment, String sql, FetchHint hint)
			throws SQLException {
		if (closed || connection == null)
			throw new SQLException(new InformException("Соединение закрыто").detail(toString()));
		try {
			final PreparedStatement result = newPreparedStatement(comment, sql, hint);
			registerStatement(result);
			return result;
		} catch (final SQLException e) {
			setDirty();
			throw e;
		}
	}

	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		// The statement comment is the name of the calling method, taken one frame up the call
		// stack.
		return prepareStatement(CallStack.getCurrentMethodName(1), sql);
	}

	protected Statement newStatement() throws SQLException {
		return new Statement(this, connection.createStatement());
	}

	/**
	 * Performs no closed check and does not mark the connection dirty on failure.
	 */
	public final Statement createStatement() throws SQLException {
		final Statement statement = newStatement();
		registerStatement(statement);
		return statement;
	}

	protected CallableStatement newCallableStatement(String comment, String sql) throws SQLException {
		return new CallableStatement(comment, sql, connection.prepareCall(sql), this);
	}

	public final CallableStatement prepareCall(String comment, String sql) throws SQLException {
		if (closed || connection == null)
			throw new SQLException(new InformException("Соединение закрыто").detail(toString()));
		try {
			final CallableStatement result = newCallableStatement(comment, sql);
			registerStatement(result);
			return result;
		} catch (final SQLException e) {
			setDirty();
			throw e;
		}
	}

	public final CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(CallStack.getCurrentMethodName(1), sql);
	}

	/**
	 * SQLException marks the connection dirty; the default newExplainPlan returns null.
	 */
	public final Plan createExplainPlan(boolean trace, String sqlText) throws SQLException, InformException {
		try {
			return newExplainPlan(trace, sqlText);
		} catch (final SQLException e) {
			setDirty();
			throw e;
		}
	}

	protected Plan newExplainPlan(boolean trace, String sqlText) throws SQLException, InformException {
		return null;
	}

	public final Advisor createAdvisor(String sqlText) throws SQLException, InformException {
		try {
			return newAdvisor(sqlText);
		} catch (final SQLException e) {
			setDirty();
			throw e;
		}
	}

	/**
	 * Throws an unchecked exception, so createAdvisor does not mark the connection dirty in this
	 * case.
	 */
	protected Advisor newAdvisor(String sqlText) throws SQLException, InformException {
		throw new UnsupportedOperationException("Не поддерживается для данного типа БД");
	}

	protected boolean explainLastSql(String prefix, StringBuilder out)
			throws SQLException {
		return false;
	}

	protected abstract Connection establishConnection() throws SQLException, InformException;

	@Override
	public double key() {
		return descriptor.getNodeId();
	}

	public DbScheme openScheme() {
		return openScheme(descriptor.getScheme());
	}

	public DbScheme openScheme(String name) {
		// Each call builds a new DbScheme over the shared JDBC metadata.
		return new DbScheme(this, jdbcMetadata, name);
	}

	public static int getTotalConnectionCount() {
		return idGenerator.get();
	}

	/**
	 * Advances the change counter so commit and close see that work happened.
	 */
	void notifyStatementExecuted() {
		++transactionChangeNo;
	}

	/**
	 * The size is read outside the lock; the warning fires each time the count reaches a multiple
	 * of 64, e.g. at 64 and 128, and adding a statement already in the set does not raise it.
	 */
	void registerStatement(AbstractStatement statement) {
		++transactionChangeNo;
		synchronized (statements) {
			statements.add(statement);
		}
		final int cnt = statements.size();
		if (cnt % 64 == 0)
			Core.logger.log(AsmoLogger.Level.WARN, "too many (" + cnt + ") opened statements", null, this);
	}

	void unregisterStatement(AbstractStatement statement) {
		synchronized (statements) {
			statements.remove(statement);
		}
	}

	/**
	 * Created lazily with the first audit; each call, including the first, passes its audit to
	 * checkTransaction. commit, rollback and close drop it.
	 */
	public DataTransaction transaction(TableDataAudit tableDataAudit) throws InformException {
		if (transaction == null)
			transaction = new DataTransaction(this, tableDataAudit);
		transaction.checkTransaction(tableDataAudit);
		return transaction;
	}

	public TableDataAudit getTableDataAudit() {
		if (transaction == null)
			return null;
		else
			return transaction.getTableDataAudit();
	}

	public DeleteEngine getDeleteEngine() {
		if (transaction == null)
			return null;
		else
			return transaction.getDeleteEngine();
	}

	public void setDeleteEngine(DeleteEngine deleteEngine) {
		if (transaction != null)
			transaction.setDeleteEngine(deleteEngine);
	}

	@Override
	public DatabaseConnection connection() throws InformException {
		return this;
	}

	/**
	 * Walks the cause chain while the causes are SQLExceptions, e.g. a wrapper with code 0 whose
	 * cause has code 1 matches code 1.
	 */
	public static boolean isErrorCode(SQLException e, int code) {
		for (;;) {
			if (e.getErrorCode() == code)
				return true;
			final Throwable c = e.getCause();
			if (c instanceof SQLException)
				e = (SQLException) c;
			else
				return false;
		}
	}

	/**
	 * Iterates the exception's chained throwables; with the default
	 * isUniqueIndexConstraintException this always returns null.
	 */
	public final SQLException tryGetUniqueIndexConstraintException(SQLException ex) {
		for (final Throwable t : ex)
			if ((t instanceof SQLException) && isUniqueIndexConstraintException((SQLException) t))
				return (SQLException) t;
		return null;
	}

	public boolean isUniqueIndexConstraintException(SQLException ex) {
		return false;
	}

	/**
	 * Default returns the exception unchanged.
	 */
	public SQLException prepareException(SQLException e) {
		return e;
	}

	@Override
	public void contextMessage(LogContext.Builder out) {
		out.append("drv", id);
	}

	@Override
	public Client client() {
		return null;
	}

	@Override
	public RequestStatistics.Value rqstat() {
		return null;
	}

	@Override
	public SSContext getSSContext() {
		return null;
	}

	/**
	 * Resets per-use state when the pool hands the connection out; dirty and the counters are
	 * kept.
	 */
	void beforeReturnFromPool(String who) {
		usedBy = who;
		closed = false;
		readonly = false;
		hasPossibleWriteOperations = false;
	}

	@Override
	public void markAsReadonly() throws IllegalStateException {
		if (hasPossibleWriteOperations)
			throw new IllegalStateException("transaction modified");
		readonly = true;
	}

	void possibleWriteOperation() {
		if (readonly)
			throw new IllegalStateException("readonly transaction");
		hasPossibleWriteOperations = true;
	}

	/**
	 * Writes the plan as tagged records: tag 1 for each header label, then per row tag 2 for SQL
	 * NULL or tag 3 with the value as text.
	 */
	public byte[] getPlanContent(final ResultSet planResultSet) throws Throwable {
		final ByteArrayOutputStream planContent = new ByteArrayOutputStream();
		final TaggedWriter plan = new TaggedWriter(planContent);
		final ResultSetMetaData metadata = planResultSet.getMetaData();
		final int columnCount = metadata.getColumnCount();
		for (int i = 1; i <= columnCount; ++i)
			switch (metadata.getColumnType(i)) {
			/* binary and structured */
			case Types.BIT:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.DATALINK:
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.ARRAY:
			case Types.BLOB:
				break;
			default:
				plan.putAnsi(1, metadata.getColumnLabel(i));
			}
		// Each row writes one value per column in column order.
		while (planResultSet.next()) {
			for (int i = 1; i <= columnCount; ++i)
				switch (metadata.getColumnType(i)) {
				/* character */
				case Types.NCHAR:
				case Types.CHAR:
				case java.sql.Types.NVARCHAR:
				case Types.VARCHAR:
				case Types.LONGNVARCHAR:
				case Types.LONGVARCHAR:
				case Types.NCLOB:
				case Types.CLOB: {
					final String strVal = planResultSet.getString(i);
					if (planResultSet.wasNull())
						plan.putEmpty(2);
					else
						plan.putAnsi(3, strVal);
					break;
				}

				/* numeric */
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.INTEGER:
				case Types.REAL:
				case Types.SMALLINT:
				case Types.NUMERIC: {
					// getDouble returns 0 for SQL NULL, so wasNull distinguishes it.
					final double numVal = planResultSet.getDouble(i);
					if (planResultSet.wasNull())
						plan.putEmpty(2);
					else
						plan.putAnsi(3, NumberConverter.doubleToString(numVal));
					break;
				}

				/* date time */
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP: {
					final double dateTime = planResultSet.getDateTime(i);
					if (planResultSet.wasNull())
						plan.putEmpty(2);
					else
						plan.putAnsi(3, DateTime.toString(dateTime));
					break;
				}

				// Any other type, including the types skipped in the header, writes a placeholder
				// text with tag 3.
				default:
					plan.putAnsi(3, "<!!!unsupported type!!!>");
				}
		}
		// Flushed before reading the bytes so buffered tags reach the output.
		plan.flush();
		return planContent.toByteArray();
	}

	/**
	 * Tri-state cache per connection: the first query stores exists or not-exists, and later calls
	 * reuse it for the life of this object.
	 */
	private static final int CACHE_UNKNOWN = 0;
	private static final int CACHE_EXISTS = 1;
	private static final int CACHE_NOT_EXISTS = 2;
	private int ELEMENTS_EXISTS_CACHE = CACHE_UNKNOWN;
	private int LINKS_EXISTS_CACHE = CACHE_UNKNOWN;

	/**
	 * linkTable 1 checks PHX_ELEMENTS and 2 checks PHX_LINKED; any other value throws
	 * IllegalArgumentException.
	 */
	public boolean isLinkTableExists(SSContext ssContext, int linkTable) throws SQLException {
		switch (linkTable) {
		case 1: {
			int ee = ELEMENTS_EXISTS_CACHE;
			if (ee == CACHE_UNKNOWN)
				ELEMENTS_EXISTS_CACHE = ee = openScheme().getTable(ssContext,
						"PHX_ELEMENTS") != null ? CACHE_EXISTS : CACHE_NOT_EXISTS;
			return ee == CACHE_EXISTS;
		}
		case 2: {
			int le = LINKS_EXISTS_CACHE;
			if (le == CACHE_UNKNOWN)
				LINKS_EXISTS_CACHE = le = openScheme().getTable(ssContext,
						"PHX_LINKED") != null ? CACHE_EXISTS : CACHE_NOT_EXISTS;
			return le == CACHE_EXISTS;
		}
		}
		throw new IllegalArgumentException("linkTable==" + linkTable);
	}

	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	protected void custom_PreparedStatement_setNull(java.sql.PreparedStatement statement, int parameterIndex,
			SqlDataType type) throws SQLException {
		// Default maps the SqlDataType to a JDBC type code.
		statement.setNull(parameterIndex, type.toSqlType());
	}

	/**
	 * Sets pendingDirty, so the next fastCheck marks the connection dirty; ssContext is not used
	 * here.
	 */
	public void setAllConstraintsDeferred(SSContext ssContext) throws SQLException {
		this.setPendingDirty();
		deferredCheckConstraints = true;
	}

	/**
	 * Each call builds a new engine bound to this connection.
	 */
	public BatchInsertEngine createBatchInsertEngine(AbstractConnectionManager connectionManager) throws SQLException {
		return new BatchInsertEngine(connectionManager, this);
	}
}
