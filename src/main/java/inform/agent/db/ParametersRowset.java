/*
 * Exposes a parameter list as a rowset holding exactly one row, a ParmetersRow over the same list,
 * so code that reads rowsets can read parameters. Navigation never moves past that row, appending
 * throws, and filtering, sorting, closing, compaction and profiles have no effect.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.filters.RowFilter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.stat.DatasourceProfile;

import java.util.Collection;

public class ParametersRowset extends Rowset {

  ParametersList parameters;
  ParmetersRow row;
  
  public ParametersRowset(ParametersList parameters) throws InformException {
    super(null, null, null, 0, true);
    this.parameters = parameters;
    // The row is kept in its own field as well as in curRow, so reset and setRecordIndex can
    // restore it after curRow changes.
    curRow = row = new ParmetersRow(parameters);
    add(curRow);
  }

  @Override
  public void compact() {
  }

  @Override
  public void close() throws InformException {
  }

  @Override
  public int getRecordCount() {
    return 1;
  }

  @Override
  public void appendRow(double e_columns_id) throws InformException {
    throw new InformException("Невозможно добавить запись в источник параметров");
  }

  @Override
  public void editRow(double e_columns_id) throws InformException {
  }

  @Override
  public void reuseRow() {
  }

  @Override
  public boolean next() throws InformException {
    return false;
  }

  @Override
  public boolean prev() throws InformException {
    return false;
  }

  @Override
  public void reset() {
    curRow = row;
  }

  @Override
  public void filter(RowFilter filters) throws InformException {
  }

  @Override
  public void clearFilter() {
  }

  @Override
  public void sort(Collection<SortingField> sorting) throws InformException {
  }

  @Override
  public int getRecordIndex() {
    return 0;
  }

  @Override
  public void setRecordIndex(int index) {
    // Only index 0 selects the row; any other index leaves curRow null.
    if( index==0 )
      curRow = row;
    else
      curRow = null;
    
  }

  @Override
  public void setRecord(Row row) {
  }

  @Override
  public boolean setRecord(double e_columns_id) {
    // Succeeds only when the id matches the single row's id; otherwise curRow is left as it was.
    if( e_columns_id==row.getId() ) {
      curRow = row;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean locate(RowFilter... filter) throws InformException {
    return false;
  }

  @Override
  public void setProfile(DatasourceProfile profile) {
  }

}
