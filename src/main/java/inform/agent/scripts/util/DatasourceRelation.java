package inform.agent.scripts.util;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.Rowset;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.filters.Range;
import inform.agent.db.filters.RowFilter;
import inform.agent.scripts.ComponentList;
import inform.agent.scripts.Datasource;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.Task;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Упрощенное задание связи с мастер-таблицами
 */

public class DatasourceRelation {
    
    
    /**
     * One field pair: ids are filled by load, and the object references by afterLoad.
     */
    private static class Item {
        int fieldId;
        int linkDatasourceId;
        int linkFieldId;		
        @ObjectSizer.HintShared
        DatasourceField field;
        @ObjectSizer.HintShared
        Datasource linkDatasource;
        @ObjectSizer.HintShared
        DatasourceField linkField;
    }

    public DatasourceRelation(Datasource datasource) {
		this.datasource = datasource;
	}

    public boolean isEmpty() {
		return relation.isEmpty();
	}

    /**
     * Builds a new list: first one ascending key per relation field, in relation order, then the
     * requested keys, minus any whose field id equals some item's linkFieldId. Example: one item
     * with linkFieldId 5 and requested keys on fields 5 and 7 give [relation field ascending,
     * field 7].
     */
    public ArrayList<SortingField> createSortKey(ArrayList <SortingField> sorting) throws InformException 
	{
		
	    ArrayList<SortingField> s = new ArrayList<SortingField>();
	    for(Item item : relation) {
	        // Direction, database capabilities and null ordering come from this datasource and its
	        // table.
	        s.add(new SortingField(item.field.getDescriptor(), 
	                SortDirection.ASCENDING, 
	                datasource.table()
	                                .getDatabaseDescriptor()
	                                .getDatabaseType().caps(),
	                datasource.getNullSortKind()));
	    }
	    for(SortingField sortingField : sorting) {
	        boolean append = true;
	        for(Item item : relation) {
	            if (item.linkFieldId == sortingField.getField().getId()) {
	                append = false;
	                break;
	            }
	        }
	        if (append)
	            s.add(sortingField);
	    }
	    return s;
	}
		
    /**
     * Adds one filter per item whose lower and upper bounds are both the master's current value,
     * so only matching rows remain. If any master cannot be loaded or has no current row, the
     * rowset is limited to an empty range and no other filter is added.
     */
    public void createFilter(Rowset rows) throws Exception  
    {
		// The cycle check runs once, on the first call; afterLoad must have resolved the items
		// first.
		if (!isChecked)
		    check();
        for(Item item : relation) {
			// An unloaded master is selected, reset and moved to its first row.
			if (!item.linkDatasource.isLoaded()) {				
				item.linkDatasource.executeSelect();
				item.linkDatasource.reset();
				item.linkDatasource.next();
			}
			if (!item.linkDatasource.isLoaded() || 
					!item.linkDatasource.isCurrentRowAvailable()) {
			    rows.filter(new RowFilter.Window(Range.EMPTY));
				return;
			}
		}
        Object value;
		// Reached only when every master has a current row.
		for(Item item : relation) {
            // Link field -1 filters on the master's record id.
            if (item.linkFieldId == -1) {
                // Special case
                value = item.linkDatasource.getRecordID();
            } else {                
                value = item.linkField.getValue();
            }
			rows.filter(RowFilter.create(
			        rows, 
			        datasource.getNullSortKind(), 
			        item.field.getDescriptor(), 
			        value,
			        value,
			        true));
		} 
	}
		
    public int size() 
    { 
    	return relation.size(); 
    }
  
    public Datasource getParent(int index)
    {
        return relation.get(index).linkDatasource;
    }    
    
	/**
	 * Reads tags until the input ends; only TAG_MASTER_FIELD adds an item, from three ints: this
	 * field, the master datasource and the master field. Other tags are skipped, and repeated
	 * calls append.
	 */
	public void load(TaggedReader in) throws IOException, TaggedReaderException {	
		while(in.next()) {
			switch(in.getCurrentTag()) {    				  				
			case TAG_MASTER_FIELD:
				Item item = new Item();
				item.fieldId = in.getInt(1);
				item.linkDatasourceId = in.getInt(2);
				item.linkFieldId = in.getInt(3);
				relation.add(item);
				break;
			}
		}
	}
	
	/**
	 * Must run before createFilter, createSortKey, getParent or generateRelationsData, which use
	 * the resolved references. Throws on an unknown field or datasource, or a datasource linking
	 * to itself.
	 */
	public void afterLoad(Task task) throws InformException
	{
	    ComponentList components = task.getComponents();
		for(Item item : relation) {
			item.field = datasource.findfieldById(item.fieldId);
            // Fails when this datasource's field is missing and linkField has not been resolved
            // yet.
            if (item.field == null && item.linkField == null)
                throw new InformException("Не найдено поле в связи по полям.") //$NON-NLS-1$
                        .detail(String.format("Не найдено поле %d источникa %s в связи по полям", item.fieldId, datasource.toString())); //$NON-NLS-1$
	        item.linkDatasource = components.findDatasource(item.linkDatasourceId);
            if (item.linkDatasource == null)
                throw new InformException("Не найден источник в связи по полям.") //$NON-NLS-1$
                        .detail(String.format("Не найден источник %d в связи по полям %s", item.linkDatasourceId, datasource.toString())); //$NON-NLS-1$
            if (datasource.getId() == item.linkDatasource.getId())
                throw new InformException("Источник ссылается сам на себя в связи по полям.") //$NON-NLS-1$
                        .detail(String.format("Источник %s", datasource.toString())); //$NON-NLS-1$
            // For -1 no master field is looked up; the master's record id is used instead.
            if (item.linkFieldId != -1) {
                item.linkField = item.linkDatasource.findfieldById(item.linkFieldId);
                if (item.linkField == null)
                    throw new InformException("Не найдено поле в связи по полям.") //$NON-NLS-1$
                            .detail(String.format("Не найдено поле %d источникa %s в связи по полям %s", item.linkFieldId, item.linkDatasource.toString(), datasource.toString())); //$NON-NLS-1$
            }			
		}
	}

	/**
	 * For each item writes the field id under tag 10, then either the master's record id as a
	 * double under tag 11 or the master field value through LinkDescriptor.
	 */
	public void generateRelationsData(TaggedWriter out) throws IOException {
		for(Item i : relation) {
            out.putInt32(10, i.fieldId);
            if (i.linkFieldId == -1) {
                // Special case
                out.putDouble(11, i.linkDatasource.getRecordID());
            } else {                
                LinkDescriptor.generateRelationFieldValue(out, i.linkField);            
            }
        }
    }
	
	/**
	 * Depth-first walk over the chain of master relations, adding each master to the visited list
	 * before descending; throws as soon as a master is checkingDatasource, i.e. the chain loops
	 * back.
	 */
	private void check(Datasource checkingDatasource, ArrayList <Datasource> checkedDatasources) throws InformException{
		for(Datasource d : checkedDatasources) {
			// Stops when this relation's datasource is already in the visited list, so a shared
			// master is walked only once.
			if (d.getId() == datasource.getId())
				// cheked earlier
				return;
		}
		for(Item item : relation) {
			if (item.linkDatasource.getId() == checkingDatasource.getId())
				throw new InformException("Источники ссылаются друг на друга в связи по полям") //$NON-NLS-1$
				.detail(String.format("Источники '%s' и '%s'", checkingDatasource.toString(), item.linkDatasource.toString())); //$NON-NLS-1$
			checkedDatasources.add(item.linkDatasource);
			DatasourceRelation r = item.linkDatasource.getRelation();
			if (r != null && !r.isEmpty())
				r.check(checkingDatasource, checkedDatasources);
		}
	}
	
	/**
	 * The walk starts by looking for this datasource itself; isChecked is set only after it
	 * succeeds, so a failed check runs again on the next call.
	 */
	private void check() throws InformException {
		if (isChecked)
			return;
		ArrayList <Datasource> checkedDatasources =
				new ArrayList<Datasource>();
		check(datasource, checkedDatasources);
		isChecked = true;
	}
	
	private final Datasource datasource;	
	private final ArrayList<Item> relation = new ArrayList<Item>();
	private boolean isChecked = false;
	
	/**
	 * Only this tag is read by load.
	 */
	private static final int TAG_MASTER_FIELD =  1;		
	private static final int TAG_DATASOURCE =  2;		
	private static final int TAG_FIELD =  3;		

}
