/*
 * Runs the agent's embedded Jetty web server through static methods. The first JNI_startMaster or
 * JNI_startSlave call builds one shared Server with a root servlet context, a session manager and
 * a servlet layout chosen by the Ini flags. Each start call then adds its own connector to that
 * server and starts it. The slave variants take an existing listening channel by handle from the
 * service provider and run their own accept loop. The static server, sessionManager and recorded
 * port and protocol are read by the session helpers, port() and the node checks. JNI_stop clears
 * the server and session manager, so a later start builds them again.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.am.Telemeter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.web.rq.BlobData;
import inform.agent.web.rq.CommitRecords;
import inform.agent.web.rq.ExecuteScript;
import inform.agent.web.rq.FetchRecords;
import inform.agent.web.rq.GenerateFieldValue;
import inform.agent.web.rq.GetDistinctValues;
import inform.agent.web.rq.NodeInfo;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpServer {

	public static final int REQUEST_FETCH_RECORDS          = 1;
	public static final int REQUEST_GET_DISTINCT_VALUES    = 2;
	public static final int REQUEST_COMMIT_RECORDS         = 3;

	public static final int REQUEST_EXECUTE_SCRIPT         = 4;
	public static final int REQUEST_GENERATE_FIELD_VALUE   = 5;

	/**
	 * Created by start() on first use and set back to null by JNI_stop; while it is non-null,
	 * further connectors join this same server.
	 */
	private static Server server;
	/**
	 * Null before the first start and after JNI_stop; the methods that copy it into a local first
	 * return a neutral result in that case.
	 */
	private static Session.Manager sessionManager;
	private static final WMDServiceProvider provider = new WMDServiceProvider();

	/**
	 * Node ids parsed once from Ini.AnonHttpNodes when the server is first built; stays null when
	 * that setting is empty.
	 */
	private static DoubleSet anonHttpNodes;

	public static void gatherTelemetry(Telemeter.Gatherer gatherer) throws java.io.IOException {
		RequestHandler.gatherTelemetry(gatherer);
	}

	public static void gatherWebUsers(TaggedWriter w) throws java.io.IOException, InformException {
		// The field is read once into a local, so a concurrent JNI_stop that clears it cannot slip
		// in between the null check and the call.
		final Session.Manager manager = sessionManager;
		if (manager != null) manager.webUsersInfoRequest(w);
	}

	/**
	 * Reports 0 while no server has been started.
	 */
	public static int sessionsCount(){
		if(sessionManager == null){
			return 0;
		}
		return sessionManager.getSessions();
	}

	/**
	 * Returns null when the id matches no live session; the cast relies on sessions being created
	 * by Session.Manager.
	 */
	public static String getUserAgentOfSession(String sessionId){
		Session session = (Session)sessionManager.getSession(sessionId);
		if(null == session){
			return null;
		}
		return session.userAgent;
	}

	private static Object getAttributeFromSession(String sessionId, String attribute){
		final org.eclipse.jetty.server.session.AbstractSession session = sessionManager.getSession(sessionId);
		if(null == session){
			return null;
		}
		return session.getAttribute(attribute);
	}

	/**
	 * The persistent id is stored as a Double under a fixed attribute name; returns null when the
	 * session or the attribute is absent.
	 */
	public static Double getPersistentSessionIdFromWasmSession(String sessionId){
		return (Double) getAttributeFromSession(sessionId, "__asmo_persistent_session");
	}

	public static void removePersistentSessionIdFromWasmSession(String sessionId){
		final org.eclipse.jetty.server.session.AbstractSession session = sessionManager.getSession(sessionId);
		if(session != null){
			session.removeAttribute("__asmo_persistent_session");
		}
	}

	/**
	 * An unknown session id is ignored; the primitive is boxed to Double, so
	 * getPersistentSessionIdFromWasmSession can cast it back.
	 */
	public static void setPersistentSessionIdForWasmSession(String sessionId, double persistentSessionId){
		final org.eclipse.jetty.server.session.AbstractSession session = sessionManager.getSession(sessionId);
		if(null == session){
			return;
		}
		session.setAttribute("__asmo_persistent_session", persistentSessionId);
	}

	/**
	 * The read consumes the value: the encoded JWT is removed as it is returned, so a second call
	 * for the same session yields null.
	 */
	public static String popJwtFromSession(String sessionId){
		final org.eclipse.jetty.server.session.AbstractSession session = sessionManager.getSession(sessionId);
		if(null == session){
			return null;
		}
		String jwt = (String) session.getAttribute("__asmo_encoded_jwt");
		session.removeAttribute("__asmo_encoded_jwt");
		return jwt;
	}

	/**
	 * Returns false while the server is stopped; otherwise the ticket check is left to the session
	 * manager.
	 */
	public static boolean isValidWasmTicket(String ticket){
		final Session.Manager manager = sessionManager;
		if (manager == null) return false;
		return manager.isTicketValid(ticket);
	}

	/**
	 * A zero or negative header size setting leaves the connector's default in place.
	 */
	private static void initConnector( SelectChannelConnector connector )
	{
		if( Ini.httpRequestHeaderSize > 0 ) {
			int size = Ini.httpRequestHeaderSize * 1024; // httpRequestHeaderSize is given in KB

			// capped at 1 MB
			if( size > 1024 * 1024 ) size = 1024 * 1024;

			// Example: a setting of 8 gives 8192 bytes, while 2048 would give 2 MB and is cut back
			// to 1048576 by the cap.
			connector.setRequestHeaderSize( size );

			Core.logger.info("httpRequestHeaderSize: {}", size );
		}
	} // initConnector()

	/**
	 * Builds a connector that binds the port itself, with TLS when secure is set, and attaches it
	 * to the shared server.
	 */
	public static void JNI_startMaster( int port, boolean secure ) throws Exception {
		// Once a secure port is recorded, later calls leave it alone, so port() and
		// isHttpsProtocol() keep reporting it even if a plain connector starts afterwards; in
		// every other case this call's port and protocol replace the recorded ones.
		if( _httpPort!=0 && _isHttpsProtocol ) {
			// an already recorded HTTPS port is kept
		}
		else {
			_httpPort = port;
			_isHttpsProtocol = secure;
		}

		final SelectChannelConnector connector;

		if( secure )
			connector = new PortUnificationSslSelectChannelConnector( createSslContextFactory() );
		else
			connector = new PortUnificationSelectChannelConnector();

		connector.setPort( port );

		initConnector( connector );

		start( connector );
	} // JNI_startMaster()

	/**
	 * Works like JNI_startMaster, but the connector never binds the port: open() takes an existing
	 * server channel from the provider by handle, and the overridden accept() drains it.
	 */
	public static void JNI_startSlave( final int handle, final int port, boolean secure ) throws Exception
	{
		if( _httpPort!=0 && _isHttpsProtocol ) {
			// an already recorded HTTPS port is kept
		}
		else {
			_httpPort = port;
			_isHttpsProtocol = secure;
		}

		if( secure )
		{
			final SelectChannelConnector connector = new PortUnificationSslSelectChannelConnector( createSslContextFactory() )
			{
				// This connector's own selector, used only to wait for OP_ACCEPT readiness on the
				// handed-over channel, so accept() can wait briefly instead of looping on a
				// non-blocking channel.
				private final Selector selector = Selector.open();

				public void open()throws IOException{
					// Turns on Jetty's forwarded-header processing for this connector.
					setForwarded( true );

					setPort( port );

					initConnector( this );

					// The shared session manager gets a port-suffixed cookie name, e.g.
					// JSESSIONID_8080; because the manager is shared, the connector opened last
					// decides the name.
					sessionManager.setSessionCookie( "JSESSIONID_" + port );

					// This replaces the channel the base connector would open; it must be
					// non-blocking before it can be registered with the selector.
					_acceptChannel = provider.createChannel( handle );
					_acceptChannel.configureBlocking( false );
					_acceptChannel.register( selector, SelectionKey.OP_ACCEPT );
				} // open()

				// Jetty's acceptor threads call this repeatedly; each call waits up to 300 ms and
				// then accepts until the non-blocking accept returns null, passing each socket to
				// the selector manager.
				public void accept( int acceptorID ) throws IOException{
					final ServerSocketChannel acceptChannel = _acceptChannel;
					final org.eclipse.jetty.io.nio.SelectorManager _manager = getSelectorManager();

					if( acceptChannel != null && acceptChannel.isOpen() && _manager.isStarted() )
					{
						// The 300 ms bound makes the thread return regularly to re-check that the
						// channel is open and the manager is started.
						selector.select( 300 );

						for(
							java.nio.channels.SocketChannel channel ;
							acceptChannel.isOpen() && _manager.isStarted() &&
							( (channel=acceptChannel.accept()) != null );
						)
						{
							try{

								channel.configureBlocking( false );
								java.net.Socket socket = channel.socket();
								configure( socket );
								// The channel is nulled before registration so the finally block
								// doesn't close a channel the selector manager now owns; if
								// configuring throws first, channel is still set and gets closed.
								java.nio.channels.SocketChannel channelForRegister = channel;
								channel = null;
								_manager.register( channelForRegister );

							}
							finally{
								if( channel != null ) try{ channel.close(); }catch( Throwable ex ){ Core.logger.error( null, ex ); }
							}
						}
					}
				} // accept()
			}; // new PortUnification...Connector()

			start( connector );
		}
		else
			start( new PortUnificationSelectChannelConnector()
			{
				// Same open and accept logic as the secure branch, on a plain connector.
				private final Selector selector = Selector.open();

				public void open()throws IOException{
					setForwarded( true );

					setPort( port );

					initConnector( this );

					sessionManager.setSessionCookie( "JSESSIONID_" + port );

					_acceptChannel = provider.createChannel( handle );
					_acceptChannel.configureBlocking( false );
					_acceptChannel.register( selector, SelectionKey.OP_ACCEPT );
				} // open()

				public void accept( int acceptorID ) throws IOException{
					final ServerSocketChannel acceptChannel = _acceptChannel;
					final org.eclipse.jetty.io.nio.SelectorManager _manager = getSelectorManager();

					if( acceptChannel != null && acceptChannel.isOpen() && _manager.isStarted() )
					{
						selector.select( 300 );

						for(
							java.nio.channels.SocketChannel channel ;
							acceptChannel.isOpen() && _manager.isStarted() &&
							( (channel=acceptChannel.accept()) != null );
						)
						{
							try{

								channel.configureBlocking( false );
								java.net.Socket socket = channel.socket();
								configure( socket );
								java.nio.channels.SocketChannel channelForRegister = channel;
								channel = null;
								_manager.register( channelForRegister );

							}
							finally{
								if( channel != null ) try{ channel.close(); }catch( Throwable ex ){ Core.logger.error( null, ex ); }
							}
						}
					}
				} // accept()
			} // new PortUnificationSelectChannelConnector()
		); // start()
	} // JNI_startSlave()

	/**
	 * Ini.KeyStore has the form path or path@password, e.g. c.p12@pw gives path c.p12 and password
	 * pw, and a@b@c gives password b. Without @ no password is set, and an empty setting throws
	 * InformException.
	 */
	private static SslContextFactory createSslContextFactory()
	{
		final SslContextFactory result = new SslContextFactory();

		result.setKeyStoreType( "PKCS12" );

		if( Ini.KeyStore.isEmpty() )
			throw new InformException( "не задан keystore-файл (см. параметр key_store)" );

		final String [] keyStoreParts =Ini.KeyStore.split( "@" );
		result.setKeyStorePath( keyStoreParts[0] );
		if( keyStoreParts.length > 1 )
			result.setKeyStorePassword( keyStoreParts[1] );

		return result;
	} // createSslContextFactory()

	/**
	 * Makes sure the shared server exists, then adds this connector to it and starts it.
	 */
	private static void start( Connector connector ) throws Exception
	{
		Server serv = start();

		serv.addConnector( connector );

		// Only the first connector makes the cookie name port-specific, e.g. JSESSIONID_8443;
		// later ones leave it unless their own open() sets it.
		if( serv.getConnectors().length == 1 ) sessionManager.setSessionCookie( "JSESSIONID_" + connector.getPort() ); // кука привязывается к серверу

		// start() has already started the server, so the added connector is started here
		// explicitly.
		connector.start();
	}

	private static void addCommonServlets(ServletContextHandler context) {
		if(!Strings.isVoid(Ini.jwtKeysDir))
			context.addServlet(JWTServlet.class, "/jwt/*");

		context.addServlet( NodeServlet.class, "/node/*" );
		context.addServlet( StaticContentServlet.class, "/static/*" );
		context.addServlet( LoginServlet.class, "/login/*" );
		context.addServlet( LogoutServlet.class, "/logout/*" );
		context.addServlet( ModuleServlet.class, "/module/*" );
		context.addServlet( OpenNodeServlet.class, "/openNode/*" );
		context.addServlet( SoapServlet.class, "/soap/*" );
		context.addServlet( RobotsServlet.class, "/robots.txt" );
	}
	/**
	 * Builds and starts the server once; later calls return the same instance, so every connector
	 * shares its context, servlets and sessions.
	 */
	private static Server start() throws Exception {

		if( server != null ) return server;

		Core.logger.info( "Starting web server..." );

		server = new Server();

		// Keeps the Jetty version out of response headers.
		server.setSendServerVersion( false );

		final ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );

		// RequestHandler replaces the context's default servlet handler, so every mapping below is
		// dispatched through it.
		context.setServletHandler( new RequestHandler() );

		// Applies only to direct requests, not to forwards or includes.
		context.addFilter(DisableHttp09Filter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

		// The manager must exist before any connector's open() or start(Connector) sets its cookie
		// name.
		sessionManager= new Session.Manager();
		context.getSessionHandler().setSessionManager(sessionManager);

		context.setContextPath("/");

		// Exactly one layout is chosen: wasm, full web, or, with both flags off, only
		// AgentInfoServlet on every path.
		if(Ini.Wasm) {
			context.addServlet( WasmServlet.class, "/*" );
			context.addServlet( AgentInfoServlet.class, "/agent_info/*" );
			context.addServlet( WasmLoginServlet.class, "/reconnect/*" );
			addCommonServlets(context);

			if(Ini.UsePersistentSessions) Core.logger.info("Persistent sessions for wasm clients ENABLED");
		}
		else {
			if(Ini.Web) {
				context.addServlet( TestServlet.class, "/" );
				context.addServlet( SchemeServlet.class, "/scheme/*" );
				context.addServlet( IconServlet.class, "/images/icons/*" );
				context.addServlet( GetDistinctValues.class, "/rq/getDistinctValues" );
				context.addServlet( FetchRecords.class, "/rq/fetchRecords" );
				context.addServlet( CommitRecords.class, "/rq/commitRecords" );
				context.addServlet( BlobData.class, "/rq/blobData/*" );
				context.addServlet( ExecuteScript.class, "/rq/executeScript" );
				context.addServlet( GenerateFieldValue.class, "/rq/generateFieldValue" );
				context.addServlet( NodeInfo.class, "/rq/nodeInfo" );
				context.addServlet( AsyncTaskServlet.class, "/async/*" );
				context.addServlet( DocumentServlet.class, "/bdoc/*" );
				context.addServlet( BlobBinaryServlet.class, "/files/*" );
				addCommonServlets(context);
			}
			else {
				context.addServlet( AgentInfoServlet.class, "/*" );
			}
		}

		// With TraceHttp on, RequestLog wraps the context and becomes the server's top handler.
		if( Ini.TraceHttp )
			server.setHandler( new RequestLog( context ) );
		else
			server.setHandler( context );

		// Entries are split on commas, parsed as longs and widened to double ids. Entries aren't
		// trimmed, so "1, 2" fails on " 2". A bad entry is logged and skipped, and the rest are
		// kept.
		if( Ini.AnonHttpNodes != null && !Ini.AnonHttpNodes.isEmpty()) {
			anonHttpNodes = new DoubleSet();
			String [] nodes = Ini.AnonHttpNodes.split( "," );
			for(String s : nodes)
			{
				try {
					double id = Long.parseLong( s );
					anonHttpNodes.add( id );
				} catch(NumberFormatException e) {
					Core.logger.error("Invalid parameter value (anon_http_nodes)", e);
				}
			}
		}

		server.start();

		Core.logger.info( "... web server started" );

		return server;
	}

	/**
	 * The session manager is cleared first, so the null-checking helpers treat the server as gone.
	 * join waits for the server threads to end, and server is then dropped so a later start builds
	 * a fresh one.
	 */
	public static void JNI_stop() throws Exception {

		Core.logger.info( "Stopping web server..." );

		if( server == null ) { Core.logger.warn( "...web server already stopped" ); return; }

		sessionManager = null;

		server.stop();
		server.join();

		server = null;

		Core.logger.info( "... web server stopped" );
	} // JNI_stop()

	/**
	 * Returns the recorded port. If none is recorded but the server runs, the first non-null
	 * connector's port, and whether it is an SslConnector, are recorded and returned. Returns 0
	 * when nothing is known.
	 */
	public static int port()
	{
		if( _httpPort == 0 && server!=null )
		{
			Connector[] connectors = server.getConnectors();
			if( connectors!=null )
				for( int i=0 ; i<connectors.length ; i++ )
				{
					Connector c = connectors[i];

					if( c != null )
					{
						_httpPort = c.getPort();
						_isHttpsProtocol = (c instanceof org.eclipse.jetty.server.ssl.SslConnector);
						return _httpPort;
					}
				}
		}

		return _httpPort;
	} // port()

	public static boolean isHttpsProtocol() { return _isHttpsProtocol; }

	/**
	 * A timeout of 0 on the node means the default of 7200 seconds; the update is ignored while
	 * the server is stopped.
	 */
	public static void serverNodeUpdated( ServerNode.Descriptor sd )
	{
		final Session.Manager manager = sessionManager;
		if (manager == null) return;
		int sessionTimeout = sd.webSessionTimeout;
		if( sessionTimeout == 0 ) sessionTimeout = 7200;
		manager.setMaxInactiveInterval( sessionTimeout );
	}

	/**
	 * A node counts as anonymous when its own id or its direct parent's id is listed. Only one
	 * level up is checked, and a node MtdEngine doesn't know counts only if its own id is listed.
	 */
	public static boolean isAnonHttpNode(double nodeId) {
		if(anonHttpNodes == null || anonHttpNodes.empty()) return false;

		if(anonHttpNodes.contains(nodeId)) return true;

		Node n = MtdEngine.getNode(nodeId);
		if(n == null)
			return false;
		return anonHttpNodes.contains(n.getParentId());
	}

	/**
	 * Set by the start methods, or later by port(); 0 means the port is not yet known.
	 */
	private static int _httpPort = 0;
	private static boolean _isHttpsProtocol = false;
}
