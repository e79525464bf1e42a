/*
 * Bound that compares numbers as doubles, giving the sign of the row value minus the bound value.
 * A field index of -1 compares the row's id, for which Bound.test never checks the null flag.
 * Example: row 5 against bound 7 gives -1.
 */
package inform.agent.db.filters.bounds;

import inform.adt.InformException;
import inform.agent.db.Row;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.filters.BoundFilter;

public class Numeric
    extends BoundFilter.Bound
{
    private final double v;
    
    public Numeric
        ( final DatabaseCaps caps, final int nullSortKind
        , final int fieldIndex, final int direction
        , final double v
        )
    {
        super(caps, nullSortKind, fieldIndex, direction);
        this.v = v;
    }
    
    @Override
    protected int testValue
        ( final Row r
        )
            throws
                InformException
    {
        if (fieldIndex == -1)  return Double.compare(r.getId(), v);
        return Double.compare(r.getNumeric(fieldIndex), v);
    }
    
}
