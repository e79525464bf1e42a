/*
 * Narrows a contiguous run of sorted rows to those lying between a low and a high bound, using two
 * binary searches. Each Bound turns one row into a sign: negative means the row lies outside that
 * bound, zero means it sits on it, and positive means it is inside. apply first finds the first
 * row passing b0 with locate0, then searches only from there for the last row passing b1 with
 * locate1. It re-tests each found row because both searches fall back to an untested edge index
 * when no row qualifies. The searches assume that rows failing b0 come before passing ones and
 * that rows passing b1 come before failing ones.
 */
package inform.agent.db.filters;

import inform.adt.InformException;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.connect.DatabaseCaps;

public class BoundFilter
    extends RowFilter
{
    protected final Bound b0;
    protected final Bound b1;
    
    /**
     * In descending order the high bound is stored as b0, since rows beyond the high value come
     * first; each bound keeps its own direction, so only the search order changes.
     */
    public BoundFilter
        ( final Bound low, final Bound high
        , final boolean ascending
        )
    {
        if (ascending)
        {
            this.b0 = low;
            this.b1 = high;
        }
        else
        {
            this.b0 = high;
            this.b1 = low;
        }
    }
    
    @Override
    public int locate0
        ( final Rowset rs, final int r0, final int r1
        )
        throws InformException
    {
        // Lower-bound search over [r0, r1) that returns the first index whose b0 test is not
        // negative; r1 itself is never tested and is returned when nothing passes. Example: values
        // 10,20,...,100 at 0..9, low 35, r0=0, r1=9: m=4 (50) gives m1=4, m=2 (30) gives m0=3, m=3
        // (40) gives m1=3, result 3.
        int m, d, m0 = r0, m1 = r1;
        for (; m0 < m1; )
        {
            if ((d = b0.test(rs.get(m = (m0 + m1) / 2))) < 0)       m0 = m + 1;
            else if (0 < d)  m1 = m;
            else  m1 = m;
        }
        return m0;
    }
    
    @Override
    public int locate1
        ( final Rowset rs, final int r0, final int r1
        )
        throws InformException
    {
        // The midpoint is rounded up so that m0 = m always makes progress, and the result is the
        // last index whose b1 test is not negative; r0 is never tested and is returned when
        // nothing passes. With high 75 on the rows above and r0=3, r1=9: m=6 (70) passes, m=8 and
        // m=7 fail, result 6.
        int m, d, m0 = r0, m1 = r1;
        for (; m0 < m1; )
        {
            if ((d = b1.test(rs.get(m = (m0 + m1 + 1) / 2))) < 0)  m1 = m - 1;
            else if (0 < d)  m0 = m;
            else  m0 = m;
        }
        return m1;
    }
    
    @Override
    public Range apply
        ( final Rowset rs, final Range r
        )
        throws InformException
    {
        int r0, r1;
        if (r.empty())
        {
            return r;
        }
        // r.last is passed as the end of the search, so the last row is reached only as the
        // untested fallback and is verified on the next line.
        r0 = locate0(rs, r.first, r.last);
        if (b0.test(rs.get(r0)) < 0)
        {
            return Range.EMPTY;
        }
        // Searching from r0 keeps the end at or after the start, and the returned row is re-tested
        // against b1 because locate1 may return r0 without testing it.
        r1 = locate1(rs, r0, r.last);
        if (b1.test(rs.get(r1)) < 0)
        {
            return Range.EMPTY;
        }
        // Range [3..6] for the example above.
        return new Range(r0, r1);
    }
    
    
    /**
     * One end of the filter: subclasses give, in testValue, the sign of the row value relative to
     * the bound value, and test multiplies it by direction so that a negative result always means
     * outside.
     */
    static public
        abstract class Bound
    {
        /**
         * D0 keeps the sign for a low bound, where a smaller row is outside; D1 flips it for a
         * high bound, where a larger row is outside.
         */
        static
            protected final int D0 = 1;
        static
            protected final int D1 = -1;
            
        /**
         * Meanings of a test result: IN passes the bound, EDGE sits on it and OUT fails; the
         * searches and apply treat only negative values as failing.
         */
        static
            protected final int IN = +1;
        static
            protected final int EDGE = 0;
        static
            protected final int OUT = -1;
        
        private final int direction;
        
        protected final DatabaseCaps caps;
        protected final int nullSortKind;
        protected final int fieldIndex;
        
        public
            Bound
                ( final DatabaseCaps caps, final int nullSortKind
                , final int fieldIndex, final int direction
                )
        {
            this.caps = caps;
            this.fieldIndex = fieldIndex;
            this.direction = direction;
            this.nullSortKind = nullSortKind;
        }
        
        public final
            int test
                ( final Row r
                )
            throws
                InformException
        {
            // A field index of -1 skips the null check and goes straight to testValue.
            if ( fieldIndex != -1
              && r.getNullFlag(fieldIndex)
               )
            {
                return direction * testNull();
            }
            return direction * testValue(r);
        }
        
        protected
            int testNull
                () 
            throws
                InformException
        {
            // A null row counts as below any value when the database sorts nulls first, otherwise
            // as above it.
            return caps.isNullFirst(nullSortKind) ? -1 : +1;
        }
        
        protected
            abstract int testValue
                ( final Row r
                ) 
            throws
                InformException;
            
    }
}
