/*
 * Runs the module configured as the server node's admin-notify module with a message string. A
 * minimal host is built for it, with no-op reporting, zero security and a user id of 0; a
 * ServerTask is loaded for the module and its "notify_message" parameter is set. Then the compiled
 * runtime script runs inside a Rhino context, and the module's onExecute handler is called if one
 * is named. Cleanup runs in reverse order of acquisition: context, task, connection manager, then
 * host.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.Client;
import inform.agent.net.Security;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class AdminNotifier
	{

/**
 * Host for runs with no client: progress, logging and tracing calls are ignored, it is never
 * cancelled, and it tracks only personal sessions and the top-level scope.
 */
public static class SSHost implements ServerSideHost, ScriptableHost
	{
	final SSContext ssContext = new SSContext.DefaultContext ();
	final long hostId = Core.newHostID ();
	final double nodeId;
	final double userId;
	Scriptable topLevelScope = null;
	Constants constants = null;
	ConnectionManager personalSessions[] = PersonalSessionHelper.init ();
	@Override public long getHostID () { return hostId; }
	@Override public double getNodeID () { return nodeId;	}
	@Override public void personalSessionCreated (final ConnectionManager ps) { personalSessions = PersonalSessionHelper.add (personalSessions, ps); }
	@Override public void personalSessionClosed (final ConnectionManager ps) { PersonalSessionHelper.remove (personalSessions, ps); }
	/**
	 * Closes every personal session registered through personalSessionCreated.
	 */
	void close () { PersonalSessionHelper.closeAll (this, personalSessions); }
	@Override public Security security () { return Security.ZERO; }
	@Override public void idle () {	}
	SSHost (final double nodeId) { this.nodeId = nodeId; this.userId = 0; }
	public SSHost (final double nodeId, final double userId) { this.nodeId = nodeId; this.userId = userId; }
	@Override public double getUserID () { return userId; }
	@Override public int getTimeZoneOffset () { return DateTime.serverZoneOffset (); }
	@Override public double getEffectiveUserID () { return userId; }
	@Override public VersionInfo getClientVersion () { return null; }
	@Override public void putRequestStateCaption (String v) {	}
	@Override public void putRequestStateText (String v) {	}
	@Override public void putRequestStateResultText (String v) throws Exception {	}
	@Override public void putRequestStateInstruction (String v) {	}
	@Override public void putRequestStateProgressMin (int v) {	}
	@Override public void putRequestStateProgressMax (int v) {	}
	@Override public void putRequestStateProgressPosition (int v) {	}
	@Override public void putRequestStateProgressVisible (boolean v) {	}
	@Override public void putRequestStateLog (String v) {	}
	@Override public void putRequestStateEnter () {	}
	@Override public void putRequestStateLeave () {	}
	@Override public void writeLog (String v) {	}
	@Override public void appendToLog (String v) {	}
	@Override public void writeLogLine (String v) {	}
	@Override public DatabaseDescriptor getDBLogin (DatabaseDescriptor v) { return null; }
	@Override public double getSessionID () { return 0; }
	@Override public RequestStatistics.Value rqstat () { return null; }
	@Override public void rqstat (RequestStatistics.Value v) {	}
	@Override public SSContext getSSContext () { return ssContext; }
	@Override public boolean isCancelled () { return false; }
	@Override public void sendTraceLabel (SSContext v1, String v2) {	}
	@Override public void sendResult () {	}
	@Override public void standing (long v) {	}
	@Override public String toLogString () { return "AdminNotifier"; }
	@Override public String getCancelReason () { return null; }
	@Override public Client client() { return null; }
	@Override public Scriptable getTopLevelScope () { return topLevelScope; }
	@Override public void setTopLevelScope (Scriptable topLevelScope) { this.topLevelScope = topLevelScope; }
	@Override public Constants getConstants () { return constants; }
	@Override public void setConstants (Constants constants) { this.constants = constants; }
	@Override public SSContext getRootContext () { return ssContext; }
	}

public static boolean execute (final String message)
	{
	// Any Throwable is logged and turned into false, so callers only learn whether the module ran.
	try { return executeWithExceptions (message); }
	catch (final Throwable e) { Core.logger.error ("AdminNotifier", e); return false; }
	}

public static boolean executeWithExceptions (final String message)
  throws IOException, SQLException, IllegalAccessException, InstantiationException, InvocationTargetException
	{
	final double nodeId = MtdEngine.serverNode ().descriptor ().adminNotifyModule;
	// An id of 0 means no module is configured, and the call returns before any host or connection
	// is created.
	if (nodeId == 0) return false;
	final BasicNode node = (BasicNode)MtdEngine.getValidNode (nodeId);
	final SSHost host = new SSHost (nodeId);
	try
		{
		final ConnectionManager cm = ConnectionManager.create (host, "AdminNotifier::process");
		try
			{
			ServerTask task = new ServerTask (null, nodeId, host, cm, null);
			try
				{
				task.load ();
				// Only the first parameter named notify_message gets the message; without one the
				// module still runs without it.
				for (final Parameter p: task.getParameters ().values ())
					if ("notify_message".equals (p.getName ()))
						{
						p.setAsString (message);
						break;
						}
				final Context cx = Core.asmoJsContextFactory.enterContext ();
				try
					{
					// The task's scope is built on this run's context and connection manager, so
					// the script works through that same session.
					task.setParentScope (ScriptableRequest.createTopLevelScope (cx, task, host, cm));
					final byte [] content = MtdEngine.getRuntimeContent (task.ssHost, task.nodeID);
					final org.mozilla.javascript.Script script = CompiledScriptsCache.get (node, content);
					script.exec (cx, task);
					// The onExecute handler is called only when its name is not empty.
					if (!Strings.isVoid (task.getOnExecute ())) ScriptableObject.callMethod (task, task.getOnExecute (), null);
					// Unsaved modifications are only logged as a warning: nothing is committed and
					// the run still returns true.
					if (cm.hasModifications ()) Core.logger.warn ("Имеются несохраненные модификации в модуле " + node.toLogString ());
					else cm.commit ();
					// Returning from here still runs every enclosing finally block: context exit,
					// task close, manager release and host close.
					return true;
					}
				finally
					{
					org.mozilla.javascript.Context.exit ();
					}
				}
			finally
				{
				task.close ();
				}
			}
		finally
			{
			cm.release ();
			}
		}
	finally
		{
		host.close ();
		}
	}

	}
