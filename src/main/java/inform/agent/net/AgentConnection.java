/*
 * Opens a tagged binary TCP session with a remote agent, logs in, and runs one request at a time
 * over it, gathering the reply chunks into the request object. The constructor sends identity
 * tags, answers a salted hash challenge, follows a port redirect and retries until a login reply
 * arrives. request() sends a header and parameters, and the caller then drives waitForResult() or
 * the sendChunk() calls. Both go through checkResponse() and process(), which apply incoming tags
 * to the single current request and clear it when the result ends, an error arrives or the peer
 * closes. Every failure is rethrown through Context.remakeException, so channel connections report
 * where and with whom they failed.
 */
package inform.agent.net;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.common.Empty;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentConnection {
	/**
	 * Wraps the socket with a buffer of received bytes and a one-tag push-back slot; tags are read
	 * only through nextTag() and waitTag(), which fill the buffer first.
	 */
	public static class TaggedSocket implements Closeable {
		private final ServerSideHost ssHost;
		private final Socket socket;
		private final InputStream sockIn;
		public final TaggedWriter out;

		private final IoMemory receivingBuffer = new IoMemory();
		private final byte[] bytes = new byte[1024];
		private TagReader currentTag = null;

		public TaggedSocket(ServerSideHost ssHost, InetSocketAddress address) throws IOException {
			this.ssHost = ssHost;
			socket = new Socket(address.getAddress(), address.getPort());
			// The 100 ms read timeout makes a blocking read in waitTag() return regularly, so the
			// loop can call idle() and notice a cancellation instead of hanging on a silent peer.
			socket.setSoTimeout(CHECK_RESULT_TIME);
			out = new TaggedWriter(new BufferedOutputStream(socket.getOutputStream()));
			sockIn = socket.getInputStream();
		}

		/**
		 * Gives the host a chance to abort; if its idle() throws, the agent stop reason and the
		 * host cancel reason are joined with a newline and attached to the rethrown exception, or
		 * the error is only wrapped when neither reason is set.
		 */
		void idle() {
			if (ssHost != null) {
				try {
					ssHost.idle();
				} catch (Throwable e) {
					String reason = null;
					try {
						final String coreReason = Core.getAgentStopReason();
						final String hostReason = ssHost.getCancelReason();
						if (coreReason != null)
							reason = coreReason;
						if (hostReason != null) {
							if (reason == null)
								reason = hostReason;
							else
								reason = reason + "\n" + hostReason;
						}
					} catch (final Throwable ee) {
						Core.logger.error(null, ee);
					}
					if (reason == null)
						throw InformException.wrap(e);
					throw InformException.detail(e, reason);
				}
			}
		}

		/**
		 * Reads only what available() reports, so it never blocks; each read is copied because the
		 * 1024-byte scratch array is reused by the next read.
		 */
		public void processInput() throws IOException {
			while (sockIn.available() != 0) {
				int size = sockIn.read(bytes);
				receivingBuffer.add(Arrays.copyOf(bytes, size));
			}
			idle();
		}

		@Override
		public void close() throws IOException {
			if (!socket.isClosed()) {
				socket.close();
			}
		}

		/**
		 * Blocks until a whole tag is buffered: it first tries the buffer, then does one read that
		 * either adds bytes, times out after 100 ms and loops, or returns -1, which ends the wait
		 * with an EOFException.
		 */
		public TagReader waitTag() throws IOException, InformException, InterruptedException {
			TagReader tag = null;
			while (tag == null) {
				tag = nextTag();
				if (tag != null)
					break;
				Thread.sleep(0);
				try {
					final int size = sockIn.read(bytes);
					if (size < 0)
						throw new EOFException("Соединение закрыто");
					receivingBuffer.add(Arrays.copyOf(bytes, size));
				} catch (final SocketTimeoutException e) {
				}
			}
			return tag;
		}

		public TagReader waitTag(int tag) throws Exception {
			TagReader t = waitTag();
			t.checkCurrentTag(tag);
			return t;
		}

		public TagReader waitTag(int tag, int size) throws Exception {
			TagReader t = waitTag();
			t.checkCurrentTag(tag, size);
			return t;
		}

		/**
		 * Return next tag or {@code null} if there are no tags in the input buffer.
		 * 
		 * @return next tag or {@code null}
		 * @throws IOException
		 * @throws InformException
		 */
		public TagReader nextTag() throws IOException, InformException {
			processInput();
			final TagReader tag;
			if (currentTag != null) {
				tag = currentTag;
				currentTag = null;
			} else {
				tag = receivingBuffer.poolTagReader();
			}

			return tag;
		}

		/**
		 * Stores a copy so the caller's reader can keep moving without changing what nextTag()
		 * returns next.
		 */
		public void tagBack(final TagReader tag) {
			currentTag = new TagReader(tag);
		}
	}

	/**
	 * Holds the client id, user name and user node id taken from the login reply.
	 */
	private static class LoginInfo {
		@SuppressWarnings("unused")
		private final int clientId;
		@SuppressWarnings("unused")
		private final String userName;
		@SuppressWarnings("unused")
		private final double userNodeId;

		public LoginInfo(int clientId, String userName, double userNodeId) {
			this.clientId = clientId;
			this.userName = userName;
			this.userNodeId = userNodeId;
		}
	}

	private final TaggedSocket socket;
	private final LoginInfo login;
	private final ServerSideHost ssHost;

	/**
	 * Base for a request. The id comes from a process-wide counter that starts at 1 and is echoed
	 * by the server in every reply header. Subclasses decide how the result chunks are kept.
	 */
	public abstract static class GenericRequest {

		private static final AtomicInteger ID_GEN = new AtomicInteger();

		public final int id = ID_GEN.incrementAndGet();
		public final int type;

		private double nodeId;
		private byte[] params = Empty.byteArray;

		public GenericRequest(int type) {
			this.type = type;
			nodeId = 0;
		}

		public GenericRequest(int type, double nodeId) {
			this.type = type;
			this.nodeId = nodeId;
		}

		public double getNode() {
			return nodeId;
		}

		public void setNodeId(double nodeId) {
			this.nodeId = nodeId;
		}

		/**
		 * A null argument is stored as the empty array, so request() can always send tag 3.
		 */
		public void setParams(byte[] params) {
			if (params == null) {
				this.params = Empty.byteArray;
			} else {
				this.params = params;
			}
		}

		protected byte[] getParams() {
			return params;
		}

		protected abstract void processChunk(byte[] chunkData) throws InformException;

		protected void processEndOfResult() throws InformException {
		}

		/**
		 * By default a remote error becomes a thrown RemoteAgentError; process() clears the
		 * current request in a finally block either way.
		 */
		protected void processError(String message, String detaling) throws InformException {
			throw new RemoteAgentError(message, detaling);
		}
	}

	public static class Request extends GenericRequest {
		public Request(int type) {
			super(type);
		}

		public Request(int type, double nodeId) {
			super(type, nodeId);
		}

		public byte[][] getResult() {
			return result;
		}

		@Override
		protected void processChunk(byte[] chunkData) throws InformException {
			if (result == null) {
				result = new byte[1][];
			} else {
				result = Arrays.copyOf(result, result.length + 1);
			}
			result[result.length - 1] = chunkData;
		}

		private byte[][] result = null;
	}

	public static class PlainRequest extends GenericRequest {
		public PlainRequest(int type) {
			super(type);
		}

		public PlainRequest(int type, double nodeId) {
			super(type, nodeId);
		}

		/**
		 * Returns all chunks joined in arrival order, or an empty array when no chunk came.
		 */
		public byte[] getResult() {
			if (result == null)
				return Empty.byteArray;

			return result.toByteArray();
		}

		@Override
		protected void processChunk(byte[] chunkData) throws InformException {
			if (result == null)
				result = new ByteArrayOutputStream();
			try {
				result.write(chunkData);
			} catch (IOException e) {
				throw InformException.wrap(e);
			}
		}

		private ByteArrayOutputStream result = null;
	}

	public static class RemoteAgentError extends InformException {
		public RemoteAgentError(String message, String detailing) {
			super(message);
			detail(detailing);
		}
	}

	public final ClientProtocol.ClientType clientType;
	public final Context context;

	public AgentConnection(ClientProtocol.ClientType clientType, ServerSideHost ssHost, String server, int port, String agent, String userName, String password,
			double channelId) throws InformException {
		this(clientType, ssHost, s2a(server, port), agent, 0, userName, password, channelId);
	}

	public AgentConnection(ClientProtocol.ClientType clientType, ServerSideHost ssHost, String server, String agent, double userId, String userName, String password,
			double channelId) throws InformException {
		this(clientType, ssHost, s2a(server), agent, userId, userName, password, channelId);
	}

	private AgentConnection(ClientProtocol.ClientType clientType, ServerSideHost ssHost, InetSocketAddress address, String agent, double userId, String userName,
			String password, double channelId) throws InformException {
		this(clientType, ssHost, address, agent, userId, userName, password, channelId, new Context(address, agent, userName, channelId));
	}

	/**
	 * Checks agent, user and address, then logs in. A nonzero userId replaces userName with the
	 * stored user's name and later lets the stored hash stand in for the password. On any failure
	 * the socket is closed and the error is passed through the context.
	 */
	public AgentConnection(ClientProtocol.ClientType clientType, ServerSideHost ssHost, InetSocketAddress address, String agent, double userId, String userName,
			String password, double channelId, Context context) throws InformException {
		this.clientType = clientType;
		this.ssHost = ssHost;
		this.context = context;
		try {
			UserNode userNode = null;
			if (agent == null)
				throw new IllegalArgumentException("Не задано имя агента");
			if (userId != 0) {
				final Node node = MtdEngine.getValidNode(userId);
				if (node == null || !(node instanceof UserNode)) {
					MtdEngine.throwDetailError("Пользователь не найден", userId);
				}
				userNode = (UserNode) node;
				userName = userNode.getName();
			}
			if (userName == null) {
				throw new IllegalArgumentException("Не задано имя пользователя");
			}
			if (address.isUnresolved()) {
				throw new IllegalArgumentException("Сервер \"" + address.getHostName() + "\" недоступен");
			}
			// The local machine name is sent to the server as tag 27 in the login block.
			final String comp = InetAddress.getLocalHost().getHostName();
			Core.logger.info("connecting to {} ...", address);
			TaggedSocket sock = new TaggedSocket(ssHost, address);
			LoginInfo lgn = null;
			try {
				int loopsLeft = LOOPS;
				// The counter starts at 3 and is tested before it is decremented, so the body can
				// run for 3, 2, 1 and 0, up to four passes. A pass ends without a login only after
				// a redirect.
				while (lgn == null && loopsLeft-- >= 0) {
					sock.out.putSignature();
					sock.out.putInt32(7, 10);
					sock.out.putInt32(30, -1);
					sock.out.putAnsi(20, userName);
					sock.out.putAnsi(26, WIN_NAME);
					sock.out.putAnsi(27, comp);
					sock.out.putEmpty(17);

					if (this.clientType != ClientProtocol.ClientType.Default)
						sock.out.putInt32(137, clientType.id);

					sock.out.putRaw(71, VersionInfo.getBinary(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE, AgentJARVersion.UPDATE));
					sock.out.putInt32(78, 2);
					sock.out.putInt32(138, Core.serverTimeZoneHost.getTimeZoneOffset() / 1000);
					// The identity block is flushed on its own; the agent name and the tag 9
					// terminator follow in a second flush.
					sock.out.flush();
					sock.out.putAnsi(14, agent);
					sock.out.putEmpty(9);
					sock.out.flush();
					sock.waitTag().getSignature();
					final int version = sock.waitTag(7).getInt();
					if (version != 10)
						throw new InformException(String.format("Несовпадение версий протокола взаимодействия текущего(%d) и удаленного агента(%d)",
								CLIENT_AGENT_PROTOCOL_VERSION, version));
					boolean brk = false;
					// Reads reply tags until a login reply or a redirect. Tags 11 and 13 carry an
					// error text and end the login, and unknown tags are skipped.
					while (!brk) {
						final TagReader tag = sock.waitTag();
						switch (tag.getCurrentTag()) {
						case 71:
							versionInfo.setBinary(tag.getRaw());
							break;
						case 11:
							throw new InformException(tag.getAnsi());
						case 13:
							throw new InformException(tag.getAnsi());
						case 14:
							// server redirects to another port: reconnect and log in again
							final int p = tag.getInt();
							sock.close();
							// Only the port changes. The outer loop then sends the whole login
							// block again on the new socket.
							address = new InetSocketAddress(address.getAddress(), p);
							sock = new TaggedSocket(ssHost, address);
							brk = true;
							break;
						case 97:
							this.sessionId = tag.getDouble();
							break;
						case 50:
							serverId = tag.getAnsi();
							break;
						case 51:
							agentId = tag.getAnsi();
							break;

						case 10: {
							// A login reply is followed in fixed order by the client id (tag 30),
							// the user name (tag 20) and the user node id (tag 29); waitTag(int)
							// rejects any other order.
							final int clientId = sock.waitTag(30).getInt();
							final String remoteUserName = sock.waitTag(0x14).getAnsi();
							final double remoteUseId = sock.waitTag(29).getDouble();
							lgn = new LoginInfo(clientId, remoteUserName, remoteUseId);
							brk = true;
							break;
						}

						case 22:
							tag.checkCurrentTag(22);
							final byte[] salt;
							final byte[] disp;
							// A 16-byte salt selects SHA-256 and any other size selects MD5, and
							// the server nonce from tag 24 is read with the same length, 16 or 8
							// bytes.
							if (tag.getCurrentTagSize() == 16) {
								salt = new byte[16];
								disp = new byte[16];
							} else {
								salt = new byte[8];
								disp = new byte[8];
							}
							tag.getRaw(salt, salt.length);
							sock.waitTag(0x18).getRaw(disp, disp.length);
							final MessageDigest md;
							try {
								md = MessageDigest.getInstance(salt.length == 16 ? "SHA-256" : "MD5");
							} catch (NoSuchAlgorithmException e) {
								throw InformException.wrap(e);
							}
							// Without a stored user, the inner value is the digest of
							// user:salt:password, and digest() resets md before that value is fed
							// back in. With a stored user, its saved hash is used and the salt is
							// not included. Both paths then add ":" and the nonce, and the final
							// digest is sent as tag 21.
							if (userNode != null) {
								md.update(userNode.isSha256() ? userNode.getSha256Hash() : userNode.getSecurityHash());
							} else {
								md.update(userName.getBytes(TaggedWriter.ANSI));
								md.update(COLON);
								md.update(salt);
								md.update(COLON);
								if (password != null)
									md.update(password.getBytes(TaggedWriter.ANSI));
								md.update(md.digest());
							}
							md.update(COLON);
							md.update(disp);
							sock.out.putRaw(0x15, md.digest());
							sock.out.putEmpty(9);
							sock.out.flush();
							break;
						}
					}
				}
				if (lgn == null)
					throw new InformException(String.format("После %d безуспешных попыток не удалось соединиться с сервером \"%s\"", LOOPS, address));
			} finally {
				// The socket is kept only when login succeeded; on any exit without it the socket
				// is closed here.
				if (lgn == null) {
					sock.close();
					sock = null;
				}
			}
			socket = sock;
			login = lgn;
			// A session id that this process already owns means the connection reached the local
			// agent, so it is closed and rejected.
			if (ClientSession.hasSession(sessionId)) {
				close();
				throw new InformException("Попытка подключения агента к самому себе");
			}
		} catch (final Throwable e) {
			throw context.remakeException("соединение с принимающей стороной", e);
		}
	}

	/**
	 * A reusable 20-byte little-endian header: request id at 0, type at 4, node id as a double at
	 * 8 and a zero int at 16.
	 */
	private final ByteBuffer rqHeader = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);

	public void request(GenericRequest request) throws InformException {
		try {
			// Waits for any earlier request to finish first, because replies are matched against
			// one current request.
			waitForResult();
			current = request;
			rqHeader.putInt(0, request.id);
			rqHeader.putInt(4, request.type);
			rqHeader.putDouble(8, request.getNode());
			rqHeader.putInt(16, 0);
			socket.out.putRaw(1, rqHeader.array(), rqHeader.limit());
			boolean ok = false;
			// If sending the parameters fails, the server may already hold the header, so the
			// request is cancelled to clear current and tell the peer.
			try {
				socket.out.putRaw(3, request.getParams());
				socket.out.flush();
				ok = true;
			} finally {
				if (!ok)
					cancelCurrentRequest();
			}
		} catch (Throwable e) {
			throw context.remakeException("выполнение запроса на удалённом сервере", e);
		}
	}

	public boolean hasRequest() {
		return current != null;
	}

	/**
	 * Polls every 100 ms until process() clears current. After more than 150 polls, about 15 s, it
	 * sends an empty tag 6 while the request is still running and restarts the count. A failure is
	 * reported with the agent stop reason and the host cancel reason when either is set.
	 */
	public void waitForResult() throws InformException {
		try {
			int count = 0;
			while (current != null) {
				TimeUnit.MILLISECONDS.sleep(CHECK_RESULT_TIME);
				checkResponse();
				if (++count > PING_SERVER_PULSE) {
					if (current != null && socket.socket.isConnected()) {
						socket.out.putEmpty(6);
						socket.out.flush();
						count = 0;
					}
				}
			}
		} catch (final Throwable e) {
			String reason = null;
			try {
				final String coreReason = Core.getAgentStopReason();
				final String hostReason = ssHost == null ? null : ssHost.getCancelReason();
				if (coreReason != null)
					reason = coreReason;
				if (hostReason != null) {
					if (reason == null)
						reason = hostReason;
					else
						reason = reason + "\n" + hostReason;
				}
			} catch (final Throwable ee) {
				Core.logger.error(null, ee);
			}
			throw context.remakeException("ожидание ответа с удалённого сервера", reason, e);
		}
	}

	/**
	 * Sends tag 15 with the request id. current is cleared in finally, so it is cleared even if
	 * the send fails.
	 */
	public void cancelCurrentRequest() throws InformException {
		try {
			if (current == null)
				throw new IllegalStateException("Запрос не выполняется");
			try {
				socket.out.putInt32(15, current.id);
				socket.out.flush();
			} finally {
				current = null;
			}
		} catch (final Throwable e) {
			throw context.remakeException("отмена запроса на удалённом сервере", e);
		}
	}

	/**
	 * Streams an extra data part for the running request as tag 88 with the id followed by tag 3.
	 * It then checks for replies so an early error or result is handled at once.
	 */
	public void sendChunk(byte[] data) throws InformException {
		try {
			if (current == null)
				throw new IllegalStateException("Запрос не выполняется");
			socket.out.putInt32(88, current.id);
			socket.out.putRaw(3, data);
			socket.out.flush();
			checkResponse();
		} catch (final Throwable e) {
			throw context.remakeException("отправка порции данных удалённому серверу", e);
		}
	}

	public void sendChunk(byte[] data, int size) throws InformException {
		try {
			if (current == null)
				throw new IllegalStateException("Запрос не выполняется");
			socket.out.putInt32(88, current.id);
			socket.out.putRaw(3, data, size);
			socket.out.flush();
			checkResponse();
		} catch (final Throwable e) {
			throw context.remakeException("отправка порции данных удалённому серверу", e);
		}
	}

	/**
	 * Tag 88 with the id followed by an empty tag 89 tells the server that no more data parts
	 * follow.
	 */
	public void sendEndOfChunks() throws InformException {
		try {
			if (current == null)
				throw new IllegalStateException("Запрос не выполняется");
			socket.out.putInt32(88, current.id);
			socket.out.putEmpty(89);
			socket.out.flush();
			checkResponse();
		} catch (final Throwable e) {
			throw context.remakeException("завершение отправки порций данных удалённому серверу", e);
		}
	}

	/**
	 * Reply header buffer of 44 bytes; only the request id at offset 0 is checked here.
	 */
	private final ByteBuffer resHeader = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);

	private GenericRequest current;

	private static final String NO_CURRENT_REQUEST = "Запрос не выполняется";
	private static final String ANOTHER_REQUEST_RUNNING = "Выполняется другой запрос";
	private static final String INVALID_REQUEST_ID = "Ожидается ответ на другой запрос";

	/**
	 * Applies one reply tag to the current request. Tag 2 is a result header followed by a tag 3
	 * chunk, tag 4 ends the result, tag 5 starts an error description, and tag 16 means the peer
	 * closed. Other tags are ignored.
	 */
	private void process(TagReader tag) throws Exception, IOException, TaggedReaderException {
		if (current == null)
			throw new IllegalStateException(NO_CURRENT_REQUEST);
		switch (tag.getCurrentTag()) {
		case 2:
			tag.getRaw(resHeader.array(), resHeader.limit());
			if (current.id != resHeader.getInt(0))
				throw new InformException(INVALID_REQUEST_ID);
			// When the chunk has not arrived yet, the header tag is pushed back so a later pass
			// handles it again.
			final TagReader contentTag = socket.nextTag();
			if (contentTag != null && contentTag.getTag() == 3)
				current.processChunk(contentTag.getRaw());
			else
				socket.tagBack(tag);
			break;
		case 4:
			tag.getRaw(resHeader.array(), resHeader.limit());
			if (current.id != resHeader.getInt(0))
				throw new InformException(INVALID_REQUEST_ID);
			current.processEndOfResult();
			current = null;
			break;
		case 5:
			tag.getRaw(resHeader.array(), resHeader.limit());
			if (current.id != resHeader.getInt(0))
				throw new InformException(INVALID_REQUEST_ID);
			boolean readError = true;
			String message = "";
			String detailing = "";
			// Collects the error text: tag 3 gives the message and stops, and tag 19 with 0 or 1
			// is followed by the message or the detail. With 2, a further text is added to the
			// detail on a new line, unless empty, and reading stops. Any other tag also stops.
			while (readError) {
				tag = socket.waitTag();
				switch (tag.getTag()) {
				case 3:
					readError = false;
					message = tag.getAnsi();
					break;
				case 19:
					switch (tag.getInt()) {
					case 0:
						message = socket.waitTag().getAnsi();
						break;
					case 1:
						detailing = socket.waitTag().getAnsi();
						break;
					case 2:
						readError = false;
						final String extra = socket.waitTag().getAnsi();
						if (extra.isEmpty())
							break;

						if (!detailing.isEmpty())
							detailing = detailing + "\n" + extra;
						else
							detailing = extra;
						break;
					default:
						readError = false;
					}
					break;
				default:
					readError = false;
				}
			}
			try {
				current.processError(message, detailing);
			} finally {
				current = null;
			}
			break;
		// The close is attempted after processError even when processError throws, and a failure
		// to close is only logged.
		case 16:
			try {
				current.processError("Соединение закрыто", "");
			} finally {
				current = null;
				try {
					close();
				} catch (final Throwable ex) {
					Core.logger.error(null, ex);
				}
			}
			break;
		}
	}

	public String getAgentId() {
		return agentId;
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	public String getServerId() {
		return serverId;
	}

	/**
	 * Stops as soon as current becomes null, so tags that arrive after a result stay buffered for
	 * the next request.
	 */
	private void checkResponse() throws InformException {
		try {
			socket.idle();
			TagReader tag;
			while (current != null && (tag = socket.nextTag()) != null)
				process(tag);
		} catch (final Throwable e) {
			throw context.remakeException("ожидание ответа с удалённого сервера", e);
		}
	}

	/**
	 * Cancels any running request, sends an empty tag 12 and discards tags until tag 16 confirms
	 * the close. The socket is closed in every case.
	 */
	public void close() throws InformException {
		try {
			if (current != null)
				try {
					cancelCurrentRequest();
				} catch (final Throwable ex) {
					Core.logger.error(null, ex);
				}
			try {
				socket.out.putEmpty(12);
				socket.out.flush();
				for (;;) {
					TagReader tag = socket.waitTag();
					if (tag.getCurrentTag() == 16)
						break;
				}
			} finally {
				socket.close();
			}
		} catch (final Throwable e) {
			throw context.remakeException("закрытие соединения с удалённым сервером", e);
		}
	}

	private static final int LOOPS = 3;
	public static final int CLIENT_AGENT_PROTOCOL_VERSION = 10;

	private static final int CHECK_RESULT_TIME = 100;
	private static final int PING_SERVER_PULSE = 150;

	private static final String WIN_NAME = "agent_service";

	/**
	 * Splits "host:port"; "srv:6000" gives port 6000 and "srv" gives 5001. A non-numeric port
	 * throws NumberFormatException.
	 */
	public static InetSocketAddress s2a(String s) {
		if (Strings.isVoid(s))
			throw new RemoteAgentError("Не задан адрес сервера для подключения", null);
		final String[] sp = s.split(":");
		int port = DEFAULT_CLIENT_PORT;
		if (sp.length > 1)
			port = Integer.parseInt(sp[1]);
		return new InetSocketAddress(sp[0], port);
	}

	/**
	 * A port in the string wins over the argument: ("srv:6000", 7000) gives 6000, while ("srv",
	 * 7000) gives 7000.
	 */
	public static InetSocketAddress s2a(String s, int port) {
		if (Strings.isVoid(s))
			throw new RemoteAgentError("Не задан адрес сервера для подключения", null);
		final String[] sp = s.split(":");
		if (sp.length > 1) {
			port = DEFAULT_CLIENT_PORT;
			if (sp.length > 1)
				port = Integer.parseInt(sp[1]);
		}
		return new InetSocketAddress(sp[0], port);
	}

	private static final int DEFAULT_CLIENT_PORT = 5001;

	/**
	 * Connection context: server address, agent, user and channel.
	 */
	public static class Context {
		private final String host;
		private final String agent;
		private final String user;
		private final int port;
		private final double channelId;

		public Context(InetSocketAddress addr, String agent, String user, final double channelId) {
			host = addr.getHostName();
			port = addr.getPort();
			this.agent = agent;
			this.user = user;
			this.channelId = channelId;
		}

		/**
		 * With channel id 0 an InformException passes through unchanged and anything else gets
		 * 'where' as its detail. Any other channel id wraps the cause in a ChannelException unless
		 * it already is one.
		 */
		public InformException remakeException(String where, Throwable cause) {
			if (channelId == 0) {
				if (cause instanceof InformException)
					return (InformException) cause;
				return (InformException) InformException.detail(cause, where);
			}
			if (cause instanceof ChannelException)
				return (ChannelException) cause;
			return new ChannelException(this, where, cause);
		}

		public InformException remakeException(String where, String detail, Throwable cause) {
			if (channelId == 0) {
				if (cause instanceof InformException)
					return (InformException) cause;
				return ((InformException) InformException.detail(cause, where)).detail(detail);
			}
			if (cause instanceof ChannelException)
				return (ChannelException) cause;
			return new ChannelException(this, where, detail, cause);
		}

		@Override
		public String toString() {
			return String.format("%s@%s:%d/%s", user, host, port, agent);
		}
	}

	/**
	 * Exception whose message names the channel and its connection context.
	 */
	public static class ChannelException extends InformException {
		public ChannelException(Context cx, String where, Throwable cause) {
			super(mkMsg(cx, where, null, cause), cause);
			detailsFrom(cause);
		}

		public ChannelException(Context cx, String where, String detail, Throwable cause) {
			super(mkMsg(cx, where, detail, cause), cause);
			detailsFrom(cause);
		}

		/**
		 * Builds the message as a fixed prefix and 'where', then the cause message and detail on
		 * their own lines when present, then the channel id as a whole number and the context. For
		 * example, channel 5.0 prints as 5 next to "user@host:5001/agent".
		 */
		private static String mkMsg(Context cx, String where, String detail, Throwable cause) {
			StringBuilder result = new StringBuilder();
			result.append("Репликация, ").append(where);
			String msg = cause.getMessage();
			if (msg != null) {
				result.append('\n').append(cause.getMessage());
			}
			if (detail != null)
				result.append('\n').append(detail);
			result.append("\nканал [").append((long) cx.channelId).append("]: \"").append(cx).append('\"');
			return result.toString();
		}
	}

	private static final byte[] COLON = ":".getBytes(TaggedWriter.ANSI);
	/**
	 * Filled by tags 97, 50, 51 and 71 during login; sessionId stays 0 when the server does not
	 * send tag 97.
	 */
	private double sessionId = 0;
	private String serverId = "";
	private String agentId = "";
	private final VersionInfo versionInfo = new VersionInfo();
}
