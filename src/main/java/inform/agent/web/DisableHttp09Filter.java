package inform.agent.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersions;

/**
 * Refuses HTTP/0.9 requests (a request line without a version). Such a request is not passed on,
 * and since an HTTP/0.9 reply has no status line or headers, the client gets an empty reply and
 * the connection is closed.
 */
public class DisableHttp09Filter implements Filter {

	@Override
	public void init( FilterConfig filterConfig ) {
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
		// Jetty reports the protocol of an HTTP/0.9 request as an empty string.
		if( HttpVersions.HTTP_0_9.equals( request.getProtocol() ) ) {
			((HttpServletResponse) response).setStatus( HttpServletResponse.SC_BAD_REQUEST );
			return;
		}
		chain.doFilter( request, response );
	}

	@Override
	public void destroy() {
	}
}
