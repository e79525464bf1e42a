/*
 * Wraps one compiled server-side script as a Rhino scope: it loads the script source, its
 * components, its parameters and a memory limit from a tagged stream, and compiles the script
 * lazily on first execution. Loaded components and the parameters list become read-only properties
 * of this scope, so the script can reach them by name. Database work goes through the shared
 * connection manager; save and commit are skipped in read-only mode. Profiling calls are forwarded
 * to the parent task when there is one, so only the root task keeps a Profile.
 */
package inform.agent.scripts;

import inform.adt.Cache;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseInfo;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;
import inform.agent.scripts.stat.Profile;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerSideExecutable extends GenericServerSideExecutable {
    /**
     * Tag numbers from the runtime stream; tag 2 in load() carries components, and tag 0 ends a
     * stream.
     */
    private static final int TAG_DATAMODEL = 152;
    private static final int TAG_SS_SCRIPT = 0x0001;
    private static final int TAG_SS_MEM_LIMIT = 0x000d;


    private final ComponentList components = new ComponentList();

    private Constants constants;

    /**
     * Raw bytes last passed to setConstantsContent, kept so getConstantsContent can return them;
     * null until then.
     */
    private byte[] constantsContent = null;

    protected ParametersList parameters = new ParametersList();

    private String scriptSource;
    private org.mozilla.javascript.Script compiledScript;
    
    /**
     * True only after load() has read from the node's runtime content; executeScript uses it to
     * choose the node-keyed compiled-script cache over compiling scriptSource.
     */
    private boolean loadedFromNode;

    protected AbstractConnectionManager dbManager;
    /**
     * One Database wrapper per database id, created on first request by getDatabase.
     */
    private DoubleHash<Database> databases = new DoubleHash<Database>();
    
    private Cache<DirectoryRowsetCacheKey, DirectoryRowset> directoryRowsetCache = new Cache<DirectoryRowsetCacheKey, DirectoryRowset>();
    private Profile datasourceProfile = null;
    



    /**
     * Limit in bytes, converted from the megabytes read in load(); it stays 0 when the stream has
     * no memory-limit tag.
     */
    private long memoryLimit;

    /**
     * Switches the connection manager to root-connection mode and publishes parameters, this
     * module and METADATA_DB (2.0) as constant script properties. Setting the parameters' parent
     * scope lets lookups that miss on the list fall through to this scope.
     */
    public ServerSideExecutable(SSContext parentCtx, int language, double id, ServerSideHost host, AbstractConnectionManager dbManager, Task parent) {
        super(parentCtx, language, id, host, parent);
        this.dbManager = dbManager;
        this.dbManager.rootConnectionMode(true);
        this.constants = new Constants(host.getUserID());
        this.ssHost = host;
        parameters.setParentScope(this);
        putConstProperty(this, "parameters", this.parameters);
        putConstProperty(this, "module", this);
        putConstProperty(this, "METADATA_DB", 2.0);
    }
    
    @Override
    public String getClassName() {
        return "ServerSideExecutable";
    }

    public void setIsolated() {

    }
    
    /**
     * Hook for tags load() does not recognise; here it consumes nothing, and subclasses such as
     * the table task override it.
     */
    protected void loadTag(int tag, TaggedReader r) throws IOException {
       
    }
    
    public final void load() throws IOException {
         // load(TaggedReader) clears loadedFromNode first, so the flag is set only after it
         // returns.
         load(new TaggedReader(MtdEngine.getRuntimeContent(ssHost, nodeID)));
         loadedFromNode = true;
    }
    
    /**
     * Reads tags until tag 0. Each call discards the compiled script so the next executeScript
     * recompiles. Every component is added to the list and published under its name, and afterLoad
     * runs once all of them exist.
     */
    public void load(TaggedReader reader) throws IOException {
        compiledScript = null;
        loadedFromNode = false;
        int tag;
        do {
            switch (tag = reader.getNextTag()) {
                case TAG_SS_SCRIPT:
                    scriptSource = reader.getAnsi();
                    break;
                case 2:                 
                    final ServerSideComponent c = ComponentsFactory.readAndCreateComponent(ssContext, this, this, reader);
                    if (c != null) {
                        c.setParentScope(this);
                        components.add(c);
                        putConstProperty(this, c.getName(), c);
                    }
                    break;
                case TAG_DATAMODEL:
                    loadDatamodel(new TaggedReader(reader.getSubStream()));
                    break;
                case TAG_SS_MEM_LIMIT:
                    // Megabytes to bytes in long arithmetic; for example 4096 becomes 4294967296,
                    // which would not fit in an int.
                    memoryLimit = reader.getUnsignedInt() * 1024L * 1024L;
                    break;
                default:                    
                    loadTag(tag, reader);
                    break;
            }
        } while (tag != 0);
        components.afterLoad();
    }

    
    /**
     * Only tag 153 is read (it fills the parameters list); any other tag is skipped over until tag
     * 0.
     */
    private void loadDatamodel(TaggedReader r) throws IOException, TaggedReaderException {
        int tag;
        do {
            switch (tag = r.getNextTag()) {
            	case 153:
                    parameters.load(constants, new TaggedReader(r.getSubStream()), Core.serverTimeZoneHost);
                    break;
            }
        } while (tag != 0);
    }

    @Override
    public DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey) {
        DirectoryRowset result = directoryRowsetCache.get(cacheKey);
        if (result == null) {
           result = new DirectoryRowset(cacheKey);
           directoryRowsetCache.put(cacheKey, result); 
        }
        return result;
    }
    
    @Override
    public ParametersList getParameters() {
        return parameters;
    }

    @Override
    public Constants getConstants() {
        return constants;
    }

    @Override
    public byte[] getConstantsContent() {
        return constantsContent;
    }



    /**
     * Stores the bytes first and then parses them into constants; if parsing throws, the stored
     * bytes stay.
     */
    public void setConstantsContent(byte[] content) throws IOException, TaggedReaderException {
        this.constantsContent = content;
        constants.load(content, ssHost);
    }

    /**
     * Compiles once and reuses the result. Content loaded from a node goes through the cache keyed
     * by node and content. Otherwise scriptSource is compiled, with no node when nodeID is 0.
     */
    public Object executeScript(final Context cx) throws IOException {
        if (compiledScript == null) {
            if (loadedFromNode) {
                byte content[] = MtdEngine.getRuntimeContent(ssHost, nodeID);
                compiledScript = CompiledScriptsCache.get((BasicNode)MtdEngine.getValidNode(nodeID), content);
            }
            else
                compiledScript = CompiledScriptsCache.compileScript(scriptSource, nodeID == 0 ? null : MtdEngine.getNode(nodeID));
        }
        return compiledScript.exec(cx, this);
    }

    @Override
    public ComponentList getComponents() {
        return components;
    }

    
    @Override
    public AbstractConnectionManager getDBManager() {
        return dbManager;
    }

    @Override
    public Database getDatabase(double dbId) {
        Database db = databases.get(dbId);
        if (db == null)
            databases.add(db = new Database(this, dbId));
        return db;
    }

    @Override
    public void startTransaction() {
    }

    @Override
    public void commitTransaction() throws Exception {
        if (Ini.ReadonlyMode)
            return;
        ssHost.idle();
        dbManager.save(ssContext);
        dbManager.commit();
    }

    @Override
    public void rollbackTransaction() throws SQLException {
        ssHost.idle();
        dbManager.rollback();
    }

    @Override
    public void save() throws Exception {
        if (Ini.ReadonlyMode)
            return;
        ssHost.idle();
        dbManager.save(ssContext);
        ssHost.idle();
    }

    @Override
    public Object createDatasource(double tableId, double searchId) {
        if (Double.isNaN(tableId) || Double.isNaN(searchId))
            throw new InformException("Не задан ID таблицы или ID поиска");
        try {
            final Datasource ds = new Datasource(ssContext, this, tableId, searchId);
            dynamical.add(ds);
            ds.setParentScope(this);
            return ds;
        }
        catch (IOException ex) {
            throw InformException.wrap(ex);
        }
    }

    @Override
    public Scriptable createSqlStatement(double connectionID) throws SQLException {
        final SqlStatement s = new SqlStatement(this, connectionID);
        dynamical.add(s);
        return s;
    }

    @Override
    public Scriptable createCallableStatement(double connectionID) throws SQLException {
        final CallableStatement s = new CallableStatement(this, connectionID);
        dynamical.add(s);
        return s;
    }
    
    private static final String S_TYPE_PROP = "type";
    private static final String S_SERVER_PROP = "server";
    private static final String S_SCHEME_PROP = "scheme";
    private static final String S_PASSWORD_PROP = "password";
    
    @Override
    public void overrideDatabaseSettings(double databaseId, Object settings) {
        if (!(settings instanceof ScriptableObject)) 
            throw new InformException("В функцию overrideDatabaseSettings необходимо передать настройки подключения в виде объекта java-скрипта");
        ScriptableObject obj = (ScriptableObject)settings;
        if (!obj.has(S_TYPE_PROP, null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения type");
        if (!obj.has(S_SERVER_PROP, null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения server");
        if (!obj.has(S_SCHEME_PROP, null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения scheme");
        if (!obj.has(S_PASSWORD_PROP, null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения password");
        
        DatabaseInfo dbInfo = new DatabaseInfo();
        dbInfo.databaseId = databaseId;
        dbInfo.databaseType = DatabaseType.get(ValueCaster.toInt(obj.get(S_TYPE_PROP, null)));
        dbInfo.server = ValueCaster.toString(obj.get(S_SERVER_PROP, null));
        dbInfo.userName = ValueCaster.toString(obj.get(S_SCHEME_PROP, null));
        dbInfo.password = ValueCaster.toString(obj.get(S_PASSWORD_PROP, null));
        DatabaseDescriptor databaseDescriptor = DatabaseDescriptor.createDatabase(dbInfo);
        dbManager.overrideDatabase(databaseDescriptor);
    }

    

    @Override
    public void close() {
        for (final ServerSideComponent c : components) {
            if (c instanceof Datasource)
                ((Datasource) c).close();
            else if (c instanceof Script)
                ((Script) c).close();
        }
        super.close();
    }

	@Override
	public void setDatasourceProfile() {
		if (parent == null) {
		   datasourceProfile = new Profile(nodeId());
		}
	}

	@Override
	public boolean isDatasourceProfile() {
		if (parent != null) {
			return parent.isDatasourceProfile();
		}
		return datasourceProfile != null;
	}
	
	@Override
	public DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId) {
		if (parent != null) {
			return parent.addDatasourceProfile(uid, nodeId, filterId, moduleId);
		}
		if (datasourceProfile == null) {
			return null;
		}
		return datasourceProfile.addDatasource(uid, nodeId, filterId, moduleId);
	}

	@Override
	public DirectoryProfile addDirectory(double nodeId, double moduleId) {
		if (parent != null) {
			return parent.addDirectory(nodeId, moduleId);
		}
		if (datasourceProfile == null) {
			return null;
		}
		return datasourceProfile.addDirectory(nodeId, moduleId);
	}

	@Override
	public String getProfile() {
		if (parent != null) {
			return parent.getProfile();
		}
		if (datasourceProfile == null) {
			return null;
		}
		return datasourceProfile.getProfile();
	}

    public long getMemoryLimit() {
        return memoryLimit;
    }

    private final AtomicInteger idGenerator = new AtomicInteger();

    private Closeables closeables = null;
    
    public final ServerSideHost ssHost;

}
