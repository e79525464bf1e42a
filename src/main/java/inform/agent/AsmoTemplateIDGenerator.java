/*
 * Hands out numeric ID templates taken from a database sequence GEN<n> or from a configured stored
 * function, and keeps a small in-memory pool so callers rarely wait on the database. init picks
 * the mode from Ini, builds the single instance, starts a daemon AsmoIDTemplateChecker and
 * registers the instance with IdGenerator. generateTemplate pops templates from the pool, and the
 * checker thread refills it through checkTemplateQueue and updateTemplates. The pool, its count,
 * the last error text and the escalation counter are changed only while holding mutex, and
 * wait/notifyAll on mutex links consumers with the refiller.
 */
package inform.agent;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseInfo;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.common.IdGenerator;
import inform.common.TemplateIDGenerator;

import java.sql.SQLException;

public class AsmoTemplateIDGenerator extends TemplateIDGenerator
{
    private DatabaseDescriptor database;
    private static AsmoTemplateIDGenerator instance;
    /**
     * Number of initial refills that fetch a single template each; see startEscalation.
     */
    private static final int COUNT_DOWN_ESCALATION = 10;
    /**
     * Pool size the refiller aims for; each normal refill requests exactly the missing amount,
     * e.g. 10 - 7 = 3 templates when seven remain.
     */
    private static final int FREE_ASMO_TEMPLATE_COUNT = 10;
    private static final double ASMO_TEMPLATE_SEQUENCE_SHIFT = 1E2; // template.number % ASMO_TEMPLATE_SEQUENCE_SHIFT == 0
    /**
     * Generator number is multiplied by this to form the high part; with ServerIdGeneratorNo 3 and
     * sequence value 42 a template is 3E11 + 42 * 1E2 = 300000004200.
     */
    private static final double ASMO_TEMPLATE_NO_SHIFT = 1E11;
    /**
     * Upper bound for sequence mode: 999999999 * 1E2 = 99999999900 stays below
     * ASMO_TEMPLATE_NO_SHIFT, so the sequence part never reaches the generator-number part.
     */
    private static final double ASMO_TEMPLATE_MAX_SEQUENCE = 9.99999999E8;
    private static final double ASMO_TEMPLATE_MAX_FUNCTION = 9999999999999.0;

    /**
     * Builds the descriptor for the ID database from the ServerIdGenerator settings in Ini; any
     * exception from getDatabase propagates out of init.
     */
    private AsmoTemplateIDGenerator() throws InformException, SQLException
    {
        DatabaseInfo dbInfo = new DatabaseInfo();
        dbInfo.databaseId = -2;
        dbInfo.databaseType = DatabaseType.get(Ini.ServerIdGeneratorDBKind);
        dbInfo.server = Ini.ServerIdGeneratorDB;
        dbInfo.userName = Ini.ServerIdGeneratorSchem;
        dbInfo.password = Ini.ServerIdGeneratorPassword;
        database = DatabaseDescriptor.getDatabase(dbInfo);
    }

    /**
     * Returns at once while the pool holds templates; otherwise it opens and closes a privileged
     * connection, so any exception from connecting reaches the caller.
     */
    private void check() throws InformException, SQLException
    {
        synchronized (mutex) {
            if (freeTemplateCount > 0) { return; }
        }
        database.connectPrivileged("AsmoTemplateIDGenerator::check").close();
    }

    /**
     * Neither a positive ServerIdGeneratorNo nor a function name keeps the standard generator and
     * leaves instance null; both set is rejected with InformException; otherwise exactly one mode
     * is used.
     */
    public static void init() throws InformException, SQLException
    {
        if(Ini.ServerIdGeneratorNo <= 0 && Strings.isVoid(Ini.ServerIdGeneratorFunction))
        {
            Core.logger.info("Standard ID generator");
            return; // use standard generator
        }

        if(Ini.ServerIdGeneratorNo > 0 && !Strings.isVoid(Ini.ServerIdGeneratorFunction))
        {
            throw new InformException("Конфликт типов генератопов ID: заданы одновремено несколько типов генераторов");
        }

        if(Ini.ServerIdGeneratorNo > 0) // use sequence named GEN<NNN>
        {
            Core.logger.info("Sequence ID generator(no: {} db_type: {} db: {} login: {} sequence: GEN{})",
                Ini.ServerIdGeneratorNo, Ini.ServerIdGeneratorDBType, Ini.ServerIdGeneratorDB, Ini.ServerIdGeneratorSchem , Ini.ServerIdGeneratorNo);
        }
        else // use template number function
        {
            Core.logger.info("Function ID generator(function: {} db_type: {} db: {} login: {} sequence: GEN{})",
                Ini.ServerIdGeneratorFunction, Ini.ServerIdGeneratorDBType, Ini.ServerIdGeneratorDB, Ini.ServerIdGeneratorSchem , Ini.ServerIdGeneratorNo);
        }

        // Instance and refill daemon are set up before registration, so the pool can start filling
        // before IdGenerator routes template requests here.
        instance = new AsmoTemplateIDGenerator();
        PhaThread.daemonize(new AsmoIDTemplateChecker(instance));
        IdGenerator.setTemplateGenerator(instance);
    }

    /**
     * Does nothing when init kept the standard generator, because instance is then null.
     */
    public static void checkReady() throws InformException, SQLException
    {
        if (instance != null) { instance.check(); }
    }

    /**
     * Blocks in one-second waits while the pool is empty and throws the stored error text if a
     * refill has failed; an interrupt restores the thread's flag and is rethrown wrapped.
     * Templates come off the top of the array, last in first out, and notifyAll wakes the checker
     * waiting in checkTemplateQueue so it can refill.
     */
    @Override
    public double generateTemplate() throws InformException
    {
        synchronized (mutex) {
            while (freeTemplateCount == 0)
            {
                if (errorMessage != null) { throw new InformException(errorMessage); }
                try { mutex.wait(1000); }
                catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw InformException.wrap(ex); }
            }
            double sequence = freeTemplates[--freeTemplateCount];
            mutex.notifyAll();
            return firstTemplatePart + sequence * ASMO_TEMPLATE_SEQUENCE_SHIFT;
        }
    }

    private static class AsmoIDTemplateChecker implements Runnable
    {
        final AsmoTemplateIDGenerator generator;

        public AsmoIDTemplateChecker(AsmoTemplateIDGenerator generator) {
            this.generator = generator;
        }

        /**
         * Loops on checkTemplateQueue forever; an error on the very first pass ends the thread,
         * while later errors are retried after a one-second pause. Interruption is logged and ends
         * the loop.
         */
        @Override
        public void run()
        {
            try {
                for (boolean first = true;;)
                {
                    generator.checkTemplateQueue();
                    if (Strings.isVoid(generator.errorMessage)) { first = false; }
                    else {
                        if (first) { return; }
                        Thread.sleep(1000);
                        first = false;
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                Core.logger.error(null, ex);
            }
        }
    }

    /**
     * Static, so it is computed once when the class is initialized, from Ini.ServerIdGeneratorNo
     * as it is at that moment.
     */
    private static final double firstTemplatePart = Ini.ServerIdGeneratorNo * ASMO_TEMPLATE_NO_SHIFT;
    private final Object mutex = new Object();
    /**
     * Capacity is twice the target fill; refills add only the amount missing from the target,
     * computed under mutex, so the count does not pass the target.
     */
    private final double[] freeTemplates = new double[2 * FREE_ASMO_TEMPLATE_COUNT];
    /**
     * Number of valid entries at the front of freeTemplates; the next template is read from index
     * freeTemplateCount - 1.
     */
    private int freeTemplateCount = 0;
    /**
     * Last refill failure text, or null after a successful refill; generateTemplate throws it only
     * when the pool is empty.
     */
    private String errorMessage = null;
    /**
     * Counts down once per updateTemplates call; while positive, each call asks for one template
     * and the checker refills only an empty pool.
     */
    private int startEscalation = COUNT_DOWN_ESCALATION;

    /**
     * Builds one query that returns count rows, each evaluating the sequence or the stored
     * function once: count 3 gives three union all branches under the outer select. Values are
     * stored plus one and checked against the mode's maximum; a missing row, a null or an
     * out-of-range value records errorMessage and adds nothing from this batch, while success
     * appends the whole batch.
     */
    private void updateTemplates() throws InformException, SQLException
    {
        int count;
        synchronized (mutex)
        {
            if (startEscalation > 0) { count = 1; startEscalation--; }
            else { count = FREE_ASMO_TEMPLATE_COUNT - freeTemplateCount; }
        }
        if (count <= 0) { return; }
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        DatabaseCaps caps = database.getDatabaseType().caps();
        double maxTemplateValue;
        if (Ini.ServerIdGeneratorNo > 0)
        {
            maxTemplateValue = ASMO_TEMPLATE_MAX_SEQUENCE;
            String sn = "GEN" + Ini.ServerIdGeneratorNo;
            caps.appendSequenceToFields(database, sn, sql);
            sql.append(" as f");
        }
        else // use template number function
        {
            maxTemplateValue = ASMO_TEMPLATE_MAX_FUNCTION;
            caps.appendStoredProcToFields(database, Ini.ServerIdGeneratorFunction, sql);
            sql.append(" as f");
        }
        sql.append(" from (");
        String dlm = "";
        for (int i = 0; i < count; i++) {
            sql.append(dlm);
            sql.append("select 1 as f0");
            sql.append(caps.getEmptyFromSQL());
            dlm = " union all ";
        }
        sql.append(") q");
        double[] templates = new double[FREE_ASMO_TEMPLATE_COUNT];
        // The connection is closed in the finally below on every path, including the early returns
        // on bad values.
        DatabaseConnection connection = database.connectPrivileged("AsmoTemplateIDGenerator::updateTemplates");
        try {
            PreparedStatement statement = connection.prepareStatement(
                "AsmoIDTemplateChecker updateTemplates", sql.toString());
            try {
                ResultSet resultSet = statement.executeQuery(null);
                try {
                    for (int i = 0; i < count; i++)
                    {
                        if (!resultSet.next())
                        {
                            synchronized (mutex)
                            {
                                errorMessage = "Ошибка получения шаблона ID: сервер БД не вернул значения шаблонов";
                                Core.logger.error(errorMessage);
                                return;
                            }
                        }
                        double value = resultSet.getDouble(1);
                        if (resultSet.wasNull())
                        {
                            synchronized (mutex)
                            {
                                errorMessage = "Ошибка получения шаблона ID: сервер БД вернул null-значение шаблона";
                                Core.logger.error(errorMessage);
                                return;
                            }
                        }
                        // The check runs on the incremented value, so in sequence mode a database
                        // value of 999999999 becomes 1000000000 and is rejected.
                        templates[i] = value + 1;
                        if (templates[i] > maxTemplateValue)
                        {
                            synchronized (mutex)
                            {
                                errorMessage = "Ошибка получения шаблона ID: превышено максимальное значение шаблона";
                                Core.logger.error(errorMessage);
                                return;
                            }
                        }
                    }
                } finally { resultSet.close(); }
            } finally { statement.close(); }
            // Commit is reached only after all count rows were read without error; the early
            // returns skip it.
            connection.commit();
        } finally { connection.close(); }

        // Clears an earlier error only after a full batch, and notifyAll wakes generateTemplate
        // callers waiting on an empty pool.
        synchronized (mutex) {
            errorMessage = null;
            for (int i = 0; i < count; i++) {
                freeTemplates[freeTemplateCount++] = templates[i];
            }
            mutex.notifyAll();
        }
    }

    /**
     * One step of the checker loop: a full pool gets up to a second for a consumer to take a
     * template; then a pool that is still full, or non-empty during escalation, waits another
     * second and returns without touching the database. Otherwise it refills, e.g. 7 left after
     * escalation fetches 3.
     */
    void checkTemplateQueue() throws InterruptedException
    {
        synchronized (mutex)
        {
            if (freeTemplateCount == FREE_ASMO_TEMPLATE_COUNT)
            {
                mutex.wait(1000);
            }
            if (freeTemplateCount > 0 &&
                (freeTemplateCount == FREE_ASMO_TEMPLATE_COUNT || startEscalation > 0))
            {
                mutex.wait(1000);
                return;
            }
        }
        // At most two attempts; a failure is logged and stored in errorMessage, and a successful
        // second attempt clears it again.
        for (int tryCounter = 0; tryCounter < 2; tryCounter++)
        {
            try {
                updateTemplates(); break;
            } catch (Throwable ex) {
                Core.logger.error("Ошибка получения шаблона ID:", ex);
                synchronized (mutex) { errorMessage = "Ошибка получения шаблона ID: " + ex.toString(); }
            }
        }
    }
}
