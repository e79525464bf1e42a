/*
 * Keeps the ordered sort entries of a datasource. lastField lets the tag reader attach follow-up
 * tags to the newest entry. Script loading, assignment and default items each create a new
 * DDatasourceSortField owned by this list.
 */
package inform.agent.mtd.obj;

public class DDatasourceSorting extends DArray {
  
  public DDatasourceSorting(DProperty object, String name)
  {
    super(object, name, 2);
  }
  
  

  @Override
  public boolean isDefault() {
    // Default only if the options check passes and the list is empty.
    return checkPropOptions(2) && properties.isEmpty();
  }
  
  

  public DDatasourceSortField lastField()
  {
    // Returns null when the list is empty or when the last entry is not a DDatasourceSortField.
    if (!properties.isEmpty()) {
      DProperty p = properties.get(properties.size() - 1);
      if (p instanceof DDatasourceSortField)
        return (DDatasourceSortField)p;
    }
    return null;
  }

 
  
  
  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DDatasourceSortField item = new DDatasourceSortField(this);
    item.loadScriptValue(obj);
    return item;
  }



  @Override
  protected void doAssign(DItem source)
  {
    // Each source sort field is copied into a new entry owned by this list and appended. The
    // existing entries are not cleared here.
    if (checkAssignType(source, getClass())) {
      for(DProperty sourceProperty : ((DDatasourceSorting)source).properties) {
        if (checkAssignType(sourceProperty, DDatasourceSortField.class)) {
          DDatasourceSortField sourceField = (DDatasourceSortField)sourceProperty;
          DDatasourceSortField field = new DDatasourceSortField(this);
          field.assign(sourceField);
          properties.add(field);
        }
      }
    }
    
  }



  
  
  @Override
  public DProperty getDefaultArrayItem() {
    return new DDatasourceSortField(this);
  }
      
}
