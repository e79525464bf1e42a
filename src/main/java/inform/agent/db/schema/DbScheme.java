/*
 * Models one database schema: it finds tables and views through JDBC DatabaseMetaData.getTables,
 * keeps them in per-schema caches and builds CREATE TABLE SQL from table descriptors. getTable and
 * getView look up one name at a time and cache misses as null values. getAllTables and getAllViews
 * merge a full listing into the same maps, once per schema object. createTable and createView run
 * their lookup first, which also creates the map before the new object is put into it. Child
 * objects report drops and renames back through deleteInternalDbObject and renameInternalDbObject
 * so that map keys follow current names.
 */
package inform.agent.db.schema;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DbScheme extends DbObject
{

	/**
	 * Passed to getTables as the JDBC type filter, so fetchTablesNames lists only base tables and
	 * fetchViewsNames only views.
	 */
	protected static final String[] TYPES_TABLE = { "TABLE" };
	private static final String[] TYPES_VIEW    = { "VIEW" };

	protected final DatabaseType type;
	protected final DatabaseConnection connection;
	protected final DatabaseMetaData metadata;
	/**
	 * Maps a case-normalised name to its object; a null value is a cached "does not exist" result
	 * from getTable.
	 */
	protected Map<String, DbTable> tables;
	protected Map<String, DbView> views;
	/**
	 * Set once the full listing has been merged; nothing in this class resets it, so later changes
	 * appear only through createTable and the delete and rename hooks.
	 */
	private boolean allTablesFetched;
	private boolean allViewsFetched;

	public DbScheme(DatabaseConnection connection, DatabaseMetaData metadata, String name)
	{
		super(name);
		if (name != null)
		{
			// Normalised so the schema name matches the keys produced by toCaseIfNeed elsewhere; a
			// null name is left as the superclass set it.
			this.name = toCaseIfNeed(name);
		}
		this.type = connection.getDescriptor().getDatabaseType();
		this.connection = connection;
		this.metadata = metadata;
	}

	public DatabaseType getDatabaseType()
	{
		return type;
	}

	/**
	 * A null catalog leaves the catalog out of the getTables filter.
	 */
	protected String catalog()
	{
		return null;
	}

	protected final Collection<String> fetchNames(SSContext ssContext, String nameFilter, String[] types) throws SQLException
	{
		Collection<String> result = new ArrayList<>();
		String cat = catalog();
		if (Strings.isVoid(cat))
		{
			cat = null;
		}
		else
		{
			cat = Strings.unquote(cat);
		}

		// This rewrites the schema's own name field: after the first call it holds the unquoted
		// form, or null when it was void.
		if (Strings.isVoid(name))
		{
			name = null;
		}
		else
		{
			name = Strings.unquote(name);
		}

		// A null pattern lists every object of the requested types; getTable and getView pass an
		// exact name, which JDBC still treats as a LIKE-style pattern.
		if (Strings.isVoid(nameFilter))
		{
			nameFilter = null;
		}
		else
		{
			nameFilter = Strings.unquote(nameFilter);
		}

		ResultSet rsTables = null;
		try
		{
			rsTables = metadata.getTables(cat, name, nameFilter, types);
			if (rsTables != null)
			{
				while (rsTables.next())
				{
					// nameFromDb maps the name the driver reports onto the key form used by the
					// caches.
					result.add(nameFromDb(rsTables.getString("TABLE_NAME")));
				}
			}
		}
		finally
		{
			// Closed in finally so the result set is released even when iteration throws.
			if (rsTables != null)
			{
				rsTables.close();
			}
		}
		return result;
	}

	protected Collection<String> fetchTablesNames(SSContext ssContext, String nameFilter) throws SQLException
	{
		return fetchNames(ssContext, nameFilter, TYPES_TABLE);
	}

	protected Collection<String> fetchViewsNames(SSContext ssContext, String nameFilter) throws SQLException
	{
		return fetchNames(ssContext, nameFilter, TYPES_VIEW);
	}

	/**
	 * The full listing is fetched once and merged into the map. Objects already cached by getTable
	 * or getView are kept, and entries recorded as absent are dropped before the merge.
	 */
	public Map<String, DbTable> getAllTables(SSContext ssContext) throws SQLException
	{
		if (!allTablesFetched)
		{
			if (tables == null)
			{
				tables = new HashMap<>();
			}
			// Drops cached misses. For example, if getTable("X") stored null and X now exists, the
			// loop below adds an object for it; if X still does not exist, the returned map holds
			// no null entry for it.
			tables.values().removeAll(Collections.singleton(null));
			for (String tname : fetchTablesNames(ssContext, null))
			{
				// get() == null rather than containsKey keeps every object that is already cached,
				// so existing references stay valid.
				if (tables.get(tname) == null)
				{
					tables.put(tname, newTableObject(tname));
				}
			}
			allTablesFetched = true;
		}
		return tables;
	}

	public Map<String, DbView> getAllViews(SSContext ssContext) throws SQLException
	{
		if (!allViewsFetched)
		{
			if (views == null)
			{
				views = new HashMap<>();
			}
			views.values().removeAll(Collections.singleton(null));
			for (String vname : fetchViewsNames(ssContext, null))
			{
				if (views.get(vname) == null)
				{
					views.put(vname, newViewObject(vname));
				}
			}
			allViewsFetched = true;
		}
		return views;
	}

	public final DbTable createTable(SSContext ssContext, Statement statement, TableDescriptor td, Restructure.Logger logger) throws InformException, SQLException
	{
		// The lookup also creates the tables map, which the put below depends on; a cached miss
		// for this name is overwritten by the new table.
		if (getTable(ssContext, td.getRawName()) != null)
		{
			throw new InformException(String.format("Table with name [%s.%s] already exists", name, td.getRawName()));
		}
		DbTable result = newTable(ssContext, statement, td, logger);
		result.log("CREATED");
		tables.put(result.name, result);
		return result;
	}

	public String getForeignKeyRawName(String tableName, String fieldName, FieldDescriptor fd)
	{
		if (fd != null && !Strings.isVoid(fd.foreignKeyRawName()))
		{
			return fd.foreignKeyRawName();
		}
		else
		{
			// Used when the descriptor gives no explicit name; table ORDERS and field CLIENT give
			// SYSPHXFKC_ORDERS_CLIENT.
			return "SYSPHXFKC_" + tableName + "_" + fieldName;
		}
	}

	//==============================================================================================
	public String valueOfColumnDefValue(FieldDescriptor fd)
	{
		// Defaults are held as a number or a string and rendered through the dialect caps. Any
		// nonzero number is true for BOOLEAN, INTEGER truncates (3.7 becomes 3), and types not
		// listed give null.
		switch(fd.getType())
		{
		case BOOLEAN:
			return type.caps().c_bool2sql(fd.getNumberDefValue() != 0);
		case INTEGER:
			return type.caps().c_float2sql((long) fd.getNumberDefValue());
		case FLOAT:
		case METATREE_NODE:
		case DIRECTORY:
			return type.caps().c_float2sql(fd.getNumberDefValue());
		case INTERVAL:
			return type.caps().c_interval2sql(fd.getNumberDefValue());
		case DATE_TIME:
			return type.caps().c_dateTime2sql(fd.getNumberDefValue());
		case STRING:
		case UNICODE:
			return type.caps().c_string2sql(fd.getStringDefValue(), true);
		default:
			return null;
		}
	}

	//==============================================================================================
	public void columnDefValue(FieldDescriptor fd, StringBuilder sql, boolean addSet)
	{
		// Appends nothing when the field has no default. With addSet the text reads " SET DEFAULT
		// <value>", otherwise " DEFAULT <value>".
		if (fd.isHasDefValue())
		{
			if (addSet)
			{
				sql.append(" SET");
			}
			sql.append(" DEFAULT ");
			switch(fd.getType())
			{
			case BOOLEAN:
				{
					sql.append(type.caps().c_bool2sql(fd.getNumberDefValue() != 0));
				}
				break;
			case INTEGER:
				{
					sql.append(type.caps().c_float2sql((long) fd.getNumberDefValue()));
				}
				break;
			case FLOAT:
			case METATREE_NODE:
			case DIRECTORY:
				{
					sql.append(type.caps().c_float2sql(fd.getNumberDefValue()));
				}
				break;
			case INTERVAL:
				{
					sql.append(type.caps().c_interval2sql(fd.getNumberDefValue()));
				}
				break;
			case DATE_TIME:
				{
					sql.append(type.caps().c_dateTime2sql(fd.getNumberDefValue()));
				}
				break;
			case STRING:
			case UNICODE:
				{
					sql.append(type.caps().c_string2sql(fd.getStringDefValue(), true));
				}
				break;
			}
		}
	}

	public String columnDefValue(FieldDescriptor fd, boolean addSet)
	{
		StringBuilder sql = new StringBuilder();
		columnDefValue(fd, sql, addSet);
		return sql.toString();
	}

	public String getSqlForTable(TableDescriptor table, DbTable dbTable)
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE ");
		sql.append(dbTable.fullName()).append("\r\n(\r\n"); // name
		Collection<FieldDescriptor> fields;
		// INTERNAL tables get the internal primary key field as their first column, ahead of the
		// descriptor's own fields.
		if (table.getKind() == TableDescriptor.Kind.INTERNAL)
		{
			fields = new ArrayList<>(table.getFields().size() + 1);
			fields.add(FieldDescriptor.getInternalPrimaryKeyField());
			fields.addAll(table.getFields());
		}
		else
		{
			fields = table.getFields();
		}
		// The first column gets a leading space and every later item gets ",\r\n ", so no trailing
		// comma is left before the closing parenthesis.
		String comma = " ";
		for (FieldDescriptor fd : fields)
		{
			if (fd.isVirtual())
			{
				continue;
			}
			// Each column is written as: quoted name, dialect type, optional DEFAULT, then NULL or
			// NOT NULL. Virtual fields produce no column.
			sql.append(comma).append(enquoteIfNeed(fd.getRawName())).append(' ').append(ct2sql(fd));
			columnDefValue(fd, sql, false);
			if (!fd.isNullable())
			{
				sql.append(" NOT");
			}
			sql.append(" NULL");
			comma = ",\r\n ";
		}
		// The primary key clause comes after all columns; the foreign key loop below reuses the
		// same comma value.
		genConstraintSql(sql, table);
		for (FieldDescriptor fd : fields)
		{
			if (fd.isVirtual())
			{
				continue;
			}
			// Only DIRECTORY fields flagged as foreign keys become inline constraints that
			// reference the valid record id column of the referenced table.
			if (fd.getType() == DataType.DIRECTORY && fd.isForeignKey())
			{
				TableDescriptor dir = TableDescriptor.get(fd.getReferenceId());
				sql.append(comma) //
					.append(" CONSTRAINT ").append(getForeignKeyRawName(dbTable.name(), fd.getRawName(), fd)) //
					.append(" FOREIGN KEY (").append(enquoteIfNeed(fd.getRawName())).append(") REFERENCES ");
				dir.getDatabaseDescriptor().appendTableRawName(dir.getRawName(), sql);
				sql.append(" (").append(dir.getValidRecordIdField().getRawName()).append(')');
			}
		}
		sql.append("\r\n)\r\n");
		return sql.toString();
	}

	protected final DbTable newTable(SSContext ssContext, Statement statement, TableDescriptor table, Restructure.Logger logger) throws InformException, SQLException
	{
		// The object is keyed by the case-normalised raw name. It is not cached here: createTable
		// puts it into the map after this returns.
		DbTable result = newTableObject(toCaseIfNeed(table.getRawName()));

		String sql = getSqlForTable(table, result);
		// The SQL runs before logging, so a failed CREATE throws and nothing is logged.
		statement.execute(ssContext, sql);
		logger.log(table, "создана новая таблица в БД\n%s", sql);

		return result;
	}

	/**
	 * Default primary key clause; it starts with a comma because at least one column is expected
	 * before it.
	 */
	protected void genConstraintSql(StringBuilder sql, TableDescriptor table, String primaryKeyName)
	{
		sql.append(",\r\nPRIMARY KEY (").append(primaryKeyName).append(')');
	}

	protected final void genConstraintSql(StringBuilder sql, TableDescriptor table)
	{
		// INTERNAL tables always get the internal key. EXTERNAL tables get one only when their
		// structure is managed and a record id field exists. Other kinds add no key.
		switch (table.getKind())
		{
		case INTERNAL:
			genConstraintSql(sql, table, FieldDescriptor.getInternalPrimaryKeyField().getRawName());
			break;
		case EXTERNAL:
			if (table.isExternalStructureManaged())
			{
				FieldDescriptor pk = table.getRecordIdField();
				if (pk != null)
				{
					genConstraintSql(sql, table, pk.getRawName());
				}
			}
			break;
		}
	}

	protected DbTable newTableObject(String name)
	{
		return new DbTable(name, this);
	}

	public final DbTable getTable(SSContext ssContext, String name) throws SQLException
	{
		DbTable table;
		if (Strings.isVoid(name))
		{
			return null;
		}
		name = toCaseIfNeed(name);

		// containsKey tells "never asked" apart from a cached null. A second getTable for a
		// missing name returns null without querying metadata again.
		if (tables == null)
		{
			tables = new HashMap<>();
		}
		else if (tables.containsKey(name))
		{
			return tables.get(name);
		}

		if (fetchTablesNames(ssContext, name).isEmpty())
		{
			table = null;
		}
		else
		{
			table = newTableObject(name);
		}
		// The result is cached whether or not it was found, so later lookups skip the metadata
		// query.
		tables.put(name, table);
		return table;
	}

	public final DbColumnable getColumnableObject(SSContext ssContext, String name) throws SQLException
	{
		// Tables are searched first, so when a table and a view share a name, the table is
		// returned.
		DbColumnable c = getTable(ssContext, name);
		if (c != null)
		{
			return c;
		}
		c = getView(ssContext, name);
		return c;
	}
	//==============================================================================================

	public final DbView createView(SSContext ssContext, Statement statement, TableDescriptor td) throws InformException, SQLException
	{
		// Mirrors createTable: the lookup guarantees that the views map exists and rejects a
		// duplicate name.
		if (getView(ssContext, td.getRawName()) != null)
		{
			throw new InformException(String.format("View with name [%s.%s] already exists", name, td.getRawName()));
		}
		DbView result = newView(ssContext, statement, td);
		result.log("CREATED");
		views.put(result.name, result);
		return result;
	}

	protected DbView newView(SSContext ssContext, Statement statement, TableDescriptor td) throws InformException, SQLException
	{
		DbView result = newViewObject(toCaseIfNeed(td.getRawName()));
		// The view's SQL comes whole from the descriptor; the new object is cached by createView,
		// not here.
		statement.execute(ssContext, td.getSqlForView());
		return result;
	}

	protected DbView newViewObject(String name)
	{
		return new DbView(name, this);
	}

	public final DbView getView(SSContext ssContext, String name) throws SQLException
	{
		DbView view;
		if (Strings.isVoid(name))
		{
			return null;
		}
		name = toCaseIfNeed(name);
		if (views == null)
		{
			views = new HashMap<>();
		}
		else if (views.containsKey(name))
		{
			return views.get(name);
		}
		if (fetchViewsNames(ssContext, name).isEmpty())
		{
			view = null;
		}
		else
		{
			view = newViewObject(name);
		}
		views.put(name, view);
		return view;
	}
	//==============================================================================================

	@Override
	void deleteInternalDbObject(DbObject obj)
	{
		// Called when a child object is dropped, so the next lookup queries the database again
		// instead of returning the dropped object.
		if (obj instanceof DbTable)
		{
			tables.remove(obj.name());
		}
		else if (obj instanceof DbView)
		{
			views.remove(obj.name());
		}
		else
		{
			super.deleteInternalDbObject(obj);
		}
	}

	@Override
	void renameInternalDbObject(DbObject obj, String oldName)
	{
		if (obj instanceof DbTable)
		{
			// The old key is removed before the put, so the object stays cached under its new name
			// only.
			tables.remove(oldName);
			tables.put(obj.name(), (DbTable) obj);
		}
		else if (obj instanceof DbView)
		{
			views.remove(oldName);
			views.put(obj.name(), (DbView) obj);
		}
		else
		{
			super.renameInternalDbObject(obj, oldName);
		}
	}
	//==============================================================================================

	public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int size, boolean keyable)
	{
		// This base version rejects every type; the one-argument overload depends on a dialect
		// override to produce a type.
		throw new IllegalArgumentException(String.format("Unknown column type [%s]", type));
	}

	public String ct2sql(FieldDescriptor fd)
	{
		// The record-id presentation flag is passed in as the keyable argument.
		return ct2sql(fd.getType(), fd.getBlobRawType(), fd.getSize(), fd.isRecordIdPresentation());
	}

	public boolean getKeyableByType(int type)
	{
		return false;
	}

	//==============================================================================================
	// overriden DbObject methods

	@Override
	public DbObject getParent()
	{
		// The schema is the root of the object tree, so it has no parent and scheme() returns
		// itself.
		return null;
	}

	@Override
	public DbScheme scheme()
	{
		return this;
	}

	public String nameFromDb(String name)
	{
		return name;
	}

	public String toCaseIfNeed(String name)
	{
		return name;
	}

	public final String enquoteIfNeed(String name)
	{
		return type.caps().enquoteIfNeed(name);
	}

	public boolean isNamesEquals(String nameA, String nameB)
	{
		// Names are compared at three levels: as given, after toCaseIfNeed, then after unquoting
		// both. Two spellings match if any level gives equal strings.
		if (nameA.equals(nameB))
		{
			return true;
		}

		nameA = toCaseIfNeed(nameA);
		nameB = toCaseIfNeed(nameB);
		if (nameA.equals(nameB))
		{
			return true;
		}

		nameA = Strings.unquote(nameA);
		nameB = Strings.unquote(nameB);
		return nameA.equals(nameB);
	}

	public DatabaseDescriptor getDescriptor()
	{
		return connection.getDescriptor();
	}

	public DatabaseConnection getConnection()
	{
		return connection;
	}
}
