/*
 * Bound for right-padded string fields that orders by length before content. The row text is
 * compared with the bound text, and a longer string always ranks higher; only equal lengths fall
 * back to String.compareTo. Example: row "AB" against bound "ABC" gives 2 - 3 = -1, so the row is
 * below the bound.
 */
package inform.agent.db.filters.bounds;

import inform.adt.InformException;
import inform.agent.db.Row;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.filters.BoundFilter;

public class ComplexRightPadded
    extends BoundFilter.Bound
{
    private final String v;
    
    public ComplexRightPadded
        ( final DatabaseCaps caps, final int nullSortKind
        , final int fieldIndex, final int direction
        , final String v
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
        String s = r.getComplex(fieldIndex).toString();
        int result;
        if ((result = s.length() - this.v.length()) == 0)
        {
            result = s.compareTo(this.v);
        }
        return result;
    }

}
