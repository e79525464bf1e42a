/*
 * Exposes the current session to scripts: client version, user, host, IP, OS user and session id
 * come from `ssHost` and its client, while agent ids and version come from `Ini`, `Core` and
 * `AgentJARVersion`. When the host or client is missing, those getters return `Undefined`. The
 * comparison functions pack major, minor and release into one long with `versionToNumber` and
 * return the difference.
 */
package inform.agent.scripts.server;

import inform.adt.InformException;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.sql.ParserStringReader;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.io.StreamTokenizer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class SessionLib extends ScriptableObject
{
	public SessionLib(
		Scriptable scope,
		ServerSideHost ssHost
	)
	{
		setParentScope(scope);
		this.ssHost = ssHost;
		defineFunctionProperties(jsMethods, SessionLib.class, 0);
		for(String propertyName : jsProps) defineProperty(propertyName, SessionLib.class, 1);
	}

	@Override
	public String getClassName()
	{
		return "SessionLib";
	}

	private final static String[] jsMethods = {
		"compareClientVersion",
		"compareServerVersion",
	};

	private final static String[] jsProps = {
		"clientVersion",
		"currentUserID",
		"clientHost",
		"clientIP",
		"clientOSUserName",
		"sessionID",
		"serverVersion",
		"agentName",
		"agentID",
		"serverID",
		"agentInstanceID",
		"isCurrentUserAnonymous",
	};

	/**
	 * May be null, in which case every host-based property reads as `Undefined`.
	 */
	private ServerSideHost ssHost;

	public Object getClientVersion()
	{
		if(ssHost == null) return Undefined.instance;
		VersionInfo v = ssHost.getClientVersion();
		if(v == null) return Undefined.instance;
		return v.toString();
	}

	public Object getServerVersion() {
		return AgentJARVersion.asString();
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

	public Object getAgentInstanceID() {
		return Core.getApplicationId();
	}

	public Object getCurrentUserID()
	{
		if(ssHost == null) return Undefined.instance;
		return ssHost.getUserID();
	}

	public Object getIsCurrentUserAnonymous()
	{
		if(ssHost == null || ssHost.client() == null) return Undefined.instance;
		return ssHost.client().isCurrentUserAnonymous();
	}

	public Object getClientHost()
	{
		if(ssHost == null || ssHost.client() == null) return Undefined.instance;
		return ssHost.client().getHostComputerName();
	}

	public Object getClientIP()
	{
		if(ssHost == null || ssHost.client() == null) return Undefined.instance;
		return ssHost.client().getHostIP();
	}

	public Object getClientOSUserName()
	{
		if(ssHost == null || ssHost.client() == null) return Undefined.instance;
		return ssHost.client().getHostUserName();
	}

	public Object getSessionID()
	{
		if(ssHost == null) return Undefined.instance;
		return ssHost.getSessionID();
	}

	public static long versionToNumber(long major, long minor, long release) {
		// For 2.5.3 this gives (2<<24)|(5<<16)|3 = 33882115. The fields stay separate only while
		// minor < 256 and release < 65536.
		return (major << 24) | (minor << 16) | release;
	}

	public static long parseStringVersion(String versionText) throws IOException {
		// `StreamTokenizer` treats '.' and '-' as part of numbers, so they are turned into spaces
		// first; "3.12-7" becomes "3 12 7".
		String normalized = versionText.replace('.', ' ').replace('-', ' ');
		ParserStringReader reader = new ParserStringReader(normalized);
		StreamTokenizer parser = new StreamTokenizer(reader);
		parser.parseNumbers();
		int[] version = {0,0,0};
		int index = 0;
		int tokenType = 0;
		// Reads at most three numbers and skips non-numeric tokens; missing parts stay 0, so "7.1
		// beta" gives 7, 1, 0.
		while(index < version.length && tokenType != StreamTokenizer.TT_EOF) {
			tokenType = parser.nextToken();
			if(tokenType == StreamTokenizer.TT_NUMBER) {
				// A fractional part is truncated toward zero.
				version[index] = (int) parser.nval;
				index++;
			}
		}
		return versionToNumber(version[0], version[1], version[2]);
	}

	public static Object compareClientVersion(
		Context cx,
		Scriptable thisObj,
		Object[] args,
		Function funObj
	) throws IOException, InformException {
		SessionLib self = (SessionLib) thisObj;
		// If the client version is unknown and only one argument is given, the result is
		// `Undefined`.
		return compareVersion(args, self.getClientVersion());
	}

	public static Object compareServerVersion(
		Context cx,
		Scriptable thisObj,
		Object[] args,
		Function funObj
	)
		throws IOException, InformException {
		SessionLib self = (SessionLib) thisObj;
		return compareVersion(args, self.getServerVersion());
	}

	private static Object compareVersion(
		Object[] args,
		Object fallback
	) throws IOException {
		// `args[0]` is required.
		long left = parseStringVersion(ValueCaster.toString(args[0]));
		long right;
		if(args.length > 1) right = parseStringVersion(ValueCaster.toString(args[1]));
		else {
			Object value = fallback;
			// An unknown fallback version gives `Undefined` rather than a number.
			if(value == null || Undefined.instance == value) return Undefined.instance;
			right = parseStringVersion((String) value);
		}
		// The result is positive when the left version is newer: "2.6" against "2.5.9" gives 65536
		// - 9 = 65527.
		return left - right;
	}
}
