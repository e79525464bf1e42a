/*
 * Wraps a constant value term as a leaf argument, giving the evaluator tree its raw value, data
 * type and value count; it is not a condition and cannot be executed. Two compaction passes
 * rewrite the term's value in place: compactNulls drops null entries from an array value, or
 * replaces an all-null array with a single null, and compactNonNulls collapses an array to its
 * smallest or largest non-null element. Both passes share one compacted flag, so on each instance
 * only the first call of either method can change the value.
 */
package inform.agent.scripts.expr;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.ValueTerm;

import java.util.Arrays;

public class SSTableValue extends SSTableArgument
{
	//==========================================================================
	public SSTableValue(ValueTerm term)
	{
		super(term);
		dataType = term.getType();
		value = term;
	}
	
	

	//==========================================================================
	@Override
	public boolean execute() 
	{
		// A bare value has no truth value, so executing it is rejected.
		throw new IllegalStateException();
	}
	
	
	
	//==========================================================================
	@Override
	boolean isNull() throws Exception
	{
		if(value.getRawValue() == null)
		{
			return true;
		}
		// For string-like types a blank value counts as null too, for example "  " trims to length
		// 0.
		if(isStringable(dataType))
		{
			return (ValueCaster.toString(value.getRawValue()).trim().length() == 0);
		}
		return false;
	}
	
	

	//==========================================================================
	@Override
	int valueCount()
	{
		return value.valueCount();
	}
	
	

	//==========================================================================
	@Override
	Object getValue() throws Exception
	{
		return value.getRawValue();
	}
	
	

	//==========================================================================
	@Override
	DataType getDataType()
	{
		return dataType;
	}
	
	

	//==========================================================================
	@Override
	public boolean isStringType() throws Exception
	{
		return isStringable(dataType);
	}
	

	
	//==========================================================================
	@Override
	public boolean isIgnored() 
	{
		return term.isIgnored();
	}
	
	

	//==========================================================================
	@Override
	public void compactNulls()
	{
		// The flag is set before any early return, so even a call that changes nothing blocks all
		// later compaction.
		if(compacted)
		{
			return;
		}
		compacted = true;

		if(isIgnored() || !hasNull())
		{
			return;
		}
		
		Object raw = value.getRawValue();
		if(raw == null)
		{
			return;
		}
		
		// A non-null scalar has nothing to compact.
		if (raw instanceof Object[])
		{
			// An array with no non-null entry, such as [null, null], becomes a single null.
			if(isSingleNull())
			{
				value.setValue(dataType, null);
				return;
			}
			Object[] array = (Object[]) raw;
			if (array.length == 0 || array.length == 1)
			{
				return;
			}
			
			// Non-null entries are packed to the front, then the array is trimmed, for example [a,
			// null, b] becomes [a, b].
			Object[] compact = new Object[array.length];
			int compactCount = 0;
			for(Object v : array)
			{
				if(v != null)
				{
					compact[compactCount++] = v;
				}
			}
			if(compactCount == array.length)
			{
				return;
			}
			value.setValue(dataType, Arrays.copyOf(compact, compactCount));
		}
		
	}
	
	

	//==========================================================================
	@Override
	public void compactNonNulls(boolean findMin, boolean ignoreCase)
	{
		if(compacted)
		{
			return;
		}
		compacted = true;
		
		if(isIgnored())
		{
			return;
		}
		
		Object raw = value.getRawValue();
		if(raw == null || !(raw instanceof Object[]))
		{
			return;
		}
		
		Object[] array = (Object[]) raw;
		if(array.length == 0 || array.length == 1)
		{
			return;
		}
		
		// raw now holds the best element so far; the first non-null entry seeds it.
		raw = null;
		for(Object v : array)
		{
			if(v == null)
			{
				continue;
			}
			if(raw == null)
			{
				raw = v;
				continue;
			}
			try
			{
				int cmp;
				switch(dataType)
				{
				// These types are compared as doubles, for example findMin over [5, 2, 7] leaves
				// 2.
				case PRIMARY_KEY:
				case INTEGER:
				case FLOAT:
				case DATE_TIME:
				case INTERVAL:
				case DIRECTORY:
				case METATREE_NODE:
				case BOOLEAN:
					if(findMin)
					{
						if(ValueCaster.toDouble(raw) > ValueCaster.toDouble(v))
						{
							raw = v;
						}
					}
					else
					{
						if(ValueCaster.toDouble(raw) < ValueCaster.toDouble(v))
						{
							raw = v;
						}
					}
					break;
				// These types are compared as text, lexicographically, with or without case.
				case STRING:
				case BIG_NUMBER:
				case UNICODE:
					if(ignoreCase)
					{
						cmp = ValueCaster.toString(raw).compareToIgnoreCase(ValueCaster.toString(v));
					}
					else
					{
						cmp = ValueCaster.toString(raw).compareTo(ValueCaster.toString(v));
					}
					if(findMin)
					{
						if(cmp > 0)
						{
							raw = v;
						}
					}
					else
					{
						if(cmp < 0)
						{
							raw = v;
						}
					}
					break;
				// For any other type the first non-null element is kept.
				default:
					break;
				
				}
			}
			catch(InformException e)
			{
				// An element that cannot be cast is logged and skipped, and the best so far is
				// kept.
				Core.logger.error(null, e);
			}
		}
		// An array holding only nulls leaves the value unchanged.
		if(raw != null)
		{
			value.setValue(dataType, raw);
		}
	}
	
	

	//==========================================================================
	public boolean isSingleNull()
	{
		// An ignored value never counts as null here.
		if(isIgnored())
		{
			return false;
		}
		Object raw = value.getRawValue();
		if(raw == null)
		{
			return true;
		}
		// An array is a null only when it holds no non-null entry; a non-null scalar is not.
		if(raw instanceof Object[])
		{
			for(Object v : (Object[])raw)
			{
				if(v != null)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	

	//==========================================================================
	private boolean hasNull()
	{
		if(value == null)
		{
			return false;
		}
		if(value.getIsIgnored())
		{
			return false;
		}
		Object raw = value.getRawValue();
		if(raw == null)
		{
			return true;
		}
		// An array counts when any one of its entries is null.
		if(raw instanceof Object[])
		{
			for(Object r : (Object[]) raw)
			{
				if(r == null)
				{
					return true;
				}
			}
		}
		return false;
	}
	

	//==========================================================================
	private final DataType dataType;
	private final ValueTerm value;
	private boolean compacted = false;
}
