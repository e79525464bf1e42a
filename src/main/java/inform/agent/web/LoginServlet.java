/*
 * Handles login in two ways: under the json sub-path it runs a challenge-response or Active
 * Directory exchange and answers with JSON, and otherwise it renders the HTML login form. For a
 * password login the client first sends $user alone and gets the account salt plus a per-session
 * disposable key. It then sends $user with $hash, which must equal the MD5 of the stored security
 * hash, a colon and that key. Active Directory logins pass tokens back and forth in $ad, with the
 * exchange object kept in the session between rounds. A successful login clears that temporary
 * session state and calls authAs with the client address.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.common.Base64BinString;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.B64Code;

public class LoginServlet extends AsmoServlet {

	/**
	 * Session attribute holding the 24-byte disposable key issued along with the salt; it stays
	 * until a matching hash is accepted.
	 */
	private static final String  SKEY ="__asmo_disposable_key";

	/**
	 * Returns the first path segment: "/json" and "/json/x" give "json", while null or "/" give
	 * null because split drops trailing empty strings.
	 */
	private String subPath( String pathInfo ) {
		if( pathInfo == null )
			return null;

		String[] sp = pathInfo.split("/");
		if( sp.length < 2 )
			return null;
		return sp[1];
	}

	// Escapes text for use inside an HTML attribute value
	private static String escapeHtml( String s ) {
		if( s == null )
			return null;
		// Example: a'b becomes a&#39;b; null passes through as null.
		StringBuilder sb = new StringBuilder( s.length() );
		for( int k = 0; k < s.length(); k++ ) {
			char c = s.charAt(k);
			switch( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&#39;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
		protected void execute(
				HttpServletRequest req,
				HttpServletResponse resp
				) throws Throwable
		{
			resp.setHeader( "Cache-Control", "no-cache, no-store, max-age=0" );

			// The session is created if absent, because the challenge step stores its key in it.
			Session session = (Session) req.getSession(true);

			String sUser = req.getParameter( "$user" );
			if( "json".equals( subPath( req.getPathInfo() ) ) ) {
				resp.setCharacterEncoding( "UTF-8" );
				PrintWriter w = resp.getWriter();

				if( sUser != null ) {
					UserNode user = MtdEngine.getUserNodeByName( sUser );
					if( user == null ) {
						w.write( "{\"error\":\"Пользователь не найден\"}" );
						return;
					}

					String h = req.getParameter( "$hash" );
					if( h != null ) {
						byte[] hash = B64Code.decode( h );

						byte[] uh = user.getSecurityHash();
						// When a key was issued, the expected value becomes MD5(securityHash ':'
						// key), since digest(disp) feeds the key before finishing; without a key
						// the raw security hash is compared.
						byte[] disp = (byte[])session.getAttribute(SKEY);
						if( disp != null ) {
							MessageDigest md = MessageDigest.getInstance("md5");
							md.update( uh );
							md.update( (byte)':' );
							uh = md.digest( disp );
						}

						if( Arrays.equals( hash, uh ) ) {
							ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor();
							// A correct hash is still refused when the server disallows empty
							// passwords and this account's password is empty.
							if( !sd.webAllowEmptyPasswords ) {
								if( user.checkPassword("") ) {
									w.write( "{\"error\":\"Пустые пароли запрещены\"}" );
									return;
								}
							}

							// Dropping the key means the next login gets a fresh one.
							session.removeAttribute(SKEY);
							Session.User u = session.authAs(user, req.getRemoteAddr());
							w.write( JSON.toString( u ) );
						} else
							w.write( "{\"error\":\"Неверный пароль\"}" );

						return;
					}

					StringBuilder result = new StringBuilder();
					result.append( "{\"name\":" ).append( JSON.toString( user.getName() ) );

					// Accounts using Active Directory get the server domain and the client host
					// name instead of a salt, and no disposable key is issued for them.
					if( user.isActiveDirectoryAuthorization() ) {

						String host = req.getRemoteHost();
						result
							.append(",\"ad\":{\"domain\":")
							.append(JSON.toString(ActiveDirectory.getComputerDomainName()))
							.append(",\"hostname\":")
							.append(JSON.toString(host))
							.append("}}");
						w.write( result.toString() );
						return;
					}

					byte[] disp = (byte[])session.getAttribute(SKEY);
					// The key is reused across repeated challenge requests until a login succeeds.
					if( disp == null ) {
						disp = new byte[24];
						Session.random( disp );
						session.setAttribute(SKEY, disp);
					}

					result
						.append(",\"salt\":").append( JSON.toString( new String( user.getSecuritySalt(), TaggedWriter.ANSI ) ) )
						.append(",\"disp\":").append( JSON.toString( new String( B64Code.encode(disp) ) ) )
						.append('}');
					w.write( result.toString() );
					return;
				}

				String ad = req.getParameter( "$ad" );
				if( ad != null ) {
					ActiveDirectory activeDirectory = (ActiveDirectory)session.getAttribute("__asmo_active_directory");
					// The exchange object is kept in the session so that each $ad round continues
					// the same negotiation.
					if( activeDirectory == null )
						session.setAttribute("__asmo_active_directory", activeDirectory = ActiveDirectory.createInstance(1));
					try {
						byte[] data = Base64BinString.Decode( ad );
						data = activeDirectory.processRaw( data );
						// An unfinished exchange returns its next token, Base64-encoded, for the
						// client to send back as $ad.
						if( !activeDirectory.isSuccessful() ) {
							w.write( "{\"ad\":" + JSON.toString( Base64BinString.Encode( data ) ) + "}" );
							return;
						}

						String uname = activeDirectory.getUserName();
						UserNode node = MtdEngine.getAcitiveDirectoryUserNodes( uname );
						if( node == null )
							throw new InformException( "Пользователь не найден" );

						if( !node.isActiveDirectoryAuthorization() )
							throw new InformException( "Пользователю запрещён вход через AD" );

						// The success path and the failure path both drop and close the exchange,
						// so the next $ad starts a new one.
						session.removeAttribute("__asmo_active_directory");
						activeDirectory.close();

						Session.User u = session.authAs(node, req.getRemoteAddr());
						w.write( JSON.toString( u ) );
						return;
					} catch( Throwable e ) {
						Core.logger.error( null, e );

						session.removeAttribute("__asmo_active_directory");
						activeDirectory.close();

						// ActiveDirectory.Error gets a generic credentials message; any other
						// failure returns its toString text.
						if( e instanceof ActiveDirectory.Error ) {
							Core.logger.warn( "AD", e );
							w.write( "{\"error\":" + JSON.toString( "Неверное имя пользователя или неправильный пароль" ) + "}" );
							return;
						}

						Core.logger.warn( "AD {}", e.toString() );
						w.write( "{\"error\":" + JSON.toString( e.toString() ) + "}" );
						return;
					}
				}

				// A json request with neither $user nor $ad gets an empty body.
				return;
			}
			String redirect = req.getParameter( "$redirect" );
			// A non-empty $redirect is resolved against root(); otherwise the form submits to "/".
			String redir = Strings.isVoid( redirect ) ? null : root() + redirect;
			if( Strings.isVoid( redir ) ) redir = "/";

			String app = Ini.AgentName;

			resp.setHeader("Content-Type", "text/html; charset=windows-1251" );
			resp.setHeader("X-UA-Compatible", "IE=edge,chrome=1");
			resp.setCharacterEncoding( "WINDOWS-1251" );

			// The template's {{TITLE}}, DATA-FORM-ATTR and {{FORM-BODY}} markers are filled in
			// below.
			String form = Resource.asString( LoginServlet.class, "LoginForm.html", root() );
			String fattr = "method='get' action='" + escapeHtml( redir ) + "'";

			StringBuilder fbody = new StringBuilder();
			for( Enumeration<String> i = req.getParameterNames(); i.hasMoreElements(); ) {
				String n = i.nextElement();
				// Parameters starting with $ are control values. The rest are carried as hidden
				// inputs so they reach the target: ?$redirect=/app&id=5 yields action
				// root()+"/app" and a hidden id=5.
				if( n.startsWith("$") ) continue;
				String v = req.getParameter(n);
				fbody.append(
						"<input type='hidden' name='"
						).append( escapeHtml( n ) ).append("' value='").append( escapeHtml( v ) ).append("'/>"
						);
			}

			resp.getWriter().
				append(
						form.replace("{{TITLE}}", app
							).replace( "DATA-FORM-ATTR", fattr
							).replace( "{{FORM-BODY}}", fbody
							)
					   );
		}

}
