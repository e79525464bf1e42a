/*
 * Runs one client request on a worker thread and handles everything around it: the header, the
 * owning client, the raw content and extra parameters, the timing profile, cancellation and a
 * numeric lifecycle state. run() moves the request through Starting and Running, where it calls
 * the abstract execute(), then Completing. If execute() sent nothing it sends an empty result, and
 * if it threw it sends an error reply. It then disposes the request through the client.
 * Cancellation is cooperative: cancelRun sets a flag and cancels the future, and idle(), called by
 * most accessors and send methods, turns that flag into a CancelRequestException. Progress, log
 * and trace messages are encoded as tagged records and sent through client.sendRequestState, while
 * the telemetry thread reads the state, the pulse count and the running thread under the object
 * lock.
 */
package inform.agent;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.ObjectSizer;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.net.RequestExecutor;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;
import inform.common.Empty;
import inform.common.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Future;

import org.slf4j.impl.AsmoLogger;

/**
 * Instances are keyed in IntegerHash by the request id, which key() returns.
 */
public abstract class Request
	implements
	ServerSideHost,
	Runnable,
	LogContext,
	IntegerHash.Entry
{
	/**
	 * Top-level tags for request-state records sent to the client; each put helper writes exactly
	 * one record with one of these tags.
	 */
	public static final int TAG_REQUEST_STATE_CAPTION               = 1;
	public static final int TAG_REQUEST_STATE_TEXT                  = 2;
	public static final int TAG_REQUEST_STATE_LOG                   = 3;
	
	public static final int TAG_REQUEST_STATE_PROGRESS_MIN          = 4;
	public static final int TAG_REQUEST_STATE_PROGRESS_MAX          = 5;
	public static final int TAG_REQUEST_STATE_PROGRESS_POSITION     = 6;
	public static final int TAG_REQUEST_STATE_PROGRESS_VISIBLE      = 7;
	public static final int TAG_REQUEST_STATE_INSTRUCTION_TEXT      = 8;
	
	public static final int TAG_LOG_TEXT                            = 9;
	public static final int TAG_LOG_LINE                            = 10;
	
	public static final int TAG_REQUEST_STATE_ENTER                 = 11;
	public static final int TAG_REQUEST_STATE_LEAVE                 = 12;
	
	public static final int TAG_REQUEST_PROFILE                     = 13;
	public static final int TAG_REQUEST_STATE_SYSLOG_INFO           = 14;
	
	public static final int TAG_REQUEST_STATE_TRACE_LABEL           = 15;
	public static final int TAG_REQUEST_STATE_RESULT_TEXT           = 16;
	
	/**
	 * These two tags are used only inside the nested record built by sendTraceLabel, so reusing 1
	 * and 2 does not clash with the caption and text tags.
	 */
	public static final int TAG_REQUEST_STATE_TRACE_LABEL_CONTEXT   = 1;
	public static final int TAG_REQUEST_STATE_TRACE_LABEL_TEXT      = 2;
	
	/**
	 * Lifecycle states in ascending order; cancelRun and isAlreadyExecuted compare them
	 * numerically, so the order must be kept.
	 */
	public static final int RQS_CREATING                            = 0;
	public static final int RQS_READING                             = 1;
	public static final int RQS_POOLING                             = 2;
	public static final int RQS_STARTING                            = 3;
	public static final int RQS_RUNNING                             = 4;
	public static final int RQS_COMPLETING                          = 5;
	public static final int RQS_DISPOSING                           = 6;
	public static final int RQS_DISPOSED                            = 7;
	
	/**
	 * Threshold that run() compares, in milliseconds, against the time spent in execute() to
	 * decide whether to log a slow-request warning.
	 */
	public final RequestDuration duration;
	
	/**
	 * Running total of bytes passed to sendChunk, added only after the client call returns.
	 */
	private long outChunkSize = 0L;
	
	/**
	 * Uses WARN as the level for the periodic long-request stack dumps in gatherTelemetry.
	 */
	public Request(RequestHeader rq, RequestDuration duration)
	{
		this(rq, duration, AsmoLogger.Level.WARN);
	}
	
	/**
	 * Stamps the receipt time at construction and starts both payloads as empty arrays, so the
	 * getters return a non-null value until a setter replaces it.
	 */
	public Request(RequestHeader rq, RequestDuration duration, AsmoLogger.Level longRequestLevel)
	{
		this.ssContext = new SSContext.Request(rq);
		this.rq = rq;
		this.duration = duration;
		client = rq.client;
		canceled = false;
		profile = new RequestProfile();
		profile.tp_receivedNano = Core.nanoClock();
		requestContent = Empty.byteArray;
		requestExtraParams = Empty.byteArray;
		this.longRequestLevel = longRequestLevel;
	}
	
	/**
	 * Logs the elapsed time in milliseconds, measured from the start of processing that run()
	 * records.
	 */
	public synchronized void traceLog()
	{
		Core.logger.info(
			"[RUNNING REQUEST] id {} rq {} node {} time {}",
			rq.id,
			rq.request,
			NumberConverter.doubleToString(rq.nodeId),
			(Core.nanoClock() - profile.tp_start_processingNano)/1000000l
		);
	}
	
	public synchronized Future<?> getFuture()
	{
		return future;
	}
	
	public synchronized void setFuture(Future<?> future)
	{
		this.future = future;
	}
	
	public int getID()
	{
		return rq.id;
	}
	
	public int getTypeID()
	{
		return rq.request;
	}
	
	public RequestHeader getRequestHeader()
	{
		return rq;
	}
	
	@Override
	public long getHostID()
	{
		return hostId;
	}
	
	@Override
	public String toLogString()
	{
		return toString();
	}
	
	/**
	 * Reconciles two sources of cancellation. If the future was cancelled from outside but the
	 * flag is not set, cancelRun(null) sets it. If the flag is set, the future is cancelled again,
	 * which a Future ignores once it is already cancelled.
	 */
	@Override
	public synchronized boolean isCancelled()
	{
		if(future!=null && future.isCancelled() && !canceled) {
			cancelRun(null);
		}
		else if(canceled && future!=null) {
			future.cancel(true);
		}
		return canceled;
	}
	
	/**
	 * Returns null when the request was cancelled without a reason.
	 */
	@Override
	public final synchronized String getCancelReason()
	{
		return cancelReason;
	}
	
	/**
	 * The detail prints the node id without decimals and the permissions as eight hex digits; for
	 * example, permissions 5 becomes 00000005.
	 */
	protected void throwNodeAccessDenied(double id, int permissions) throws InformException
	{
		throw new InformException(AccessMask.deniedMessage(permissions) + " этого узла")
			.detail(String.format(
				"Access denied NodeID: %.0f, requested permissions: %08x",
				id,
				permissions
			));
	}
	
	/**
	 * Every requested bit must be present in the mask. With mask 0110 and permissions 0010 the
	 * check passes; with permissions 0011 it fails, because 0110&0011 is 0010. idle() runs only
	 * after a check passes.
	 */
	protected final void checkAccess(Node node, int permissions) throws InformException
	{
		int mask = security().accessMask(node);
		if((mask&permissions)!=permissions) {
			throwNodeAccessDenied(node.getId(), permissions);
		}
		idle();
	}
	
	/**
	 * The error text is the caller's prefix followed by the node name that MtdEngine appends; on
	 * success a cancellation check follows.
	 */
	protected void checkNodeAccess(Node node, int permission, String message)
	throws InformException
	{
		if(AccessMask.accessDenied(permission, security().accessMask(node))) {
			StringBuilder msg = new StringBuilder();
			msg.append(message);
			MtdEngine.appendNodeNameForLog(msg, node.getId());
			throw new InformException(msg.toString());
		}
		idle();
	}
	
	protected void checkRequestAccess(Node node, int permissions) throws InformException
	{
		checkNodeAccess(node, permissions, "Нет доступа к узлу");
	}
	
	/** выполнить пользовательский запрос */
	public abstract void execute()
	throws Throwable;
	
	public static class AnalyzeThrowable
	{
		public String message;
		public String detailing;
	}
	
	/**
	 * Walks the whole cause chain, and a CancelRequestException or InterruptedException anywhere
	 * in it counts as an interruption. An interruption is logged at info and keeps the raw message
	 * with empty detailing. Any other error is logged with user and node, and its message comes
	 * from Exceptions.toString, with the detailing followed by the call stack.
	 */
	protected final boolean analyzeThrowable(Throwable ex, AnalyzeThrowable analyze)
	{
		boolean interrupt = false;
		for(Throwable t = ex; t!=null; t=t.getCause()) {
			if(t instanceof CancelRequestException) {
				interrupt = true;
				break;
			}
			if(t instanceof InterruptedException) {
				interrupt = true;
				break;
			}
		}
		analyze.message = ex.getMessage();
		StringBuilder detailing = new StringBuilder();
		StringBuilder callstack = new StringBuilder();
		if(interrupt) {
			Core.logger.info("Выполнение запроса прервано rq: {}", rq.request);
		}
		else {
			Core.logger.error(
				"java exception rq: {} u: {} node: {}",
				getTypeID(),
				NumberConverter.doubleToString(client.getUserId()),
				NumberConverter.doubleToString(rq.nodeId),
				ex
			);
			analyze.message = Exceptions.toString(ex, detailing, callstack);
		}
		detailing.append(callstack);
		analyze.detailing = detailing.toString();
		return interrupt;
	}
	
	@Override
	public void run()
	{
		try {
			setState(RQS_STARTING);
			profile.tp_start_processingNano = Core.nanoClock();
			// Reports the queue wait in milliseconds, from receipt to the start of processing.
			RequestExecutor.requestStarted(this, (profile.tp_start_processingNano - profile.tp_receivedNano)/1000000l);
			// When cancelled before execution, the method returns here; only the outer finally
			// runs, so RequestExecutor.requestCompleted still pairs with requestStarted.
			if(isCancelled()) {
				// запрос отменен до выполнения
				return;
			}
			// The statistics object is a per-thread value reset for this request. Reading time is
			// pooled minus received, and pooling time is start minus pooled, both in milliseconds.
			rqstat = RequestStatistics.THREAD_VALUE();
			rqstat.reset(rq.request, client.getUserId(), rq.nodeId);
			rqstat.rqReadingTime = (profile.tp_pooledNano-profile.tp_receivedNano)/1000000l;
			rqstat.rqPoolingTime = (profile.tp_start_processingNano-profile.tp_pooledNano)/1000000l;
			
			// Lets log output from this thread carry this request's context; the finally below
			// removes it.
			LogContext.CURRENT.set(this);
			try {
				// Recorded so that cancelRun can hook this thread's actions and telemetry can dump
				// its stack.
				thread = Thread.currentThread();
				boolean logEnabled = Ini.verbose;
				if(logEnabled) {
					tryLogRqState(true);
				}
				setState(RQS_RUNNING);
				// Wall-clock milliseconds spent in execute(); for example, 12345 ms is printed as
				// 12.345 seconds when it exceeds duration.duration().
				long startExecuteTime = System.currentTimeMillis();
				execute();
				// Ругаемся на медленные запросы
				long endExecuteTime = System.currentTimeMillis();
				long executeTime = endExecuteTime - startExecuteTime;
				if(duration.duration() < executeTime)
					Core.logger.log(AsmoLogger.Level.WARN, "! Длительное выполнение запроса " +(executeTime/1000) +'.'+(executeTime%1000) +" секунд", null, this);
				setState(RQS_COMPLETING);
				// Any sendResult or sendError sets isResultSended, so an empty default result goes
				// out only when execute() replied with nothing.
				if(!isResultSended) {
					sendResult();
				}
			}
			catch(Throwable ex) {
				// The interruption flag returned by analyzeThrowable is ignored here, so a
				// cancelled request also gets an error reply; a failure while sending it is only
				// logged.
				try {
					AnalyzeThrowable analyze = new AnalyzeThrowable();
					analyzeThrowable(ex, analyze);
					sendError(analyze.message, null, analyze.detailing);
				}
				catch(Throwable t) {
					Core.logger.error(null, t);
				}
			}
			finally {
				// На клиент отправлена ошибка или результат
				// теперь запрос можно удалить
				synchronized(this) {
					if(canceled) {
						Core.logger.info("request cancel done");
					}
					thread = null;
				}
				// A failure in disposeRequest is logged, and the state still advances to Disposed.
				try {
					setState(RQS_DISPOSING);
					client.disposeRequest(this);
				}
				catch(Throwable e) {
					Core.logger.error(null, e);
				}
				setState(RQS_DISPOSED);
				// The final state is logged only if an earlier state was logged, either in verbose
				// mode or by telemetry.
				if(lastLoggedState!=-1) {
					tryLogRqState(true);
				}
				LogContext.CURRENT.remove();
				// Total processing time in milliseconds since the start, fed to both the global
				// and the per-request statistics.
				long duration = (Core.nanoClock()-profile.tp_start_processingNano)/1000000L;
				Core.stat.request(duration);
				rqstat.apply(duration);
			}
		}
		catch(Throwable e) {
			Core.logger.error("Oops! Uncaught exception:", e);
		}
		finally {
			// Always runs, matching the requestStarted call even when an earlier step threw.
			RequestExecutor.requestCompleted();
		}
	}
	
	/**
	 * Logs nothing when the state is unchanged since the last log. From the request thread it
	 * writes a short line. From telemetry, the first log is a full identifying line and later logs
	 * are compact.
	 */
	private void tryLogRqState(boolean inRqThread)
	{
		if(state==lastLoggedState) {
			return;
		}
		String ss = getState();
		if(inRqThread) {
			Core.logger.info("rq({})", ss);
		}
		else if(lastLoggedState==-1) {
			Core.logger.info(
				"rq({},tn:{},id:{},rq:{},s:{},u:{},n:{})",
				ss,
				thread==null?null:thread.getName(),
				rq.id,
				rq.request,
				(long)client.getLoginId(),
				(long)client.getUserId(),
				(long)rq.nodeId
			);
		}
		else {
			Core.logger.info(
				"rq({},id:{},s:{})",
				ss, rq.id, (long)client.getLoginId()
			);
		}
		lastLoggedState = state;
	}
	
	/**
	 * Subclasses that accept chunked input override this; processChunkedInput passes each chunk to
	 * it.
	 */
	protected void processInputChunk(byte[] chunk)
	throws Throwable
	{
		throw new IllegalStateException("Request.processInputChunk is not implemented");
	}
	
	/** Отмена запроса с указанием причины */
	public synchronized void cancelRun(String reason)
	{
		boolean wasCanceled = canceled;
		if(cancelReason==null) cancelReason = reason;
		canceled = true;
		if(wasCanceled) {
			Core.logger.info("Отмена запроса: Request.cancelRun запрос уже отменен {}", this);
		}
		if(future!=null && !future.isCancelled()) {
			future.cancel(true);
			Core.logger.info("Отмена запроса: Request.cancelRun future.cancel(true)");
			if(state<RQS_STARTING) {
				client.disposeRequest(this);
			}
		}
		if(!wasCanceled) {
			if(thread!=null) {
				Core.logger.info("Отмена запроса: Request.cancelRun ActionHooks.hookThreadActions");
				ActionHooks.hookThreadActions(thread.getId(), "Request.cancelRun");
			}
		}
	}
	
	public final byte[] getRequestContent()
	{
		return requestContent;
	}
	
	protected TaggedReader createRequestContentReader()
	throws IOException
	{
		return new TaggedReader(requestContent);
	}
	
	public void setRequestContent(byte[] content)
	{
		requestContent = content;
	}
	
	public byte[] getRequestExtraParams()
	{
		return requestExtraParams;
	}
	
	/**
	 * The receipt time is lowered to the given clock when that clock is earlier, so the profile
	 * keeps the earliest known receipt time.
	 */
	public void setRequestExtraParams(byte[] requestExtraParams, long clock)
	{
		this.requestExtraParams = requestExtraParams;
		if(profile.tp_receivedNano>clock) {
			profile.tp_receivedNano = clock;
		}
	}
	
	protected TaggedReader createRequestExtraParamsReader()
	throws IOException
	{
		return new TaggedReader(new ByteArrayInputStream(requestExtraParams));
	}
	
	/**
	 * Both null and empty count as no extra parameters.
	 */
	public boolean hasRequestExtraParams()
	{
		return requestExtraParams!=null && requestExtraParams.length!=0;
	}
	
	/**
	 * Unlike sendResult, the send methods for errors do not call idle(), so an error reply can
	 * still go out after cancellation.
	 */
	public void sendError(String message, String detailing)
	throws Exception
	{
		client.sendError(rq, profile, message, null, detailing);
		isResultSended = true;
	}
	
	public void sendError(String message, String text, String extra)
	throws Exception
	{
		client.sendError(rq, profile, message, text, extra);
		isResultSended = true;
	}
	
	/**
	 * idle() runs first, so a cancelled request throws instead of sending; the end of processing
	 * is stamped just before the send.
	 */
	public void sendResult(byte[] buffer, int befferLen)
	throws Exception
	{
		idle();
		profile.tp_end_processingNano = Core.nanoClock();
		client.sendResult(rq, profile, buffer, befferLen, null, 0);
		isResultSended = true;
	}
	
	public void sendResult(
		byte[] buffer, int befferLen,
		byte[] info, int infoLength
	)
	throws Exception
	{
		idle();
		profile.tp_end_processingNano = Core.nanoClock();
		client.sendResult(rq, profile, buffer, befferLen, info, infoLength);
		isResultSended = true;
	}
	
	/**
	 * The chunk size is counted only after the client call returns without throwing.
	 */
	public void sendChunk(byte[] buffer, int len)
	throws Exception
	{
		idle();
		client.sendChunk(rq, buffer, len);
		outChunkSize += len;
	}
	
	public void sendChunk(byte[] buffer)
	throws Exception
	{
		idle();
		client.sendChunk(rq, buffer, buffer.length);
		outChunkSize += buffer.length;
	}
	
	public long getOutChunkSize()
	{
		return outChunkSize;
	}
	
	/**
	 * Every request-state helper sends through here, so each progress or log message is also a
	 * cancellation point.
	 */
	public void sendRequestState(byte[] buffer, int len)
	throws IOException
	{
		idle();
		client.sendRequestState(rq, profile, buffer, len);
	}
	
	/**
	 * Throws CancelRequestException only the first time it sees cancellation. After that it
	 * neither throws nor counts, so cleanup code that calls the accessors can finish. pulse counts
	 * calls so that telemetry can tell a busy request from a hung one.
	 */
	@Override
	public void idle()
	{
		if(!cancelThrowed) {
			if(isCancelled()) {
				cancelThrowed = true;
				throw new CancelRequestException();
			}
			pulse++;
		}
	}
	
	public void sendResult(byte[] buffer)
	throws Exception
	{
		sendResult(buffer, buffer.length, null, 0);
	}
	
	public void sendResultI(byte[] buffer, byte[] info)
	throws Exception
	{
		sendResult(buffer, buffer.length, info, info.length);
	}
	
	@Override
	public void sendResult()
	throws Exception
	{
		// A null buffer with length 0 is the empty default result that run() sends.
		sendResult(null, 0);
	}
	
	@Override
	public void appendToLog(String msg)
	throws Exception
	{
	}
	
	@Override
	public double getUserID()
	{
		idle();
		return client.getUserId();
	}
	
	@Override
	public int getTimeZoneOffset()
	{
		return client.getTimeZoneOffset();
	}
	
	@Override
	public double getEffectiveUserID()
	{
		idle();
		return client.getEffectiveUserId();
	}
	
	@Override
	public double getNodeID()
	{
		idle();
		return rq.nodeId;
	}
	
	public double getRootNodeID()
	{
		idle();
		return client.getRootNodeId();
	}
	
	/**
	 * A node id of 0 means the client's root node; for example, nodeId 0 returns
	 * client.getRootNodeId().
	 */
	public double getTranslatedNodeID()
	{
		idle();
		return rq.nodeId==0 ? client.getRootNodeId() : rq.nodeId;
	}

	/**
	 * Accepts any Node type; because of the unchecked cast, a wrong T shows up as a
	 * ClassCastException at the caller.
	 */
	protected final <T extends Node> T getNode(double id)
	throws InformException, ClassCastException
	{
		idle();
		return getNode(id, (Class<? extends T>)Node.class);
	}

	/**
	 * isAssignableFrom also accepts subclasses of cls; otherwise the error names the node's actual
	 * simple class name and its id.
	 */
	@SuppressWarnings("unchecked")
	protected final <T extends Node> T getNode(double id, Class<? extends T> cls)
	throws InformException, ClassCastException
	{
		Node result = MtdEngine.getValidNode(id);
		if(cls.isAssignableFrom(result.getClass())) {
			return (T)result;
		}
		throw new InformException(String.format(
			"Неверный тип %s узла: %s",
			result.getClass().getSimpleName(),
			NumberConverter.doubleToString(id)
		));
	}

	@Override
	public void writeLog(String msg)
	throws Exception
	{
		putRequestStateText(TAG_LOG_TEXT, msg);
	}
	
	@Override
	public void writeLogLine(String msg)
	throws Exception
	{
		putRequestStateText(TAG_LOG_LINE, msg);
	}
	
	/**
	 * Encodes one int32 record into a fresh buffer and sends only the written bytes, using the
	 * internal buffer together with size().
	 */
	private void putRequestStateInt(int tag, int value)
	throws Exception
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(d);
		out.putInt32(tag, value);
		out.flush();
		sendRequestState(d.internalBuffer(), d.size());
	}
	
	/**
	 * Text is written with putAnsi, unlike the trace-label text, which uses putString.
	 */
	private void putRequestStateText(int tag, String msg)
	throws IOException
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(d);
		out.putAnsi(tag, msg);
		out.flush();
		sendRequestState(d.internalBuffer(), d.size());
	}
	
	/**
	 * Wraps a record that is already encoded as the raw payload of a single outer tag.
	 */
	private void putRequestStateBin(int tag, ByteArrayOutputStream data)
	throws Exception
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(d);
		out.putRaw(tag, data.internalBuffer(), data.size());
		out.flush();
		sendRequestState(d.internalBuffer(), d.size());
	}
	
	public void putRequestStateSysLogInfo(String msg)
	throws Exception
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(d);
		out.putAnsi(TAG_REQUEST_STATE_SYSLOG_INFO, msg);
		out.flush();
		sendRequestState(d.internalBuffer(), d.size());
	}

	@Override
	public void putRequestStateText(String msg)
	throws IOException
	{
		putRequestStateText(TAG_REQUEST_STATE_TEXT, msg);
	}

	@Override
	public void putRequestStateLog(String msg)
	throws Exception
	{
		putRequestStateText(TAG_REQUEST_STATE_LOG, msg);
	}

	@Override
	public void putRequestStateCaption(String caption)
	throws Exception
	{
		putRequestStateText(TAG_REQUEST_STATE_CAPTION, caption);
	}

	@Override
	public void putRequestStateResultText(String text)
	throws Exception
	{
		putRequestStateText(TAG_REQUEST_STATE_RESULT_TEXT, text);
	}

	@Override
	public void putRequestStateProgressMin(int min)
	throws Exception
	{
		putRequestStateInt(TAG_REQUEST_STATE_PROGRESS_MIN, min);
	}

	@Override
	public void putRequestStateProgressMax(int max)
	throws Exception
	{
		putRequestStateInt(TAG_REQUEST_STATE_PROGRESS_MAX, max);
	}

	@Override
	public void putRequestStateProgressPosition(int pos)
	throws Exception
	{
		putRequestStateInt(TAG_REQUEST_STATE_PROGRESS_POSITION, pos);
	}

	@Override
	public void putRequestStateProgressVisible(boolean isVisible)
	throws Exception
	{
		// true is sent as 1 and false as 0.
		putRequestStateInt(TAG_REQUEST_STATE_PROGRESS_VISIBLE, isVisible?1:0);
	}

	@Override
	public void putRequestStateInstruction(String message)
	throws Exception
	{
		putRequestStateText(TAG_REQUEST_STATE_INSTRUCTION_TEXT, message);
	}
	
	/**
	 * Builds a nested record holding the script context under tag 1 and the text under tag 2, then
	 * sends it as the raw payload of the trace-label tag.
	 */
	@Override
	public void sendTraceLabel(SSContext context, String text)
	throws Exception
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(d);
		context.storeAs(TAG_REQUEST_STATE_TRACE_LABEL_CONTEXT, out);
		out.putString(TAG_REQUEST_STATE_TRACE_LABEL_TEXT, text);
		out.flush();
		putRequestStateBin(TAG_REQUEST_STATE_TRACE_LABEL, d);
	}

	/**
	 * Enter and Leave are marker records with an empty payload.
	 */
	@Override
	public void putRequestStateEnter()
	throws Exception
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(d);
		out.putEmpty(TAG_REQUEST_STATE_ENTER);
		out.flush();
		sendRequestState(d.internalBuffer(), d.size());
	}

	@Override
	public void putRequestStateLeave()
	throws Exception
	{
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(d);
		out.putEmpty(TAG_REQUEST_STATE_LEAVE);
		out.flush();
		sendRequestState(d.internalBuffer(), d.size());
	}

	@Override
	public VersionInfo getClientVersion()
	{
		idle();
		return client.getVersion();
	}
	
	@Override
	public Client client()
	{
		return client;
	}
	
	@Override
	public Security security()
	{
		return client().security();
	}
	
	public int getRequestSessionID()
	{
		idle();
		return rq.sessionId;
	}
	
	@Override
	public double getSessionID()
	{
		return client.getSessionId();
	}
	
	/**
	 * The queue is created lazily on the first chunk. idle() after the add lets a cancellation
	 * reach the thread that delivers the chunks.
	 */
	public final void addInputChunk(byte[] chunk)
	throws InterruptedException
	{
		setChunkedInput();
		InputChunkQueue queue = getInputChunkQueue();
		if(queue!=null) {
			queue.add(chunk);
		}
		idle();
	}
	
	/**
	 * Does nothing if no queue was ever created.
	 */
	public final void endInputChunk()
	{
		InputChunkQueue queue = getInputChunkQueue();
		if(queue!=null) {
			queue.close();
		}
	}
	
	/**
	 * Synchronized so that it sees the queue created by setChunkedInput on another thread.
	 */
	private synchronized InputChunkQueue getInputChunkQueue()
	{
		idle();
		return inputChunkQueue;
	}
	
	public final synchronized void setChunkedInput()
	{
		if(inputChunkQueue==null) {
			inputChunkQueue = new InputChunkQueue(this);
		}
	}
	
	/**
	 * Returns at once if no chunked input was set up. Otherwise it drains the queue, skips null
	 * entries, and checks for cancellation on every pass.
	 */
	protected final void processChunkedInput()
	throws Throwable
	{
		InputChunkQueue queue = getInputChunkQueue();
		if(queue==null) {
			return;
		}
		while(queue.hasChunk()) {
			idle();
			byte[] chunk = queue.next();
			if(chunk==null) {
				continue;
			}
			processInputChunk(chunk);
		}
	}
	
	/**
	 * Logs whole elapsed seconds (for example, 2500 ms logs 2) and returns the current time, so
	 * calls can be chained.
	 */
	protected long timingLog(String msg, long startTime)
	{
		long time = (System.currentTimeMillis()-startTime)/1000l;
		Core.logger.info("{}: {}", msg, time);
		return System.currentTimeMillis();
	}
	
	/**
	 * Set by the executor and read under the object lock; isCancelled and cancelRun cancel it.
	 */
	@ObjectSizer.HintShared private Future<?> future = null;

	@ObjectSizer.HintShared protected final RequestHeader rq;

	@ObjectSizer.HintShared private final Client client;
	
	/** Флаг отмены или отклонения в момент пуллинга  */
	private volatile boolean canceled;
	/**
	 * Only the first non-null reason is kept; see cancelRun.
	 */
	private String cancelReason;
	
	private final RequestProfile profile;
	private byte[] requestContent;
	private byte[] requestExtraParams;
	/**
	 * Set by every sendResult and sendError; run() reads it to decide whether to send the default
	 * result.
	 */
	private boolean isResultSended = false;

	private final long hostId = Core.newHostID();
	
	/**
	 * Non-null only while run() is between its start and its finally block.
	 */
	@ObjectSizer.HintShared private volatile Thread thread;

	private InputChunkQueue inputChunkQueue = null;
	
	//// Телеметрия
	
	private volatile int state = RQS_CREATING;
	
	/** количество обращений к контексту запроса. Используется в том числе в телеметрии для
	 * предотвращения ложных обнаружений долгих запросов
	 */
	private int pulse;
	
	/** номер запроса глобально для этого процесса */
	private final int taskId = Telemeter.genId();
	/** время создания для учета в телеметрии */
	private final long created = System.currentTimeMillis();
	/** время когда последний раз было залоггировано что запрос висит */
	private long lastHangCallstackTime = created;
	/** уровень для лога когда запрос зависнет */
	private final AsmoLogger.Level longRequestLevel;
	
	/**
	 * Makes sure idle() throws the cancellation exception once per request.
	 */
	private boolean cancelThrowed;
	
	//// Статистика
	
	protected RequestStatistics.Value rqstat;

	/**
	 * -1 means nothing has been logged yet; tryLogRqState uses it to choose the full first line.
	 */
	private int lastLoggedState = -1;
	
	/**
	 * Entering Pooling stamps the pooled time that run() uses to split reading time from pooling
	 * time.
	 */
	public synchronized void setState(int state)
	{
		this.state = state;
		if(state==Request.RQS_POOLING) {
			profile.tp_pooledNano = Core.nanoClock();
		}
	}
	
	/**
	 * States outside the known range are returned as their decimal number.
	 */
	public synchronized String getState()
	{
		switch(state) {
			case RQS_CREATING     : return "Created";
			case RQS_READING      : return "Reading";
			case RQS_POOLING      : return "Pooling";
			case RQS_STARTING     : return "Starting";
			case RQS_RUNNING      : return "Running";
			case RQS_COMPLETING   : return "Completing";
			case RQS_DISPOSING    : return "Disposing";
			case RQS_DISPOSED     : return "Disposed";
			default               : return Integer.toString(state);
		}
	}

	/**
	 * Duration is measured in milliseconds since creation. While a thread is running and more than
	 * 300000 ms (5 minutes) have passed since the last dump, which starts at creation, the stack
	 * is logged at longRequestLevel. For example, the first dump comes at about 301000 ms and the
	 * next after 601000 ms. After 5 s the state is also logged.
	 */
	public synchronized void gatherTelemetry(Telemeter.Gatherer gatherer)
	throws IOException
	{
		long time = gatherer.time();
		long duration = time-created;
		Thread t = thread;
		if(t!=null && time-lastHangCallstackTime>5*60000) {
			StringBuilder tmp = new StringBuilder();
			PhaThread.dumpStackTrace(tmp, t);
			Core.logger.log(longRequestLevel, "Long request (id:{},time:{},pulse:{}) {}", taskId, duration, pulse, tmp);
			lastHangCallstackTime = time;
		}
		LogContext.Builder cMsg = new LogContext.Builder();
		contextMessage(cMsg);
		if(duration>5000) {
			tryLogRqState(false);
		}
		gatherer.request(taskId, rq.request, getClass().getSimpleName(), duration, client, pulse, getState(), thread, cMsg.toString(), vlongOpDepth>0);
	}

	/**
	 * Appends the client context first, then the request type and id; the node is added only when
	 * it is non-zero.
	 */
	@Override
	public void contextMessage(Builder out)
	{
		if(client != null) {
			client.contextMessage(out);
		}
		out.append("rq", rq.request);
		out.append("id", rq.id);
		if(rq.nodeId != 0) {
			out.append("n", (long)rq.nodeId);
		}
	}

	// SSContext

	protected final SSContext.Request ssContext;

	@Override
	public SSContext getSSContext()
	{
		return ssContext;
	}

	@Override
	public RequestStatistics.Value rqstat()
	{
		return rqstat;
	}

	@Override
	public void rqstat(RequestStatistics.Value v)
	{
		rqstat = v;
	}

	/**
	 * The node is left out when it is 0; ids are printed with %.0f, so no decimals appear.
	 */
	@Override
	public String toString()
	{
		if(rq.nodeId == 0) {
			return String.format(
				"rq(id:%d,type:%d,session:%.0f,user:%.0f)",
				rq.id, rq.request, client.getLoginId(), client.getUserId()
			);
		}
		
		return String.format(
			"rq(id:%d,type:%d,session:%.0f,user:%.0f,node:%.0f)",
			rq.id, rq.request, client.getLoginId(), client.getUserId(), rq.nodeId
		);
	}

	@Override
	public DatabaseDescriptor getDBLogin(DatabaseDescriptor defaultPersonalLogin)
	throws InformException, SQLException
	{
		return client.getDBLogin(defaultPersonalLogin);
	}

	@Override
	public void personalSessionCreated(ConnectionManager ps)
	{
		client.personalSessionCreated(ps);
	}

	@Override
	public void personalSessionClosed(ConnectionManager ps)
	{
		client.personalSessionClosed(ps);
	}

	@Override
	public int key()
	{
		return rq.id;
	}

	/**
	 * Depth of nested very long operations; begin and end calls must pair, and telemetry reports
	 * only whether it is above zero.
	 */
	private volatile int vlongOpDepth;

	public void vlongOp_begin()
	{
		vlongOpDepth++;
	}

	public void vlongOp_end()
	{
		vlongOpDepth--;
	}

	/**
	 * True from Completing onward, including the disposal states.
	 */
	boolean isAlreadyExecuted()
	{
		return state >= Request.RQS_COMPLETING;
	}

	/**
	 * Adds the given amount to the profile's standing time, in the nanosecond field.
	 */
	@Override
	public void standing(long tm)
	{
		profile.standingNano += tm;
	}
}
