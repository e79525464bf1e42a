package inform.agent.web;

import inform.agent.mtd.nodes.UserNode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /reconnect/*: gives a wasm client that lost its connection to the agent the ticket to log in
 * again. The browser session is authenticated as for the wasm page (NTLM negotiation when the
 * server asks for it, JWT, or the anonymous user of an anonymous node named in the path); as in
 * WasmServlet, only a directory user or the anonymous user gets the session id as wasm ticket. The
 * reply is the ticket as plain text, which the client sends under tagHttpSessionID.
 */
public class WasmLoginServlet extends AsmoServlet {

	public WasmLoginServlet() {
		super( Type.HTML );
	}

	@Override
	protected void execute( HttpServletRequest request, HttpServletResponse response ) throws Throwable {
		Session session = (Session) request.getSession( true );
		Session.User user = null;
		try {
			user = session.processAuthentification( request, response );
		} catch( WithSession.InsufficientPrivilegiesException e ) {
			// an anonymous session asking for a node that is not anonymous
		}
		// A null user either has been sent the next NTLM step already or is asked to authenticate.
		if( user == null ) {
			type.sendInsufficientPrivilegies( request, response, session, root() );
			return;
		}
		user.revalidateNode();
		UserNode node = user.node();
		if( !user.anonymous() && ( node == null || !node.isActiveDirectoryAuthorization() ) ) {
			response.setStatus( HttpServletResponse.SC_FORBIDDEN );
			return;
		}
		String ticket = session.getId();
		session.setAttribute( Session.SKEY_WASM, ticket );
		response.setHeader( "Cache-Control", "no-store" );
		response.setContentType( "text/plain" );
		response.setCharacterEncoding( "UTF-8" );
		response.getWriter().append( ticket );
	}
}
