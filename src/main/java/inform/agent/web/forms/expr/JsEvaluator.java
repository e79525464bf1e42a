/*
 * Turns a compiled expression tree into JavaScript call text. Operation and function nodes write a
 * helper name and then their children's output in parentheses. Leaf nodes write val, fld or ds
 * calls directly. Children come from the constructor or from addArgument and keep insertion order,
 * which sets the argument order in the output. A second walk over the same tree reports every
 * parameter and field reference to a DatasourceUsage scanner.
 */
package inform.agent.web.forms.expr;

import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.ConstantTerm;
import inform.agent.expr.DatasourcePropertyTerm;
import inform.agent.expr.FieldTerm;
import inform.agent.expr.FunctionArgs;
import inform.agent.expr.FunctionTerm;
import inform.agent.expr.OperationTerm;
import inform.agent.expr.ParameterTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constant;
import inform.agent.web.JSON;
import inform.agent.web.forms.DatasourceUsage;
import inform.agent.web.forms.Resolver;
import inform.agent.web.utils.HtmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class JsEvaluator extends AbstractEvaluator
{
  /**
   * Children in the order they were added. That order is the argument order in the generated call.
   */
  private final Collection<JsEvaluator> arguments = new ArrayList<JsEvaluator>();
  
  public JsEvaluator(Term term, JsEvaluator ...args)
  {
    super(term);
    for (JsEvaluator arg : args)
      arguments.add(arg);
  }
  
  @Override
  public void addArgument(AbstractEvaluator evaluator)
  {
    // Any evaluator that is not a JsEvaluator fails here with ClassCastException.
    arguments.add((JsEvaluator)evaluator);
  }
    
  @Override
  public boolean isStringType() throws Exception
  {
    return false;
  }

  @Override
  public boolean isIgnored()
  {
    return false;
  }
  
  /**
   * Maps operation ids 0 to 13 to helper names. Any other id throws, so every operation node must
   * carry a known id.
   */
  private String opById(int opId)
  {
    switch(opId) {
      case 0: return "add";
      case 1: return "sub";
      case 2: return "mul";
      case 3: return "div";
      case 4: return "mod";
      case 5: return "ls";
      case 6: return "le";
      case 7: return "gt";
      case 8: return "ge";
      case 9: return "eq";
      case 10: return "and";
      case 11: return "or";
      case 12: return "not";
      case 13: return "ne";
      default: throw new UnsupportedOperationException("OpID:" + opId);
    }
  }
  
  /**
   * Maps function ids to helper names. Ids outside the listed set throw, which stops generation of
   * the whole expression.
   */
  private String funcById(int funcId)
  {
    switch(funcId) {
      case 0: return "round";
      case 1: return "max";
      case 2: return "min";
      case 3: return "trim";
      case 4: return "abs";
      case 1101: return "nvl";
      case 4001: return "caze";
      case 4002: return "when";
      default: throw new UnsupportedOperationException("FuncID:" + funcId);
    }
  }

  public void generate(final StringBuilder out, Resolver resolver) throws IOException
  {
    if(term instanceof FunctionTerm) {
      // When the function carries static argument bytes, it is rendered as fStyle(arg,style,color)
      // around the first non-null child, and the remaining children are dropped.
      byte argsContent[] = ((FunctionTerm)term).getStaticArgsContent();
      if(argsContent != null && argsContent.length > 0) {
        for(JsEvaluator arg : arguments) {
          if(arg != null && !arg.isIgnored()) {
            FunctionArgs fArgs = new FunctionArgs(argsContent);
            out.append("fStyle(");
            arg.generate(out, resolver);
            String c = "null";
            // A colour equal to 0x1fffffff is written as the literal null. Any other colour goes
            // through HtmlUtils.vColor and is JSON-quoted.
            if(fArgs.color != 0x1fffffff)
              c = JSON.toString(HtmlUtils.vColor(fArgs.color));
            out.append(',').append(fArgs.style).append(',').append(c).append(')');
            break;
          }
        }
        // Returns even when no child qualifies, in which case nothing at all is appended for this
        // node.
        return;
      }
      out.append(funcById(((FunctionTerm)term).getFunctionId()));
    }
    else if(term instanceof OperationTerm)
      out.append(opById(((OperationTerm)term).getOperationId()));
    else if(term instanceof ValueTerm) {
      out.append("val(").append(JSON.toString(((ValueTerm)term).getValue())).append(')');
      return;
    }
    else if(term instanceof FieldTerm) {
      FieldTerm ft = (FieldTerm)term;
      // The field path is written with Arrays.toString, so a path of 1 and 2 gives "[1, 2]", for
      // example fld(3,[1, 2]).
      out.append("fld(").append(ft.getDatasourceId()).append(',').append(Arrays.toString(ft.getFieldIdPath())).append(')');
      return;
    }
    else if(term instanceof ParameterTerm) {
      ParameterTerm pt = (ParameterTerm)term;
      // Parameters reuse the fld helper with datasource -1, so a parameter with id 7 becomes
      // fld(-1,[7]).
      out.append("fld(").append(-1).append(",[").append(pt.getParamId()).append("])");
      return;
    }
    else if(term instanceof ConstantTerm) {
      ConstantTerm ct = (ConstantTerm)term;
      // The constant is resolved when the script is generated and its value is inlined, so later
      // changes to the constant are not reflected in the script.
      Constant c = resolver.constants().get(ct.getConstId());
      out.append("val(").append(JSON.toString(c.getValue())).append(')');
      return;
    }
    else if(term instanceof DatasourcePropertyTerm) {
      DatasourcePropertyTerm dp = (DatasourcePropertyTerm)term;
      out.append("ds");
      // Only the three listed property codes map to dse, dsi and dsc. Any other code throws.
      switch(dp.prop()) {
        case 4501: out.append('e'); break;
        case 4502: out.append('i'); break;
        case 4503: out.append('c'); break;
        default: throw new UnsupportedOperationException("prop: " + dp.prop());
      }
      out.append('(').append(dp.dsid()).append(')');
      return;
    }
    else throw new UnsupportedOperationException(term.getClass().getName());
    
    // Only operation terms and style-less function terms reach this point. An add node with two
    // leaves yields add(val(1),val(2)).
    out.append('(');
    // The comma goes before every child except the first.
    boolean nc = false;
    for(JsEvaluator arg : arguments) {
      if(nc)
        out.append(',');
      nc = true;
      arg.generate(out, resolver);
    }
    out.append(')');
  }

  /**
   * Records parameters as datasource -1 and fields with their datasource and path. It then
   * recurses into every child whatever the token, so references nested at any depth are reported.
   */
  public void appendUsedDirectoriesTo(Object owner, DatasourceUsage.Scanner out) throws IOException
  {
    switch(term.getToken()) {
      case param:
        ParameterTerm pt = (ParameterTerm)term;
        out.append(owner, -1, pt.getParamId());
        break;

      case field:
        FieldTerm ft = (FieldTerm)term;
        out.append(owner, ft.getDatasourceId(), ft.getFieldIdPath());
        break;
    }
    
    for(JsEvaluator arg : arguments)
      arg.appendUsedDirectoriesTo(owner, out);
  }
}
