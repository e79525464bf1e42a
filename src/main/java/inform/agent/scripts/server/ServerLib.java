/*
 * Exposes the local agent to scripts: the user ids of its connected clients, its version and ids,
 * version comparison, and `connectToServer`, which opens a `ServerConnection`. The constructor
 * registers each name in `jsMethods` as a static Rhino function and each name in `jsProps` as a
 * property backed by the matching getter.
 */
package inform.agent.scripts.server;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.types.ValueCaster;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.scripts.Task;

import java.io.IOException;
import java.util.Collection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerLib extends ScriptableObject
{
	public ServerLib(
		Task task,
		Scriptable scope
	)
	{
		this.task = task;
		setParentScope(scope);
		defineFunctionProperties(jsMethods, ServerLib.class, 0);
		// Attribute 1 is Rhino's `READONLY`; Rhino finds each getter by prefixing `get` to the
		// capitalized name, so `agentID` maps to `getAgentID`.
		for(String propertyName : jsProps) defineProperty(propertyName, ServerLib.class, 1);
	}

	@Override
	public String getClassName()
	{
		return "ServerLib";
	}

	/**
	 * Each name must match a public static method of this class with Rhino's `(Context,
	 * Scriptable, Object[], Function)` signature.
	 */
	private final static String[] jsMethods = {
		"getConnectedUserIDs",
		"compareServerVersion",
		"isUserConnected",
		"connectToServer",
	};

	private final static String[] jsProps = {
		"serverVersion",
		"agentID",
		"serverID",
		"agentName",
		"agentInstanceID",
	};

	public static Object getConnectedUserIDs(
		Context cx,
		Scriptable thisObj,
		Object[] args,
		Function funObj
	)
	{
		DoubleSet users = new DoubleSet();
		// Collects the user id of every client currently listed by `ClientSession`.
		for(Client client : ClientSession.getClients())
			users.add(client.getUserId());
		return Context.javaToJS(users.toArray(), thisObj);
	}

	public static Object isUserConnected(
		Context cx,
		Scriptable thisObj,
		Object[] args,
		Function funObj
	)
		throws InformException
	{
		// Called with no arguments, this returns false.
		if(args.length == 0) return Context.javaToJS(false, thisObj);
		Collection<Client> users = ClientSession.getClients();
		// Returns true if any argument matches a connected client; null arguments are skipped, so
		// `isUserConnected(null, 12)` is true when a client has user id 12.
		for(Object arg : args)
		{
			if(arg == null) continue;
			double userId = ValueCaster.toNumber(arg).doubleValue();
			// The ids are compared as exact doubles.
			for(Client user : users) if(user.getUserId() == userId) return Context.javaToJS(true, thisObj);
		}
		return Context.javaToJS(false, thisObj);
	}

	public Object getServerVersion() {
		StringBuilder version = new StringBuilder();
		// Produces MAJOR.MINOR.RELEASE with CHANNEL and UPDATE appended directly, with no
		// separators.
		version.append(AgentJARVersion.MAJOR).append('.')
		.append(AgentJARVersion.MINOR).append('.')
		.append(AgentJARVersion.RELEASE)
		.append(AgentJARVersion.CHANNEL)
		.append(AgentJARVersion.UPDATE);
		return version.toString();
	}

	public Object getAgentInstanceID() {
		return Core.getApplicationId();
	}

	public Object getAgentID() {
		return Ini.AgentID;
	}

	public String getAgentName() {
		return Ini.AgentName;
	}
	public Object getServerID() {
		return Ini.ServerID;
	}

	/**
	 * `args[0]` is required. With one argument it is compared against this agent's major, minor
	 * and release; the sign of the difference between the packed numbers gives the order.
	 */
	public static Object compareServerVersion(
		Context cx,
		Scriptable thisObj,
		Object[] args,
		Function funObj
	) throws IOException, InformException {
		long left = SessionLib.parseStringVersion(ValueCaster.toString(args[0]));
		long right;
		if(args.length > 1) right = SessionLib.parseStringVersion(ValueCaster.toString(args[1]));
		else right = SessionLib.versionToNumber(
				AgentJARVersion.MAJOR,
				AgentJARVersion.MINOR,
				AgentJARVersion.RELEASE);
		return left - right;
	}

	public static Object connectToServer(
		Context cx,
		Scriptable thisObj,
		Object[] args,
		Function funObj
	) throws IOException, InformException {
		ServerLib self = (ServerLib) thisObj;
		// Missing arguments default to empty strings, or to 0 for the user id.
		String serverName = args.length > 0 ? ValueCaster.toString(args[0]) : "",
			agentName = args.length > 1 ? ValueCaster.toString(args[1]) : "",
			userName;
		double userId = args.length > 2 ? ValueCaster.toDouble(args[2]) : 0;
		userName = args.length > 2 ? ValueCaster.toString(args[2]) : "";
		String password = args.length > 3 ? ValueCaster.toString(args[3]) : "";
		String name = serverName;
		// The label is "server/agent" when an agent name is given; `ServerConnection` uses it in
		// its error message.
		if(agentName != null && !agentName.isEmpty()) name += "/" + agentName;
		ServerConnection server = new ServerConnection(self.task, self.getParentScope(), name);
		server.connect(serverName, agentName, userId, userName, password);
		// Handing the connection to `registerCloseable` ties its closing to the task.
		self.task.registerCloseable(server);
		return server;
	}

	private final Task task;
}
