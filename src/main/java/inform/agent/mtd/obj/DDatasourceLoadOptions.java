/*
 * Groups a datasource's fetch, cache, blob, geometry, refresh and execution settings as child
 * properties. DDatasource reads and writes each one under its own tags, some in the main block and
 * some in the extra block. This class only holds them and reports whether they are all at their
 * defaults.
 */
package inform.agent.mtd.obj;

public class DDatasourceLoadOptions extends DObject{

  public DDatasourceLoadOptions(DProperty parent, String propName) {
    super(parent, propName, 2);
  }

  
  @Override
  public boolean isDefault() {
    // A non-default child counts only if it is storable. When no such child exists, the result is
    // checkPropOptions(2).
    for(DProperty p : properties) 
      if (!p.isDefault() && p.isStorable()) 
        return false;
    return checkPropOptions(2);
  }



  protected final DPropertyInt fetchLimit = new DPropertyInt(this, "fetchLimit", 33280, -1);
  /**
   * The value 2 is linked to the empty tag 40 in DDatasource, which writes 40 and then 44.
   */
  protected final DPropertyEnum recordCache = new DPropertyEnum(this, "recordCache", 32770, DATAMODEL_RECORD_CACHE_KIND_NAMES);
  protected final DPropertyEnum cursorCache = new DPropertyEnum(this, "cursorCache", 32770, 0, DATAMODEL_CURSOR_CACHE_KIND_NAMES);
  protected final DPropertyBool isPageFetch = new DPropertyBool(this, "isPageFetch", 4098, false);
  protected final DPropertyBool isGradualLoading = new DPropertyBool(this, "isGradualLoading", 4098, false);
  protected final DPropertyBool isAsyncLoading = new DPropertyBool(this, "isAsyncLoading", 4106, false);
  protected final DPropertyBool loadAllContents = new DPropertyBool(this, "loadAllContents", 4106, false);
  protected final DPropertyBool doCompressData = new DPropertyBool(this, "doCompressData", 4106, false);
  protected final DPropertyInt dataChunkSize = new DPropertyInt(this, "dataChunkSize", 32770, 0);
  /**
   * DDatasource writes relationMap only when this value is 1.
   */
  protected final DPropertyEnum fetchKind = new DPropertyEnum(this, "fetchKind", 32770, DATAMODEL_FETCH_KIND_NAMES);

  protected final DRelationMap relationMap = new DRelationMap(this, "relationMap", 2);
  protected final DPropertyDouble refreshPeriod = new DPropertyDouble(this, "refreshPeriod", 2);
  /**
   * Loading tag 47 copies this value into refreshOnExternalChanges as well.
   */
  protected final DPropertyBool refreshOnServerModification = new DPropertyBool(this, "refreshOnServerModification", 4098, false);
  protected final DPropertyBool refreshOnExternalChanges = new DPropertyBool(this, "refreshOnExternalChanges", 4098, false);
  protected final DPropertyBool dropBlobCacheOnSave = new DPropertyBool(this, "dropBlobCacheOnSave", 4098, false);
  protected final DPropertyEnum blobReceiving = new DPropertyEnum(this, "blobReceiving", 32770, BLOB_RECEIVING_NAMES);
  protected final DPropertyEnum geometryFormat = new DPropertyEnum(this, "geometryFormat", 32770, DATAMODEL_GEOMETRY_TYPE_NAMES);
  protected final DPropertyPrefetchOptions prefetchOptions = new DPropertyPrefetchOptions(this, "prefetchOptions", 2);
  protected final DPropertyEnum virtualDatasourceRefreshType = new DPropertyEnum(this, "virtualDatasourceRefreshType", 4098, VIRTUAL_DATASOURCE_REFRESH_TYPE_NAMES);
  protected final DPropertyEnum datasourceExecutionType = new DPropertyEnum(this, "datasourceExecutionType", 4098, DATASOURCE_EXECUTION_TYPE_NAMES);
  
  
  
}
