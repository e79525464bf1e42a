package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.Security;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * Пользователь таблицы пользователей, доступный из JavaScript скриптов.
 */
public class ScriptTableUser extends ScriptableObject {

	/**
	 * An id of zero means a new user, so a fresh id is generated; any other value is kept as
	 * given. The new user starts locked, with the default role, an empty login and password, every
	 * interface setting inherited, and canSetupUser off.
	 */
	ScriptTableUser(MetadataLibrary metadataLibrary, ServerSideHost ssHost, UsersTable usersTable, RolesTable rolesTable, double id) {
		this.id = (id == 0) ? Core.generateId() : id;
		this.metadataLibrary = metadataLibrary;
		ssContext = metadataLibrary.getSsContext();
		this.ssHost = ssHost;
		this.usersTable = usersTable;
		this.rolesTable = rolesTable;
		this.userInterface = new AccountNode.UserInterface();
		this.userRole = UserRole.DEFAULT;
		roles = new ScriptUserRoles();
		login = "";
		password = "";
		// The names in availJSFunctionsNames, jsRWProperties and jsRProperties must match the Java
		// getters, setters and methods by the getX/setX convention, or defineProperty cannot bind
		// them. Properties in jsRProperties are registered READONLY.
		defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
		for (var propertyName : jsRWProperties)
			defineProperty(propertyName, getClass(), 0);
		for (var propertyName : jsRProperties)
			defineProperty(propertyName, getClass(), READONLY);
		// setAllInherited is called before canSetupUser is cleared, so only the value is changed
		// and the inherited flag set by the first call is left on.
		userInterface.setAllInherited(true);
		userInterface.canSetupUser = false;
	}

	public String getClassName() {
		return "ScriptTableUser";
	}

	/**
	 * Признак настройки учетной записи пользователя в Active Directory.
	 * 
	 * @return Возвращает признак настройки учетной записи пользователя в Active Directory.
	 */
	public boolean getActiveDirectory() {
		return activeDirectory;
	}

	/**
	 * Установка признака настройки учетной записи пользователя в Active Directory.
	 * 
	 * @param value
	 *            Признак настройки учетной записи пользователя в Active Directory.
	 */
	public void setActiveDirectory(boolean value) {
		activeDirectory = value;
	}

	/**
	 * Признак установки принудительной смены пароля для пользователя при входе в систему.
	 * 
	 * @return Возвращает признак установки принудительной смены пароля для пользователя при входе в систему.
	 */
	public boolean getChangePasswordOnLogin() {
		return changePasswordOnLogin;
	}

	/**
	 * Установка признака принудительной смены пароля для пользователя при входе в систему.
	 * 
	 * @param value
	 *            признак принудительной смены пароля для пользователя при входе в систему.
	 */
	public void setChangePasswordOnLogin(boolean value) {
		changePasswordOnLogin = value;
	}

	/**
	 * Признак блокировки пользователя. Заблокированный пользователь не может зайти в систему.
	 * 
	 * @return Возвращает признак блокировки пользователя.
	 */
	public boolean getLocked() {
		return locked;
	}

	/**
	 * Устанавливает признак блокировки пользователя. Заблокированный пользователь не может зайти в систему.
	 * 
	 * @param value
	 *            признак блокировки пользователя.
	 */
	public void setLocked(boolean value) {
		locked = value;
	}

	/**
	 * Признак отсутствия установки точки входа для данного пользователя. Если
	 * установлено значение TRUE, то точка входа наследуется из настроек
	 * группы, к которой относится пользователь.
	 * @return Возвращает признак отсутствия установки точки входа для данного пользователя.
	 */
	public boolean getInheritedStartup() {
		return inheritedStartup;
	}

	/**
	 * Установка признака отсутствия установки точки входа для данного пользователя. Если
	 * установлено значение TRUE, то точка входа наследуется из настроек
	 * группы, к которой относится пользователь.
	 * @param value
	 *            Признак отсутствия установки точки входа для данного пользователя.
	 */
	public void setInheritedStartup(boolean value) {
		inheritedStartup = value;
	}

	/**
	 * ФИО пользователя.
	 * 
	 * @return Возвращает ФИО пользователя.
	 */
	public String getFio() {
		return fio;
	}

	/**
	 * Установка ФИО пользователя.
	 * 
	 * @param value
	 *            ФИО пользователя.
	 */
	public void setFio(String value) {
		fio = value;
	}

	/**
	 * Идентификатор начального корневого узла метаданных.
	 * 
	 * @return Возвращает идентификатор начального корневого узла метаданных.
	 */
	public double getStartupRootNodeId() {
		return rootNode;
	}

	/**
	 * Устанавливает идентификатор начального корневого узла метаданных.
	 * 
	 * @param value
	 *            Идентификатор начального корневого узла метаданных.
	 */
	public void setStartupRootNodeId(double value) {
		// Setting any startup value switches off inheritedStartup. Otherwise the value would not
		// be written: save() writes null startup columns, and the settings blob omits the startup
		// block, while the flag is true.
		rootNode = value;
		inheritedStartup = false;
	}

	/**
	 * Идентификатор первоначально выбранного узла метаданных. Если первоначально
	 * никакой узел не должен быть выбран, должны быть указан ноль.
	 * 
	 * @return Возвращает идентификатор первоначально выбранного узла метаданных.
	 */
	public double getStartupStartNodeId() {
		return startNode;
	}

	/**
	 * Устанавливает идентификатор первоначально выбранного узла метаданных.
	 * 
	 * @param value
	 *            Идентификатор первоначально выбранного узла метаданных.
	 */
	public void setStartupStartNodeId(double value) {
		startNode = value;
		inheritedStartup = false;
	}

	/**
	 * Действие, которое должно быть применено к первоначально выбранному
	 * узлу метаданных.
	 * 
	 * @return Возвращает идентификатор действия, которое должно
	 *         быть применено к первоначально выбранному узлу метаданных.
	 */
	public int getStartupStartNodeAction() {
		return startAction;
	}

	/**
	 * Установка действия, которое должно быть применено к первоначально выбранному
	 * узлу метаданных. 
	 * @param value
	 *            Идентификатор действия, которое должно
	 *            быть применено к первоначально выбранному узлу метаданных.
	 */
	public void setStartupStartNodeAction(int value) {
		startAction = value;
		inheritedStartup = false;
	}

	/**
	 * Скрипт, который должен быть выполнен при заходе на первоначально выбранный узел метаданных.
	 * Если первоначально скрипт не должен быть выполнен, должен быть указан ноль.
	 * @return Возвращает идентификатор скрипта, который должен быть выполнен при заходе на первоначально выбранный узел метаданных.
	 */
	public double getStartupScriptId() {
		return startScript;
	}

	/**
	 * Установка скрипта, который должен быть выполнен при заходе на первоначально выбранный узел метаданных.
	 * Если первоначально скрипт не должен быть выполнен, должен быть указан ноль.
	 * @param value Идентификатор скрипта, который должен быть выполнен при заходе на первоначально выбранный узел метаданных.
	 */
	public void setStartupScriptId(double value) {
		startScript = value;
		inheritedStartup = false;
	}

	/**
	 * Стартовый веб-узел метаданных.
	 * @return Возвращает идентификатор стартового веб-узла метаданных.
	 */
	public double getStartupStartWebNodeId() {
		return webStartNode;
	}

	/**
	 * Устанавливает идентификатор стартового веб-узла метаданных.
	 * @param value Идентификатор стартового веб-узла метаданных.
	 */
	public void setStartupStartWebNodeId(double value) {
		webStartNode = value;
		inheritedStartup = false;
	}

	/**
	 * Контактный телефон пользователя.
	 * @return Возвращает значение контактного телефона пользователя.
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * Установка значения контактного телефона пользователя.
	 * @param value Значение контактного телефона пользователя.
	 */
	public void setPhone(String value) {
		phone = value;
	}

	/**
	 * Контактный адрес электронной почты пользователя.
	 * @return Возвращает значение контактного адреса электронной почты пользователя.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Установка значения контактного адреса электронной почты пользователя.
	 * @param value Значение контактного адреса электронной почты пользователя.
	 */
	public void setEmail(String value) {
		email = value;
	}

	/**
	 * Возвращает системный идентификатор пользователя.
	 * @return Возвращает системный идентификатор пользователя.
	 */
	public double getId() {
		return id;
	}

	/**
	 * Возвращает признак использования наследованной настройки savePerRecord.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedSavePerRecord() {
		return userInterface.inheritedSavePerRecord;
	}

	/**
	 * Устанавливает признак использования наследованной настройки savePerRecord.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedSavePerRecord(boolean value) {
		userInterface.inheritedSavePerRecord = value;
	}

	/**
	 * Возвращает признак установки для данного пользователя прав наследуемых от группы пользователей.
	 * @return Признак установки для данного пользователя прав наследуемых от группы пользователей.
	 */
	public boolean getInheritedCanSetupUser() {
		return userInterface.inheritedCanSetupUser;
	}

	/**
	 * Устанавливает признак установки для данного пользователя прав наследуемых от группы пользователей.
	 * @param value Признак установки для данного пользователя прав наследуемых от группы пользователей.
	 */
	public void setInheritedCanSetupUser(boolean value) {
		userInterface.inheritedCanSetupUser = value;
	}

	/**
	 * Возвращает признак установки для данного пользователя прав наследуемых от группы пользователей.
	 * @return Признак установки для данного пользователя прав наследуемых от группы пользователей.
	 */
	public boolean getInheritedCanCreateNodes() {
		return userInterface.inheritedCanCreateNodes;
	}

	/**
	 * Устанавливает признак установки для данного пользователя прав наследуемых от группы пользователей.
	 * @param value Признак установки для данного пользователя прав наследуемых от группы пользователей.
	 */
	public void setInheritedCanCreateNodes(boolean value) {
		userInterface.inheritedCanCreateNodes = value;
	}

	/**
	 * Указывает, что в настройках пользователя для данного свойства использованы наследованные настройки из группы к которой относится пользователь.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedSimplePopup() {
		return userInterface.inheritedSimplePopup;
	}

	/**
	 * Устанавливает признак использования наследованных настроек.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedSimplePopup(boolean value) {
		userInterface.inheritedSimplePopup = value;
	}

	/**
	 * Возвращает признак использования наследованных настроек.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedCanWritePublicFilters() {
		return userInterface.inheritedCanWritePublicFilters;
	}

	/**
	 * Устанавливает признак использования наследованных настроек.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedCanWritePublicFilters(boolean value) {
		userInterface.inheritedCanWritePublicFilters = value;
	}

	/**
	 * Возвращает признак использования наследованных настроек.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedCanWritePex() {
		return userInterface.inheritedCanWritePex;
	}

	/**
	 * Устанавливает признак использования наследованных настроек.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedCanWritePex(boolean value) {
		userInterface.inheritedCanWritePex = value;
	}

	/**
	 * Возвращает признак использования наследованных настроек.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedEditNode() {
		return userInterface.inheritedEditNode;
	}

	/**
	 * Устанавливает признак использования наследованных настроек.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedEditNode(boolean value) {
		userInterface.inheritedEditNode = value;
	}

	/**
	 * Возвращает признак использования наследованных настроек.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedCanUploadPex() {
		return userInterface.inheritedCanUploadPex;
	}

	/**
	 * Устанавливает признак использования наследованных настроек.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedCanUploadPex(boolean value) {
		userInterface.inheritedCanUploadPex = value;
	}

	/**
	 * Возвращает признак использования наследованных настроек.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedCanViewDataHistory() {
		return userInterface.inheritedCanViewDataHistory;
	}

	/**
	 * Устанавливает признак использования наследованных настроек.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedCanViewDataHistory(boolean value) {
		userInterface.inheritedCanViewDataHistory = value;
	}

	/**
	 * Возвращает признак использования наследованных настроек.
	 * @return Признак использования наследованных настроек.
	 */
	public boolean getInheritedCanViewMetadataHistory() {
		return userInterface.inheritedCanViewMetadataHistory;
	}

	/**
	 * Устанавливает признак использования наследованных настроек.
	 * @param value Признак использования наследованных настроек.
	 */
	public void setInheritedCanViewMetadataHistory(boolean value) {
		userInterface.inheritedCanViewMetadataHistory = value;
	}

	/**
	 * Флаг установки прав пользователям для данного пользователя.
	 * @return Признак установки прав пользователям для данного пользователя.
	 */
	public boolean getCanSetupUser() {
		return userInterface.canSetupUser;
	}

	/**
	 * Устанавливает признак установки прав пользователям для данного пользователя.
	 * @param value Признак установки прав пользователям для данного пользователя.
	 */
	public void setCanSetupUser(boolean value) {
		userInterface.canSetupUser = value;
		userInterface.inheritedCanSetupUser = false;
	}

	/**
	 * Флаг разрешения на создание узлов метаданных любого типа.
	 * @return Признак разрешения на создание узлов метаданных любого типа.
	 */
	public boolean getCanCreateAnyNodes() {
		return userInterface.canCreateAnyNodes;
	}

	/**
	 * Устанавливает признак разрешения на создание узлов метаданных любого типа.
	 * @param value Признак разрешения на создание узлов метаданных любого типа.
	 */
	public void setCanCreateAnyNodes(boolean value) {
		userInterface.canCreateAnyNodes = value;
		userInterface.inheritedCanCreateNodes = false;
	}

	/**
	 * Указывает идентификаторы типов узлов, для узлов которых пользователю разрешено создание новых узлов.
	 * @return идентификаторы типов узлов, для узлов которых пользователю разрешено создание новых узлов.
	 */
	public NativeArray getCanCreateNodeTypes() {
		int [] types = userInterface.canCreateNodeTypes;
		ArrayList<Integer> al = new ArrayList<>();
		for (var type: types)
			al.add(type);
		return new NativeArray(al.toArray());
	}

	/**
	 * Устанавливает идентификаторы типов узлов, для узлов которых пользователю разрешено создание новых узлов.
	 * @param value идентификаторы типов узлов, для узлов которых пользователю разрешено создание новых узлов.
	 */
	public void setCanCreateNodeTypes(NativeArray value) {
		int[] array = new int[value.size()];
		for (int i = 0; i < value.size(); ++i)
			array[i] = ValueCaster.toInt(value.get(i));
		userInterface.canCreateNodeTypes = array;
		userInterface.canCreateAnyNodes = false;
		userInterface.inheritedCanCreateNodes = false;
	}

    /**
     * Флаг разрешения на запись общих фильтров.
     * @return Признак разрешения на запись общих фильтров.
     */
    public boolean getCanWritePublicFilters() {
        return userInterface.canWritePublicFilters;
    }

    /**
     * Устанавливает признак разрешения на запись общих фильтров.
     * @param value Признак разрешения на запись общих фильтров.
     */
    public void setCanWritePublicFilters(boolean value) {
		userInterface.canWritePublicFilters = value;
		userInterface.inheritedCanWritePublicFilters = false;
    }

    /**
     * Администратору история метаданных доступна всегда.
     */
    public boolean getCanViewMetadataHistory() {
        return userInterface.canViewMetadataHistory || userRole == UserRole.ADMIN;
    }

    public void setCanViewMetadataHistory(boolean value) {
		userInterface.canViewMetadataHistory = value;
		userInterface.inheritedCanViewMetadataHistory = false;
    }

    /**
     * Администратору история данных доступна всегда.
     */
    public boolean getCanViewDataHistory() {
        return userInterface.canViewDataHistory || userRole == UserRole.ADMIN;
    }

    public void setCanViewDataHistory(boolean value) {
		userInterface.canViewDataHistory = value;
		userInterface.inheritedCanViewDataHistory = false;
    }

    /**
     * Флаг разрешения на загрузку пользовательских файлов в базу данных.
     * @return Признак разрешения на загрузку пользовательских файлов.
     */
    public boolean getCanUploadPex() {
        return userInterface.canUploadPex;
    }

    /**
     * Устанавливает признак разрешения на загрузку пользовательских файлов в базу данных.
     * @param value Признак разрешения на загрузку пользовательских файлов.
     */
    public void setCanUploadPex(boolean value) {
		userInterface.canUploadPex = value;
		userInterface.inheritedCanUploadPex = false;
    }

    /**
     * Флаг разрешения на сохранение пользовательских файлов в базе данных.
     * @return Признак разрешения на сохранение пользовательских файлов.
     */
    public boolean getCanWritePex() {
        return userInterface.canWritePex;
    }

    /**
     * Устанавливает признак разрешения на сохранение пользовательских файлов в базе данных.
     * @param value Признак разрешения на сохранение пользовательских файлов.
     */
    public void setCanWritePex(boolean value) {
		userInterface.canWritePex = value;
		userInterface.inheritedCanWritePex = false;
    }

    public boolean getEditNode() {
        return userInterface.editNode;
    }

    public void setEditNode(boolean value) {
		userInterface.editNode = value;
		userInterface.inheritedEditNode = false;
    }

    public boolean getSavePerRecord() {
        return userInterface.savePerRecord;
    }

    public void setSavePerRecord(boolean value) {
		userInterface.savePerRecord = value;
		userInterface.inheritedSavePerRecord = false;
    }

    /**
     * Флаг ограничения интерфейса
     * @return Признак ограничения интерфейса.
     */
    public boolean getSimplePopup() {
        return userInterface.simplePopup;
    }

    /**
     * Устанавливает признак ограничения интерфейса.
     * @param value Признак ограничения интерфейса.
     */
    public void setSimplePopup(boolean value) {
		userInterface.simplePopup = value;
		userInterface.inheritedSimplePopup = false;
    }

    public double getStdGroup() {
        return stdGroup;
    }

    public void setStdGroup(double value) {
        stdGroup = value;
    }

    /**
     * Признак однократной регистрации пользователя.
     * @return Признак однократной регистрации пользователя.
     */
    public boolean getSingleLogin() {
        return singleLogin;
    }

    /**
     * Устанавливает признак однократной регистрации пользователя.
     * @param value Признак однократной регистрации пользователя.
     */
    public void setSingleLogin(boolean value) {
        singleLogin = value;
        if (singleLogin)
            possibleLoginCount = 1;
        else
            possibleLoginCount = 0;
    }

    public int getPossibleLoginCount() {
        return possibleLoginCount;
    }

    public void setPossibleLoginCount(int value) {
        possibleLoginCount = value;
    }

    public int getAccessLevel() {
        return userRole.toInt();
    }

    /**
     * Неизвестный уровень доступа заменяется уровнем по умолчанию.
     */
    public void setAccessLevel(int value) {
        userRole = UserRole.get(value);
        if (userRole == null)
            userRole = UserRole.DEFAULT;
    }

    /**
     * Возвращает набор ролей для пользователя.
     * @return Набор ролей для пользователя.
     */
    public Object getRoles() {
        return roles;
    }

    /**
     * Константы пользователя.
     * @return Константы пользователя.
     * @throws InformException Ошибка создания объекта Constants и загрузки данных.
     * @throws IOException Ошибка ввода-вывода (I/O).
     */
    public Object getConstants() throws InformException, IOException {
    	idle();
    	if (constants == null) {
    		constants = new Constants(getId());
    		constants.loadFromUser(stdGroup, metadataLibrary.getGlobalConstantsContent(), null);
    		constants.setParentScope(this);
    	}
    	return constants;
    }

    /**
     * Имя пользователя для входа в систему. Если имя пользователя и пароль пусты, хеш пароля не сохраняется.
     * @return Имя пользователя для входа в систему.
     */
    public String getLogin() {
        return login;
    }

    /**
     * Устанавливает имя пользователя для входа в систему. Если имя пользователя и пароль пусты, хеш пароля не сохраняется.
     * @param value имя пользователя для входа в систему.
     */
    public void setLogin(String value) {
        login = value;
    }

    /**
     * Пароль.
     * @return Пароль.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Устанавливает пароль.
     * @param value пароль.
     */
    public void setPassword(String value) {
        password = value;
    }

    //#region Implementation

    public final SSContext ssContext;

    public final MetadataLibrary metadataLibrary;

    private final ServerSideHost ssHost;

    private final UsersTable usersTable;

    private final RolesTable rolesTable;

    private final AccountNode.UserInterface userInterface;

    private Constants constants = null;

    private final ScriptUserRoles roles;

    protected final double id;

    protected boolean activeDirectory = false;

    protected boolean changePasswordOnLogin = false;

    protected boolean locked = true;

    protected boolean inheritedStartup = true;

    protected String fio;

    protected String phone;

    protected String email;

    protected double rootNode = 0;

    protected double startNode = 0;

    protected int startAction = 0;

    protected double startScript = 0;

    protected double webStartNode = 0;

    protected double stdGroup = 0;

    protected boolean singleLogin = false;

    protected int possibleLoginCount = 0;

    protected UserRole userRole;

    protected String login;

    protected String password;

    void idle() {
        if (metadataLibrary != null)
            metadataLibrary.idle();
    }

    /**
     * Writes the tagged settings blob stored in the settings column. Some tags are written only
     * when the table has no separate column for the same data (fields 13 and 14), so each value is
     * stored in one place.
     */
    private void getSettingContent(ByteArrayOutputStream stream) throws Throwable
    {
        var out = new TaggedWriter(stream);
        out.putInt32(38, userRole.toInt());

        byte[] sha256Salt = null;
        byte[] sha256Hash = null;
        // A hash is made when either login or password is non-empty, and a login is required for
        // that. When both are empty, tags 115 and 116 are written with null arrays. The salt is
        // regenerated on every save, so the stored hash differs each time even for the same
        // password.
        if (!Strings.isVoid(login) || !Strings.isVoid(password)) {
            if (Strings.isVoid(login))
                throw new InformException("Для настройки пароля логин пользователя должен быть непустым");
            sha256Salt = Security.sha256GenerateSalt();
            sha256Hash = Security.sha256CalculateH1(login, password, sha256Salt);
        }
        out.putRaw(115, sha256Hash);
        out.putRaw(116, sha256Salt);

        if (usersTable.field(13) == null)
            out.putBool(82, activeDirectory);

        // When the roles table is enabled, only a marker is written here, and the roles themselves
        // go to rows inserted in save(). Otherwise the role ids are packed little-endian into tag
        // 34, which is left empty when there are no roles.
        if (rolesTable != null && rolesTable.enabled())
            out.putBool(113, true);
        else if (roles.getCount() > 0)
            out.putRaw(34, LittleEndian.doubleArrayToBinary(roles.getList()));
        else
            out.putEmpty(34);

        if (inheritedStartup)
            out.putBool(35, inheritedStartup);

        out.putEmpty(42);

        if (constants != null && constants.isModified()) {
        	var constantsContent = constants.storeActualConstants();
            out.putRaw(37, constantsContent);
        } else {
            out.putEmpty(37);
        }

        // For each permission the inherited flag is always written, and the value follows only
        // when the flag is false, so a reader must check the flag before looking for the value
        // tag.
        out.putBool(89, userInterface.inheritedSavePerRecord);
        if (!userInterface.inheritedSavePerRecord)
            out.putBool(88, userInterface.savePerRecord);
                
        out.putBool(91, userInterface.inheritedCanSetupUser);
        if (!userInterface.inheritedCanSetupUser)
            out.putBool(90, userInterface.canSetupUser);

        out.putBool(94, userInterface.inheritedCanCreateNodes);
        if (!userInterface.inheritedCanCreateNodes) {
            // Here the empty tag 92 stands for "any node type", and tag 93 holds the explicit type
            // list.
            if (userInterface.canCreateAnyNodes)
            	out.putEmpty(92);
            else
            	out.putIntArray(93, userInterface.canCreateNodeTypes);
        }
            
        out.putBool(96, userInterface.inheritedSimplePopup);
        if (!userInterface.inheritedSimplePopup)
            out.putBool(95, userInterface.simplePopup);
            
        out.putBool(98, userInterface.inheritedCanWritePublicFilters);
        if (!userInterface.inheritedCanWritePublicFilters)
            out.putBool(97, userInterface.canWritePublicFilters);
            
        out.putBool(107, userInterface.inheritedCanWritePex);
        if (!userInterface.inheritedCanWritePex)
            out.putBool(106, userInterface.canWritePex);
            
        out.putBool(112, userInterface.inheritedEditNode);
        if (!userInterface.inheritedEditNode)
            out.putBool(111, userInterface.editNode);

        out.putBool(109, userInterface.inheritedCanUploadPex);
        if (!userInterface.inheritedCanUploadPex)
            out.putBool(108, userInterface.canUploadPex);

        out.putBool(103, userInterface.inheritedCanViewDataHistory);
        if (!userInterface.inheritedCanViewDataHistory)
            out.putBool(102, userInterface.canViewDataHistory);

        out.putBool(105, userInterface.inheritedCanViewMetadataHistory);
        if (!userInterface.inheritedCanViewMetadataHistory)
            out.putBool(104, userInterface.canViewMetadataHistory);
            
        out.putEmpty(45);
        out.putBool(80, singleLogin);
        out.putInt32(110, possibleLoginCount);
        out.putBool(81, changePasswordOnLogin);
        out.putBool(51, true);
        out.putBool(52, locked);

        // Точка входа пишется в настройки, только если в таблице нет отдельных полей для неё
        if (!inheritedStartup && usersTable.field(14) == null) {
            var data = new ByteArrayOutputStream();
            var subStream = new TaggedWriter(data);
            subStream.putEmpty(1);
            subStream.putDouble(151, rootNode);
            subStream.putEmpty(2);
            subStream.putDouble(151, startNode);
            subStream.putInt32(3, startAction);
            subStream.putEmpty(4);
            subStream.putDouble(151, startScript);
            subStream.putEmpty(12);
            subStream.putDouble(151, webStartNode);
            subStream.flush();
            out.putRaw(83, data.internalBuffer(), data.size());
        }

        out.flush();
    }

    //#endregion

    //#region JavaScript functions

    public void save() throws Throwable {
        // A missing table structure is an error, but a disabled users table makes save() a silent
        // no-op.
        if (usersTable.table() == null)
          throw new InformException("Не настроена структура таблицы пользователей");
        if (!usersTable.enabled())
            return;
        FieldDescriptor recordId = usersTable.pkfield();
        FieldDescriptor fdId = usersTable.field(0);
        FieldDescriptor fdLocked = usersTable.field(4);
        FieldDescriptor fdSettings = usersTable.field(3);
        
        if (fdId == null)
            throw new InformException("Не настроено поле идентификатора пользователя");
        if (fdLocked == null)
            throw new InformException("Не настроено поле блокировки пользователя");
        if (fdSettings == null)
            throw new InformException("Не настроено поле настроек пользователя");
        // A separate record-id column is filled only when the primary key exists and is not the
        // user-id field. It then receives a newly generated value, apart from the user id.
        boolean useRecordId = recordId != null && recordId != fdId;

        var content = new ByteArrayOutputStream();
        getSettingContent(content);

        var values = new StringBuilder();
        var sql = new SqlStringBuilder();

        // The column list and the "?" list are built in the same conditional order as the
        // parameter binding below. Adding, removing or reordering a field means changing all
        // three, or the values go into the wrong columns.
        sql.append("insert into ").appendFull(usersTable.table()).append(" (");
        if (useRecordId) {
            sql.append(recordId).append(", ");
            values.append("?,");
        }
        sql.append(fdId).append(", ");
        values.append("?");
        
        var fdLogin = usersTable.field(1);
        if (fdLogin != null) {
          sql.append(fdLogin).append(", ");
          values.append(",?");
        }
        var fdGroup = usersTable.field(2);
        if (fdGroup != null) {
            sql.append(fdGroup).append(", ");
            values.append(",?");
        }
        sql.append(fdLocked).append(", ");
        values.append(",?");
        var fdActiveDirectory = usersTable.field(13);
        if (fdActiveDirectory != null) {
            sql.append(fdActiveDirectory).append(", ");
            values.append(",?");
        }
        var fdInheritedStartup = usersTable.field(14);
        if (fdInheritedStartup != null) {
            sql.append(fdInheritedStartup).append(", ");
            values.append(",?");
        }
        var fdRootNode = usersTable.field(15);
        if (fdRootNode != null) {
            sql.append(fdRootNode).append(", ");
            values.append(",?");
        }
        var fdStartNode = usersTable.field(16);
        if (fdStartNode != null) {
            sql.append(fdStartNode).append(", ");
            values.append(",?");
        }
        var fdStartAction = usersTable.field(17);
        if (fdStartAction != null) {
            sql.append(fdStartAction).append(", ");
            values.append(",?");
        }
        var fdStartScript = usersTable.field(18);
        if (fdStartScript != null) {
            sql.append(fdStartScript).append(", ");
            values.append(",?");
        }
        var fdStartWebNode = usersTable.field(19);
        if (fdStartWebNode != null) {
            sql.append(fdStartWebNode).append(", ");
            values.append(",?");
        }
        var fdFIO = usersTable.field(5);
        if (fdFIO != null) {
            sql.append(fdFIO).append(", ");
            values.append(",?");
        }
        var fdPhone = usersTable.field(8);
        if (fdPhone != null) {
            sql.append(fdPhone).append(", ");
            values.append(",?");
        }
        var fdEMail = usersTable.field(9);
        if (fdEMail != null) {
            sql.append(fdEMail).append(", ");
            values.append(",?");
        }
        sql.append(fdSettings);
        values.append(",?");
        
        sql.append(") values (" + values + ")");
        
        double [] rolePrimaryKeys = null;
    	SqlStringBuilder rolesSql = null;
		// Role rows are prepared only when there is at least one role and the roles table is
		// enabled, which matches the marker-tag branch in getSettingContent. When the table has a
		// primary key, one id is generated per role in advance.
		if (!roles.isEmpty() && rolesTable != null && rolesTable.enabled()) {
			rolesSql = new SqlStringBuilder();
			rolesSql.append("insert into ").appendFull(rolesTable.table()).append('(');
			if (rolesTable.primaryKey() != null) {
				rolesSql.append(rolesTable.primaryKey()).append(", ");
				rolePrimaryKeys = new double[roles.getCount()];
				for (int i = 0; i < rolePrimaryKeys.length; ++i)
					rolePrimaryKeys[i] = Core.generateId();
			}
			rolesSql.append(rolesTable.field(0)).append(", ").append(rolesTable.field(1)).append(") values (");
			if (rolePrimaryKeys != null)
				rolesSql.append("?,");
			rolesSql.append("?,?)");
		}
        
        DatabaseConnection connection = usersTable.table().getDatabaseDescriptor().connect(ssHost, "UsersTable.insertUser");
        try {
            PreparedStatement statement = connection.prepareStatement("UsersTable.insertUser", sql.toString());
            try {
            	// The parameter index is advanced before each bind, so it follows the placeholder
            	// order exactly.
            	int i = 0;
            	if (useRecordId) {
            		i++;
            		statement.setDouble(i, Core.generateId());
            	}
                i++;
                statement.setDouble(i, id);
                if (fdLogin != null) {
                    if (Strings.isVoid(login)) {
                        i++;
                        statement.setString(i, "");
                    } else {
                        i++;
                        statement.setString(i, login);
                    }
                }
                if (fdGroup != null) {
                    i++;
                    statement.setDouble(i, stdGroup);
                }
                i++;
                statement.setBoolean(i, locked);
                if (fdActiveDirectory != null) {
                    i++;
                    statement.setBoolean(i, activeDirectory);
                }
                if (fdInheritedStartup != null) {
                    i++;
                    statement.setBoolean(i, inheritedStartup);
                }
                if (fdRootNode != null) {
                    // When startup settings are inherited, the startup columns are set to SQL NULL
                    // rather than to the stored numbers.
                    if (inheritedStartup) {
                    	i++;
                    	statement.setNull(i, SqlDataType.DOUBLE);
                    } else {
                    	i++;
                    	statement.setDouble(i, rootNode);
                    }
                }
                if (fdStartNode != null) {
                    if (inheritedStartup) {
                    	i++;
                    	statement.setNull(i, SqlDataType.DOUBLE);
                    } else {
                    	i++;
                    	statement.setDouble(i, startNode);
                    }
                }
                if (fdStartAction != null) {
                    if (inheritedStartup) {
                    	i++;
                        statement.setNull(i, SqlDataType.INTEGER);
                    } else {
                    	i++;
                        statement.setInt(i, startAction);
                    }
                }
                if (fdStartScript != null) {
                    if (inheritedStartup) {
                    	i++;
                    	statement.setNull(i, SqlDataType.DOUBLE);
                    } else {
                    	i++;
                    	statement.setDouble(i, startScript);
                    }
                }
                if (fdStartWebNode != null) {
                    if (inheritedStartup) {
                    	i++;
                        statement.setNull(i, SqlDataType.DOUBLE);
                    } else {
                    	i++;
                    	statement.setDouble(i, webStartNode);
                    }
                }
                if (fdFIO != null) {
                	i++;
                    // A null fio, phone or email is stored as an empty string, not as SQL NULL.
                    statement.setString(i, fio == null ? "" : fio);
                }
                if (fdPhone != null) {
                	i++;
                    statement.setString(i, phone == null ? "" : phone);
                }
                if (fdEMail != null) {
                	i++;
                    statement.setString(i, email == null ? "" : email);
                }
                i++;
                statement.setBlob(i, content.internalBuffer(), content.size());
                statement.executeUpdate(ssContext);
            } finally {
                statement.close();
            }
            if (rolesSql != null) {
				statement = connection.prepareStatement("RolesTable.insertRoles", rolesSql.toString());
				try {
					boolean needBatch = false;
					int roleIndex = 0;
					// addBatch is called before each role except the first, and the last role is
					// left bound for executeUpdate. Adding a batch after the loop as well would
					// insert the last role twice.
					for (Double role : roles.arrayList()) {
						if (needBatch)
							statement.addBatch();
						else
							needBatch = true;
						int index = 0;
						if (rolePrimaryKeys != null)
							statement.setDouble(++index, rolePrimaryKeys[roleIndex]);
						statement.setDouble(++index, id);
						statement.setDouble(++index, role);
						++roleIndex;
					}
					statement.executeUpdate(ssContext);
				} finally {
					statement.close();
				}
            }
            // The user row and the role rows are committed together. If an exception occurs before
            // this line, the connection is closed without a commit.
            connection.commit();
        } finally {
            connection.close();
        }
    } // save()

    private final static String[] availJSFunctionsNames = {
            "save"
    };

    private static final String[] jsRWProperties = {
        "activeDirectory",
        "changePasswordOnLogin",
        "locked",
        "fio",
        "phone",
        "email",
        "inheritedStartup",
        "startupRootNodeId",
        "startupStartNodeId",
        "startupStartNodeAction",
        "startupScriptId",
        "startupStartWebNodeId",
        "canSetupUser",
        "canCreateAnyNodes",
        "canCreateNodeTypes",
        "canWritePublicFilters",
        "canViewMetadataHistory",
        "canViewDataHistory",
        "canUploadPex",
        "canWritePex",
        "editNode",
        "savePerRecord",
        "simplePopup",
        "inheritedCanSetupUser",
        "inheritedCanCreateNodes",
        "inheritedCanWritePublicFilters",
        "inheritedCanViewMetadataHistory",
        "inheritedCanViewDataHistory",
        "inheritedCanUploadPex",
        "inheritedCanWritePex",
        "inheritedEditNode",
        "inheritedSavePerRecord",
        "inheritedSimplePopup",
        "stdGroup",
        "singleLogin",
        "possibleLoginCount",
        "accessLevel",
        "login",
        "password",
    };

    private static final String[] jsRProperties = {
        "id",
        "roles",
        "constants",
    };

    //#endregion
}
