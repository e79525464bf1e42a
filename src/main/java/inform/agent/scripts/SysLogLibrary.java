/*
 * Gives scripts a "SysLog" object with two functions. writeLine joins its arguments into one info
 * line in the agent log. traceLabel joins them into a label that is recorded as a zero-length
 * request statistic and forwarded to the host. Both are static variadic functions that cast
 * thisObj to this class, so they must be called on the SysLog object itself. Both reuse the one
 * logLine buffer and clear it before building each line.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.RequestMonitor;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class SysLogLibrary extends ScriptableObject
{
    private static final String[] availJSFunctionsNames = new String[] {"writeLine", "traceLabel"};
    private StringBuilder logLine = new StringBuilder();
    private final ServerSideHost ssHost;
    private final SSContext ssContext;

    /**
     * For a ScriptableHost the root context is taken instead of the host's own SSContext, and a
     * null host leaves both fields null.
     */
    SysLogLibrary(Scriptable scope, ServerSideHost ssHost)
    {
        SSContext context;
        if (ssHost != null) {
            if (ssHost instanceof ScriptableHost)
                context = ((ScriptableHost) ssHost).getRootContext();
            else
                context = ssHost.getSSContext();
        } else
            context = null;
        this.ssHost = ssHost;
        this.ssContext = context;
        setParentScope(scope);
        defineFunctionProperties(availJSFunctionsNames, SysLogLibrary.class, 0);
    }

    @Override
    public String getClassName()
    {
        return "SysLog";
    }

    /**
     * Start and close nanosecond times are set equal, so the statistic has zero duration. It goes
     * to RequestMonitor even without a host, and is sent to the host only when one is present.
     */
    public void innerTraceLabel(String label) throws Exception
    {
        final SSContext.Component component = new SSContext.Component(
                ssContext, 1);
        final RequestMonitor.Stat stat = new RequestMonitor.Stat(
                component, label);
        stat.startTime = System.currentTimeMillis();
        stat.startTimeNano = stat.closeTimeNano = System.nanoTime();
        RequestMonitor.putRequest(stat);
        if (ssHost != null)
            ssHost.sendTraceLabel(component, label);
    }

    public static Object traceLabel(
            Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        // Arguments are separated by single spaces with no prefix: ("a", "b") gives the label "a
        // b".
        SysLogLibrary lib = (SysLogLibrary)thisObj;
        lib.logLine.setLength(0);
        boolean separator = false;
        for (Object o : args) {
            if (separator)
                lib.logLine.append(" ");
            else
                separator = true;
            lib.logLine.append(ValueCaster.toString(o));
        }
        lib.innerTraceLabel(lib.logLine.toString());
        lib.logLine.delete(0, lib.logLine.length());
        return Undefined.instance;
    }

    public static Object writeLine(Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws IOException, InformException
    {
        SysLogLibrary lib = (SysLogLibrary)thisObj;
        lib.internalWriteLine(args);
        return Undefined.instance;
    }

    private void internalWriteLine(Object[] args) throws InformException
    {
        logLine.setLength(0);
        // Each argument gets a leading space after the marker, so ("a", "b") logs "[JS] a b" and a
        // call without arguments logs just "[JS]".
        logLine.append("[JS]");
        for (Object o : args) {
            logLine.append(" ");
            logLine.append(ValueCaster.toString(o));
        }
        Core.logger.info(logLine.toString());
    }
}
