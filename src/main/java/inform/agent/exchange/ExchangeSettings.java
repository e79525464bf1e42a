package inform.agent.exchange;

import inform.adt.InformException;
import inform.agent.Core;

import java.util.ArrayList;

// Класс, описывающий настройки обмена данными.
public class ExchangeSettings
{
	// Возможные действия по отношению к константам, описанным в файле конфигурации.
	public static enum ImportConstantsAction
    {
        // Константы не импортируются.
        icaNone(0),
        // Слияние констант.
        icaMerge(1),
        // Замещение констант.
        icaReplace(2);
        private final int v;
        private ImportConstantsAction(int v){
            this.v = v;
        }
        public int value(){
            return v;
        }
        
        // Создает элемент перечисления на основе его значения.
        public static ImportConstantsAction create(int value)
        {
            // Linear search over the three constants; an unknown numeric value from a package
            // falls back to icaNone, not an error.
            for (ImportConstantsAction v : ImportConstantsAction.values())
            {
                if (v.v == value)
                    return v;
            }
            // The fallback means a corrupt or newer value silently turns off constant import.
            return icaNone;
        }
    }
	
	// Возможные операции по отношению к импортируемым данным.
	public static enum DataImportType
    {
        // Не импортируются.
        itNone(0),
        // Обновление данных.
        itRefresh(1),
        // Замещение данных.
        itReplace(2);
        private final int v;
        private DataImportType(int v){
            this.v = v;
        }
        public int value(){
            return v;
        }
        
        // Создает элемент перечисления на основе его значения.
        public static DataImportType create(int value)
        {
            for (DataImportType v : DataImportType.values())
            {
                if (v.v == value)
                    return v;
            }
            // An unknown value maps to itNone, so data import is switched off rather than
            // rejected.
            return itNone;
        }
	}
	
	// Возможные действия по отношению к настройке аудита данных в узле.
	public static enum DataAuditType
    {
        // Не указывается.
        datNone(0),
        // Полный аудит.
        datAudit(1),
        // Аудит не проводится.
        datNoAudit(2);
        private final int v;
        private DataAuditType(int v){
            this.v = v;
        }
        public int value(){
            return v;
        }
        
        // Создает элемент перечисления на основе его значения.
        public static DataAuditType create(int value)
        {
            for (DataAuditType v : DataAuditType.values())
            {
                if (v.v == value)
                    return v;
            }
            // An unknown value maps to datNone, which logAndCheckSettings() then rejects because
            // only datAudit passes.
            return datNone;
        }
	}
	
	// Структура описания соответствия БД файла конфигурации с элементами дерева.
	public class ExportDatabaseInfo
    {
        // Идентификатор узла БД, который участвует в экспорте.
        double nodeId;
        // Путь к узлу БД, который участвует в экспорте.
        String text;
        // Участвует ли в экспорте
        boolean enabled;
    }
	
	// Конструктор.
	public ExchangeSettings()
	{
        // These defaults stay in force for any setting whose tag is absent from the package's
        // metadata.
        dataImportAction = DataImportType.itNone;
        // Audit is on by default, so a package without an audit tag still passes
        // logAndCheckSettings().
        dataAuditAction = DataAuditType.datAudit;
        databasesToProcess = new ArrayList<>();
        importMoveNodes = true;
        importOnlyData = false;
        importConstantsAction = ImportConstantsAction.icaNone;
        importDBsCorrespondence = new ArrayList<>();
        // The field initializer already sets this to false; assigning it again here changes
        // nothing.
        jsSkipConflictNodes = false;
	}
	
	
	// Комментарий для вылеленного экспорта.
	public final String fileComment = "";
	
    // Признак того, что экспортируется все поддерево, а не только текущий узел.
    public final boolean wholeTreeExchange = true;
	
	// Признак того, что при импорте нужно заменить текущий узел, а не добавлять как новый.
	public final boolean importReplaceNode = false;
	
	// Необходимость импортирования записей БД.
	public DataImportType dataImportAction;
	
	// Необходимость установки аудита.
	public DataAuditType dataAuditAction;
	
	// Список настроек обработки БД, участвующих в экспорте.
	public ArrayList<ExportDatabaseInfo> databasesToProcess;
	
	// Признак того, что разрешено перемещать существующие узлы в дереве папок при обновлении.
	public boolean importMoveNodes;
	
    // Импортировать только данные. Не создавать заданные настройки.
    public boolean importOnlyData;
	
	// Действие по отношению к константам, описанным в файле конфигурации.
	public ImportConstantsAction importConstantsAction;
	
	// Список настроек импорта, соответствие БД файла конфигурации с элементами дерева.
	public ArrayList<DSCorLine> importDBsCorrespondence;

	// НЕ праверять конфликты при обновлении.
	public boolean jsSkipConflictNodes = false;
	
    // Расширенная запись действий при импорте
    public boolean detailedAudit = false;
    
    // Проверяет допустимость настроек и записывает их в журнал.
    // Замещение данных и констант, а также отсутствие аудита данных не допускаются.
    public void logAndCheckSettings()
    {
        // The checks run before anything is logged, so a rejected configuration never reaches the
        // log.
        if (dataImportAction == DataImportType.itReplace)
			throw new InformException("Замещение при импорте данных запрещено.");
        if (importConstantsAction == ImportConstantsAction.icaReplace)
			throw new InformException("Замещение констант при импорте запрещено.");
        // Any value other than datAudit is rejected, including datNone from an unknown package
        // value.
        if (dataAuditAction != DataAuditType.datAudit)
            throw new InformException("Не настроена регистрация данных в журналах аудита.");

        // Past the checks, data import can only be itNone or itRefresh and constant import only
        // icaNone or icaMerge, so "нет" covers the rest.
        String settingsLog = new String();
        settingsLog = "Импортирование данных: ";
        if (dataImportAction == DataImportType.itRefresh)
            settingsLog += "обновление";
        else
            settingsLog += "нет";
        settingsLog += ", импортирование констант: ";
        if (importConstantsAction == ImportConstantsAction.icaMerge)
            settingsLog += "слияние";
        else
            settingsLog += "нет";
        settingsLog += ", импортируются только данные: " + (importOnlyData ? "да" : "нет");
        settingsLog += ", перемещать существующие узлы: " + (importMoveNodes ? "да" : "нет");
        Core.logger.info(settingsLog);
    }
    
    // Строка соответствия БД файла обмена и БД в базе данных.
    public class DSCorLine
    {
        // Идентификатор узла БД.
        double fileNodeId = 0;
        // Полный путь к узлу БД.
        String fileNodeFullName;
        // Идентификатор узла БД в базе данных.
        double phenixNodeId = 0;
        // Полный путь к узлу БД в базе данных.
        String phenixNodeFullName;
        // Участвует ли в обработке.
        boolean enabled;
    }

    // Создает структуру соответствия БД файла конфигурации с БД в базе данных.
    public DSCorLine createDSCorLine()
    {
        // DSCorLine is an inner (non-static) class, so it can only be created through an
        // ExchangeSettings instance like this one.
        return new DSCorLine();
    }

    // Создает структуру, описывающую экспорт БД.
    public ExportDatabaseInfo createExportDatabaseInfo()
    {
        // ExportDatabaseInfo is also an inner class and needs an enclosing ExchangeSettings
        // instance.
        return new ExportDatabaseInfo();
    }



}
