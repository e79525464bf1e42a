/*
 * Handles one client connection for Netty: each channel starts on a LoginProtocol, received bytes
 * collect in an IoMemory, and every complete tag goes to the current protocol until login switches
 * it to a Client. Static collections hold the logged-in clients, the sessions kept for telemetry,
 * and every open channel so shutdownClients can close them together. Outgoing data goes through
 * TaggedWriter objects whose flush writes to the channel and debits a per-session QueueSemaphore
 * byte budget, which writeComplete credits back. close does its work only while a protocol is set,
 * then clears protocol and channel.
 */
package inform.agent.net;

import inform.adt.InformException;
import inform.adt.taggedio.TagReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.am.Telemeter;
import inform.agent.web.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;

public class ClientSession extends SimpleChannelHandler {

	/**
	 * Starting capacity of 8092 bytes for each writer's dynamic buffer, which grows past it as
	 * needed.
	 */
	static final int INITIAL_BUFFER_SIZE = 8 * 1024 - 100;

	/**
	 * Per-session budget of 262144 queued bytes.
	 */
	private static final int MAX_PENDING_BYTES = 256 * 1024;

	/** Counts bytes still allowed to be queued for sending; writers wait while it is exhausted. */
	static class QueueSemaphore {

		/**
		 * Total wait allowed in acquire, counted from the first time it had to wait, not per wait
		 * call.
		 */
		static final int MAX_BUFFER_WAIT_TIMEOUT = 60 * 1000;

		static final AtomicIntegerFieldUpdater<QueueSemaphore> AFU_buffer
		        = AtomicIntegerFieldUpdater.newUpdater(QueueSemaphore.class, "buffer");

		/**
		 * Remaining budget, changed lock-free through AFU_buffer; it can go negative because
		 * reduce never checks it.
		 */
		volatile int buffer;

		QueueSemaphore(int buffer) {
			this.buffer = buffer;
		}

		/**
		 * Debits without waiting, so a large flush can push the budget below zero, and later
		 * acquire calls then wait for writeComplete to release enough.
		 */
		void reduce(int size) {
			AFU_buffer.addAndGet(this, -size);
		}

		/**
		 * Fast path is a compare-and-set; with too little budget it re-checks under the monitor so
		 * a release between the read and wait cannot be missed. Example: buffer 1000, size 4000
		 * waits; after release(5000) buffer is 6000 and the CAS leaves 2000. A size above 262144
		 * can never fit and ends in the timeout exception.
		 */
		void acquire(int size) throws InterruptedException {
			long st = 0;
			while (true) {
				int oldsize = buffer;
				if (oldsize < size) {
					synchronized (this) {
						oldsize = buffer;
						if (oldsize < size) {
							long time = System.currentTimeMillis();
							if (st == 0) st = time;
							else if (time - st > MAX_BUFFER_WAIT_TIMEOUT)
								throw new InformException("send buffer wait timeout");
							// Bounded wait so the timeout is checked at least once a second even
							// without notifyAll.
							wait(1000);
							continue;
						}
					}
				}
				int newsize = oldsize - size;
				// Fails if another thread changed the budget since it was read; the loop then
				// retries with the fresh value.
				if (AFU_buffer.compareAndSet(this, oldsize, newsize)) break;
			}
		}

		/**
		 * Credits first, then wakes every waiter; each re-checks the budget itself.
		 */
		void release(int size) {
			AFU_buffer.addAndGet(this, size);
			synchronized(this) {
				notifyAll();
			}
		}

	}

	/**
	 * Client protocols after login; added in switchProtocol, removed on close or when replaced by
	 * a newer login.
	 */
	private static final Collection<Client> clients = new ConcurrentLinkedQueue<>();

	/**
	 * Sessions whose lastProtocol still reports telemetry; pruned once neither connected nor a
	 * Client with running requests.
	 */
	private static final Collection<ClientSession> runningSessions = new ConcurrentLinkedQueue<>();

	private static final ChannelGroup group = new DefaultChannelGroup("Clients");

	/**
	 * Reports through lastProtocol, so a closed session still reports; pruning comes after
	 * gathering so its final data is included.
	 */
	public static void gatherTelemetries(Telemeter.Gatherer gatherer) throws IOException {
		Iterator<ClientSession> i = runningSessions.iterator();
		while (i.hasNext()) {
			ClientSession s = i.next();
			ClientProtocol p = s.lastProtocol;
			if (p != null)
				p.gatherTelemetry(gatherer);
			if (s.isConnected() || (p instanceof Client && ((Client) p).hasRunningRequests())) continue;
			i.remove();
		}
	}

	public static ChannelGroupFuture shutdownClients() {
		return group.close();
	}

	/**
	 * A client with a nonzero login id matches only by that id; otherwise its session id is
	 * compared.
	 */
	public static boolean hasSession(double sessionId) {
		for (Client c : clients) {
			double logonId = c.getLoginId();
			if (logonId != 0) {
				if (logonId == sessionId) return true;
			} else if (c.getSessionId() == sessionId) return true;
		}
		return false;
	}

	public static boolean isUserLogin(double userId) {
		for (Client c : clients) {
			if (c.getUserId() == userId) return true;
		}
		return false;
	}

	public static int loginCount(double userId) {
		int count = 0;
		for (Client c : clients) {
			if (c.getUserId() == userId) count++;
		}
		return count;
	}

	public static Collection<Client> getClients() {
		return Collections.unmodifiableCollection(clients);
	}

	public static int clientSessionCount() {
		return clients.size();
	}

	/**
	 * Also counts sessions of the HTTP server.
	 */
	public static int JNI_getClientCount() {
	    return clients.size() + HttpServer.sessionsCount();
    }

	final QueueSemaphore pendingWritedBytes = new QueueSemaphore(MAX_PENDING_BYTES);

	/**
	 * Keeps bytes across messages until they form complete tags.
	 */
	private final IoMemory received = new IoMemory();

	Channel channel;

	private boolean closing;

	/**
	 * protocol is null once closed and decides isConnected; lastProtocol survives close for
	 * telemetry and pruning.
	 */
	private ClientProtocol protocol, lastProtocol;

	protected boolean allowAuthorizedKeys = true;

	public InetSocketAddress socketAddress() {
		return (InetSocketAddress) channel.getRemoteAddress();
	}

    public InetSocketAddress localAddress() {
        return (InetSocketAddress) channel.getLocalAddress();
    }

	public boolean isConnected() {
		return protocol != null;
	}

	public boolean isClosing() {
		return closing;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Stored first because doChanelConnected adds it to the group.
		channel = ctx.getChannel();
		super.channelConnected(ctx, e);
		doChanelConnected(ctx);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Forced close sends no tag, the peer being gone.
		close(true);
		channel = null;
		super.channelDisconnected(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
	    // Throws before parsing if the current protocol is no longer live.
	    checkConnection();
		processChanelBuffer((ChannelBuffer) e.getMessage());
	}

	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) throws Exception {
		// Returns the bytes Netty finished writing to the budget and wakes waiting writers.
		pendingWritedBytes.release((int)e.getWrittenAmount());
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Core.logger.error("ClientSession", e.getCause());
	}

	void checkConnection() {
	    if (isConnected() && !protocol.isLive())
	        throw new InformException("Соединение закрыто");
	}

	private void doChanelConnected(ChannelHandlerContext ctx) throws Exception {
		group.add(channel);

		ChannelPipeline pipeline = ctx.getPipeline();
		// An ssl handler followed by an HTTP decoder counts as not a TLS session for
		// LoginProtocol.
		boolean isTlsSession = pipeline.get("ssl") != null;
		if (isTlsSession && pipeline.get("decoder") instanceof HttpRequestDecoder) isTlsSession = false;

		lastProtocol = protocol = new LoginProtocol(this, isTlsSession);
		// Prunes finished sessions with the same rule as gatherTelemetries before registering this
		// one.
		Iterator<ClientSession> i = runningSessions.iterator();
		while (i.hasNext()) {
			ClientSession s = i.next();
			if (s.isConnected()) continue;
			ClientProtocol p = s.lastProtocol;
			if (p instanceof Client && ((Client) p).hasRunningRequests()) continue;
			i.remove();
		}
		runningSessions.add(this);
	}

	/**
	 * Sets up the session from a context without going through channelConnected.
	 */
	void initConnection(ChannelHandlerContext ctx) throws Exception {
		channel = ctx.getChannel();
		doChanelConnected(ctx);
	}

	void processChanelBuffer(ChannelBuffer buffer) throws Exception {
		// Only the readable bytes: a buffer (such as the one SslHandler decodes into) may be larger.
		byte[] bytes = new byte[buffer.readableBytes()];
		buffer.readBytes(bytes);
		received.add(bytes);
		TagReader tag;
		// Stops once a tag closes the session, leaving any remaining bytes unread; a null reader
		// means no complete tag yet.
		while (isConnected() && (tag = received.poolTagReader()) != null)
			protocol.handleTag(tag);
	}

	void switchProtocol(ClientProtocol newProtocol) {
		assert protocol instanceof LoginProtocol;
		assert newProtocol instanceof Client;

		Client client = (Client)newProtocol;
		double sessionId = client.getLoginId();
		// Only one older Client with the same login id is closed and replaced by the new one; 0 is
		// no login id (a new session without a login journal record), which matches no other.
		for (Client c : clients) {
			if (sessionId == 0 || c.getLoginId() != sessionId) continue;
			try {
				c.getSession().close();
			} catch (IOException e) {
				Core.logger.error(null, e);
			}
			clients.remove(c);
			break;
		}
		clients.add(client);

		// Both fields move so telemetry follows the logged-in client.
		protocol = newProtocol;
		lastProtocol = newProtocol;
	}

	public void close() throws IOException {
		close(false);
	}

    /**
     * Sends an empty tag 72 and waits for it, then closes normally, which also sends tag 16.
     */
    public void kill(String reason) throws IOException {
        if (!isConnected()) return;
        TaggedWriter out = createSyncedWriter();
        out.putEmpty(72);
        if (channel.isConnected()) out.flush();
        close(false, reason);
    }

	public void kill() throws IOException {
	    kill(null);
	}

	/**
	 * Synchronized so concurrent calls close once; later calls see a null protocol and return. The
	 * protocol is closed before the channel, and only a Client is removed from clients.
	 */
	public synchronized void close(boolean force, String reason) throws IOException {
		if (!isConnected()) return;
		closing = true;
		if (!force) {
			TaggedWriter out = createSyncedWriter();
			out.putEmpty(16);
			// The flush is skipped when the channel has already dropped.
			if (channel.isConnected()) out.flush();
		}

        protocol.close(reason);
		channel.close();

		if (protocol instanceof Client)
			clients.remove(protocol);
		protocol = null;
		channel = null;
	}

	public synchronized void close(boolean force) throws IOException {
	    close(force, null);
	}

	/**
	 * Writes a copy so the buffer can be cleared at once; the budget is debited without waiting.
	 */
	public TaggedWriter createWriter() {
		return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(INITIAL_BUFFER_SIZE)) {
			@Override
			public void flush() throws IOException {
				channel.write(buffer().copy());
				pendingWritedBytes.reduce(buffer().writerIndex());
				buffer().clear();
			}
		});
	}

	/**
	 * Writes the buffer itself, so it must wait for the write to finish before clearing it.
	 */
	public TaggedWriter createSyncedWriter() {
		return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(INITIAL_BUFFER_SIZE)) {
			@Override
			public void flush() throws IOException {
				ChannelFuture f = channel.write(buffer());
				pendingWritedBytes.reduce(buffer().writerIndex());
				f.awaitUninterruptibly();
				buffer().clear();
			}
		});
	}

	public TaggedWriter createMemoryAwareWriter() {
		return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(INITIAL_BUFFER_SIZE)) {
			@Override
			public void flush() throws IOException {
				// Each flush writes a copy of the buffer, may block until enough budget is free for
				// its size, then clears the buffer.
				channel.write(buffer().copy());
				try {
					pendingWritedBytes.acquire(buffer().writerIndex());
				} catch (InterruptedException e) {
					// An interrupt during the wait reaches the caller as an IOException.
					throw new IOException(e);
				}
				buffer().clear();
			}
		});
	}

	/**
	 * Returns null before login; throws when the logged-in client has another id.
	 */
	Client testAndGet(int clientId) throws InformException {
	    if (!(protocol instanceof Client)) return null;
		Client result = (Client) protocol;

		if (result.getClientId() != clientId)
			throw new InformException("Invalid client session");

		return result;
	}

	/**
	 * Gives each logged-in client's statistics a chance to start a new slice at the given time.
	 */
	public static void statTrySlice(long time) {
		for (Client c : clients) {
			c.statistics.trySlice(time);
		}
	}

	/**
	 * Writes each client's statistics for the range, tagged with its user id.
	 */
	public static void statWrite(long from, long to, TaggedWriter out)
	        throws IOException
	{
		for (Client c : clients) {
			c.statistics.write(from, to, out, c.loginInfo.userId);
		}
	}
}
