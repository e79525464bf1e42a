/*
 * Reads and writes a datamodel datasource node in the tagged format. loadTag sends each top-level
 * tag to one property and passes unknown tags to the parent class. Tag 6 opens a sub-stream that
 * loadExtra and loadExtraTag walk; it holds the event scripts, security, refresh flags and
 * redefined fields. internalStoreTaggedContent writes the parent's tags, then this node's tags,
 * then builds the extra block in a buffer and writes it only if the buffer is non-empty. Sort
 * fields are split over tags 22, 23 and 27, and the reader attaches 23 and 27 to the last field
 * opened by 22, so this order has to be kept per field.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

/**
 * Datamodel datasource node: loads and stores its properties and the nested
 * "extra" block (event handlers, security, refresh options) in the tagged format.
 */
public class DDatasource extends DDatamodelNode {

  /**
   * Uses "MtdForm.datasource" as the dsl value for the four-argument constructor.
   */
  public DDatasource(DProperty object, int nodeType, DDatamodelNode parent) {
    this(object, nodeType, parent, "MtdForm.datasource");
  }

  public DDatasource(DProperty object, int nodeType, DDatamodelNode parent, String dsl) {
    // The parent gets a null name and option 32. nodeType is set after super, once the field
    // initialisers have run.
    super(object, null, 32, parent, dsl);
    this.nodeType.value = nodeType;
  }

  @Override
  public boolean isTextNameStorable() {
    // Storable only when scriptName is non-empty; storeTextName follows the same test and uses the
    // parent's text name otherwise.
    return !scriptName.isEmpty();
  }

  @Override
  public StringBuilder storeTextName(StringBuilder out) {
    if (scriptName.isEmpty())
      return super.storeTextName(out);
    else
      return out.append(scriptName.value);
  }

  @Override
  protected void loadTag(TaggedReader in)
    throws IOException
  {
    DDatasourceSortField sortField;
    switch(in.getCurrentTag()) 
    {
      case 6:
        loadExtra(in.getSubStreamReader()); 
        break;    
      case 21:
        link.loadTaggedContent(in);
        break;    
      case 22:
        // Tag 22 opens a new sort field and appends it to sorting, so any later 23 or 27 tag fills
        // this entry through lastField.
        sortField = new DDatasourceSortField(this);
        sorting.properties.add(sortField);
        sortField.fieldId.loadTaggedContent(in);
        break;    
      case 23:
        // If tag 23 or 27 comes before any tag 22, lastField returns null and the tag's content is
        // not loaded.
        sortField = sorting.lastField();
        if (sortField != null) 
          sortField.datasource.loadTaggedContent(in);
        break;    
      case 27:
        sortField = sorting.lastField();
        if (sortField != null) 
          sortField.direction.loadTaggedContent(in);
        break;    
      case 28:
        handSort.loadTaggedContent(in);
        break;
      case 25:
        searchNode.loadTaggedContent(in);
        break;    
      case 26:
        parameters.loadTaggedContent(in.getSubStreamReader());
        break;        
      case 43:
        searchNodeType = in.getInt();
        break;
      case 48:
        // parameters given here are used only when no search node is set
        if (searchNode.isEmpty())
          parameters.loadTaggedContent(in.getSubStreamReader());
        break;        
      case 151:
        tableNode.value = in.getDouble();
        break;        
      case 36:
        relationType.loadTaggedContent(in);
        break;    
      case 32:
        // Tag 32 carries no value; its presence alone sets subType to 1, which is the case in
        // which the store side writes an empty tag 32.
        subType.value = 1;
        break;
      case 40:
        // Empty tag 40 sets recordCache to 2. On store, 40 is written before 44, so a stored tag
        // 44 is read after it and sets the final value.
        loadOptions.recordCache.value = 2;
        break;
      case 41:
        actualPoint.loadTaggedContent(in.getSubStreamReader());
        break;
      case 42:
        returnedFields.loadTaggedContent(in.getSubStreamReader());
        break;
      case 51:
        loadOptions.isPageFetch.loadTaggedContent(in);
        break;        
      case 54: 
        loadOptions.cursorCache.loadTaggedContent(in);
        break;
      case 38:
        loadOptions.relationMap.loadTaggedContent(in.getSubStreamReader());
        break;        
      case 53:
        // Reads with getStreamReader, unlike the other nested blocks here, which use
        // getSubStreamReader; the store side writes this block with putRaw under tag 53.
        loadOptions.prefetchOptions.loadTaggedContent(in.getStreamReader());
        break;
      case 33:
        loadOptions.fetchKind.loadTaggedContent(in);
        break;
      case 31:
        loadOptions.fetchLimit.loadTaggedContent(in);
        break;
      case 57:
        loadOptions.dataChunkSize.loadTaggedContent(in);
        break;
      case 44: 
        loadOptions.recordCache.loadTaggedContent(in);
        break;
      case 58:
        loadOptions.isAsyncLoading.loadTaggedContent(in);
        break;
      case 56:
        loadOptions.isGradualLoading.loadTaggedContent(in);
        break;
      case 45: 
        loadOptions.blobReceiving.loadTaggedContent(in);
        break;
      case 46:  
        loadOptions.geometryFormat.loadTaggedContent(in);
        break;    
      case 55:
        loadOptions.virtualDatasourceRefreshType.loadTaggedContent(in);
        break;        
      
      case 47: 
        checkReferencesMessage.loadTaggedContent(in);
        break;
      case 30: 
        // ignored
        break;

      default:
        super.loadTag(in);
        
    }
  }
  
  /**
   * Handles one tag of the extra block. Event scripts 1 to 10 are loaded only when subType is not
   * 2. Tags not listed go to addUnhandled().loadTaggedContent.
   */
  protected void loadExtraTag(TaggedReader in)
    throws IOException
  {
    switch(in.getCurrentTag()) {
      case 1:   if (subType.value != 2) onBeforeScroll.loadTaggedContent(in); break;
      case 2:   if (subType.value != 2) onAfterScroll.loadTaggedContent(in); break;
      case 3:   if (subType.value != 2) onBeforeAppend.loadTaggedContent(in); break;
      case 4:   if (subType.value != 2) onAfterAppend.loadTaggedContent(in); break;
      case 5:   if (subType.value != 2) onBeforeChange.loadTaggedContent(in); break;
      case 6:   if (subType.value != 2) onAfterChange.loadTaggedContent(in); break;
      case 7:   if (subType.value != 2) onBeforeDelete.loadTaggedContent(in); break;
      case 8:   if (subType.value != 2) onAfterDelete.loadTaggedContent(in); break;
      
      case 9:   if (subType.value != 2) onFillData.loadTaggedContent(in); break;
      case 10:  if (subType.value != 2) onScrolled.loadTaggedContent(in); break;
      
      case 11:  security.loadTaggedContent(in); break;
      case 17:  onGetRecordDescription.loadTaggedContent(in); break;
      case 12:  onCheckConstraints.loadTaggedContent(in); break;
      case 13:  deleteMessage.loadTaggedContent(in); break;
      case 14:  onApplyFilter.loadTaggedContent(in); break;
      case 15:  keepOperationHistory.loadTaggedContent(in); break;
      case 16:  nullSortType.loadTaggedContent(in); break;

      case 50:  loadOptions.refreshPeriod.loadTaggedContent(in); break;
      // Tag 47 sets both refresh flags to one value. A later tag 18 then sets
      // refreshOnExternalChanges alone. storeExtra writes 47 first, and writes 18 only when server
      // modification is false and external changes is true, so that pair is restored in that
      // order.
      case 47: 
        loadOptions.refreshOnServerModification.loadTaggedContent(in);
        loadOptions.refreshOnExternalChanges.value = loadOptions.refreshOnServerModification.value;
        break;
      case 18:
        loadOptions.refreshOnExternalChanges.loadTaggedContent(in);
        break;
        
      case 51:  loadOptions.dropBlobCacheOnSave.loadTaggedContent(in); break;
      case 53:  loadOptions.doCompressData.loadTaggedContent(in); break;
        
      case 19:  loadOptions.datasourceExecutionType.loadTaggedContent(in); break;
      
      case 30: 
        // The int value of tag 30 becomes the field id. The binding then reads its own content
        // from the same reader and is appended to redefinedFields.
        DPropertyDatamodelField binding = new DPropertyDatamodelField(this);
        binding.fieldId.value = in.getInt();
        binding.loadTaggedContent(in);
        redefinedFields.properties.add(binding);
        
        break;    
        
      default:
        addUnhandled().loadTaggedContent(in);
    }
  }

  
  /**
   * Runs over every tag of the sub-stream opened by tag 6 until the reader has no more tags.
   */
  protected void loadExtra(TaggedReader in)
    throws IOException
  {
    while(in.next()) 
      loadExtraTag(in);
  }
  
  
  @Override
  public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
    return super.storeTextContent(textOptions, out, level, needComma);
  }

  @Override
  protected void internalStoreTaggedContent(TaggedWriter out)
    throws IOException
  {
    // The parent's tags come first and this node's own tags follow.
    super.internalStoreTaggedContent(out);
    
    tableNode.storeTaggedContentAs(151, out);
    
    link.storeTaggedContentAs(21, out);
    
    handSort.storeTaggedContentAs(28, out);
    // Only DDatasourceSortField entries are written, each as 22, then 23, then 27, because loading
    // opens a field on 22 and fills it from the tags that follow.
    for(DProperty p : sorting.properties) 
      if (p instanceof DDatasourceSortField) {
        DDatasourceSortField f = (DDatasourceSortField)p;
       
        f.fieldId.storeTaggedContentAs(22, out);
        f.datasource.storeTaggedContentAs(23, out);
        f.direction.storeTaggedContentAs(27, out);
  
      }
    
    // If the referenced node is found, its type replaces searchNodeType. Otherwise the loaded
    // value, or the NodeType.FIND default, is written. Tag 43 is written before 25.
    if (searchNode.value != 0) {
      Node node = MtdEngine.getNode(searchNode.value);
      if (node != null) 
        searchNodeType = node.getType();
      out.putInt32(43, searchNodeType);  
      searchNode.storeTaggedContentAs(25, out);
    } 
    
    if (!parameters.properties.isEmpty()) 
      parameters.storeTaggedContentAsNonEmptyStream(26, out);
    
    relationType.storeTaggedContentAs(36, out);
    
    loadOptions.dataChunkSize.storeTaggedContentAs(57, out);
  
    if (subType.value == 1) 
      out.putEmpty(32);
    
    
    loadOptions.fetchLimit.storeTaggedContentAs(31, out);
    loadOptions.isPageFetch.storeTaggedContentAs(51, out);
    loadOptions.isGradualLoading.storeTaggedContentAs(56, out);
    loadOptions.isAsyncLoading.storeTaggedContentAs(58, out);
    if (loadOptions.recordCache.value == 2) 
      out.putEmpty(40);
    loadOptions.recordCache.storeTaggedContentAs(44, out);
    loadOptions.cursorCache.storeTaggedContentAs(54, out);
    
    loadOptions.blobReceiving.storeTaggedContentAs(45, out);
    loadOptions.geometryFormat.storeTaggedContentAs(46, out);

    
    ByteArrayOutputStream rawData = new ByteArrayOutputStream();
    TaggedWriter stream = new TaggedWriter(rawData);
    loadOptions.prefetchOptions.storeTaggedContent(stream);
    stream.flush();
    if (rawData.size() != 0) 
      out.putRaw(53, rawData);

    
    loadOptions.fetchKind.storeTaggedContentAs(33, out);

    // The relation map is written only when fetchKind is 1, but loading reads tag 38 whatever
    // fetchKind is.
    if (loadOptions.fetchKind.value == 1) 
      loadOptions.relationMap.storeTaggedContentAsNonEmptyStream(38, out);

    
    if (!returnedFields.properties.isEmpty()) 
      returnedFields.storeTaggedContentAsNonEmptyStream(42, out);
    
    // actualPoint is written only for a table node that has no search node, and only if the table
    // descriptor is not found or has periodic storage.
    if (tableNode.value != 0 && searchNode.value == 0) {
      TableDescriptor table = TableDescriptor.getIfExists(tableNode.value);
      if (table == null || table.isHasPeriodicStorage())
        actualPoint.storeTaggedContentAsNonEmptyStream(41, out);
    }
    
    
    
    checkReferencesMessage.storeTaggedContentAs(47, out);
    
    if (loadOptions.virtualDatasourceRefreshType.value == 1)  
      out.putEmpty(55);
    
    
    
    // the extra block is announced by an empty tag and follows as a raw stream
    rawData.reset();
    // The same buffer and writer are reused after the prefetch block; the reset keeps those bytes
    // out of the extra block.
    stream.reset(rawData); 
    storeExtra(stream);
    stream.flush();
    // If storeExtra wrote nothing, neither tag 6 nor tag 202 is emitted.
    if (rawData.size() != 0) {
      out.putEmpty(6);
      out.putRaw(202, rawData);
    }
  }
  
  
  /**
   * Writes the extra block: event scripts, security, refresh and cache flags, messages and
   * options, then each redefined field with its own tags. Event scripts are written whatever
   * subType is, although loading skips them when subType is 2.
   */
  protected void storeExtra(TaggedWriter out)
    throws IOException
  {
    onBeforeScroll.storeTaggedContentAs(1, out);
    onAfterScroll.storeTaggedContentAs(2, out);
    onBeforeAppend.storeTaggedContentAs(3, out);
    onAfterAppend.storeTaggedContentAs(4, out);
    onBeforeChange.storeTaggedContentAs(5, out);
    onAfterChange.storeTaggedContentAs(6, out);
    onBeforeDelete.storeTaggedContentAs(7, out);
    onAfterDelete.storeTaggedContentAs(8, out);

    onFillData.storeTaggedContentAs(9, out);
    onScrolled.storeTaggedContentAs(10, out);
    
    onCheckConstraints.storeTaggedContentAs(12, out);
    onApplyFilter.storeTaggedContentAs(14, out);
    onGetRecordDescription.storeTaggedContentAs(17, out);
    
    security.storeTaggedContentAs(11, out);


    loadOptions.refreshOnServerModification.storeTaggedContentAs(47, out);
    // Tag 18 is written only for the pair that tag 47 alone cannot restore: server modification
    // false with external changes true.
    if (!loadOptions.refreshOnServerModification.value && loadOptions.refreshOnExternalChanges.value)
      out.putEmpty(18);
    
    
    loadOptions.dropBlobCacheOnSave.storeTaggedContentAs(51, out);

    loadOptions.doCompressData.storeTaggedContentAs(53, out);
    loadOptions.refreshPeriod.storeTaggedContentAs(50, out);
    
    deleteMessage.storeTaggedContentAs(13, out);
    
    
    keepOperationHistory.storeTaggedContentAs(15, out); 
    
    nullSortType.storeTaggedContentAs(16, out); 
       
    loadOptions.datasourceExecutionType.storeTaggedContentAs(19, out); 
    
    
    for(DProperty p : redefinedFields.properties) 
      p.storeTaggedContent(out);

    
  }
    
  
  /**
   * tableNode is read as a double under tag 151. A non-zero value together with a zero searchNode
   * decides whether actualPoint is stored.
   */
  protected final DPropertyMetadataNode tableNode = new DPropertyMetadataNode(this, "tableNode", 0);
  protected final DPropertyNodeRef searchNode = new DPropertyNodeRef(this, "searchNode", 2);
  /**
   * Set from tag 43 on load and refreshed from MtdEngine on store whenever searchNode is non-zero.
   */
  protected int searchNodeType = NodeType.FIND;
  protected final DParametersMap parameters = new DParametersMap(this);
  
  protected final DDatasourceSorting sorting = new DDatasourceSorting(this, "sorting");
  protected final DPropertyBool handSort = new DPropertyBool(this, "handSort", 512);
  protected final DPropertyInt link = new DPropertyInt(this, "link", 33280);
  /**
   * Value 1 is set by the empty tag 32; value 2 turns off loading of event scripts 1 to 10 in the
   * extra block.
   */
  protected final DPropertyEnum subType = new DPropertyEnum(this, "subType", 2, DATAMODEL_TABLE_SUB_TYPE_NAMES);
  protected final DDatasourceLoadOptions loadOptions = new DDatasourceLoadOptions(this, "loadOptions");  
  protected final DPropertyEnum relationType = new DPropertyEnum(this, "relationType", 33280, DATAMODEL_RELATION_TYPE_NAMES);

  protected final DReturnedFields returnedFields = new DReturnedFields(this, "returnedFields", this);
  protected final DPropertySecurity security = new DPropertySecurity(this, "security");
  protected final DActualPoint actualPoint = new DActualPoint(this, "actualPoint");

  
  protected final DPropertyString checkReferencesMessage = new DPropertyString(this, "checkReferencesMessage", 2097154);
  protected final DPropertyString deleteMessage = new DPropertyString(this, "deleteMessage", 2097154);
  protected final DPropertyBool keepOperationHistory = new DPropertyBool(this, "keepOperationHistory", 4098);
  protected final DPropertyEnum nullSortType = new DPropertyEnum(this, "nullSortType", 32770, DATAMODEL_NULL_SORT_KIND_NAMES);

  protected final DPropertyString onBeforeScroll = new DPropertyString(this, "onBeforeScroll", 2097154);
  protected final DPropertyString onAfterScroll = new DPropertyString(this, "onAfterScroll", 2097154);
  protected final DPropertyString onBeforeAppend = new DPropertyString(this, "onBeforeAppend", 2097154);
  protected final DPropertyString onAfterAppend = new DPropertyString(this, "onAfterAppend", 2097154);
  protected final DPropertyString onBeforeChange = new DPropertyString(this, "onBeforeChange", 2097154);
  protected final DPropertyString onAfterChange = new DPropertyString(this, "onAfterChange", 2097154);
  protected final DPropertyString onBeforeDelete = new DPropertyString(this, "onBeforeDelete", 2097154);
  protected final DPropertyString onAfterDelete = new DPropertyString(this, "onAfterDelete", 2097154);
  protected final DPropertyString onFillData = new DPropertyString(this, "onFillData", 2097154);
  protected final DPropertyString onScrolled = new DPropertyString(this, "onScrolled", 2097154);
  protected final DPropertyString onCheckConstraints = new DPropertyString(this, "onCheckConstraints", 2097154);
  protected final DPropertyString onApplyFilter = new DPropertyString(this, "onApplyFilter", 2097154);
  protected final DPropertyString onGetRecordDescription = new DPropertyString(this, "onGetRecordDescription", 2097154);
  
    
  /**
   * Filled from tag 30 of the extra block and written back last in storeExtra.
   */
  protected final DPropertyFields redefinedFields = new DPropertyFields(this, "redefinedFields");
  
  
}
