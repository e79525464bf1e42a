package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

/**
 * Блокировка редактирования узла данных.
 */
public class LockNode extends Request {

	public LockNode(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		// Корректная попытка блокировки
		LockEngine.Locker locker = LockEngine.lockNode(getNodeID(), getLockId(), client());
		// A null locker means the lock was granted; any other value describes the current holder.
		if (locker == null) {
			sendResult(); // Отправить пустой ответ = успешная операция блокировки
			return;
		}
		// Ошибка блокировки, потому что узел уже заблокирован
		if (!doError) {
	        RequestResult result = new RequestResult(this);
	        TaggedWriter out = result.getWriter();
	        out.putEmpty(TAG_LOCK_FAIL);
	        out.putDouble(TAG_LOCKING_USER_ID, locker.getUserId());
	        out.putAnsi(TAG_LOCKING_USER_NAME, locker.getUserName());
	        // The client ID is always sent as -1.
	        out.putInt32(TAG_LOCKING_CLIENT_ID,-1);
	        out.putDouble(TAG_LOCKING_SESSION_ID, locker.getSessionId());
	        out.flush();
	        result.sendResult();
	        return;
		}
		// Сообщить об ошибке блокировки для заблокированного узла
		Node node = MtdEngine.getValidNode(locker.getNodeId());
		locker.throwNode(node);
	}
	
	private double getLockId() throws IOException, TaggedReaderException {
		TaggedReader in = createRequestContentReader();
		double id = 0.0d;
        while (in.next()) {
			switch (in.getCurrentTag()) {
			// Older clients send the ID as an integer; if both tags appear, the last one read
			// wins.
			case TAG_LOCK_ID_OLD: id = in.getInt(); break;
			case TAG_LOCK_ID: id = in.getDouble(); break;
			case TAG_LOCK_NO_ERROR:
				doError = false;
				break;
			}
        }
        return id;
	}
	
    // Идентификатор блокировки
	public static final int TAG_LOCK_ID_OLD  =    1; // DataType.INTEGER // Old version of TAG_LOCK_ID
    public static final int TAG_LOCK_ID      =    2; // DataType.DOUBLE
    // Не выкидывать эксепшен если узел заблокирован, а просто вернуть ответ,
    // в котором указано что узел заблокирован
    public static final int TAG_LOCK_NO_ERROR =   3; // DataType.NONE
    // Теги для ошибок блокировки
    public static final int TAG_LOCK_FAIL            =          4; // DataType.NONE // (5-8) Узел уже заблокирован
    public static final int TAG_LOCKING_USER_ID      =          5; // DataType.DOUBLE // UserId, которым заблокирован узел
    public static final int TAG_LOCKING_CLIENT_ID    =          6; // DataType.INTEGER // ClientId, на котором блокировка выправлена
    public static final int TAG_LOCKING_USER_NAME    =          7; // DataType.ANSI_STRING // UserName, которым заблокирован узел
    public static final int TAG_LOCKING_SESSION_ID	=	       8; // DataType.DOUBLE // SessionId, которым заблокирован узел

    private boolean doError = true;

}
