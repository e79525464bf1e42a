/*
 * Adapts a parameter list to the Row interface: field index N is the Nth entry of
 * parameters.values(), and every value read or write goes straight to that parameter object.
 * Row-level state is fixed: always loaded, never new, modified or marked for deletion, with no
 * table descriptor.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.agent.scripts.ParametersList;

import java.util.Iterator;

public class ParmetersRow extends Row {

  private ParametersList parameters;

  public ParmetersRow(ParametersList parameters) throws InformException {
    this.parameters = parameters;
  }

  @Override
  public boolean isRowLoaded() {
    return true;
  }

  @Override
  public double getNumeric(int index) throws InformException {
    return parameters.values().get(index).getAsNumber();
  }

  @Override
  public void markDelete() {
  }

  @Override
  public boolean isMarkDelete() {
    return false;
  }

  @Override
  public boolean setNumeric(int index, double value) throws InformException {
    // Setters report success unconditionally once the parameter has accepted the value.
    parameters.values().get(index).setAsNumber(value);
    return true;
  }

  @Override
  public long getBlobLength(int index) throws InformException {
    return parameters.values().get(index).getBlobLength();
  }

  @Override
  public Object getComplex(int index) throws InformException {
    return parameters.values().get(index).getSingleValue();
  }

  @Override
  public boolean setComplex(int index, Object data) throws InformException {
    parameters.values().get(index).setValue(data);
    return true;
  }

  @Override
  public boolean getNullFlag(int index) throws InformException {
    return parameters.values().get(index).getIsNull();
  }

  @Override
  public boolean setNullFlag(int index) throws InformException {
    // Nulling a field is done by clearing the parameter.
    parameters.values().get(index).clear();
    return true;
  }

  @Override
  public boolean getModFlag(int index) throws InformException {
    // The per-field flag comes from the parameter, even though isModified for the whole row always
    // reports false.
    return parameters.values().get(index).isModified();
  }

  @Override
  public TableDescriptor getTableDescriptor() {
    // Callers get null here, and from getChangedFieldsIterator, rather than an empty object, so
    // they must check before use.
    return null;
  }

  @Override
  public boolean isToBeDeleted() {
    return false;
  }

  @Override
  public boolean isNew() {
    return false;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public Iterator<FieldDescriptor> getChangedFieldsIterator() {
    return null;
  }

  @Override
  public boolean isChangedFieldsEquals(DoubleSet fields) {
    return false;
  }

  @Override
  public void saved() {
  }

  @Override
  public void internalTransferTo(Rowset rowset) {
  }

  @Override
  public void reuse(TableDescriptor tableDescriptor) {
  }

  
  
}
