/*
 * Sort specification held as an ordered list of SortFieldPath entries, together with an ascending
 * flag. The first entry is the main sort field, and any later entries form the path of table and
 * field pairs leading to it. storeAs serialises this for the programming-interface script as up to
 * two raw tagged items.
 */
package inform.agent.db;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

public class SortField extends ArrayList <SortFieldPath>
{

    public SortField ()
    {
        super ();
        this.ascending = true;
    }
    
    public SortField (boolean ascending)
    {
        super ();
        this.ascending = ascending;
    }


    /**
     * Clears the list first, so it has to be called before any addField(double, int) for the same
     * sort; the main field always gets table id 0.0.
     */
    public void addField (int fieldId)
    {
        this.clear ();
        this.add (new SortFieldPath (0.0, fieldId));
    }

    public void addField (double tableId, int fieldId)
    {
        this.add (new SortFieldPath (tableId, fieldId));
    }
    
    public boolean isAscending ()
    {
        return ascending;
    }
    
    public void setAscending (boolean ascending)
    {
        this.ascending = ascending;
    }
    
    /**
     * Конвертировать в формат, принимаемый сценарием программного интерфейса.
     *
     * @param writer
     * @throws IOException
     */
    public void storeAs (TaggedWriter writer) throws IOException
    {
        // An empty list writes nothing, not even the direction.
        if (this.isEmpty ())
        {
            return;
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream ();
        LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream (data);

        // Основное поле сортировки.
        SortFieldPath root = this.get (0);
        stream.writeInt (root.fieldId);

        // Признак "по возрастанию".
        stream.writeInt (this.ascending ? 1 : 0);

        // Количество полей в пути сортировки.
        stream.writeInt (this.size () - 1);

        stream.close ();
        // Tag 12 holds three integers: the main field id, 1 or 0 for ascending, and the number of
        // path entries. A list of three entries gives 2 for the last one.
        writer.putRaw (12, data);

        if (this.size () == 1)
        {
            // Путь сотоит только из главного поля.
            return;
        }

        // The buffer is emptied before reuse, so tag 19 carries only the path. Each path entry is
        // a double table id followed by an int field id, and the main field's own table id is
        // never written.
        data.reset ();

        stream = new LittleEndianDataOutputStream (data);
        for (int i = 1; i < this.size (); ++i)
        {
            SortFieldPath path = this.get (i);
            stream.writeDouble (path.tableId);
            stream.writeInt (path.fieldId);
        }

        stream.close ();
        writer.putRaw (19, data);
    }
    
    private boolean ascending;
}
