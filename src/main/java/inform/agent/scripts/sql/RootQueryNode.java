/*
 * Represents the top node of a query's result: it holds the WHERE, HAVING, hierarchy and
 * hierarchy-root conditions, the per-field expressions read from a tagged stream, and the DISTINCT
 * flag. The loadTag override handles the condition tags itself and passes the rest to the base
 * class, and prepareExpressions then calls afterLoad on whatever conditions were loaded. Alias,
 * raw SQL and record-reference output go through the base class only when the query kind is
 * SIMPLE; otherwise they raise a node error. The script-facing members getCondition, getHaving and
 * createDatasource forward to the first UnionQueryNode child when one exists. Database
 * capabilities come from the query's override id and are cached after the first call.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.sql.SqlBuilder;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.sql.expr.Condition;
import inform.agent.scripts.sql.expr.FieldExpression;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;

public class RootQueryNode extends DataQueryNode
	{
	// Корневой узел запроса

	public RootQueryNode (Query query)
		{
		// Специальный конструктор для корневого узла
		super (query, null);
		// Only this public constructor sets the script name; child nodes built through the
		// protected constructor keep the inherited value.
		scriptName = "result";
		}

	// Дочерние узлы

	protected RootQueryNode (Query query, GenericQueryNode parentNode)
		{super (query, parentNode);}

	/**
	 * The root node cannot be excluded, whatever the usage passed in.
	 */
	@Override
	public boolean canExclude (DatasourceUsage usage)
		{
		return false;
		}

	/**
	 * The root contributes no table of its own to either the join list or the non-join list.
	 */
	@Override
	protected void enumFromTablesThis (ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins)
		{
		}

	@Override
	public void writeGetTableRecordsRefsContent (TaggedWriter out) throws InformException, IOException
		{
		if (query.getQueryKind () == QueryKind.SIMPLE)
			{
			// Запрос не имеет объединений - получаем таблицу со ссылками на все внутренние исходные записи
			super.writeGetTableRecordsRefsContent (out);
			}
		else
			{// Для запросов с объединениями получение ссылок на записи не поддерживается
			throwNodeError ("Запрещено использовать результирующую таблицу для получение данных");
			}
		}

	@Override
	public void generateAlias (StringBuilder sql, boolean rootExpr) throws InformException
		{
		// The base alias is always generated with rootExpr false, even when this is the root node.
		if (query.getQueryKind () == QueryKind.SIMPLE)
			{
			super.generateAlias (sql, false);
			}
		else
			{
			// Алиас запроса может быть использован только если он простой и единственный.
			throwNodeError ("Запрещено использовать результирующую таблицу во фразе FROM и условиях запроса");
			}
		}

	/**
	 * For non-SIMPLE queries nothing is appended and sql is left unchanged. Passing rootExpr false
	 * means a cached field-expression SQL is never used for the ORDER BY column.
	 */
	public void generateOrderByField (StringBuilder sql, int fieldId) throws InformException
		{
		// Специальный вывод колонки для сортировки на SQL сервере.
		if (query.getQueryKind () == QueryKind.SIMPLE)
			{
			// При объединении запросов колонка сортировки на сервере не выводится
			generateFieldAlias (sql, fieldId, false);
			}
		}

	@Override
	public void generateFieldAlias (StringBuilder sql, int fieldId, boolean rootExpr) throws InformException
		{
		// Cached SQL is used only for root expressions and only after tag 30 created
		// fieldExpressions. A missing expression or a cache that Strings.isVoid rejects falls
		// through to the base output.
		if (rootExpr && fieldExpressions != null)
			{// Для корневого выражения используется закешированный SQL выражения поля
			FieldExpression e = fieldExpressions.get (fieldId);
			if (e != null && !Strings.isVoid (e.sqlCache))
				{
				sql.append (e.sqlCache);
				return;
				}
			}
		// Выведем через стандартный узел
		super.generateFieldAlias (sql, fieldId, rootExpr);
		}

	@Override
	public void generateRaw (StringBuilder sql, IntegerSet fieldsUsage, SqlBuilder.GenerateParams generateParams)
		throws Exception
		{
		if (query.getQueryKind () == QueryKind.SIMPLE)
			{// Простой запрос - базовый вывод запроса
			super.generateRaw (sql, fieldsUsage, generateParams);
			}
		else
			{
			// При объединениях эта функция вызываться не должна.
			throwNodeError ("Запрещено использовать результирующую таблицу во фразе FROM и условиях запроса");
			}
		}

	/**
	 * The field's raw name is appended without any alias prefix. An unknown name raises a node
	 * error instead of appending anything.
	 */
	@Override
	public void generateChildAlias (StringBuilder sql, String itemName) throws InformException
		{
		// Получение поля по имени
		FieldDescriptor field = getFieldByName (itemName);
		if (field == null)
			throwNodeError ("Поле '" + itemName + "' не найдено");
		else
			sql.append (field.getRawName ());
		}

	@Override
	public QueryNodeKind getKind ()
		{return QueryNodeKind.ROOT;}
	
	public boolean isDistinct ()
		{
		return distinct;
		}

	@Override
	public void load (TaggedReader reader) throws IOException, InformException
		{
		// Tag 31 can only set distinct to true, so it is cleared before the base load. Without the
		// reset, a node that is loaded again would keep a true value from an earlier stream.
		distinct = false;
		super.load (reader);
		}

	/**
	 * Only tag 1 is read here: an int field id followed by that field's sub-stream. Other tags are
	 * passed over. fieldExpressions must already be non-null, which loadTag case 30 ensures before
	 * calling this.
	 */
	protected final void loadFieldExpressions (TaggedReader in) throws IOException
		{
		while (in.next ())
			{
			switch (in.getCurrentTag ())
				{
				case 1:
					int fieldId = in.getInt ();
					FieldExpression fieldExpression = new FieldExpression (query, fieldId);
					fieldExpression.load (in.getSubStreamReader ());
					fieldExpressions.add (fieldExpression);
					break;
				}
			}
		}

	@Override
	protected void loadTag (int tag, TaggedReader in) throws InformException, IOException
		{
		switch (tag)
			{
			// HAVING (tag 28) is the only condition built with rootExpr true, so its field
			// evaluators are told they belong to a root expression. WHERE and both hierarchy
			// conditions get false.
			case 27:
				where = new Condition (query, false);
				in.skip ();
				where.load (in.getSubStreamReader ());
				break;
			case 28:
				having = new Condition (query, true);
				in.skip ();
				having.load (in.getSubStreamReader ());
				break;
			case 32:
				hierarchy = new Condition (query, false);
				in.skip ();
				hierarchy.load (in.getSubStreamReader ());
				break;
			case 33:
				hierarchyRoot = new Condition (query, false);
				in.skip ();
				hierarchyRoot.load (in.getSubStreamReader ());
				break;
			case 30:
				// Each tag 30 creates a fresh hash, so a repeated tag replaces the expressions
				// loaded earlier.
				fieldExpressions = new IntegerHash<> ();
				in.skip ();
				loadFieldExpressions (in.getSubStreamReader ());
				break;
			case 31:
				distinct = true;
				break;
			// Tag 7 is consumed here without reading any data, so the base loadTag never sees it.
			case 7:
				// Тэг здесь пропускается
				break;
			default:
				super.loadTag (tag, in);
			}
		}

	public Condition getWhere ()
		{
		return where;
		}

	/**
	 * A hierarchy condition that was loaded is still hidden, and null is returned, when the query
	 * is not hierarchical.
	 */
	public Condition getHierarchy ()
		{
		return query.isHierarchical () ? hierarchy : null;
		}

	public Condition getHierarchyRoot ()
		{
		return query.isHierarchical () ? hierarchyRoot : null;
		}

	/**
	 * Returns null both when no expressions were loaded and when the id has no entry.
	 */
	public FieldExpression getFieldExpression (int fieldId)
		{
		if (fieldExpressions == null) return null;
		return fieldExpressions.get (fieldId);
		}

	/**
	 * The hierarchy conditions are prepared only for hierarchical queries, which matches the
	 * getters that hide them otherwise.
	 */
	public void prepareExpressions ()
		{
		if (fieldExpressions != null)
			{
			for (FieldExpression fe : fieldExpressions)
				{
				fe.afterLoad ();
				}
			}
		if (where != null)
			where.afterLoad ();
		if (having != null)
			having.afterLoad ();
		if (query.isHierarchical ())
			{
			if (hierarchyRoot != null)
				hierarchyRoot.afterLoad ();
			if (hierarchy != null)
				hierarchy.afterLoad ();
			}
		}

	public void unionCreated ()
		{
		// Incremented by the UnionQueryNode constructor on its parent, so the count equals the
		// number of unions created under this node.
		unionCount++;
		}

	public int getUnionCount ()
		{
		return unionCount;
		}

	public UnionQueryNode firstUnion ()
		{
		// Children are scanned in order, and the first UnionQueryNode found is returned.
		for (GenericQueryNode node: children)
			{
			if (node instanceof UnionQueryNode)
				return (UnionQueryNode) node;
			}
		return null;
		}

	public ArrayList<UnionQueryNode> getUnions ()
		{
		// Returns null rather than an empty list when there are no union children.
		ArrayList<UnionQueryNode> list = null;
		for (GenericQueryNode node: children)
			{
			if (node instanceof UnionQueryNode)
				{
				if (list == null) list = new ArrayList<> ();
				list.add ((UnionQueryNode) node);
				}
			}
		return list;
		}

	//region Скриптовая модель
	@SmartScriptableObject.PropertyTag
	public Condition getCondition ()
		{
		// Forwarding is recursive because the union checks its own children too. For example, a
		// root with union U1 whose child is union U2 returns U2's where.
		RootQueryNode union = firstUnion ();
		if (union != null) return union.getCondition ();
		return where;
		}

	@SmartScriptableObject.PropertyTag
	public Condition getHaving ()
		{
		RootQueryNode union = firstUnion ();
		if (union != null) return union.getHaving ();
		return having;
		}

	@SmartScriptableObject.FunctionTag
	public QueryNode createDatasource (double nodeId) throws IOException
		{
		// On a union query the new datasource goes to the first union rather than to this node.
		RootQueryNode union = firstUnion ();
		if (union != null) return union.createDatasource (nodeId);
		BasicNode node = MtdEngine.getValidTranslatedNode (nodeId);
		// A TABLE node becomes a QueryNode bound directly to nodeId. A FIND or QUERY node becomes
		// a DataQueryNode whose datasourceNodeId is set before determineNode is called. Any other
		// node type throws IllegalStateException.
		switch (node.getType ())
			{
			case NodeType.TABLE:
				QueryNode tableNode = new QueryNode (query, this, nodeId);
				tableNode.afterLoad ();
				return tableNode;

			case NodeType.FIND:
			case NodeType.QUERY:
				DataQueryNode queryNode = new DataQueryNode (query, this);
				queryNode.datasourceNodeId = nodeId;
				queryNode.determineNode ();
				queryNode.afterLoad ();
				return queryNode;

			default:
				throw new IllegalStateException ();
			}
		}

	//endregion

	// Поддержка параметризованных таблиц

	public void setParameterizedTable (double tableId) throws IOException
		{
		// The table id is stored before determineNode runs, the same order createDatasource uses
		// for query datasources.
		datasourceNodeId = tableId;
		determineNode ();
		}

	/**
	 * Replaces any existing where with one equality per input parameter, comparing the field whose
	 * id equals the parameter id. For parameters 1 and 2 this yields the terms field 1, op 9,
	 * param 1, op 10, field 2, op 9, param 2.
	 */
	public void createParameterizedTable () throws IOException
		{
		where = new Condition (query, false);
		for (Parameter p : query.getInputParameters ().values ())
			where.addTableParam (getEntryId (), p.getId (), p.getId ());
		}

	public Condition createParameterizedTableCondition ()
		{
		// Any previous where is discarded, and the new empty condition is both stored and
		// returned.
		return where = new Condition (query, false);
		}

	@Override
	public DatabaseCaps getDatabaseCaps ()
		{
		// Computed once and cached. An override id of 0.0 uses the base caps, 2.0 uses the
		// metabase descriptor, and any other id is resolved as a DatabaseNode. A later change to
		// the override id is not seen once the value is cached.
		if (databaseCaps == null)
			{
			if (query.overriderDatabaseID != 0.0)
				{
				// База данных переопределена 
				DatabaseDescriptor databaseDescriptor;
				if (query.overriderDatabaseID == 2.0)
					databaseDescriptor = DatabaseDescriptor.getMetabase ();
				else
					{
					databaseDescriptor = ((DatabaseNode) MtdEngine.getValidNode (query.overriderDatabaseID)).getDescriptor ();
					}
				databaseCaps = databaseDescriptor.getDatabaseType ().caps ();
				}
			else
				databaseCaps = super.getDatabaseCaps ();
			}
		return databaseCaps;
		}

	public DatabaseType getDatabaseType ()
		{
		// The same override resolution as getDatabaseCaps, but not cached. Without an override it
		// uses metadata's type instead of the base caps.
		if (query.overriderDatabaseID != 0.0)
			{// База данных переопределена 
			DatabaseDescriptor databaseDescriptor;
			if (query.overriderDatabaseID == 2.0)
				databaseDescriptor = DatabaseDescriptor.getMetabase ();
			else
				databaseDescriptor = ((DatabaseNode) MtdEngine.getValidNode (query.overriderDatabaseID)).getDescriptor ();
			return databaseDescriptor.getDatabaseType ();
			}
		return metadata.getDatabaseType ();
		}

	//region Члены класса

	Condition where = null;
	/**
	 * Conditions and expressions stay null until their tags are loaded or a parameterized-table
	 * method creates where.
	 */
	Condition having = null;
	Condition hierarchy = null;
	Condition hierarchyRoot = null;
	IntegerHash<FieldExpression> fieldExpressions = null;
	/**
	 * Counts unions created under this node. It is only ever incremented.
	 */
	int unionCount = 0;
	boolean distinct = false;

	DatabaseCaps databaseCaps = null;

	//endregion

	}
