/*
 * Serves as the base for script host objects under Rhino. The constructor publishes the methods
 * named in two name lists as script functions on the object itself, and adds three read-only
 * isolation-level constants. Subclasses supply transactions, saving, sleeping and the factories
 * for datasources, scripts and statements. The numeric helpers, tick count and GUID come from
 * here.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.db.AbstractConnectionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class BaseServerSideExecutable extends ScriptableObject {

    /**
     * defineFunctionProperties looks each name up among the methods of BaseServerSideExecutable,
     * so every entry needs a method of that name in this class.
     */
    public final static String[] systemJSFunctions = {
        "toString", "startTransaction", "commitTransaction",
        "rollbackTransaction", "save", "sleep", "createDatasource",
        "createScript", "createSqlStatement", "createCallableStatement",
        "roundTo", "simpleRoundTo", "Int", "getTickCount", "isNumberEquals",
        "isNumberZero", "createGuid"};

    /**
     * Published the same way as systemJSFunctions but kept out of that public list.
     */
    private final static String[] specificSystemFunctions = new String[]{
        "overrideDatabaseSettings"
    };

    private final Collection<ScriptableObject> dynamical = new ArrayList<>();

    @Override
    public String getClassName() {
        return "BaseServerSideExecutable";
    }

    public BaseServerSideExecutable() {
        defineFunctionProperties(systemJSFunctions, BaseServerSideExecutable.class, ScriptableObject.EMPTY);
        defineFunctionProperties(specificSystemFunctions, BaseServerSideExecutable.class, ScriptableObject.EMPTY);
        // putConstProperty makes these read-only, so scripts cannot reassign them.
        putConstProperty(this, "TRANSACTION_READ_COMMITTED", AbstractConnectionManager.IsolationLevel.TRANSACTION_READ_COMMITTED.getValue());
        putConstProperty(this, "TRANSACTION_REPEATABLE_READ", AbstractConnectionManager.IsolationLevel.TRANSACTION_REPEATABLE_READ.getValue());
        putConstProperty(this, "TRANSACTION_SERIALIZABLE", AbstractConnectionManager.IsolationLevel.TRANSACTION_SERIALIZABLE.getValue());

    }

    @Override
    public abstract String toString();

    /**
     * A placesAfter of zero or less keeps that many decimals, and a positive value rounds to that
     * power of ten: (3.14159, -2) gives 3.14 and (1234, 2) gives 1200. rint takes halves to the
     * even neighbour, so (2.5, 0) gives 2.
     */
    public double roundTo(double value, int placesAfter) {
        if (placesAfter <= 0) {
            double shift = Math.pow(10, -placesAfter);
            double d = Math.rint(value * shift);
            return d / shift;
        } else {
            double shift = Math.pow(10, placesAfter);
            double d = Math.rint(value / shift);
            return d * shift;
        }
    }

    /**
     * Drops the fraction toward zero, so 2.7 gives 2 and -2.7 gives -2.
     */
    public double Int(double val) {
        if (val > 0) {
            return Math.floor(val);
        } else {
            return Math.ceil(val);
        }
    }

    public long getTickCount() {
        return Core.clock();
    }

    public boolean isNumberEquals(double val, double val2, double eps) {
        return BaseServerSideExecutable.sameValue(val, val2, eps);
    }

    public boolean isNumberZero(double val, double eps) {
        // A NaN or zero eps falls back to a fixed 1e-12.
        if (Double.isNaN(eps) || (eps == 0)) {
            eps = 1e-12;
        }
        return Math.abs(val) <= eps;
    }

    /**
     * Uses the same place convention as roundTo, but halves round away from zero, and any fraction
     * above 0.49999 already counts as a half. So (2.5, 0) gives 3 and (-2.5, 0) gives -3.
     */
    public double simpleRoundTo(double value, int placesAfter) {
        double shift = Math.pow(10, -placesAfter);
        double v = Math.abs(value * shift);
        double vi = Math.floor(v);
        double frac = v - vi;
        if (frac > 0.49999) {
            vi++;
        }
        double r = vi / shift;
        return (value < 0) ? -r : r;
    }

    /**
     * Returns a random UUID in upper-case hex.
     */
    public String createGuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }
    private final static double D_RES = 1e-12;

    /**
     * Does the same arithmetic as simpleRoundTo, callable from Java without an instance.
     */
    public static double internalRoundTo(double value, int placesAfter) {
        double shift = Math.pow(10, -placesAfter);
        double v = Math.abs(value * shift);
        double vi = Math.floor(v);
        double frac = v - vi;
        if (frac > 0.49999) {
            vi++;
        }
        double r = vi / shift;
        return (value < 0) ? -r : r;
    }

    public static boolean sameValue(double val, double val2, double eps) {
        if (Double.isNaN(eps) || (eps == 0)) {
            // A NaN or zero eps becomes relative: 1e-12 times the smaller magnitude, but never
            // below 1e-12. So 1e6 and 1e6 + 5e-7 compare equal, with eps 1e-6.
            eps = Math.max(Math.min(Math.abs(val), Math.abs(val2)) * D_RES, D_RES);
        }
        if (val > val2) {
            return val - val2 <= eps;
        } else {
            return val2 - val <= eps;
        }
    }

    /**
     * These abstract members carry the names listed in systemJSFunctions and
     * specificSystemFunctions, so the constructor exposes each to scripts and calls reach the
     * subclass implementation.
     */
    public abstract void startTransaction();

    public abstract void commitTransaction() throws Exception;

    public abstract void rollbackTransaction() throws SQLException;

    public abstract void save() throws Exception;

    public abstract void sleep(int arg) throws InterruptedException;

    public abstract Object createDatasource(double attach, double connectionString);

    public abstract Object createScript(double language);

    public abstract Scriptable createSqlStatement(double connectiondbid) throws SQLException;

    public abstract Scriptable createCallableStatement(double connectiondbid) throws SQLException;

    public abstract void overrideDatabaseSettings(double path, Object obj);
}
