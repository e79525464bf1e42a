/*
 * Renders a literal value or a named global constant as an SQL literal. A literal is wrapped with
 * its declared type, while a constant serves as its own value and supplies its own type. The data
 * type alone picks the rendering.
 */
package inform.agent.db.expr;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.DirectoriesCollection;
import inform.agent.expr.ConstantTerm;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constant;
import inform.agent.scripts.ScriptableValue;
import inform.agent.web.utils.TypedValue;

import java.io.IOException;

public class DVValueEvaluator extends DVEvaluator {

  public DVValueEvaluator(ValueTerm term) {
    super(term);
    dataType = term.getType();
    value = new TypedValue(dataType, term.getValue());
  }

  public DVValueEvaluator(ConstantTerm term) {
    super(term);
    Constant c = term.getConstant();
    dataType = c.getDataType();
    value = c;
  }

  @Override
  public void afterLoad(DirectoriesCollection collection) throws IOException {
  }

  @Override
  public void generate(StringBuilder sb, DatabaseCaps caps) throws Exception {
    // DIRECTORY, FLOAT, INTERVAL, METATREE_NODE and PRIMARY_KEY values are cast to double and
    // rendered as float literals, and date-time values are also cast from double. Integers are
    // appended as bare digits. Big numbers are quoted as strings, like text. Any other type
    // appends nothing.
    switch(dataType) {
      case DIRECTORY:
      case FLOAT:
      case INTERVAL:
      case METATREE_NODE:
      case PRIMARY_KEY: sb.append(caps.c_float2sql(ValueCaster.toDouble(value.getRawValue()))); break;
      case DATE_TIME: sb.append(caps.c_dateTime2sql(ValueCaster.toDouble(value.getRawValue()))); break;
      case BOOLEAN: sb.append(caps.c_bool2sql(ValueCaster.toBoolean(value.getRawValue()))); break;
      case INTEGER: sb.append(ValueCaster.toInt(value.getRawValue())); break;
      case BIG_NUMBER:
      case STRING:
      case UNICODE: sb.append(caps.c_string2sql(ValueCaster.toString(value.getRawValue()))); break;
      default: break;
    }
  }

  @Override
  public boolean isStringType() throws Exception {
    return isStringable(dataType);
  }

  @Override
  public boolean isIgnored() {
    return term.isIgnored() || value.getIsIgnored();
  }

  private final DataType dataType;
  private final ScriptableValue value;
}
