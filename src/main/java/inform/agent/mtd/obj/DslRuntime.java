/*
 * Evaluates a node's DSL text, supplied by the caller instead of read from the node, as JavaScript
 * in Rhino, and converts between that text and the node's tagged binary content. Static entry
 * points choose a subclass through createRuntime, call evaluateContent, read the result through
 * getContent or getObjectContent, and close the runtime in a finally block. Subclasses call
 * evaluateRegions, which enters a Rhino context, builds the top-level scope, registers public
 * properties, runs the text between two region markers and calls back while the scope still
 * exists. The host-task overrides after evaluateRegions all throw IllegalStateException.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.search.DslRuntimeSearch;
import inform.agent.mtd.obj.ssmodule.DServerModule;
import inform.agent.mtd.obj.ssmodule.DslRuntimeServerModule;
import inform.agent.mtd.obj.table.DTable;
import inform.agent.mtd.obj.table.DslRuntimeTable;
import inform.agent.scripts.ComponentList;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Database;
import inform.agent.scripts.GenericServerSideExecutable;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.Task;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Вычислитель DSL. Предназначен для вычисления сценариев в составе узла,
 * текстовое представление которых передаётся извне, а не берётся из объекта
 * узла.
 */

public abstract class DslRuntime extends GenericServerSideExecutable implements Task
{
	// -----------------------------------------------------------------------------
	// Task.getParentScope
	// -----------------------------------------------------------------------------

	@Override
	public Scriptable getParentScope()
	{
		// Within evaluateRegions this is set before any script runs and cleared in its finally
		// block.
		return topLevelScope;
	}

	/**
	 * Evaluates the text, then returns the bytes built by the subclass's getContent. No parent
	 * context or task is passed, so the runtime stands alone.
	 */
	public static byte[] getContent(ServerSideHost ssHost, double nodeId, int nodeType, String nodeName,
			String dslContent) throws Exception
	{
		DslRuntime runtime = DslRuntime.createRuntime(null, null, ssHost, nodeId, nodeType, nodeName, dslContent);
		try
		{
			runtime.evaluateContent();
			return runtime.getContent();
		} finally
		{
			// close runs even when evaluation or conversion throws.
			runtime.close();
		}
	}

	/**
	 * Receives the object built from the text; returning false means nothing changed, and
	 * doRefactoring then returns the input text itself instead of regenerating it.
	 */
	@FunctionalInterface
	public static interface DslRefactoring
	{
		public boolean evaluated(DItem object) throws Exception;
	}

	/**
	 * Evaluates the text into an object, lets the callback change it, then writes the object back
	 * as DSL text with storeTextContent.
	 */
	public static String doRefactoring(ServerSideHost ssHost, double nodeId, int nodeType, String nodeName,
			String dslContent, DslRefactoring refactoring) throws Exception
	{
		DslRuntime runtime = DslRuntime.createRuntime(null, null, ssHost, nodeId, nodeType, nodeName, dslContent);
		try
		{
			runtime.evaluateContent();
			DItem object = runtime.getObjectContent();
			if (!refactoring.evaluated(object))
				return dslContent;
			StringBuilder textContent = new StringBuilder();
			object.storeTextContent(0, textContent, 0, false);
			return textContent.toString();
		} finally
		{
			runtime.close();
		}
	}

	/**
	 * Turns tagged binary content into DSL text by loading it into the object type that matches
	 * the node and writing that object as text.
	 */
	public static String getDslPresentation(ServerSideHost ssHost, double nodeId, String nodeName, int nodeType,
			byte[] content)
	{
		switch (nodeType)
		{
		case NodeType.FORM:
		case NodeType.TABLE:
		case NodeType.REPORT:
		case NodeType.FIND:
		case NodeType.SERVER_TASK:
			StringBuilder textContent = new StringBuilder();
			try
			{
				switch (nodeType)
				{
				case NodeType.FORM:
				{
					// Сначала вычитываем данные
					DForm form = new DForm();
					form.loadTaggedContent(new TaggedReader(content));
					form.storeTextContent(0, textContent, 0, false);
					break;
				}

				case NodeType.TABLE:
				{
					// Сначала вычитываем данные
					DTable table = new DTable();
					table.loadTaggedContent(new TaggedReader(content));
					table.storeTextContent(0, textContent, 0, false);
					break;
				}

				case NodeType.FIND:
				{
					// Сначала вычитываем данные
					DSearch search = new DSearch(ssHost);
					search.loadTaggedContent(new TaggedReader(content));
					search.storeTextContent(0, textContent, 0, false);
					break;
				}

				case NodeType.SERVER_TASK:
				{
					// Сначала вычитываем данные
					DServerModule serverModule = new DServerModule();
					serverModule.loadTaggedContent(new TaggedReader(content));
					serverModule.storeTextContent(0, textContent, 0, false);
					break;
				}
				}
			} catch (IOException e)
			{
				// The method declares no checked exceptions, so a read failure is rethrown
				// wrapped.
				throw InformException.wrap(e);
			}
			return textContent.toString();
		// Unsupported types fail with a detail built from the bracketed node id, the name if
		// present and the type's title.
		default:
			StringBuilder detail = new StringBuilder();
			detail.append('[').append(NumberConverter.doubleToString(nodeId)).append(']');
			if (nodeName != null)
				detail.append(nodeName);
			detail.append("\nТип узла ")
					.append(DPropertyEnum.mapValue(nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES));
			throw new InformException("DSL не поддерживается для данного типа узла").detail(detail.toString());
		}
	}

	/**
	 * Takes the id, type and name from the node.
	 */
	public static byte[] getContent(ServerSideHost ssHost, BasicNode node, String dslContent) throws Exception
	{
		return getContent(ssHost, node.getId(), node.getType(), node.getName(), dslContent);
	}

	/**
	 * Evaluates only to raise errors in the text; nothing is returned. Unlike the other entry
	 * points it passes the caller's context and task into the runtime.
	 */
	public static void checkDslContent(SSContext parentContext, Task parentTask, ServerSideHost ssHost, BasicNode node,
			String dslContent) throws Exception
	{
		DslRuntime runtime = DslRuntime.createRuntime(parentContext, parentTask, ssHost, node.getId(), node.getType(),
				node.getName(), dslContent);
		try
		{
			runtime.evaluateContent();
		} finally
		{
			runtime.close();
		}
	}

	/**
	 * A null dslContent is reported through MtdEngine.throwDetailError before any subclass is
	 * chosen; the node type then selects one of four subclasses.
	 */
	protected static DslRuntime createRuntime(SSContext parentContext, Task parentTask, ServerSideHost ssHost,
			double nodeId, int nodeType, String nodeName, String dslContent)
	{
		if (dslContent == null)
			MtdEngine.throwDetailError("Узел не содержит текстовое представление", nodeId);

		final DslRuntime runtime;
		switch (nodeType)
		{
		case NodeType.FORM:
			runtime = new DslRuntimeForm(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
			break;

		case NodeType.TABLE:
			runtime = new DslRuntimeTable(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
			break;

		case NodeType.FIND:
			runtime = new DslRuntimeSearch(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
			break;

		case NodeType.SERVER_TASK:
			runtime = new DslRuntimeServerModule(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName,
					dslContent);
			break;

		// Other types are rejected with the node's log name and the type title in the detail.
		default:
			StringBuilder detail = new StringBuilder();
			MtdEngine.appendNodeNameForLog(detail, nodeId);
			detail.append("\nТип узла ").append(
					DPropertyEnum.mapValue(nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES));
			throw new InformException("DSL не поддерживается для данного типа узла").detail(detail.toString());

		}
		return runtime;
	}

	// -----------------------------------------------------------------------------
	// DslRuntime.getRegionOffsets
	// -----------------------------------------------------------------------------

	private static int[] getRegionOffsets(String mergedDsl, String section)
	{
		// Returns the start and end of a section's body, or null if either marker is missing.
		// Example: for "//#region A\nx=1;\n//#endregion A\n", the start marker with its newline is
		// 12 characters, so the body starts at 12; the end search finds "\n//#endregion A\n" at
		// 16, giving substring(12, 16) = "x=1;".
		int beginOffset, endOffset;

		// Первое, что нужно найти в тексте - начало нужной секции. Оно может
		// быть либо в самом начале текста, либо в начале любой следующей строки

		String region = "//#region " + section + "\n";

		// A marker at the very start has no newline before it, so it is tested on its own;
		// elsewhere the leading newline makes sure the marker begins a line.
		if (mergedDsl.startsWith(region))
			beginOffset = 0;
		else
		{
			region = "\n//#region " + section + "\n";
			beginOffset = mergedDsl.indexOf(region);
			if (beginOffset < 0)
				return null;
		}

		// На этом этапе нам известно смещение начала директивы для региона
		// Сдвигаемся на длину директивы и ее перевод строки
		beginOffset += region.length();

		// Теперь нужно найти конец секции. Строка с признаком конца секции
		// начиная с beginOffset
		region = "\n//#endregion " + section + "\n";
		// Searching from beginOffset keeps the end marker after the start marker; the result is
		// the position of the newline before it, so that newline is left out of the body.
		endOffset = mergedDsl.indexOf(region, beginOffset);

		// Если конец не найден, директива конца может стоять в самом конце
		// текста без завершающего перевода строки
		if (endOffset < 0)
		{
			// Если текст завершается переводом строки, такой директивы быть не может

			if (mergedDsl.charAt(mergedDsl.length() - 1) != '\n')
			{
				// Проверяем, не завершается ли текст директивой конца секции

				region = "\n//#endregion " + section;
				// Here the +1 moves past the newline, so the body keeps its final newline: for
				// "//#region A\nx=1;\n//#endregion A" (length 31) the end is 31 - 15 + 1 = 17 and
				// the body is "x=1;\n".
				if (mergedDsl.endsWith(region))
					endOffset = mergedDsl.length() - region.length() + 1;
				else
				{
					// Директива конца секции без предшествующего перевода строки

					region = "//#endregion " + section;
					if (mergedDsl.endsWith(region))
						endOffset = mergedDsl.length() - region.length() + 1;
				}
			}

			// Если все еще не нашли конец, возвращаем признак отсутствия секции
			if (endOffset < 0)
				return null;
		}

		return new int[] { beginOffset, endOffset };

	}

	/**
	 * Returns the text from the earliest start to the latest end of two sections and stores that
	 * start in offset[0]; null if either section is missing. If section A's body spans 12 to 16
	 * and B's spans 40 to 55, the result is substring(12, 55), which includes A's end marker and
	 * B's start marker in between. Passing the same name twice yields a single section.
	 */
	protected static String extractRegions(String mergedDsl, String beginSection, String endSection, int[] offset)
	{
		// Определяем смещения начала и конца для первой и последней секций.
		int[] begin = getRegionOffsets(mergedDsl, beginSection);
		if (begin == null)
			return null;
		int[] end = getRegionOffsets(mergedDsl, endSection);
		if (end == null)
			return null;

		// Определяем максимальную границу для обеих секций
		int beginOffset = Math.min(begin[0], end[0]);
		int endOffset = Math.max(begin[1], end[1]);

		// Устанавливаем смещение начала полученной секции

		offset[0] = beginOffset;

		// Вот собственно само возвращаемое значение.
		return mergedDsl.substring(beginOffset, endOffset);
	}

	// Поля
	protected final String dslContent;
	protected final int nodeType;
	/**
	 * Used as the Rhino source name and in error messages: the node id in brackets followed by the
	 * name, or by nothing when the name is null.
	 */
	protected final String dslTitle;

	/**
	 * The context and scope exist only during evaluateRegions, which enters and creates them and
	 * nulls them in its finally block.
	 */
	protected Context context = null;
	protected Scriptable topLevelScope = null;

	// Смещение начала извлечённых регионов в тексте

	protected final int[] offsets
			= new int[] { -1, -1 };

	/**
	 * Конструктор
	 * 
	 * @param parentContext - родительский контекст
	 * @param parentTask - родительское задание
	 * @param ssHost - связанная архитектура
	 * @param nodeId - идентификатор узла
	 * @param nodeType - тип узла
	 * @param nodeName - название узла для целей протоколирования
	 * @param dslContent - текстовое представление узла
	 */

	protected DslRuntime(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType,
			String nodeName,
			String dslContent)
	{
		super(parentContext, 10, nodeId, ssHost, parentTask);
		this.dslContent = dslContent;
		this.nodeType = nodeType;
		this.dslTitle = "[" + NumberConverter.doubleToString(nodeId) + "]" + (nodeName == null ? "" : nodeName);
	}

	// ----------------------------------------------------------------------------
	// DslRuntime.evaluateContent
	// Вычисление скрипта
	// ----------------------------------------------------------------------------

	protected abstract void evaluateContent() throws Exception;

	/**
	 * The static getContent calls this only after evaluateContent has run.
	 */
	protected abstract byte[] getContent() throws Exception;

	/**
	 * doRefactoring passes this object to its callback and then writes it back as text.
	 */
	protected abstract DItem getObjectContent();

	protected void createTopLevelScope()
	{
		// The entered context is passed in, so this must run after enterContext, as
		// evaluateRegions does.
		topLevelScope = ScriptableRequest.createTopLevelScopeForDsl(context, this, ssHost);
	}

	// ----------------------------------------------------------------------------
	// DslRuntime.closeTopLevelScope
	// Вспомогательные функции
	// ----------------------------------------------------------------------------

	protected void closeTopLevelScope()
	{
		// This only drops references; leaving the Rhino context is done by Context.exit in
		// evaluateRegions.
		context = null;

		topLevelScope = null;
	}

	// ----------------------------------------------------------------------------
	// DslRuntime.getJavaScriptObject
	// ----------------------------------------------------------------------------

	protected Object getJavaScriptObject(String name)
	{
		// Only names defined on the scope object itself are found; anything else gives null. The
		// scope exists only while evaluateRegions runs.
		if (topLevelScope.has(name, null))
			return topLevelScope.get(name, topLevelScope);
		else
			return null;
	}

	/**
	 * Runs inside the entered context after the region text, so it can read script results with
	 * getJavaScriptObject before the scope is discarded.
	 */
	@FunctionalInterface
	protected interface RegionsEvaluated
	{
		public void evaluated() throws Exception;
	}

	/**
	 * The order is needed: the context is entered before the scope is created, and each public
	 * property is registered as a read-only constant under its own name before the text runs, so
	 * scripts can refer to it. The callback runs before the finally block discards the scope.
	 * beginTitle appears only in error messages.
	 */
	protected void evaluateRegions(String beginSection, String beginTitle, String endSection,
			ArrayList<DProperty> publicIds, RegionsEvaluated callback)
			throws Exception
	{
		// enterContext binds a Rhino context to the current thread; the Context.exit in the
		// finally block undoes this on every path.
		context = Core.asmoJsContextFactory.enterContext();
		try
		{
			createTopLevelScope();

			// Регистрируем все открытые идентификаторы текущей сущности в рантайме
			for (DProperty property : publicIds)
				ScriptableObject.putConstProperty(topLevelScope, property.getPropName(), property);

			// Извлекаем нужные регионы и вычисляем их

			String dsl = extractRegions(dslContent, beginSection, endSection, offsets);
			// When isVoid holds for the extracted text, nothing is evaluated but the callback
			// still runs.
			if (!Strings.isVoid(dsl))
				context.evaluateString(topLevelScope, dsl, dslTitle + " - region " + beginSection, 1, null);

			// Сообщаем, что регионы вычислены
			callback.evaluated();
		} catch (RhinoException e)
		{
			// Берём сообщение исходного исключения, если оно не RhinoException,
			// иначе подробности самого RhinoException

			Throwable cause = e.getCause();
			String text = cause == null || cause instanceof RhinoException ? e.details() : cause.getMessage();
			// A non-empty message is appended after a CRLF; otherwise the message ends at the
			// location.
			String errorText = Strings.isVoid(text) ? "" : ":\r\n" + text;

			throw new InformException(
					"Ошибка в текстовом представлении "
							+ DPropertyEnum.mapValue(nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES_GENITIVE) + " \""
							+ dslTitle + "\" (" + beginTitle + ", " + e.lineNumber() + " : " + e.columnNumber() + ")"
							+ errorText,
					e);
		} catch (Throwable e)
		{
			// Failures that are not RhinoExceptions, including those from the callback, carry no
			// position, so only the section title is reported.
			String text = e.getMessage();
			String errorText = Strings.isVoid(text) ? "" : ":\r\n" + text;
			throw new InformException(
					"Ошибка в текстовом представлении "
							+ DPropertyEnum.mapValue(nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES_GENITIVE) + " \""
							+ dslTitle + "\" (секция " + beginTitle + ")"
							+ errorText,
					e);
		} finally
		{
			// Exit runs before the fields are cleared, on success and on both failure paths.
			Context.exit();
			closeTopLevelScope();
		}
	}

	@Override
	public void commitTransaction()
	{
		// The host task's transactions are unavailable during DSL evaluation; each of these
		// overrides throws IllegalStateException with no message.
		throw new IllegalStateException();

	}

	@Override
	public void startTransaction()
	{
		throw new IllegalStateException();

	}

	@Override
	public void rollbackTransaction()
	{
		throw new IllegalStateException();

	}

	@Override
	public void save() throws Exception
	{
		throw new IllegalStateException();
	}

	/**
	 * Scripts cannot open datasources or SQL statements either; the ids are ignored.
	 */
	@Override
	public Object createDatasource(double tableId, double searchId)
	{
		throw new IllegalStateException();
	}

	@Override
	public Scriptable createSqlStatement(double connectionID)
	{
		throw new IllegalStateException();
	}

	@Override
	public Scriptable createCallableStatement(double connectionID)
	{
		throw new IllegalStateException();
	}

	@Override
	public AbstractConnectionManager getDBManager()
	{
		throw new IllegalStateException();
	}

	@Override
	public Database getDatabase(double dbId)
	{
		throw new IllegalStateException();
	}

	@Override
	public ParametersList getParameters()
	{
		throw new IllegalStateException();
	}

	@Override
	public Constants getConstants()
	{
		throw new IllegalStateException();
	}

	@Override
	public byte[] getConstantsContent()
	{
		throw new IllegalStateException();
	}

	@Override
	public DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey)
	{
		throw new IllegalStateException();
	}

	/**
	 * Profiling hooks fail the same way instead of recording anything.
	 */
	@Override
	public void setDatasourceProfile()
	{
		throw new IllegalStateException();
	}

	@Override
	public boolean isDatasourceProfile()
	{
		throw new IllegalStateException();
	}

	@Override
	public DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId)
	{
		throw new IllegalStateException();
	}

	@Override
	public DirectoryProfile addDirectory(double nodeId, double moduleId)
	{
		throw new IllegalStateException();
	}

	@Override
	public String getProfile()
	{
		throw new IllegalStateException();
	}

	@Override
	public ComponentList getComponents()
	{
		throw new IllegalStateException();
	}

	/**
	 * Overriding database settings is refused in the same way.
	 */
	@Override
	public void overrideDatabaseSettings(double databaseId, Object settings)
	{
		throw new IllegalStateException();
	}

}
