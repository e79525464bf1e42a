/*
 * Bound for values compared through Comparable. The comparison is negated so that testValue has
 * the sign of the row value minus the bound value, as in the other bounds. Example: bound "b" and
 * row "a" give -("b".compareTo("a")), which is negative.
 */
package inform.agent.db.filters.bounds;

import inform.adt.InformException;
import inform.agent.db.Row;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.filters.BoundFilter;

public class Complex
    extends BoundFilter.Bound
{
    private final Comparable<Object> v;
    
    public Complex
        ( final DatabaseCaps caps, final int nullSortKind
        , final int fieldIndex, final int direction
        , final Comparable<Object> v
        )
    {
        super(caps, nullSortKind, fieldIndex, direction);
        this.v = v;
    }

    @Override
    protected int testValue
        ( final Row r
        )  throws InformException
    {
        return - this.v.compareTo(r.getComplex(fieldIndex));
    }

}
