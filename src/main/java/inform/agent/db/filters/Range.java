/*
 * Inclusive range of row indices that is empty whenever first exceeds last; EMPTY is [0..-1], with
 * length 0.
 */
package inform.agent.db.filters;

public class Range
{
    static
        public final Range EMPTY = new Range(0, -1);
        
    public final int first, last;
    
    public Range
        ( final int first, final int last
        )
    {
        this.first = first;
        this.last = last;
    }
    
    public boolean empty ()
    {
        return first > last;
    }
    
    public int median ()
    {
        return (first + last) / 2;
    }
    
    public int length ()
    {
        return last - first + 1;
    }
    
    /**
     * Disjoint ranges give a reversed, hence empty, result. Example: [2..8] with [5..10] gives
     * [5..8], and [0..5] with [7..9] gives [7..5].
     */
    public Range intersect
        ( final Range r
        )
    {
        return 
        	  first <= r.first 
        	?   last >= r.last ? r : new Range(r.first, last)
        	: last <= r.last ? this : new Range(first, r.last);
    }

    @Override
    public String toString()
    {
        return String.format("[%d..%d]", first, last);
    }
    
}
