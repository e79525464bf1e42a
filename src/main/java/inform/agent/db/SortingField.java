/*
 * One ORDER BY element that both compares in-memory Rows and transfers itself to a SortField for
 * SQL generation. The constructors resolve the field's index, whether it is numeric or a string,
 * and, from the database capabilities, whether nulls sort first. The second constructor can also
 * build a chain of DirectorySorting steps that follows reference fields from table to table.
 * compare applies numeric, length-then-text or Comparable ordering and reverses the result for
 * DESCENDING, while transferTo emits the chain in reverse.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Directory;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Represents one element of 'order by' clause.
 */
public class SortingField implements Comparator<Row>
{

    /**
     * Null placement is not fixed but comes from DatabaseCaps.isNullFirst for the given
     * nullSortKind.
     */
    public SortingField (FieldDescriptor field, SortDirection direction, DatabaseCaps databaseCaps, int nullSortKind)
    {
        super ();
        this.field = field;
        this.fieldIndex = field.getIndex ();
        DataType ft = field.getType ();
        this.fieldNumeric = ft.isNumeric ();
        this.direction = direction;
        
        this.nullIsLeast = databaseCaps.isNullFirst (nullSortKind);
        this.stringField = ft == DataType.STRING || ft == DataType.UNICODE;
    }
    
    public SortingField (
        TableDescriptor tableDescriptor,
        int nullSortKind, FieldDescriptor field, SortDirection direction,
        int[] fieldPath) throws InformException
    {
        super ();
        this.field = field;
        this.fieldIndex = field.getIndex ();
        DataType ft = field.getType ();
        this.fieldNumeric = ft.isNumeric ();
        this.direction = direction;
        
        this.nullIsLeast = tableDescriptor.getDatabaseDescriptor ().getDatabaseType ().caps ().isNullFirst (nullSortKind);
        this.stringField = ft == DataType.STRING || ft == DataType.UNICODE;

        // Initialize path for sorting by metadata field with reference.
        if (fieldPath != null && fieldPath.length > 1)
        {
            // The chain is built only for a path of two or more ids. Element 0 of fieldPath is
            // never read, since field stands for it. Each later id is looked up in the table
            // referenced by the previous step's field.
            this.fieldPath = new ArrayList <> ();
            FieldDescriptor referenceField = field;
            this.fieldPath.add (new DirectorySorting (tableDescriptor, field));

            for (int index = 1; index < fieldPath.length; ++index)
            {
                int id = fieldPath[index];
                TableDescriptor referenceTable = TableDescriptor.get (referenceField.getReferenceId ());
                referenceField = referenceTable.getFieldDescriptor (id);
                this.fieldPath.add (new DirectorySorting (referenceTable, referenceField));
            }
        }
    }
    
    public void transferTo (SqlGenerator generator)
    {
        SortField sf = generator.addSortField ();
        transferTo (sf);
    }
    
    /**
     * Uses the last step's field as the main sort field, then adds, from the last step back to the
     * second, that step's table node id with the previous step's field id. A chain s0, s1, s2
     * gives s2.field, then (s2.table, s1.field), then (s1.table, s0.field). Without a chain, only
     * the field's own id is added.
     */
    public void transferTo (SortField sf)
    {
        // The direction survives the later addField(int), because that call clears only the list.
        sf.setAscending (this.direction == SortDirection.ASCENDING);
        if (this.fieldPath != null && !this.fieldPath.isEmpty ())
        {
            sf.addField (fieldPath.get (fieldPath.size () - 1).field.id);
            for (int i = fieldPath.size () - 1; i > 0; --i)
            {
                DirectorySorting d = fieldPath.get (i);
                DirectorySorting p = fieldPath.get (i - 1);
                sf.addField (d.table.getNodeId (), p.field.getId ());
            }
        }
        else
        {
            sf.addField (this.field.getId ());
        }
    }
    
    public FieldDescriptor getField ()
    {
        return field;
    }
    
    public SortDirection getDirection ()
    {
        return direction;
    }
    
    /**
     * Requires the complex values to be Comparable with each other; otherwise the cast throws
     * ClassCastException.
     */
    private int compareObjects (Object o1, Object o2)
    {
        return ((Comparable) o1).compareTo (o2);
    }

    @Override
    public int compare (Row r1, Row r2)
    {
        // Field id -1 means ordering by record number, compared through Row.getId without looking
        // at null flags.
        if (this.field.getId () == -1)
        {
            // Sort by record number.
            return this.direction == SortDirection.DESCENDING
                ? Double.compare (r2.getId (), r1.getId ())
                : Double.compare (r1.getId (), r2.getId ());
        }
        
        boolean n1 = r1.getNullFlag (fieldIndex);
        boolean n2 = r2.getNullFlag (fieldIndex);
        int result;
        
        if (!n1 && !n2)
        {
            // Реальные значения.
            if (this.fieldNumeric)
            {
                result = Double.compare (r1.getNumeric (fieldIndex), r2.getNumeric (fieldIndex));
            }
            else if (this.stringField && this.field.isRightPadded ())
            {
                // Сортировать по строковому значению. Хранится в таблице как сложный объект.
                String s1 = r1.getComplex (fieldIndex).toString ();
                String s2 = r2.getComplex (fieldIndex).toString ();
                
                // Right-padded strings are ordered by length first and by text second, so "b"
                // sorts before "aa".
                result = s1.length () - s2.length ();
                if (result == 0)
                {
                    result = s1.compareTo (s2);
                }
            }
            else
            {
                result = compareObjects (r1.getComplex (fieldIndex), r2.getComplex (fieldIndex));
            }
        }
        else
        {
            // Two nulls return 0 at once, before the direction is applied.
            if (n1 && n2)
            {
                // оба значения пустые
                return 0;
            }

            if (n1)
            {
                // A single null gets -1 or +1 from nullIsLeast, and DESCENDING then negates it.
                // With nullIsLeast set and a descending sort, the null row compares as +1 and goes
                // after the non-null rows.
                result = this.nullIsLeast ? -1 : 1;
            }
            else
            {
                result = this.nullIsLeast ? 1 : -1;
            }
        }
        
        if (this.direction == SortDirection.DESCENDING)
        {
            return -result;
        }

        return result;
    }

    /**
     * One step of a reference path: the table it searches and the field used within it.
     */
    private static class DirectorySorting
    {
        DirectorySorting (TableDescriptor table, FieldDescriptor field)
        {
            this.table = table;
            this.field = field;
        }

        final TableDescriptor table;
        final FieldDescriptor field;
        Directory directory = null;
        RowsetAccessor rowset = null;
    }

    /**
     * True for STRING and UNICODE fields; together with isRightPadded it selects the
     * length-then-text comparison.
     */
    public final boolean stringField;
    private final FieldDescriptor field;
    private final int fieldIndex;
    private final boolean fieldNumeric;
    private final SortDirection direction;
    private final boolean nullIsLeast;
    
    private ArrayList<DirectorySorting>fieldPath = null;
}
