/*
 * Maps schema changes on a PostgreSQL column to ALTER TABLE statements run through the given
 * Statement, and compares the column with a FieldDescriptor to decide whether any change is
 * needed. internal_setType issues up to three statements, in this order: a type change, a default
 * change and a nullability change. Comparisons rest on the scheme's ct2sql mapping. A tsvector
 * column is matched on its SQL type and nullability only.
 */
package inform.agent.db.connect.postgresql.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

class Column extends DbColumn
{
    public Column(String name, DataType type, FieldDescriptor.BlobRawType brt, boolean nullable, int size, DbTable table)
    {
	super(name, type, brt, nullable, size, table);
    }

    public void internal_setType(SSContext ssContext, Statement statement, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, boolean keyable, FieldDescriptor fd) throws SQLException
    {
	try
	{
	    // sqlTypeName is refreshed from the descriptor before any statement runs, and the type
	    // change below uses it as the target type.
	    sqlTypeName = scheme().ct2sql(fd);

	    // Only a type or size difference alters the type. For example, a STRING column of size 50
	    // moving to size 100 emits "TYPE character varying(100)" with no USING clause.
	    if (type!=this.type||size!=this.size)
	    {
		String using = "";

		// A USING cast is added only when the current column holds character data, because
		// PostgreSQL will not convert text to numbers implicitly. For example, STRING to INTEGER
		// for column x gives "TYPE integer USING x::integer".
		switch(this.type)
		{
		case STRING:
		case UNICODE:
		    switch(type)
		    {
		    case INTEGER:
			using = " USING " + scheme().enquoteIfNeed(name()) + "::integer";
			break;
		    case FLOAT:
			// The cast follows ct2sql: record-id presentation maps to double precision, anything
			// else to numeric.
			if (fd.isRecordIdPresentation())
			    using = " USING " + scheme().enquoteIfNeed(name()) + "::double precision";
			else
			    using = " USING " + scheme().enquoteIfNeed(name()) + "::numeric";
			break;
		    case METATREE_NODE:
		    case PRIMARY_KEY:
		    case DIRECTORY:
			using = " USING " + scheme().enquoteIfNeed(name()) + "::double precision";
			break;
		    case INTERVAL:
		        using = " USING " + scheme().enquoteIfNeed(name()) + "::numeric";
			break;
		    default:
		    }
		}

		statement.execute(ssContext, String.format("ALTER TABLE %s ALTER COLUMN %s TYPE %s%s", table.fullName(), scheme().enquoteIfNeed(name()), sqlTypeName, using));
	    }

	    // This runs only when the presence of a default differs. Changing one default value to
	    // another, with both present, issues nothing here.
	    if (fd.isHasDefValue()!=hasDefValue)
		statement.execute(ssContext, String.format("ALTER TABLE %s ALTER COLUMN %s %s", table.fullName(), scheme().enquoteIfNeed(name()), (fd.isHasDefValue()?scheme().columnDefValue(fd, true):"DROP DEFAULT")));

	    // A nullable target gives "DROP NOT NULL" and a non-nullable one gives "SET NOT NULL". The
	    // second fails if existing rows hold nulls.
	    if (nullable!=this.nullable)
		statement.execute(ssContext, String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", table.fullName(), scheme().enquoteIfNeed(name()), (nullable?"DROP":"SET")));
	}
	catch (SQLException e)
	{
	    Throwable c = e.getCause();

	    // SQLSTATE 42804 (datatype mismatch) on the cause is rethrown as
	    // SQLFeatureNotSupportedException, so callers can tell an impossible conversion from other
	    // failures. Every other error propagates unchanged.
	    if (c instanceof SQLException && "42804".equals(((SQLException)c).getSQLState()))
		throw new SQLFeatureNotSupportedException(c);

	    throw e;
	}
    }

    protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException
    {
	// A foreign-key constraint that has a recorded name is dropped before its column.
	if (isForeignKey() && !Strings.isVoid(foreignKeyName))
	    statement.execute(ssContext, "ALTER TABLE " + table.fullName() + " DROP CONSTRAINT " + foreignKeyName);

	statement.execute(ssContext, String.format("ALTER TABLE %s DROP COLUMN %s", table.fullName(), scheme().enquoteIfNeed(name())));
    }

    public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException
    {
	statement.execute(ssContext, String.format("ALTER TABLE %s RENAME %s TO %s", table.fullName(), scheme().enquoteIfNeed(name()), scheme().enquoteIfNeed(to)));
    }

    /**
     * The descriptor must be equal to the column, and for FLOAT its record-id presentation must
     * also agree with keyable. A keyable double precision column does not accept a FLOAT field
     * that is not a record id.
     */
    public boolean compatibleTo(FieldDescriptor fd)
    {
	if (equals(fd))
	{
	    if (fd.getType()==DataType.FLOAT)
                return fd.isRecordIdPresentation() == keyable;
	    else
		return true;
	}

	return false;
    }

    @Override
    public void appendConvertTo(DbColumn to, StringBuilder out)
    {
	// When the source type fits in the target and is no larger, the base conversion is used;
	// otherwise an explicit PostgreSQL cast to the target column's SQL type is emitted.
	if (type.canHoldsIn(to.getType()) && size<=to.getSize())
	    super.appendConvertTo(to, out);
	else
	    out.append(name).append("::").append(scheme().toCaseIfNeed(to.getSqlType()));
    }

    protected boolean isTypesCompatible(DataType type1, DataType type2)
    {
	return type1.canHoldsIn(type2);
    }

    @Override
    public String getSqlType()
    {
	// A tsvector column reports its stored type instead of the base class's mapping.
	if ("tsvector".equals(sqlTypeName))
	    return sqlTypeName;
	else
	    return super.getSqlType();
    }

    @Override
    public boolean equals(FieldDescriptor fd)
    {
	// The SQL types are compared first, so a difference in size or type rejects the descriptor
	// before any other check.
	if (!scheme().ct2sql(fd).equals(getSqlType()))
	    return false;

	if ("tsvector".equals(sqlTypeName))
	{
	    return nullable==fd.isNullable();
	}
	else
	    return super.equals(fd);
    }
}
