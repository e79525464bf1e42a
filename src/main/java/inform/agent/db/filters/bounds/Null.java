/*
 * Bound for a null bound value: null rows test as EDGE, so they match at either end. Non-null rows
 * rank after the nulls when the database sorts nulls first and before them otherwise. With nulls
 * first, a null low bound admits every non-null row, while a null high bound rejects them all.
 */
package inform.agent.db.filters.bounds;

import inform.adt.InformException;
import inform.agent.db.Row;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.filters.BoundFilter;

public class Null
    extends BoundFilter.Bound
{
    public Null
		( final DatabaseCaps caps, final int nullSortKind
		, final int fieldIndex, final int direction
		)
    {
        super(caps, nullSortKind, fieldIndex, direction);
    }
    
    @Override
    protected int testNull()  throws InformException
    {
        return EDGE;
    }

    @Override
    protected int testValue
        ( final Row r
        ) throws InformException
    {
        return caps.isNullFirst(nullSortKind) ? +1 : -1;
    }
    
}
