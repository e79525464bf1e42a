package inform.agent.db.request;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

import java.util.ArrayList;

/**
 * Handles data filter requests. One request may carry several sub-requests, processed in stream
 * order, and all answers go back in a single result.
 */
public class DataFilter extends Request{
	
	
	/**
	 *  Запрос на получение фильтров для данных формы
	 *  (в выходном потоке уже нет группировки fFILTER)
	 */	
	public static final int TAG_DFR_GET_FILTERS = 1;
	
	/**
	 *  Запрос на сохранение фильтра
	 */	
	public static final int TAG_DFR_SET_FILTERS = 2;
	
	/**
	 *  Запрос на удаление фильтров по списку идентификаторов
	 */	
	public static final int TAG_DFR_DEL_FILTERS = 3;
	
	/**
	 *  Поток фильтров для данных формы
	 *  вложенный поток фильтров, каждый поток фильтров содержит тэг aFILTER_ID,
	 *  (и остальные его параметры)
	 */	
	public static final int TAG_DFR_FILTERS     = 4;
	
	/**
	 *  Признак отключённого журнала фильтров
	 */	
	public static final int TAG_DFR_DISABLED = 5;
	
	/**
	 *  Запрос на переименование фильтра, содержит id фильтра
	 */	
	public static final int TAG_DFR_RENAME_FILTER = 7;
	
	/**
	 * новое имя фильтра
	 */	
	public static final int TAG_DFR_NEW_NAME = 8;
	
	/**
	 *  Запрос на изменение сортировки фильтров
	 */	
	public static final int TAG_DFR_RESORT = 9;
	
	//внутренние теги 
	public static final int TAG_DF_FILTER = 1;
	/**
	 * Inner tags are read only inside a nested filter stream, so their numbers may repeat outer
	 * request tags and each other.
	 */
	public static final int TAG_DF_FILTER_ID = 1;
	public static final int TAG_DF_USER_ID = 2;
	public static final int TAG_DF_OWNER_ID = 3;
	public static final int TAG_DF_CONTROL_ID = 4;
	public static final int TAG_DF_NAME = 5;
	public static final int TAG_DF_CONTENT = 6;
	public static final int TAG_DF_SORT = 7;
	
	public DataFilter(RequestHeader rq){
		super(rq, RequestDuration.NORMAL);
	}
	
	@Override
	public void execute() throws Throwable{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
			
		// If the journal is off, nothing from the request is read and the answer is just
		// TAG_DFR_DISABLED.
		AuditJournal filterTable = new AuditJournal(AuditJournal.Journal.DATAFILTER);
		if (filterTable.isEnabled()){

			TaggedReader in = createRequestContentReader();
			while (in.next()){
				switch (in.getCurrentTag()){
				case TAG_DFR_GET_FILTERS:{
					
					TaggedReader stream = in.getStreamReader();
					AuditJournal.DataFilterParam param = new AuditJournal.DataFilterParam();
					param.userId = getUserID();		//(по умолчанию пользователь ид сессии, в коей это происходит)
					while (stream.next()){
						switch (stream.getCurrentTag()){
						case TAG_DF_USER_ID   : param.userId = stream.getDouble(); 		break;	// пользователь яко владелец форм и им созданных фильтров	
						case TAG_DF_OWNER_ID  : param.formId = stream.getDouble(); 		break;	// ид формы владельца этих фильтров
						case TAG_DF_CONTROL_ID: param.controlId = stream.getDouble(); 	break;	// (где сами фильтры привязаны)
						}
					}
					
					AuditJournal.DataFilter[] filters = filterTable.readDataFilters(ssContext, param);
					// The journal may turn off during the read. This break leaves only the switch,
					// so the check after it writes TAG_DFR_DISABLED and stops.
					if (!filterTable.isEnabled()) break;
					// A null result sends nothing. Continue goes to the next request tag and skips
					// the disabled check below.
					if (filters==null) continue;
					
					
					for (AuditJournal.DataFilter f : filters){
						// Each filter is written into its own buffer and sent as one raw
						// TAG_DFR_FILTERS entry, so the client gets one nested stream per filter.
						ByteArrayOutputStream r = new ByteArrayOutputStream();
						TaggedWriter s = new TaggedWriter(r);
						s.putDouble(TAG_DF_FILTER_ID, f.recordID);		//id данных фильтра
						s.putDouble(TAG_DF_USER_ID, f.userId);			//пользователь яко владелец форм и им созданных фильтров
						s.putDouble(TAG_DF_OWNER_ID, f.formId);			//ид формы владельца этих фильтров
						s.putDouble(TAG_DF_CONTROL_ID, f.controlId);	//(где сами фильтры привязаны)
						s.putString(TAG_DF_NAME, f.name);				//имя данных фильтра
						s.putRaw(TAG_DF_CONTENT, f.content);			//содержимое фильтра
						s.putDouble(TAG_DF_SORT, f.sort);				//индекс сортировки данных фильтров
						s.flush();
						// The internal buffer can be longer than the written data, so only size()
						// bytes are sent.
						out.putRaw(TAG_DFR_FILTERS, r.internalBuffer(), r.size());
					}
				} break;
				case TAG_DFR_SET_FILTERS:{
					
					// One TAG_DFR_SET_FILTERS stream describes exactly one filter, so this list
					// never holds more than one element. Unknown inner tags are ignored.
					ArrayList<AuditJournal.DataFilter> filters = new ArrayList<>();	
					TaggedReader stream = in.getStreamReader();
					AuditJournal.DataFilter f = new AuditJournal.DataFilter();
					filters.add(f);
					f.userId = getUserID();		//(по умолчанию пользователь ид сессии, в коей это происходит)
					while (stream.next()){
						switch (stream.getCurrentTag()){
						case TAG_DF_FILTER_ID: f.recordID = stream.getDouble(); 		break;	// id данных фильтра
						case TAG_DF_USER_ID  : f.userId = stream.getDouble(); 			break;	// пользователь яко владелец форм и им созданных фильтров
						case TAG_DF_OWNER_ID : f.formId = stream.getDouble(); 			break;	// ид формы владельца этих фильтров
						case TAG_DF_CONTROL_ID: f.controlId = stream.getDouble();		break;	// (где сами фильтры привязаны)
						case TAG_DF_NAME		: f.name = stream.getString();			break;	// имя данных фильтра
						case TAG_DF_CONTENT		: f.content = stream.getRaw();			break;	// содержимое фильтра
						case TAG_DF_SORT		: f.sort = stream.getDouble();			break;	// индекс сортировки данных фильтров
						}
					}

					AuditJournal.DataFilter[] dataFilters = new AuditJournal.DataFilter[filters.size()];
					filterTable.storeDataFilters(ssContext, filters.toArray(dataFilters), this);
					
				} break;
				case TAG_DFR_DEL_FILTERS:{
					// The raw payload is read as little-endian doubles, e.g. 16 bytes give two
					// filter ids.
					double[] filters = LittleEndian.toDoubleArray(in.getRaw());
					filterTable.deleteDataFilters(ssContext, filters, this);
				} break;
				case TAG_DFR_RENAME_FILTER:{
					AuditJournal.DataFilter f = new AuditJournal.DataFilter();
					// The tag's own value is the filter id. The new name comes from
					// TAG_DFR_NEW_NAME in the same request stream.
					f.recordID = in.getDouble();
					f.name = in.getString(TAG_DFR_NEW_NAME);
					filterTable.renameDataFilter(ssContext, f, this);
				} break;
				case TAG_DFR_RESORT:{

					ArrayList<AuditJournal.DataFilter> filters = new ArrayList<>();	
					TaggedReader stream = in.getStreamReader();
					// One filter is built per step of the nested stream, holding only its id and
					// sort index.
					while (stream.next()){
						AuditJournal.DataFilter f = new AuditJournal.DataFilter();
						f.recordID = stream.getDouble(TAG_DF_FILTER);
						f.sort = stream.getDouble(TAG_DF_SORT);
						
						filters.add(f);
					}

					AuditJournal.DataFilter[] dataFilters = new AuditJournal.DataFilter[filters.size()];					
					filterTable.updateDataFilterSorting(ssContext, filters.toArray(dataFilters), this);
					
				} break;
				}
				// если журнал отключен, надо прекратить передачу
				if (!filterTable.isEnabled()) {
					out.putEmpty(TAG_DFR_DISABLED);
					// Leaves the request loop, so tags after this point are not processed.
					break;
				}
			}

		}else {
			out.putEmpty(TAG_DFR_DISABLED);
		}
		// The result is sent even when empty, e.g. when no sub-request wrote anything.
		out.flush();
		
		sendResult(result.internalBuffer(),result.size());
	}
	
}
