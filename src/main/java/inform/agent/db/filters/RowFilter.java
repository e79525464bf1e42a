/*
 * Builds the row filters that cut a sorted Rowset down to a Range of row indices. bound picks a
 * Bound subclass from the value and the field: Null for a null value, Numeric for numeric fields,
 * ComplexRightPadded for right-padded fields and Complex otherwise. create pairs a low and a high
 * bound into a BoundFilter, using the capabilities of the rowset's database. Window is a filter
 * that never reads row contents and clamps to a fixed range. All filters expose the same three
 * operations: the start and the end of the match within given indices, and apply on a whole range.
 */
package inform.agent.db.filters;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.Rowset;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.filters.bounds.Complex;
import inform.agent.db.filters.bounds.ComplexRightPadded;
import inform.agent.db.filters.bounds.Null;
import inform.agent.db.filters.bounds.Numeric;
import inform.agent.db.types.ValueCaster;

public abstract class RowFilter
{
    static
        public
        BoundFilter.Bound
            bound
                ( final DatabaseCaps caps, final int nullSortKind
                , final FieldDescriptor field
                , final int direction, final Object v
                )
    {
        // A null value is checked first, so a null bound uses Null whatever the field type.
        if (v == null)
        {
            return new Null(caps, nullSortKind, field.getIndex(), direction);
        }
        if (field.getType().isNumeric()) 
        {
            // Numeric fields compare as doubles, so the value is converted through ValueCaster
            // before it is stored.
            return new Numeric
                ( caps, nullSortKind
                , field.getIndex(), direction
                , ValueCaster.toNumber(v).doubleValue()
                );
        }
        if (field.isRightPadded())
        {
            return new ComplexRightPadded
                ( caps, nullSortKind
                , field.getIndex(), direction
                , ValueCaster.toString(v)
                );
        }
        // The remaining types keep the value in the field's own type, cast through ValueCaster,
        // and compare it through Comparable.
        return new Complex
            ( caps, nullSortKind
            , field.getIndex(), direction
            , (Comparable<Object>)ValueCaster.getCastedValue
                ( field.getType(), v
                )
            );
    }
    
    static
        public
        RowFilter create
            ( final Rowset rowset, final int nullSortKind
            , final FieldDescriptor field
            , final Object lowValue
            , final Object highValue
            , final boolean ascending
            )
    {
        final DatabaseCaps caps = rowset.getTableDescriptor()
            .getDatabaseDescriptor().getDatabaseType().caps()
            ;
        
        // The low value gets direction D0 and the high value D1; a null in either gives a Null
        // bound rather than an open end.
        return new BoundFilter
            ( bound
                ( caps, nullSortKind
                , field
                , BoundFilter.Bound.D0
                , lowValue
                )
            , bound 
                ( caps, nullSortKind
                , field
                , BoundFilter.Bound.D1
                , highValue
                )
            , ascending
            );
    }
    
    public abstract
        int locate0
            ( final Rowset rs
            , final int r0, final int r1
            );
            
    public abstract
        int locate1
            ( final Rowset rs
            , final int r0, final int r1
            );

    public abstract
        Range apply
            ( final Rowset rs
            , final Range r
            );
            
    static
        public
        class Window 
	        extends RowFilter
    {
        /**
         * Fixed window of row indices; row contents are never read.
         */
        private final Range clamp;
        
        public Window (final Range clamp)
        {
            this.clamp = clamp;
        }
        
        @Override
        public int locate0
            ( final Rowset rs, final int r0, final int r1
            )
        {
            // Raises the start to the window's first index; for example, r0 2 with clamp [5..9]
            // gives 5.
            return Math.max(r0, clamp.first);
        }
            
        @Override
        public int locate1
            ( final Rowset rs, final int r0, final int r1
            )
        {
            return Math.min(r1, clamp.last);
        }

        @Override
        public Range apply
            ( final Rowset rs, final Range r
            )
        {
            // A range wholly outside the window comes back reversed and therefore empty.
            return r.intersect(clamp);
        }
        
    }
    
}
