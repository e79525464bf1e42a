/*
 * Renders one field reference as alias.column SQL and resolves the chain of directory references
 * it passes through. afterLoad must run before generate. It walks the field id path table by
 * table, registers the resulting locations with the DirectoriesCollection and keeps the returned
 * location, whose alias generate uses. Date-time fields are wrapped in the database's date
 * formatting.
 */
package inform.agent.db.expr;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.DirectoriesCollection;
import inform.agent.db.utils.FieldLocation;
import inform.agent.expr.FieldTerm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DVFieldEvaliator extends DVEvaluator {
  public DVFieldEvaliator(FieldTerm term, TableDescriptor table, ArrayList<FieldLocation> path) {
    super(term);
    assert !path.isEmpty();
    this.paramPath = path;
    this.fieldIdPath = term.getFieldIdPath();
    this.table = table;
  }

  @Override
  public void generate(StringBuilder sql, DatabaseCaps caps) throws Exception {
    if(fieldDescriptor.getType() == DataType.DATE_TIME) {
      table.getDatabaseDescriptor().getDatabaseType().caps().formatDateTime(fieldDescriptor.getFormat(), field.alias + '.' + fieldDescriptor.getRawName(), sql);
    } else {
      sql.append(field.alias).append('.').append(fieldDescriptor.getRawName());
    }
  }

  @Override
  public boolean isStringType() throws Exception {
    return isStringable(fieldDescriptor.getType());
  }

  @Override
  public boolean isIgnored() {
    return false;
  }

  /**
   * Records one step of the path and keeps its field descriptor. When the field is a directory,
   * the next id is resolved in the referenced table; otherwise it is resolved in the same table.
   */
  private TableDescriptor addPath(ArrayList<FieldLocation> path, TableDescriptor table, int fieldId, String alias) {
    FieldLocation loc = new FieldLocation();
    loc.tableId = table.getNodeId();
    loc.fieldId = fieldId;
    loc.alias = alias;
    path.add(loc);
    fieldDescriptor = table.getValidFieldDescriptor(fieldId, null);
    if(fieldDescriptor.getType() == DataType.DIRECTORY) {
      return TableDescriptor.get(fieldDescriptor.getReferenceId());
    } else {
      return table;
    }
  }

  @Override
  public void afterLoad(DirectoriesCollection collection) throws IOException {
    ArrayList<FieldLocation> path = new ArrayList<>();
    TableDescriptor t;
    int[] fieldIdPath;
    // With datasource id -1 the path is rebased on the first parameter location. For a term path
    // {7, 12} and parameter field 3, a directory field 3 gives {3, 12}, while a non-directory
    // field drops the first id and gives {12}.
    if(((FieldTerm)term).getDatasourceId() == -1) {
      t = table;
      FieldLocation fl = paramPath.get(0);
      FieldDescriptor fd = table.getFieldDescriptor(fl.fieldId);
      if(fd.getType() == DataType.DIRECTORY) {
        fieldIdPath = Arrays.copyOf(this.fieldIdPath, this.fieldIdPath.length);
        fieldIdPath[0] = fl.fieldId;
      } else {
        fieldIdPath = Arrays.copyOfRange(this.fieldIdPath, 1, this.fieldIdPath.length);
      }
    } else {
      t = table;
      fieldIdPath = this.fieldIdPath;
    }
    // Each step gets a fresh alias, and the walk stops early when a referenced table lookup yields
    // null.
    for(int fieldId : fieldIdPath) {
      t = addPath(path, t, fieldId, collection.newAlias());
      if(t == null) {
        break;
      }
    }
    field = collection.add(path);
  }

  private FieldLocation field = null;
  private final int[] fieldIdPath;
  private final TableDescriptor table;
  private FieldDescriptor fieldDescriptor;
  private final ArrayList<FieldLocation> paramPath;
}
