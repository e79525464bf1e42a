/*
 * Builds the Rhino top-level scope that server-side scripts run in, and checks the memory held by
 * a running script request. Both scope classes resolve an unknown global name lazily: the first
 * lookup of a registered name runs a supplier that builds the library object and stores it as a
 * constant, so later lookups find it directly. The DSL scope offers a smaller set of names and
 * carries no database manager. idle() runs a memory check only after setServerSideExecutable has
 * supplied an executable. The check runs at most once per MEMORY_CHECK_INTERVAL clock units, ranks
 * the ten largest objects and throws an InformException listing them when the total exceeds the
 * clamped limit.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.am.Telemeter;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.replication.ScriptReplicationsPack;
import inform.agent.scripts.libs.ExtFilesLibrary;
import inform.agent.scripts.libs.GeoLibrary;
import inform.agent.scripts.libs.SchemesLibrary;
import inform.agent.scripts.libs.SdoLibrary;
import inform.agent.scripts.libs.SoapLibrary;
import inform.agent.scripts.libs.SystemLibrary;
import inform.agent.scripts.libs.TestInternalsLibrary;
import inform.agent.scripts.libs.XmlLibrary;
import inform.agent.scripts.metadata.MetadataLibrary;
import inform.agent.scripts.metadata.Permissions;
import inform.agent.scripts.notify.NotifyLib;
import inform.agent.scripts.server.ServerLib;
import inform.agent.scripts.server.SessionLib;
import inform.agent.scripts.sql.DatabaseTypesLibrary;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Класс запроса. Методы, свойства и объекты, предоставленные здесь, являются доступными из корневой
 * области видимости скриптовой среды.
 */
public abstract class ScriptableRequest extends Request implements ScriptableHost {

  /**
   * Every scriptable request is registered with RequestDuration.COMPLEX.
   */
  public ScriptableRequest(RequestHeader rq) {
    super(rq, RequestDuration.COMPLEX);
  }

  @Override
  public SSContext getRootContext() {
    return ssContext;
  }

  @Override
  public Scriptable getTopLevelScope() {
    return topLevelScope;
  }

  /**
   * The argument is ignored; getTopLevelScope keeps returning the protected field below, which
   * subclasses assign directly.
   */
  @Override
  public void setTopLevelScope(Scriptable topLevelScope) {}

  protected ScriptableObject topLevelScope;

  /**
   * Builds one library object for a scope; a null result means the supplier registered its globals
   * on the scope itself.
   */
  @FunctionalInterface
  interface PackageSupplier {
    Scriptable create(TopLevelScope scope) throws Exception;
  }

  /**
   * Holds the task, host and database manager that the suppliers in pkgFactory pass on to library
   * constructors.
   */
  static class TopLevelScope extends ScriptableObject {

    final Task task;
    final ServerSideHost ssHost;
    final AbstractConnectionManager databaseManager;

    TopLevelScope(Task task, ServerSideHost ssHost, AbstractConnectionManager databaseManager) {
      this.task = task;
      this.ssHost = ssHost;
      this.databaseManager = databaseManager;
    }

    @Override
    public Object get(String name, Scriptable start) {
      Object result = super.get(name, start);
      if (result == Scriptable.NOT_FOUND && !creatingPackage) {
        final PackageSupplier supplier = pkgFactory.get(name);
        if (supplier != null) {
          creatingPackage = true;
          try {
            result = supplier.create(this);
            if (result != null) {
              putConst(name, start, result);
            } else {
              // The supplier returned null (the Decimal entry), so the name is read again from
              // what the supplier defined on the scope.
              result = super.get(name, start);
            }
          } catch (final Exception ex) {
            // The failure is wrapped with the package name, and the name stays undefined so a
            // later lookup retries the supplier.
            throw InformException.wrap(ex, "Create package " + name);
          } finally {
            // Reset even on failure; otherwise every later miss on this scope would skip the
            // factory.
            creatingPackage = false;
          }
        }
      }
      return result;
    }

    /**
     * Built once when the class initialises and shared by every TopLevelScope; the shown code only
     * reads it after that.
     */
    static final HashMap<String, PackageSupplier> pkgFactory = createPkgFactory();

    static HashMap<String, PackageSupplier> createPkgFactory() {
      int index = 0;
      final HashMap<String, PackageSupplier> r = new HashMap<>(128);
      r.put("requestState", s -> new RequestStateDialog(s.ssHost));
      r.put("Dates", s -> new DateLibrary(s));
      r.put("Log", s -> new LogLibrary(s, s.ssHost));
      r.put("Strings", s -> new StringsLibrary(s));
      r.put("SysLog", s -> new SysLogLibrary(s, s.ssHost));
      r.put("TaggedIO", s -> new TaggedIOLibrary(s));
      r.put("Metadata", s -> new MetadataLibrary(s, s.ssHost, s.databaseManager));
      r.put("DataTypes", s -> new DataTypesLibrary(s, s.ssHost));
      r.put("Permissions", s -> new Permissions(s));
      r.put("Mail", s -> new MailLibrary(s, s.ssHost));
      r.put("Notifications", s -> new NotifyLib(s));
      r.put("Server", s -> new ServerLib(s.task, s));
      r.put("Session", s -> new SessionLib(s, s.ssHost));
      r.put("Net", s -> new NetLibrary(s, s.task));
      r.put("Text", s -> new TextLibrary(s));
      r.put("FileSystem", s -> new FileSystemLibrary(s));
      r.put("Debug", s -> new DebugLibrary(s, s.ssHost, s.task));
      r.put("Replications", s -> new ScriptReplicationsPack(s, s.ssHost));
      r.put("Formats", s -> new FormatLibrary(s, s.ssHost));
      r.put("Colors", s -> new ColorsLibrary(s, s.ssHost));
      r.put("Fonts", s -> new FontsLibrary(s, s.ssHost));
      r.put("Borders", s -> new BordersLibrary(s, s.ssHost));
      r.put("Aligns", s -> new AlignsLibrary(s, s.ssHost));
      r.put("ExtFiles", s -> new ExtFilesLibrary(s));
      r.put("SDO", s -> new SdoLibrary(s));
      r.put("Geo", s -> new GeoLibrary(s));
      r.put("Graphics", s -> new WebCanvasLibrary(s));
      r.put("Documents", s -> new DocumentsLibrary(s));
      r.put("PageFormat", s -> new PageFormatLibrary(s));
      r.put("Schemes", s -> new SchemesLibrary(s, s.ssHost));
      r.put("Xml", s -> new XmlLibrary(s.task));
      r.put("Soap", s -> new SoapLibrary(s.task));
      r.put("TestInternals", s -> new TestInternalsLibrary(s.ssHost));
      r.put("DatabaseTypes", s -> new DatabaseTypesLibrary(s, null));
      r.put("Excel", s -> new ExcelLibrary(s));
      r.put("TextDocuments", s -> new TextDocumentsLibrary(s));
      r.put("Crypto", s -> new CryptoLibrary(s));
      r.put("Pdf", s -> new PdfLibrary(s));
      // defineClass installs Decimal as a host class on the scope and the supplier returns null,
      // so get() looks the name up again instead of storing a value.
      r.put("Decimal", s -> {
        ScriptableObject.defineClass(s, Decimal.class);
        return null;
      });
      r.put("System", s -> new SystemLibrary(s, s.ssHost, s.task));
      r.put("Spreadsheets", s -> new SpreadsheetsLibrary(s));
      return r;
    }

    @Override
    public String getClassName() {
      return "TopLevelScope";
    }

    boolean creatingPackage;

  }

  /**
   * Same contract as PackageSupplier, but the scope it receives has no database manager.
   */
  @FunctionalInterface
  interface PackageSupplierForDsl {
    Scriptable create(TopLevelScopeForDsl scope) throws Exception;
  }

  /**
   * Narrower scope: it omits entries such as Mail, Net, Replications, Crypto, Soap and Geo, so
   * those names stay NOT_FOUND here.
   */
  static class TopLevelScopeForDsl extends ScriptableObject {

    final Task task;
    final ServerSideHost ssHost;

    TopLevelScopeForDsl(Task task, ServerSideHost ssHost) {
      this.task = task;
      this.ssHost = ssHost;
    }

    @Override
    public Object get(String name, Scriptable start) {
      Object result = super.get(name, start);
      if (result == Scriptable.NOT_FOUND && !creatingPackage) {
        final PackageSupplierForDsl supplier = pkgFactory.get(name);
        if (supplier != null) {
          creatingPackage = true;
          try {
            result = supplier.create(this);
            if (result != null) {
              putConst(name, start, result);
            } else {
              result = super.get(name, start);
            }
          } catch (final Exception ex) {
            throw InformException.wrap(ex, "Create package " + name);
          } finally {
            creatingPackage = false;
          }
        }
      }
      return result;
    }

    static final HashMap<String, PackageSupplierForDsl> pkgFactory = createPkgFactory();

    static HashMap<String, PackageSupplierForDsl> createPkgFactory() {
      int index = 0;
      final HashMap<String, PackageSupplierForDsl> r = new HashMap<>(128);
      r.put("requestState", s -> new RequestStateDialog(s.ssHost));
      r.put("Dates", s -> new DateLibrary(s));
      r.put("Log", s -> new LogLibrary(s, s.ssHost));
      r.put("Strings", s -> new StringsLibrary(s));
      r.put("SysLog", s -> new SysLogLibrary(s, s.ssHost));
      r.put("TaggedIO", s -> new TaggedIOLibrary(s));
      // The DSL scope holds no connection manager, so Metadata receives null in its place.
      r.put("Metadata", s -> new MetadataLibrary(s, s.ssHost, null));
      r.put("DataTypes", s -> new DataTypesLibrary(s, s.ssHost));
      r.put("Permissions", s -> new Permissions(s));
      r.put("Notifications", s -> new NotifyLib(s));
      r.put("Server", s -> new ServerLib(s.task, s));
      r.put("Session", s -> new SessionLib(s, s.ssHost));
      r.put("Text", s -> new TextLibrary(s));
      r.put("FileSystem", s -> new FileSystemLibrary(s));
      r.put("Debug", s -> new DebugLibrary(s, s.ssHost, s.task));
      r.put("Formats", s -> new FormatLibrary(s, s.ssHost));
      r.put("Colors", s -> new ColorsLibrary(s, s.ssHost));
      r.put("Fonts", s -> new FontsLibrary(s, s.ssHost));
      r.put("Borders", s -> new BordersLibrary(s, s.ssHost));
      r.put("Aligns", s -> new AlignsLibrary(s, s.ssHost));
      r.put("Xml", s -> new XmlLibrary(s.task));
      r.put("DatabaseTypes", s -> new DatabaseTypesLibrary(s, null));
      r.put("Excel", s -> new ExcelLibrary(s));
      r.put("TextDocuments", s -> new TextDocumentsLibrary(s));
      r.put("Pdf", s -> new PdfLibrary(s));
      r.put("Decimal", s -> {
        ScriptableObject.defineClass(s, Decimal.class);
        return null;
      });
      r.put("System", s -> new SystemLibrary(s, s.ssHost, s.task));
      return r;
    }

    @Override
    public String getClassName() {
      return "TopLevelScopeForDsl";
    }

    boolean creatingPackage;

  }

  /**
   * initStandardObjects installs the JavaScript built-ins on the scope object itself, so a library
   * name is built only after those built-ins and any script-defined properties miss.
   */
  public static ScriptableObject createTopLevelScope(Context cx, Task task, ServerSideHost ssHost,
      AbstractConnectionManager databaseManager) {
    TopLevelScope scope = new TopLevelScope(task, ssHost, databaseManager);
    cx.initStandardObjects(scope);
    return scope;
  }

  public static ScriptableObject createTopLevelScopeForDsl(Context cx, Task task, ServerSideHost ssHost) {
    TopLevelScopeForDsl scope = new TopLevelScopeForDsl(task, ssHost);
    cx.initStandardObjects(scope);
    return scope;
  }

  /**
   * Stays null until setConstants is called.
   */
  private Constants constants = null;

  @Override
  public Constants getConstants() {
    return constants;
  }

  @Override
  public void setConstants(Constants constants) {
    this.constants = constants;
  }

  /**
   * Minimum gap, in Core.clock() units, between two memory scans.
   */
  private final static int MEMORY_CHECK_INTERVAL = 20_000;

  /**
   * Starting at minus the interval lets the first check pass the throttle: with tick 0, 0 -
   * (-20000) = 20000, which is not below 20000.
   */
  private long lastMemoryCheck = -MEMORY_CHECK_INTERVAL;

  @Override
  public void idle() {
    super.idle();
    // A scan runs only if the limit is enabled, an executable has been set and Core reports GC
    // overheating.
    if (!Ini.JMemLimitDisable && objectSizerRef != null && Core.isGcOverheated()) {
      final long tick = Core.clock();
      if (tick - lastMemoryCheck < MEMORY_CHECK_INTERVAL) {
        return;
      }
      lastMemoryCheck = tick;
      // BlowUp runs in the finally block only when BlowDown returned true, so the pair stays
      // balanced even when the limit exception is thrown.
      boolean blowedDown = Core.ballonTryBlowDown();
      try {
        final Top top = new Top(10);
        // The first pass (calculate false) only adds every root to this Top set; the second pass
        // sizes each root with this same set passed to ObjectSizer.
        top.scan(objectSizerRef, false);
        String hint = "прочее";
        top.push(this, false, this, hint);
        long size = top.scan(objectSizerRef, true);
        long limit = objectSizerRef.getMemoryLimit();
        // Clamps the limit between HEAP_MAX / 5 and HEAP_LIM. With HEAP_MAX 1000 and HEAP_LIM 800,
        // a limit of 100 becomes 200 and a limit of 2000 becomes 800.
        limit = Math.max(ServerSideExecutable.HEAP_MAX / 5L, Math.min(limit, ServerSideExecutable.HEAP_LIM));
        // The request object itself is sized and ranked after the executable's roots.
        size += top.push(this, true, this, hint);
        final long tick2 = Core.clock();
        Core.logger.warn("memory usage for {} = {} (calculated in {}ms)", objectSizerRef, DebugLibrary.formatSize(size),
            tick2 - tick);
        // The next interval is measured from the end of this scan, so a slow scan does not trigger
        // another one right away.
        lastMemoryCheck = tick2;
        if (size > limit) {
          final int count = top.sizes.length;
          // With ten slots, the threshold is 524288 / 10 = 52428. Because sizes are sorted in
          // descending order, the first entry below it ends the listing.
          final long sizeTreshold = 512 * 1024 / count;
          final StringBuilder buff = new StringBuilder();
          buff.append("объекты, занимающие наибольшее кол-во памяти:");
          for (int i = 0; i < count; i++) {
            if (top.sizes[i] >= sizeTreshold) {
              final Object ho = top.hinto[i];
              // A null holder marks a slot that was never filled because fewer than ten objects
              // were pushed.
              if (ho == null) {
                break;
              }
              buff.append('\n').append(DebugLibrary.formatSize(top.sizes[i])).append(" - ").append(ho).append(" {")
                  .append(top.hints[i]);
              // Loaded datasources also report their row count.
              if (!(ho instanceof Datasource)) {
                // ничего
              } else {
                Datasource ds = (Datasource) ho;
                if (ds.isLoaded()) {
                  buff.append(", ").append(ds.getRecordCount()).append(" row(s)");
                }
              }
              buff.append('}');
            } else {
              break;
            }
          }
          buff.append("\n Выполняемые задачи:\n").append(Telemeter.getRunningTaskLog());
          InformException exception = new InformException(
              "Превышен лимит использования памяти: " + DebugLibrary.formatSize(size) + " > " +
                  DebugLibrary.formatSize(limit));
          if (buff.length() != 0) {
            exception = exception.detail(buff.toString());
          }
          throw exception;
        }
      } finally {
        if (blowedDown) {
          Core.ballonBlowUp();
        }
      }
    }
  }

  /**
   * Null until setServerSideExecutable is called; while it is null, idle() skips the memory check.
   */
  private ServerSideExecutable objectSizerRef;

  /**
   * Parallel fixed-length arrays holding the largest sizes in descending order, each with its
   * holder object and label.
   */
  private static class Top extends ObjectSizer.Objects {

    final long[] sizes;
    final Object[] hinto;
    final String[] hints;

    Top(int limit) {
      sizes = new long[limit];
      hinto = new Object[limit];
      hints = new String[limit];
    }

    /**
     * Walks the executable's roots in this order: modified rows, connection manager, datasource
     * components, nested executables reached through Script components, every property id, then
     * the executable itself. With calculate true it returns the summed sizes; with calculate false
     * it returns 0.
     */
    long scan(ServerSideExecutable exec, boolean calculate) {
      long result = 0;
      String hint;
      hint = "изменённые записи";
      result += push(exec.dbManager.getModifiedRows(), calculate, exec, hint);
      hint = "подключения к бд";
      result += push(exec.dbManager, calculate, exec, hint);
      for (ServerSideComponent c : exec.getComponents()) {
        if (c instanceof Datasource) {
          hint = "источник данных";
          result += push(c, calculate, c, hint);
        } else if (c instanceof Script) {
          Script sc = (Script) c;
          Scriptable s = sc.scriptableOrNull();
          if (s instanceof ServerSideExecutable) {
            result += scan((ServerSideExecutable) s, calculate);
          }
        }
      }
      for (Object k : exec.getAllIds()) {
        result += push(exec.get(k), calculate, exec, String.valueOf(k));
      }
      hint = "прочее";
      result += push(exec, calculate, exec, hint);
      return result;
    }

    long push(Object object, boolean calculate, Object hintobj, String hintstr) {
      if (!calculate) {
        add(object);
        return 0;
      } else {
        final long objsize = ObjectSizer.calculateObjectSize(object, this, true);
        // двоичный поиск места вставки в массиве, упорядоченном по убыванию размеров
        int r0 = 0;
        int r1 = sizes.length;
        // Finds the first slot whose size is less than or equal to objsize, so an equal size goes
        // ahead of older entries. For example, with [90, 50, 20, 0, …] and objsize 50, r0 ends at
        // 1.
        while (r0 < r1) {
          int m = r0 + r1 >>> 1;
          long s = sizes[m];
          if (objsize < s) {
            r0 = m + 1;
          } else {
            r1 = m;
          }
        }
        // When r0 equals the length, the object is smaller than all ten entries and is not ranked,
        // but its size is still returned and counted in the total.
        if (r0 < sizes.length) {
          int p = r0;
          if (p < sizes.length - 1) {
            // Shifting right by one drops the last entry.
            System.arraycopy(sizes, p, sizes, p + 1, sizes.length - p - 1);
            System.arraycopy(hinto, p, hinto, p + 1, sizes.length - p - 1);
            System.arraycopy(hints, p, hints, p + 1, sizes.length - p - 1);
          }
          sizes[p] = objsize;
          hinto[p] = hintobj;
          hints[p] = hintstr;
        }
        return objsize;
      }
    }

  }

  protected void setServerSideExecutable(ServerSideExecutable exec) {
    this.objectSizerRef = exec;
  }

}
