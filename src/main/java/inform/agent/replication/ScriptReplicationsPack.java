/*
 * Exposes replication operations to scripts under the class name "Replications": it loads pex
 * archives, lists the node IDs inside a pex, and applies replicas either from a zip file or from
 * chunk rows stored in a database table. Pex input can be a script BinaryObject, which is first
 * copied to a temporary file, or a path resolved through the mounted filesystem. Both pex paths
 * open the archive with CP866 entry names, check it and build an ImportNodesTree; only loadPex
 * then runs the import. Replica application feeds inflated TaggedReader streams in chunk order to
 * a ReplicationApplyEngine, then finalizes the replica, or rolls it back on failure. Every engine
 * and query receives this object's shared host and script context.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.exchange.ExchangeNode;
import inform.agent.exchange.ExchangeSettings;
import inform.agent.exchange.ImportNodesTree;
import inform.agent.exchange.PexImportProcess;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.SSContext;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptReplicationsPack extends SmartScriptableObject {

	/**
	 * Script context passed to the pex import, the replica apply engine and every
	 * prepared-statement query in this class.
	 */
	public final SSContext ssContext;
	private final ServerSideHost ssHost;
	
	/**
	 * Attaches the object to the given script scope so scripts can reach it; the host supplies
	 * node and session IDs and database connections.
	 */
	public ScriptReplicationsPack(Scriptable scope, ServerSideHost ssHost) {
		setParentScope(scope);
		this.ssHost = ssHost;
		ssContext = null;
	}

	@FunctionTag
	public ScriptReplica createReplica() {
		return new ScriptReplica(this, ssHost, ssContext);
	}

	// ////////////////////////////////////////////////////////////////////////
	// loadPex
	// ////////////////////////////////////////////////////////////////////////

	private boolean isValidPex(ZipFile zFile){
		ZipEntry pexInfoEntry = zFile.getEntry(".PexInfo");
		ZipEntry treeFoldersEntry = zFile.getEntry(".TreeFolders");
		return pexInfoEntry != null && treeFoldersEntry != null;
	}

	// возврат: ID реплики, ID записи журнала изменений, warnings
	private LoadPexResult loadPexInternal(String pexPath, File pexFile, long pexSize, LoadPexParams params) throws Throwable {

		if(pexPath.isEmpty()) {
			throw new InformException("Нет файла для загрузки pex.");
		}

		double exportID = 0, auditRecordID = 0;
		String warnings = "";

		ZipFile zFile = null;
		try {

			// Entry names are decoded as CP866, so the marker lookups in isValidPex and the tree
			// loader see names written in that encoding.
			zFile = new ZipFile(pexPath, Charset.forName("CP866"));

			if(!isValidPex(zFile)) {
				// не удалось разобрать файл
				throw new InformException("Не удалось распознать содержимое pex.");
			}

			ExchangeSettings settings = new ExchangeSettings();

			if(params.skipConflictNodes) {
				settings.jsSkipConflictNodes = true;
			}

			if(params.detailedAudit) {
				settings.dataAuditAction = ExchangeSettings.DataAuditType.datAudit;
				settings.detailedAudit = true;
			}

			ImportNodesTree tree = new ImportNodesTree(settings);
			tree.loadNodesFromPex(zFile,ssHost);
			// Settings are logged and checked only after the tree has been loaded from the
			// archive, just before the import process is built with them.
			settings.logAndCheckSettings();
			
			PexImportProcess pexImport = new PexImportProcess(ssContext, ssHost, tree, settings, 0);

			// The path is passed as the source name only when the caller supplied a real File;
			// temporary copies of binary data are reported with an empty name.
			pexImport.beforeExecute(zFile, pexFile != null ? pexPath : "", params.mark);
			pexImport.doExecute(zFile,pexSize);
			
			exportID = pexImport.getExportID();
			auditRecordID = pexImport.getAuditRecordId();

			warnings = pexImport.getWarnings();

		} finally {

			// The archive is closed in finally so the file handle is released even when validation
			// or import throws.
			if(zFile != null){
				zFile.close();
			}
		}

		return new LoadPexResult(exportID, auditRecordID, warnings);
	}

	@FunctionTag
	public LoadPexResult loadPex(Object source, Object options) throws IOException, Throwable{

		LoadPexResult result = null;

		if(source == null) {
			throw new InformException("Аргумент функции не может иметь null-вое значение.");
		}

		LoadPexParams params = new LoadPexParams();

		if(source instanceof BinaryObject){

			BinaryObject binObj = (BinaryObject) source;

			// Создадим временный файл и сохраним данные бинарного объекта в него
			File file = File.createTempFile("pex", "temp");
			String path = file.getPath();
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(binObj.toByteArray());
			fos.flush();
			fos.close();

			if(options instanceof String || options instanceof ConsString) {
				params.mark = options.toString();
			} else if(options instanceof ScriptableObject) {
				// данные из скрипт-объекта
				params = loadPexParseOptions((ScriptableObject)options);
			}

			// загрузка pex из временного файла
			result = loadPexInternal(path, null, binObj.getSize(), params);

			// удаление временного файла
			file.delete();

		} else if(source instanceof String || source instanceof ConsString) {

			// The script path is resolved through the mounted filesystem, and an empty resolved
			// path is rejected before any file is opened.
			String filePath = Core.mountfs.resolvePath(source.toString());
			if(filePath.isEmpty()) {
				throw new InformException("Пустой путь к файлу недопустим.");
			}

			File file = new File(filePath);

			if(options instanceof ScriptableObject) {
				params = loadPexParseOptions((ScriptableObject)options);
			}

			// For path sources the mark is always cleared, so an auditNameFile option is parsed
			// but then discarded; for example, {auditNameFile: "a", detailedAudit: true} keeps
			// only detailedAudit.
			params.mark = null;
			result = loadPexInternal(filePath, file, file.length(), params);
		}

		return result;

	}

	/**
	 * Builds fresh defaults and then overrides only the keys present. auditNameFile is used only
	 * when it is a string. The two flags are cast to Boolean and can only switch on. Example:
	 * {skipConflictNodes: true} gives mark null, skip true and detailed false.
	 */
	private LoadPexParams loadPexParseOptions(ScriptableObject options) {

		LoadPexParams params = new LoadPexParams();

		if(options.has("auditNameFile", null)) {

			Object param = options.get("auditNameFile", null); 
			if(param instanceof String || param instanceof ConsString) {
				params.mark = param.toString();
			}
		}
		if(options.has("skipConflictNodes", null)) {

			Object param = options.get("skipConflictNodes", null);
			if((Boolean)param) {
				params.skipConflictNodes = true;
			}
		}
		if(options.has("detailedAudit", null)) {

			Object param = options.get("detailedAudit", null);
			if((Boolean) param) {
				params.detailedAudit = true;
			}
		}

		return params;
	}

	// ////////////////////////////////////////////////////////////////////////
	// decomposePexIntoNodes
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Собирает рекурсивно все ID нод проекта из pex в ArrayList аргументе
	 * @param node текущий узел импорта
	 * @param list ArrayList с ID нод проекта
	 */
	private void collectPexNodes(ExchangeNode node, ArrayList<String> list) {

		if (node == null || node.nodeRecord() == null) {
			return;
		}

		list.add(NumberConverter.doubleToString(node.nodeRecord().getId()));
		for (int i = 0; i < node.children().size(); i++) {
			collectPexNodes(node.children().get(i),list);
		}
	}

	/**
	 * Uses the same validation and tree loading as the import but with default settings, and runs
	 * no import, so nothing is written.
	 */
	private void decomposePexIntoNodesInternal(String pexPath, ArrayList<String> list) throws Throwable {

		if (pexPath.isEmpty()) {
			throw new InformException("Нет файла для загрузки pex.");
		}

		ZipFile zFile = null;
		try {

			zFile = new ZipFile(pexPath, Charset.forName("CP866"));

			if (!isValidPex(zFile)) {
				// не удалось разобрать файл
				throw new InformException("Не удалось распознать содержимое pex.");
			}

			ExchangeSettings settings = new ExchangeSettings();

			ImportNodesTree tree = new ImportNodesTree(settings);
			tree.loadNodesFromPex(zFile,ssHost);

			// Root nodes are visited in tree order, so the list follows root order and, within
			// each root, depth-first order.
			for (int i = 0; i < tree.rootNodes().size(); i++) {
				collectPexNodes(tree.rootNodes().get(i),list);
			}

		} finally {
			if (zFile != null) {
				zFile.close();
			}
		}
	}

	@FunctionTag
	public Object decomposePexIntoNodes(Object source) throws IOException, Throwable {

		if(source == null) {
			throw new InformException("Аргумент функции не может иметь null-вое значение.");
		}

		ArrayList<String> list = new ArrayList<>();

		if(source instanceof BinaryObject){

			BinaryObject binObj = (BinaryObject) source;

			// Создадим временный файл и сохраним данные бинарного объекта в него
			File file = File.createTempFile("pex", "temp");
			String path = file.getPath();
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(binObj.toByteArray());
			fos.flush();
			fos.close();

			// загрузка pex из временного файла
			decomposePexIntoNodesInternal(path, list);

			// удаление временного файла
			file.delete();

		} else if(source instanceof String || source instanceof ConsString) {

			String filePath = Core.mountfs.resolvePath(source.toString());
			if(filePath.isEmpty()) {
				throw new InformException("Пустой путь к файлу недопустим.");
			}
			
			decomposePexIntoNodesInternal(filePath, list);

		}

		return list.toArray();
	}

	// ////////////////////////////////////////////////////////////////////////
	// loadReplicationFile
	// ////////////////////////////////////////////////////////////////////////

	@FunctionTag
	public void loadReplicationFile(String fileName) throws IOException, TaggedReaderException, SQLException{
		// The read-only check runs before the file is even opened.
		if(Ini.ReadonlyMode){
			throw new InformException("Агент запущен в режиме только для чтения!");
		}
		String filePath = Core.mountfs.resolvePath(fileName);
		String msg = "Файл '" + fileName + "' не является файлом реплики";
		double receivingId = 0;
		int chunkCount = 0;
		long replicaSize = 0;
		String nodeMessage = null;
		File file = new File(filePath);

		ZipFile zip = new ZipFile(file);
		try {
			ZipEntry entry = zip.getEntry(".info");
			if (entry == null) {
				throw new InformException(msg);
			}
			try {
				InputStream in = zip.getInputStream(entry);
				TaggedReader infoReader = new TaggedReader(in);
				// Reads only tag 1 (receiving node ID) and tag 8 (chunk count) and stops once both
				// are non-zero; any read error is rethrown as "not a replica file".
				while (infoReader.next()) {
					switch (infoReader.getCurrentTag()) {
					case 1: // узел приема
						receivingId = infoReader.getDouble();
						break;
					case 8: // количество частей
						chunkCount = infoReader.getInt();
						break;
					}
					if (receivingId != 0 && chunkCount != 0) {
						break;
					}
				}
			} catch (Throwable ex) {
				throw InformException.wrap(ex, msg);
			}

			// информация об узле получателе
			ReceivingTable receivingTable = new ReceivingTable();
			String receivingTitle = "";
			// A row in the receiving table supplies the title from field index 1; a blank title
			// becomes the bracketed ID, for example "[42]". With no row, the metadata node must
			// exist and be of type IMPORT.
			SqlParameter[] receivingFields = receivingTable.select(ssContext, receivingId);
			if (receivingFields != null) {
				SqlParameter field = receivingFields[1];
				if (field != null) {
					receivingTitle = field.getString();
				}
				if (Strings.isVoid(receivingTitle)) {
					receivingTitle = "[" + NumberConverter.doubleToString(receivingId) + "]";
				}
			} else {
				Node receiving = MtdEngine.getNode(receivingId);
				// 23 - тип узла приема репликации
				if (receiving == null || receiving.getType() != NodeType.IMPORT) {
					MtdEngine.throwDetailError("Не найден узел приема репликации", receivingId);
				}
				receivingTitle = receiving.getName();
			}
			nodeMessage = "[" + NumberConverter.doubleToString(receivingId) + "] " + receivingTitle;

			long startTime = System.currentTimeMillis();
			Core.logger.info("--- Начало приема реплики {}", nodeMessage);

			ReplicationApplyEngine applier = new ReplicationApplyEngine(ssContext, receivingId, ssHost, null);
			try {
				// Entries replica.1 through replica.N are each inflated separately and processed
				// in numeric order, and a missing entry aborts the load. With a chunk count of 0
				// the loop is skipped and finalizeReplica still runs.
				for(int no = 1; no <= chunkCount; ++no) {
					String entryName = "replica." + no;
					entry = zip.getEntry(entryName);
					if (entry == null) {
						throw new InformException(msg);
					}
					InputStream input = zip.getInputStream(entry);
					InflaterInputStream compression = new InflaterInputStream(input);
					applier.process(new TaggedReader(compression));
				}
				// Finalization receives the archive's file size and name.
				applier.finalizeReplica(file.length(),file.getName());

				Core.logger.info("--- Завершение приема реплики {} replicaId: {}", nodeMessage, 
																					NumberConverter.doubleToString(applier.getReplicaId()));
				Core.logger.info("Время приема реплики {}", System.currentTimeMillis() - startTime);
                // The stage durations come from timestamps the applier records; for example,
                // startTime 100 and metadataTime 250 log 150 for table metadata.
                Core.logger.info("Время выполнения реплики метаданных таблиц {}", applier.metadataTime - applier.startTime);
                Core.logger.info("Время выполнения реплики метаданных узлов {}", applier.dataTime - applier.metadataTime);
                Core.logger.info("Время выполнения реплики данных {}", applier.endTime - applier.dataTime);
                Core.logger.info("Время выполнения реплики {}", applier.endTime - applier.startTime);
			} catch (Throwable ex) {
				Core.logger.info("--- Ошибка при приеме реплики {} replicaId: {}\n node: {} stage: {} {}", nodeMessage,
																					NumberConverter.doubleToString(applier.getReplicaId()),
																					NumberConverter.doubleToString(applier.getProcessingNodeId()), applier.getStage(), ex);
				try {
					applier.rollback(ex);
				} catch (Throwable e) {
					Core.logger.error(null,e);
				}
				throw ApplyException.remake(null, nodeMessage, ex);
			} finally {
				// The applier is closed whether the apply succeeded or failed.
				applier.close();
			}
		} finally {
			zip.close();
		}
	}

	@FunctionTag
	public boolean loadReplicaFromTable(double replicaId,double receivingId) throws InformException, IOException, TaggedReaderException, SQLException{

		Node receiving = MtdEngine.getNode(receivingId);
		// 23 - тип узла приема репликации
		if(receiving==null || receiving.getType()!=NodeType.IMPORT)
			MtdEngine.throwDetailError("Не найден узел приема репликации", receivingId);
		byte[] receivingContent = receiving.getRealNode().getContent();
		String nodeMessage = "[" + NumberConverter.doubleToString(receivingId) + "] " + receiving.getName();
		long startTime = System.currentTimeMillis();
		
		// The receiving node content is a tagged stream; tag 31 holds a sub-stream with the output
		// table ID (tag 1) and the five field IDs (tags 2 to 6).
		TaggedReader reader = new TaggedReader(receivingContent);

		double outputTableId = 0.0;
		int replicaIdFieldId = 0;
		int chunkNoFieldId = 0;
		int chunkCountFieldId = 0;
		int chunkContentFieldId = 0;
		int chunkFlagId = 0;

		while(reader.next()) {
			switch(reader.getCurrentTag()) {
			case 31: // настройки выходной таблицы
				TaggedReader in = reader.getSubStreamReader();
				while (in.next()) {
					switch(in.getCurrentTag()) {
					case 1:
						outputTableId = in.getNodeID();
						break;
					case 2:
						replicaIdFieldId = in.getFieldID();
						break;
					case 3:
						chunkNoFieldId = in.getFieldID();
						break;
					case 4:
						chunkCountFieldId = in.getFieldID();
						break;
					case 5:
						chunkContentFieldId = in.getFieldID();
						break;
					case 6:
						chunkFlagId = in.getFieldID();
						break;
					}
				}
				break;
			}
		}

		TableDescriptor table = TableDescriptor.get(outputTableId);
		// Each of the five columns must be configured on the output table, otherwise the lookup
		// fails with the quoted message.
		FieldDescriptor fieldReplicaId = table.getValidFieldDescriptor(replicaIdFieldId,"Не настроено поле 'ID реплики'");
		FieldDescriptor fieldChunkContent = table.getValidFieldDescriptor(chunkContentFieldId,"Не настроено поле 'Часть реплики'");
		FieldDescriptor fieldChunkCount = table.getValidFieldDescriptor(chunkCountFieldId,"Не настроено поле 'Количество частей'");
		FieldDescriptor fieldChunkNo = table.getValidFieldDescriptor(chunkNoFieldId,"Не настроено поле 'Номер части'");
		FieldDescriptor fieldFlag = table.getValidFieldDescriptor(chunkFlagId,"Не настроено поле 'Флаг части'");

		DatabaseDescriptor database = table.getDatabaseDescriptor();
		// The connection is held for the count, the check and the apply, and closed in the outer
		// finally.
		DatabaseConnection connection = database.connect(ssHost,"ScriptReplicationsPack::loadReplicaFromTable");
		try{
			int chunkCount = 0;
			SqlStringBuilder countSql = new SqlStringBuilder();
			countSql.append("select count(*) from ").append(table).append(" where ").append(fieldReplicaId).append("=?");
			PreparedStatement countStatement = connection.prepareStatement(countSql.toString());
			try {
				countStatement.setDouble(1,replicaId);
				ResultSet resultSet = countStatement.executeQuery(ssContext);
				try {
					if(resultSet.next()) {
						chunkCount = resultSet.getInt(1);
					}
				} finally {
					resultSet.close();
				}
			} finally {
				countStatement.close();
			}
			// With zero rows the method returns false before any applier is created.
			if(chunkCount==0) {
				return false;
			}

			// проверка последовательности и количества частей
			SqlStringBuilder sql = new SqlStringBuilder();
			// Chunk numbers must run 1, 2, 3 and so on without gaps, and every row's stored count
			// must equal the row total. Example: a total of 3 with rows numbered 1, 2, 3, each
			// holding a count of 3, passes; rows numbered 1 and 3 fail at the second row.
			sql.append("select T.").append(fieldChunkNo).append(",T.").append(fieldChunkCount).append(" from ").append(table).append(" T where T.").append(fieldReplicaId).append("=?").append(" order by T.").append(fieldChunkNo);
			PreparedStatement checkStatement = connection.prepareStatement(sql.toString());
			try{
				checkStatement.setDouble(1, replicaId);
				ResultSet checkResult = checkStatement.executeQuery(ssContext);
				try {
					int chunkNo = 0;
					while(checkResult.next()) {
						int no = checkResult.getInt(1);
						if (checkResult.wasNull()) {
							return false;
						}
						// The pre-increment makes chunkNo the expected number of this row before
						// the comparison.
						if(no!=++chunkNo) {
							return false;							
						}
						int loadedCount = checkResult.getInt(2); 
						if (checkResult.wasNull()) {
							return false;
						}
						if(chunkCount!=loadedCount) {
							return false;							
						}
					}
					// Also fails when the loop saw fewer rows than counted.
					if(chunkNo!=chunkCount) {
						return false;
					}
				} finally {
					checkResult.close();
				}
			} finally {
				checkStatement.close();
			}

			// применение реплики
			long replicaSize = 0;

			Core.logger.info("--- Начало приема реплики {}", nodeMessage);

			ReplicationApplyEngine applier = new ReplicationApplyEngine(ssContext, receivingId, ssHost, null);
			try {
				sql = new SqlStringBuilder();
				// Content is read in chunk-number order so that split parts are joined in the
				// right sequence.
				sql.append("select T.").append(fieldFlag).append(", T.").append(fieldChunkContent).append(" from ").append(table).append(" T where ").append(fieldReplicaId).append("=?").append(" order by ").append(fieldChunkNo);
	
				PreparedStatement statement = connection.prepareStatement(sql.toString());
				try {
					statement.setDouble(1,replicaId);
					
					ResultSet resultSet = statement.executeQuery(ssContext);
					try {
						int flag;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
					    while(resultSet.next()) {
				           flag = resultSet.getInt(1);
				           // флаги части: 1 - начало, 2 - завершение
				           if((flag & 3) == 3){
				                BlobStream input = resultSet.getBlobStream(2);
				                replicaSize += input.length();
				                InflaterInputStream compression = new InflaterInputStream(input);
				                applier.process(new TaggedReader(compression));
				           } else {
				                // A start flag while the buffer still holds data means the
				                // previous part never ended.
				                if ((flag & 1) != 0 && out.size()!=0){
					        		throw new ReplicationException("Начало следующей части реплики без завершение предыдущей").detail(nodeMessage);
				                }
				                // The size total counts only non-null blobs.
				                byte[] bytes = resultSet.getBlobBytes(2);
				                if(bytes!=null)
				                	replicaSize += bytes.length;
				                out.write(bytes);
				                // Example: flags 1, 0, 2 gather three blobs, and the joined bytes
				                // are inflated and processed once on the third row.
				                if ((flag & 2) != 0){
				                	out.flush();
				                    // The input stream is built from the buffer's internal array
				                    // and current size before reset, and process runs before the
				                    // next row writes into the buffer.
				                    ByteArrayInputStream in = new ByteArrayInputStream(out.internalBuffer(), 0, out.size());
				                    out.reset();  
				                    InflaterInputStream compression = new InflaterInputStream(in);
				                    applier.process(new TaggedReader(compression));
				                }
				           }
					    }
					    // Leftover bytes after the last row mean a part never received its end
					    // flag.
					    if (out.size()!=0){
			        		throw new ReplicationException("Отсутствует завершающая часть реплики").detail(nodeMessage);
					    }
					} finally {
						resultSet.close();
					}
				} finally {
					statement.close();
				}
				// The size is the sum of all chunk blob lengths; no file name exists for table
				// sources.
				applier.finalizeReplica(replicaSize,null);

				Core.logger.info("--- Завершение приема реплики {} replicaId: {}", nodeMessage,
																					NumberConverter.doubleToString(applier.getReplicaId()));

				Core.logger.info("Время приема реплики {}", System.currentTimeMillis() - startTime);
                Core.logger.info("Время выполнения реплики метаданных таблиц {}", applier.metadataTime - applier.startTime);
				Core.logger.info("Время выполнения реплики метаданных узлов {}", applier.dataTime - applier.metadataTime);
				Core.logger.info("Время выполнения реплики данных {}", applier.endTime - applier.dataTime);
                Core.logger.info("Время выполнения реплики {}", applier.endTime - applier.startTime);
			} catch (Throwable ex) {
				Core.logger.info("--- Ошибка при приеме реплики {} replicaId: {}\n node: {} stage: {} {}",nodeMessage, 
																					NumberConverter.doubleToString(applier.getReplicaId()),
																					NumberConverter.doubleToString(applier.getProcessingNodeId()), applier.getStage(), ex);
				try {
					applier.rollback(ex);
				} catch (Throwable e) {
					Core.logger.error(null,e);
				}
				// Appends the agent stop reason and the cancel reason, each on its own line, when
				// present; for example "[42] Recv" with stop reason "X" becomes "[42] Recv\nX".
				// Failures while building this text are only logged.
				try {
					// добавляем к сообщению причины остановки агента и отмены
					String coreReason = Core.getAgentStopReason();
					String thisReason = ssHost.getCancelReason();
					StringBuilder msg = null;
					if(coreReason!=null){
						msg = new StringBuilder();
						msg.append(nodeMessage).append('\n').append(coreReason);
					}
					if(thisReason!=null){
						if(msg==null){
							msg = new StringBuilder();
							msg.append(nodeMessage);
						}
						msg.append('\n').append(thisReason);
					}
					if(msg!=null){
						nodeMessage = msg.toString();
					}
				} catch (Throwable e) {
					Core.logger.error(null,e);
				}
				throw ApplyException.remake(null, nodeMessage, ex);
			} finally {
				applier.close();
			}

		} finally {
			connection.close();
		}
		
		return true;
	}
	
	@FunctionTag
	public void revokePex(double replicaId) throws SQLException, IOException, InformException, InterruptedException{
        MetadataNodeReader.revokeReplica(ssContext,replicaId, ssHost.getNodeID(), ssHost.getSessionID());
	}

	@Override
	public String getClassName() {
		return "Replications";
	}

	/**
	 * Holds the import options, defaulting to no mark and both flags off.
	 */
	private class LoadPexParams {
		public String mark = null;
		public boolean skipConflictNodes = false;
		public boolean detailedAudit = false;
	}

	/**
	 * Read-only script result of loadPex: getReplicaID returns the import's export ID and
	 * getLogRecordID returns its audit record ID.
	 */
	public class LoadPexResult extends SmartScriptableObject {

		private double _replicaID;
		private double _auditRecordID;
		private String _warnings;

		public LoadPexResult(double replicaID, double auditRecordID, String warnings) {
			_replicaID = replicaID;
			_auditRecordID = auditRecordID;
			_warnings = warnings;
		}

		@Override
		public String getClassName() {return "LoadPexResult";}

		@Override
		public String toString() {return getClassName();}

		@PropertyTag
		public double getReplicaID() {return _replicaID;}

		@PropertyTag
		public double getLogRecordID() {return _auditRecordID;}

		@PropertyTag
		public String getWarnings() {return _warnings;}

	}

}
