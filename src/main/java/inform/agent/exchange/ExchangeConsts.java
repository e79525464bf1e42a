package inform.agent.exchange;

// Константы, описывающие представление данных пакета обмена данными.
public class ExchangeConsts 
{
    // Имя элемента пакета, хранящего метаданные.
    public static final String DATA_ENTRY_NAME = ".FileData";
    
    // Имя служебного файла пакета, в котором хранятся дополнительные экспортируемые данные.
    public static final String PEXINFO_ENTRY_NAME = ".PexInfo";
    
    // Имя файла с информацией о дереве нод, используемых для экспорта.
    public static final String TREE_FOLDERS_ENTRY = ".TreeFolders";
    
    // Расширение файла метаданных в пакете обмена.
    public static final String CONTENT_ENTRY_EXT = ".cnt";
    
    // Расширение файлов данных в пакете обмена.
    public static final String DATA_ENTRY_EXT = ".dat";
    
    // Теги данных файла метаданных экспорта.
    // Имя элемента пакета, в котором хранится контент узла.
    public static final int TAG_ENTRY_NAME = 1;

    // Идентификатор узла.
    public static final int TAG_ENTRY_NODE_ID = 2;

    // Идентификатор родительского узла. 
    public static final int TAG_ENTRY_PARENT_ID = 3;

    // Тип узла. 
    public static final int TAG_ENTRY_NODE_TYPE = 4;

    // Имя экспортируемого узла.
    public static final int TAG_ENTRY_NODE_NAME = 5;

    /**
     * Tag 6 is defined but never read by the import parser, so a value under it falls to the
     * default branch and is skipped.
     */
    public static final int TAG_ENTRY_NONE_PAR = 6;

    // Общее количество экспортируемых узлов. 
    public static final int TAG_ENTRY_COUNT = 8;

    // Признак наличия экспортируемых данных в виде отдельных файлов *.dat 
    public static final int TAG_ENTRY_DATA_EXP = 9;

    /**
     * Tag 10 is not handled by the import parser either; it is skipped there like any unknown tag.
     */
    public static final int TAG_ENTRY_ALL_START = 10;
    
    // Признак символической ссылки.
    public static final int TAG_ENTRY_ISSYMLINK = 11;
    
    // Идентификатор БД-источника данных.
    public static final int TAG_ENTRY_DATABASE_ID = 12;

    // Секция БД-источник данных. Cодержит имя БД.
    public static final int TAG_ENTRY_DATABASE_NAME = 13;
    
    // Признак заполнения БД. Если есть, значит перед вставкой данных из пакета надо сначала удалить данные в таблицах.
    public static final int TAG_ENTRY_DELETE_TABLES = 14;

    // Тип импорта данных БД.
    public static final int TAG_ENTRY_DATA_IMPORT_TYPE = 15;

    // Дата и время изменения содержимого узла.
    public static final int TAG_ENTRY_DATE_TIME_MODIFICATION = 16;

    // Теги секции заголовка пакета обмена.

    // Код экспорта (Double). 
    public static final int TAG_EXPORT_ID = 17;
    // Комментарий для экспорта (AnsiString). 
    public static final int TAG_EXPORT_COMMENT = 18;

    // Уровень аудита данных при импорте. 
    public static final int TAG_EXPORT_DATA_AUDIT = 19;
    // Наименьшая версия клиента, необходимая для загрузки пакета.
    public static final int TAG_EXPORT_MIN_CLIENT_VERSION = 20;
    // Общее число частей, на которые разбиты данные узла (для больших файлов). 
    public static final int TAG_ENTRY_DATA_CHUNK_COUNT = 21;
    // Наименьшая версия сервера, необходимая для загрузки пакета.
    public static final int TAG_EXPORT_MIN_SERVER_VERSION = 22;

    // Код пользователя, который внес изменения в файл. 
    public static final int TAG_ENTRY_MOD_USER = 23;
    // Действие по отношению к константам, описанным в файле конфигурации. Значение - вариант действия по отношению к импортируемым константам 
    public static final int TAG_ENTRY_IMPORT_CONSTANTS = 24;
    // Признак того, что существующие узлы дерева папок могут быть перемещены при импорте. 
    public static final int TAG_ENTRY_IMPORT_MOVE_NODES = 25;

    // Импортировать только данные. Не создавать заданные настройки. 
    public static final int TAG_ENTRY_IMPORT_DATA_ONLY = 26;
   
    // Идентификатор узла, на который указывает символическая ссылка.
    public static final int TAG_ENTRY_SYMLINK_ID = 27;
    
    // Список контроля доступа.
    public static final int TAG_ENTRY_ACL_LIST = 28;
    
    // Теги файла с деревом нод.
    // Идентификатор узла.
	public static final int TAG_TREE_NODE_ID = 1;
    // Тип узла.
	public static final int TAG_TREE_NODE_TYPE = 2;
    // Id родительского узла.
	public static final int TAG_TREE_PARENT_ID = 3;
    // Имя узла.
	public static final int TAG_TREE_NODE_NAME = 4;
    // Идентификатор корня иерархии, в которой находились экспортируемые узлы.
	public static final int TAG_TREE_START_FOLDER = 5;
    // Массив идентификаторов, на которые настроен экспорт.
	public static final int TAG_TREE_EXPORT_NODES = 6;
}
