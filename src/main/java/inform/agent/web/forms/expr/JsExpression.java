/*
 * Builds JsEvaluator trees. loadAndCompile reads a serialized expression from a TaggedReader and
 * compiles it, and the inherited Expression logic calls the createEvaluator factories for each
 * term. Parenthesis terms collapse to their single child, so grouping adds no call in the output.
 * Constants, parameter lists, ignored nodes and NOP nodes are unsupported and throw
 * IllegalStateException if the base logic asks for them.
 */
package inform.agent.web.forms.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression;
import inform.agent.expr.Term;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

public class JsExpression extends Expression<JsEvaluator>
{
  public static JsEvaluator loadAndCompile(TaggedReader reader) throws IOException
  {
    JsExpression expr = new JsExpression();
    expr.load(reader);
    return expr.compile();
  }

  public JsExpression()
  {
    super(null);
  }
  
  @Override
  public Constants getConstants()
  {
    throw new IllegalStateException();
  }

  @Override
  public ParametersList getParameters()
  {
    throw new IllegalStateException();
  }

  @Override
  public JsEvaluator createIgnored()
  {
    throw new IllegalStateException();
  }

  @Override
  public JsEvaluator createNOP(JsEvaluator left, JsEvaluator right)
  {
    throw new IllegalStateException();
  }

  @Override
  public JsEvaluator createEvaluator(Term term)
  {
    return new JsEvaluator(term);
  }

  @Override
  public JsEvaluator createEvaluator(Term term, JsEvaluator arg)
  {
    switch(term.getToken()) {
      case openBrace:
        // A brace wrapper adds nothing to the JavaScript, so its child is returned in its place.
        return arg;
      default:
        return new JsEvaluator(term, arg);
    }
  }

  @Override
  public JsEvaluator createEvaluator(Term term, JsEvaluator left, JsEvaluator right)
  {
    return new JsEvaluator(term, left, right);
  }
}
