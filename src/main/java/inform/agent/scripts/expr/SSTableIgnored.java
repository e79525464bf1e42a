package inform.agent.scripts.expr;

/*
 * Evaluator that is always ignored and always passes.
 */
public class SSTableIgnored extends SSTableEvaluator {
  /**
   * Has no term; every method here is overridden so that the null term is never read.
   */
  public SSTableIgnored() {
    super(null);
  }

  @Override
  public boolean isStringType() throws Exception {
    return false;
  }

  @Override
  public boolean isIgnored() {
    return true;
  }

  @Override
  public boolean execute() {
    return true;
  }
}
