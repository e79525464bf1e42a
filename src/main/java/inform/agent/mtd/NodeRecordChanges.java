/*
 * Collects column-name/value pairs for a database write and binds the values, in order, to a
 * prepared statement's parameters. Blob values wait in a separate list until iterator runs, which
 * appends them after all other values, so blob parameters take the last positions.
 */
package inform.agent.mtd;

import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class NodeRecordChanges 
{
	public static class Modification
	{
		public Modification(String _field, SqlParameter _value)
		{
			field = _field;
			value = _value;
		}
		public String field;
		public SqlParameter value;
	}
	
	/**
	 * Moves pending blobs to the end of fields and drops the blob list, so a second call does not
	 * add them twice; a put made after this call lands after the blobs.
	 */
	public Iterator<Modification> iterator()
	{
		if (null != blobs)
		{
			for (Modification m : blobs)
			{
				fields.add(m);
			}
			blobs = null;
		}
		return fields.iterator();
	}

	/**
	 * Binds each value to consecutive positions starting at param and returns the next free
	 * position: starting at 1 with three modifications binds 1, 2, 3 and returns 4.
	 */
	public int applyTo(int param, PreparedStatement statement) throws SQLException
	{
		assert (null == blobs); // all blobs must be at the end
		Iterator<Modification> iter = iterator();
		
Modification m;
		
		while (iter.hasNext())
		{
			 m = iter.next();
			m.value.applyTo(param, statement);
			param++;
		}
		return param;
	}

	/**
	 * Counts fields only, so blobs put since the last iterator call are not counted.
	 */
	boolean isEmpty()
	{
		return fields.isEmpty();
	}
	
	public void putInt(String field, int value)
	{
		fields.add(new Modification(field, new SqlParameter().setInteger(value)));
	}
	
	public void putDouble(String field, double value)
	{
		fields.add(new Modification(field, new SqlParameter().setDouble(value)));
	}

	/**
	 * Zero is written as SQL NULL, and any other value as the double itself.
	 */
	public void putNullDouble(String field, double value)
	{
		if (value == 0.0)
			fields.add(new Modification(field, new SqlParameter().setNull(SqlDataType.DOUBLE)));
		else
			fields.add(new Modification(field, new SqlParameter().setDouble(value)));
	}

	public void putTimeStamp(String field, long value)
	{
		fields.add(new Modification(field, new SqlParameter().setTimestamp(value)));
	}

	public void putString(String field, String value)
	{
		fields.add(new Modification(field, new SqlParameter().setString(value)));
	}

	public void putNullString(String field)
	{
		fields.add(new Modification(field, new SqlParameter().setNull(SqlDataType.STRING)));
	}

	public void putBlob(String field, byte[] value)
	{
		if (null == blobs)
			blobs = new ArrayList<Modification>();
		blobs.add(new Modification(field, new SqlParameter().setBlob(value)));
	}

	/**
	 * Null blobs go into fields, not the blob list, so they keep their place among the other
	 * values.
	 */
	public void putNullBlob(String field)
	{
		fields.add(new Modification(field, new SqlParameter().setNull(SqlDataType.BLOB)));
	}

	public void clear()
	{
		fields.clear();
		blobs = null;
	}
	
	private final ArrayList<Modification> fields = new ArrayList<Modification>();
	private ArrayList<Modification> blobs = null;	
}
