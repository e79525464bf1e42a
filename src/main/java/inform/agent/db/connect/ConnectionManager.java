package inform.agent.db.connect;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionManager extends AbstractConnectionManager implements IntegerHash.Entry
{

    /**
     * Only personal sessions take ids from here, starting at 1; -1 marks an ordinary session.
     */
    private static final AtomicInteger ID_GEN = new AtomicInteger();

    private static final long ATTACH_WAIT_TIME = 5000L;//5секунд

    /**
     * Only personal sessions are stored; every access is synchronized on this map.
     */
    private static final IntegerHash<ConnectionManager> pool = new IntegerHash<ConnectionManager>();

    private final int sessionId;

    private boolean psCaptured;

    // ==========================================================================

    private ConnectionManager(SSContext context, int sessionId, String who, boolean freshNeed)
    {
        super(context, who, freshNeed);
        this.sessionId = sessionId;
    }


    /*
     * для обычной сессии
     */

    /**
     * Конструктор для обычной сессии (не персональной).
     * @param context контекст скрипта (можно установить только в конструкторе)
     * @param who текст для мониторинга сессии
     */
    public ConnectionManager(SSContext context, String who, boolean freshNeed)
    {
        // -1 marks the session as ordinary: isPersonalSession and release check for it.
        this(context, -1, who, freshNeed);
    }


    /**
     * Конструктор для обычной сессии (не персональной).
     * @param context контекст скрипта (можно установить только в конструкторе)
     * @param who текст для мониторинга сессии
     */
    public ConnectionManager(SSContext context, String who)
    {
        this(context, who, false);
    }


    @Override
    public boolean isPersonalSession()
    {
        return sessionId != -1;
    }

    // ==========================================================================

    /*
     * для работы с персональной сессией
     */

    /**
     * Возвращает идентификатор сессии
     *
     * @return идентификатор
     */
    @Override
    public int key()
    {
        return sessionId;
    }


    @Override
    protected void killSessionHelper(DatabaseConnection c, String cause)
    {
        c.killSession(cause);
    }

   // ==========================================================================

    /**
     * Создает персональную сессию, которая до момента закрытия остается зарезервированной.
     *
     * @param ssHost хост, уведомляемый о создании сессии
     * @param who текст для мониторинга сессии
     * @return новую сессию
     */
    public static ConnectionManager create(ServerSideHost ssHost, String who)
    {
        SSContext context;

        if (ssHost instanceof ScriptableHost) context = ((ScriptableHost)ssHost).getRootContext();
        else context = null;

        ConnectionManager result = new ConnectionManager(context, ID_GEN.incrementAndGet(), who, false);
        
        synchronized (pool)
        {
            pool.add(result);
        }

        ssHost.personalSessionCreated(result);

        return result;
    }


    /**
     * Захват персональной сессии (или создание обычной при sessionId <= 0).
     * Если сессия не существует или уже закрыта, то возникает InformException.
     */
    public static ConnectionManager capture(int sessionId, ServerSideHost ssHost, String who) throws InformException
    {
        //0 может означать как обычное подключение, так и то что идентификатор не получен, но -1 к сожалению уже участвует в определении обычного соединения :-(
        if (sessionId <= 0) sessionId = -1;

        ConnectionManager result;

        //обычное соединение
        if (sessionId == -1)
        {
            SSContext context;

            if (ssHost != null && ssHost instanceof ScriptableHost) context = ((ScriptableHost)ssHost).getRootContext();
            else context = null;

            result = new ConnectionManager(context, who);
        }
        else synchronized (pool)
        {
            result = pool.get(sessionId);
        }

        // Only a personal id missing from the pool reaches this, since the ordinary branch always
        // creates an object.
        if (result == null) throw new InformException("Получение несуществующей или уже закрытой сессии" + "(sessionId: " + sessionId +")");

        result.capture(ssHost);
        
        return result;
    }


    private synchronized void capture(ServerSideHost ssHost) throws InformException
    {
        if (psCaptured)
        {
            long st = Core.clock();
            // Waits in 100 ms steps until the holder releases it or 5 seconds pass; release wakes
            // it with notify.
            while (psCaptured)
            {
                try
                {
                    wait(100);
                    if((Core.clock() - st) > ATTACH_WAIT_TIME)break;
                }
                catch (InterruptedException e)
                {
                    throw InformException.wrap(e);
                }
            }
        }

        // Still held after the wait, so the caller gets an error rather than shared use.
        if (psCaptured)
        {
            String detail = (ssHost != null) ? ssHost.toLogString() : "неизвестный server side host";

            throw new InformException("Персональная сессия заблокирована")
            .detail("Превышено время ожидания получения сессии(sessionId: " + sessionId + ")")
            .detail(detail);
        }

        // Set under the object's lock so that only one host holds a personal session at a time.
        psCaptured = true;
        this.ssHost = ssHost;
    }


    /**
     * Закрытие персональной сессии; освобождает все принадлежащие сессии ресурсы.
     * @throws InformException - если сессии не существует.
     * @throws SQLException - если провалилось закрытие JDBC сессии.
     */
    public static void close(int sessionId, ServerSideHost ssHost) throws InformException, SQLException
    {
        if (sessionId == -1) throw new IllegalArgumentException("Сессия не является персональной");

        // Capturing first waits for any current user to finish before the session is closed.
        ConnectionManager session = capture(sessionId, ssHost, null);
        session.close();
    }


    /**
     * Возвращает DatabaseConnection персональной сессии на место для использования другими тредами.
     * Если закрытия сессии ещё не было --- JDBC-сессия остаётся захваченной до закрытия.
     */
    @Override
    public void release()
    {
        if (sessionId != -1)
        {
            // The hook runs outside the lock; the JDBC connection stays with the session, and only
            // the capture flag is cleared.
            releaseHook();

            synchronized (this)
            {
                ssHost = null;
                psCaptured = false;
                // Wakes one thread waiting in capture.
                notify();
            }
        }
        else
        {
            super.release();
        }
    }


    /**
     * Закрыть сессию персонально.
     */
    private void close() throws InformException, SQLException
    {

        if (sessionId != -1)
        {
            synchronized (pool)
            {
                // Removed before the host is told, so a new capture cannot find a session that is
                // being closed.
                pool.remove(sessionId);
            }

            ssHost.personalSessionClosed(this);
        }

        super.release();
    }


    // ==========================================================================

}
