/*
 * Collects the Russian-language error texts of the database layer as string constants: failures
 * while fetching records, reads or writes on virtual tables, a missing table description, failed
 * login, unknown join types, advanced queries without a field list or used for deletion, an unset
 * search or search table, denied append, modify, delete, read and link operations, and bad stored
 * procedure parameters or a missing procedure name.
 */
package inform.agent.db;

public class Messages {

  public static final String MSG_SELECT_RECORDS_INVALID_ID_TYPE = 
          "Получение записей: идентификатор записи непонятного типа";
  public static final String MSG_GET_RECORDS_INTERNAL_ERROR =
          "Получение контента записи: внутренняя ошибка";
  public static final String MSG_DENIED_VIRTUAL_TABLE =
          "Производится выбор из таблицы, которая является виртуальной";
  public static final String MSG_DENIED_VIRTUAL_TABLE_COMMIT =
          "Производится запись в таблицу, которая является виртуальной";
  public static final String MSG_TABLE_NOT_FOUND =
          "Невозможно найти описание указанной таблицы";
  /**
   * Unlike the others this text ends with a space, so a value appended after it stays separated
   * from the words.
   */
  public static final String MSG_INVALID_DATA_LINK = 
          "Неизвестный тип связи данных ";
  public static final String MSG_INCORECT_LOGIN_INFO = 
          "Подключиться к базе данных не удалось";
  
  /**
   * These two constants, unlike the rest, have no MSG_ prefix; both concern building a query.
   */
  public static final String UNKNOWN_JOIN_TYPE = 
          "Неизвестный тип операции JOIN";
  public static final String INVALID_ADVANCED_SQL = 
          "Расширенный запрос не содержит список полей. Выборка данных невозможна";
  public static final String MSG_INVALID_FIND = 
          "Не задан поиск.";
  public static final String MSG_INVALID_FIND_ROOT = 
          "Не задана таблица для поиска.";
  public static final String MSG_ADVANCED_FIND = 
          "Расширенный запрос невозможно использовать для удаления записей.";
  public static final String MSG_ACCESS_DENIED_APPEND_DATA = 
          "Вам запрещено добавление новых данных в данную таблицу";
  public static final String MSG_ACCESS_DENIED_MODIFY_DATA = 
          "Вам запрещено модификация данных данной таблицы";
  public static final String MSG_ACCESS_DENIED_DELETE_DATA = 
          "Вам запрещено удаление данных данной таблицы";
  public static final String MSG_ACCESS_DENIED_READ_DATA = 
          "Вам запрещено чтение данных данной таблицы";
  public static final String MSG_ACCESS_DENIED_MAKE_LINK = 
          "Вам запрещено создавать новые связи для данной таблицы";
  public static final String MSG_ACCESS_DENIED_DROP_LINK = 
          "Вам запрещено удалять связи данной таблицы";
  /**
   * The last three concern stored procedure calls: invalid actual parameters, an unsupported
   * parameter data type and a missing procedure name.
   */
  public static final String MSG_INVALID_SP_PARAM =
          "Неверное описание фактических параметров сохранненой процедуры";
  public static final String MSG_INVALID_SP_PARAM_TYPE =
          "Недопустимый тип данных параметра сохранненой процедуры";
  public static final String MSG_INVALID_SP_PROC_NAME =
          "Имя сохранненой процедуры не передано";
}
