package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Выполняет указанный в запросе серверный скрипт.
 * Результатом выполнения является возвращаемое функцией onExecute значение.
 * Если в процессе выполнения скрипта остались несохраненные изменения в БД, то выбрасывается исключение
 * и изменения не фиксируются.
 */
public class ServerScriptExecutor
{
/**
 * Выполняет серверный модуль указанного типа.
 * @param ssContext Контекст выполнения.
 * @param sessionId Идентификатор сессии.
 * @param moduleID Идентификатор серверного модуля.
 * @param inputParametersContent Входные параметры модуля.
 * @param ssHost Серверный хост.
 * @return Результат выполнения модуля.
 * @throws Throwable при ошибке выполнения модуля
 */
public static Object execute(SSContext ssContext, int sessionId, double moduleID, byte[] inputParametersContent, ServerSideHost ssHost) throws Throwable
	{
	//Если модуль не существует, то вернем undefined, дабы не пугать пользователя
	Object result = Undefined.instance;

	Node ssNode = MtdEngine.getNode(moduleID);
	//47 - тип узла серверного модуля
	if (ssNode != null && (ssNode.getType() == NodeType.SERVER_TASK))
		{
		// Each enterContext must be matched by Context.exit, which is done in the outer finally on
		// every path.
		Context cx = Core.asmoJsContextFactory.enterContext();

		//Откроем транзакцию и вообще возьмем из пула
		AbstractConnectionManager dbManager = null;
		// The outer finally releases the connections and exits the context even if node creation
		// or scope setup throws.
		try
			{
			dbManager = ConnectionManager.capture(sessionId, ssHost, "ServerScriptExecutor");
			ServerTask node = new ServerTask(ssContext, moduleID, ssHost, dbManager, null);
			ScriptableObject toplevelScope = ScriptableRequest.createTopLevelScope(cx, node, ssHost, dbManager);

			if (ssHost instanceof ScriptableHost)
				{
				ScriptableHost scriptableHost = (ScriptableHost)ssHost;
				scriptableHost.setTopLevelScope(toplevelScope);
				}

			try
				{
				//Выполним загрузку параметров и выполнение скрипта
				//Константы не передаем
				node.setConstantsContent(new byte[0]);
				node.load();

				if (inputParametersContent != null)
					node.getParameters().loadParametersValues(null, new TaggedReader(inputParametersContent), ssHost);

				//Задаем верхний scope в качестве parent для ноды
				node.setParentScope(toplevelScope);
				if (ssHost instanceof ScriptableHost)
					{
					((ScriptableHost)ssHost).setConstants(node.getConstants());
					}

				// Running the script body defines its functions, including the onExecute handler
				// called next.
				node.executeScript(cx);

				if (node.getOnExecute() != null && node.getOnExecute().length() > 0)
					{
					result = ScriptableObject.callMethod(node, node.getOnExecute(), Context.emptyArgs);

					//Если несохраненные изменения в БД есть, то отказываемся от фиксации транзакции.
					if (dbManager.hasModifications())
						{
						StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ");
						message.append(ssNode.toLogString());

						//Построим отчет по измененным таблицам
						Set<Double> dsIds = new HashSet<>();
						String delimiter = "";
						for (Row r : dbManager.getModifiedRows())
							{
							dsIds.add(r.getTableDescriptor().getNodeId());
							}
						if (dsIds.size() > 1)
							message.append(" в таблицах ");
						else
							message.append(" в таблице ");

						for (Double dsId : dsIds)
							{
							message.append(String.format("%s%s", delimiter, NumberConverter.doubleToString(dsId)));
							delimiter = ", ";
							}

						throw new InformException(message.toString());
						}

					//Если дошли сюда, то все ОК. Зафиксируем изменения:
					dbManager.commit();
					}
				else
					throw new InformException(String.format("Не назначен обработчик события onExecute для %s", ssNode.toLogString()));

				return result;
				}
			finally
				{
				// The node is closed before connections are released and the context is exited.
				node.close();
				}
			}
		finally
			{
			//Вернем пул соединений
			try
				{
				if (dbManager != null)
					dbManager.release();

				//Выйдем из контекста
				Context.exit();
				}
			catch (Throwable ex)
				{
				// Cleanup errors are only logged so they do not replace the result or the original
				// exception.
				Core.logger.error(null, ex);
				}

			}
		}
	return result;
	}

/**
 * Splits execute into init, execute and close for callers driving the steps themselves. close must
 * follow init even when execute throws.
 */
public static class Worker
	{
	private final SSContext ssContext;
	private final int sessionId;
	private final double moduleID;
	private final byte[] inputParametersContent;
	private final ServerSideHost ssHost;
	private final Node ssNode;

	private Context cx = null;
	private AbstractConnectionManager dbManager = null;
	private ServerTask node = null;
	private ScriptableObject toplevelScope = null;

	public Worker(SSContext ssContext, int sessionId, double moduleID, byte[] inputParametersContent,
	              ServerSideHost ssHost)
		{
		this.ssContext = ssContext;
		this.sessionId = sessionId;
		this.moduleID = moduleID;
		this.inputParametersContent = inputParametersContent;
		this.ssHost = ssHost;
		this.ssNode = MtdEngine.getNode(moduleID);
		}

	/**
	 * Returns false and acquires nothing when the module is missing or not of type 47; then
	 * execute must not be called, because node and dbManager stay null.
	 */
	public boolean init()
		{
		//47 - тип узла серверного модуля
		if (ssNode != null && (ssNode.getType() == NodeType.SERVER_TASK))
			{
			// Enters the script context on the calling thread, so close must run on the same
			// thread.
			cx = Core.asmoJsContextFactory.enterContext();

			//Откроем транзакцию и вообще возьмем из пула
			try
				{
				this.dbManager = ConnectionManager.capture(sessionId, ssHost, "ServerScriptExecutor");
				this.node = new ServerTask(ssContext, moduleID, ssHost, dbManager, null);
				this.toplevelScope = ScriptableRequest.createTopLevelScope(cx, node, ssHost, dbManager);
				}
			catch (Throwable e)
				{
				close();
				throw e;
				}

			if (ssHost instanceof ScriptableHost)
				{
				ScriptableHost scriptableHost = (ScriptableHost)ssHost;
				scriptableHost.setTopLevelScope(this.toplevelScope);
				}

			return true;
			}

		return false;
		}

	public Object execute() throws IOException, SQLException
		{
		Object result = Undefined.instance;

		//Выполним загрузку параметров и выполнение скрипта
		//Константы не передаем
		node.setConstantsContent(new byte[0]);
		node.load();

		if (inputParametersContent != null)
			node.getParameters().loadParametersValues(null, new TaggedReader(inputParametersContent), ssHost);

		//Задаем верхний scope в качестве parent для ноды
		node.setParentScope(toplevelScope);
		if (ssHost instanceof ScriptableHost)
			{
			((ScriptableHost)ssHost).setConstants(node.getConstants());
			}

		node.executeScript(cx);

		if (node.getOnExecute() != null && node.getOnExecute().length() > 0)
			{
			result = ScriptableObject.callMethod(node, node.getOnExecute(), Context.emptyArgs);

			//Если несохраненные изменения в БД есть, то отказываемся от фиксации транзакции.
			if (dbManager.hasModifications())
				{
				StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ");
				message.append(ssNode.toLogString());

				//Построим отчет по измененным таблицам
				Set<Double> dsIds = new HashSet<>();
				String delimiter = "";
				for (Row r : dbManager.getModifiedRows())
					{
					dsIds.add(r.getTableDescriptor().getNodeId());
					}
				if (dsIds.size() > 1)
					message.append(" в таблицах ");
				else
					message.append(" в таблице ");

				for (Double dsId : dsIds)
					{
					message.append(String.format("%s%s", delimiter, NumberConverter.doubleToString(dsId)));
					delimiter = ", ";
					}

				throw new InformException(message.toString());
				}

			//Если дошли сюда, то все ОК. Зафиксируем изменения:
			dbManager.commit();
			}
		else
			throw new InformException(String.format("Не назначен обработчик события onExecute для %s", ssNode.toLogString()));

		return result;
		}

	/**
	 * Context.exit runs even when init returned false, that is, when no context was entered here.
	 */
	public void close()
		{
		if (this.node != null)
			this.node.close();

		try
			{
			if (this.dbManager != null)
				this.dbManager.release();

			//Выйдем из контекста
			Context.exit();
			}
		catch (Throwable ex)
			{
			Core.logger.error(null, ex);
			}
		}
	}
}
