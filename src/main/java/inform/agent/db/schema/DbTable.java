/*
 * Represents one table of a schema. It loads the table's indexes lazily from JDBC getIndexInfo and
 * caches them by name. createColumn and createIndex check the caches, call the overridable
 * newColumn and newIndex (which throw "unsupported" here), then log and cache the result. On
 * Oracle connections each index's validity is read from the STATUS column of ALL_INDEXES. The
 * delete and rename hooks keep the column and index maps keyed by current names, and dropping runs
 * DROP TABLE.
 */
package inform.agent.db.schema;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;

public class DbTable extends DbColumnable
{

	/**
	 * Formatted with the index name and the table name; the query's result sets the index's valid
	 * flag.
	 */
	private static final String CHECK_IDX_SQL = "SELECT STATUS FROM ALL_INDEXES WHERE INDEX_NAME = '%s' AND TABLE_NAME = '%s'";

	private Map<String, DbIndex> indexes;

	public DbTable(String name, DbScheme scheme)
	{
		super(name, scheme);
	}

	//==============================================================================================

	public final Map<String, DbIndex> getIndexes(SSContext ssContext) throws SQLException
	{
		if (indexes == null)
		{
			indexes = internalGetIndexes(ssContext);
		}
		return indexes;
	}

	protected Map<String, DbIndex> internalGetIndexes(SSContext ssContext) throws SQLException
	{
		HashMap<String, DbIndex> indexes = new HashMap<>();
		// Without a connection the table reports an empty index map.
		if (scheme.connection != null)
		{
			String sch = scheme.name;
			// unique=false asks for all indexes, not just unique ones, and approximate=true allows
			// cached statistics.
			ResultSet rs = scheme.metadata.getIndexInfo(null, (Strings.isVoid(sch) ? null : Strings.unquote(sch)), Strings.unquote(name()), false, true);
			try
			{
				while (rs.next())
				{
					boolean unique = !rs.getBoolean("NON_UNIQUE");
					String iname = rs.getString("INDEX_NAME");
					// JDBC reports table statistics rows with a null INDEX_NAME; they describe no
					// index and are skipped.
					if (iname == null)
					{
						continue;
					}
					iname = scheme.nameFromDb(iname);
					DbIndex idx = indexes.get(iname);
					// JDBC returns one row per indexed column, so the index object is created on
					// its first row and later rows add columns to it.
					if (idx == null)
					{
						idx = newIndexObject(iname, rs.getShort("TYPE"), rs.getString("FILTER_CONDITION"));
						idx.unique = unique;
						indexes.put(idx.name, idx);
					}
					// ORDINAL_POSITION is 1-based. JDBC orders the rows by position within each
					// index, so insertion at pos never exceeds the list size.
					int pos = rs.getInt("ORDINAL_POSITION") - 1;
					String cname = scheme.nameFromDb(rs.getString("COLUMN_NAME"));
					idx.getColumns().add(pos, getColumns(ssContext).get(cname));
					// This query runs once per column row, so for a multi-column index the last
					// row's STATUS decides; when no row comes back, the flag is left unchanged.
					if (scheme.connection.getDescriptor().getDatabaseType().isOracle())
					{
						PreparedStatement stmt = scheme.connection.prepareStatement(String.format(CHECK_IDX_SQL, idx.name, name));
						try
						{
							inform.agent.db.connect.ResultSet results = stmt.executeQuery(ssContext);
							try
							{
								if (results.next())
								{
									idx.setValid(results.getString(1).equals("VALID"));
								}
							}
							finally
							{
								results.close();
							}
						}
						finally
						{
							stmt.close();
						}
					}
				}
			}
			finally
			{
				rs.close();
			}
		}
		return indexes;
	}
	//==============================================================================================

	public final DbColumn getColumn(SSContext ssContext, String name) throws SQLException
	{
		return getColumns(ssContext).get(scheme.toCaseIfNeed(name));
	}

	/**
	 * The name is case-normalised before the duplicate check and the cache put. fd must be
	 * non-null because the SQL type name is taken from ct2sql(fd).
	 */
	public final DbColumn createColumn(SSContext ssContext, Statement statement, String name, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd) throws SQLException, InformException
	{
		name = scheme.toCaseIfNeed(name);
		if (getColumns(ssContext).get(name) != null)
		{
			throw new InformException(String.format("Column with name [%s] already exists", name));
		}
		DbColumn result = newColumn(ssContext, statement, name, type, brt, size, nullable, fd);
		result.setSqlTypeName(scheme.ct2sql(fd));
		result.log("CREATED");
		columns.put(result.name, result);
		return result;
	}

	public void addForeignKey(SSContext ssContext, Statement statement, String fieldName, FieldDescriptor fd) throws SQLException
	{
		// Does nothing unless the field descriptor names a referenced table. The constraint name
		// comes from getForeignKeyRawName, and the constraint points at the referenced table's
		// record id column.
		TableDescriptor fkDir = fd == null ? null : fd.foreignKeyDir();
		if (fkDir != null)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE ").append(fullName()) //
				.append(" ADD CONSTRAINT ").append(scheme.getForeignKeyRawName(name(), fieldName, fd)) //
				.append(" FOREIGN KEY (").append(fieldName) //
				.append(") REFERENCES ");
			fkDir.getDatabaseDescriptor().appendTableRawName(fkDir.getRawName(), sql);
			sql.append(" (").append(fkDir.getRecordIdField().getRawName()).append(')');
			statement.execute(ssContext, sql.toString());
		}
	}

	protected DbColumn newColumn(SSContext ssContext, Statement statement, String name, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	//==============================================================================================

	public final DbIndex getIndex(SSContext ssContext, String name) throws SQLException
	{
		return getIndexes(ssContext).get(scheme.toCaseIfNeed(name));
	}

	protected DbIndex newIndexObject(String name, int type, String condition)
	{
		return new DbIndex(name, this);
	}

	public final DbIndex createIndex(SSContext ssContext, Statement statement, IndexDescriptor id) throws SQLException, InformException
	{
		// Unlike columns, an existing index with the same name is dropped and rebuilt instead of
		// raising an error. The lookup also loads the indexes map that the put below uses.
		DbIndex dbIndex = getIndex(ssContext, id.getRawName());
		if (dbIndex != null)
		{
			dbIndex.drop(ssContext, statement);
		}
		LogContext lc = LogContext.CURRENT.get();
		Request rq = (lc instanceof Request) ? (Request) lc : null;
		// When the current log context is a Request, the build is bracketed as a very long
		// operation; finally ends it even when newIndex throws.
		if (rq != null)
		{
			rq.vlongOp_begin();
		}
		DbIndex result;
		try
		{
			result = newIndex(ssContext, statement, id);
		}
		finally
		{
			if (rq != null)
			{
				rq.vlongOp_end();
			}
		}
		result.log("CREATED");
		// The cache key is the case-normalised descriptor name, as in getIndex.
		indexes.put(scheme.toCaseIfNeed(id.getRawName()), result);
		return result;
	}

	protected DbIndex newIndex(SSContext ssContext, Statement statement, IndexDescriptor id) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	//==============================================================================================

	@Override
	protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException
	{
		statement.execute(ssContext, "DROP TABLE " + fullName());
	}

	//==============================================================================================
	@Override
	void deleteInternalDbObject(DbObject obj)
	{
		if (obj instanceof DbColumn)
		{
			columns.remove(obj.name());
		}
		else if (obj instanceof DbIndex)
		{
			indexes.remove(obj.name());
		}
		else
		{
			super.deleteInternalDbObject(obj);
		}
	}

	@Override
	void renameInternalDbObject(DbObject obj, String oldName)
	{
		if (obj instanceof DbColumn)
		{
			columns.remove(oldName);
			columns.put(obj.name(), (DbColumn) obj);
		}
		else if (obj instanceof DbIndex)
		{
			indexes.remove(oldName);
			indexes.put(obj.name(), (DbIndex) obj);
		}
		else
		{
			super.renameInternalDbObject(obj, oldName);
		}
	}
}
