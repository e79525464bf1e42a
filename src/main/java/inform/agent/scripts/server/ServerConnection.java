/*
 * Gives scripts a connection to another server's agent, which `connect` opens and `close` ends.
 * The property getters, notification senders and user queries call `checkConnection`, which throws
 * when no connection is open. Each request body is encoded with `TaggedWriter` and sent with
 * `request` followed by a blocking `waitForResult`; replies are read back tag by tag with
 * `TaggedReader`. The connected user ids are fetched once into `users` and reused until `close`
 * clears them. `executeModule` also writes reply parameters back into the script's argument
 * object.
 */
package inform.agent.scripts.server;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;
import inform.agent.net.AgentConnection;
import inform.agent.net.ClientProtocol;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.TaggedIOLibrary;
import inform.agent.scripts.Task;
import inform.agent.scripts.notify.Topic;
import inform.common.SmartScriptableObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ServerConnection extends SmartScriptableObject implements Closeable
{
	/**
	 * Supplies the host that `connect` passes to the new agent connection.
	 */
	private final Task task;
	/**
	 * Used only to build the error message when no connection is open.
	 */
	private final String connectionName;

	public ServerConnection(
		Task task,
		Scriptable scope,
		String connectionName
	)
	{
		this.task = task;
		this.connectionName = connectionName;
		// `executeModule` later uses this parent scope to deserialize results and load returned
		// parameters.
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "SeverConnection";
	}

	@PropertyTag
	public String getServerVersion()
		throws InformException
	{
		checkConnection();
		return connection.getVersionInfo().toString();
	}

	@PropertyTag
	public String getAgentId()
		throws InformException
	{
		checkConnection();
		return connection.getAgentId();
	}

	@PropertyTag
	public String getServerId()
		throws InformException
	{
		checkConnection();
		return connection.getServerId();
	}

	@FunctionTag
	public Object getConnectedUserIDs()
		throws InformException, IOException, TaggedReaderException
	{
		updateConnectedUsers();
		// Converts the cached ids to an array and wraps them for the script, with this object as
		// the scope.
		return org.mozilla.javascript.Context.javaToJS(users.toArray(), this);
	}

	@FunctionTag
	public boolean isUserConnected(double userId)
		throws InformException, IOException, TaggedReaderException
	{
		updateConnectedUsers();
		// Reads only the cached set; ids are not fetched again until `close` or `connect` resets
		// the cache.
		return users.contains(userId);
	}

	@FunctionTag
	public void sendNotification(Topic topic)
		throws InformException, IOException
	{
		checkConnection();

		// The payload holds one tag-1 double per recipient followed by the tag-2 raw content; for
		// recipients {5, 7} it is tag1=5, tag1=7, tag2=content.
		DoubleSet users = topic.getRecipients();
		ByteArrayOutputStream content;
		TaggedWriter out;
		AgentConnection.Request request;

		content = new ByteArrayOutputStream();
		out = new TaggedWriter(content);
			for(Cursor.Double userId : users) out.putDouble(1, userId.value);
			out.putRaw(2, topic.getContent());
		out.flush();

		// Request code 135 with a second argument of 0; the call blocks until the server answers,
		// and the reply is not read.
		request = new AgentConnection.Request(135, 0);
		request.setParams(content.toByteArray());
		connection.request(request);
		connection.waitForResult();
	}

	@FunctionTag
	public void sendNotificationToUser(double userId, Topic topic)
		throws InformException, IOException
	{
		checkConnection();

		topic.getRecipients();
		ByteArrayOutputStream content;
		TaggedWriter out;
		AgentConnection.Request request;

		content = new ByteArrayOutputStream();
		out = new TaggedWriter(content);
			// Same layout as `sendNotification`, but with exactly one tag-1 recipient.
			out.putDouble(1, userId);
			out.putRaw(2, topic.getContent());
		out.flush();

		request = new AgentConnection.Request(135, 0);
		request.setParams(content.toByteArray());
		connection.request(request);
		connection.waitForResult();
	}

	private void updateConnectedUsers()
		throws InformException, IOException
	{
		// A non-null set means the ids were already fetched; `close` sets it back to null so the
		// next call asks the server again.
		if(users != null) return;
		checkConnection();

		AgentConnection.Request request;
		byte[] result[];
		TaggedReader res;

		users = new DoubleSet();

		request = new AgentConnection.Request(73, 0);
		connection.request(request);
		connection.waitForResult();
		result = request.getResult();

		// A null reply leaves the newly created set empty.
		if(result == null) return;
		for(int i=0; i<result.length; i++)
		{
			res = new TaggedReader(result[i]);
			while(res.next())
			{
				switch(res.getCurrentTag())
				{
				// Only tag 3 carries a user id; other tags are stepped over by `next`.
				case 3:	users.add(res.getDouble());break;
				}
			}
		}
	}

	private void checkConnection()
		throws InformException
	{
		// The connection is null before the first `connect` and after `close`.
		if(connection == null)
			throw new InformException("Соединение с " + connectionName + " закрыто");
	}

	public void connect(
		String serverName,
		String agentName,
		double userId,
		String userName,
		String password
	)
		throws IOException, InformException
	{
		// Closing first means a repeated `connect` drops the previous connection and its cached
		// users.
		close();
		InetSocketAddress address = ScriptAgentConnection.s2a(serverName);
		connection = new ScriptAgentConnection(
			task.getHost(),
			address,
			serverName,
			agentName,
			userId,
			userName,
			password
		);
	}

	@Override
	@FunctionTag
	public void close()
		throws IOException
	{
		if(connection != null)
		{
			users = null;
			try{connection.close();}
			catch(InformException e) {throw new IOException(e);}
			// Reached only when the close succeeded; if it throws, the connection stays set while
			// the user cache is already cleared.
			connection = null;
		}
	}

	/**
	 * `args[0]` is the node id and the optional `args[1]` is an object whose own properties are
	 * sent as named parameters. Request 501 carries them, the last tag-3 value in the reply
	 * becomes the return value, and a tag-153 block copies returned parameter values back into
	 * that same object.
	 */
	@FunctionTag
	static public Object executeModule(
		org.mozilla.javascript.Context cx,
		Scriptable thisObj,
		Object[] args,
		Function funObj
	)
		throws IOException
	{
		if(args.length < 1) throw new IllegalStateException();

		double nodeId = ValueCaster.toNumber(args[0]).doubleValue();
		Scriptable arg = null;
		String[] names = null;
		AgentConnection.Request req;
		ByteArrayOutputStream reqc = null;
		ByteArrayOutputStream paramContent = null;

		// `instanceof` already rejects null, so only a `Scriptable` second argument is used.
		if(args.length > 1 && args[1] != null && args[1] instanceof Scriptable) {
			arg = (Scriptable) args[1];
			Object[] ids = arg.getIds();
			if(ids != null && ids.length != 0) {
				names = new String[ids.length];
				paramContent = new ByteArrayOutputStream();
				TaggedWriter out = new TaggedWriter(paramContent);
				int index = 0;
				for (Object id : ids) {
					String name = ValueCaster.toString(id);
					names[index++] = name;
					Object value = arg.get(name, arg);
					// Properties that resolve to `NOT_FOUND` are not sent, but their names are
					// still kept for loading the reply.
					if(value != Scriptable.NOT_FOUND) ParametersList.storeNamedParameter(out, name, value);
				}
				out.flush();
			}
		}

		req = new AgentConnection.Request(501, nodeId);
		// Parameters are attached only if at least one was written; otherwise the request is sent
		// with no params.
		if(paramContent != null && paramContent.size() != 0) {
			reqc = new ByteArrayOutputStream();
			TaggedWriter rw = new TaggedWriter(reqc);
			// The wrapper is an empty tag-153 marker followed by tag 202 holding the parameter
			// block.
			rw.putEmpty(153);
			rw.putRaw(202, paramContent);
			rw.flush();
			req.setParams(reqc.toByteArray());
		}

		// `thisObj` must be a `ServerConnection`, otherwise this cast throws `ClassCastException`.
		ServerConnection self = (ServerConnection) thisObj;

		self.connection.request(req);
		self.connection.waitForResult();
		byte[] result[] = req.getResult();

		if(result == null) return null;

		Object resObj = null;
		for(int i=0; i<result.length; i++)
		{
			TaggedReader in = new TaggedReader(result[i]);
			while(in.next())
			{
				switch(in.getCurrentTag())
				{
				case 3:
					// Each tag-3 value overwrites the previous one, so the last one wins; the
					// result is null if no tag 3 arrives.
					resObj = TaggedIOLibrary.deserializeToJS(cx, self.getParentScope(), in.getStreamReader());
					break;
				case 153:
					// Returned values are loaded only for the names recorded from the argument
					// object.
					if(arg != null && names != null && names.length != 0)
						ParametersList.loadScriptParams(self.getParentScope(), in.getSubStreamReader(), arg, names);
					break;
				}
			}
		}
		return resObj;
	}

	/**
	 * A connection context whose `remakeException` prepends a fixed prefix and the cause's message
	 * to errors.
	 */
	static public class ScriptAgentConnectionContext extends AgentConnection.Context
	{
		public ScriptAgentConnectionContext(
			InetSocketAddress addr,
			String agent,
			String user
		) {
			super(addr, agent, user, 0);
		}

		class ServerConnectionException extends InformException
		{
			ServerConnectionException(String m, Throwable t) {super(m, t);}
		}

		@Override
		public InformException remakeException(String m, Throwable t) {
			StringBuilder result = new StringBuilder();
			result.append("Подключение к серверу, ").append(m).append('\n');
			// Calls `t.getMessage()` directly, so `t` must not be null.
			result.append(t.getMessage());
			return new ServerConnectionException(result.toString(), t);
		}
	}

	/**
	 * An inner class, so each instance is tied to its `ServerConnection`; it is created only in
	 * `connect`.
	 */
	class ScriptAgentConnection extends AgentConnection
	{
		public ScriptAgentConnection(
			ServerSideHost ssHost,
			InetSocketAddress address,
			String server,
			String agent,
			double userId,
			String userName,
			String password
		)
			throws InformException
		{
			super(ClientProtocol.ClientType.ServerScript, ssHost, address, agent, userId, userName, password, 0,
					new ScriptAgentConnectionContext(address, agent, userName));
		}
	}

	/**
	 * Null means the connected user ids have not been fetched since the last `connect` or `close`.
	 */
	private DoubleSet users = null;
	/**
	 * Null whenever no connection is open.
	 */
	private ScriptAgentConnection connection = null;
}
