/*
 * Keeps one session's database connections, looked up by database node id, and writes the
 * session's pending row changes to them. getConnection opens or reuses connections, resolving
 * metabase, override, proxy and metadata-node cases, and the cancel hook copies the connection
 * list to cancel or kill running queries. Rows queued by registerModifiedRow are written by save:
 * it switches audit and delete engine per database, builds INSERT or UPDATE text, binds values
 * through assignParameters and runs statements through flushModification. Consecutive rows of one
 * table with the same written fields share a batch. commit, rollback and release then walk the
 * connections attached to this manager.
 */
package inform.agent.db;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.ObjectSizer;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActionHooks;
import inform.agent.Core;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.DeleteEngine;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ProxyDatabaseConnection;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.files.BFS;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.Datasource;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.textutils.ExtractionDataInfo;
import inform.agent.scripts.textutils.TextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;

public abstract class AbstractConnectionManager {

	/**
	 * getConnection treats this id as the metabase and connects through
	 * DatabaseDescriptor.getMetabase() instead of looking up a metadata node.
	 */
	public static final double METADATA_DB = 2.0;
	public static final double SEQUENCE_GENERATOR_DB = -2.0;

	/**
	 * save keeps one of these states for its open statement; a row joins that statement only when
	 * the state matches the row's kind, and a delete resets the state to empty so the next write
	 * prepares a fresh statement.
	 */
	private static final int BATCH_STATE_EMPTY = 0; // Batch не начат.
	private static final int BATCH_STATE_INSERT = 1; // Batch в режиме вставки
	private static final int BATCH_STATE_UPDATE = 2; // Batch в режиме обновления

	/**
	 * Filled by registerModifiedRow and walked in order by save; the order matters because only
	 * consecutive rows of the same table can share a batch. It is cleared after a save that
	 * succeeds, and by rollback.
	 */
	private final ArrayList<Row> modifiedRows = new ArrayList<Row>();
	/**
	 * Connections opened by getConnection, looked up by database id; commit, rollback and release
	 * act only on entries still attached to this manager.
	 */
	private final DoubleHash<DatabaseConnection> connections = new DoubleHash<DatabaseConnection>();
	/**
	 * Filled only in root connection mode, for databases whose effective id differs from their
	 * node id; commit commits them before the real connections, and release drops them without
	 * closing them.
	 */
	private final DoubleHash<ProxyDatabaseConnection> proxyConnections = new DoubleHash<ProxyDatabaseConnection>();
	/**
	 * Holds the same connections as the hash, guarded by its own monitor so the cancel hook can
	 * take a copy while getConnection adds to it.
	 */
	private final Collection<DatabaseConnection> connlist = new ArrayList<DatabaseConnection>();
	/**
	 * Null until overrideDatabase is first called; descriptors here win over metadata lookups in
	 * getConnection, and release closes them.
	 */
	private Hashtable<Double, DatabaseDescriptor> overrides = null;
	private final String usedBy;
	/**
	 * Passed unchanged to every connect call made by getConnection.
	 */
	private final boolean freshNeed;
	private ActionHooks.Hook _hook;
	@ObjectSizer.HintShared
	protected ServerSideHost ssHost;
	@ObjectSizer.HintShared
	public final SSContext context;
	/**
	 * Null whenever no datasource is registered; save runs a batch insert for each one before
	 * writing queued rows, and rollback clears their inserted rows.
	 */
	private List<Datasource> batchModeDatasources; // Источники данных в batch режиме
	private boolean rootConnectionMode = false;

	/**
	 * Create a new instance.
	 * 
	 * @param context
	 * @param who
	 *            Agent name
	 * @param freshNeed
	 */
	public AbstractConnectionManager(SSContext context, String who, boolean freshNeed) {
		this.usedBy = who;
		this.freshNeed = freshNeed;
		this.context = context;
	}
	
	public boolean rootConnectionMode()
	{
		return rootConnectionMode;
	}

	/**
	 * The flag can only be switched on, and only while no connection is pooled; a false argument
	 * or a non-empty pool leaves it as it is, so once set it stays set.
	 */
	public void rootConnectionMode(boolean value)
	{
		if (value && connections.empty())
		{
			rootConnectionMode = true;
		}
	}

	/**
	 * When this returns true, commit without force does nothing.
	 */
	public abstract boolean isPersonalSession();

	/**
	 * Builds and registers the hook once per manager and returns the same instance afterwards;
	 * releaseHook unregisters it and clears the field so a later call registers a new one.
	 */
	public ActionHooks.Hook hook() {
		if (_hook == null) {
			_hook = new ActionHooks.Hook(usedBy) {

				@Override
				protected void hook() {

					// Going by the log text, hooked counts earlier attempts: 0 logs the first
					// cancel, 1 and 2 log a repeat, 3 kills each session instead of cancelling,
					// and anything above 3 returns at once.
					if (hooked == 0) {
						Core.logger.info("Отмена SQL-запросов ({}), причина: {}", usedBy, cause);
					} else if (hooked > 3) {
						return;
					} else {
						Core.logger.info("Повторная(попытка:{}) отмена SQL-запросов ({}), причина: {}", hooked + 1, usedBy, cause);
					}

					Collection<DatabaseConnection> _connlist;

					// Небольшая оптимизация
					synchronized (connlist) {
						if (connlist.isEmpty())
							return;
						// The copy lets the cancel calls run outside the lock, so getConnection is
						// not held up while slow cancels run.
						_connlist = new ArrayList<DatabaseConnection>(connlist);
					}

					for (DatabaseConnection c : _connlist) {

						Core.logger.info("\tотмена SQL-запросов для: {}", c);

						// On the fourth attempt the session is killed through the subclass helper,
						// and cancel is not tried for that connection.
						if (hooked == 3) {
							killSessionHelper(c, "не реагирует на отмену sql-запросов");
							continue;
						}

						c.cancel();

					} // for

				} // hook

			};

			ActionHooks.register(_hook);
		}

		return _hook;
	}

	/**
	 * Called by the cancel hook with a text cause once a connection has ignored three cancel
	 * requests.
	 */
	protected abstract void killSessionHelper(DatabaseConnection db, String cause);

	public ServerSideHost getSSHost()
	{
		return ssHost;
	}

	public Rowset createRowset(SSContext ssContext, TableDescriptor table, GeneratedSql sql, Rowset.Kind kind, int blobReceiving, int nullSortKind, String who, boolean internStrings, DatasourceProfile profile) throws SQLException {
		// The statement is prepared on the connection of the table's database, so this call may
		// open that connection.
		PreparedStatement stmt = getConnection(table.getDbId(), who).prepareStatement("DatabaseManager.createRowset", sql.getSqlText());
		try {
			stmt.setQueryTimeout();
			stmt.setSqlInfo(sql);
			sql.setParametersTo(stmt);
			long startTime = 0;
			Rowset rowset = null;
			if (profile != null) {
				startTime = System.currentTimeMillis();
			}
			// Plain generated SQL always has a primary key; advanced SQL has one only when it
			// carries a primary key expression.
			boolean hasPrimaryKey = !sql.isAdvanced() || sql.hasPrimaryKeyExpression();

			ResultSetPostProcess postProcess = null;
			if (sql.hasPostProcess()) {
				// ForwardOnlyRowset takes no post-process, so a forward-only request becomes
				// scrollable whenever the SQL has a post-process.
				if (kind == Rowset.Kind.FORWARD_ONLY) {
					kind = Rowset.Kind.SCROLLABLE;
				}
				// The JavaScript context entered here is handed to createPostProcess together with
				// the host and this manager.
				Context context = Core.asmoJsContextFactory.enterContext();
				postProcess = sql.createPostProcess(ssContext, context, ssHost, this, nullSortKind);
			} // if

			switch (kind) {
				case FORWARD_ONLY:
					rowset = new ForwardOnlyRowset(ssContext, this, table, stmt, blobReceiving, hasPrimaryKey, internStrings);
					break;

				case SCROLLABLE:
					rowset = new ScrollableRowset(ssContext, this, table, stmt, blobReceiving, hasPrimaryKey, internStrings, postProcess);
					break;

				case VIRTUAL:
					rowset = new VirtualRowset(ssContext, this, table, stmt, blobReceiving, hasPrimaryKey, postProcess);
					break;
			} // switch
			// The recorded time runs from after parameter binding until the rowset object is
			// built.
			if (profile != null) {
				profile.addRequestTime(System.currentTimeMillis() - startTime);
				rowset.setProfile(profile);
			}
			return rowset;
		} catch (Throwable ex) {
			// The rowset owns the statement only once it is returned; on any failure it is closed
			// here, and a failing close is only logged so the first exception is the one thrown.
			try {
				stmt.close();
			} catch (Throwable e) {
				Core.suppressErrorToLog(e);
			}
			if (ex instanceof SQLException) {
				throw (SQLException) ex;
			} else {
				throw InformException.wrap(ex);
			}
		}
	}

	/**
	 * Builds a rowset of the requested kind with no statement; a kind matching none of the three
	 * cases gives null.
	 */
	public Rowset createEmptyRowset(SSContext ssContext, TableDescriptor table, Rowset.Kind kind, int blobReceiving, boolean internStrings) {
		switch (kind) {
			case FORWARD_ONLY:
				return new ForwardOnlyRowset(ssContext, this, table, blobReceiving, internStrings);

			case SCROLLABLE:
				return new ScrollableRowset(ssContext, this, table, blobReceiving, internStrings);

			case VIRTUAL:
				return new VirtualRowset(ssContext, this, table, blobReceiving);
		} // switch

		return null;
	}

	public DatabaseConnection getConnection(double dbId, String who) throws SQLException {

		// Lookup order: a pooled connection attached to this manager, then the metabase, then an
		// override, then, in root mode, a stored proxy, and last the descriptor of the metadata
		// node. A pooled entry that is no longer attached is treated as missing and a new
		// connection replaces it.
		DatabaseConnection result = connections.get(dbId);

		if (result != null && result.attached(this)) {
			// Подключение найдено, уже в пуле -
			// Вешаем проверку отмены, если её ещё нет
			hook();
		} else {
			// Найти нужное подключение в пуле не получилось...
			if (dbId == METADATA_DB) {
				// Метабаза - хранилище метаданных
				result = DatabaseDescriptor.getMetabase().connect(this, String.format("AbstractConnectionManager(%s)(%s)", usedBy, who), freshNeed);
			} else {

				boolean needConnect = true;

				// An override for this id is connected in place of the metadata descriptor;
				// overrides are registered only for ids with no pooled connection.
				if (overrides != null) {
					// Есть переопределения - проверяем
					DatabaseDescriptor databaseDescriptor = overrides.get(dbId);
					if (databaseDescriptor != null) {
						result = databaseDescriptor.connect(this, String.format("AbstractConnectionManager(%s)(%s)", usedBy, who), freshNeed);
						needConnect = false;
					} // if
				} // if

				if (needConnect) {
					if (rootConnectionMode)
					{
						// A proxy stored by an earlier call is returned as is, without touching
						// the pool or the connection list.
						result = proxyConnections.get(dbId);
						if (result != null)
							return result;
					}

					// Обычный случай, используем дескриптор из метабазы
					Node metadataNode = MtdEngine.getValidNode(dbId);

					// A node that is not a database node is reported through
					// MtdEngine.throwDetailError with the requested id.
					if (!(metadataNode instanceof DatabaseNode))
						MtdEngine.throwDetailError("Не найден узел подключения к базе данных", dbId);

					DatabaseNode node = (DatabaseNode) metadataNode;
					DatabaseDescriptor databaseDescriptor = node.getDescriptor();
					// Example: node 10 with effective id 5 makes a recursive call for 5, which
					// opens or reuses that connection, wraps it in a proxy stored for later calls,
					// and returns the proxy without adding it to the pool.
					if (rootConnectionMode && databaseDescriptor.getEffectiveDatabaseId() != databaseDescriptor.getNodeId()) {
						DatabaseConnection rootConnection = getConnection(databaseDescriptor.getEffectiveDatabaseId(), who);
						ProxyDatabaseConnection proxyConnection = new ProxyDatabaseConnection(databaseDescriptor, rootConnection);
						proxyConnections.add(proxyConnection);
						return proxyConnection;
					}
					result = databaseDescriptor.connect(this, String.format("AbstractConnectionManager(%s)(%s)", usedBy, who), freshNeed);
				} // if
			} // else
			// Each newly connected result goes into both the hash and the locked list, so the
			// cancel hook sees it.
			connections.add(result);
			synchronized (connlist) {
				connlist.add(result);
			}
		}
		return result;
	}

	public Connector metadataConnector(final String who) {
		// The metabase connection is asked for only when the lazy connector calls connect, and it
		// then goes through the usual pooling.
		return new Connector.Lazy() {

			@Override
			protected DatabaseConnection connect() throws SQLException  {
				return getConnection(METADATA_DB, who);
			}
		};
	}

	/**
	 * Rows are appended with no duplicate check, so a row registered twice is visited twice by
	 * save.
	 */
	void registerModifiedRow(Row modifiedRow) {
		assert modifiedRow != null;
		getModifiedRows().add(modifiedRow);
	}

	/**
	 * Mutable state that save shares with assignParameters for one save call: bfs is created on
	 * the first FILE field and reused, and modify chooses between the BFS modify and insert calls
	 * and between MODIFY and APPEND audit entries.
	 */
	static class SaveParams {
		BFS bfs;
		DatabaseConnection databaseConnection;
		TableDescriptor table;
		TableDataAudit audit;
		boolean modify;
	}

	/**
	 * Whether a changed field of the row is one that UPDATE writes, with the same test as in
	 * assignParameters; a row whose only changes are skipped fields gets no UPDATE.
	 */
	private static boolean hasStoredChanges(Row r) {
		Iterator<FieldDescriptor> i = r.getChangedFieldsIterator();
		while (i.hasNext()) {
			FieldDescriptor fd = i.next();
			if (!(fd.isAutoFill() || fd.getType() == DataType.VARIANT || fd.getKind() == 2))
				return true;
		}
		return false;
	}

	/**
	 * метод, который осуществляет привязку параметров к запросу
	 * 
	 * @throws Exception 
	 *
	 */
	protected int assignParameters(SSContext ssContext, int startParam, PreparedStatement stmt, Row r, Iterator<FieldDescriptor> i, SaveParams saveParams) throws Exception {
		// Binds values in iterator order from startParam, skipping the same fields the INSERT and
		// UPDATE builders skip, so positions line up with the SQL text. Each field takes one
		// position plus one per extraction-text field. Example: from 1, two plain fields and a
		// BLOB with two extraction fields use positions 1 to 5, and 5 is returned.
		int paramCount = startParam;
		while (i.hasNext()) {
			final FieldDescriptor fd = i.next();
			if (fd.isAutoFill() || fd.getType() == DataType.VARIANT || fd.getKind() == 2)
				continue;

			// A null value for a FILE field also deletes the stored file and audits the null;
			// extraction-text columns get nulls so later positions stay aligned.
			if (r.getNullFlag(fd.getIndex())) {
				// Атомарный файл над СУБД, бизнес логика удаления.
				if (fd.getType() == DataType.FILE) {
					if (saveParams.bfs == null)
						saveParams.bfs = new BFS();
					saveParams.bfs.delete(ssContext, stmt.connection(), saveParams.table, fd, r.getId());
					if (saveParams.modify)
						saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId());
					else
						saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId());

				}

				stmt.setNull(paramCount, fd.getType().toSqlDataType());

				// Экстракция строкового значения из BLOB колонки(или исходного файла)
				final IntegerSet extractionTextFields = fd.getExtractionTextFields();
				if (extractionTextFields != null) {
					paramCount = addExtractionTextSqlParamsAsNull(stmt, paramCount, r.getTableDescriptor(), extractionTextFields);
				}

			} else {
				switch (fd.getType()) {
					case BOOLEAN:
						// Any non-zero numeric value binds as true.
						stmt.setBoolean(paramCount, r.getNumeric(fd.getIndex()) != 0);
						break;

					case DATE_TIME:
						stmt.setDateTime(paramCount, r.getNumeric(fd.getIndex()));
						break;

					case DIRECTORY:
					case FLOAT:
					case INTERVAL:
					case METATREE_NODE:
					case PRIMARY_KEY:
						stmt.setDouble(paramCount, r.getNumeric(fd.getIndex()));
						break;

					case INTEGER:
						// The cast truncates toward zero, so 2.9 binds as 2.
						stmt.setInt(paramCount, (int) r.getNumeric(fd.getIndex()));
						break;

					case BIG_NUMBER:
					case STRING:
						stmt.setString(paramCount, (String) r.getComplex(fd.getIndex()));
						break;

					case UNICODE:
						stmt.setNString(paramCount, (String) r.getComplex(fd.getIndex()));
						break;

					case BLOB:
						byte[] blobData = null;
						Object blobValue = r.getComplex(fd.getIndex());

						// Значение BLOB, представленное в базе данных как текст (TEXT, TSVECTOR),
						// передаётся строкой
						if (fd.blobRawType == FieldDescriptor.BlobRawType.TEXT || fd.getPostgreSQLReviewType() == FieldDescriptor.PostgreSQLReviewType.TSVECTOR) {
							String value = ValueCaster.toString(blobValue);
							stmt.setString(paramCount, value);
						} else {
							// штатный BLOB, представленный либо в качестве бинарных данных, либо в качестве
							// String
							if (blobValue instanceof BinaryObject) {
								blobData = ((BinaryObject) blobValue).toByteArray();
							} else if (blobValue instanceof String) {
								blobData = ((String) blobValue).getBytes(TaggedWriter.ANSI);
							}

							if (blobData == null) {
								stmt.setNull(paramCount, fd.getType().toSqlDataType());
							} else {
								stmt.setBlob(paramCount, blobData);
							}

							// Экстракция строкового значения из BLOB колонки(или исходного файла)
							if (fd.hasExtractionText()) {
								paramCount = addExtractionTextSqlParams(stmt, paramCount, r.getTableDescriptor(), fd, r.getId(), blobData);
							}
						}

						break;

					case FILE:

						// The field is checked before any file is written or deleted.
						BFS.checkBlobFSField(saveParams.table, fd);
						if (saveParams.bfs == null) {
							saveParams.bfs = new BFS();
						}

						Object value = r.getComplex(fd.getIndex());

						// A null value with the null flag clear is handled like a null: the stored
						// file is deleted and the null is audited.
						if (value == null) {

							saveParams.bfs.delete(ssContext, stmt.connection(), saveParams.table, fd, r.getId());
							stmt.setNull(paramCount, fd.getType().toSqlDataType());
							if (saveParams.modify) {
								saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId());
							} else {
								saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId());
							}

						} else if (value instanceof BinaryObject) {
							// New bytes are written through BFS, inserted for a new row and
							// modified for an existing one, and the returned reference is what the
							// column stores and the audit records.
							byte[] blob = ((BinaryObject) value).toByteArray();

							String blobPoint;
							try {
								if (saveParams.modify) {
									blobPoint = saveParams.bfs.modify(context, stmt.connection(), r.getId(), saveParams.table, fd, blob);
								} else {
									blobPoint = saveParams.bfs.insert(saveParams.table.getNodeId(), fd, r.getId(), blob);
								}
							} catch (IOException e) {
								throw InformException.wrap(e);
							}

							stmt.setString(paramCount, blobPoint);
							if (saveParams.modify) {
								saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId(), blobPoint);
							} else {
								saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId(), blobPoint);
							}

							// Экстракция строкового значения из BLOB колонки(или исходного файла)
							if (fd.hasExtractionText())
								paramCount = addExtractionTextSqlParams(stmt, paramCount, r.getTableDescriptor(), fd, r.getId(), blob);

						} else if (value instanceof BFS.BlobRef) {
							// An existing reference is bound as is with no BFS write and no audit
							// entry; extraction reads the file resolved from the path built from
							// the field's blob store and the reference.
							BFS.BlobRef blobRef = (BFS.BlobRef) value;
							stmt.setString(paramCount, blobRef.ref);
							// Экстракция строкового значения из BLOB колонки
							if (fd.hasExtractionText()) {
								String dataPath = fd.getBlobFS() + ":/" + blobRef.ref;
								String dataFile = Core.blobfs.resolvePath(dataPath);
								File data = new File(dataFile);
								paramCount = addExtractionTextSqlParams(stmt, paramCount, r.getTableDescriptor(), fd, r.getId(), data);
							}
						} else if (value instanceof String) {
							String text = (String) value;
							byte[] blob = text.getBytes(TaggedWriter.ANSI);

							String blobPoint;
							try {
								if (saveParams.modify) {
									blobPoint = saveParams.bfs.modify(context, stmt.connection(), r.getId(), saveParams.table, fd, blob);
								} else {
									blobPoint = saveParams.bfs.insert(saveParams.table.getNodeId(), fd, r.getId(), blob);
								}
							} catch (IOException e) {
								throw InformException.wrap(e);
							}

							stmt.setString(paramCount, blobPoint);
							if (saveParams.modify) {
								saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId(), blobPoint);
							} else {
								saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId(), blobPoint);
							}

							// Экстракция строкового значения из BLOB колонки(или исходного файла)
							if (fd.hasExtractionText())
								paramCount = addExtractionTextSqlParams(stmt, paramCount, r.getTableDescriptor(), fd, r.getId(), blob);
						} else {
							// Значение BlobDigest
							assert value instanceof BFS.BlobDigest;
							BFS.BlobDigest blobDigest = (BFS.BlobDigest) value;

							String fieldValue;
							try {
								fieldValue = saveParams.bfs.upload(context, ssHost, saveParams.databaseConnection, saveParams.modify, r.getId(), saveParams.table, fd, blobDigest.digest);
							} catch (IOException e) {
								// The wrapped error names the table, the field and the record id
								// so a failed upload can be traced.
								StringBuilder detail = new StringBuilder();
								detail.append("Таблица: ").append(saveParams.table.toString()).append(", поле: ");
								fd.toErrorString(detail);
								detail.append(", запись: ").append(NumberConverter.doubleToString(r.getId()));
								throw InformException.detail(e, detail.toString());
							}
							stmt.setString(paramCount, fieldValue);
							if (saveParams.modify) {
								saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId(), fieldValue);
							} else {
								saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId(), fieldValue);
							}

							// Экстракция строкового значения из BLOB колонки
							if (fd.hasExtractionText()) {
								String dataPath = fd.getBlobFS() + ":/" + fieldValue;
								String dataFile = Core.blobfs.resolvePath(dataPath);
								File data = new File(dataFile);
								paramCount = addExtractionTextSqlParams(stmt, paramCount, r.getTableDescriptor(), fd, r.getId(), data);
							}
						} // else if

						break;

					case GEOMETRY:
						Geometry g = (Geometry) r.getComplex(fd.getIndex());
						if (g == null)
							stmt.setNull(paramCount, SqlDataType.GEOMETRY);
						else
							stmt.setGeometry(paramCount, g);
						break;

					// Other types bind nothing here, yet the position still counts toward the
					// returned total.
					default:
						break;
				} // switch

			}

			paramCount++;
		} // while

		return paramCount - startParam;
	}

	/**
	 * Binds a null string to each position after parameterIndex, one per extraction field, and
	 * returns the last position used; a null set returns the index unchanged.
	 */
	private int addExtractionTextSqlParamsAsNull(PreparedStatement stmt, int parameterIndex, TableDescriptor td, IntegerSet extractionFields) throws SQLException {

		final int count = extractionFields == null ? 0 : extractionFields.size();

		for (int i = 0; i < count; i++) {
			parameterIndex++;
			stmt.setString(parameterIndex, null);
		}

		return parameterIndex;
	}

	/**
	 * Text is extracted only when a format is detected and it is not DOCUMENT_BINARY; otherwise
	 * every extraction column gets null. Each column takes the next position and is cut to its
	 * limit when the limit is positive, so with a limit of 100 a 250-character text binds its
	 * first 100 characters.
	 */
	private int addExtractionTextSqlParams(PreparedStatement stmt, int parameterIndex, TableDescriptor td, FieldDescriptor fld, double recordId, byte[] data) throws Exception {
		String text = null;
		if (data != null) {
			ExtractionDataInfo info = new ExtractionDataInfo(td, fld, recordId);
			TextExtractor textExtractor = new TextExtractor(data, info);
			TextExtractor.DOCUMENT_FORMAT format = textExtractor.getFormat();
			if (format != null && format != TextExtractor.DOCUMENT_FORMAT.DOCUMENT_BINARY)
				text = textExtractor.extractText();
		}

		IntegerSet extractionFields = fld.getExtractionTextFields();
		if (extractionFields == null)
			return parameterIndex;

		for (Cursor.Integer c : extractionFields) {
			int fieldId = c.value;

			FieldDescriptor fd = td.getExistingFieldDescriptor(fieldId);
			int size = TextExtractor.maxTextLength(fd);

			parameterIndex++;
			if (size > 0 && text != null && text.length() > size)
				stmt.setString(parameterIndex, text.substring(0, size));
			else
				stmt.setString(parameterIndex, text);
		}

		return parameterIndex;
	}

	/**
	 * Works like the byte-array version but reads from the file; the stream is closed in finally,
	 * and a file that cannot be opened fails the call.
	 */
	private int addExtractionTextSqlParams(PreparedStatement stmt, int parameterIndex, TableDescriptor td, FieldDescriptor fld, double recordId, File data) throws Exception {
		String text = null;
		if (data != null) {
			FileInputStream is = new FileInputStream(data);
			try {
				ExtractionDataInfo info = new ExtractionDataInfo(td, fld, recordId);
				TextExtractor textExtractor = new TextExtractor(is, info);
				TextExtractor.DOCUMENT_FORMAT format = textExtractor.getFormat();
				if (format != null && format != TextExtractor.DOCUMENT_FORMAT.DOCUMENT_BINARY)
					text = textExtractor.extractText();
			} finally {
				is.close();
			}
		}

		IntegerSet extractionFields = fld.getExtractionTextFields();
		if (extractionFields == null)
			return parameterIndex;

		for (Cursor.Integer c : extractionFields) {
			int fieldId = c.value;

			FieldDescriptor fd = td.getExistingFieldDescriptor(fieldId);
			int size = TextExtractor.maxTextLength(fd);

			parameterIndex++;
			if (size > 0 && text != null && text.length() > size)
				stmt.setString(parameterIndex, text.substring(0, size));
			else
				stmt.setString(parameterIndex, text);
		}

		return parameterIndex;
	}

	/**
	 * The table's raw name as qualified by the connection's database descriptor.
	 */
	private String getFQTN(DatabaseConnection db, TableDescriptor table) {
		return db.getDescriptor().getTableRawName(table.getRawName());
	}

	/**
	 * Returns the live list, so anything a caller adds or removes changes what save writes.
	 */
	public ArrayList<Row> getModifiedRows() {
		return modifiedRows;
	}

	public enum IsolationLevel {
		TRANSACTION_READ_COMMITTED(1), TRANSACTION_REPEATABLE_READ(2), TRANSACTION_SERIALIZABLE(3);

		private final int value;

		private IsolationLevel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Always throws. Ids are cut to whole numbers in the detail, so ids 12 and 15 give
	 * "[recordIds: 12, 15]" and one id 7 gives "[recordId: 7]"; with no ids the detail is left
	 * out.
	 */
	private static void throwUpdateCountError(TableDescriptor tableDescriptor, final double[] recordIds) {
		if (recordIds != null && recordIds.length > 0) {
			StringBuilder detail = new StringBuilder();
			char sep = ':';
			if (recordIds.length == 1) {
				detail.append("[recordId");
			} else {
				detail.append("[recordIds");
			}
			for (double r : recordIds) {
				detail.append(sep).append(' ').append((long) r);
				sep = ',';
			}
			detail.append(']');
			throw new InformException("Попытка изменить уже удаленные записи (таблица:" + tableDescriptor.toString() + ")").detail(detail.toString());
		} else {
			throw new InformException("Попытка изменить уже удаленные записи (таблица:" + tableDescriptor.toString() + ")");
		}
	}

	private void flushModification(SSContext ssContext, PreparedStatement stmt, boolean batch, final DoubleList appliedIds) throws SQLException {

		// Closes the statement in every case, so callers must drop or replace their reference
		// afterwards.
		if (stmt == null)
			return;

		TableDescriptor tableDescriptor = stmt.getTableDescriptor();
		try {

			if (batch) {
				// save calls addBatch only when a further row joins, so the last row's parameters
				// are still pending and are added here. Example: for three rows, rows 1 and 2 are
				// added when rows 2 and 3 arrive, row 3 here, and three entries run.
				stmt.addBatch();
				int[] r = stmt.executeBatch(ssContext);
				if (r != null) {
					boolean checked = true;
					for (int count : r) {
						// A negative count stops the check of each entry; the driver's total is
						// then compared with the number of entries.
						if (count < 0) {
							checked = false;
							break;
						}
						// Each entry must change exactly one row; the error lists every id in the
						// batch, not only the one that failed.
						if (count != 1)
							throwUpdateCountError(tableDescriptor, appliedIds.toArray());
					}
					if (checked) {
						return;
					}
					int updateCount = stmt.getLastBatchUpdateCount();
					if (r.length != updateCount)
						throwUpdateCountError(tableDescriptor, appliedIds.toArray());
				}
			} else {
				int updateCount = stmt.executeUpdate(ssContext);
				if (updateCount != 1)
					throwUpdateCountError(tableDescriptor, appliedIds.toArray());
			}

		} finally {
			try {
				// The ids are cleared even after a failure so the next statement starts with an
				// empty list.
				appliedIds.clear();
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
			try {
				stmt.close();
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
		}
	}

	/**
	 * The list is created on first use, and a datasource already in it is not added again.
	 */
	public void registerBatchModeDatasource(Datasource ds) {
		assert ds != null;
		if (batchModeDatasources == null) {
			batchModeDatasources = new ArrayList<Datasource>();
		}
		if (!batchModeDatasources.contains(ds)) {
			batchModeDatasources.add(ds);
		}
	}

	/**
	 * The list goes back to null once empty, so save and rollback skip it.
	 */
	public void unregisterBatchModeDatasource(Datasource ds) {
		assert ds != null;
		if (batchModeDatasources != null) {
			batchModeDatasources.remove(ds);
			if (batchModeDatasources.isEmpty()) {
				batchModeDatasources = null;
			}
		}
	}

	protected PreparedStatement createInsertStatement(Iterator<FieldDescriptor> i, TableDescriptor tableDescriptor, DatabaseConnection db, DatabaseCaps caps, final DoubleSet batchFields) throws SQLException {
		// Example for an INTERNAL table with fields A and B, where B has extraction field C:
		// "INSERT INTO t ( id,A,B, C) VALUES (?, pA, pB, pC)". A non-INTERNAL table with no fields
		// gets no column list at all. The iterator is consumed.
		StringBuilder s = new StringBuilder();
		char dlm = ' ';
		s.append("INSERT INTO ");
		s.append(getFQTN(db, tableDescriptor));
		// Надо проверить, возможен ли сценарий, когда для штатной таблицы
		// ни одно из полей не будет записыватьться явно
		if (tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL || i.hasNext()) {
			s.append(" (");
			if (tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
				s.append(dlm);
				s.append(tableDescriptor.getRecordIdField().getRawName());
				dlm = ',';
			}
			// The placeholder for each column comes from caps.tranformSqlParameter, so it need not
			// be a bare "?".
			List<String> params = new ArrayList<String>();
			while (i.hasNext()) {
				FieldDescriptor fd = i.next();
				if (fd.isAutoFill() || fd.getType() == DataType.VARIANT || fd.getKind() == 2)
					continue;
				// Ids collected here are matched by save against the changed fields of the next
				// row to decide whether it can join this batch.
				if (batchFields != null) {
					batchFields.add(fd.getId());
				}
				params.add(caps.tranformSqlParameter(fd));
				s.append(dlm);
				s.append(caps.enquoteIfNeed(fd.getRawName()));
				dlm = ',';

				IntegerSet extractionFields = fd.getExtractionTextFields();
				if (extractionFields != null) {
					for (Cursor.Integer c : extractionFields) {
						int fldId = c.value;
						if (batchFields != null) {
							batchFields.add(fldId);
						}

						FieldDescriptor extractionFieldInfo = tableDescriptor.getExistingFieldDescriptor(fldId);
						s.append(", ").append(caps.enquoteIfNeed(extractionFieldInfo.getRawName()));

						params.add(caps.tranformSqlParameter(extractionFieldInfo));
					}
				}
			}
			int paramsCount = params.size();
			s.append(") VALUES (");
			if (tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
				s.append("?");
				if (paramsCount > 0) {
					s.append(", ");
				}
			}
			for (int j = 0; j < paramsCount - 1; j++) {
				s.append(params.get(j)).append(", ");
			}
			if (paramsCount > 0) {
				s.append(params.get(paramsCount - 1));
			}
			s.append(")");
		}

		PreparedStatement stmt = db.prepareStatement("DatabaseManager.createInsertStatement", s.toString());
		stmt.setTableDesc(tableDescriptor);
		stmt.setQueryTimeout();
		return stmt;
	}
	
	/**
	 * Writes batch-mode datasources first, then every queued row in order, then runs the last open
	 * statement. Rows are marked saved and the queue cleared only after everything succeeds; on
	 * failure they stay queued for a retry or rollback.
	 */
	public void save(SSContext ssContext) throws Exception {
		
		double modifierUserId = 0.0, effectiveUserId = 0.0, sessionId = 0.0, ownerId = 0.0;
		RequestStatistics.Value rqstat_old = null, rqstat_new = null;
		final long startTime = System.currentTimeMillis();
		
		try {
		
			// The host's request statistics are swapped for a fresh value for the length of the
			// save; the finally block records the elapsed time and puts the old value back even on
			// failure.
			if (ssHost != null) {
				modifierUserId = ssHost.getUserID();
				effectiveUserId = ssHost.getEffectiveUserID();
				sessionId = ssHost.getSessionID();
				ownerId = ssHost.getNodeID();
				rqstat_old = ssHost.rqstat();
				rqstat_new = new RequestStatistics.Value();
				rqstat_new.reset(-5, ssHost.getUserID(), 0.0);
				rqstat_new.ownerId = ownerId;
				ssHost.rqstat(rqstat_new);
			}
	
			String sql;
			DeleteEngine deleteEngine = null;
			PreparedStatement stmt = null;
			// Ids of rows bound into the open statement, used for the update-count error and
			// cleared by each flush.
			final DoubleList appliedIds = new DoubleList(4);
	
			int batchState = BATCH_STATE_EMPTY;
			double batchNode = 0.0;
			DoubleSet batchFields = null;
	
			boolean batch = false;
	
			DatabaseConnection database = null;
			double committingDatabaseId = 0.0;
			TableDataAudit audit = null;
			TableDescriptor tableDescriptor = null;
			final SaveParams saveParams = new SaveParams();
	
			// Each datasource is inserted on the connection of its table's database; the list
			// itself stays registered.
			if (batchModeDatasources != null)
			{
				for (Datasource ds: batchModeDatasources)
				{
					final DatabaseConnection conn = getConnection(ds.getTableDescriptor().getDbId(), "batchInsert");
					final BatchInsertEngine batchInsertEngine = conn.createBatchInsertEngine(this);
					batchInsertEngine.batchInsert(context, ds, modifierUserId, sessionId, ownerId, effectiveUserId, conn);
				}
	
			}
	
			for (Row r: getModifiedRows()) {
				tableDescriptor = r.getTableDescriptor();
				double databaseNodeId = tableDescriptor.getDbId();
				// On moving to another database, pending deletes and audit entries of the previous
				// one are applied first.
				if(committingDatabaseId != databaseNodeId){
					if(deleteEngine != null){
						deleteEngine.applyDelete();
					}
					if(audit != null){
						audit.flush();
					}
					committingDatabaseId = databaseNodeId;
					database = getConnection(databaseNodeId, "save");

					// A connection that already has an audit reuses its delete engine; otherwise a
					// batch-mode audit joins the transaction and a delete engine wired to it is
					// stored on the connection, so later saves on that connection find both.
					if (database != null) {
						audit = database.getTableDataAudit();
						if (audit != null) {
							deleteEngine = database.getDeleteEngine();
						} else {
							audit = new TableDataAudit(context, database, modifierUserId, effectiveUserId, 0.0, 0.0, sessionId);
							database.transaction(audit);
							audit.setBatchMode(true);
							audit.setOwnerId(ownerId);
							deleteEngine = new DeleteEngine(context, this, null, modifierUserId, ssHost);
							deleteEngine.setAuditWriter(audit);
							database.setDeleteEngine(deleteEngine);
						}
					} else {
						deleteEngine = null;
						audit = null;
					}
				}
	
				if (tableDescriptor.getValueGeneratorCount() > 0) {
					initAutoValueGeneratorFields(tableDescriptor, r, modifierUserId, effectiveUserId);
				}
				saveParams.databaseConnection = database;
				saveParams.table = tableDescriptor;
				saveParams.audit = audit;
	
				// Rows with id 0, or with no connection, are skipped here but still marked saved
				// and removed from the queue at the end.
				if (r.getId() != 0.0 && database != null) {
	
					DatabaseCaps caps = database.getDescriptor().getDatabaseType().caps();
					// A row whose only changes are fields UPDATE skips gets no UPDATE and falls
					// through to the audit registration.
					if (r.isModified() && hasStoredChanges(r) && tableDescriptor.getRecordIdField() != null) {
						
						// Deletes queued earlier run before this update, keeping the database
						// changes in queue order.
						if(deleteEngine != null){
							deleteEngine.applyDelete();
						}
						
						// A row joins the open statement only if it is also an update, on the same
						// table, with exactly the fields the statement writes; any other row
						// prepares a new statement.
						boolean currentBatch = (batchState == BATCH_STATE_UPDATE) // Batch уже в режиме обновления
									&& batchFields != null 
									&& stmt != null
									&& batchNode == tableDescriptor.getNodeId() // та же таблица, что и в текущем batch
									&& r.isChangedFieldsEquals(batchFields);
	
						if (currentBatch) {
							stmt.addBatch();
							batch = true;
						} else {
							// Если не батч-тив
							flushModification(ssContext, stmt, batch, appliedIds);
							batchState = BATCH_STATE_UPDATE;
							batchNode = tableDescriptor.getNodeId();
							if(batchFields == null){
								batchFields = new DoubleSet();
							}
							else{
								batchFields.clear();
							}
	
							// Начало построения запроса UPDATE
							StringBuilder s = new StringBuilder();
							char dlm = ' ';
							s.append("UPDATE ");
							s.append(getFQTN(database, tableDescriptor));
							s.append(" SET ");
	
							// The SET clause follows the same skip rule as assignParameters, and
							// each extraction column follows its source field, so placeholders
							// match binding order.
							final Iterator<FieldDescriptor> i = r.getChangedFieldsIterator();
							while (i.hasNext()) {
								final FieldDescriptor fd = i.next();
								final int fieldId = fd.getId();
								if (fd.isAutoFill() || fd.getType() == DataType.VARIANT || fd.getKind() == 2)
									continue;
	
								batchFields.add(fieldId);
								s.append(dlm);
								dlm = ',';
								s.append(caps.enquoteIfNeed(fd.getRawName()));
								s.append(" = ").append(caps.tranformSqlParameter(fd));
	
								// Атомарный файл, обновление полей, связанных с экстракией текста
								if (fd.hasExtractionText()) {
									IntegerSet flds = fd.getExtractionTextFields();
									if (flds != null) {
										for (Cursor.Integer c : flds) {
											int fldId = c.value;
	
											batchFields.add(fldId);
	
											FieldDescriptor extractionFieldInfo = tableDescriptor.getExistingFieldDescriptor(fldId);
	
											s.append(dlm).append(caps.enquoteIfNeed(extractionFieldInfo.getRawName()));
											s.append(" = ").append(caps.tranformSqlParameter(extractionFieldInfo));
										}
									}
								}
							}
							s.append(" WHERE ");
							s.append(tableDescriptor.getRecordIdField().getRawName());
							s.append(" = ?");
							sql = s.toString();
							stmt = database.prepareStatement("DatabaseManager.save", sql);
							stmt.setQueryTimeout();
							stmt.setTableDesc(tableDescriptor);
							batch = false;
						}
						saveParams.modify = true;
						int paramCount = assignParameters(ssContext, 1, stmt, r, r.getChangedFieldsIterator(), saveParams);
						// The record id goes after all SET values, matching the single placeholder
						// in the WHERE clause.
						stmt.setDouble(paramCount + 1, r.getId());
	
					} else if (r.isToBeDeleted() && tableDescriptor.getRecordIdField() != null) {
						// A delete ends any open batch and clears the batch state; the row itself
						// is only queued in the delete engine and runs at the next applyDelete.
						flushModification(ssContext, stmt, batch, appliedIds);
						stmt = null;
						batch = false;
						batchState = BATCH_STATE_EMPTY;
						batchNode = 0.0;
						
						if (batchFields != null) {
							batchFields.clear();
						}
	
						deleteEngine.deleteRow(tableDescriptor.getNodeId(), r.getId());
	
					} else if (r.isNew()) {
						
						if(deleteEngine != null){
							deleteEngine.applyDelete();
						}
						
						boolean currentBatch = (batchState == BATCH_STATE_INSERT) // Batch уже в режиме вставки
									&& batchFields != null 
									&& stmt != null
									&& batchNode == tableDescriptor.getNodeId() // та же таблица, что и в текущем batch
									&& r.isChangedFieldsEquals(batchFields);
	
						if (currentBatch) {
							stmt.addBatch();
							batch = true;
						} else {
							flushModification(ssContext, stmt, batch, appliedIds);
							batchState = BATCH_STATE_INSERT;
							batchNode = tableDescriptor.getNodeId();
							if(batchFields == null){
								batchFields = new DoubleSet();
							}
							else{
								batchFields.clear();
							}
							stmt = createInsertStatement(r.getChangedFieldsIterator(), tableDescriptor, database, caps, batchFields);
							batch = false;
						}
						saveParams.modify = false;
						// For INTERNAL tables the record id takes position 1, matching the leading
						// column from createInsertStatement, so field values start at 2.
						if (tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
							stmt.setDouble(1, r.getId());
							assignParameters(ssContext, 2, stmt, r, r.getChangedFieldsIterator(), saveParams);
						} else
							assignParameters(ssContext, 1, stmt, r, r.getChangedFieldsIterator(), saveParams);
					}
	
					// Every row that got this far is audited and its id recorded, including one
					// that matched none of the branches.
					audit.registrateRow(r);
					appliedIds.add(r.getId());
				}
	
			} // for
	
			// Remaining deletes are applied and the audit flushed before the last insert or update
			// statement runs.
			if (deleteEngine != null) {
				deleteEngine.applyDelete();
			}
			if (audit != null) {
				audit.flush();
			}
	
			flushModification(ssContext, stmt, batch, appliedIds);
			stmt = null;
	
			for (Row r: getModifiedRows()) {
				r.saved();
			}
	
			getModifiedRows().clear();
			
		} finally {
			
			if (rqstat_new != null)
				rqstat_new.apply(System.currentTimeMillis() - startTime);
						
			if (ssHost != null)
				ssHost.rqstat(rqstat_old);
			
		}
	}

	public void commit() throws SQLException {
		commit(false);
	}

	/**
	 * Фиксация транзакций.
	 * 
	 * @param force (true) принудительно для любого.
	 * @throws SQLException
	 */
	public void commit(boolean force) throws SQLException {

		// Personal sessions skip the commit unless forced.
		if (!force && isPersonalSession())
			return;

		// Proxies are committed before the real connections.
		for (ProxyDatabaseConnection c : proxyConnections) {
			c.commit();
		}
		for (DatabaseConnection c : connections) {
			if (c.attached(this)) {
				c.commit();
			}
		}
	}

	public void rollback() throws SQLException {
		// Only connections still attached to this manager are rolled back; queued rows and batch
		// datasources' inserted rows are dropped, while the datasources stay registered.
		for (DatabaseConnection c : connections) {
			if (c.attached(this)) {
				c.rollback();
			} // if
		} // for
		getModifiedRows().clear();

		if (batchModeDatasources != null) {
			for (Datasource ds : batchModeDatasources) {
				List<Row> rows = ds.getInsertedRows();
				if (rows != null && !rows.isEmpty()) {
					rows.clear();
				}
			}
		}

	}

	protected void releaseHook() {
		// A failure to unregister is logged and not thrown, so release always finishes.
		try {
			if (_hook != null) {
				ActionHooks.unregister(_hook);
				_hook = null;
			}
		} catch (Throwable e) {
			Core.logger.error("unregister ACM hook", e);
		}

	}

	public void release() {

		// Closes attached connections, then each override descriptor, logging each descriptor
		// failure and going on, then drops the proxies and the hook.
		for (DatabaseConnection c : connections) {
			if (c.attached(this)) {
				c.close();
			}
		}

		if (overrides != null) {
			for (DatabaseDescriptor dd : overrides.values()) {
				try {
					dd.close();
				} catch (Throwable t) {
					Core.logger.error(null, t);
				}
			}
		}

		proxyConnections.clear();

		releaseHook();
	}

	public boolean hasModifications() {
		// NOTE: Датасорсы которые были созданы в batch режиме - не в счет
		return !modifiedRows.isEmpty();
	}

	/**
	 * Сгенерировать значение автоматически.
	 * 
	 */
	protected void initAutoValueGeneratorFields(TableDescriptor tableDescriptor, Row row, double modifierUserID, double effectiveUserId) {
		// Fills generated values on the row before it is written. Generators not run on commit are
		// skipped, and insert-only ones are skipped for rows that are not new. A field with
		// valueGeneratorField 0 is always filled; otherwise it is deferred and filled only if its
		// linked field changed.
		ArrayList<FieldDescriptor> timeStamps = null;
		ArrayList<FieldDescriptor> users = null;
		for (FieldDescriptor field: tableDescriptor.getFields()) {
			final FieldDescriptor.AutoValueGenerator generator = field.getAutoValueGenerator();
			if (!generator.isGenerateOnCommit() || (field.isCalcValueGeneratorForInsertOnly() && !row.isNew()))
				continue;
			switch (generator) {
				case TIMESTAMP:
					if (field.type == DataType.DATE_TIME) {
						if (field.valueGeneratorField == 0) {
							row.setNumeric(field.getIndex(), DateTime.currentDateTime());
						} else {
							if (timeStamps == null)
								timeStamps = new ArrayList<FieldDescriptor>();
							timeStamps.add(field);
						}
					}
					break;
				case USER:
					// User values are set only for fields stored as numbers and only when a host
					// is present; without a host the field keeps its value.
					if (field.type.isDoublePresentation() && ssHost != null) {
						if(field.valueGeneratorField == 0) {
							row.setNumeric(field.getIndex(), modifierUserID);
						} else {
							if (users == null)
								users = new ArrayList<FieldDescriptor>();
							users.add(field);
						}
					}
					break;
				case EFFECTIVE_USER:
					if (field.type.isDoublePresentation() && ssHost != null)
						row.setNumeric(field.getIndex(), effectiveUserId);
					break;
				// Without a host client, text fields get "???" and the session field gets -1.
				case COMPUTER_NAME: {
					if (ssHost != null && ssHost.client() != null)
						row.setComplex(field.getIndex(), ssHost.client().getHostComputerName());
					else
						row.setComplex(field.getIndex(), "???");
					break;
				}
				case WINDOWS_USER_NAME: {
					if (ssHost != null && ssHost.client() != null)
						row.setComplex(field.getIndex(), ssHost.client().getHostUserName());
					else
						row.setComplex(field.getIndex(), "???");
					break;
				}
				case COMPUTER_IP: {
					if (ssHost != null && ssHost.client() != null)
						row.setComplex(field.getIndex(), ssHost.client().getHostIP());
					else
						row.setComplex(field.getIndex(), "???");
					break;
				}
				case SESSION: {
					if (ssHost != null && ssHost.client() != null)
						row.setNumeric(field.getIndex(), ssHost.client().getSessionId());
					else
						row.setNumeric(field.getIndex(), -1);
					break;
				}
			}
		}

		// Поля, значение которых обновляется при изменении связанного поля
		if (timeStamps != null) {
			final Iterator<FieldDescriptor> i = row.getChangedFieldsIterator();
			while (i.hasNext()) {
				FieldDescriptor fd = i.next();
				for (FieldDescriptor field : timeStamps) {
					if (field.valueGeneratorField == fd.id) {
						row.setNumeric(field.getIndex(), DateTime.currentDateTime());
					}
				} // for
			} // while
		} // if

		if (users != null) {
			final Iterator<FieldDescriptor> i = row.getChangedFieldsIterator();
			while (i.hasNext()) {
				final FieldDescriptor fd = i.next();
				for (FieldDescriptor field : users) {
					if (field.valueGeneratorField == fd.id) {
						row.setNumeric(field.getIndex(), modifierUserID);
					}
				}
			}
		}

	}

	/**
	 * Переопределить дескриптор подключения
	 * 
	 * @param databaseDescriptor
	 */
	public void overrideDatabase(DatabaseDescriptor databaseDescriptor) {
		// Allowed only while no connection for the id is pooled and only once per id; either case
		// throws. The descriptor is then used by getConnection and closed by release.
		DatabaseConnection result = connections.get(databaseDescriptor.getNodeId());

		if (result != null) {
			throw new InformException("Подключение " + 
					NumberConverter.doubleToString(databaseDescriptor.getNodeId()) + 
					" уже используется, переопределить можно только неиспользуемое подключение");
		}

		if (overrides == null) {
			overrides = new Hashtable<Double, DatabaseDescriptor>();
		}

		if (overrides.containsKey(databaseDescriptor.getNodeId())) {
			throw new InformException("Подключение " + 
					NumberConverter.doubleToString(databaseDescriptor.getNodeId()) + 
					" уже переопределено");
		}

		overrides.put(databaseDescriptor.getNodeId(), databaseDescriptor);

	}
}
