/*
 * Ends the current session, then either answers the json sub-path with the session user as JSON or
 * an anonymous marker, or redirects to $redirect when that target is on this server.
 */
package inform.agent.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutServlet extends AsmoServlet  {

	private String subPath( String pathInfo ) {
		if( pathInfo == null )
			return null;

		String[] sp = pathInfo.split("/");
		if( sp.length < 2 )
			return null;
		return sp[1];
	}

	// Accepts only redirect targets on this server: no scheme, no host part
	private static boolean isLocalTarget( String s ) {
		if( s.startsWith("//") )
			return false;
		for( int k = 0; k < s.length(); k++ ) {
			char c = s.charAt(k);
			if( c < ' ' || c == '\\' )
				return false;
		}
		int colon = s.indexOf(':');
		if( colon >= 0 ) {
			String head = s.substring( 0, colon );
			if( head.indexOf('/') < 0 && head.indexOf('?') < 0 && head.indexOf('#') < 0 )
				return false;
		}
		return true;
	}

	@Override
		protected void execute(
				HttpServletRequest req,
				HttpServletResponse resp
				) throws Throwable
		{
			resp.setHeader( "Cache-Control", "no-cache, no-store, max-age=0" );

			Session session = (Session) req.getSession(true);
			session.invalidate();

			if( "json".equals( subPath( req.getPathInfo() ) ) ) {
				Session.User user = session.user();
				resp.getWriter().append( user != null ? JSON.toString(user) : "{\"anonymous\":true}" );
			} else {
				String redirect = req.getParameter("$redirect");
				// Without an acceptable $redirect the response is left empty.
				if( redirect != null && isLocalTarget( redirect ) ) {
					resp.sendRedirect( redirect );
				}
			}
		}
}
