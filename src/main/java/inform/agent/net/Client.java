/*
 * Serves one agent connection to a client. It turns incoming tags from the session into requests,
 * runs up to eight of them at once, and writes results, errors, state updates and notifications
 * back as tagged frames. handleTag is the entry for input: tag 1 yields a pending request whose
 * content comes in the next tag, executeRequest queues it, and executeRequestDeque moves queued
 * requests into runningRequests and hands them to RequestExecutor; disposeRequest frees a slot and
 * pulls the next one. Most methods read loginInfo, so setLoginInfo must run first, and it also
 * marks the client connected. close cancels work and releases database logins and locks, while
 * gatherTelemetry also enforces idle auto-disconnect.
 */
package inform.agent.net;

import inform.adt.InformException;
import inform.adt.TimeZoneHost;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestFactory;
import inform.agent.RequestHeader;
import inform.agent.RequestProfile;
import inform.agent.RequestStatistics;
import inform.agent.Statistics;
import inform.agent.VersionInfo;
import inform.agent.am.Telemeter;
import inform.agent.db.DBLogin;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Конкретное соединение агента с клиентом
 */
public class Client extends ClientProtocol implements LogContext, TimeZoneHost {

    /**
     * Upper bound on requests held in runningRequests at once, checked in executeRequestDeque;
     * close also uses it to size the array of requests to cancel.
     */
    public static final int RUNNING_REQUEST_LIMIT = 8;

    /**
     * Client levels are compared with loginInfo.clientLevel: isClientLevel tests "at least this
     * level", and sendError switches error layout at CLIENT_LEVEL_1.
     */
    public static final int CLIENT_LEVEL_0 = 0, CLIENT_LEVEL_1 = 1, CLIENT_LEVEL_2 = 2;
    public static final int CLIENT_LEVEL_3 = 3, CLIENT_LEVEL_4 = 4, CLIENT_LEVEL_6 = 6;

    /**
     * Shared across all clients, so each Client gets a distinct id within the process, starting at
     * 1.
     */
    private final static AtomicInteger idGen = new AtomicInteger();

    /**
     * клиент в любой момент может находиться в одном из следующих состояний
     *
     */
    public enum State {
        CONNECTED, DISCONNECTING, DISCONNECTED, REMOVED
    }

    /**
     * Starts DISCONNECTED until setLoginInfo runs, and seeds the idle timer at creation time. Each
     * DBLogin is copied through its copy constructor, so this client keeps its own list. A null or
     * empty list leaves dbLogins null, which getDBLogin and close both check for.
     */
    public Client(ClientSession session, ArrayList<DBLogin> dbLogins) {
        this.session = session;
        state = State.DISCONNECTED;
        loginTime = lastRequestActivityTime = System.currentTimeMillis();
        if (dbLogins != null && !dbLogins.isEmpty()) {
            this.dbLogins = new ArrayList<>(dbLogins.size());
            for (DBLogin dbl : dbLogins) {
                this.dbLogins.add(new DBLogin(dbl));
            }
        } else {
            this.dbLogins = null;
        }
    }

    public int getClientId() {
        return id;
    }

    public double getSessionId() {
        return loginInfo.sessionId;
    }

    public double getUserId() {
        return loginInfo.userId;
    }

    public double getEffectiveUserId() {
        // An effective user id of 0 means none was set, so the login user id is returned instead.
        return loginInfo.effectiveUserId == 0 ? loginInfo.userId : loginInfo.effectiveUserId;
    }

    public void setEffectiveUserId(double userId) {
        loginInfo.effectiveUserId = userId;
    }

    public String getUserName() {
        return loginInfo.userName;
    }

    public String getHostUserName() {
        return loginInfo.hostUserName;
    }

    public String getHostComputerName() {
        return loginInfo.hostComputerName;
    }

    public String getHostIP() {
        return loginInfo.peerIp;
    }

    public Security security() {
        return loginInfo.secutity;
    }

    public double getRootNodeId() {
        return loginInfo.rootNodeId;
    }

    public VersionInfo getVersion() {
        return loginInfo.clientVersion;
    }

    public ProductInfo getProduct() {
        return loginInfo.productInfo;
    }

    public double getLoginId() {
        return loginInfo.auditId;
    }

    public boolean isServerToServerLogin() {
        return loginInfo.serverToServerLogin;
    }

    @Override
    public int getTimeZoneOffset() {
        return loginInfo.getTimeZoneOffset();
    }

    public ClientType clientType() {
        return loginInfo.clientType;
    }

    /**
     * The state change is made under the client monitor because isLive, which is synchronized,
     * reads state from other threads.
     */
    public void setLoginInfo(ClientLoginInfo info) {
        loginInfo = info;
        ssContext = new SSContext.ClientContext(loginInfo);
        synchronized (this) {
            state = Client.State.CONNECTED;
        }
    }

    /**
     * True when the client's level is at least the given one. For example, with clientLevel 3,
     * isClientLevel(2) is true and isClientLevel(4) is false.
     */
    public boolean isClientLevel(int level) {
        return level <= loginInfo.clientLevel;
    }

    public boolean isCurrentUserAnonymous() {
        return loginInfo.isAnonUser;
    }

    /**
     * Writes a security log line. The master-user label and id appear only when the security id
     * differs from the user id, and the auth type is "built-in" unless domain authentication was
     * used.
     */
    public void writeLogInfo(String msg) {
        Core.logger.security("{} {} session: {} ip: {} user node: {} win: {} {} {} {} client version: {} auth type: {}",
                msg, loginInfo.userName, (long) loginInfo.sessionId, loginInfo.peerIp, loginInfo.getLogUserId(),
                loginInfo.hostComputerName, loginInfo.hostUserName,
                loginInfo.secutity.id == loginInfo.userId ? "" : "master user:",
                loginInfo.secutity.id == loginInfo.userId ? "" : loginInfo.getLogSecurityId(),
                loginInfo.clientVersion, loginInfo.isDomainAuthentication
                        ? CoreConsts.authorizationTypeToString(loginInfo.authorizationType)
                        : "built-in");
    }

    public ClientSession getSession() {
        return session;
    }

    @Override
    public synchronized boolean isLive() {
        if (Core.isAgentStopped()) {
            return false;
        }
        switch (state) {
            case DISCONNECTED:
            case REMOVED:
                return false;
            default:
                return !session.isClosing();
        }
    }

    /**
     * Builds the 44-byte reply header: eleven 4-byte little-endian fields, with nanosecond profile
     * timings converted to milliseconds. With a null profile, the received and start times are 0,
     * so DataTransferTime is 0 and DataProcessingTime is just the current clock in ms. Example:
     * received at 5_000_000_000 ns and started at 5_020_000_000 ns gives a transfer time of 20 ms.
     */
    private ByteArrayOutputStream getResultHeader(RequestHeader rq, RequestProfile profile, int options) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream(44);
        LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(result);
        data.writeUnsignedInt(rq.id);
        data.writeInt(rq.request);
        data.writeInt(options);

        long received = (profile == null) ? 0 : profile.tp_receivedNano;
        data.writeUnsignedInt(received / 1_000_000); //ClientIDAndTime
        data.writeInt(0);  //ClientDateTime

        long start_executing = (profile == null) ? 0 : profile.tp_start_processingNano;
        data.writeUnsignedInt(start_executing / 1_000_000); //ServerIDAndTime,
        data.writeUnsignedInt((profile == null) ? 0 : profile.tp_end_processingNano / 1000_000); //EndIDAndTime
        long clock = Core.nanoClock();
        data.writeUnsignedInt(clock / 1_000_000);//ExchangeIDAndTime
        data.writeUnsignedInt((start_executing - received) / 1_000_000); //DataTransferTime
        data.writeUnsignedInt((clock - start_executing) / 1_000_000); //DataProcessingTime
        data.writeUnsignedInt((profile == null) ? 0 : profile.standingNano / 1_000_000); //StandingAtQueueTime

        data.flush();
        return result;
    }

    private void putContent(TaggedWriter out, boolean packed, byte[] data, int dataSize) throws IOException {
        // tag 3 carries plain content, tag 86 deflate-compressed content
        if (packed || !loginInfo.packTraffic || dataSize <= 255) {
            out.putRaw(3, data, dataSize);
            return;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DeflaterOutputStream compression = new DeflaterOutputStream(result);
        compression.write(data, 0, dataSize);
        compression.close();
        // Decides between compressed and plain after deflating. Example: 1000 bytes deflated to
        // 300 saves 700, which is more than 255, so tag 86 is sent. Example: 260 bytes deflated to
        // 10 saves 250 at a ratio of about 0.038, which meets neither test, so the plain bytes go
        // out.
        if (dataSize - result.size() > 255 || result.size() / ((double) dataSize) > 0.05) {
            out.putRaw(86, result);
            return;
        }
        out.putRaw(3, data, dataSize);
    }

    /**
     * Streams one partial result with header option 2 and no profile timings. It uses the
     * session's memory-aware writer and does not check isLive.
     */
    public void sendChunk(RequestHeader rq, byte[] chunk, int chunkSize) throws Exception {
        TaggedWriter out = session.createMemoryAwareWriter();
        ByteArrayOutputStream header = getResultHeader(rq, null, 2);
        out.putRaw(2, header);
        putContent(out, rq.contentPacked, chunk, chunkSize);
        out.flush();
    }

    /**
     * When there is a result or result info, the frame is a tag 2 header, then the content, then
     * tag 79 with the info if any. A tag 4 frame carrying the same header is always written last,
     * so an empty result sends only tag 4. Header option 4 marks that result info is present.
     */
    public void sendResult(RequestHeader rq, RequestProfile profile, byte[] result, int resultLength, byte[] resultInfo, int resultInfoLength) throws Exception {
        if (!isLive()) {
            return;
        }
        TaggedWriter out = session.createWriter();
        ByteArrayOutputStream header = getResultHeader(rq, profile, resultInfoLength == 0 ? 0 : 4);
        if (resultLength > 0 || resultInfoLength > 0) {
            out.putRaw(2, header);
            putContent(out, rq.contentPacked, result, resultLength);
            if (resultInfoLength > 0) {
                out.putRaw(79, resultInfo, resultInfoLength);
            }
        }
        out.putRaw(4, header);
        out.flush();
    }

    /**
     * Level 0 and 1 clients get one tag 3 string with the parts joined by CRLF. Higher levels get
     * each non-empty part as tag 3, preceded by a tag 19 index (0 text, 1 extra, 2 detailing), and
     * the list ends with tag 19 set to -1.
     */
    public void sendError(RequestHeader rq, RequestProfile profile, String text, String extraText, String detailing) throws Exception {
        if (!isLive()) {
            return;
        }
        TaggedWriter out = session.createWriter();
        ByteArrayOutputStream header = getResultHeader(rq, profile, 0);
        out.putRaw(5, header);

        if (loginInfo.clientLevel <= CLIENT_LEVEL_1) {
            StringBuilder msg = new StringBuilder();
            msg.append(text);
            if (extraText != null && extraText.length() != 0) {
                msg.append("\r\n").append(extraText);
            }
            if (detailing != null && detailing.length() != 0) {
                msg.append("\r\n").append(detailing);
            }
            out.putAnsi(3, msg.toString());
        } else {
            if (text != null && !text.isEmpty()) {
                out.putInt32(19, 0);
                out.putAnsi(3, text);
            }
            if (extraText != null && extraText.length() != 0) {
                out.putInt32(19, 1);
                out.putAnsi(3, extraText);
            }
            if (detailing != null && detailing.length() != 0) {
                out.putInt32(19, 2);
                out.putAnsi(3, detailing);
            }
            out.putInt32(19, -1);
        }
        out.flush();
    }

    public void sendError(RequestHeader rq, RequestProfile profile, String text) throws Exception {
        sendError(rq, profile, text, null, null);
    }

    public void sendError(RequestHeader rq, RequestProfile profile, String text, String extraText) throws Exception {
        sendError(rq, profile, text, extraText, null);
    }

    /**
     * Sends an interim state for a running request as tag 18 plus content, which may be compressed
     * the same way as results.
     */
    public void sendRequestState(RequestHeader rq, RequestProfile profile, byte[] data, int size) throws IOException {
        if (!isLive()) {
            return;
        }
        TaggedWriter out = session.createWriter();
        ByteArrayOutputStream header = getResultHeader(rq, profile, 0);
        out.putRaw(18, header);
        putContent(out, rq.contentPacked, data, size);
        out.flush();
    }

    public void sendMessage(byte[] message, int length) throws IOException {
        if (!isLive()) {
            return;
        }
        TaggedWriter out = session.createWriter();
        out.putRaw(63, message, length);
        out.flush();
    }

    /**
     * The timeout argument is not used in the shown body; the notification goes out as one tag 58
     * frame.
     */
    public void sendChangeNotification(byte[] notification, int length, long timeout) throws IOException {
        if (!isLive()) {
            return;
        }
        TaggedWriter out = session.createWriter();
        out.putRaw(58, notification, length);
        out.flush();
    }

    /**
     * Sends an empty tag 16 before closing, and only when the session is still connected; write
     * failures are logged, not thrown.
     */
    public void shutdown() {
        if (session.isConnected()) {
            try {
                TaggedWriter out = session.createWriter();
                out.putEmpty(16);
                out.flush();
                session.close(false);
            } catch (IOException ex) {
                Core.logger.error("Client.shutdown", ex);
            }
        }
    }

    @Override
    public void close(String reason) {
        try {
            LogContext.CURRENT.set(this);
            writeLogInfo("logout");
            loginInfo.registrateLogin(2, id, reason);

            synchronized (requestDeque) {
                requestDeque.clear();
            }

            // Running requests are copied out under the lock and cancelled outside it, so
            // cancelRun never runs while runningRequests is locked. The array has
            // RUNNING_REQUEST_LIMIT slots, and the loop stops at the first empty one.
            Request[] requestsToCancel = new Request[RUNNING_REQUEST_LIMIT];
            synchronized (runningRequests) {
                requestsToCancel = runningRequests.toArray(requestsToCancel);
            }
            for (Request request : requestsToCancel) {
                if (request == null) {
                    break;
                }
                // Each cancellation has its own catch, so one failing request does not stop the
                // rest from being cancelled.
                try {
                    request.cancelRun("Закрытие соединения с клиентом");
                } catch (Throwable ex) {
                    Core.logger.error(null, ex);
                }
            }

            PersonalSessionHelper.closeAll(null, personalSessions);
            // Each database login is closed separately, and an SQLException is logged so the
            // remaining logins still get closed.
            if (dbLogins != null) {
                for (DBLogin dbl : dbLogins) {
                    try {
                        dbl.close();
                    } catch (SQLException ex) {
                        Core.logger.error(null, ex);
                    }
                }
            }
        } finally {
            LogContext.CURRENT.set(null);
            LockEngine.unlockAll(this);
            MtdEngine.unlockClientSchemeLocks(this);
        }
    }

    /**
     * Close errors are logged and swallowed, so callers such as handleTag can always follow up
     * with their own handling.
     */
    private void disconnect() {
        try {
            session.close();
        } catch (IOException ex) {
            Core.logger.error("Client.disconnect", ex);
        }
    }

    /**
     * Moves queued requests into runningRequests until either the limit is reached or the queue is
     * empty, and starts each one. Requests cancelled while still queued are polled and thrown
     * away. Both disposeRequest and executeRequest call this, so a freed slot or a newly queued
     * request restarts the draining.
     */
    private void executeRequestDeque() {
        while (true) {
            synchronized (runningRequests) {
                if (runningRequests.size() >= RUNNING_REQUEST_LIMIT) {
                    break;
                }
            }
            Request request;
            do {
                synchronized (requestDeque) {
                    request = requestDeque.poll();
                }
                if (request == null) {
                    return;
                }
            } while (request.isCancelled());
            request.setState(2);
            synchronized (runningRequests) {
                // A non-null result means a running request already holds this id's slot, which is
                // treated as an illegal state.
                Request old = runningRequests.add(request);
                if (old != null) {
                    throw new IllegalStateException(String.format("Queuing for request [%s] failed. Slot with id:%d already used", old, request.getID()));
                }
            }
            RequestExecutor.runRequest(request);
        }
    }

    /**
     * Consumes the tag that follows a tag 1 request header as that request's content. requestToRun
     * is cleared before the tag is checked, so any tag other than 3 or 86 drops the pending
     * request and returns false, and handleTag then processes that tag normally.
     */
    private boolean executeRequest(AbstractTaggedReader in) throws Exception {
        if (requestToRun == null) {
            return false;
        }
        Request request = requestToRun;
        request.setState(1);
        requestToRun = null;

        byte[] requestContent = null;
        switch (in.getCurrentTag()) {
            case 3:
                requestContent = in.getRaw();
                break;
            case 86:
                // compressed request content
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try (InflaterInputStream compression = new InflaterInputStream(new ByteArrayInputStream(in.getRaw()))) {
                    int size;
                    byte[] buf = new byte[1024];
                    // Inflates in 1024-byte steps until read returns -1, skipping zero-length
                    // reads.
                    while ((size = compression.read(buf)) >= 0) {
                        if (size == 0) {
                            continue;
                        }
                        content.write(buf, 0, size);
                    }
                }
                content.flush();
                requestContent = content.toByteArray();
                break;
            default:
                return false;
        }

        request.setRequestContent(requestContent);
        synchronized (requestDeque) {
            requestDeque.add(request);
        }
        executeRequestDeque();
        return true;
    }

    /**
     * Frees the finished request's slot and drains the queue again. A request that was not in
     * runningRequests raises IllegalStateException.
     */
    public void disposeRequest(Request request) {
        synchronized (runningRequests) {
            if (runningRequests.remove(request.getID()) == null) {
                throw new IllegalStateException(String.format("Disposing failed. Request [%s] not running", request));
            }
        }
        executeRequestDeque();
    }

    public void logRunningRequest() {
        loginInfo.logInfo();
        synchronized (requestDeque) {
            Core.logger.info("[requestDeque] {}", requestDeque.size());
        }
        synchronized (runningRequests) {
            Core.logger.info("[runningRequests] {}", runningRequests.size());
            for (Request request : runningRequests) {
                request.traceLog();
            }
        }
    }

    /**
     * Looks in the queue first and then among running requests, so chunks can reach a request
     * whether it has started or not.
     */
    private Request getExistingRequest(int id) {
        synchronized (requestDeque) {
            for (Request request : requestDeque) {
                if (request.getID() == id) {
                    return request;
                }
            }
        }
        synchronized (runningRequests) {
            return runningRequests.get(id);
        }
    }

    /**
     * Runs only after tag 88 has named a request id. Tag 3 passes a chunk to that request and tag
     * 89 ends its input. The waiting flag is cleared for either tag even when no such request
     * exists, so each tag 88 covers exactly one following tag.
     */
    private boolean processInputChunk(AbstractTaggedReader in) throws Exception {
        switch (in.getCurrentTag()) {
            case 3:
            case 89:
                Request request = getExistingRequest(inputChunkRequestId);
                waitingInputChunkContent = false;
                if (request == null) {
                    return false;
                }
                switch (in.getCurrentTag()) {
                    case 3:
                        request.addInputChunk(in.getRaw());
                        return true;
                    case 89:
                        request.endInputChunk();
                        return true;
                }
            default:
                return false;
        }
    }

    @Override
    public void handleTag(AbstractTaggedReader in) throws Exception {
        LogContext.CURRENT.set(this);
        try {
            if (requestToRun != null && executeRequest(in)) {
                return;
            }
            if (waitingInputChunkContent && processInputChunk(in)) {
                return;
            }
            switch (in.getCurrentTag()) {
                case 0:
                    Core.logger.info("? RequestExecutorThread: SilentShutdown");
                    disconnect();
                    break;
                case 12:
                    disconnect();
                    break;
                case 1:
                    // A null result, from a version mismatch or a rejected request, leaves nothing
                    // pending. The extra params and header from tags 122 and 123 are attached only
                    // when the header matches this request, and both are cleared after every tag 1
                    // either way.
                    requestToRun = readRequest(in.getRaw());
                    if (requestToRun != null
                            && requestExtraParams != null
                            && requestExtraHeader.isExtraOf(requestToRun.getRequestHeader())) {
                        requestToRun.setRequestExtraParams(requestExtraParams, requestExtraHeader.getNanoClock());
                    }
                    requestExtraHeader.clear();
                    requestExtraParams = null;
                    break;
                case 122:
                    requestExtraParams = in.getRaw();
                    break;
                case 123:
                    requestExtraHeader.read(in.getRaw());
                    break;
                case 6:
                    Core.logger.info("PING");
                    // Answers a ping with an empty tag 103 frame.
                    TaggedWriter out = session.createWriter();
                    out.putEmpty(103);
                    out.flush();
                    break;
                case 15:
                    // Cancels a request only if it is already running; a request that is still
                    // queued is not looked up here.
                    int requestId = in.getInt();
                    Request requesToCancel;
                    synchronized (runningRequests) {
                        requesToCancel = runningRequests.get(requestId);
                    }
                    Core.logger.info("Отмена запроса: Client.handleTag tagCancelRequest");
                    if (requesToCancel != null) {
                        Core.logger.info("Отмена запроса: Client.handleTag cancelRun {}", requesToCancel);
                        requesToCancel.cancelRun("Отмена запроса по запросу клиента");
                    }
                    break;
                case 88:
                    // Records which request the next tag 3 or 89 belongs to, for
                    // processInputChunk.
                    inputChunkRequestId = in.getInt();
                    waitingInputChunkContent = true;
                    break;
            }
        } catch (Throwable ex) {
            disconnect();
            throw InformException.wrap(ex);
        } finally {
            LogContext.CURRENT.set(null);
        }
    }

    /**
     * Reads 20 little-endian bytes in order: request id (int), request number (int), node id
     * (double), session id (int).
     */
    private RequestHeader readRequestHeader(byte[] data) throws Exception {
        LittleEndianDataInputStream header = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
        int requestId = header.readInt();
        int requestNo = header.readInt();
        double nodeId = header.readDouble();
        int sessionId = header.readInt();
        return new RequestHeader(requestId, requestNo, nodeId, sessionId, this);
    }

    private Request readRequest(byte[] data) throws Exception {
        RequestHeader rq = readRequestHeader(data);
        // Any request code other than 1024 counts as activity for the idle auto-disconnect in
        // gatherTelemetry.
        if (rq.request != 1024) {
            synchronized (this) {
                wasRequestActivity = true;
            }
        }
        // For a client whose version is marked discarded, only request codes 69 and 115 are
        // accepted. Any other code gets an error naming the required minimum or maximum version,
        // and null is returned.
        if (loginInfo.discardedVersion) {
            if (rq.request != 69 && rq.request != 115) {
                StringBuilder msg = new StringBuilder();
                msg.append("Несоответствие версий клиента и сервера.\nВерсия клиента ").append(loginInfo.clientVersion.toString());
                TagVersionInfo minVersion = Core.getMinClientVersion(loginInfo.clientVersion.getMajor());
                TagVersionInfo maxVersion = Core.getMaxClientVersion();
                if (loginInfo.clientVersion.lessThen(minVersion)) {
                    msg.append(", необходима версия клиента не менее ").append(minVersion.toString()).append(".\n");
                } else if (maxVersion.lessThen(loginInfo.clientVersion)) {
                    msg.append(", необходима версия клиента не более ").append(maxVersion.toString()).append(".\n");
                } else {
                    msg.append(".\n");
                }
                msg.append("Дальнейшая работа невозможна.");
                sendError(rq, null, msg.toString());
                return null;
            }
        }
        Request request = null;
        try {
            // Non-default client types are restricted through RequestFactory.check. An
            // InformException from either check or create is logged and sent back as an error, and
            // the method returns null.
            if (loginInfo.clientType != ClientType.Default) {
                RequestFactory.check(loginInfo.clientType, rq.request);
            }
            request = RequestFactory.create(rq);
        } catch (InformException ex) {
            Core.logger.error(null, ex);
            sendError(rq, null, ex.toString());
        }
        return request;
    }

    @Override
    public void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
        if (Ini.autoDisconnectTime == 0) {
            synchronized (requestDeque) {
                for (Request r : requestDeque) {
                    r.gatherTelemetry(gatherer);
                }
            }
            synchronized (runningRequests) {
                for (Request r : runningRequests) {
                    r.gatherTelemetry(gatherer);
                }
            }
        } else {
            boolean hasExecutableRequest = false;

            synchronized (requestDeque) {
                for (Request r : requestDeque) {
                    r.gatherTelemetry(gatherer);
                    if (r.getRequestHeader().request != 1024) {
                        hasExecutableRequest = true;
                    }
                }
            }
            synchronized (runningRequests) {
                for (Request r : runningRequests) {
                    r.gatherTelemetry(gatherer);
                    if (r.getRequestHeader().request != 1024) {
                        hasExecutableRequest = true;
                    }
                }
            }
            if (!hasExecutableRequest) {
                synchronized (this) {
                    hasExecutableRequest = wasRequestActivity;
                }
            }
            if (hasExecutableRequest) {
                synchronized (this) {
                    wasRequestActivity = false;
                    lastRequestActivityTime = System.currentTimeMillis();
                }
            } else {
                long time;
                synchronized (this) {
                    time = System.currentTimeMillis() - lastRequestActivityTime;
                }
                // Idle time is compared with autoDisconnectTime in minutes. The minute word's
                // ending follows the number: 1 to 20 get none, and otherwise the last digit
                // decides. Example: 21 ends in 1 and gets "у", 23 gets "ы", and 25 gets none.
                if (time > Ini.autoDisconnectTime * 60_000) {
                    time = time / 60_000;
                    String ends;
                    if (1 <= time && time <= 20) {
                        ends = "";
                    } else {
                        switch ((byte) (time % 10)) {
                            case 1:
                                ends = "у";
                                break;
                            case 2:
                            case 3:
                            case 4:
                                ends = "ы";
                                break;
                            default:
                                ends = "";
                                break;
                        }
                    }
                    session.kill("Авто отключение клиента через " + time + " минут" + ends + " простоя");
                }
            }
        }
    }

    @Override
    public void contextMessage(Builder out) {
        // Before setLoginInfo has run there is no loginInfo, so nothing is appended.
        if (loginInfo != null) {
            out.append("s", (long) loginInfo.sessionId);
            out.append("u", (long) loginInfo.userId);
        }
    }

    @Override
    public Client client() {
        return this;
    }

    @Override
    public RequestStatistics.Value rqstat() {
        // The connection itself carries no per-request statistics, so null is returned.
        return null;
    }

    @Override
    public SSContext getSSContext() {
        return ssContext;
    }

    public long loginTime() {
        return loginTime;
    }

    public boolean hasRunningRequests() {
        synchronized (runningRequests) {
            return !runningRequests.empty();
        }
    }

    /**
     * Returns the matching login adjusted to the given descriptor, matching its database id to the
     * descriptor's node id. It returns null when this client has no logins or none matches.
     */
    public DatabaseDescriptor getDBLogin(DatabaseDescriptor db) throws SQLException {
        if (dbLogins == null) {
            return null;
        }
        for (DBLogin dbl : dbLogins) {
            if (dbl.getDatabaseId() == db.getNodeId()) {
                return dbl.adjust(db);
            }
        }
        return null;
    }

    public void personalSessionCreated(ConnectionManager ps) {
        // The field is reassigned because add returns the array to keep, which may be a new one.
        personalSessions = PersonalSessionHelper.add(personalSessions, ps);
    }

    public void personalSessionClosed(ConnectionManager ps) {
        PersonalSessionHelper.remove(personalSessions, ps);
    }

    /**
     * Fields below are guarded as follows: requestDeque and runningRequests each by their own
     * monitor, and state, wasRequestActivity and lastRequestActivityTime by this client.
     */
    private final int id = idGen.incrementAndGet();
    private final ClientSession session;
    private State state;
    private final ArrayDeque<Request> requestDeque = new ArrayDeque<>();
    /**
     * Holds the requests now running, keyed by request id, with at most RUNNING_REQUEST_LIMIT
     * entries added by executeRequestDeque.
     */
    private final IntegerHash<Request> runningRequests = new IntegerHash<>();
    /**
     * Set by tag 1 and held only until the next tag, which must carry its content.
     */
    private Request requestToRun = null;
    /**
     * Together with requestExtraParams, holds data from tags 123 and 122 until the next tag 1
     * consumes or discards it.
     */
    private final RequestHeader.Extra requestExtraHeader = new RequestHeader.Extra();
    private byte[] requestExtraParams = null;
    /**
     * Together with inputChunkRequestId, is set by tag 88 and consumed by the next tag 3 or 89.
     */
    private boolean waitingInputChunkContent = false;
    private int inputChunkRequestId = 0;
    private final long loginTime;
    private long lastRequestActivityTime;
    private boolean wasRequestActivity = false;
    private final ArrayList<DBLogin> dbLogins;
    private ConnectionManager[] personalSessions = PersonalSessionHelper.init();
    private SSContext.ClientContext ssContext;
    ClientLoginInfo loginInfo = null;
    public final Statistics.WithHistory statistics = new Statistics.WithHistory(65536, 5000);

}
