package inform.agent.mtd.obj;

/**
 * Columns of a tree control. A column is described like a node cell and stored the same way,
 * each in its own nested stream.
 */
public class DTreeColumns extends DTreeNodeCells {

  /**
   * Adds nothing; loading, storing and scripting are all those of DTreeNodeCells.
   */
  public DTreeColumns ( DProperty object, String name ) {
    super(object, name); }
}
