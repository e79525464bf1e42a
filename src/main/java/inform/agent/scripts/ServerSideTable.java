/*
 * Specialises the script task for one table: besides the base tags it reads the table id, a
 * query-data script, a debug flag and a list of sort fields. A ServerSideTableRecord built in the
 * constructor is published to scripts as "table", and the table tag binds it to its metadata.
 * After loading, the record sends in chunks only when no sort order was read. Java serialization
 * of this class is refused.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Rowset;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.TableDescriptor;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class ServerSideTable extends ServerSideExecutable {
    
    public static final int TAG_SST_TABLE = 0x0006;
    private static final int TAG_SST_ONQUERYDATA = 0x0007;
    private static final int TAG_SST_DEBUG = 0x0008;
    public static final int TAG_SST_ONAPPEND = 0x0009;
    public static final int TAG_SST_ONCHANGE = 0x000a;
    public static final int TAG_SST_ONDELETE = 0x000b;
    private static final int TAG_SST_SORTING = 0x0028;

    private double tableId;
    private String onQueryData;
    final ServerSideTableRecord table;
    private final ArrayList<SortingField> sorting = new ArrayList<SortingField>();
    private boolean debug = false;
    /**
     * Used when building SortingField objects; changing it later affects only sort fields built
     * after the change.
     */
    private int nullSortKind;
    
    /**
     * The ssContext, when present, is marked with this node id and the "table" script label before
     * the record is created.
     */
    ServerSideTable(SSContext ctx, int nullSortKind, double ref, ServerSideHost host, AbstractConnectionManager dbManager, Task parent) throws IOException, InformException {
        super(ctx, 7, ref, host, dbManager, parent);
        this.nullSortKind = nullSortKind;
        if (ssContext != null) {
            ssContext.nodeId = ref;
            ssContext.script = "table";
        }
        this.table = new ServerSideTableRecord(this, nullSortKind);
        putConstProperty(this, "table", table);
    }
    
    @SuppressWarnings("static-method")
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new NotSerializableException("Сериализация объекта " + ServerSideTable.class.getName() + " запрещена");
    }

    @SuppressWarnings("static-method")
    private void readObject(ObjectOutputStream out) throws IOException {
        throw new NotSerializableException("Сериализация объекта " + ServerSideTable.class.getName() + " запрещена");
    }    
    
    public ServerSideTableRecord getTable() {
        return table;
    }
    
    public double getTableId() {
        return tableId;
    }
    
    public void setNullSortKind(int nullSortKind) {
        this.nullSortKind = nullSortKind;
    }
    
    public int getNullSortKind() {
        return nullSortKind;
    }
    
    public void setBlobReceiving(int val) {
        table.setBlobReceiving(val);
    }
    
    public String getOnQueryData() {
        return onQueryData;
    }

    public Rowset getResultRowset() {
        return table.getResultRowset();
    }


    @Override
    public String getClassName() {
        return "ServerSideTable";
    }

    @Override
    public void load(TaggedReader r) throws IOException {
        // chunkSend is set after all tags are read, so it reflects whether any sort field was
        // loaded.
        super.load(r);
        table.chunkSend = !isSorting();
    }

    @Override
    protected void loadTag(int tag, TaggedReader r) throws IOException, InformException { 
        switch (tag) {         
        case TAG_SST_TABLE:
            // Skips one value before the table id; after that, the record gets this scope as its
            // parent and is bound to the table.
            r.skip();
            tableId = r.getDouble(151);
            table.setParentScope(this);
            table.setTable(tableId);
            break;
        case TAG_SST_ONQUERYDATA:
            onQueryData = r.getAnsi();
            break;
        case TAG_SST_DEBUG:
            debug = true;            
            break;
        case TAG_SST_SORTING: {
            // Clearing first means a repeated sorting tag replaces the earlier list rather than
            // adding to it.
            sorting.clear();
            final TaggedReader stream = r.getSubStreamReader();
            int fieldPath[] = null;
            // Declared outside the loop, so an entry whose following tag is neither 44 nor 45
            // keeps the previous entry's direction.
            SortDirection direction = SortDirection.ASCENDING;
            while (stream.next()) {
                switch (stream.getCurrentTag()) {
                    case 43: {
                        // The raw bytes become little-endian ints; for example, eight bytes
                        // encoding 5 and 12 give the path [5, 12], and only the first id, 5, is
                        // used to look up the field descriptor.
                        fieldPath = LittleEndian.toIntArray(stream.getRaw());
                        switch (stream.getNextTag()) {
                            case 44:
                                direction = SortDirection.ASCENDING;
                                break;
                            case 45:
                                direction = SortDirection.DESCENDING;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                    default:
                        break;
                }
                // fieldPath is reset after each entry, so each path is added once; adding it
                // requires table metadata, so the table tag must come before sorting.
                if (fieldPath != null && fieldPath.length > 0) {
                    final TableDescriptor metadata = table.getMetadata();
                    final SortingField sf = new SortingField(metadata, nullSortKind, metadata.getFieldDescriptor(fieldPath[0]), direction, fieldPath);
                    sorting.add(sf);
                }
                fieldPath = null;
            }
        }
        break;
        }
    }
    
    public boolean isSorting() {
    	return !sorting.isEmpty();
    }
    
    public Collection<SortingField> getSorting() {
    	return sorting;
    }
    
    public void setSorting(Collection<SortingField> sorting) {
    	// Copies the given elements into the existing list, so a later change to the caller's
    	// collection does not change this one.
    	this.sorting.clear();
    	this.sorting.addAll(sorting);
    }
    
    public boolean isDebugMode() {
        return debug;
    }
}
