/*
 * Implements the script object named "Debug", which exposes diagnostic functions to server-side
 * scripts: heap and datamodel reports, per-object memory sizing, SQL statistics per database node,
 * a base64 cross-check, exception formatting, node cache invalidation, and form content
 * round-trips. getStatistics walks the task's components, and recursively the tasks of nested
 * modules, through fillDatamodelStatistics. getMemoryUsage uses Top, which scans an executable
 * twice: the first pass only registers reachable objects, and the second measures them and
 * collects per-object entries. The constructor stores the host and task used by the instance
 * methods, defines the level constants, and registers the static functions listed in jsMethods.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.DatasourceStatistics;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.obj.DForm;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.net.Client;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

/** служебные функции для Debug.XXX() */

public class DebugLibrary extends SmartScriptableObject {

    /**
     * Levels are exposed to scripts as read-only constants. Brief prints totals only. Detailed
     * also lists datasources sorted by record count. Debug lists them sorted by measured memory
     * size.
     */
    private static final int LEVEL_BRIEF = 0;
    private static final int LEVEL_DETAILED = 1;
    private static final int LEVEL_DEBUG = 2;

    /**
     * Fewer decimals are used as the value grows, keeping about three significant digits: 0.5
     * gives "0.500", 5.25 gives "5.25", 52.5 gives "52.5" and 525.3 gives "525". String.format
     * uses the default locale, so the decimal separator may differ.
     */
    private static String formatNumber(double n){
        String res;
        if (n < 1)
            res = String.format("%.3f", n);
        else if (n < 10)
            res = String.format("%.2f", n);
        else if (n < 100)
            res = String.format("%.1f", n);
        else
            res = String.format("%.0f", n);
        return res;
    }

    /** преобразует размер объекта из байт в строку вида "10B", "10KB", "10MB", "10GB" со значением с точностью до 3 значащих цифр */
    public static String formatSize(long size){
        // Values below one kilobyte are printed as whole bytes, so 500 gives "500B".
        if (size < 1024){
            return size + "B";
        } else if (size < 1024*1024){
            // 1536 bytes gives 1536/1024 = 1.5, printed as "1.50KB".
            return String.format("%sKB", formatNumber(size / 1024d));
        } else {
            // The value is integer-divided to kilobytes first, so the following thresholds compare
            // kilobytes and the sub-kilobyte remainder is dropped; 5,242,880 bytes becomes 5120
            // KB, printed as "5.00MB".
            size = size / 1024;
            if (size < 1024*1024){
                return String.format("%sMB", formatNumber(size / 1024d));
            } else {
                // No unit exists above GB, so 2 TB prints as "2048GB".
                size = size / 1024;
                return String.format("%sGB", formatNumber(size / 1024d));
            }
        }
    }

    /**
     * Holds one datasource for sorting and listing. dynamical marks entries that came from the
     * task's dynamical objects rather than its fixed components.
     */
    private static class DatasourceInfo {
        Datasource datasource;
        long memoryUsage;   // computed only with LEVEL_DEBUG (else == 0)
        final boolean dynamical;

        public DatasourceInfo(Datasource datasource) {
            this.dynamical = false;
            this.datasource = datasource;
        }

        public DatasourceInfo(Datasource datasource, boolean dynamical) {
            this.dynamical = dynamical;
            this.datasource = datasource;
        }

        /**
         * A datasource that is not loaded counts as zero records.
         */
        public int getRecordsCount() { return datasource.isLoaded() ? datasource.getRecordCount() : 0; }

        /**
         * The size is computed lazily and cached, with zero used as the "not yet computed" marker.
         * Each call uses a fresh ObjectSizer.Objects, so datasources are measured independently of
         * each other.
         */
        public long getMemoryUsage() {
            if (memoryUsage == 0) {
                memoryUsage = ObjectSizer.calculateObjectSize(datasource, new ObjectSizer.Objects(), true);
            }
            return memoryUsage;
        }
    }

    /** Собрать всю информацию по загруженным данным. task - задача этого модуля.
     * Результат дописывается в result. Вложенные модули обрабатываются рекурсивно.
     */
    private static void fillDatamodelStatistics(final int level, Task task, ServerSideComponent component, StringBuilder result){
        // Each task's section starts on a new line. Nested modules are appended as their own
        // sections after the parent's lines.
        result.append('\n');

        Queue<DatasourceInfo> tmp;
        // At brief level nothing is listed, so an unordered list is enough. Otherwise the queue
        // orders entries by descending memory (debug) or descending record count (detailed).
        if (level != LEVEL_BRIEF) {
            tmp = new PriorityQueue<>(1, (o1, o2) -> {
                if (level == LEVEL_DEBUG){
                    // At debug level this comparator triggers the lazy sizing as entries are
                    // inserted, and the result is cached in memoryUsage for the totals and the
                    // listing.
                    return Long.compare(o2.getMemoryUsage(), o1.getMemoryUsage());
                } else {
                    return o2.getRecordsCount() - o1.getRecordsCount();
                }
            });
        } else {
            tmp = new LinkedList<>();
        }

        ArrayList<ServerSideComponent> modules = null;
        ArrayList<ServerSideComponent> dynamicalModules = null;

        // Datasources are collected directly. Any other component with a child task is remembered,
        // and its module is reported recursively once this task's own lines are written.
        for (ServerSideComponent c : task.getComponents()) {
            if (c instanceof Datasource) {
                tmp.add(new DatasourceInfo((Datasource) c));
            } else {
                Task childTask = c.childTask();
                if (childTask != null) {
                    if (modules == null) modules = new ArrayList<>();
                    modules.add(c);
                }
            }
        }

        // тоже самое для динамических объектов
        Collection<ScriptableObject> dynamical = task.getDynamical();
        // Dynamical objects that are not ServerSideComponent are ignored.
        if (dynamical != null) {
            for (ScriptableObject d : dynamical) {
                if (d instanceof ServerSideComponent) {
                    ServerSideComponent c = (ServerSideComponent) d;
                    if (c instanceof Datasource) {
                        tmp.add(new DatasourceInfo((Datasource) c, true));
                    } else {
                        Task childTask = c.childTask();
                        if (childTask != null) {
                            if (dynamicalModules == null) dynamicalModules = new ArrayList<>();
                            dynamicalModules.add(c);
                        }
                    }
                }
            }
        }

        // Totals cover every collected datasource. Memory is summed only at debug level, which
        // avoids the sizing cost at the other levels.
        int recordsCount = 0;
        long memoryUsage = 0;
        for (DatasourceInfo ds : tmp){
            recordsCount += ds.getRecordsCount();
            if (level == LEVEL_DEBUG) memoryUsage += ds.getMemoryUsage();
        }

        if (component != null) result.append("Component: [").append(component.getId()).append("] \"").append(component._title).append("\"\n");

        // A node id of zero means the task has no node, and the Node line is omitted.
        double nodeId = task.nodeId();
        if (nodeId != 0d) { result.append("Node: "); MtdEngine.appendNodeNameForLog(result, nodeId); result.append('\n'); }

        result.append("Datamodel: ");
        if (level == LEVEL_DEBUG) {
            result.append(formatSize(memoryUsage)).append(" used in ");
        }
        result.append(recordsCount).append(" records ");
        // At debug level the line reads "X used in N records in M datasources". Otherwise it reads
        // "N records loaded in M datasources".
        if (level != LEVEL_DEBUG) result.append("loaded ");
        result.append("in ").append(tmp.size()).append(" datasources\n");
        result.append(task.getDBManager().getModifiedRows().size()).append(" modified records\n");

        if (level != LEVEL_BRIEF) {
            // A PriorityQueue iterator gives no defined order, so the queue is drained with poll
            // to list the entries in comparator order.
            while (!tmp.isEmpty()) {
                DatasourceInfo ds = tmp.poll();
                if (ds != null) {
                    // The memoryUsage field is read directly rather than through the getter, so
                    // below debug level every row shows "0B" instead of triggering sizing.
                    result.append(ds.getRecordsCount()).append('\t').append(formatSize(ds.memoryUsage)).append('\t');
                    if (ds.dynamical) result.append("DYNAMIC DATASOURCE\t");
                    // The label falls back from name to title, and then to the datasource id.
                    String id = ds.datasource.getName();
                    if (id == null) id = ds.datasource.getTitle();
                    result.append("  ");
                    if (id == null) {
                        result.append(ds.datasource.getId());
                    } else {
                        result.append(id);
                    }
                    result.append('\n');
                }
            }
        }

        // Recursion passes each child component so that its id and title head the nested section.
        if (modules != null)
            for (ServerSideComponent c : modules) {
                fillDatamodelStatistics(level, c.childTask(), c, result);
            }

        if (dynamicalModules != null)
            for (ServerSideComponent c : dynamicalModules) {
                // The nested call starts with a newline, so this marker ends up on its own line
                // just above the dynamic module's section.
                result.append("DYNAMIC MODULE");
                fillDatamodelStatistics(level, c.childTask(), c, result);
            }
    }

    /**Сведения об использовании памяти и данных
     *
     * @param level 0 - краткая информация, 1 - полная, 2 - включая использование памяти
     */
    @FunctionTag
    public Object getStatistics(int level) throws ClassNotFoundException {
        SharedFields.registerSharedFields();
        StringBuilder result = new StringBuilder();
        // Heap figures come from the JVM memory bean. Per the JDK, getMax is -1 when undefined,
        // which formatSize prints as "-1B".
        MemoryUsage memUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

        result.append("Memory usage: ").append(formatSize(memUsage.getUsed())).append(" of ").
                append(formatSize(memUsage.getMax())).append(" used\n");

        // The root section gets no Component header because no component is passed.
        fillDatamodelStatistics(level, task, null, result);

        return result.toString();
    }

    /** Тестирование конвертции строки из base64 в бинарные данные и обратно */
    @FunctionTag
    public Boolean testBase64(String str) throws InformException {
        // Both base64 implementations must decode to identical bytes, and each encoder must
        // reproduce the input string exactly from the other's bytes. Only then is true returned.
        byte[] CPPBytes = Core.strToBase64(str);
        byte[] ADTBytes = Base64BinString.Decode(str);

        if(!Arrays.equals(CPPBytes, ADTBytes))
            return false;

        String CPPStr = Core.base64ToStr(ADTBytes);
        String ADTStr = Base64BinString.Encode(CPPBytes);
        return CPPStr.equals(str) && ADTStr.equals(str);
    }

    /** представление исключения в виде строки */
    @FunctionTag
    public static String exceptionToString(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        // Uses Rhino's variadic function signature. The single argument may be a script error
        // object, a wrapped Java object, a raw Throwable or any other value.
        if (args.length != 1) throw new IllegalArgumentException("One argument expected");
        Object arg = args[0];
        Object ex = arg;   // исходное исключение
        if (ex instanceof Scriptable) {
            Scriptable exs = (Scriptable)ex;
            // "развернём" обёртку rhinoException, если она там есть
            Object re = exs.get("rhinoException", exs);
            // Undefined and NOT_FOUND both mean the property is absent. In that case the original
            // argument is kept.
            if (re != null && re != Undefined.instance && re != UniqueTag.NOT_FOUND)
                ex = re;
        }
        if (ex instanceof NativeJavaObject) ex = ((NativeJavaObject)ex).unwrap();
        // For a Throwable the full stack trace is returned. Other values use toString, and null
        // gives "<null>".
        if (ex instanceof Throwable) {
            Throwable th = (Throwable)ex;
            StringWriter sw = new StringWriter();
            th.printStackTrace(new PrintWriter(sw, true));
            sw.flush();
            return sw.toString();
        } else
            return ex != null ? ex.toString() : "<null>";
    }

    private DatabaseDescriptor getDBDescriptor(double dbId){
        // Id 2.0 maps straight to the metabase descriptor without a node lookup.
        if (dbId == 2.0) return DatabaseDescriptor.getMetabase();
        Node node = MtdEngine.getValidNode(dbId);
        // Any other id must resolve to a DatabaseNode. Other node types are reported through
        // MtdEngine.throwError, and the node is then fetched again for the cast.
        if (!(node instanceof DatabaseNode))
            MtdEngine.throwError(dbId, " не является узлом подключения");
        return ((DatabaseNode) MtdEngine.getValidNode(dbId)).getDescriptor();
    }

    /** статистика по конкретному объекту */
    @FunctionTag
    public DatasourceStatistics getSQLStatistics(double dbId, double dsId) throws Exception {
        // Returns the statistics kept for the given datasource id in that database's descriptor.
        return getDBDescriptor(dbId).statistics.getDSS(dsId);
    }

    /** суммарная статистика */
    @FunctionTag
    public DatasourceStatistics getSQLSummaryStatistics(double dbId) throws Exception {
        return getDBDescriptor(dbId).statistics.getDSSSummary();
    }

    @FunctionTag
    public String dumpHeap() throws Exception {
        return Core.dumpHeap();
    }

    /** Обнулить закэшированное содержимое узла (только для администратора) */
    @FunctionTag
    public void invalidateContent (double nodeId) throws Exception {
        // Without a client or the ADMIN role, the call returns silently instead of failing.
        Client client = ssHost.client();
        if (client == null) return;
        if (client.security().role() != UserRole.ADMIN) return;

        // Unlike the other lookups here, getNode is used and a null node is tolerated.
        Node node = MtdEngine.getNode(nodeId);
        if (node != null) node.invalidateContent();
    }

    /**
     * Each name must match a public static method of this class with Rhino's (Context, Scriptable,
     * Object[], Function) signature, because defineFunctionProperties binds them by name.
     */
    private static final String[] jsMethods = {
        "testJOP",
        "compileFormDsl"
    };

    private final ServerSideHost ssHost;

    /**
     * The task may be null, and calcObjectsSize then returns an empty breakdown.
     */
    public DebugLibrary(Scriptable scope, ServerSideHost ssHost, Task task) {
        setParentScope(scope);
        this.ssHost = ssHost;
        this.task = task;
        defineProperty ("LEVEL_BRIEF", LEVEL_BRIEF, CONST);
        defineProperty ("LEVEL_DETAILED", LEVEL_DETAILED, CONST);
        defineProperty ("LEVEL_DEBUG", LEVEL_DEBUG, CONST);
        defineFunctionProperties(jsMethods, DebugLibrary.class, EMPTY);
    }

    @Override public String getClassName() {
        return "Debug";
    }

    Task task;

    /**
     * One measured object: its size, the object itself, the executable it was found in (printed at
     * the end of its line), a description, and the record count when it is a datasource.
     */
    private static class MemUsageInfo {
        long memSize;
        Object obj;
        Object hobj;
        String desc;
        int recordsCount; // for ds only
    }

    @FunctionTag
    public Object getMemoryUsage(Object object) throws ClassNotFoundException {
        SharedFields.registerSharedFields();
        Top top  = new Top();

        // With no argument, returns a heap summary followed by the breakdown of the whole task.
        // Otherwise only the given object is measured, against a fresh Top with nothing
        // registered.
        if(object == null || object == Undefined.instance) {
            StringBuilder result = new StringBuilder();
            MemoryUsage memUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            result.append("Использовано памяти: ").append(formatSize(memUsage.getUsed())).append(" из ")
                    .append(formatSize(memUsage.getMax())).append("\n");
            String ObjectsSizeStr = calcObjectsSize(top);
            result.append(ObjectsSizeStr);
            return result.toString();
        }

        else
            return formatSize(ObjectSizer.calculateObjectSize(object, top, true));
    }

    public String calcObjectsSize(Top top) {
        if (task == null) return "";
        long tick = Core.clock();
        // The first scan only registers objects and returns zero. The second measures them and
        // returns the total. The elapsed time is logged at warn level.
        top.scan((ServerSideExecutable)task, false);
        long size = top.scan((ServerSideExecutable)task, true);
        long tick2 = Core.clock();
        Core.logger.warn("memory usage for {} = {} (calculated in {}ms)", task, formatSize(size), tick2 - tick);

        StringBuilder buff = new StringBuilder();
        buff.append("Модель данных: ");
        buff.append(formatSize(top.dsMemoryUsage));
        buff.append(", записей ").append(top.recordsCount);
        buff.append(", источников ").append(top.dsCount);
        buff.append(", модифицированных записей ").append(top.modifRecordsCount).append("\n");
        buff.append("Занятая объектами память, B: ").append(String.format("%,d", size));
        // Entries are polled so that they print in descending size order.
        while (!top.MemUsageInfos.isEmpty()) {
            MemUsageInfo obj = top.MemUsageInfos.poll();
            // JS function objects and primitive-class objects are left out of the listing but
            // still count toward the total size.
            if (obj != null && obj.obj != null && !(obj.obj instanceof FunctionObject) && !ObjectSizer.isPrimitiveClass(obj.obj.getClass())) { // функции JS и примитивы не выводим
                // The percentage is rounded to three decimals: 250,000 of 1,000,000 bytes gives
                // round(25000.0)/1000.0 = 25.0.
                final double part = Math.round (100000.0 * obj.memSize / size)/1000.0;
                buff.append('\n').append("  ").append(String.format("%,d", obj.memSize)).append(" (").append(part).append("%) - ")
                        .append(obj.desc);
                if (obj.recordsCount > 0)
                    buff.append(", записей ").append(obj.recordsCount);
                buff.append(" ").append(obj.hobj);
            }
        }

        return buff.toString();
    }

    /** подсчёт использования памяти всеми объектами в узле */
    private static class Top extends ObjectSizer.Objects {
        /**
         * Ordered by descending size. The same queue also serves the duplicate lookup in
         * getMemUsageInfo.
         */
        Queue<MemUsageInfo> MemUsageInfos;
        int dsCount = 0;        // data sources
        long dsMemoryUsage = 0; // data sources
        int recordsCount = 0;
        int modifRecordsCount = 0;

        Top() {
            MemUsageInfos = new PriorityQueue<>(1, (o1, o2) -> Long.compare(o2.memSize, o1.memSize));
        }

        /**
         * Datasources are pushed under their name. A Script component is followed into its inner
         * executable, which is scanned recursively. Other components add nothing here.
         */
        long scanComponent(ServerSideComponent c, boolean calculate, ServerSideExecutable exec)
        {
            long result = 0L;
            if (c instanceof Datasource) {
                String name = c.getName();
                result += push(c, calculate, exec, name + " {источник данных}");
            } else {
                if (c instanceof Script) {
                    Scriptable s = ((Script)c).scriptableOrNull();      // "внутренняя" функция скрипта
                    if (s instanceof ServerSideExecutable)
                        result += scan((ServerSideExecutable)s, calculate);
                }
            }
            return result;
        }

        /**
         * Dynamical objects are treated exactly like components, and anything not a
         * ServerSideComponent is skipped.
         */
        long scanDynamical(ServerSideExecutable exec, boolean calculate) {
            Collection<ScriptableObject> dynamical = exec.getDynamical();
            if (dynamical == null) return 0;

            long result = 0L;
            for (ScriptableObject d : dynamical) {
                if (d instanceof ServerSideComponent) {
                    result += scanComponent((ServerSideComponent) d, calculate, exec);
                }
            }
            return result;
        }

        /**
         * Order matters: because push ignores an object it has already recorded, an object reached
         * several ways is listed once, under the first label it meets. The executable itself is
         * pushed last.
         */
        long scan(ServerSideExecutable exec, boolean calculate) {
            long result = 0;
            ArrayList ModifiedRows = exec.dbManager.getModifiedRows();
            // Modified rows are counted only in the measuring pass, so the two passes do not
            // double them. Nested script executables add their own rows as well.
            if (calculate) modifRecordsCount += ModifiedRows.size();
            result += push(ModifiedRows, calculate, exec, "изменённые записи {" + ModifiedRows.getClass().getSimpleName() + "}");
            result += push(exec.dbManager, calculate, exec, "подключения к бд {" + exec.dbManager.getClass().getSimpleName() + "}");

            for(ServerSideComponent c : exec.getComponents()) {
                result += scanComponent(c, calculate, exec);
            }

            result += scanDynamical(exec, calculate);

            // Every property of the executable is pushed under its id. Properties with null values
            // are skipped.
            for(Object k : exec.getAllIds()) {
                Object obj = exec.get(k);
                if (obj != null)
                    result += push(obj, calculate, exec, k + " {" + obj.getClass().getSimpleName() + "}");
            }

            result += push(exec, calculate, exec, "прочее {" + exec.getClass().getSimpleName() + "}");
            return result;
        }

        // поиск по objects
        MemUsageInfo getMemUsageInfo(Object object)
        {
            // The search is by identity and linear over all entries, so each push costs time
            // proportional to the number of objects already recorded.
            for(MemUsageInfo info : MemUsageInfos) {
                if (info != null && info.obj == object) return info;
            }
            return null;
        }

        /**
         * в режиме сбора статистики сохраняет объект, чтобы отслеживать дублирование
         * в режиме подсчёта объёма памяти - выполняет подсчёт.
         * @return объём памяти, занимаемый объектом (для режима расчёта).
         */
        long push(Object object, boolean calculate, Object hintobj, String hintstr)
        {
            // Registering pass: the object goes into the inherited Objects set, and zero is
            // returned.
            if (!calculate) {
                add(object);
                return 0; // чтобы не повторять посчитанное
            }

            // An object already recorded in this pass returns zero, so it adds nothing to the
            // total again.
            if (getMemUsageInfo (object) != null) return 0;

            long objsize = ObjectSizer.calculateObjectSize (object, this, true);

            MemUsageInfo obj = new MemUsageInfo();
            obj.memSize = objsize;
            obj.obj = object;
            obj.hobj = hintobj;
            obj.desc = hintstr;
            obj.recordsCount = 0;

            // Datasource counters are updated only in the measuring pass. Unloaded or empty
            // datasources still increase dsCount but add no records.
            if (object instanceof Datasource) {
                Datasource ds = (Datasource)object;
                if (ds.isLoaded()) {
                    int rCount = ds.getRecordCount();
                    if (rCount > 0) {
                        obj.recordsCount = rCount;
                        recordsCount += rCount;
                    }
                }
                dsCount++;
                dsMemoryUsage += objsize;
            }

            MemUsageInfos.add(obj);
            return objsize;
        }
    }

    public static Object testJOP (Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
        // Only FORM nodes are accepted. Other node types are reported through throwDetailError.
        if (args.length == 0) throw new InformException("Не задан идентификатор (ID) узла");
        double nodeId = ValueCaster.toDouble (args[0]);
        Node     node = MtdEngine.getValidNode (nodeId);
        if (node.getType () != NodeType.FORM) {
            MtdEngine.throwDetailError ("Не поддерживается получение текстового представления контента узла", nodeId);
        }
        // The content is loaded, written back to tagged binary, and loaded again from those bytes
        // before being rendered as text. The text therefore reflects a full tagged store and load
        // round trip.
        byte [] content = MtdEngine.getNodeContent (nodeId);
        DForm form = new DForm();
        form.loadTaggedContent(new TaggedReader(content));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        form.storeTaggedContent(out);
        out.flush();

        form  = new DForm();
        form.loadTaggedContent(new TaggedReader(data.toByteArray()));
        StringBuilder textContent = new StringBuilder();
        form.storeTextContent(0, textContent, 0, false);
        return textContent.toString();
    }


    public static Object compileFormDsl (Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
        // Exactly two arguments are needed: a node id and the form's text representation. thisObj
        // is cast to DebugLibrary to reach its host.
        if (args.length != 2) throw new InformException("Не задано текстовое представление формы");
        DebugLibrary library = (DebugLibrary) thisObj;
        double nodeId = ValueCaster.toDouble (args[0]);
        BasicNode node = MtdEngine.getValidTranslatedNode (nodeId);
        String dsl = ValueCaster.toString (args[1]);
        // The DSL is compiled against the translated node, and the resulting content is returned
        // wrapped as a BinaryObject.
        return new BinaryObject(DslRuntime.getContent(library.ssHost, node, dsl));
    }
}
