/*
 * Base for metadata objects that are also Rhino scriptable objects. It bundles shared code tables,
 * a load/store contract, tagged-stream wrappers, helpers for building script text, and script-name
 * validation. Most tables are parallel arrays of equal length, so a code becomes a name or title
 * by finding its position in the value array and reading that position in the other array. The
 * base load and store methods throw, so subclasses override the ones their callers use. The final
 * stream wrappers buffer storeTaggedContent output and then frame it on the real writer, and the
 * text helpers return the builder passed in so calls chain.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.mozilla.javascript.ScriptableObject;

/// Базовый класс для всех объектов метаданных
abstract public class DItem extends SmartScriptableObject {

    // Типы генерируемых библиотек
    public static final String FORM_LIB      = "MtdForm";
    /**
     * Holds the same string as FORM_LIB, so both constants name one library.
     */
    public static final String COMPONENT_LIB = "MtdForm";
    /**
     * Also equal to FORM_LIB, so every DSL_ name built from DATAMODEL_LIB starts with "MtdForm.";
     * for example DSL_DATASOURCE is "MtdForm.datasource".
     */
    public static final String DATAMODEL_LIB = "MtdForm";
    /**
     * This is the only library constant used in a DSL_ name whose value is not "MtdForm", so
     * DSL_SERVERMODULE becomes "MtdServer.serverModule".
     */
    public static final String SERVERMODULE_LIB = "MtdServer";
    public static final String REPORT_LIB = "MtdReport";

    /**
     * Script-side property names. Many of these constants are reused by reference in
     * COMPONENT_NAMES, so renaming one here also changes the name that table gives the matching
     * component code.
     */
    public final static String JS_PARAMETERS      = "parameters";
    public final static String JS_PARAMETER       = "parameter";
    public final static String JS_DATAMODEL       = "datamodel";
    public final static String JS_DATASOURCE      = "datasource";
    public final static String JS_PARAMETER_BIND  = "parameterBind";
    public final static String JS_DIRECTORY_DATASOURCE  = "directoryDatasource";
    public final static String JS_REFERENCE_FIELD_ID = "referenceFieldId";
    public final static String JS_BUILDUP_DATASOURCE = "buildupDatasource";
    public final static String JS_DATASOURCE_FIELD = "datasourceField";
    public final static String JS_COMPONENTS      = "components";
    public final static String JS_CONTROLS        = "controls";
    /**
     * "form" is also the literal at position 11 of NODE_TYPE_NAMES, but that table spells it out
     * rather than using this constant, so the two must be kept equal by hand.
     */
    public final static String JS_FORM            = "form";
    /**
     * For the component names, their order in COMPONENT_NAMES decides which code each one matches,
     * not the order of declaration here; for example JS_REPLICA_LAUNCHER sits at position 13
     * there, next to COMPONENT_REP_LAUNCHER (405).
     */
    public final static String JS_FORM_LAUNCHER   = "formLauncher";
    public final static String JS_FORM_SELECTOR   = "formSelector";
    public final static String JS_ROW_LINKER      = "rowLinker";
    public final static String JS_POPUP_MENU      = "popupMenu";
    public final static String JS_PARAMS_INPUT    = "paramsInput";
    public final static String JS_SECURITY        = "security";
    public final static String JS_PERIOD_ADJUST   = "periodAdjust";
    public final static String JS_SERVER_TASK     = "serverTask";
    public final static String JS_SPELL_CHECK     = "spellCheck";
    public final static String JS_GANTT_CHART     = "ganttChart";
    public final static String JS_REPORT_LAUNCHER = "reportLauncher";
    public final static String JS_REPORT = "report";
    public final static String JS_SCRIPT = "script";
    public final static String JS_EXTERNAL_FILES = "externalFiles";
    public final static String JS_REPLICA_LAUNCHER = "replicaLauncher";
    public final static String JS_SQL_OPERATOR = "sqlOperator";
    public final static String JS_NODE_LAUNCHER = "nodeLauncher";
    public final static String JS_MESSAGE_EXCHANGE = "messageExchange";
    public final static String JS_EXTERNAL_APPLICATION = "externalApplication";
    public final static String JS_SIGN_SELECTOR = "signSelector";
    public final static String JS_SIGN_EDITOR = "signEditor";
    public final static String JS_DOCUMENT_COMPONENT = "documentComponent";
    public final static String JS_USER_EDITOR = "userEditor";
    public final static String JS_BUILDUP     = "buildup";
    public final static String JS_DBF_READER = "dbfReader";
    public final static String JS_REPLICA_LAUNCHER_V4 = "replicaLauncher_v4";
    public final static String JS_SCAN_BARCODE = "scanBarcode";
    public final static String JS_DATA_LOCATOR = "dataLocator";
    public final static String JS_AGREEMENT = "agreement";
    public final static String JS_AGREEMENT_INFO = "agreementInfo";
    public final static String JS_REPAIR_COMPONENT = "repairComponent";
    public final static String JS_HYDRO_CALC = "hydroCalc";
    /**
     * From JS_LABEL to JS_CALENDAR these strings equal, in the same order, the literals in
     * FORM_CONTROL_NAMES. That table does not reference these constants, so a rename here is not
     * reflected there.
     */
    public final static String JS_LABEL = "label";
    public final static String JS_EDIT = "edit";
    public final static String JS_BUTTON  = "button";
    public final static String JS_CHECKBOX = "checkBox";
    public final static String JS_RADIO_BUTTON = "radioButton";
    public final static String JS_COMBOBOX = "comboBox";
    public final static String JS_PANEL = "panel";
    public final static String JS_IMAGE = "image";
    public final static String JS_PAGES = "pages";
    public final static String JS_TABSHIT = "tabShit";
    public final static String JS_GRID = "grid";
    public final static String JS_NAVIGATOR = "navigator";
    public final static String JS_FRAME = "frame";
    public final static String JS_DIAGRAM = "diagram";
    public final static String JS_SPLITTER = "splitter";
    public final static String JS_OLE = "ole";
    public final static String JS_METATREE = "metatree";
    /**
     * "repair" is the control name at position 17 of FORM_CONTROL_NAMES (code FORM_CONTROL_REPAIR,
     * 18). COMPONENT_NAMES uses the different string JS_REPAIR_COMPONENT, "repairComponent".
     */
    public final static String JS_REPAIR = "repair";
    public final static String JS_HTML = "html";
    public final static String JS_TREE = "tree";
    public final static String JS_SCHEME = "scheme";
    public final static String JS_PIPE_REGISTER = "pipeRegister";
    public final static String JS_PIPE_PANEL = "pipePanel";
    public final static String JS_BMP_SERIES = "bmpSeries";
    public final static String JS_PIPE_REGISTER_GROUP = "pipeRegisterGroup";
    public final static String JS_TABS = "tabs";
    /**
     * "document" matches position 26 of FORM_CONTROL_NAMES (code 27) and the node-type name. The
     * document component is listed in COMPONENT_NAMES under JS_DOCUMENT_COMPONENT,
     * "documentComponent", instead.
     */
    public final static String JS_DOCUMENT = "document";
    public final static String JS_FLASH = "flash";
    public final static String JS_PIVOT = "pivot";
    public final static String JS_ANALITICS = "analitics";
    public final static String JS_CALENDAR = "calendar";
    /**
     * Same text as the suffix of DSL_SERVERMODULE, which spells it as a literal rather than
     * referencing this constant.
     */
    public final static String JS_SERVERMODULE = "serverModule";
    public final static String JS_MODULE = "module";
    public final static String JS_FOLDER = "folder";

    // Имена редактируемых DSL секций
    public static final String DSL_FORM = FORM_LIB + ".form";
    /**
     * Each DSL_ name is a library prefix, a dot and a suffix. Because every operand is a
     * compile-time constant, the results are constants too and get inlined into classes that use
     * them, so changing one means recompiling those classes. The suffixes repeat the JS_ strings
     * as literals, so the two sets must change together.
     */
    public static final String DSL_DATAMODEL = DATAMODEL_LIB + ".datamodel";
    public static final String DSL_DATAMODEL_PARAMETER = DATAMODEL_LIB + ".parameter";
    public static final String DSL_PARAMETER_BIND = DATAMODEL_LIB + ".parameterBind";
    public static final String DSL_DATASOURCE = DATAMODEL_LIB + ".datasource";
    public static final String DSL_DIRECTORY_DATASOURCE = DATAMODEL_LIB + ".directoryDatasource";
    public static final String DSL_BUILDUP_DATASOURCE = DATAMODEL_LIB + ".buildupDatasource";
    public static final String DSL_DATASOURCE_FIELD = DATAMODEL_LIB + ".datasourceField";
    public static final String DSL_SERVERMODULE = SERVERMODULE_LIB + ".serverModule";

    // Флаги опций генереции текстового представления скрипта
    public static final int PO_TOP = 0x00000001;
    /**
     * PO_ options are distinct single bits, so they combine with | and are tested with &. For
     * example, PO_TOP | PO_ARRAY is 0x00000011, and (options & PO_ARRAY) != 0 picks out one of
     * them.
     */
    public static final int PO_IF = 0x00000002;
    public static final int PO_NON_DSL = 0x00000004;
    public static final int PO_UNSTORABLE = 0x00000008;
    public static final int PO_ARRAY = 0x00000010;
    public static final int PO_ITEM = 0x00000020;
    public static final int PO_BOTTOM = 0x00000040;
    public static final int PO_NO_NEW_LINE = 0x00000080;
    public static final int PO_IN_ONE_LINE = 0x00000100;
    public static final int PO_DSL_IF = 0x00000200;
    public static final int PO_DSL_ID = 0x00000400;
    /**
     * Bit 0x00000800 has no PO_ name; after PO_DSL_ID the sequence resumes at 0x00001000.
     */
    public static final int PO_EMPTY_BOOL = 0x00001000;
    public static final int PO_INVERSE_EMPTY_BOOL = 0x00002000;
    public static final int PO_HEX_FORMAT = 0x00004000;
    public static final int PO_INT32 = 0x00008000;
    public static final int PO_INT16 = 0x00010000;
    public static final int PO_INT8 = 0x00020000;
    public static final int PO_BYTE = 0x00040000;
    public static final int PO_ANSI = 0x00080000;
    public static final int PO_UNICODE = 0x00100000;
    public static final int PO_BOM_UTF8 = 0x00200000;
    public static final int PO_INLINE = 0x00400000;
    public static final int PO_ENUM = 0x00800000;
    /**
     * PO_EXACTLY at 0x01000000 is bit 24, the highest PO_ bit, which leaves bits 25 to 31
     * unassigned.
     */
    public static final int PO_EXACTLY = 0x01000000;

    // Флаги опций генереции текстового представления контента
    public static final int TO_IN_ONE_LINE = 0x00000001;
    /**
     * TO_ bits reuse the same low values as PO_ bits (TO_IN_ONE_LINE and PO_TOP are both 1), so an
     * option word must only be tested against its own family. Here, addTextShift, addTextShiftLn
     * and addNewLineIfNeed read TO_IN_ONE_LINE. addTextShiftLn also reads TO_NEW_LINE_IF_NEED, and
     * addName reads TO_SKIPPABLE_NAME.
     */
    public static final int TO_NEED_COMMA = 0x00000002;
    public static final int TO_STORE_NAMED_OBJECT = 0x00000004;
    public static final int TO_NEW_LINE_IF_NEED = 0x00000008;
    public static final int TO_SKIPPABLE_NAME = 0x00000010;

    // Служебные константы
    public static final String BEGIN_SECTION_PREFIX = "//#region ";
    /**
     * Concatenated around a section key, BEGIN_SECTION_PREFIX + SECTION_PARAMETERS +
     * BEGIN_SECTION_SUFFIX gives "//#region PARAMETERS" and a newline. The end pair likewise gives
     * "//#endregion PARAMETERS" and a newline.
     */
    public static final String BEGIN_SECTION_SUFFIX = "\n";
    public static final String END_SECTION_PREFIX = "//#endregion ";
    public static final String END_SECTION_SUFFIX = "\n";

    // Дата-модель
    public static final String SECTION_PARAMETERS = "PARAMETERS";
    /**
     * SECTION_ and TITLE_ constants come in pairs: the SECTION_ value is the ASCII key, some of
     * them containing spaces, and the TITLE_ value is the display text.
     */
    public static final String TITLE_PARAMETERS = "Параметры";
    public static final String SECTION_DATAMODEL = "DATAMODEL";
    public static final String TITLE_DATAMODEL = "Модель данных";
    // Компоненты
    public static final String SECTION_COMPONENTS = "COMPONENTS";
    public static final String TITLE_COMPONENTS = "Компоненты";
    // Контролы
    public static final String SECTION_CONTROLS = "CONTROLS";
    public static final String TITLE_CONTROLS = "Контролы";
    // Форма
    public static final String SECTION_FORM = "FORM";
    public static final String TITLE_FORM = "Свойства формы";
    // Скрипт представления
    public static final String SECTION_CLIENT_SCRIPT = "CLIENT SCRIPT";
    public static final String TITLE_CLIENT_SCRIPT = "Клиентский скрипт";
    // Структура поиска
    public static final String SECTION_SEARCH_STRUCTURE = "SEARCH STRUCTURE";
    public static final String TITLE_SEARCH_STRUCTURE = "Структура поиска";
    // Скрипт поиска
    public static final String SECTION_SEARCH_SCRIPT = "SEARCH SCRIPT";
    public static final String TITLE_SEARCH_SCRIPT = "Скрипт поиска";
    // Табличный скрипт
    public static final String SECTION_TABLE_FIELDS = "TABLE FIELDS";
    public static final String TITLE_TABLE_FIELDS = "Поля";
    public static final String SECTION_TABLE_INDEXES = "TABLE INDEXES";
    public static final String TITLE_TABLE_INDEXES = "Индексы";
    public static final String SECTION_TABLE_RELATIONSHIPS = "TABLE RELATIONSHIPS";
    public static final String TITLE_TABLE_RELATIONSHIPS = "Связи";
    public static final String SECTION_TABLE_CONSTRAINTS = "TABLE CONSTRAINTS";
    public static final String TITLE_TABLE_CONSTRAINTS = "Ограничения";
    public static final String SECTION_TABLE_PROPS = "TABLE PROPS";
    public static final String TITLE_TABLE_PROPS = "Свойства таблицы";
    public static final String SECTION_TABLE_SCRIPT = "TABLE SCRIPT";
    public static final String TITLE_TABLE_SCRIPT = "Скрипт таблицы";
    // Расчетный модуль
    public static final String SECTION_SERVER_PARAMETERS = "SERVER PARAMETERS";
    public static final String TITLE_SERVER_PARAMETERS = "Параметры расчетного модуля";
    public static final String SECTION_SERVER_COMPONENTS = "SERVER COMPONENTS";
    public static final String TITLE_SERVER_COMPONENTS = "Компоненты расчетного модуля";
    public static final String SECTION_SERVER_PROPS = "SERVER PROPS";
    public static final String TITLE_SERVER_PROPS = "Свойства расчетного модуля";
    public static final String SECTION_SERVER_SCRIPT = "SERVER SCRIPT";
    public static final String TITLE_SERVER_SCRIPT = "Скрипт расчетного модуля";

    /**
     * One indentation step. addTextShift appends it once per level, so level 3 gives twelve
     * spaces.
     */
    public static final String SHIFT_TEXT = "    ";
    /**
     * Separator between a property name and its value. The addName callers pass it as the suffix,
     * so name "width" and value 120 render as "width: 120".
     */
    public static final String COLON = ": ";
    /**
     * COMMA carries a trailing space, unlike addComma, which appends a bare ','.
     */
    public static final String COMMA = ", ";
    /**
     * The boolean textContentAddProp overload produces the same "true" and "false" text through
     * StringBuilder.append(boolean) and does not use TRUE or FALSE.
     */
    public static final String NULL = "null";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ERROR = "???";
    public static final String ELLIPSIS = "... ";

    // Объявления типов узлов
    public static final int NODE_TYPE_FOLDER = 0;
    /**
     * Node-type codes are consecutive from 0 to 33, except that CONFIG and REPORT are declared out
     * of order, and then jump to 40. A code is therefore not an index into the NODE_TYPE_ string
     * arrays; find its position in NODE_TYPE_VALUES first.
     */
    public static final int NODE_TYPE_TRASH = 1;
    public static final int NODE_TYPE_SYMLINK = 2;
    public static final int NODE_TYPE_USER = 3;
    public static final int NODE_TYPE_USER_GROUP = 4;
    public static final int NODE_TYPE_DELETED_NODE = 5;
    public static final int NODE_TYPE_SERVER = 6;
    public static final int NODE_TYPE_CONST = 7;
    public static final int NODE_TYPE_AUDIT = 8;
    public static final int NODE_TYPE_GUI_STYLES = 9;
    public static final int NODE_TYPE_DATABASE = 10;
    public static final int NODE_TYPE_FORM = 11;
    public static final int NODE_TYPE_TABLE = 12;
    public static final int NODE_TYPE_UNHAPPY_NODE = 13;
    public static final int NODE_TYPE_SCRIPT = 14;
    /**
     * CONFIG is 16 and REPORT is 15, and NODE_TYPE_VALUES keeps this declaration order. Position
     * 15 holds 16 ("config") and position 16 holds 15 ("report"), so looking up value 15 yields
     * position 16.
     */
    public static final int NODE_TYPE_CONFIG = 16;
    public static final int NODE_TYPE_REPORT = 15;
    public static final int NODE_TYPE_BUILDUP = 17;
    public static final int NODE_TYPE_PICTURE = 18;
    public static final int NODE_TYPE_FIND = 19;
    public static final int NODE_TYPE_RUN_NODE = 20;
    public static final int NODE_TYPE_REPAIR = 21;
    public static final int NODE_TYPE_REPLICA = 22;
    public static final int NODE_TYPE_IMPORT = 23;
    public static final int NODE_TYPE_SCRIPT_DATA = 24;
    public static final int NODE_TYPE_FILES = 25;
    public static final int NODE_TYPE_SCHEME = 26;
    public static final int NODE_TYPE_SCHEME_LIBRARY = 27;
    public static final int NODE_TYPE_SCHEME_LIBRARY_GROUP = 28;
    public static final int NODE_TYPE_SCHEME_DATABIND = 29;
    public static final int NODE_TYPE_SCHEME_LAYER = 30;
    public static final int NODE_TYPE_SCHEME_LIBRARY_STYLES = 31;
    public static final int NODE_TYPE_STYLE_THEME = 32;
    public static final int NODE_TYPE_CLASSIFICATOR_PRIMITIVE = 33;
    /**
     * Codes 34 to 39 are unassigned. TOPOLOGY (40) sits at position 34 of NODE_TYPE_VALUES, while
     * NODE_TYPE_NAMES[40] is "alerting". The last code, SOAP_QUERY (60), is past the end of the
     * 55-entry name array.
     */
    public static final int NODE_TYPE_TOPOLOGY  = 40;
    public static final int NODE_TYPE_AGREEMENT = 41;
    public static final int NODE_TYPE_DOCUMENT = 42;
    public static final int NODE_TYPE_SQL_SCRIPT = 43;
    public static final int NODE_TYPE_EXTERNAL_APP = 44;
    public static final int NODE_TYPE_WEB_FORM = 45;
    public static final int NODE_TYPE_ALERTING = 46;
    public static final int NODE_TYPE_SERVER_TASK = 47;
    public static final int NODE_TYPE_SERVERSIDE_TABLE  = 48;
    public static final int NODE_TYPE_QUERY  = 49;
    public static final int NODE_TYPE_DOC_STYLE  = 50;
    public static final int NODE_TYPE_JOB  = 51;
    public static final int NODE_TYPE_SCHEME_KEEP_SETTINGS  = 52;
    public static final int NODE_TYPE_CHANNEL_OF_REPLICA  = 53;
    public static final int NODE_TYPE_WEB_REPORT = 54;
    public static final int NODE_TYPE_WEB_STYLE = 55;
    public static final int NODE_TYPE_WEB_QUERY = 56;
    public static final int NODE_TYPE_ROLE = 57;
    public static final int NODE_TYPE_COLLECTION_ICONS = 58;
    public static final int NODE_TYPE_FORM_STYLE  = 59;
    public static final int NODE_TYPE_SOAP_QUERY = 60;

    /// Таблица всех типов узлов
    public static final int[] NODE_TYPE_VALUES = {
        NODE_TYPE_FOLDER,
        NODE_TYPE_TRASH,
        NODE_TYPE_SYMLINK,
        NODE_TYPE_USER,
        NODE_TYPE_USER_GROUP,
        NODE_TYPE_DELETED_NODE,
        NODE_TYPE_SERVER,
        NODE_TYPE_CONST,
        NODE_TYPE_AUDIT,
        NODE_TYPE_GUI_STYLES,
        NODE_TYPE_DATABASE,
        NODE_TYPE_FORM,
        NODE_TYPE_TABLE,
        NODE_TYPE_UNHAPPY_NODE,
        NODE_TYPE_SCRIPT,
        NODE_TYPE_CONFIG,
        NODE_TYPE_REPORT,
        NODE_TYPE_BUILDUP,
        NODE_TYPE_PICTURE,
        NODE_TYPE_FIND,
        NODE_TYPE_RUN_NODE,
        NODE_TYPE_REPAIR,
        NODE_TYPE_REPLICA,
        NODE_TYPE_IMPORT,
        NODE_TYPE_SCRIPT_DATA,
        NODE_TYPE_FILES,
        NODE_TYPE_SCHEME,
        NODE_TYPE_SCHEME_LIBRARY,
        NODE_TYPE_SCHEME_LIBRARY_GROUP,
        NODE_TYPE_SCHEME_DATABIND,
        NODE_TYPE_SCHEME_LAYER,
        NODE_TYPE_SCHEME_LIBRARY_STYLES,
        NODE_TYPE_STYLE_THEME,
        NODE_TYPE_CLASSIFICATOR_PRIMITIVE,
        NODE_TYPE_TOPOLOGY,
        NODE_TYPE_AGREEMENT,
        NODE_TYPE_DOCUMENT,
        NODE_TYPE_SQL_SCRIPT,
        NODE_TYPE_EXTERNAL_APP,
        NODE_TYPE_WEB_FORM,
        NODE_TYPE_ALERTING,
        NODE_TYPE_SERVER_TASK,
        NODE_TYPE_SERVERSIDE_TABLE,
        NODE_TYPE_QUERY,
        NODE_TYPE_DOC_STYLE,
        NODE_TYPE_JOB,
        NODE_TYPE_SCHEME_KEEP_SETTINGS,
        NODE_TYPE_CHANNEL_OF_REPLICA,
        NODE_TYPE_WEB_REPORT,
        NODE_TYPE_WEB_STYLE,
        NODE_TYPE_WEB_QUERY,
        NODE_TYPE_ROLE,
        NODE_TYPE_COLLECTION_ICONS,
        NODE_TYPE_FORM_STYLE,
        NODE_TYPE_SOAP_QUERY
    };

    /**
     * Script names for node types, parallel to NODE_TYPE_VALUES; both have 55 entries. The
     * position where a code is found in that array is the position of its name here, so 40 at
     * position 34 gives "topology".
     */
    public static final String[] NODE_TYPE_NAMES = {
        "folder",
        "trash",
        "symlink",
        "user",
        "userGroup",
        "deletedNode",
        "server",
        "const",
        "audit",
        "guiStyles",
        "database",
        "form",
        "table",
        "unhappyNode",
        "script",
         "config",
        "report",
        "buildup",
        "picture",
        "find",
        "runNode",
        "repair",
        "replica",
        "import",
        "scriptData",
        "files",
        "scheme",
        "schemeLibrary",
        "schemeLibraryGroup",
        "schemeDatabind",
        "schemeLayer",
        "schemeLibraryStyles",
        "styleTheme",
        "classificatorPrimitive",
        "topology",
        "agreement",
        "document",
        "sqlScript",
        "externalApp",
        "web_form",
        "alerting",
        "serverTask",
        "serversideTable",
        "query",
        "docStyle",
        "job",
        "schemeKeepSettings",
        "channelOfReplica",
        "webReport",
        "webStyle",
        "webQuery",
        "role",
        "collectionIcons",
        "formStyle",
        "soapQuery"
    };
    
    /**
     * Display titles in the same order and count as NODE_TYPE_NAMES; for example position 11,
     * "form", has the title "Форма".
     */
    public static final String[] NODE_TYPE_TITLES = {
        "Папка",
        "Корзина",
        "Ссылка",
        "Пользователь",
        "Группа пользователей",
        "Удаленный узел",
        "Сервер",
        "Константы",
        "Аудит",
        "Стили",
        "Соединение с базой данных",
        "Форма",
        "Структура таблицы",
        "Счастливый узел",
        "Java скрипт",
        "Конфигурация",
        "Отчет",
        "Наработка",
        "Рисунок",
        "Поиск",
        "Узел запуска",
        "График ремонтов",
        "Репликация",
        "Узел приёма",
        "Модуль данных",
        "Внешние файлы",
        "Схема",
        "Библиотека примитивов",
        "Категория библиотек примитивов",
        "Привязка графики к данным",
        "Слой схемы",
        "Библиотека стилей схемы",
        "Тема стилей",
        "classificatorPrimitive",
        "Топология",
        "Согласование",
        "Документ",
        "SQL скрипт",
        "Внешнее приложение",
        "WEB Форма",
        "Оповещения",
        "Расчетный модуль",
        "Расчетная таблица",
        "Запрос",
        "Стиль документов",
        "Запланированное задание",
        "Настройка хранения схем",
        "Канал репликации",
        "WEB Отчет",
        "WEB Стили",
        "WEB Запрос",
        "Роль",
        "Коллекция иконок",
        "Стиль формы",
        "SOAP Запрос"
    };

    /**
     * Genitive-case titles aligned position by position with NODE_TYPE_TITLES, so position 11
     * gives "формы".
     */
    public static final String[] NODE_TYPE_TITLES_GENITIVE = {
        "папки",
        "корзины",
        "ссылки",
        "пользователя",
        "группы пользователей",
        "удаленного узла",
        "сервера",
        "констант",
        "аудита",
        "стилей",
        "соединения с базой данных",
        "формы",
        "структуры таблицы",
        "счастливого узел",
        "java скрипта",
        "конфигурации",
        "отчета",
        "наработки",
        "рисунка",
        "поиска",
        "узла запуска",
        "графика ремонтов",
        "репликации",
        "узла приёма",
        "модуля данных",
        "внешних файлы",
        "схемы",
        "библиотеки примитивов",
        "категории библиотек примитивов",
        "привязки графики к данным",
        "слоя схемы",
        "библиотеки стилей схемы",
        "темы стилей",
        "классификатора библиотеки стилей",
        "топологии",
        "согласования",
        "документа",
        "SQL скрипта",
        "внешнего приложение",
        "web формы",
        "оповещений",
        "расчетного модуля",
        "расчетной таблицы",
        "запроса",
        "стиля документов",
        "запланированного задания",
        "настройки хранения схем",
        "канала репликации",
        "WEB отчета",
        "WEB стилей",
        "WEB запроса",
        "роли",
        "коллекции иконок",
        "стиля формы",
        "SOAP запроса"
    };

    // Коды компонентов
    public static final int COMPONENT_FORMLAUNCHER     = 1; 
    /**
     * Component codes are not consecutive: 1 and 3 to 11, then blocks from 201, 301, 401 and
     * higher. As with node types, a code must be found in COMPONENT_VALUES to reach its name or
     * title. The three tables have 31 entries each and line up by position.
     */
    public static final int COMPONENT_FORMROWSELECTOR  = 3; 
    public static final int COMPONENT_ROWLINKER        = 4; 
    public static final int COMPONENT_POPUPMENU        = 5; 
    public static final int COMPONENT_PARAMSINPUT      = 6; 
    public static final int COMPONENT_SECURITY         = 7; 
    public static final int COMPONENT_PERIOD_ADJUST    = 8; 
    public static final int COMPONENT_SERVER_TASK      = 9; 
    public static final int COMPONENT_SPELL_CHECK      = 10;
    public static final int COMPONENT_GANTT_CHART      = 11;
    public static final int COMPONENT_REPORTLAUNCHER   = 201;
    public static final int COMPONENT_SCRIPTLAUNCHER   = 301;
    public static final int COMPONENT_EXTERNAL_FILES   = 403;
    /**
     * Same value, 404, as COMPONENT_SCAN_BARCODE below. Only that constant is listed in
     * COMPONENT_VALUES, but a lookup by the number finds its entry for either constant.
     */
    public static final int COMPONENT_BARCODE_SCANNER   = 404;
    /**
     * Listed at position 13 of COMPONENT_VALUES, which pairs it with "replicaLauncher" and "Запуск
     * репликации".
     */
    public static final int COMPONENT_REP_LAUNCHER   = 405;
    public static final int COMPONENT_SQLOPERATOR      = 501;
    /**
     * Same value, 502, as COMPONENT_DATA_LOCATOR below, which is the constant that appears in
     * COMPONENT_VALUES.
     */
    public static final int COMPONENT_DATALOCATOR      = 502;
    public static final int COMPONENT_NODELAUNCHER     = 601;
    public static final int COMPONENT_MESSAGE_EXCHANGE = 602;
    public static final int COMPONENT_EXTERNAL_APPLICATION = 603;
    public static final int COMPONENT_SIGNSELECTOR     = 701;
    public static final int COMPONENT_SIGNEDITOR       = 702;
    public static final int COMPONENT_DOCUMENT         = 1301;
    public static final int COMPONENT_EDIT_USER        = 1501;
    
    /**
     * COMPONENT_VALUES lists this second group after the first, so its members occupy positions 22
     * to 30 whatever their numeric order. BUILDUP (101) is at position 22 with name "buildup".
     */
    public static final int COMPONENT_BUILDUP             = 101;
    public static final int COMPONENT_DBF_READER          = 401;
    public static final int COMPONENT_REPLICATION_V4      = 402;
    /**
     * Shares 404 with COMPONENT_BARCODE_SCANNER. Position 25 of the tables maps it to
     * "scanBarcode" and "Сканер баркода".
     */
    public static final int COMPONENT_SCAN_BARCODE        = 404;
    /**
     * Shares 502 with COMPONENT_DATALOCATOR. Position 26 maps it to "dataLocator" and "Фильтр
     * данных".
     */
    public static final int COMPONENT_DATA_LOCATOR        = 502;//копипаст
    public static final int COMPONENT_AGREEMENT           = 801;
    public static final int COMPONENT_AGREEMENT_INFO      = 802;
    public static final int COMPONENT_REPAIR              = 1001;
    public static final int COMPONENT_HYDRO_CALC          = 1201;
    

    /// Таблица всех компонентов
    public static final int[] COMPONENT_VALUES = {
        COMPONENT_FORMLAUNCHER,
        COMPONENT_FORMROWSELECTOR,
        COMPONENT_ROWLINKER,
        COMPONENT_POPUPMENU,
        COMPONENT_PARAMSINPUT,
        COMPONENT_SECURITY,
        COMPONENT_PERIOD_ADJUST,
        COMPONENT_SERVER_TASK,
        COMPONENT_SPELL_CHECK,
        COMPONENT_GANTT_CHART,
        COMPONENT_REPORTLAUNCHER,
        COMPONENT_SCRIPTLAUNCHER,
        COMPONENT_EXTERNAL_FILES,
        COMPONENT_REP_LAUNCHER,
        COMPONENT_SQLOPERATOR,
        COMPONENT_NODELAUNCHER,
        COMPONENT_MESSAGE_EXCHANGE,
        COMPONENT_EXTERNAL_APPLICATION,
        COMPONENT_SIGNSELECTOR,
        COMPONENT_SIGNEDITOR,
        COMPONENT_DOCUMENT,
        COMPONENT_EDIT_USER,
        
        COMPONENT_BUILDUP,
        COMPONENT_DBF_READER,
        COMPONENT_REPLICATION_V4,
        COMPONENT_SCAN_BARCODE,
        COMPONENT_DATA_LOCATOR,
        COMPONENT_AGREEMENT,
        COMPONENT_AGREEMENT_INFO,
        COMPONENT_REPAIR,
        COMPONENT_HYDRO_CALC
    };

    // Адреса имен пакета инициализации свойств компонентов
    public static final String[] COMPONENT_NAMES = {
        JS_FORM_LAUNCHER,
        JS_FORM_SELECTOR,
        JS_ROW_LINKER,
        JS_POPUP_MENU,
        JS_PARAMS_INPUT,
        JS_SECURITY,
        JS_PERIOD_ADJUST,
        JS_SERVER_TASK,
        JS_SPELL_CHECK,
        JS_GANTT_CHART,
        JS_REPORT_LAUNCHER,
        JS_SCRIPT,
        JS_EXTERNAL_FILES,
        JS_REPLICA_LAUNCHER,
        JS_SQL_OPERATOR,
        JS_NODE_LAUNCHER,        
        JS_MESSAGE_EXCHANGE,
        JS_EXTERNAL_APPLICATION,
        JS_SIGN_SELECTOR,
        JS_SIGN_EDITOR,
        JS_DOCUMENT_COMPONENT,
        JS_USER_EDITOR,
        JS_BUILDUP,
        JS_DBF_READER,
        JS_REPLICA_LAUNCHER_V4,
        JS_SCAN_BARCODE,
        JS_DATA_LOCATOR,
        JS_AGREEMENT,
        JS_AGREEMENT_INFO,
        JS_REPAIR_COMPONENT,
        JS_HYDRO_CALC
    };

    /// Заголофки компонентов для UI и сообщений
    public static final String[] COMPONENT_TITLES = {
        "Запуск формы",
        "Выбор записей формой",
        "Связывание записей",
        "Контекстное меню",
        "Ввод параметров",
        "Безопасность",
        "Выбор периода",
        "Расчетный модуль",
        "Подсветка синтаксиса",
        "Диаграмма Гантта",
        "Запуск отчета",
        "Модуль",
        "Внешние файлы",
        "Запуск репликации",
        "SQL оператор",
        "Запуск узла",
        "Обмен сообщениями",
        "Внешнее приложение",
        "Выбор примитива схемы",
        "Редактор примитива схемы",
        "Документ",
        "Редактор пользователя",
        "Наработка",
        "DBF просмотрщик",
        "Запуск репликации v4",
        "Сканер баркода",
        "Фильтр данных",
        "Согласование",        
        "Документ согласования",
        "График ремонтов",
        "Гидрорасчет"
    };

    /**
     * Report control codes 1 to 12 are consecutive, followed by 50 to 52 and 60.
     */
    public static final int REPORT_CONTROL_BAND = 1;
    public static final int REPORT_CONTROL_CONTROL_LINE = 2;
    public static final int REPORT_CONTROL_TABLE  = 3;
    public static final int REPORT_CONTROL_TABLE_ROW  = 4;
    public static final int REPORT_CONTROL_TABLE_CELL = 5;
    public static final int REPORT_CONTROL_LABEL = 6;
    public static final int REPORT_CONTROL_FIELD = 7;
    public static final int REPORT_CONTROL_PAGE_BREAK = 8;
    public static final int REPORT_CONTROL_TABLE_COLUMN = 9;
    public static final int REPORT_CONTROL_IMAGE = 10;
    public static final int REPORT_CONTROL_PARAM_FIELD = 11;
    public static final int REPORT_CONTROL_BARCODE = 12;
    public static final int REPORT_CONTROL_DIAGRAM = 50;
    public static final int REPORT_CONTROL_DOCUMENT = 51;
    public static final int REPORT_CONTROL_GANTT_CHART = 52;
    public static final int REPORT_CONTROL_SCHEME = 60;

    // Коды контролов
    public static final int FORM_CONTROL_LABEL = 1;
    /**
     * Form control codes run without gaps from 1 to 31, and FORM_CONTROL_VALUES lists them in
     * order, so code v sits at position v - 1 of every control table. For example,
     * FORM_CONTROL_GRID (11) is position 10, with name "grid" and title "Таблица".
     */
    public static final int FORM_CONTROL_EDIT  = 2;
    public static final int FORM_CONTROL_BUTTON = 3;
    public static final int FORM_CONTROL_CHECKBOX = 4;
    public static final int FORM_CONTROL_RADIOBUTTON = 5;
    public static final int FORM_CONTROL_COMBOBOX = 6;
    public static final int FORM_CONTROL_PANEL = 7;
    public static final int FORM_CONTROL_IMAGE = 8;
    public static final int FORM_CONTROL_PAGECONTROL = 9;
    public static final int FORM_CONTROL_TABSHIT = 10;
    public static final int FORM_CONTROL_GRID = 11;
    public static final int FORM_CONTROL_DBNAVIGATOR = 12;
    public static final int FORM_CONTROL_FRAME = 13;
    public static final int FORM_CONTROL_DIAGRAM = 14;
    public static final int FORM_CONTROL_SPLITTER = 15;
    public static final int FORM_CONTROL_OLEOBJECT = 16;
    public static final int FORM_CONTROL_METATREE = 17;
    public static final int FORM_CONTROL_REPAIR = 18;
    public static final int FORM_CONTROL_HTML = 19;
    public static final int FORM_CONTROL_TREE = 20;
    public static final int FORM_CONTROL_SCHEME = 21;
    public static final int FORM_CONTROL_PIPEREGISTER = 22;
    public static final int FORM_CONTROL_PIPEPANEL = 23;
    public static final int FORM_CONTROL_BMPSERIES = 24;
    public static final int FORM_CONTROL_PIPEREGISTERGROUP = 25;
    public static final int FORM_CONTROL_TABS = 26;
    public static final int FORM_CONTROL_DOCUMENT = 27;
    public static final int FORM_CONTROL_FLASH = 28;
    public static final int FORM_CONTROL_PIVOT = 29;
    public static final int FORM_CONTROL_ANALITIC_TABLE = 30;
    public static final int FORM_CONTROL_CALENDAR = 31;
    

    /// Таблица всех контролов
    public static final int[] FORM_CONTROL_VALUES = {
        FORM_CONTROL_LABEL,
        FORM_CONTROL_EDIT,
        FORM_CONTROL_BUTTON,
        FORM_CONTROL_CHECKBOX,
        FORM_CONTROL_RADIOBUTTON,
        FORM_CONTROL_COMBOBOX,
        FORM_CONTROL_PANEL,
        FORM_CONTROL_IMAGE,
        FORM_CONTROL_PAGECONTROL,
        FORM_CONTROL_TABSHIT,
        FORM_CONTROL_GRID,
        FORM_CONTROL_DBNAVIGATOR,
        FORM_CONTROL_FRAME,
        FORM_CONTROL_DIAGRAM,
        FORM_CONTROL_SPLITTER,
        FORM_CONTROL_OLEOBJECT,
        FORM_CONTROL_METATREE,
        FORM_CONTROL_REPAIR,
        FORM_CONTROL_HTML,
        FORM_CONTROL_TREE,
        FORM_CONTROL_SCHEME,
        FORM_CONTROL_PIPEREGISTER,
        FORM_CONTROL_PIPEPANEL,
        FORM_CONTROL_BMPSERIES,
        FORM_CONTROL_PIPEREGISTERGROUP,
        FORM_CONTROL_TABS,
        FORM_CONTROL_DOCUMENT,
        FORM_CONTROL_FLASH,
        FORM_CONTROL_PIVOT,
        FORM_CONTROL_ANALITIC_TABLE,
        FORM_CONTROL_CALENDAR
    };

    // Адреса имен пакета инициализации свойств контролов
    public static final String[] FORM_CONTROL_NAMES = {
        "label",
        "edit",
        "button",
        "checkBox",
        "radioButton",
        "comboBox",
        "panel",
        "image",
        "pages",
        "tabShit",
        "grid",
        "navigator",
        "frame",
        "diagram",
        "splitter",
        "ole",
        "metatree",
        "repair",
        "html",
        "tree",
        "scheme",
        "pipeRegister",
        "pipePanel",
        "bmpSeries",
        "pipeRegisterGroup",
        "tabs",
        "document",
        "flash",
        "pivot",
        "analitics",
        "calendar"
    };

    /// Заголофки контролов для UI и сообщений
    public static final String[] FORM_CONTROL_TITLES = {
        "Надпись",
        "Поле ввода",
        "Кнопка",
        "Флажок",
        "Переключатель",
        "Выпадающий список",
        "Панель",
        "Рисунок",
        "Набор вкладок",
        "Вкладка",
        "Таблица",
        "Навигатор данных",
        "Фрейм",
        "Диаграмма",
        "Разделитель",
        "Ole Объект",
        "Дерево метаданных",
        "График ремонтов",
        "HTML",
        "Дерево данных",
        "Схема",
        "pipeRegister",
        "pipePanel",
        "bmpSeries",
        "pipeRegisterGroup",
        "Вкладки",
        "Документ",
        "flash",
        "pivot",
        "Аналитическая таблица",
        "Календарь"
    };

    public static final String[] FORM_WINDOW_KIND_NAMES = {
        "dataBrowser",
        "modal",
        "mdiContainer"
    };

    public static final String[] FORM_ALIGN_NAMES = {
        "none",
        "top",
        "bottom",
        "left",
        "right",
        "client" 
    };

    /**
     * The order here is left, top, right, bottom, while FORM_ALIGN_NAMES has top before left after
     * "none". A position taken from one table names a different side in the other.
     */
    public static final String[] FORM_ANCHOR_NAMES = {
        "left",
        "top",
        "right",
        "bottom" 
    };

    /**
     * Seven size names in increasing order, from 16x16 to 256x256.
     */
    public static final String[] IMAGE_SIZE_NAMES = {
        "16x16",
        "24x24",
        "32x32",
        "48x48",
        "64x64",
        "128x128",
        "256x256" 
    };

    /**
     * Layout type codes 0 to 3 index LAYOUT_TYPE_NAMES directly; LAYOUT_TYPE_GRID (2) gives
     * "grid".
     */
    public static final int LAYOUT_TYPE_FIXED = 0;
    public static final int LAYOUT_TYPE_HORZ = 1;
    public static final int LAYOUT_TYPE_GRID = 2;
    public static final int LAYOUT_TYPE_VERT = 3;
  
    public static final String[] LAYOUT_TYPE_NAMES = {
        "fixed",
        "horz",
        "grid",
        "vert" 
    };

    /**
     * Layout align codes 0 to 6 index LAYOUT_ALIGN directly; LAYOUT_ALIGN_BASELINE (5) gives
     * "baseline".
     */
    public static final int LAYOUT_ALIGN_LEFT = 0;
    public static final int LAYOUT_ALIGN_CENTER = 1;
    public static final int LAYOUT_ALIGN_RIGHT = 2;
    public static final int LAYOUT_ALIGN_TOP = 3;
    public static final int LAYOUT_ALIGN_BOTTOM = 4;
    public static final int LAYOUT_ALIGN_BASELINE = 5;
    public static final int LAYOUT_ALIGN_DEFAULT = 6;
  
    public static final String[] LAYOUT_ALIGN = {
        "left",
        "center",
        "right",
        "top",
        "bottom",
        "baseline",
        "default" 
    };

    /**
     * Codes 0 to 2 index LAYOUT_RANGING_NAMES, so VARIABLE (1) gives "variable".
     * COLUMN_RANGING_KIND lists "fixed" and "variable" in the opposite order, so positions are not
     * shared between the two tables.
     */
    public static final int LAYOUT_RANGING_DEFAULT = 0;
    public static final int LAYOUT_RANGING_VARIABLE = 1;
    public static final int LAYOUT_RANGING_FIXED = 2;
  
    public static final String[] LAYOUT_RANGING_NAMES = {
        "default",
        "variable",
        "fixed"
    };
   
    public static final String[] FONT_STYLE_NAMES = {
        "bold",
        "italic",
        "underline",
        "strikeout" 
    };

    /**
     * Position codes 0 to 3 index FORM_POSITION_NAMES; FORM_POSITION_CENTERED (2) gives
     * "centered".
     */
    public static final int FORM_POSITION_DESIGNED = 0;
    public static final int FORM_POSITION_MAXIMIZED = 1;
    public static final int FORM_POSITION_CENTERED = 2;
    public static final int FORM_POSITION_RESIZEABLE = 3;
  
    public static final String[] FORM_POSITION_NAMES = {
        "designed",
        "maximized",
        "centered",
        "resizeable"
    };
    
    public static final String[] FORM_CONTROL_ALIGNMENT = {
        "leftJustify",
        "rightJustify",
        "center"
    };
    
    /**
     * These are DATA_TYPE_ codes without 6: integer 1, double 2, string 3, date-time 4, interval 5
     * and boolean 7. FORM_CONTROL_DATA_TYPES gives their titles at the same positions, so 7 at
     * position 5 is "Логическое".
     */
    public static final int[] FORM_CONTROL_DATA_TYPES_NUM = {
        1,
        2,
        3,
        4,
        5,
        7
    };

    public static final String[] FORM_CONTROL_DATA_TYPES = {
        "Целое",
        "Дробное",
        "Строка",
        "Дата/Время",
        "Временной интервал",
        "Логическое"
    };
    
    public static final String[] MDI_TAB_ORIENTATION_NAMES = {
        "top",
        "bottom"
            
    };

    public static final String[] DBF_READER_CODE_PAGES = {
        "AUTO_CODE_PAGE",
        "ANSI_CODE_PAGE",
        "OEM_CODE_PAGE"
    };

    // Боковые кнопки формы для DSL
    public static final int FORM_STANDARD_BUTTON_EDITNODE = 0;
    /**
     * Button numbers are bit positions, not masks: button n is selected by 1 << n, and
     * FORM_STANDARD_BUTTON_NAMES[n] is its name. For example, REFRESH (4) is bit 0x10, named
     * "refresh".
     */
    public static final int FORM_STANDARD_BUTTON_SAVECURRENT = 1;
    public static final int FORM_STANDARD_BUTTON_UNDOCURRENT = 2;
    public static final int FORM_STANDARD_BUTTON_SAVEALL = 3;
    public static final int FORM_STANDARD_BUTTON_REFRESH = 4;
    public static final int FORM_STANDARD_BUTTON_INSERT = 5;
    public static final int FORM_STANDARD_BUTTON_DELETE = 6;
    public static final int FORM_STANDARD_BUTTON_FIRST = 7;
    public static final int FORM_STANDARD_BUTTON_PRIOR = 8;
    public static final int FORM_STANDARD_BUTTON_NEXT = 9;
    public static final int FORM_STANDARD_BUTTON_LAST = 10;
    public static final int FORM_STANDARD_BUTTON_RELOAD = 11;
    public static final int FORM_STANDARD_BUTTON_HELP = 12;
    
    /**
     * Sets bits 0, 1 and 2, so 1 | 2 | 4 = 7 selects editMode, saveCurrent and undoCurrent. Button
     * numbers go up to 12, so any mask fits in the low 13 bits.
     */
    public static final int FORM_STANDARD_BUTTON_DEFAULT_MASK = 
        (1 << FORM_STANDARD_BUTTON_EDITNODE)
        |(1 << FORM_STANDARD_BUTTON_SAVECURRENT)
        |(1 << FORM_STANDARD_BUTTON_UNDOCURRENT);
    
    /**
     * Thirteen names, one per button number from 0 to 12. Number 0 (EDITNODE) is named "editMode".
     */
    public static final String[] FORM_STANDARD_BUTTON_NAMES = {
        "editMode",
        "saveCurrent",
        "undoCurrent",
        "saveAll",
        "refresh",
        "insert",
        "delete",
        "first",
        "prior",
        "next",
        "last",
        "reload",
        "help"
    };
      
    // Прав доступа к объектам
    public static final int AB_READ = 0x80000000;
    /**
     * The access bits fill the int from bit 31 downward. AB_READ, 0x80000000, is negative as a
     * Java int, so test it with (rights & AB_READ) != 0 rather than > 0.
     */
    public static final int AB_WRITE = 0x40000000;
    public static final int AB_DELETE = 0x20000000;
    public static final int AB_ADD = 0x10000000;
    public static final int AB_EXECUTE = 0x08000000;
    public static final int AB_READ_DATA = 0x04000000;
    public static final int AB_ADD_DATA = 0x02000000;
    public static final int AB_MODIFY_DATA = 0x01000000;
    public static final int AB_DELETE_DATA = 0x00800000;
    /**
     * Combines three bits: 0x02000000 | 0x01000000 | 0x00800000 = 0x03800000. (rights &
     * AB_WRITE_DATA) != 0 holds when any one of them is set, while == AB_WRITE_DATA needs all
     * three.
     */
    public static final int AB_WRITE_DATA = AB_ADD_DATA|AB_MODIFY_DATA|AB_DELETE_DATA;
      
    /**
     * Starts with the combined AB_WRITE_DATA, then lists the single bits from AB_READ down.
     * AB_NAMES has the same ten entries in the same order, so position 0 is "writeData" and
     * position 1 is "read".
     */
    public static final int[] AB_VALUES = {
        AB_WRITE_DATA,
        AB_READ,
        AB_WRITE,
        AB_DELETE,
        AB_ADD,
        AB_EXECUTE,
        AB_READ_DATA,
        AB_ADD_DATA,
        AB_MODIFY_DATA,
        AB_DELETE_DATA
    };

    public static final String[] AB_NAMES = {
        "writeData",
        "read",
        "write",
        "delete",
        "add",
        "execute",
        "readData",
        "addData",
        "modifyData",
        "deleteData"
    };

    // Типы применения параметров к источникам данных
    public static final String[] PARAM_APPLYING_TO_DATASOURCE_NAMES = {
        "automatic",
        "custom"
    };
  
    // Типы синхронизации источников данных
    public static final String[] DATASOURCE_SYNC_KINDS = {
        "none",
        "cursor",
        "currentRow"
    };
  
    // Типы неймспейсов действий
    public static final String[] ACTION_NAMESPACES = {
        "none",
        "common",
        "components",
        "datamodel"
    };

    // Типы кнопок навигатора 
    public static final String[] NAVIGATOR_BUTTON_TYPES = {
        "button",
        "insert",
        "delete",
        "refresh",
        "filter",
        "cancelFilter",
        "find",
        "selectAll",
        "deselectAll",
        "first",
        "prior",
        "next",
        "last",
        "columnVisible",
        "print",
        "treeLevels"
    };
 
    // Типы отображения индикатора строки грида
    public static final String[] GRID_INDICATOR_TYPES = {
        "none",
        "standard",
        "checkbox",
        "simple",
        "radioButton"
    };
    
    // Типы перехода по ячейкам грида
    public static final String[] GRID_NEXT_CELL_KIND = {
        "left",
        "down",
        "this"
    };
 
    // Типы перехода по ячейкам грида
    public static final String[] GRID_COLUMN_NEXT_CELL_KIND = {
        "cellDefault",
        "cellLeft",
        "cellDown",
        "cellThis"
    };
 
    // Доступные пользователю функции грида
    public static final String[] GRID_UI_ACTIONS = {
        "addData",
        "deleteData",
        "modifyData",
        "sort",
        "filter",
        "popupMenu",
        "duplicate",
        "pasteFromBuffer"
    };

    // Типы линий ячеек таблицы
    public static final String[] GRID_BORDERS = {
        "verticalInHeader",
        "horizontalInHeader",
        "vertical",
        "horizontal"
    };

    // Типы параметров для фильтра грида
    public static final String[] GRID_DATA_FILTER_PARAMS_KIND = {
        "none",        
        "retrieval",
        "datamodel"
    };

    // Элементы всплывающего меню грида
    public static final String[] GRID_POPUP_MENU_ITEMS = {
        "insert",
        "delete",
        "clearCurField",
        "recalcCurField",
        "copy",
        "paste",
        "appendLink",
        "duplicate",
        "exportToFile",
        "printTo",
        "calcSum",
        "calcAvg",
        "calcMin",
        "calcMax",
        "selectAllRows",
        "invertSelection",
        "findInGrid",
        "replaceInGrid",
        "customSortUp",
        "customSortDown",
        "ascendantSort",
        "descendantSort",
        "cancelSort",
        "resetParams",
        "restoreParams",
        "columnVisibility",
        "totals",
        "fixColumn"
    };

    // Функции итогов
    public static final String[] GRID_SUMMARY_FUNCTION = {
        "none",
        "sum",
        "count",
        "min",
        "max",
        "avg",
        "script"
    };

    // Типы представления колонки
    public static final String[] GRID_COLUMN_PRESENTATION_KIND = {
        "standart",
        "logical",
        "tree",
        "image",
        "button",
        "HTML",
        "hyperlink"
    }; 
    
    // Показывать вертикальные и горизонтальные линии
    public static final String[] TREE_SHOW_LINES = {
        "fixedVerticalLine",
        "fixedHorizontalLine",
        "verticalLine",
        "horizontalLine"
    }; 
    
    // Типы перехода по ячейкам дерева
    public static final String[] TREE_NEXT_CELL_KIND = {
        "left",
        "down",
    };
 
    // Типы отображения индикатора элемента дерева
    public static final String[] TREE_INDICATOR_TYPES = {
        "none",
        "standard",
        "checkbox",
        "radioButton"
    };

    // Элементы всплывающего меню дерева
    public static final String[] TREE_POPUP_MENU_ITEMS = {
        "insert",
        "delete",
        "copy",
        "paste",
        "print",
        "recalcField",
        "clearField",
        "findInTree",
        "moveUp",
        "moveDown",
        "calcSum",
        "calcAvg",
        "calcMin",
        "calcMax",
        "help",
        "columnVisibility",
        "sort",
        "fixColumn",
        "filter"
    };

    // Доступные пользователю функции дерева данных
    public static final String[] TREE_UI_ACTIONS = {
        "sort"
    };

    // Доступные пользователю функции / ограничения дерева
    public static final String[] TREE_NODE_UI_ACTIONS = {
        "addNode",
        "deleteNode",
        "modifyData",
        "sortNodes",
        "popupMenu"
    };

    // Функции итогов
    public static final String[] TREE_SUMMARY_FUNCTION = {
        "none",
        "sum",
        "count",
        "min",
        "max",
        "avg"
    };
    
    
    // Типы представления ячейки
    public static final String[] CELL_PRESENTATION_KIND = {
        "standard",
        "logical",
        "image",
        "button",
        "HTML"
    };
 
    // Типы выравнивания
    public static final String[] TEXT_ALIGNMENT = {
        "default",
        "left",
        "right",
        "center"
    }; 

    // Типы выравнивания заголовков кнопок, полей ввода
    public static final String[] TEXT_JUSTIFY = {
        "left",
        "right",
        "center"
    }; 

    // Типы вертикального выравнивания текстов
    public static final String[] TEXT_VERTICAL_ALIGNMENT = {
        "default",
        "top",
        "bottom",
        "center"
    }; 

    // Типы вертикального выравнивания
    public static final String[] VERTICAL_ALIGNMENT = {
        "top",
        "bottom",
        "center"
    }; 
    
    // Типы автодополнения
    public static final String[] AUTO_COMPLETE_TYPE = {
        "notList",
        "list"
    }; 
    
    // Сворачивание контролов при нехватке места
    public static final String[] MINIMIZATION_TYPE = {
        "default",
        "possible",
        "impossible",
        "enabled"
    }; 
    
    // Типы линий границ 
    public static final String[] BORDER_STYLE = {
        "none",
        "dotted",
        "thin",
        "medium",
        "thick"
    }; 

    // Всплывающие меню
    public static final String[] POPUP_MENU_LAYOUT = {
        "full",
        "short",
        "custom"
    }; 

    // Нумерация элементов всплывающих меню
    public static final String[] POPUP_NUMERATION_TYPE = {
        "none",
        "numbersAndLetters",
        "numbers"
    };

    // Виды заголовков
    public static final String[] TITLE_KIND = {
        "standard",
        "HTML"
    };

    // Типы изменения размеров колонок
      public static final String[] COLUMN_RANGING_KIND = {
          "default",
          "fixed",
          "variable"
      };
    
    // Способы редактирования ячеек
    public static final String[] EDIT_METHOD = {
        "default",
        "selectOnly",
        "selectedField"
    };

    // Типы обрамления декоров
    public static final String[] BEVEL_CUT_NAMES = {
        "none",
        "lowered",
        "raised",
        "space"
    };

    // Варианты применения обрамления декоров
    public static final String[] BEVEL_KIND_NAMES = {
        "none",
        "tile",
        "soft",
        "flat"
    };

    // Типы термов в выражениях
    public static final String[] FIELD_EXPRESSION_TERM_KIND = {
        "operator",
        "const",
        "field",
        "externalValue"
    };
    
    /**
     * Eleven operator names: four arithmetic ("add" to "div"), then "abs", three date parts,
     * "coalesce", "round" and "trim".
     */
    public static final String[] FIELD_EXPRESSION_TERM_OPERATOR = {
        "add",
        "sub",
        "mul",
        "div",
        "abs",
        "year",
        "month",
        "day",
        "coalesce",
        "round",
        "trim"
    };

    // Варианты скрытия
    public static final String[] ANALITIC_HIDE_KIND = {
        "default",
        "showZero",
        "hideZero",
    };

    // Варианты представления данных в аналитической таблице
    public static final String[] ANALITIC_PRESENTATION_KIND = {
        "default",
        "analytic",
        "hierarchy",
    };

    // Расположения надписи и картинки в кнопках
    public static final String[] FORM_BUTTON_GLYPH_LAYOUT_NAMES = {
        "glyphLeft",
        "glyphRight",
        "glyphTop",
        "glyphBottom",
    };
    
    /**
     * Titles aligned with FORM_BUTTON_GLYPH_LAYOUT_NAMES, so "glyphLeft" at position 0 is "Слева".
     * The trailing comma after the last element is legal Java and adds no entry.
     */
    public static final String[] FORM_BUTTON_GLYPH_LAYOUT_TITLES = {
        "Слева",
        "Справа",
        "Сверху",
        "Снизу",
    };
    // Стили закладок
    public static final String[] FORM_PAGE_CONTROL_TAB_STYLES_NAMES = {
        "tabs",
        "buttons",
        "flatButtons",
        "slides",
    };

    /**
     * Titles for the four tab styles, at the same positions as FORM_PAGE_CONTROL_TAB_STYLES_NAMES.
     */
    public static final String[] FORM_PAGE_CONTROL_TAB_STYLES_TITLES = {
        "Ярлычки",
        "Кнопки",
        "Плоские кнопки",
        "Слайды",
    };
    
    // Позиции закладок
    public static final String[] FORM_PAGE_CONTROL_TAB_POSITIONS_NAMES = {
        "top",
        "bottom",
        "left",
        "right",
    };

    /**
     * Titles aligned with FORM_PAGE_CONTROL_TAB_POSITIONS_NAMES. That order (top, bottom, left,
     * right) differs from FORM_ANCHOR_NAMES, so positions are not interchangeable between them.
     */
    public static final String[] FORM_PAGE_CONTROL_TAB_POSITIONS_TITLES = {
        "Сверху",
        "Снизу",
        "Слева",
        "Справа",
    };
    
        // Типы выражений
    public static final String[] EXPRESSION_KIND_TYPES_NAMES = {
        "none",
        "field",
        "const",
        "globalConst",
        "param",
        "func",
        "operation",
        "symbol",
        "decor",
        "insert",
        "datasourceProp",
        "virtualCondition"
    };

    /**
     * Titles for the twelve EXPRESSION_KIND_TYPES_NAMES, position for position; position 0,
     * "none", is "Пустое".
     */
    public static final String[] EXPRESSION_KIND_TYPES_TITLES = {
        "Пустое",
        "Поле",
        "Константа",
        "Глобальная Константа",
        "Параметр",
        "Функция",
        "Операция",
        "Символ",
        "Декор",
        "Ввод",
        "Свойство источника",
        "Виртуальное условие"
    };
    
    // Типы операций над выражениями
    public static final String[] EXPRESSION_OPERATION_TYPES_NAMES = {
        "plus",
        "minus",
        "multi",
        "div",
        "mod",
        "less",
        "lessEqual",
        "more",
        "moreEqual",
        "equal",
        "and",
        "or",
        "no",
        "noEqual",
        "like",
        "notLike",        
        "startWith",
        "notStartWith",
        "between",
        "betweenInclusive",
        "endsWith",
        "notEndsWith" 
    };
    
    /**
     * Both tables list 22 operations in the same order. For example, position 9, "equal", is
     * "Равно(=)", and position 12, "no", is "Не(!)".
     */
    public static final String[] EXPRESSION_OPERATION_TYPES_TITLES = {
        "Сложение(+)",
        "Вычитание(-)",
        "Умножение(*)",
        "Деление(/)",
        "Модуль от операции деления(%)",
        "Меньше(<)",
        "Меньше или равно(<=)",
        "Больше(>)",
        "Больше или равно(>=)",
        "Равно(=)",
        "И(&&)",
        "Или(||)",
        "Не(!)",
        "Не равно(!=)",
        "C\u043e\u0434\u0435\u0440\u0436\u0438\u0442",
        "Не содержит",
        "\u041d\u0430\u0447\u0438\u043d\u0430\u0435\u0442\u0441\u044f c",
        "Не начинается с",
        "Между",
        "Между включительно",
        "Заканчивается на",
        "Не заканчивается на"
    };

    // Диапазоны операций над выражениями
    public static final String[] EXPRESSION_OPERATION_RANGES_NAMES = {
        "rangeDefault",
        "dateRangeDMY",
        "dateRangeMY",
        "dateRangeQY",
        "dateRangeY",
        "stringCaseInsensitive",
        "boolRange2",
        "boolRange3"
    };
    
    /**
     * Eight range titles aligned with EXPRESSION_OPERATION_RANGES_NAMES; "dateRangeDMY" at
     * position 1 is shown as the pattern "ДД.ММ.ГГГГ".
     */
    public static final String[] EXPRESSION_OPERATION_RANGES_TITLES = {
        "По умолчанию",
        "ДД.ММ.ГГГГ",
        "ММ.ГГГГ",
        "Квартал Год",
        "ГГГГ",
        "Без учета регистра",
        "Двухзначная логика",
        "Трехзначная логика",
    };
    
    // Типы символьных диапазонов
    public static final String[] EXPRESSION_SYMBOL_KINDS_NAMES = {
        "lBrace",
        "rBrace",
        "comma",
    };

    /**
     * These titles are the literal symbols, so "lBrace" at position 0 displays as "(".
     */
    public static final String[] EXPRESSION_SYMBOL_KINDS_TITLES = {
        "(",
        ")",
        ",",
    };
    
    // Типы точек отображения десятичного значения
    public static final String[] SHEET_FORMAT_DECIMAL_POINTS_NAMES = {
        "point",
        "comma"        
    };

    /**
     * Titles for the decimal point kinds: "point" is "Точка" and "comma" is "Запятая".
     */
    public static final String[] SHEET_FORMAT_DECIMAL_POINTS_TITLES = {
        "Точка",
        "Запятая"
    };

    // Формат сохранения интервала
    public static final String[] SHEET_FORMAT_INTERVAL_STORE_FORMATS_NAMES = {
        "day",
        "hour",        
    };

    public static final String[] SHEET_FORMAT_INTERVAL_STORE_FORMATS_TITLES = {
        "День",
        "Час"
    };
    
    // Форматы изменения падежа для строки на основе поля
    public static final String[] SHEET_FORMAT_STRING_CASE_NAMES = {
        "nominative",
        "genitive",
        "prepositional"       
    };

    public static final String[] SHEET_FORMAT_STRING_CASE_TITLES = {
        "Именительный",
        "Родительный",
        "Предложный"
    };
    
    // Форматы заголовков спеллинга
    public static final String[] SHEET_FORMAT_SPELL_FORMATS_NAMES = {
        "default",
        "textNumberFull",
        "textNumberShort",
        "numberFull",
        "numberShort"
    };

    /**
     * Spell-format titles aligned with the names; "textNumberFull" at position 1 shows as "Число
     * (пропись)[рублей]".
     */
    public static final String[] SHEET_FORMAT_SPELL_FORMATS_TITLES = {
        "По умолчанию",
        "Число (пропись)[рублей]",
        "Число (пропись)[руб.]",
        "Число [рублей]",
        "Число [руб.]"
    };

    // Кодировки документной формы для DSL
    public static final String[] DOC_CODEPAGES = {
        "UTF-8",
        "CP1251"
    };

    // Типы линий границ 
    public static final String[] DOC_BORDER_STYLES_NAMES = {
        "none",
        "dotted",
        "thin",
        "medium",
        "thick"
    }; 

    /**
     * Aligned with DOC_BORDER_STYLES_NAMES, whose names repeat BORDER_STYLE exactly, so a position
     * means the same border style in all three tables.
     */
    public static final String[] DOC_BORDER_STYLES_TITLES = {
        "Без границы",
        "Пунктирная",
        "Тонкая",
        "Средняя",
        "Толстая"
    }; 

    public static final String[] DOC_SCROLLS_NAMES = {
        "visible",
        "hidden",
        "auto"
    }; 

    public static final String[] DOC_SCROLLS_TITLES = {
        "видимы",
        "скрыты",
        "по-необходимости"
    }; 

    // Типы обрамления декоров
    public static final String[] DIAGRAM_BEVEL_CUTS_NAMES = {
        "none",
        "lowered",
        "raised",
        "space"
    };
    
    /**
     * DIAGRAM_BEVEL_CUTS_NAMES repeats BEVEL_CUT_NAMES word for word; these are its titles by
     * position.
     */
    public static final String[] DIAGRAM_BEVEL_CUTS_TITLES = {
        "По умолчанию",
        "Уменьшена",
        "Увеличена",
        "По границе"
    };
    
    public static final String[] DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_NAMES = {
        "none",
        "Zoom",
        "Drag",
        "DoubleClick"
    };
    
    public static final String[] DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_TITLES = {
        "По умолчанию",
        "Масштабирование",
        "Перетаскивание",
        "Двойной клик"
    };
    
    /**
     * The legend order is left, right, top, bottom, unlike FORM_ANCHOR_NAMES (left, top, right,
     * bottom), so legend positions must come from this table.
     */
    public static final String[] DIAGRAM_LEGEND_ALIGMENTS_NAMES = {
        "left",
        "right",
        "top",
        "bottom"
    };
    
    public static final String[] DIAGRAM_LEGEND_ALIGMENTS_TITLES = {
        "Левый",
        "Правый",
        "Верхний",
        "Нижний"
    };
    
    public static final String[] DIAGRAM_LEGEND_STYLES_NAMES = {
        "auto",
        "series",
        "values",
        "lastValues",
        "seriesGroups"
    };
    
    /**
     * Legend style titles by position; "seriesGroups" at position 4 is "Серии Груп".
     */
    public static final String[] DIAGRAM_LEGEND_STYLES_TITLES = {
        "Автоматически",
        "Имена серий",
        "Значения",
        "Последние значения",
        "Серии Груп"
    };
    
    public static final String[] CALCULATED_SERIES_FUNCTIONS = {
        "none",
        "min",
        "max",
        "avg",
        "constant",
        "areaConstant"
    };
    
    public static final String[] SERIES_BAR_STYLES_NAMES = {
        "rectangle",
        "pyramid",
        "invPyramid",
        "cilinder",
        "ellipse",
        "arrow",
        "rectGradient",
        "cone",
        "bevel",
        "slantCube",
        "diamond",
        "invArrow",
        "invCone",
    };

    /**
     * Thirteen bar-style titles, aligned with SERIES_BAR_STYLES_NAMES.
     */
    public static final String[] SERIES_BAR_STYLES_TITLES = {
        "Прямоугольник",
        "Пирамида",
        "Обратная пирамида",
        "Цилиндр",
        "Эллипс",
        "Стрелка",
        "Градиентный прямоугольник",
        "Конус",
        "Скошенный",
        "Наклонный куб",
        "Ромб",
        "Обратная стрелка",
        "Обратный конус",
    };
    
    public static final String[] SERIES_MULTI_BARS_NAMES = {
        "none",
        "side",
        "stacked",
        "stacked100",
        "sideAll",
        "selfStack",
    };

    /**
     * Six titles for the multi-bar modes; "stacked100" at position 3 is "Наложены 100%".
     */
    public static final String[] SERIES_MULTI_BARS_TITLES = {
        "Нет",
        "Рядом",
        "Наложены",
        "Наложены 100%",
        "Рядом все",
        "Самостоятельное накопление",
    };

    public static final String[] SERIES_MULTI_AREAS_NAMES = {
        "none",
        "stacked",
        "stacked100",
    };

    public static final String[] SERIES_MULTI_AREAS_TITLES = {
        "Нет",
        "Наложены",
        "Наложены 100%",
    };
    
    public static final String[] SERIES_POINTER_STYLES_NAMES = {
        "none",
        "rectangle",
        "circle",
        "triangle",
        "downTriangle",
        "cross",
        "diagCross",
        "star",
        "diamond",
        "smallDot",
         " nothing",
        "leftTriangle",
        "rightTriangle",
        "hexagon",
    };

    /**
     * Fourteen entries, like SERIES_POINTER_STYLES_NAMES; "star" at position 7 is "Звезда".
     */
    public static final String[] SERIES_POINTER_STYLES_TITLES = {
        "Нет",
        "Прямоугольник",
        "Круг",
        "Треугольник",
        "Перевернутый треугольник",
        "Крест",
        "Диагональный крест",
        "Звезда",
        "Ромб",
        "Маленькая точка",
        "Пусто",
        "Левый треугольник",
        "Правый треугольник",
        "Шестиугольник",
    };
    
    public static final String[] SERIES_CHART_LIST_ORDERS_NAMES = {
        "none",
        "ascending",
        "descending",
    };

    public static final String[] SERIES_CHART_LIST_ORDERS_TITLES = {
        "Нет",
        "По возрастанию",
        "По убыванию",
    };
    
    public static final String[] SERIES_CHART_NULL_METHODS_NAMES = {
        "skipPoint",
        "nullPoint",
        "defaultValue"
    };

    public static final String[] SERIES_CHART_NULL_METHODS_TITLES = {
        "Пропустить точку",
        "Установить пустую точку",
        "Использовать значение"
    };
    
    public static final String[] SERIES_MARKS_STYLES_NAMES = {
        "value",
        "percent",
        "label",
        "labelPercent",
        "labelValue",
        "valueNotEmpty",
        "legend",
        "percentTotal",
        "labelPercentTotal",
        "xValue",
        "customLabel",
        "xY",
        "seriesTitle",
        "pointIndex",
        "percentRelative"
         
    };

    /**
     * Fifteen titles aligned with SERIES_MARKS_STYLES_NAMES; "xValue" at position 9 is "Значение
     * X".
     */
    public static final String[] SERIES_MARKS_STYLES_TITLES = {
        "Число",
        "Число + %",
        "Текст",
        "Текст + %",
        "Текст + Число",
        "Число (не пустое)",
        "Стиль легенды",
        "% от всего",
        "Текст + % от всего",
        "Значение X",
        "Пользовательский текст",
        "Значение XY",
        "Заголовок",
        "Индекс указателя",
        "% переменный"
    };
    
    // Варианты выравнивания данных по оси
    public static final String[] AXIS_VERT_POSITIONS_NAMES = {
        "border",
        "axis"
    };
    
    public static final String[] AXIS_VERT_POSITIONS_TITLES = {
        "Пограничное",
        "Ось"
    };
    
    // Варианты припасовки групп
    public static final String[] AXIS_HORIZ_POSITIONS_NAMES = {
        "axis",
        "group"
    };
    
    public static final String[] AXIS_HORIZ_POSITIONS_TITLES = {
        "Ось",
        "Группа"
    };
    
    public static final String[] AXIS_LABEL_STYLES_NAMES = {
        "auto",
        "none",
        "value",
        "mark",
        "text",
    };

    /**
     * Axis label titles; "auto" at position 0 is shown as "По умолчанию".
     */
    public static final String[] AXIS_LABEL_STYLES_TITLES = {
        "По умолчанию",
        "Нет",
        "Значение",
        "Метка",
        "Текст",
    };
    
    // Типы визуального отображения календаря
    public static final String[] CALENDAR_LAYOUT_TYPE = {
        "lAuto",
        "lNarrow",
        "lDots"
    };
    
  // Типы узлов модели данных
    public static final int DATAMODEL_NODE_TYPE_UNKNOWN = 0;
    /**
     * Datamodel node codes 0 to 7 index DATAMODEL_NODE_TYPE_NAMES directly. The names do not
     * always echo the constants: TABLE (2) reads "datasource" and EXTERNAL (5) reads "buildup".
     */
    public static final int DATAMODEL_NODE_TYPE_ROOT = 1;
    public static final int DATAMODEL_NODE_TYPE_TABLE = 2;
    public static final int DATAMODEL_NODE_TYPE_QUERY = 3;
    public static final int DATAMODEL_NODE_TYPE_DIRECTORY = 4;
    public static final int DATAMODEL_NODE_TYPE_EXTERNAL = 5;
    public static final int DATAMODEL_NODE_TYPE_TREE = 6;
    public static final int DATAMODEL_NODE_TYPE_SCRIPTED = 7;
    public static final String[] DATAMODEL_NODE_TYPE_NAMES = {
        "unknown",        
        "root",
        "datasource",
        "query",
        "directory",
        "buildup",
        "tree",
        "scripted"
    };

  // Типы таблиц модели данных
    public static final int DATAMODEL_TABLE_SUB_TYPE_TABLE = 0;
    /**
     * Sub-type codes 0 to 3 index DATAMODEL_TABLE_SUB_TYPE_NAMES; VIRTUAL (1) gives "virtual".
     */
    public static final int DATAMODEL_TABLE_SUB_TYPE_VIRTUAL = 1;
    public static final int DATAMODEL_TABLE_SUB_TYPE_TREE = 2;
    public static final int DATAMODEL_TABLE_SUB_TYPE_SCRIPT = 3;
    public static final String[] DATAMODEL_TABLE_SUB_TYPE_NAMES = {
        "table",        
        "virtual",
        "tree",
        "script"
    };

// Типы связей модели данных
    public static final int DATAMODEL_RELATION_TYPE_1xN = 0;
    /**
     * Relation codes index the name table: 0 gives "1xN" and 1 gives "1x1".
     */
    public static final int DATAMODEL_RELATION_TYPE_1x1 = 1;
    public static final String[] DATAMODEL_RELATION_TYPE_NAMES = {
        "1xN",        
        "1x1"
    };
    
    // Правила сортировки нулл значений
    public static final String[] DATAMODEL_NULL_SORT_KIND_NAMES = {
        "default",        
        "first",
        "last"
    };
    
    // Направления сортировки
    public static final int SORT_DIRECTION_ASCENDING = 0;    
    /**
     * ASCENDING (0) and DESCENDING (1) index SORT_DIRECTION_NAMES.
     */
    public static final int SORT_DIRECTION_DESCENDING = 1;
   
    public static final String[] SORT_DIRECTION_NAMES = {
        "ascending",        
        "descending"
    };

    // Типы курсоров источников данных
    public static final int DATASOURCE_SCLOLLABLE_KIND_SCLOLLABLE = 1;
   
    /**
     * Only the scrollable kind has an int constant. Its value, 1, selects "scrollable", between
     * "forwardOnly" at 0 and "virtual" at 2.
     */
    public static final String[] DATASOURCE_SCLOLLABLE_KIND_NAMES = {
        "forwardOnly",        
        "scrollable",
        "virtual"
    };

    // Уточнение в правилах сортировки
    public static final String[] SORT_MODIFICATOR = {
        "default",        
        "rightAlign"
    };
    
    // Типы заполнения данных источника
    public static final int DATAMODEL_FETCH_KIND_FULL = 1;
    /**
     * FETCH_KIND_FULL is 1, which selects "full"; position 0 is "relative".
     */
    public static final String[] DATAMODEL_FETCH_KIND_NAMES = {
        "relative",        
        "full"
    };

    // Типы кэша записей источника
    public static final int DATAMODEL_RECORD_CACHE_KIND_DEFAULT = 0;
    /**
     * Record cache codes 0 to 2 index DATAMODEL_RECORD_CACHE_KIND_NAMES. The cursor cache table
     * has no "default", so there SHARED is 0 rather than 1: the same word maps to different
     * numbers in the two tables.
     */
    public static final int DATAMODEL_RECORD_CACHE_KIND_SHARED = 1;
    public static final int DATAMODEL_RECORD_CACHE_KIND_ISOLATED = 2;
    public static final String[] DATAMODEL_RECORD_CACHE_KIND_NAMES = {
        "default",        
        "shared",
        "isolated"
    };

    // Типы кэша курсоров источника
    public static final int DATAMODEL_CURSOR_CACHE_KIND_SHARED = 0;
    /**
     * Cursor cache codes: SHARED 0 gives "shared" and ISOLATED 1 gives "isolated".
     */
    public static final int DATAMODEL_CURSOR_CACHE_KIND_ISOLATED = 1;
    public static final String[] DATAMODEL_CURSOR_CACHE_KIND_NAMES = {
        "shared",        
        "isolated"
    };
    
    public static final String[] DM_DATA_LINKS_NAMES = {
        "none",        
        "elements",
        "linked",
        "parent_elements",
        "parent_linked"
    };

    /**
     * Titles aligned with DM_DATA_LINKS_NAMES; "parent_elements" at position 3 is "Владелец
     * элементов".
     */
    public static final String[] DM_DATA_LINKS_TITLES = {
        "Нет связи",
        "Элементы",
        "Связанное",
        "Владелец элементов",
        "Владелец связанного"
    };
    
    /**
     * Bind kind codes 0 to 5 index both DM_BIND_KINDS_NAMES and DM_BIND_KINDS_TITLES.
     * DM_BIND_KIND_ROWS (3) reads "selectedRows" with the title "выбранные строки".
     */
    public static final int DM_BIND_KIND_NONE = 0;
    public static final int DM_BIND_KIND_DATASOURCE = 1;
    public static final int DM_BIND_KIND_SEARCH = 2;
    public static final int DM_BIND_KIND_ROWS = 3;
    public static final int DM_BIND_KIND_CONTROL = 4;
    public static final int DM_BIND_KIND_TABLE = 5;
    public static final String[] DM_BIND_KINDS_NAMES = {
        "none",        
        "datasource",
        "search",
        "selectedRows",
        "control",
        "table"
    };
 
    public static final String[] DM_BIND_KINDS_TITLES = {
        "по умолчанию",        
        "датасурс",
        "поиск",
        "выбранные строки",
        "контрол",
        "таблица"
    };
 
    public static final String[] BLOB_RECEIVING_NAMES = {
        "skip",
        "length",
        "content"
    };
 
    public static final String[] DATAMODEL_GEOMETRY_TYPE_NAMES = {
        "raw",
        "wkb"
    };
 
    public static final String[] SERVER_TASK_MODE_NAMES = {
        "default",
        "interactive",
        "silent",
        "background"
    };
 
    /**
     * Titles aligned with SERVER_TASK_MODE_NAMES; "background" at position 3 is "фоном".
     */
    public static final String[] SERVER_TASK_MODE_TITLES = {
        "по умолчанию",
        "окно состояния",
        "без окна состояния",
        "фоном"
    };
    
    public static final String[] SERVER_TASK_CLOSE_MODE_NAMES = {
        "default",
        "close",
        "leaveOpened"
    };
 
    /**
     * Close-mode titles by position; "leaveOpened" at position 2 is "Оставлять на экране".
     */
    public static final String[] SERVER_TASK_CLOSE_MODE_TITLES = {
        "По умолчанию",
        "Закрывать по завершению",
        "Оставлять на экране"
    };
    
    public static final String[] MESSAGE_EXCHANGE_APPLYING_KIND_NAMES = {
        "default",
        "pending"
    };
 
    /**
     * Titles aligned with MESSAGE_EXCHANGE_APPLYING_KIND_NAMES; "pending" at position 1 is
     * "отложенное выполнение".
     */
    public static final String[] MESSAGE_EXCHANGE_APPLYING_KIND_TITLES = {
        "по умолчанию",
        "отложенное выполнение"
    };
    
    public static final String[] MESSAGE_EXCHANGE_SCOPE_NAMES = {
        "local",
        "global"
    };
 
    public static final String[] MESSAGE_EXCHANGE_SCOPE_TITLES = {
        "локально",
        "глобально"
    };
    
    /**
     * RELOAD is 1, which selects "reload" in the table below; position 0 is "default".
     */
    public static final int VIRTUAL_DATASOURCE_REFRESH_TYPE_RELOAD = 1;

    public static final String[] VIRTUAL_DATASOURCE_REFRESH_TYPE_NAMES = {
        "default",        
        "reload"
    }; 

    /**
     * ON_DEMAND is 1, which selects "onDemand"; position 0 is "default".
     */
    public static final int DATASOURCE_EXECUTION_TYPE_ON_DEMAND = 1;
    public static final String[] DATASOURCE_EXECUTION_TYPE_NAMES = {
        "default",
        "onDemand"
    }; 
    
  // Ключи в секции связи источников данных
    
    public static final int TAG_DM_RM_FIELD_ID = 1;
    public static final int TAG_DM_RM_MASTER_DATASOURCE_ID = 2;
    public static final int TAG_DM_RM_MASTER_FIELD_ID = 3;
    
  // Параметр мап Типы значений 
    public static final int PARAM_MAP_VALUE_KIND_UPDATED_VALUE = 0;
    /**
     * Value kind codes 0 to 3 index PARAM_MAP_VALUE_KIND_NAMES; FIELD (2) gives "field".
     */
    public static final int PARAM_MAP_VALUE_KIND_OWNED_PARAMETERS = 1;
    public static final int PARAM_MAP_VALUE_KIND_FIELD = 2;
    public static final int PARAM_MAP_VALUE_KIND_CONTROL = 3;
    public static final String[] PARAM_MAP_VALUE_KIND_NAMES = {
        "updatedValue",
        "ownedParameters",
        "field",
        "control"
    };
    
    // Параметр мап Типы хранения
    public static final int PARAM_STORE_KIND_DEFAULT = 0;
    /**
     * Store kind codes 0 to 2 index PARAM_STORE_KIND; UNSTORABLE (1) gives "unstorable".
     */
    public static final int PARAM_STORE_KIND_UNSTORABLE = 1;
    public static final int PARAM_STORE_KIND_STORABLE = 2;
    public static final String[] PARAM_STORE_KIND = {
        "default",
        "unstorable",
        "storable"
    };
    
    public static final int PERIODIC_BIND_TYPE_DEFAULT = 0;
    public static final int PERIODIC_BIND_TYPE_BIND = 1;
    public static final int PERIODIC_BIND_TYPE_VALUE = 2;
    public static final int PERIODIC_BIND_TYPE_PARAMETER = 3;
    /**
     * Names and titles for positions 0 to 2 in the same order. Position 1, "link" or "по связи",
     * is the name for PERIODIC_BIND_TYPE_BIND.
     */
    public static final String[] PERIODIC_BIND_TYPES_NAMES = {
        "default",
        "link",
        "value"            
    };
    
    public static final String[] PERIODIC_BIND_TYPES_TITLES = {
        "по умолчанию",
        "по связи",
        "по значению"            
    };
    
    // Типы данных
    public static final int DATA_TYPE_PRIMARY_KEY = -1;
    /**
     * Data-type codes run from -1 to 14 without gaps, and DATA_TYPE_VALUES lists them in that
     * order, so code c sits at position c + 1. DATA_TYPE_BOOLEAN (7) is at position 8, named
     * "boolean". Using c itself as an index reads the wrong entry, and for PRIMARY_KEY (-1) it
     * throws.
     */
    public static final int DATA_TYPE_NONE = 0;
    public static final int DATA_TYPE_INTEGER = 1;
    public static final int DATA_TYPE_DOUBLE = 2;
    public static final int DATA_TYPE_STRING = 3;
    public static final int DATA_TYPE_DATE_TIME = 4;
    public static final int DATA_TYPE_INTERVAL = 5;
    public static final int DATA_TYPE_DIRECTORY = 6;
    public static final int DATA_TYPE_BOOLEAN = 7;
    public static final int DATA_TYPE_BLOB = 8;
    public static final int DATA_TYPE_FILE = 9;
    public static final int DATA_TYPE_METATREE_NODE = 10;
    public static final int DATA_TYPE_VARIANT = 11;
    public static final int DATA_TYPE_BIG_NUMBER = 12;
    public static final int DATA_TYPE_UNICODE = 13;
    public static final int DATA_TYPE_GEOMETRY = 14;
    
    /**
     * The trailing comma after DATA_TYPE_GEOMETRY adds no element, so the array has 16 entries,
     * matching DATA_TYPE_NAMES.
     */
    public static final int[] DATA_TYPE_VALUES = {
        DATA_TYPE_PRIMARY_KEY,
        DATA_TYPE_NONE,
        DATA_TYPE_INTEGER,
        DATA_TYPE_DOUBLE,
        DATA_TYPE_STRING,
        DATA_TYPE_DATE_TIME,
        DATA_TYPE_INTERVAL,
        DATA_TYPE_DIRECTORY,
        DATA_TYPE_BOOLEAN,
        DATA_TYPE_BLOB,
        DATA_TYPE_FILE,
        DATA_TYPE_METATREE_NODE,
        DATA_TYPE_VARIANT,
        DATA_TYPE_BIG_NUMBER,
        DATA_TYPE_UNICODE,
        DATA_TYPE_GEOMETRY,
    };
    
    public static final String[] DATA_TYPE_NAMES = {
        "primaryKey",
        "none",
        "integer",
        "double",
        "string",
        "dateTime",
        "interval",
        "directory",
        "boolean",
        "blob",
        "file",
        "metatreeNode",
        "variant",
        "bigNumber",
        "unicode",
        "geometry"
    };
    
    /**
     * Date-time function names read by position, from "none" at 0 to "nextQuarter" at 24.
     */
    public static final String[] DATE_TIME_FUNCTION_NAMES = {
        "none",
        "date",
        "year",
        "month",
        "firstDayInYear",
        "firstDayInNextYear",
        "nextMonth",
        "lastDayInYear",
        "lastDayInNextYear",
        "prevMonth",
        "firstDayInPrevYear",
        "lastDayInPrevYear",
        "prevYear",
        "nextYear",
        "prevDate",
        "nextDate",
        "firstDayInPrevMonth",
        "firstDayInNextMonth",
        "lastDayInPrevMonth",
        "lastDayInNextMonth",
        "firstDayInMonth",
        "lastDayInMonth",
        "quarter",
        "prevQuarter",
        "nextQuarter"
    };
    
    // Форматы вывода
    
    public static final int FORMAT_DEFAULT = 0; //defaultFormat
    
    /**
     * Format codes come in numeric blocks: 401 to 413, 451 to 459, 501 to 510, 601 to 602, 650 to
     * 652, 701, and 1001 to 1002. A code is therefore found in FORMAT_VALUES to get its name.
     */
    public static final int FORMAT_DDMMYYYY = 401;
    public static final int FORMAT_MMYYYY = 402;
    public static final int FORMAT_YYYY = 403;
    public static final int FORMAT_HHNN = 404;
    public static final int FORMAT_HHNNSS = 405;
    public static final int FORMAT_DDMMYYYY_HHNN = 406;
    public static final int FORMAT_HH = 407;
    public static final int FORMAT_DD = 408;
    public static final int FORMAT_DDMM = 409;
    public static final int FORMAT_DDMMYYYY_HHNNSS = 410;
    public static final int FORMAT_QYYYY = 411;
    public static final int FORMAT_YYYYMMDD = 412;
    public static final int FORMAT_MM = 413;
       
    public static final int FORMAT_DDMONTHYYYY = 451;
    public static final int FORMAT_MONTHYYYY = 452;
    public static final int FORMAT_DDMONTH = 453;
    public static final int FORMAT_MONTH = 454;
    public static final int FORMAT_TENSMONTH = 455;
    public static final int FORMAT_HALFYYYY = 456;
    public static final int FORMAT_TENS = 457;
    public static final int FORMAT_Q = 458;
    public static final int FORMAT_HALF = 459;
    
    public static final int FORMAT_HHHNNSS = 501;
    public static final int FORMAT_NNNSS = 502;
    public static final int FORMAT_SSS = 503;
    public static final int FORMAT_HHHNN = 504;
    public static final int FORMAT_NNN = 505;
    public static final int FORMAT_HHH = 506;
    public static final int FORMAT_YYYYDDDHHNNSS = 507;
    public static final int FORMAT_DDDHHNNSS = 508;
    public static final int FORMAT_DDDHHNN = 509;
    public static final int FORMAT_DDDHH = 510;
    
    public static final int FORMAT_FloatStd = 601;
    /**
     * FORMAT_FloatMoney sits at position 34 of FORMAT_VALUES, and the name at that position is
     * "money".
     */
    public static final int FORMAT_FloatMoney = 602;
    
    public static final int FORMAT_Spelled = 650;
    public static final int FORMAT_SpelledNumber = 651;
    public static final int FORMAT_SpelledEng = 652;
    
    public static final int FORMAT_BoolCustom = 701;

    public static final int FORMAT_MetatreeNodeFamilyIO = 1001;
    public static final int FORMAT_MetatreeNodeFIO = 1002;
    
    /**
     * Forty-one codes, with the same count and order as FORMAT_NAMES. Positions: 0 is default, 1
     * to 13 are 401 to 413, 14 to 22 are 451 to 459, 23 to 32 are 501 to 510, and 33 and 34 are
     * 601 and 602.
     */
    public static final int[] FORMAT_VALUES = {
        FORMAT_DEFAULT,
        
        FORMAT_DDMMYYYY,
        FORMAT_MMYYYY,
        FORMAT_YYYY,
        FORMAT_HHNN,
        FORMAT_HHNNSS,
        FORMAT_DDMMYYYY_HHNN,
        FORMAT_HH,
        FORMAT_DD,
        FORMAT_DDMM,
        FORMAT_DDMMYYYY_HHNNSS,
        FORMAT_QYYYY,
        FORMAT_YYYYMMDD,
        FORMAT_MM,
        
        FORMAT_DDMONTHYYYY,
        FORMAT_MONTHYYYY,
        FORMAT_DDMONTH,
        FORMAT_MONTH,
        FORMAT_TENSMONTH,
        FORMAT_HALFYYYY,
        FORMAT_TENS,
        FORMAT_Q,
        FORMAT_HALF,
        
        FORMAT_HHHNNSS,
        FORMAT_NNNSS,
        FORMAT_SSS,
        FORMAT_HHHNN,
        FORMAT_NNN,
        FORMAT_HHH,
        FORMAT_YYYYDDDHHNNSS,
        FORMAT_DDDHHNNSS,
        FORMAT_DDDHHNN,
        FORMAT_DDDHH,
        
        FORMAT_FloatStd,
        FORMAT_FloatMoney,
        
        FORMAT_Spelled,
        FORMAT_SpelledNumber,
        FORMAT_SpelledEng, 
        
        FORMAT_BoolCustom,
        
        FORMAT_MetatreeNodeFamilyIO,
        FORMAT_MetatreeNodeFIO
};

    /**
     * Names at the same positions as FORMAT_VALUES; FORMAT_HH (407) is at position 7 and reads
     * "HH".
     */
    public static final String[] FORMAT_NAMES = {
        "default",
        
        "DDMMYYYY",
        "MMYYYY",
        "YYYY",
        "HHNN",
        "HHNNSS",
        "DDMMYYYY_HHNN",
        "HH",
        "DD",
        "DDMM",
        "DDMMYYYY_HHNNSS",
        "QYYYY",
        "YYYYMMDD",
        "MM",
                
        "DDMONTHYYYY",
        "MONTHYYYY",
        "DDMONTH",
        "MONTH",
        "TENSMONTH",
        "HALFYYYY", 
        "TENS",
        "Q",
        "HALF",
        
        "HHHNNSS",
        "NNNSS", 
        "SSS",
        "HHHNN",
        "NNN",
        "HHH", 
        "YYYYDDDHHNNSS",
        "DDDHHNNSS",
        "DDDHHNN",
        "DDDHH",
        
        "floatStd", 
        "money",
        
        "spelled", 
        "spelledNumber", 
        "spelledEng", 
        
        "boolCustom",
        
        "metatreeNodeFamilyIO",
        "metatreeNodeFIO"
};

    // Проверка совместимости типа присваиваемого значения
    public static boolean checkAssignType(Object item, Class<?> classScriptableObject)
    {
        // Class.isInstance is true only for a non-null item assignable to the class, so a null
        // item fails. The method never returns false, because a mismatch throws InformException,
        // which lets a caller use it as a guard before a cast. A null class argument throws
        // NullPointerException instead.
        if ( classScriptableObject.isInstance(item) )
        {
            return true;
        } else
        {
            throw new InformException( "Тип присваиваемого свойства не совместим с типом присвоения" ) ;
        }
    };
    
    /// Виртуальный метод присваивания 
    /// В рамках базового класа выбрасывает исключений
    /// вместо проверки наличия реализации
    protected void doAssign( DItem source )
    {
        // Reached whenever a subclass does not override doAssign. The message takes the concrete
        // class from getClass().getName(), so the failure names the subclass that lacks the
        // override.
        throw new InformException( 
            "Для объекта типа " + getClass().getName()
            + " не реализован метод doAssign"
        ) ;
    }

    /// Присваивание
    public void assign( DItem source )
    {
        // Only delegates, so overriding doAssign is all a subclass needs for assignment; without
        // an override the call ends in the InformException thrown above.
        doAssign( source ) ;    
    }

    /**
     * Throws for any subclass that does not override it. setTaggedContent funnels raw bytes here,
     * so that path fails the same way.
     */
    public void loadTaggedContent (
        TaggedReader in
    ) throws IOException
    {
        throw new InformException( 
            "Для объекта типа " + getClass().getName()
            + " не реализован метод loadTaggedContent"
        ) ;
    }
    
    /**
     * The base version throws InformException, so a DProperty result only ever comes from an
     * override.
     */
    public DProperty loadScriptArrayItem( Object item )
    {
        throw new InformException( 
            "Для объекта типа " + getClass().getName()
            + " не реализован метод loadScriptArrayItem"
        ) ;
    };
    
    /**
     * Throws unless overridden. loadScriptValue calls it for every ScriptableObject value, so that
     * whole path depends on this override.
     */
    public void loadScriptContent( ScriptableObject item )
    {
        throw new InformException( 
            "Для объекта типа " + getClass().getName()
            + " не реализован метод loadScriptContent"
        ) ;
    };
    
    // Загрузка значения из скрипта
    public void loadScriptValue( Object item )
    {
        // Only ScriptableObject values reach loadScriptContent; null, strings, numbers and
        // anything else throw InformException. A subclass that accepts primitive values must
        // override loadScriptValue itself.
        if ( item instanceof ScriptableObject )
        {
            loadScriptContent(
                (ScriptableObject)item
            );
        } else 
        {
            throw new InformException( 
                "Для объекта типа " + getClass().getName()
                + " не реализован метод loadScriptValue"
            ) ;

        }


    }

    
    /// Установка данных в типизированом потоке
    public void setTaggedContent( byte [] content )
         throws IOException
    {
        // Wraps the array in a TaggedReader and hands it to loadTaggedContent, so the subclass
        // override does the parsing. In the base class this throws before anything is read.
        loadTaggedContent( 
            new TaggedReader( content )
        );
    }

    public void storeTaggedContent( TaggedWriter out )
        throws IOException
    {
        // Throws IllegalStateException unless overridden. Both final stream wrappers call it
        // before touching their target writer, so without an override they fail with nothing
        // written to out.
        throw new IllegalStateException();
        } 

    public void storeTaggedContentAs(
        int tag,
        TaggedWriter out
    ) throws IOException
    {
        // Also throws IllegalStateException in the base class, so only an override can write
        // content under an explicit tag.
        throw new IllegalStateException();
    }  

    // Заголовок перед потоковым содержимым
    protected void storeTaggedContentStreamPrefix (
        int tag, 
        TaggedWriter out 
    )
        throws IOException
    {
        // Default header: a putEmpty call with the caller's tag. Both stream wrappers call this
        // protected hook just before the raw block, so a subclass can override it to change the
        // header.
        out.putEmpty( tag );
    }

    public final void storeTaggedContentAsNonEmptyStream (
        int tag, 
        TaggedWriter out
    )
        throws IOException
    {
        // The content is first rendered into a separate in-memory buffer through its own
        // TaggedWriter. That way its size can be checked and the bytes written as one raw block.
        ByteArrayOutputStream data =
            new ByteArrayOutputStream();
                    
        TaggedWriter stream =
            new TaggedWriter(data);
 
        // Calls the overridable serializer against the buffer, not against out.
        storeTaggedContent(stream);
 
        // Flushing before data.size() lets the size check see all output the nested writer has
        // produced.
        stream.flush();
       
        // When the content is empty, nothing is written, not even the prefix, so the tag is absent
        // from the output. storeTaggedContentAsStream below writes both parts regardless.
        if ( data.size() != 0 )
        {
            storeTaggedContentStreamPrefix(
                tag,
                out
            );

          // The buffered bytes go out under the fixed tag 202 whatever tag was passed; the
          // caller's tag is used only in the prefix. A reader therefore meets the prefix entry
          // followed by a 202 entry.
          out.putRaw(
              202,
              data
          ) ;
        }
 
    }      

    /**
     * Same buffering as storeTaggedContentAsNonEmptyStream but unconditional: the prefix and the
     * 202 raw block are written even when storeTaggedContent produced no bytes.
     */
    public final void storeTaggedContentAsStream (
        int tag, 
        TaggedWriter out
    )
        throws IOException
    {
        ByteArrayOutputStream data =
            new ByteArrayOutputStream();
                    
        TaggedWriter stream =
            new TaggedWriter(data);
 
        storeTaggedContent(stream);
 
        // Flushed so the buffer is complete before it is handed to putRaw.
        stream.flush();
       
        storeTaggedContentStreamPrefix(
            tag,
            out
        );

        out.putRaw(
            202,
            data
        );
 
    }      

    /**
     * Raw entries collected by the addUnhandled overloads, kept in call order. The reference is
     * final but the list itself is mutable, and each object gets its own list.
     */
    protected final ArrayList<RawObject> unhandledItems = new ArrayList<RawObject>();
    
    /**
     * Each overload creates a RawObject, appends it and returns the same instance, so later
     * changes made through the returned reference are visible in unhandledItems.
     */
    public RawObject addUnhandled() {
        RawObject result = new RawObject();
        unhandledItems.add(result);
        return result;
    }
    
    /**
     * Same as the no-argument overload, but the RawObject is built with the given tag.
     */
    public RawObject addUnhandled(int tag) {
        RawObject result = new RawObject(tag);
        unhandledItems.add(result);
        return result;
    }
    
    /**
     * Same again, with both the tag and the content array passed to the RawObject constructor.
     */
    public RawObject addUnhandled(int tag, byte[] content) {
        RawObject result = new RawObject(tag, content);
        unhandledItems.add(result);
        return result;
    }
    
    //--------------------------------------------------------------------------
    // Методы генерации скрипт - ассоциированного кода
    //
    
    /// Генерация скрипт - ассоциированного кода (выполняется в текстозависимом DItem)
    public abstract int storeTextContent(
        int textOptions, 
        StringBuilder out,
        int level, 
        boolean needComma
        ) ;
    
    // Генерация запятых
    public static StringBuilder addComma(StringBuilder out, boolean needComma) {
        // Appends a bare ',' with no space, unlike the COMMA constant. When needComma is false,
        // out is returned unchanged.
        if (needComma) {
            out.append(',');
        }
        return out;
    }

    // Генерация сдвигов
    public static StringBuilder addTextShift(int textOptions, StringBuilder  out, int level)
    {
        // In multi-line mode SHIFT_TEXT is appended level times, so level 2 gives eight spaces and
        // zero or a negative level adds nothing. In one-line mode level is ignored and at most one
        // space is added through addSpaceIfNeed.
        if ((textOptions & TO_IN_ONE_LINE) == 0) {
            for(int i = 0; i < level; i++) { 
                out.append(SHIFT_TEXT);            
            }           
        } else {
            addSpaceIfNeed(out);
        }
        return out;
    }
    // Переход на новую строку с сдвигом
    public static StringBuilder addTextShiftLn(int textOptions, StringBuilder  out, int level) {
        if ((textOptions & TO_IN_ONE_LINE) == 0) {
            // With TO_NEW_LINE_IF_NEED the newline is conditional, so a call at the very start of
            // the output, or right after a line break, adds no blank line.
            if ((textOptions & TO_NEW_LINE_IF_NEED) != 0) {
                addNewLineIfNeed(textOptions, out);
            } else {
                // Without that flag a '\n' is always appended, even when the output already ends
                // with one.
                out.append('\n');
            }
        }
        // Indentation follows in both modes, so in one-line mode the call contributes only a
        // separating space. With options 0 and level 1, "a{" becomes "a{\n    ".
        return addTextShift(textOptions, out, level);
    }
    
    public static StringBuilder textContentAddString(StringBuilder out, String value)
    {
        // Hands the string to Strings.toJSON, which writes into out, and returns the builder it
        // gives back so the chain continues.
        return Strings.toJSON(value, out) ;    
    }

    public static StringBuilder textContentAddProp(
        int textOptions, 
        StringBuilder  out, 
        int level, 
        String propName, 
        String value    
    ) {
        // Unlike the overloads below, this one appends propName and COLON directly rather than
        // through addName, so TO_SKIPPABLE_NAME and a void name do not suppress the name here. The
        // value then goes through textContentAddString.
        return textContentAddString(
            addTextShiftLn(textOptions, out, level).append(propName).append(COLON),
            value
        );
    }    

    public static StringBuilder textContentAddPropName(
        int textOptions, 
        StringBuilder out, 
        int level, 
        String propName, 
        String value    
    ) {
        // The value is appended verbatim, with no quoting or conversion, so it lands in the script
        // exactly as given. Name "dm" and value "datamodel" give "dm: datamodel" after the line
        // break and indent.
        return addName(
            textOptions, 
            addTextShiftLn(textOptions, out, level), 
            propName, 
            COLON
        ).append(value);
    }    
    
    public static StringBuilder textContentAddProp(
        int textOptions, 
        StringBuilder  out, 
        int level, 
        String propName, 
        boolean value    
    ) {
        // StringBuilder.append(boolean) writes "true" or "false". As with the other addName
        // callers, the name part is dropped when addName skips it.
        return addName(
            textOptions, 
            addTextShiftLn(textOptions, out, level), 
            propName, 
            (COLON)
        ).append(value);
    }    
    
    public static StringBuilder textContentAddProp(
        int textOptions, 
        StringBuilder  out, 
        int level, 
        String propName, 
        int value    
    ) {
        // The int is written in decimal, so name "width" and 120 give "width: 120".
        return addName(
            textOptions, 
            addTextShiftLn(textOptions, out, level), 
            propName, 
            (COLON)
        ).append(value);
    }    
    
    public static StringBuilder textContentAddProp(
        int textOptions, 
        StringBuilder  out, 
        int level, 
        String propName, 
        double value    
    ) {
        // The double is formatted by NumberConverter.doubleToString rather than by
        // StringBuilder.append(double).
        return addName(
            textOptions, 
            addTextShiftLn(textOptions, out, level), 
            propName, 
            (COLON)
        ).append(NumberConverter.doubleToString(value));
    }    
    
    public static StringBuilder textContentAddHexProp(
        int textOptions, 
        StringBuilder  out, 
        int level, 
        String propName, 
        int value    
    ) {
        // Integer.toHexString gives lowercase digits with no padding and treats negatives as
        // unsigned: 255 gives "color: 0xff" and -1 gives "0xffffffff". Because "0x" is part of the
        // suffix, dropping the name also drops the prefix, leaving only the bare digits.
        return addName(
            textOptions, 
            addTextShiftLn(textOptions, out, level), 
            propName, 
            (": 0x")
        ).append(Integer.toHexString(value));
    }    
    
    public static StringBuilder addName(int textOptions, StringBuilder out, String propName, String suffix)
    {
        // The name and suffix are written only when Strings.isVoid does not flag propName and
        // TO_SKIPPABLE_NAME is clear. Otherwise nothing is appended, and the caller's value
        // follows the indentation directly.
        if (!Strings.isVoid(propName)) {
            if ((textOptions & TO_SKIPPABLE_NAME) == 0) {
                out.append(propName).append(suffix);
            }
        }
        return out;
    }    
    
    // Преобразование строки в комментарий
    public static StringBuilder addComment(StringBuilder out, String value)
    {
        if (value != null) {
            return out.append("/*").append(value).append("*/");
        }
        return out;
    }
    
    public static StringBuilder addNewLineIfNeed(int textOptions, StringBuilder out) {
        // В "одну строку" - не добавляем
        if ((textOptions & TO_IN_ONE_LINE) != 0) {
            return out;
        }
        // Пока пусто -> ничего не делаем
        int outLength = out.length();
        // An empty builder gets no newline, so output never begins with a blank line.
        if (outLength == 0) {
            return out;
        }        
        // Если последний символ - перевод строки -> ничего не делаем 
        if ( out.charAt(outLength - 1) == '\n') {
            return out;
        }
        // Если длина строки 1 - ничего не делаем
        if (outLength == 1) {
            // A one-character builder never gets a newline, whatever that character is.
            return out;
        }        
        // Если последних 2 элемента - перевод строки -> ничего не делаем 
        if ( ( out.charAt(outLength - 1) == '\r')        
            && ( out.charAt(outLength - 2) == '\n') 
            ) {
            return out;
        }
        // For example, "{" stays "{" because of the length-1 rule, "{a" becomes "{a\n", and text
        // already ending in '\n' is unchanged.
        return out.append('\n');
    }
    
    public static StringBuilder addSpaceIfNeed(StringBuilder out) {
        // Пока пусто -> ничего не делаем
        int outLength = out.length();
        if (outLength == 0) {
            return out;
        }        
        // Only '\n', '\r' and ' ' count as separators already present; after a tab or any other
        // character a space is added, so "a:" becomes "a: ".
        switch(out.charAt(outLength - 1)) {
        case '\n':
        case '\r':
        case ' ':
            return out;
        default:
            return out.append(' ');
        }
        
    }
    
    public static StringBuilder addPropertyDeclaration (StringBuilder out, String propName) {
        // Wraps the upper-cased name in angle brackets, so "font" gives "<FONT>". A null propName
        // throws NullPointerException from toUpperCase.
        out.append("<").append(propName.toUpperCase()).append(">");
        return out;
    }
    
    public static StringBuilder addMtdInitProp(int textOptions, StringBuilder out, int level, String propName) {
        // Starts a new line at the given level, then writes a call on FORM_LIB that takes the name
        // and its upper-cased form, so "font" produces "MtdForm.font(FONT)". FORM_LIB is used
        // whatever the caller's library is.
        addTextShiftLn(textOptions, out, level)
            .append(FORM_LIB).append('.')
                .append(propName).append("(")
                    .append(propName.toUpperCase())
                    .append(")");
        return out;
    }
    
    // Имя скрипта принимает только
    //   a-z A-Z а-я А-Я $_ цифры.
    // При этом цифра не может быть в начале.
    private static final String[] RESERVED_WORDS = {
            "datamodel",
            "parameters",
            "module",
    };
    
    /**
     * Keywords rejected as script names. Matching goes through HashSet.contains, so it is exact
     * and case-sensitive: "Var" is accepted while "var" is not.
     */
    private static final String[] JS_RESERVED_WORDS = {
            "await",
            "break",
            "case",
            "catch",
            "class",
            "const",
            "continue",
            "debugger",
            "default",
            "delete",
            "do",
            "else",
            "enum",
            "export",
            "extends",
            "false",
            "finally",
            "for",
            "function",
            "if",
            "import",
            "in",
            "instanceof",
            "new",
            "null",
            "return",
            "super",
            "switch",
            "this",
            "throw",
            "true",
            "try",
            "typeof",
            "var",
            "void",
            "while",
            "with",
            "yield"
    };

    /**
     * Holder class: hashSet is built when this class is first initialized, which happens on the
     * first getReservedWordsHashSet call. JVM class initialization runs that build once, even with
     * concurrent first callers.
     */
    private static class ReservedWordsHashSetHelper {
        static final HashSet<String> hashSet = getSet();

        public static HashSet<String> getSet() {
            HashSet<String> result = new HashSet<>();
            // Both arrays go into one set. The three extra words are not in the keyword list, so
            // the set holds every entry of both arrays.
            Collections.addAll(result, JS_RESERVED_WORDS);
            Collections.addAll(result, RESERVED_WORDS);
            return result;
        }
    }

    public static HashSet<String> getReservedWordsHashSet() {
        // Returns the same mutable HashSet on every call, so a caller that adds or removes words
        // changes the check in isValidScriptNameSimple for all later callers.
        return ReservedWordsHashSetHelper.hashSet;
    }

    public static boolean isValidScriptNameSimple(String value) {
        // Пустое имя недопустимо
        if (value.isEmpty()) {
            // value must not be null, because isEmpty is called on it directly and null throws
            // NullPointerException. This empty check is also what keeps isValidScriptName from
            // calling charAt(0) on an empty string.
            return false;
        }
        // Проверка не зарезервированно ли имя
        if (getReservedWordsHashSet().contains(value)) {
            // Runs before the character rules, so a name such as "module" that passes them is
            // still rejected here.
            return false;
        }
        // Проверка допустимости имени
        return isValidScriptName(value);
    }

    /**
     * Precondition: value is non-empty, which isValidScriptNameSimple ensures. "_x1" and "имя2"
     * pass, "1x" fails on its first character, and "a-b" fails on '-'.
     */
    private static boolean isValidScriptName(String value) {
        // Первый символ - буква или спецсимвол, далее буквы/цифры
        char firstChar = value.charAt(0);
        if (!isValidFirstChar(firstChar)) {
            return false;
        }
        // Буквы/цифры
        for(int index = 1; index < value.length(); index++) {
            if (!isValidChar(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidFirstChar(char value) {
        // && binds tighter than ||, so each pair of bounds forms one range without extra
        // parentheses. The ranges 'а' to 'я' (U+0430 to U+044F) and 'А' to 'Я' (U+0410 to U+042F)
        // exclude 'ё' (U+0451) and 'Ё' (U+0401), hence the two separate tests. Other letters, such
        // as accented Latin ones, are rejected.
        return ( value == '_')
            || ( value == '$')
            || ( value >= 'a') && ( value <= 'z')
            || ( value >= 'A') && ( value <= 'Z')
            || ( value >= 'а') && ( value <= 'я')
            || ( value >= 'А') && ( value <= 'Я')
            || ( value == 'ё')
            || ( value == 'Ё');
    }

    private static boolean isValidChar(char value) {
        // Adds only the ASCII digits 0 to 9 to the first-character set, so other Unicode digits
        // are rejected even after the first position.
        return isValidFirstChar(value)
            || ( value >= '0') && ( value <= '9');
    }

    protected String dsl = null;
}
