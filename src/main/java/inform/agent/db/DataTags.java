package inform.agent.db;

/**
 * Tag codes and option values exchanged in data requests and replies; codes are reused between
 * groups, so a value only has meaning within its own message.
 */
public class DataTags
{
  // -------------------- Open, Close, Get, Begin, CreateVirtual, CreateCursor
  public static final int WARN_RECORD_COUNT = 30000;
  public static final int WARN_DATA_SIZE = 64 * 1024 * 1024;
  public static final int TAG_RECORD_ID = 0x01; // double
  public static final int TAG_RECORD_CONTENT = 0x02;
  public static final int TAG_DATA_LINK = 0x03; // double
  public static final int TAG_PARENT_RECORD_ID = 0x04; // double
  public static final int TAG_TABLE_ID = 0x05; // double
  public static final int TAG_RECORD_COUNT = 0x06; // int
  public static final int TAG_RECORDS_ID = 0x07; // double[]
  public static final int TAG_METADATA_VERSION = 0x08; // long
  public static final int TAG_PARENT_TABLE_ID = 0x09; // double
  public static final int TAG_REQUEST_CONTENT = 0x0A;
  public static final int TAG_PRELOAD_CONTENT = 0x0B;
  public static final int TAG_SORT_FIELD = 0x0C;
  public static final int TAG_SEARCH_CRITERIA = 0x0E;
  public static final int TAG_SEARCH_PARAMS = 0x0F;
  public static final int TAG_BLOB_ID = 0x10; // Blob_id
  public static final int TAG_DATA_FIELD_ID = 0x11; // double
  public static final int TAG_SORT_FIELD_PATH = 0x13;
  public static final int TAG_PRELOAD_ALL_CONTENT = 0x14;
  public static final int TAG_ROW_WITH_CONTENT = 0x15;
  public static final int TAG_RELATIONS_DATA = 0x16;
  public static final int TAG_FETCH_LIMIT = 0x17; // int
  public static final int TAG_FETCH_ALL_ROWS = 0x18;  // boolean
  public static final int TAG_SQL_TEXT = 0x19;
  public static final int TAG_SEARCH_PARAMS_EX = 0x1A;  // SearchParam[]
  public final static int TAG_RECORD_FIELDS = 0x1B;
  public final static int TAG_VISIBLE_FIELDS = 0x1D;
  public static final int TAG_INLINE_PARAMS = 0x1E;
  public static final int TAG_FIND_NODE_ID = 0x1F;  // double
  public static final int TAG_MODIFIED_CONSTS = 0x20;
  public static final int TAG_WORK_PERIOD = 0x21;  // double
  public static final int TAG_DEBUG_MODE = 0x22;  // уровень "подробноти" отладочного режима (byte)
  public static final int TAG_CUSTOMIZATION = 0x23;  // строка "кастомизации" для всех клиентов (на выполнение это не влияет)
  public static final int TAG_BINDED_PARAMS = 0x24;  // SearchParam[]
  public static final int TAG_EXPLAIN_PLAN = 0x25;  // boolean. С этим тэгом посылается тэг TAG_SQL_TEXT и 
                         // повторно запрос запрашивает дополнительно статистику/время
                         // выполнения запроса и план выполнения
  public static final int TAG_VIRTUAL_DATASET = 0x26; // double. Вместо выполнения запроса возврат виртуального рекордсета c
                         // заданным в TAG_DATA_LINK/parentId набором записей
  public static final int TAG_BLOB_RECEIVING = 0x27;  // byte. Способ передачи в скрипт данных blob-полей
                         // со стороны сервера
  public static final int TAG_NESTED_SQL = 0x28; // В запросе на веб-сервис передается информация об 
                         // исполняемом параметрическом запросе. В ответе на это сообщение содержится
                         // демонстрационный вариант запроса с подставленными актуальными параметрами
  public static final int TAG_OWNER_NODE_ID = 0x29;  // число-идентификатор узла(таблицы) - 
                                                     // владельца рекордсета
  public static final int TAG_OWNER_DATASOURCE_ID = 0x2A;  // число-идентификатор источника внешних данных - 
                                                           // владельца рекордсета
  public static final int TAG_GEO_FORMAT = 0x2B; // byte. Способ передачи в скрипт данных geometry-данных. 0 - RAW, 1 - WKB
  public static final int TAG_NEED_LOCAL_RESORT = 0x2C; // boolean. Признак, нужно ли продолжать сортировку клиентом. Если false, - то запрос прошел полностью
  public static final int TAG_PARAMETERIZED_TABLE = 0x2D; // Признак, что в SQL содержится обращение к внешнему источнику данных
  public static final int TAG_EXPR_FILTER = 0x2E; // String. Скомпилированное выражение-значение фильтра к таблице,привязанное к текущему объекту
  public static final int TAG_DATASOURCE_PROFILE = 0x2F;  // String имя профиля соединения с внешней БД
  public static final int TAG_DATASOURCE_PAGED_FETCH = 0x30;  // Int, num of records fetched in one SQL query,
				              // Send:true,Receive:nextFecth,Absolute:true
  public static final int TAG_GENERATE_FILE_BLOBS = 0x31;  // Byte - генерировать bindata-информацию 
                                          // в полях-документах (т.е. типа FILE).
                                          // 0 - не генерировать, 1 - генерировать.
  public static final int TAG_NULL_SORT_KIND = 0x32;  // Byte - как сортировать поля равные null - 
                                          // как минимальную или нулевую, или как максимальную величину?
  public static final int TAG_ABSENT_RECORD_ID = 0x33;  // Double - идентфикатор записи, которая используется
  // для записи значений по умолчанию
  public final static int TAG_SQL_GENERATOR_METHOD    = 0x34; // byte
  public final static int TAG_SQL_GENERATOR_TYPE      = 0x35; // byte
  public final static int TAG_SQL_GENERATOR_DBID      = 0x36; // double
  public final static int TAG_SQL_GENERATOR_DBTYPE    = 0x37; // String
  
  /**
   * These explain-plan codes reuse values 0x01–0x03 and are read only inside explain-plan output.
   */
  public final static int TAG_EXPLAIN_PLAN_COLUMN_NAME  = 0x01; // String
  public final static int TAG_EXPLAIN_PLAN_VALUE_NULL   = 0x02; // none
  public final static int TAG_EXPLAIN_PLAN_VALUE_ANSI   = 0x03; // String
  
  /**
   * Values of TAG_BLOB_RECEIVING; DataRow.loadFields handles only LENGTH, where the column holds
   * the blob size, and CONTENT, where it holds the bytes.
   */
  public final static int BLOB_RECEIVING_SKIP = 0;
  public final static int BLOB_RECEIVING_LENGTH = 1;
  public final static int BLOB_RECEIVING_CONTENT = 2;
  public final static int BLOB_RECEIVING_INLINE = 500;
  /**
   * Values of TAG_GEO_FORMAT.
   */
  public final static int GEO_FORMAT_RAW = 0;
  public final static int GEO_FORMAT_WKB = 1;

  /**
   * Session-level codes that reuse values of the record tags above.
   */
  public static final int TAG_SESSION_ID = 0x01;
  public static final int TAG_NULL_SORT_TYPE = 0x03;
  public static final int TAG_DB_CAPS_TYPE = 0x04;
}
