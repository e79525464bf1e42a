/*
 * Builds the text of a stored procedure call for a query. It requires a procedure name, adds one
 * "?" placeholder for each input parameter that has a bind index, and lists the raw names of the
 * root node's metadata fields. The database type's capabilities then combine the name,
 * placeholders and fields into the statement.
 */
package inform.agent.db.sql;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryNodeMetadata;
import inform.agent.scripts.sql.RootQueryNode;

import java.io.IOException;

public class ProcedureQueryBuilder extends QueryBuilder
{
	public ProcedureQueryBuilder(Query query)
	{
		super(query);
	}

	@Override
	public String generate() throws IOException, InformException
	{
		String procedureName = query.getProcedureName();

		if (procedureName == null || procedureName.isEmpty())
			query.throwError("Не задано имя сохраненной процедуры");

		RootQueryNode root = query.getRootNode();
		StringBuilder params = new StringBuilder();
		// The separator starts as a space, so the first item gets no comma: three bound parameters
		// give " ?,?,?".
		char comma = ' ';
		DoubleSet checkParams = new DoubleSet();
		int paramCount = 0;

		for (Parameter p : query.getInputParameters().values())
		{
			// A parameter with a negative bind index gets no placeholder and is not counted.
			if (p.getBindIndex() < 0)
				continue;

			checkParams.add(p.getBindIndex());
			paramCount++;

			if (p.getIsIgnored())
			{
				// обнулить параметр
				p.clear();
			}

			if (p.getValueCount() != 1)
				query.throwError("Число значений параметра в сохраненной процедуре должно равняться 1");

			// An interval value is replaced by its start date, so a single date is bound to the
			// placeholder.
			if (p.getRawValue() instanceof DateTimeInterval)
				p.setAsDateValue(((DateTimeInterval)p.getRawValue()).getStartDate());

			params.append(comma).append('?');
			comma = ',';
		}
		// Every bound parameter is counted, and its index is added to checkParams; an error is
		// raised when the two sizes differ.
		if (paramCount != checkParams.size())
			query.throwError("Количество заданных и переданных параметров не совпадает");

		QueryNodeMetadata metadata = root.getMetadata();
		StringBuilder fields = new StringBuilder();
		comma = ' ';
		for (FieldDescriptor f : metadata.getFields())
		{
			fields.append(comma).append(f.getRawName());
			comma = ',';
		}

		StringBuilder sql = new StringBuilder();
		DatabaseType dbt = metadata.getDescriptor().getDatabaseDescriptor().getDatabaseType();

		// Writes the finished statement into sql; its syntax depends on the database type.
		dbt.caps().g_storedProcedureExecuteSql(params, procedureName, fields, sql);

		return sql.toString();
	}
}
