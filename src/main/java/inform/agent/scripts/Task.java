package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

import java.io.Closeable;
import java.util.Collection;

import org.mozilla.javascript.ScriptableObject;

public interface Task {
    /**
     * Возвращает идентификатор связанного с задачей объекта в MetaTree
     *
     * @return идентификатор
     */
    double nodeId();

    /**
     * Возвращает {@link Task} родительской задачи или <code>null</code> если объект является корневым.
     *
     * @return родительская задача
     */
    Task parentTask();

    /**
     * Возвращает {@link ServerSideHost} обслуживающий задачу
     */
    ServerSideHost getHost();

    /**
     * Возвращает {@link AbstractConnectionManager} для текущей сессии связанной с задачей
     */
    AbstractConnectionManager getDBManager();

    /**
     * Возвращает объект {@link Database} по его идентификатору, связанный с задачей
     *
     * @param databaseId идентификатор
     * @return объект
     */
    Database getDatabase(double databaseId);

	/**
     * Возвращает параметры задачи
     *
     * @return параметры
     */
    ParametersList getParameters();

    /**
     * Возвращает константы задачи
     *
     * @return константы
     */
    Constants getConstants();

    /**
     * Constants as raw bytes, unlike getConstants, which returns an object.
     */
    byte[] getConstantsContent();

    DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey);

    /**
     * Ids are issued per task; updateId lets a caller set the counter from an id known elsewhere.
     */
    int generateId();

    void updateId(int id);

    /**
     * Releases a temporary object from the task.
     */
    void detach(Object temporary);

    /**
     * Регистрация объекта {@link Closeable} связанного с задачей
     *
     * @param closeable объект для закрытия
     */
    void registerCloseable(Closeable closeable);

    /**
     * Дерегистрация объекта {@link Closeable} из списка связанных с задачей
     *
     * @param closeable объект для дерегистрации
     */
    void detachCloseable(Closeable closeable);

    /**
     * Включает профайлер для задачи
     */
    void setDatasourceProfile();

    /**
     * Возвращает true если для задачи включён профайлер
     *
     * @return true, если профайлер включён
     */
    boolean isDatasourceProfile();

	/**
     * Добавляет запрос, помещаемый
     * в профайл
     *
     * @param flags          флаги формирования запроса
     * @param datamodelId    идентификатор datamodel
     * @param datasourceId   идентификатор datasource
     * @param recordId       идентификатор записи
     * @return профайл
     */
    DatasourceProfile addDatasourceProfile(int flags, double datamodelId, double datasourceId, double recordId);

	/**
     * Добавляет запрос в профайл директории
     */
    DirectoryProfile addDirectory(double datasourceId, double directoryDatasourceId);

    /**
     * Возвращает профайл запросов
     *
     * @return профайл
     */
    String getProfile();

    /**
     * Возвращает <code>ComponentList</code>
     *
     * @return <code>ComponentList</code>
     */
    ComponentList getComponents();

    /**
     * Scriptable objects created dynamically and held by the task.
     */
    Collection<ScriptableObject> getDynamical();
}
