/*
 * Base class of the table-filter evaluators. execute reports whether a condition holds, and
 * afterLoad lets nodes bind to the table once a filter is deserialized. normalizeType reduces
 * column types to the five kinds SSTableCompare branches on.
 */
package inform.agent.scripts.expr;

import inform.agent.db.types.DataType;
import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.Term;
import inform.agent.scripts.ServerSideTable;

public abstract class SSTableEvaluator extends AbstractEvaluator {
  public SSTableEvaluator(Term term) {
    super(term);
  }

  public abstract boolean execute() throws Exception;

	/*
	 * Called after deserializing SSTable filter expression
	 * Should be overridden for fields and its children
	 * @param ssTable
	 */
	public void afterLoad(ServerSideTable ssTable) {
	}


  /**
   * For example, INTEGER and DIRECTORY become FLOAT, and any type not listed here becomes STRING.
   */
  static DataType normalizeType(DataType type) {
    switch (type) {
      case PRIMARY_KEY:
      case INTEGER:
      case FLOAT:
      case INTERVAL:
      case DIRECTORY:
        return DataType.FLOAT;

      case DATE_TIME:
        return DataType.DATE_TIME;

      case BOOLEAN:
        return DataType.BOOLEAN;

      case METATREE_NODE:
        return DataType.METATREE_NODE;

      default:
        return DataType.STRING;
    }
  }

}
