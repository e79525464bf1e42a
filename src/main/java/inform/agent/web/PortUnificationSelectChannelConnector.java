package inform.agent.web;

import inform.agent.net.MultiProtocolServerHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.io.nio.SelectChannelEndPoint;
import org.eclipse.jetty.io.nio.SelectorManager.SelectSet;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

/**
 * HTTP connector that also answers a client which speaks the agent's tagged protocol on the HTTP
 * port: such a connection gets the redirect to the client port and is closed, every other one is
 * served as HTTP.
 */
public class PortUnificationSelectChannelConnector extends SelectChannelConnector {

	@Override
	protected SelectChannelEndPoint newEndPoint( SocketChannel channel, SelectSet selectSet, SelectionKey key ) throws IOException {
		return unifiedEndPoint( channel, selectSet, key, getMaxIdleTime() );
	}

	static SelectChannelEndPoint unifiedEndPoint( SocketChannel channel, SelectSet selectSet, SelectionKey key, int maxIdleTime ) throws IOException {
		SelectChannelEndPoint endp = new SniffingEndPoint( channel, selectSet, key, maxIdleTime );
		endp.setConnection( selectSet.getManager().newConnection( channel, endp, key.attachment() ) );
		return endp;
	}

	/**
	 * Looks at the first bytes read from the socket before the connection (HTTP or TLS) gets them.
	 */
	private static class SniffingEndPoint extends SelectChannelEndPoint {

		private boolean sniffed = false;

		SniffingEndPoint( SocketChannel channel, SelectSet selectSet, SelectionKey key, int maxIdleTime ) throws IOException {
			super( channel, selectSet, key, maxIdleTime );
		}

		@Override
		public int fill( Buffer buffer ) throws IOException {
			final int start = buffer.putIndex();
			final int fill = super.fill( buffer );
			if( sniffed || fill <= 0 ) return fill;
			sniffed = true;

			// The client sends its whole signature in one write, so it is all in the first read.
			if( fill >= 5 && MultiProtocolServerHandler.isAsmo(
					buffer.peek( start ) & 0xFF, buffer.peek( start + 1 ) & 0xFF,
					buffer.peek( start + 2 ) & 0xFF, buffer.peek( start + 3 ) & 0xFF, buffer.peek( start + 4 ) & 0xFF ) )
			{
				buffer.setPutIndex( start );
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				MultiProtocolServerHandler.getRedirectClientToTCPResponse( response );
				flush( new ByteArrayBuffer( response.toByteArray() ) );
				close();
				return -1;
			}
			return fill;
		}
	}
}
