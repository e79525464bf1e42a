/*
 * Applies a client-sent batch of row changes (update, append, delete) to database tables within
 * one request and commits them together. Each change is a JSON array [action, [tableId, uid,
 * ownerId], keys, fields]. execute walks the changes in order and keeps one Connection per
 * database id in Connections. It builds parameterized insert and update statements with
 * generateAppendSqlText and generateUpdateSql, queues them in a shared SqlCommandBatch, and
 * flushes pending deletes and queued statements whenever the table changes, before a delete, and
 * at the end. Per-row audit entries go through each connection's TableDataAudit, and replication
 * entries are collected and sent as a change notification only after a successful commit. On any
 * failure the connection manager is rolled back and the exception is rethrown.
 */
package inform.agent.web.rq;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.ReplicationData;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditInfo;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.CommitException;
import inform.agent.db.commit.CommitRequest;
import inform.agent.db.commit.DeleteEngine;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlCommandBatch;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.files.BFS;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class CommitRecords extends AsmoServlet.WithSession {
	/**
	 * Action codes taken from the first element of each change array.
	 */
	private static final int ACT_UPDATE = 0;
	private static final int ACT_APPEND = 1;
	private static final int ACT_DELETE = 2;
	
	public CommitRecords() {
		super(AsmoServlet.Type.JSON);
	}
	
	/**
	 * Per-request mutable state shared by the loop in execute: the audit writer and delete engine
	 * of the current database, plus the datasource context they currently write under.
	 */
	private static class Ctx {
		TableDataAudit auditWriter = null;
		DeleteEngine deleteEngine = null;
		SSContext ssContext = null; 
		SSContext prevContext = null; /* контекст, с которым сбрасываются накопленные изменения */
		SSContext.CommitDatasource dsContext = null; /* текущий контекст на запись */
		int currentUID = 0;
		double tableNodeId = 0;
		double currentOwnerId = 0; 
		
		/**
		 * Asks SSContext for the datasource context matching the current owner id and uid, passing
		 * the old one in. Only when a different object comes back are prevContext, the delete
		 * engine and the audit writer retargeted, so consecutive rows with the same owner and uid
		 * keep one context. prevContext is the context that later flushModify calls run the queued
		 * statements with.
		 */
		void updateContex() {
			SSContext.CommitDatasource context = dsContext;
			dsContext = SSContext.CommitDatasource.getContext(ssContext, currentOwnerId, currentUID, tableNodeId, dsContext);
			if (dsContext != context) {
				prevContext = dsContext;
				deleteEngine.setContext(dsContext);
				auditWriter.setContext(dsContext);
			}
		}
	}
	
	@Override
	protected void execute(HttpServletRequest request, HttpServletResponse response, Session session) throws Throwable {
		response.setCharacterEncoding("WINDOWS-1251");
		response.setHeader("Cache-Control","no-cache");
		response.setHeader("Content-Type","application/json");
		double nodeId = 0D;


		// The body must be a JSON array of change arrays; the owner id of the first change (third
		// element of its context) becomes the owner and node of the whole request. For example,
		// [[0,[15,3,42],...]] gives nodeId 42.
		Object[] mods = (Object[]) JSON.parse(request.getReader());
		if (mods != null && mods.length != 0) {
			Object[] modSpec = (Object[]) mods[0];
			Object[] modCtx = (Object[]) modSpec[1];
			nodeId = ValueCaster.toDouble(modCtx[2]);//ownerID
		}

		
		SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 3, session);
		ssContext.ownerId = nodeId;//от кого пришли данные
		ssContext.nodeId = nodeId;
		
		Ctx context = new Ctx();
		context.currentOwnerId = nodeId;
		context.ssContext = ssContext;
		// prevContext starts as the request context so that a flush happening before any
		// updateContex call still has a context.
		context.prevContext = ssContext;
		
		Session.User sessionUser = session.user();

		BFS blobfs = null;
		
		// The cast requires the servlet request to be a Jetty Request, whose connection the host
		// keeps.
		WebServerSideHost host = new WebServerSideHost(nodeId, sessionUser,((Request) request).getConnection());
		try {
			host.setSSContext(ssContext);
			Connections connections = new Connections(ssContext, host);
			try {
				// modifyCommand gathers statements for one table across consecutive rows; command
				// is reused for each row and cleared before it is rebuilt.
				SqlCommandBatch modifyCommand = new SqlCommandBatch();
				
				SqlCommand command = new SqlCommand();
				TableDescriptor tableDescriptor = null;
				Connection currentConnection = null;
				
				for (Object mod : mods) {
					Object[] modSpec = (Object[]) mod;
					int act = ((Number) modSpec[0]).intValue();
					Object[] modCtx = (Object[]) modSpec[1];
					
					// Context layout: [0] table node id, [1] uid, [2] owner id.
					double tableId = ((Number) modCtx[0]).doubleValue();
					context.currentUID = ValueCaster.toInt(modCtx[1]);
					context.currentOwnerId = (ValueCaster.toDouble(modCtx[2]));
					Object[] requestKeys = (Object[]) modSpec[2];
					Object[] requestFields = (Object[]) modSpec[3];
					
					
					
					// When the table changes, pending deletes and queued statements of the
					// previous table are written out first, because modifyCommand is retargeted to
					// the new table descriptor further down.
					if (currentConnection != null && tableDescriptor != null && tableDescriptor.getNodeId() != tableId) {
						currentConnection.deleter.applyDelete();
						CommitRequest.flushModify(context.prevContext, currentConnection.connection, modifyCommand);
					}
					
					// The descriptor is reloaded only when the table id changes; writes to virtual
					// tables abort the whole request.
					if (tableDescriptor == null || tableDescriptor.getNodeId() != tableId) {
						tableDescriptor = TableDescriptor.get(tableId);
						if (tableDescriptor.getKind() == TableDescriptor.Kind.VIRTUAL) {
							throw new CommitException("Производится запись в таблицу, которая является виртуальной");
						}
						
					}
					
					// On a change of database, the previous connection's audit writer is flushed
					// because it runs in batch mode. Connections are cached, so returning to a
					// database reuses its connection, deleter and audit writer.
					if (currentConnection == null || currentConnection.databaseId != tableDescriptor.getDbId()) {
						if (currentConnection != null) {
							currentConnection.auditWriter.flush();
						}
						currentConnection = connections.get(tableDescriptor.getDbId());
						context.deleteEngine = currentConnection.deleter;
						context.auditWriter = currentConnection.auditWriter;
					}
					

					modifyCommand.setTableDesc(tableDescriptor);
					
					ArrayList<CommitField> primaryKey = parseFields(tableDescriptor, requestKeys);
					ArrayList<CommitField> fields = parseFields(tableDescriptor, requestFields);
					
					// получить RECORD_ID из первичного ключа
					double newRecordId = 0D;
					// Record id choice: a key field with id -1 wins at once; otherwise the first
					// primary-key field whose value is nonzero is used. For example, keys
					// [[5,7],[-1,100]] with field 5 a primary key first set 7, then -1 sets 100
					// and stops. If nothing matched, the first key value is used.
					double recordId = 0D;
					for (CommitField f : primaryKey) {
						if(f.field.getId() == -1) {
							recordId = ValueCaster.toDouble(f.value);
							break;
						}
						if(f.field.isPrimaryKey() && recordId == 0D) {
							recordId = ValueCaster.toDouble(f.value);
						}
					}

					if (recordId == 0D && !primaryKey.isEmpty()) {
						recordId = ValueCaster.toDouble(primaryKey.get(0).value);
					}
					
					command.clear();
					switch (act) {
						/*
						 *	Вызов обновления строки таблицы
						 */
						case ACT_UPDATE:
							// A field with id -1 among the new values means the record id itself
							// is being changed; the audit entry then carries both the new and the
							// old id.
							context.updateContex();						
							for (CommitField f : fields) {
								if(f.field.getId() == -1) {
									newRecordId = ValueCaster.toDouble(f.value);
									break;
								}
							}
							// Queued deletes are applied before the update so they take effect
							// first.
							currentConnection.deleter.applyDelete();
							checkModifyTable(sessionUser, tableDescriptor);
							generateUpdateSql(currentConnection, blobfs, command, fields, primaryKey, recordId, tableDescriptor, connections.connectionManager);
							// A command that cannot be batched runs directly after flushing the
							// batch, which keeps the order of statements. Any row count other than
							// exactly 1 means the keyed row was not matched as expected, and the
							// resulting CommitException rolls back the whole request.
							if (command.avoidBatch) {
								CommitRequest.flushModify(context.prevContext, currentConnection.connection, modifyCommand);
								command.setTableDescriptor(tableDescriptor);
								int updatedRowCount = command.executeUpdate(context.dsContext, currentConnection.connection);
								if (updatedRowCount != 1) {
									StringBuilder msg = new StringBuilder();
									msg.append("Параллельное изменение данных ").append(" [").append(tableDescriptor.getNodeId()).append("] ")
										.append(tableDescriptor.getCaption()).append(" [row id: ").append((long)recordId).append("] ");
									throw new CommitException(msg);
								}
							} else {
								modifyCommand.add(command, currentConnection.connection, context.dsContext);
							}
							if (newRecordId == 0D) {
								currentConnection.auditWriter.registrateModification(tableDescriptor, recordId, AuditModification.MODIFY);
							} else {
								currentConnection.auditWriter.registrateModification(tableDescriptor, newRecordId, AuditModification.MODIFY, recordId);
							}
							connections.replications.add(tableId, ACT_UPDATE, recordId);
							break;

						/*
						 *	Вызов добавления строки в таблицу
						 */
						case ACT_APPEND:
							// Appends stay in the batch; the audit entry uses the record id
							// derived from the key.
							context.updateContex();
							currentConnection.deleter.applyDelete();
							checkAddToTable(sessionUser, tableDescriptor);
							generateAppendSqlText(currentConnection, blobfs, command, fields, primaryKey, recordId, tableDescriptor, connections.connectionManager);
							modifyCommand.add(command, currentConnection.connection, context.dsContext);
							currentConnection.auditWriter.registrateModification(tableDescriptor, recordId, AuditModification.APPEND);
							connections.replications.add(tableId, ACT_APPEND, recordId);
							break;
							
						/*
						 *	Вызов удаления строки из таблицы
						 */
						case ACT_DELETE: {
							// Queued inserts and updates are flushed before the delete so that
							// they reach the database ahead of it; the delete itself is queued in
							// the delete engine until applyDelete.
							context.updateContex();
							checkTableAccess(sessionUser, tableDescriptor, AccessMask.DELETE_DATA, "Вам запрещено удаление из таблицы");
							CommitRequest.flushModify(context.prevContext, currentConnection.connection, modifyCommand);
							
							// A single key with a nonzero record id is deleted by id. Otherwise
							// every key field is written to a tagged stream as its field id
							// followed by a value tagged by SQL type, or an empty tag for null,
							// and the bytes identify the row.
							if (primaryKey.size() == 1 && recordId != 0D) {
								currentConnection.deleter.deleteRow(tableId, recordId);
								currentConnection.auditWriter.registrateModification(tableDescriptor, recordId, AuditModification.DELETE);
								connections.replications.add(tableId, ACT_DELETE, recordId);
							} else {
								// составной ключ передаётся на удаление в сериализованном виде
								ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
								TaggedWriter out = new TaggedWriter(keyBytes);
								for (CommitField f : primaryKey) {
									out.putInt32(32, f.field.getId());
									if (f.value == null) {
										out.putEmpty(10);
										continue;
									}
									
									switch (f.field.getType().toSqlDataType()) {
										case INTEGER: {
											out.putInt32(11, ValueCaster.toInt(f.value));
											break;
										}
										case DOUBLE: {
											out.putDouble(12, ValueCaster.toDouble(f.value));
											break;
										}
										case STRING: {
											out.putAnsi(13, ValueCaster.toString(f.value));
											break;
										}
										case TIMESTAMP:
										case DATE_TIME: {
											out.putDouble(14, ValueCaster.toDouble(f.value));
											break;
										}
										case UNICODE: {
											out.putUnicode(24, ValueCaster.toString(f.value));
											break;
										}
										case BOOLEAN: {
											if(ValueCaster.toBoolean(f.value)) {
												out.putInt08(34, (byte) 1);
											} else {
												out.putInt08(34, (byte) 0);
											}
											break;
										}
										default:
											// Key types without a serialized form abort the
											// request.
											throw new IllegalStateException();
									}
								}
								out.flush();
								currentConnection.deleter.deleteRow(tableId, keyBytes.toByteArray());
							}
							
							break;
						}
					}
				}
				
				// Final flush, in the same order as during the loop: deletes, then queued
				// statements, then audit entries of the last connection. Earlier connections had
				// their audit flushed when the loop left them.
				if (currentConnection != null) {
					currentConnection.deleter.applyDelete();
					CommitRequest.flushModify(context.prevContext, currentConnection.connection, modifyCommand);
					currentConnection.auditWriter.flush();
				}
				
				// One commit through the shared connection manager covers every database touched
				// by the request.
				connections.connectionManager.commit();
				if (blobfs != null) {
					blobfs.commit();
				}
				// Replication changes are announced only after the commit has succeeded.
				if (!connections.replications.isEmpty()) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					TaggedWriter stream = new TaggedWriter(bytes);
					connections.replications.serialize(stream);
					stream.flush();
					AlertingEngine.sendChangeNotification(null, bytes.internalBuffer(), bytes.size(), 999L);
				}
			} catch (Throwable ex) {
				if (blobfs != null) {
					blobfs.rollback();
				}
				
				try {
					connections.rollback();
				} catch (Throwable e) {
					Core.logger.error(null, e);
				}
				throw ex;
			} finally {
				// The connection manager is released on success and on failure.
				connections.close();
			}
		} finally {
			host.close();
		}
	}
	
	/**
	 * Builds "insert into T ( a,b,c) values ( ?,NULL,?)". Each field adds a leading comma to both
	 * lists. Blob columns, values and parameters are kept apart and appended after the generated
	 * fields, so that blob placeholders come last in the text, matching the order of their
	 * parameters. For example, a=5 and b=null give ",a,b" and ",?,NULL"; the leading commas then
	 * become spaces.
	 */
	private static void generateAppendSqlText(Connection connection, BFS blobfs, SqlCommand command, ArrayList<CommitField> commitFields, ArrayList<CommitField> primaryKey, double recordId, TableDescriptor tableDescriptor, AbstractConnectionManager connectionManager) throws SQLException, IOException, InformException {
		SqlStringBuilder fields = new SqlStringBuilder();
		StringBuilder values = new StringBuilder();
		
		SqlStringBuilder blobFields = null;
		StringBuilder blobValues = null;
		SqlParameterList blobParams = null;
		
		// AuditInfo records each written value against the field selected by setField just before
		// it.
		AuditInfo auditInfo = new AuditInfo(connection.auditWriter, tableDescriptor, recordId, AuditModification.APPEND);
		IntegerSet modifiedFields = new IntegerSet();
		
		for (CommitField f : commitFields) {
			DataType fieldType = f.field.getType();
			auditInfo.setField(f.field);
			CommitRequest.checkCanModifyField(tableDescriptor, f.field, true);
			// The ids of explicitly supplied fields are handed to generateGeneratedField together
			// with the column and value builders.
			modifiedFields.add(f.field.getId());
			
			switch(fieldType) {
				case BLOB: {
					if (blobFields == null) {
						blobFields = new SqlStringBuilder();
					}
					blobFields.append(',').append(f.field);
					break;
				}
				case FILE: 
				case GEOMETRY:
					throw new IllegalStateException();
				default:	
					fields.append(',').append(f.field);
					
			}
			
			// A null value becomes a literal NULL with no parameter, so the parameter list holds
			// only non-null values.
			if (f.value == null) {
				
				switch(fieldType) {
					case BLOB: {
						if (blobValues == null) {
							blobValues = new StringBuilder();
						}
						blobValues.append(",NULL");
						continue;
					}
					case FILE: 
					case GEOMETRY:
						throw new IllegalStateException();
					default:	
						values.append(",NULL");
						auditInfo.setNull();
						continue;
				}
			}
			
			switch(fieldType.toSqlDataType()) {
				
				case INTEGER: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					values.append(',').append('?');
					int vInt = ValueCaster.toInt(f.value);
					param.setInteger(vInt);
					auditInfo.setNumber(vInt);
					break;
				}

				case DOUBLE: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					values.append(',').append('?');
					double vDbl = ValueCaster.toDouble(f.value);
					param.setDouble(vDbl);
					auditInfo.setNumber(vDbl);
					break;
				}
				
				case STRING: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					values.append(',').append('?');
					String vStr = ValueCaster.toString(f.value);
					param.setString(vStr);
					auditInfo.setString(vStr);
					break;
				}
				
				
				case TIMESTAMP:
				case DATE_TIME: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					values.append(',').append('?');
					double vDbl = ValueCaster.toDouble(f.value);
					param.setDateTime(vDbl);
					auditInfo.setDateTime(vDbl);
					break;
				}
				
				case UNICODE: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					values.append(',').append('?');
					String vStr = ValueCaster.toString(f.value);
					param.setUnicode(vStr);
					auditInfo.setUnicode(vStr);
					break;
				}
				
				case BOOLEAN: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					values.append(',').append('?');
					boolean vBool = ValueCaster.toBoolean(f.value);
					param.setBoolean(vBool);
					auditInfo.setNumber(vBool ? 1.0D : 0D);
					break;
				}
				
				case BLOB: {
					
					if (blobValues == null) {
						blobValues = new StringBuilder();
					}
					if (blobParams == null) {
						blobParams = new SqlParameterList();
					}
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					blobParams.add(param);
					blobValues.append(",?");
					// A blob arrives as a one-element array holding an upload path; any other
					// shape, or a missing, non-regular or empty file, stores NULL.
					if(f.value instanceof Object[] && ((Object[]) f.value).length == 1) {
						
						// клиент отправляет путь к blob'у, с кторого нужно считать данные 
						File blobFile = uploadedBlobFile(((Object[]) f.value)[0]);
						
						if(!blobFile.isFile() || !blobFile.exists() || blobFile.length() == 0l) {
							param.setNull();
						} else {
							long length = blobFile.length();
							// Files larger than an int can index are refused, since the whole blob
							// is read into one array.
							int dataSize = (int)length;

							if (dataSize != length)
								throw new IllegalArgumentException(blobFile.getName());

							byte[] data = new byte[(int)length];
							FileInputStream input = new FileInputStream(blobFile);
							try {
								// A single read must fill the buffer completely; a short read
								// aborts the request.
								int bytesRead = input.read(data);
								if (bytesRead != dataSize)
									throw new IllegalStateException(blobFile.getName());
							} finally {
								input.close();
							}
							
							param.setBlob(data);
							auditInfo.setBlob(data);
						}
					} else {
						param.setNull();
					}
					
					break;
				}
				
				default:
					throw new IllegalStateException();
			}
		}
		
		// Generated columns and values are appended after the supplied ones and before the blobs.
		CommitRequest.generateGeneratedField(null, command, ',', connection.host, tableDescriptor, modifiedFields, fields.getBuilder(), values, connectionManager, true, auditInfo);
		
		if (blobFields != null) {
			fields.append(blobFields);
		}
		
		if (blobValues != null) {
			values.append(blobValues);
		}
		
		if(blobParams != null) {
			command.params.addParameters(blobParams);
		}
		
		// The first comma of each list becomes a space, leaving valid SQL.
		if (fields.length() > 0) {
			fields.getBuilder().setCharAt(0, ' ');
		}
		
		if (values.length() > 0) {
			values.setCharAt(0, ' ');
		}
		
		command.sqlText.append("insert into ").appendFull(tableDescriptor).append(" (").append(fields).append(") values (").append(values).append(')');

	}
	
	/**
	 * Builds "update T set a=?,b=NULL,blob=? where ...". commaText starts as a space and turns
	 * into a comma after the first non-blob assignment. Blob assignments are collected apart and
	 * appended after the regular and generated ones, so that their parameters follow the regular
	 * ones in placeholder order.
	 */
	private static void generateUpdateSql(Connection connection, BFS blobfs, SqlCommand command, ArrayList<CommitField> fields, ArrayList<CommitField> primaryKey, double recordId, TableDescriptor tableDescriptor, AbstractConnectionManager connectionManager) throws InformException, IOException, SQLException {
		
		char commaText = ' ';
		
		SqlParameter addedParam = null;
		AuditInfo auditInfo = new AuditInfo(connection.auditWriter, tableDescriptor, recordId, AuditModification.MODIFY);
		IntegerSet modifiedFields = new IntegerSet();
		SqlStringBuilder blobFields = null;
		SqlParameterList blobParams = null;
		boolean hasNonBlobFields = false;
		
		command.sqlText.append("update ").appendFull(tableDescriptor).append(" set ");
		
		// The where clause uses every supplied key field when the key is not a single field or
		// when no nonzero record id was found.
		boolean intricatePK = primaryKey.size() != 1 || recordId == 0D;
		
		for (CommitField f : fields) {
			DataType fieldType = f.field.getType();
			auditInfo.setField(f.field);
			
			// The record id column is assigned without the permission check and is not counted
			// among the modified fields.
			if(f.field.getId() == -1) {//поле идентификатора записи, без проверки прав на изменение
				command.sqlText.append(commaText).append(f.field).append("=");
				commaText = ',';
				hasNonBlobFields = true;
				
			} else {
			
				CommitRequest.checkCanModifyField(tableDescriptor, f.field, false);
				modifiedFields.add(f.field.getId());
				
				switch (fieldType) {
					case BLOB: {
							if (blobFields == null) {
								blobFields = new SqlStringBuilder();
							} else {
								blobFields.append(',');
							}
							blobFields.append(f.field).append("=");
							break;
						}
					
					case FILE: 
					case GEOMETRY: 
						throw new IllegalStateException();
						
					default:	
						command.sqlText.append(commaText).append(f.field).append("=");
						commaText = ',';
						hasNonBlobFields = true;
				}
			}
			
			
			// A null becomes a literal NULL in place with no parameter; a null blob goes to the
			// blob list instead.
			if (f.value == null) {
				switch(fieldType) {
					case BLOB: {
						if (blobFields == null) {
							blobFields = new SqlStringBuilder();
						}
						blobFields.append("NULL ");
						continue;
					}
					case FILE: 
					case GEOMETRY:
						throw new IllegalStateException();
					default:	
						command.sqlText.append("NULL ");
						auditInfo.setNull();
						continue;
				}
			}
		
			switch (fieldType.toSqlDataType()) {
				case INTEGER: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					command.sqlText.append('?');
					int vInt = ValueCaster.toInt(f.value);
					param.setInteger(vInt);
					auditInfo.setNumber(vInt);
					break;
				}
				
				case DOUBLE: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					command.sqlText.append('?');
					double vDbl = ValueCaster.toDouble(f.value);
					param.setDouble(vDbl);
					auditInfo.setNumber(vDbl);
					break;
				}
				
				case STRING: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					command.sqlText.append('?');
					String vStr = ValueCaster.toString(f.value);
					param.setString(vStr);
					auditInfo.setString(vStr);
					break;
				}
				
				
				case TIMESTAMP:
				case DATE_TIME: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					command.sqlText.append('?');
					double vDbl = ValueCaster.toDouble(f.value);
					param.setDateTime(vDbl);
					auditInfo.setDateTime(vDbl);
					break;
				}
				
				case UNICODE: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					command.sqlText.append('?');
					String vStr = ValueCaster.toString(f.value);
					param.setUnicode(vStr);
					auditInfo.setUnicode(vStr);
					break;
				}
				
				case BOOLEAN: {
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					command.params.add(param);
					command.sqlText.append('?');
					boolean vBool = ValueCaster.toBoolean(f.value);
					param.setBoolean(vBool);
					auditInfo.setNumber(vBool ? 1.0D : 0D);
					break;
				}
				
				case BLOB: {
					if(blobParams == null) {
						blobParams = new SqlParameterList();
					}
					SqlParameter param = new SqlParameter(fieldType.toSqlDataType());
					
					blobParams.add(param);
					if(blobFields != null) {
						blobFields.append('?');
					}
					
					if(f.value instanceof Object[] && ((Object[]) f.value).length == 1) {
						// клиент отправляет путь к blob'у, с кторого нужно считать данные 
						File blobFile = uploadedBlobFile(((Object[]) f.value)[0]);
						
						if(!blobFile.isFile() || !blobFile.exists() || blobFile.length() == 0l) {
							param.setNull();
						} else {
							long length = blobFile.length();
							int dataSize = (int)length;

							if (dataSize != length)
								throw new IllegalArgumentException(blobFile.getName());

							byte[] data = new byte[(int)length];
							FileInputStream input = new FileInputStream(blobFile);
							try {
								int bytesRead = input.read(data);
								if (bytesRead != dataSize)
									throw new IllegalStateException(blobFile.getName());
							} finally {
								input.close();
							}
							
							param.setBlob(data);
							auditInfo.setBlob(data);
						}
					} else {
						param.setNull();
					}
					
					
					break;
				}
				
				default:
					throw new IllegalStateException();
			}
		}
		
		// generateGeneratedField returns true when it appended assignments, which then need a
		// comma before any blob part.
		if (CommitRequest.generateGeneratedField(null, command, ',', connection.host, tableDescriptor, modifiedFields, command.sqlText.getBuilder(), null, connectionManager, false, auditInfo)) {
			hasNonBlobFields = true;
		}
		
		if (blobFields != null) {
			if (hasNonBlobFields) {
				command.sqlText.append(',');
			}
			
			command.sqlText.append(blobFields);
			if (blobParams != null) {
				command.params.addParameters(blobParams);
			}
		}
		
		// Tables without primary key fields cannot be updated.
		ArrayList<FieldDescriptor> pkFields = tableDescriptor.getPrimaryKeyFields();
		if (pkFields.isEmpty()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Сохранение данных невозможно")
				.append("\nУ таблицы \"")
				.append(tableDescriptor.getCaption())
				.append("\" [")
				.append((long) tableDescriptor.getNodeId())
				.append("] отсутствует первичный ключ");
			throw new InformException(msg.toString());
		}
		
		command.sqlText.append(" where ");
		
		// Simple case: one primary key field, a nonzero record id and a record id column give
		// "where <record id column>=?" bound as a double. For example, record id 100 binds 100.0.
		if(!intricatePK && pkFields.size() == 1 && tableDescriptor.getRecordIdField() != null) {
			command.sqlText.append(tableDescriptor.getRecordIdField().getRawName()).append("=?");
			SqlParameter param = new SqlParameter();
			command.params.add(param);
			param.setDouble(recordId);
		} else {
			// Otherwise the request must supply exactly as many key fields as the table's primary
			// key has.
			if (pkFields.size() != primaryKey.size()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Сохранение данных невозможно")
					.append("\nУ таблицы \"")
					.append(tableDescriptor.getCaption())
					.append("\" [")
					.append((long) tableDescriptor.getNodeId())
					.append("] не заданы первичные ключи");
				throw new InformException(msg.toString());
			}
			
			String and = ""; 
			for (CommitField f : primaryKey) {
				command.sqlText.append(and).append(f.field);
				and = " AND ";
				// A null key value is matched with IS NULL and binds no parameter.
				if (f.value == null) {
					command.sqlText.append(" IS NULL");
					continue;
				}
				
				SqlParameter param = new SqlParameter(f.field.getType().toSqlDataType());
				command.params.add(param);
				command.sqlText.append("=?");
				
				switch(param.getType()) {
					case INTEGER:
						param.setInteger(ValueCaster.toInt(f.value));
						break;

					case DOUBLE:
						param.setDouble(ValueCaster.toDouble(f.value));
						break;
						
					case STRING:
						param.setString(ValueCaster.toString(f.value));
						break;
			
					case TIMESTAMP:
					case DATE_TIME:
						param.setDateTime(ValueCaster.toDouble(f.value));
						break;
					
					case UNICODE:
						param.setUnicode(ValueCaster.toString(f.value));
						break;
						
					case BOOLEAN:
						param.setBoolean(ValueCaster.toBoolean(f.value));
						break;
						
					default:
						throw new IllegalStateException();
	
				}
			}
		}

	}
	

	
	/**
	 * Per-request resources: one connection manager whose commit and rollback cover all databases,
	 * one replication collector shared by all delete engines, and a cache of Connection objects
	 * keyed by database id.
	 */
	private static class Connections {
		final ReplicationData replications;
		final AbstractConnectionManager connectionManager;
		final ServerSideHost host;
		final DoubleHash<Connection> connections = new DoubleHash<Connection>();
		final SSContext ssContext;
		
		Connections(SSContext ssContext,  ServerSideHost host) {
			this.host = host;
			this.replications = new ReplicationData();
			this.connectionManager = new ConnectionManager(ssContext, "rq:CommitRecords");
			this.ssContext = ssContext;
		}
		
		void rollback() throws SQLException {
			this.connectionManager.rollback();
		}
		
		void close() {
			this.connectionManager.release();
		}

		/**
		 * Creates the Connection for a database on first use and returns the cached one
		 * afterwards.
		 */
		Connection get(double databaseId) throws SQLException {
			Connection existing = connections.get(databaseId);
			if (existing == null) {
				existing = new Connection(databaseId, this);
				connections.add(existing);
			}
			return existing;
		}
		
	}
	
	/**
	 * Per-database bundle taken from the shared manager: the database connection, an audit writer
	 * in batch mode with the host's node as owner, and a delete engine that writes through the
	 * same audit writer.
	 */
	private static class Connection implements DoubleHash.Entry {
		final double databaseId;
		final ServerSideHost host;
		final DatabaseConnection connection;
		final TableDataAudit auditWriter;
		final DeleteEngine deleter;
		
		Connection(double databaseId, Connections connections) throws SQLException {
			this.databaseId = databaseId;
			this.host = connections.host;
			this.connection = connections.connectionManager.getConnection(databaseId, "DataReplicationApplyEngine:Connection");
			this.auditWriter = new TableDataAudit(connections.ssContext, this.connection, connections.host.getUserID(),  connections.host.getEffectiveUserID(), 0, 0, connections.host.getSessionID());
			this.auditWriter.setOwnerId(host.getNodeID());
			this.auditWriter.setBatchMode(true);
			this.deleter = new DeleteEngine(connections.ssContext, connections.connectionManager, connections.replications, connections.host.getUserID(), connections.host);
			this.deleter.setAuditWriter(this.auditWriter);
		}

		@Override
		public double key() {
			return databaseId;
		}
		
	}

	/**
	 * A resolved field descriptor with its raw value as parsed from JSON.
	 */
	private static class CommitField {
		FieldDescriptor field;
		Object value;
	}
	
	/**
	 * Each element is a pair [fieldId, value]. Field ids are resolved against the table, and
	 * request order is kept, which fixes the order of columns and placeholders.
	 */
	private static ArrayList<CommitField> parseFields(TableDescriptor tableDescriptors, Object[] requestFields) {
		ArrayList<CommitField> fields = new ArrayList<>();
		for (Object obj : requestFields) {
			Object[] pair = (Object[]) obj;
			int fieldId = ((Number) pair[0]).intValue();
			Object value = pair[1];
		
			CommitField field = new CommitField();
			field.field = tableDescriptors.getExistingFieldDescriptor(fieldId);
			field.value = value;
			fields.add(field);
		}
		return fields;
	}
	
	/**
	 * The temp file that a POST to blobData stored the value in, as BlobData hands it out; a path
	 * outside that folder is refused, while an empty one (no file: the field is set to null) is not.
	 */
	private static File uploadedBlobFile(Object value) throws IOException {
		String path = ValueCaster.toString(value);
		// The path is made canonical before the prefix test, so ".." segments and links are
		// resolved first. The appended separator stops a sibling folder whose name merely starts
		// with the upload folder's name from matching.
		File file = new File(path).getCanonicalFile();
		if (!path.isEmpty() && !file.getPath().startsWith(new File(Core.getTempDir() + "/ASMO_UPLOAD/" + Ini.blobfsId()).getCanonicalPath() + File.separator)) {
			throw new InformException("Bad temp-id: " + path);
		}
		return file;
	}
	
	/**
	 * The user's access mask for the table node's ACL must contain every bit of permission;
	 * otherwise a CommitException names the table id.
	 */
	private void checkTableAccess(Session.User sessUser, TableDescriptor tableInfo, int permission, String message) throws CommitException {
		BasicNode node = MtdEngine.getValidTranslatedNode(tableInfo.getNodeId());
		Acl acl = Security.acl(node);
		
		if((sessUser.accessMask(acl) & permission) != permission) {
			StringBuilder msg = new StringBuilder();
			msg.append(message).append(" [").append(tableInfo.getNodeId()).append("] ");
			throw new CommitException(msg.toString());
		}
	}
	
	/**
	 * Update rows need MODIFY_DATA on the table.
	 */
	private void checkModifyTable(Session.User sessUser, TableDescriptor tableInfo) throws CommitException {
		checkTableAccess(sessUser, tableInfo, AccessMask.MODIFY_DATA, "Вам запрещено изменение таблицы");
	}
	
	/**
	 * Appended rows need ADD_DATA on the table.
	 */
	private void checkAddToTable(Session.User sessUser, TableDescriptor tableInfo) throws CommitException {
		checkTableAccess(sessUser, tableInfo, AccessMask.ADD_DATA, "Вам запрещено добавление в таблицу");
	}
	
}
