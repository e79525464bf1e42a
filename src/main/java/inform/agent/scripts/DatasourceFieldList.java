package inform.agent.scripts;

import inform.adt.Strings;
import inform.adt.collections.IntegerHash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Internal list of datasource fields accessible by name, id or index
 */
public class DatasourceFieldList {
    private IntegerHash<DatasourceField> fieldsByID;
    private HashMap<String, DatasourceField> fieldsByName;
    private ArrayList<DatasourceField> fieldsList;
    /**
     * Construct empty fields list
     */
    public DatasourceFieldList() {
        this.fieldsByID = new IntegerHash<DatasourceField>();
        this.fieldsByName = new HashMap<String, DatasourceField>();
        this.fieldsList = new ArrayList<DatasourceField>();
    }
    /**
     * Find the field whose reference id matches the given table id
     */
    DatasourceField findLink(double tableID) {
        for (DatasourceField f : this.fieldsList) {
            // Exact double comparison; the first field in insertion order whose reference id
            // equals tableID wins, and null is returned when none match.
            if (f.getDescriptor().getReferenceId() == tableID)
                return f;
        }
        return null;
    }
    /**
     * Returns the field with the given name
     * @param name Field name
     * @return Field object with given name
     */
    public DatasourceField get(String name) {
        return this.fieldsByName.get(name);
    }
    /**
     * Returns the field with the given integer id
     * @param id id of field
    	 * @return Field field object with given id
     */
    public DatasourceField get(int id) {
    	return this.fieldsByID.get(id);
    }
    /**
     * Checks whether a field exists with the given name 
     * @param name field name
     * @return True if already a field exists with the given name
     */
    boolean contains(String name) {
        return this.fieldsByName.containsKey(name);
    }
    /**
     * Adds a new field to the list
     * @param field Field object to put into list
     */
    public void put(DatasourceField field) {
    	// Fields with a void ident are never entered in the name map, so get(String) and contains
    	// cannot find them; they stay reachable by id and index.
    	if (!Strings.isVoid(field.getDescriptor().getIdent()))
    		this.fieldsByName.put(field.getDescriptor().getIdent(), field);
        // No duplicate check here: a second field with the same ident replaces the first in the
        // name map, while both remain in the list.
        this.fieldsByID.add(field);
        this.fieldsList.add(field);
    }
    /**
     * java.util.map.values replacement
     */
    public Collection<DatasourceField> values() {
        // Returns the live backing list, so changes made through it bypass the name and id maps
        // and leave the three views out of step.
        return this.fieldsList;
    }
    /**
     * Return the field at the given index
     * @param index index of field
     * @return Datasource field object at the given index
     */
    public DatasourceField getByIndex(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size()-1; order is the order fields were
        // put.
        return this.fieldsList.get(index);
    }
    /**
     * Return the size, i.e. the number of fields
     */
    public int size() {
        return this.fieldsList.size();
    }
}
