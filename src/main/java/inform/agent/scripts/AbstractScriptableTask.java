/*
 * Gives scripts a module object that owns a database session, its parameters and constants, and
 * the objects created while it runs. The constructor captures a connection manager in root
 * connection mode and publishes parameters, the task itself as "module", and isolation-level
 * constants as read-only script properties. execute enters a Rhino context, builds a fresh
 * top-level scope, runs the action, refuses to finish while unsaved rows remain, and otherwise
 * commits. Datasources, scripts and statements created from script code are kept in the dynamical
 * list, and close shuts them down before the connection manager is released.
 */
package inform.agent.scripts;

import inform.adt.Cache;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;
import inform.common.SmartScriptableObject;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class AbstractScriptableTask extends SmartScriptableObject implements Task
	{

protected	final ComponentList components = new ComponentList ();

protected	final BasicNode node;
protected	final ServerSideHost ssHost;
protected	final AbstractConnectionManager dbManager;
protected	final ParametersList parameters;
protected	final Constants constants;

/**
 * One Database per id, created on first request by getDatabase and reused afterwards.
 */
private	final DoubleHash < Database > databases = new DoubleHash < Database > ();	
private	final byte [] constantsContent;
/**
 * Directory rowsets keyed by cache key, built on first request and then shared for the task's
 * lifetime.
 */
private	final Cache < DirectoryRowsetCacheKey, DirectoryRowset > directoryRowsetCache = new Cache < DirectoryRowsetCacheKey, DirectoryRowset > ();
/**
 * Objects made by the create methods; close closes and removes each of them.
 */
private	final Collection < ScriptableObject > dynamical = new ArrayList < > ();
/**
 * Id counter: the first generateId returns 1, and updateId can move the counter forward.
 */
private	final AtomicInteger idGenerator = new AtomicInteger ();
private	final Task parent;

/**
 * Created on the first registerCloseable; while it is null, close and detachCloseable have nothing
 * to do.
 */
private	Closeables closeables = null;

public	AbstractScriptableTask (final BasicNode node, final Task parent, final ServerSideHost ssHost, final ParametersList parameters, final Constants constants, final byte [] constantsContent)
  throws IOException
	{
	super ();
	this.node = node;
	this.parent = parent;
	this.ssHost = ssHost;
	// The manager captured here is released only in close, so every constructed task must be
	// closed.
	this.dbManager = ConnectionManager.capture (-1, ssHost, this.getClass ().getSimpleName ());
	this.dbManager.rootConnectionMode (true);
	this.parameters = parameters;
	// Without supplied constants a new set is made for the host's user; content, when given, is
	// loaded into whichever set ends up in use.
	this.constants = (constants != null) ? constants : new Constants (ssHost.getUserID ());
	if (constantsContent != null) this.constants.load (constantsContent, ssHost);
	this.constantsContent = constantsContent;
	parameters.setParentScope (this);
	// Each name in the system function list is bound to a method of this class, so those names
	// must match public methods declared here.
	defineFunctionProperties (BaseServerSideExecutable.systemJSFunctions, AbstractScriptableTask.class, 0);
	putConstProperty (this, "parameters", parameters);
	putConstProperty (this, "module", this);
	putConstProperty (this, "METADATA_DB", 2.0);
	putConstProperty (this, "TRANSACTION_READ_COMMITTED", AbstractConnectionManager.IsolationLevel.TRANSACTION_READ_COMMITTED.getValue ());
	putConstProperty (this, "TRANSACTION_REPEATABLE_READ", AbstractConnectionManager.IsolationLevel.TRANSACTION_REPEATABLE_READ.getValue ());
	putConstProperty (this, "TRANSACTION_SERIALIZABLE", AbstractConnectionManager.IsolationLevel.TRANSACTION_SERIALIZABLE.getValue ());
	}

/*
 *	Task
*/

@Override public double nodeId ()
	{
	return this.node.getId ();
	}

@Override public Task parentTask ()
	{
	return this.parent;
	}

@Override public ServerSideHost getHost ()
	{
	return this.ssHost;
	}

@Override public AbstractConnectionManager getDBManager ()
	{
	return this.dbManager;
	}

@Override public Database getDatabase (final double dbId)
	{
	Database db = databases.get (dbId);
	// A missing id creates and stores a Database, so repeated calls with one id return the same
	// instance.
	if (db == null) databases.add (db = new Database (this, dbId));
	return db;
	}

@Override public ParametersList getParameters ()
	{
	return this.parameters;
	}

@Override public Constants getConstants ()
	{
	return this.constants;
	}

@Override public byte [] getConstantsContent ()
	{
	return this.constantsContent;
	}

@Override public DirectoryRowset getDirectoryRowset (final DirectoryRowsetCacheKey cacheKey)
	{
	DirectoryRowset result = directoryRowsetCache.get (cacheKey);
	if (result == null) directoryRowsetCache.put (cacheKey, result = new DirectoryRowset (cacheKey));
	return result;
	}

@Override public int generateId ()
	{
	return idGenerator.incrementAndGet ();
	}

@Override public void updateId (final int id)
	{
	int current = idGenerator.get ();
	// A single compare-and-set: if the counter changed after it was read, it is left as is.
	// Example: counter 5, updateId(9), then generateId returns 10; updateId(3) changes nothing.
	if (current < id) idGenerator.compareAndSet (current, id);
	}

@Override public Collection < ScriptableObject > getDynamical ()
	{
	return dynamical;
	}

@Override public void detach (final Object o)
	{
	}

@Override public void registerCloseable (final Closeable closeable)
	{
	if (this.closeables == null) this.closeables = new Closeables ();
	this.closeables.register (closeable);
	}

@Override public void detachCloseable (final Closeable closeable)
	{
	if (this.closeables != null) this.closeables.detach (closeable);
	}

@Override public ComponentList getComponents ()
	{
	return components;
	}

public void close ()
	{
	// The finally block releases the connection manager even when closing a component or dynamic
	// object throws.
	try
		{
		// закрываем всё внутреннее
		for (final ServerSideComponent c : components)
			if (c instanceof Datasource) ((Datasource)c).close ();
			else if (c instanceof Script) ((Script)c).close ();

		// закрываем всё динамическое
		final Iterator < ScriptableObject > i = dynamical.iterator ();
		while (i.hasNext ())
			{
			final ScriptableObject o = i.next ();
			// Dynamic objects are closed through internalClose, unlike components, which use
			// close; an SQLException is rethrown unchecked through InformException.wrap because
			// close declares no checked exceptions.
			if (o instanceof Datasource) ((Datasource)o).internalClose ();
			else if (o instanceof Script) ((Script)o).internalClose ();
			else
				try
					{
					if (o instanceof inform.agent.scripts.SqlStatement) ((inform.agent.scripts.SqlStatement)o).internalClose ();
					else if (o instanceof inform.agent.scripts.CallableStatement) ((inform.agent.scripts.CallableStatement)o).internalClose ();
					}
				catch (final SQLException e)
					{
					throw InformException.wrap (e);
					}
			// Removal follows each close, so after a throw the objects not yet closed stay in the
			// list.
			i.remove ();
			}

		// Closeables
		if (closeables != null) closeables.closeAll ();
		}
	finally
		{
		dbManager.release ();
		}
	}

protected < T > T execute (final ExecuteAction < T > action)
  throws Exception
	{
	// Every path leaves through the finally block's Context.exit, which pairs with this
	// enterContext.
	Context context = Core.asmoJsContextFactory.enterContext ();
	try
		{
		// создание ядра скрипта
		final ScriptableObject topLevelScope = ScriptableRequest.createTopLevelScope (context, this, this.ssHost, this.dbManager);
		// The scope is rebuilt on each call, and the task is re-parented to it so script globals
		// resolve through it.
		setParentScope (topLevelScope);
		// Only ScriptableHost hosts also receive the new scope.
		if (ssHost instanceof ScriptableHost) ((ScriptableHost)ssHost).setTopLevelScope (topLevelScope);

		// выполнение скрипта
		final T result = action.execute (context);

		// проверка результата и сохранение изменений
		if (dbManager.hasModifications ())
			{
			StringBuilder message = new StringBuilder ("Имеются несохраненные модификации в модуле ");
			message.append (node.toLogString ());
			final DoubleSet dsids = new DoubleSet ();
			for (final Row r: dbManager.getModifiedRows ()) dsids.add (r.getTableDescriptor ().getNodeId ());
			if (dsids.size () > 1) message.append (" в таблицах ");
			else message.append (" в таблице ");
			String delimiter = "";
			for (final Cursor.Double i: dsids)
				{
				message.append (String.format ("%s%.0f", delimiter, i.value));
				delimiter = ", ";
				}
			throw new InformException (message.toString ());
			}
		dbManager.commit ();
		return result;
		}
	finally
		{
		org.mozilla.javascript.Context.exit ();
		}
	}

/*
 *	Object
*/

@Override public String toString ()
	{
	final String str = "%s(%s)";
	return String.format (str, getClassName (), NumberConverter.doubleToString (node.getId ()));
	}

/*
 *	общие для всех библиотек привязки
*/

public void startTransaction ()
	{
	// пустышка
	}

public void commitTransaction ()
  throws Exception
	{
	// Read-only mode is checked before anything is saved; the host is given an idle call, then all
	// modifications are saved and committed.
	if (Ini.ReadonlyMode) throw new InformException ("Агент запущен в режиме только для чтения!");
	ssHost.idle ();
	dbManager.save (null);
	dbManager.commit ();
	}

public void rollbackTransaction ()
  throws SQLException
	{
	// Unlike commit and save, rollback runs in read-only mode as well.
	ssHost.idle ();
	dbManager.rollback ();
	}

public void save ()
  throws Exception
	{
	if (Ini.ReadonlyMode) throw new InformException ("Агент запущен в режиме только для чтения!");
	ssHost.idle ();
	// Saves the changes without committing them, with idle calls before and after.
	dbManager.save (null);
	ssHost.idle ();
	}

public void sleep (int n)
  throws InterruptedException
	{
	// Sleeps in slices of at most 100 ms, calling idle before each slice: n = 250 sleeps 100, 100
	// and 50. When n is 0, idle is called twice around a zero-length sleep.
	do
		{
		ssHost.idle ();
		final int sleep = Math.min (100, n);
		Thread.sleep (sleep);
		n -= sleep;
		}
	while (n > 0);
	ssHost.idle ();
	}

public Object createDatasource (final double tableId, final double searchId)
  throws InformException, IOException
	{
	// The call is rejected only when both ids are NaN; either one alone is enough.
	if (Double.isNaN (tableId) && Double.isNaN (searchId)) throw new InformException ("Не задан ID таблицы или ID поиска");
	final Datasource ds = new Datasource (null, this, tableId, searchId);
	dynamical.add (ds);
	ds.setParentScope (this);
	return ds;
	}

public Object createScript (final double nodeId)
	{
	try
		{
		final Script s = new Script (this.ssHost.getSSContext (), this, nodeId);
		dynamical.add (s);
		s.setParentScope (this);
		return s;
		}
	catch (final IOException ex)
		{
		throw InformException.wrap (ex);
		}
	}

public Scriptable createSqlStatement (final double connectionID)
  throws SQLException
	{
	final inform.agent.scripts.SqlStatement s = new inform.agent.scripts.SqlStatement (this, connectionID);
	dynamical.add (s);
	return s;
	}

public Scriptable createCallableStatement (final double connectionID)
  throws SQLException
	{
	final inform.agent.scripts.CallableStatement s = new inform.agent.scripts.CallableStatement (this, connectionID);
	dynamical.add (s);
	return s;
	}

/**
 * A non-positive digits value keeps -digits decimals: roundTo(3.14159, -2) uses shift 100,
 * rint(314.159) = 314, giving 3.14. A positive value rounds to tens, hundreds and so on:
 * roundTo(1234, 2) gives rint(12.34) × 100 = 1200. Math.rint sends halves to the even neighbour,
 * so roundTo(2.5, 0) is 2.
 */
public double roundTo (final double value, final int digits)
	{
	if (digits <= 0)
		{
		final double shift = Math.pow (10, -digits);
		final double d = Math.rint (value * shift);
		return d / shift;
		}
	else
		{
		final double shift = Math.pow (10, digits);
		final double d = Math.rint (value / shift);
		return d * shift;
		}
	}

public double Int (final double val)
	{
	// Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
	if (val > 0) return Math.floor (val);
	else return Math.ceil (val);
	}

public long getTickCount ()
	{
	return Core.clock ();
	}

public boolean isNumberEquals (final double a, final double b, final double eps)
	{
	return sameValue (a, b, eps);
	}

public boolean isNumberZero (final double a, double eps)
	{
	// An eps of NaN or 0 falls back to the 1e-12 absolute tolerance.
	if (Double.isNaN (eps) || (eps == 0)) eps = D_RES;
	return (Math.abs (a) <= eps);
	}

/**
 * Rounds halves away from zero, using the same digits convention as roundTo's non-positive branch.
 * For -2.345 with digits -2: v = 234.5, frac 0.5 > 0.49999, so vi becomes 235 and the result is
 * -2.35.
 */
public double simpleRoundTo (final double value, final int digits)
	{
	final double shift = Math.pow (10, -digits);
	double v = Math.abs (value * shift);
	double vi = Math.floor (v);
	final double frac = v - vi;
	if (frac > 0.49999) vi += 1;
	final double r = vi / shift;
	return (value < 0) ? -r : r;
	}

public String createGuid ()
	{
	// A random UUID in upper-case text.
	return UUID.randomUUID ().toString ().toUpperCase ();
	}


/*
 *	Profile
*/
  

@Override public void setDatasourceProfile ()
	{
	// The flag is only recorded; the profile add methods and getProfile here return null.
	datasourceProfile = true;
	}

@Override public boolean isDatasourceProfile ()
	{
	return datasourceProfile;
	}

@Override public DatasourceProfile addDatasourceProfile (final int uid, final double nodeId, final double filterId, final double moduleId)
	{
	return null;
	}

@Override public DirectoryProfile addDirectory  (final double nodeId, final double moduleId)
	{
	return null;
	}

@Override public String getProfile ()
	{
	return null;
	}

/* SERVICE */

private static final double D_RES = 1e-12;

private	boolean datasourceProfile = false;

public static boolean sameValue (final double a, double b, double eps)
	{
	// The default tolerance is relative: the smaller magnitude times 1e-12, but never below 1e-12.
	// For a = 1e6 and b = 1e6 + 1e-7, eps is 1e-6, so they count as equal. When a or b is NaN,
	// every comparison is false.
	if (Double.isNaN (eps) || (eps == 0)) eps = Math.max (Math.min (Math.abs (a), Math.abs (b)) * D_RES, D_RES);
	if (a > b) return (a - b) <= eps; else return (b - a) <= eps;
	}

/* EXECUTE ACTION */

protected static interface ExecuteAction < T >
	{

/**
 * Called by execute with the context it has already entered and while the task's scope is set.
 */
T execute (Context context)
  throws Exception;

	}

	}
