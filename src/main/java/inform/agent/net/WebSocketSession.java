/*
 * Serves a client session over WebSocket on Netty: a GET request is upgraded by a handshake, then
 * binary and continuation frames go to the inherited buffer processing. Replies leave through
 * TaggedWriter instances whose flush wraps the buffered bytes into one binary frame and writes it
 * to the channel. The three writers differ in how they protect the buffer while a write is in
 * flight and in how they treat pendingWritedBytes. The handshaker stored during the HTTP step is
 * used later to answer close frames.
 */
package inform.agent.net;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;

public class WebSocketSession extends ClientSession {
	/**
	 * Per the Netty factory arguments, only the "binary" subprotocol is offered and extensions are
	 * not allowed.
	 */
	static private  final WebSocketServerHandshakerFactory serverHandshakerFactory = new WebSocketServerHandshakerFactory("", "binary", false);
	private WebSocketServerHandshaker handshaker;


	public WebSocketSession() {
		allowAuthorizedKeys = false;
	}

	@Override
	public TaggedWriter createWriter() {
		return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(8092)) {
			@Override
			public void flush() throws IOException {
				// The frame gets a copy because the write is asynchronous and the buffer is
				// cleared and reused right after.
				BinaryWebSocketFrame binaryFrame = new BinaryWebSocketFrame(buffer().copy());
				channel.write(binaryFrame);
				pendingWritedBytes.reduce(buffer().writerIndex());
				buffer().clear();
			}
		});
	}

	@Override
	public TaggedWriter createSyncedWriter() {
		return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(8092)) {
			@Override
			public void flush() throws IOException {
				// No copy here: the flush waits for the write future before clearing, so the
				// buffer is not reused while the frame is being sent.
				BinaryWebSocketFrame binaryFrame = new BinaryWebSocketFrame(buffer());
				ChannelFuture f = channel.write(binaryFrame);
				// writerIndex is read before clear, since clear sets it back to 0.
				pendingWritedBytes.reduce(buffer().writerIndex());
				f.awaitUninterruptibly();
				buffer().clear();
			}
		});
	}

	@Override
	public TaggedWriter createMemoryAwareWriter() {
		return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(8092)) {
			@Override
			public void flush() throws IOException {
				// The frame gets a copy and the buffer is cleared after each flush, and acquire blocks on
				// pending bytes instead of reducing them.
				BinaryWebSocketFrame binaryFrame = new BinaryWebSocketFrame(buffer().copy());
				channel.write(binaryFrame);
				try {
					pendingWritedBytes.acquire(buffer().writerIndex());
				} catch (InterruptedException e) {
					// The interrupt is wrapped so the method keeps the OutputStream flush
					// signature, and finally still clears the buffer.
					throw new IOException(e);
				} finally {
					buffer().clear();
				}
			}
		});
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Runs before any dispatch, for handshake requests and frames alike.
		checkConnection();
		
		Object msg = e.getMessage();
		if(msg instanceof HttpRequest) {
			handleHttpRequest(ctx, (HttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame)msg);
		} else {
			// Anything that is neither an HTTP request nor a WebSocket frame goes to the parent
			// handler.
			super.messageReceived(ctx, e);
		}
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
		if (frame instanceof CloseWebSocketFrame) {
			// Uses the handshaker stored in handleHttpRequest, so a close frame is expected only
			// after a handshake.
			handshaker.close(ctx.getChannel(), (CloseWebSocketFrame) frame);
			return;
		} else if ((frame instanceof BinaryWebSocketFrame) || (frame instanceof ContinuationWebSocketFrame))	{
			// Continuation frames take the same path, so the pieces of a fragmented binary message
			// reach processChanelBuffer in arrival order.
			processChanelBuffer(frame.getBinaryData());
			return;
		} else if (frame instanceof PingWebSocketFrame) {
			// A ping is answered with a pong carrying the same payload.
			ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
			return;
		} else if (!(frame instanceof TextWebSocketFrame)) {
			// Text frames fall through to the echo below, and every other frame type throws.
			throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass().getName()));
		}

		// Send the uppercase string back.
		String request = ((TextWebSocketFrame) frame).getText();
		ctx.getChannel().write(new TextWebSocketFrame(request.toUpperCase()));
	}

	private void handleHttpRequest(ChannelHandlerContext ctx, HttpRequest req) throws Exception {
		// Allow only GET methods.
		if (req.getMethod() != HttpMethod.GET) {
			// The 403 status also makes sendHttpResponse close the connection.
			sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
			return;
		}

		// Handshake
		handshaker = serverHandshakerFactory.newHandshaker(req);
		if (handshaker == null) {
			serverHandshakerFactory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
		} else {
			handshaker.handshake(ctx.getChannel(), req).addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
		}
	}

	private static void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
		// Generate an error page if response getStatus code is not OK (200).
		if (res.getStatus().getCode() != 200) {
			// The body is the status text, such as "403 Forbidden", with a matching
			// Content-Length.
			res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
			HttpHeaders.setContentLength(res, res.getContent().readableBytes());
		}

		// Send the response and close the connection if necessary.
		ChannelFuture f = ctx.getChannel().write(res);
		// The connection closes after the write when the client did not ask for keep-alive or the
		// status is not 200.
		if (!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode() != 200) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}
}
