package inform.agent.web;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.nio.SelectChannelEndPoint;
import org.eclipse.jetty.io.nio.SelectorManager.SelectSet;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * HTTPS connector that, like PortUnificationSelectChannelConnector, redirects a client speaking the
 * agent's tagged protocol to the client port; every other connection goes through TLS.
 */
public class PortUnificationSslSelectChannelConnector extends SslSelectChannelConnector {

	public PortUnificationSslSelectChannelConnector( SslContextFactory sslContextFactory ) {
		super( sslContextFactory );
	}

	@Override
	protected SelectChannelEndPoint newEndPoint( SocketChannel channel, SelectSet selectSet, SelectionKey key ) throws IOException {
		return PortUnificationSelectChannelConnector.unifiedEndPoint( channel, selectSet, key, getMaxIdleTime() );
	}
}
