/*
 * Reads one table column as a comparison operand. afterLoad must run first, because it resolves
 * the term's field id path against the table. Until then, or when the path fails to resolve, the
 * field is null, so the node is ignored and its data type falls back to STRING.
 */
package inform.agent.scripts.expr;

import inform.agent.db.types.DataType;
import inform.agent.expr.FieldTerm;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.DirectoryField;
import inform.agent.scripts.ServerSideTable;
import inform.agent.scripts.ServerSideTableRecord;

public class SSTableField extends SSTableArgument {
  public SSTableField(FieldTerm term) {
    super(term);
    this.fieldTerm = term;
  }

  @Override
  public boolean execute() {
    if (isIgnored()) {
      return true;
    }

    throw new IllegalStateException();
  }

  // IMPLEMENTATION
  @Override
  boolean isNull() throws Exception {
    if (field == null) {
      return true;
    }

    if (field.getIsNull()) {
      return true;
    }

    if (isStringable(field.getDataType())) {
      // Stringable values that are empty or contain only whitespace count as null, so " " compares
      // like a missing value.
      return field.getAsString().trim().length() == 0;
    }

    return false;
  }

  @Override
  int valueCount() {
    return 1;
  }

  @Override
  Object getValue() throws Exception {
    if (field == null) {
      return 0;
    }
    return field.getValue();
  }

  @Override
  public boolean isStringType() throws Exception {
    return field != null && isStringable(field.getDataType());
  }

  @Override
  public boolean isIgnored() {
    return field == null;
  }

  @Override
  public void afterLoad(ServerSideTable ssTable) {
    super.afterLoad(ssTable);
    // Clearing the field first means a reload whose path no longer resolves cannot keep the old
    // field.
    field = null;

    int [] path = fieldTerm.getFieldIdPath();
    if (path == null || path.length == 0) {
      return; // no field path
    }
    ServerSideTableRecord table = ssTable.getTable();
    this.field = table.getFields().get(path[0]);
    // resolve nested fields through directory fields
    for (int i = 1; i < path.length && this.field != null; i++) {
      int fieldId = path[i];
      // TODO Move this to Directory class
      if (!(this.field instanceof DirectoryField)) {
        field = null;
        break;
      }
      this.field = ((DirectoryField)this.field).getDirectoryField(fieldId);
    }
  }

  private final FieldTerm fieldTerm;

  private DatasetField field = null;

  @Override
  public DataType getDataType() {
    if (field == null) {
      return DataType.STRING;
    }

    return field.getDataType();
  }
}
