/*
 * Adapts the generic scheme to PostgreSQL: it maps data types to PostgreSQL column types, lists
 * tables including foreign tables, creates Table objects and adjusts identifier case. Of the two
 * ct2sql overloads, the FieldDescriptor one also maps tsvector blobs and uses record-id
 * presentation instead of keyable for FLOAT. Types with no case here fall back to the base
 * mapping.
 */
package inform.agent.db.connect.postgresql.schema;

import inform.adt.Collections;
import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.postgresql.Connection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;

public class Scheme extends DbScheme
{
    public Scheme(String name, Connection connection, DatabaseMetaData metaData)
    {
	super(connection, metaData, name);
    }
    /**
     * The base table types plus FOREIGN TABLE, so foreign tables are fetched along with ordinary
     * ones.
     */
    private static final String[] TYPES_TABLE_PG = Collections.append(TYPES_TABLE, new String[]{"FOREIGN TABLE"});

    protected Collection<String> fetchTablesNames(SSContext ssContext, String nameFilter) throws SQLException
    {
	return fetchNames(ssContext, nameFilter, TYPES_TABLE_PG);
    }

    protected DbTable newTableObject(String name)
    {
	return new Table(name, this);
    }

    /**
     * Only type code 8 counts as keyable; every other code gives false.
     */
    public boolean getKeyableByType(int type)
    {
	return type==8;
    }

    @Override
    public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int size, boolean keyable)
    {
	switch(type)
	{
	case INTEGER:
	    return "integer";
	case BOOLEAN:
	    return "boolean";
	case STRING:
	case UNICODE:
	    // The size goes straight into the type, so size 40 gives "character varying(40)".
	    return "character varying(" + size + ")";
	case FLOAT:
	    // Keyable FLOAT uses the same double precision type as METATREE_NODE, PRIMARY_KEY and
	    // DIRECTORY.
	    return (keyable?"double precision":"numeric");
	case INTERVAL:
	    return "numeric";
	case DATE_TIME:
	    return "timestamp without time zone";
	case BLOB:
	    if (brt==FieldDescriptor.BlobRawType.TEXT)
		return "text";
	    else
		return "bytea";
	case FILE:
	    return "character varying(256)";
	case GEOMETRY:
	    return "geometry";
	case METATREE_NODE:
	case PRIMARY_KEY:
	case DIRECTORY:
	    return "double precision";
	}

	return super.ct2sql(type, brt, size, keyable);
    }

    @Override
    public String ct2sql(FieldDescriptor fd)
    {
	switch(fd.getType())
	{
	case INTEGER:
	    return "integer";
	case BOOLEAN:
	    return "boolean";
	case STRING:
	case UNICODE:
	    return "character varying(" + fd.getSize() + ")";
	case FLOAT:
	    return fd.isRecordIdPresentation()?"double precision":"numeric";
	case INTERVAL:
	    return "numeric";
	case DATE_TIME:
	    return  "timestamp without time zone";
	case BLOB:
	    // The tsvector check comes before the raw type, so a tsvector field never maps to text or
	    // bytea.
	    if(fd.getPostgreSQLReviewType()==FieldDescriptor.PostgreSQLReviewType.TSVECTOR)
		return "tsvector";
	    else if (fd.getBlobRawType()==FieldDescriptor.BlobRawType.TEXT)
		return "text";
	    else
		return "bytea";
	case FILE:
	    return "character varying(256)";
	case GEOMETRY:
	    return "geometry";
	case METATREE_NODE:
	case PRIMARY_KEY:
	case DIRECTORY:
	    return "double precision";
	}

	return super.ct2sql(fd);
    }

    /**
     * A quoted name keeps its case. Any other name is lowercased, matching PostgreSQL's folding of
     * unquoted identifiers.
     */
    public String toCaseIfNeed(String name)
    {
	if (Strings.startsWith(name, '"'))
	    return name;

	return name.toLowerCase();
    }

    /**
     * A name with uppercase letters is wrapped in double quotes so it keeps its case in SQL. For
     * example, MyTable becomes "MyTable", while mytable stays unchanged.
     */
    public String nameFromDb(String name)
    {
	if(Strings.startsWith(name, '"'))
	    return name;

	if (Strings.containsUpperCaseLetters(name))
	    return "\""+name+"\"";

	return name;
    }
}
