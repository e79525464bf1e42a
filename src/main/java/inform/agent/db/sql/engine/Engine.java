/*
 * Turns a search request, read from a tagged byte stream into a Search tree, into SQL text with
 * ordered typed parameters, and packs both into a tagged stream that SearchGeneratedSql parses.
 * generateContent loads the request and, if needed, builds an expression-filter section. It then
 * calls init to choose the database descriptor, dialect and capabilities, and calls generateSql.
 * generateSql dispatches through processGenerateSql to the stored-procedure, union,
 * ANSI-hierarchic, advanced or standard builders, then adds WITH sections, the data filter wrapper
 * and fetch limits. Union items, hierarchic items and hierarchic bodies are built as separate
 * Search objects and fed back through generateSql, so the builders recurse into each other. The
 * fields hold per-call state (caps, dialect, filter, alias legend), so each generation uses a new
 * Engine instance.
 */
package inform.agent.db.sql.engine;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SearchGeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.sql.ExpressionFilterQuery;
import inform.agent.scripts.sql.QueryParameter;
import inform.agent.scripts.sql.QueryParameterList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Генератор запросов SQL.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class Engine
{
  /**
   * Root search of the request. It is created and loaded in generateContent. createHierarchicItem
   * uses its constants and hosts when a search has no parent, and the hierarchic builders advance
   * its maxAlias so alias numbering keeps going across nested searches.
   */
  Search           topSearch;
  /**
   * Set by init before any SQL is built: either looked up by an explicit database id or taken from
   * the root entry's table.
   */
  DatabaseDescriptor databaseDescriptor;
  DatabaseType     databaseType;
  /**
   * Dialect capabilities derived from databaseType in init; every builder asks them for
   * dialect-specific pieces (fetch limits, hierarchic syntax, stored procedure call text), so init
   * must run first.
   */
  DatabaseCaps     caps;
  Constants        constants;
  /**
   * Reset to empty in init; its text is appended as a trailing block comment only when the top
   * search asks for debug info and the builder is non-empty.
   */
  StringBuilder    aliasLegend;
  /**
   * Expression filter condition text with its parameters, built in generateContent; null when the
   * host supplies no filter query or an empty filter SQL, and then generateSql never wraps the
   * query.
   */
  Generate.Section filter;
  /**
   * Text appended after the "filter" alias and before " where " when the data filter wrapper is
   * generated; empty or null adds nothing.
   */
  String           filterDirectories;
  int[]            filterFields;
  
  /**
   * Емкий интерфейс запуска генератора запроса SQL на основе одного метода.
   * @param tableId идентификатор таблицы
   * @param userNodeID идентификатор нода запроса
   * @param databaseId идентификатор базы данных (используется для хранимых процедур,
   * в иных случаях должен быть равен 0).
   * @param databaseTypeId тип базы данных (при отрицательном значении определяется базой из дескриптора таблицы)
   * @param host хост запроса
   * @param inputData данные входящего параметра
   * @return сгенерированный запрос с параметрами
   * @exception java.io.IOException
   */
  public static GeneratedSql generate(double tableId, double userNodeID,
    double databaseId, int databaseTypeId, SqlGenerator host, byte[] inputData
    ) throws IOException
  {
    // A new instance per call, because the fields keep state from one generation (caps, filter,
    // aliasLegend) that must not leak into the next.
    Engine engine = new Engine();
    return engine.createGeneratedSql(tableId, userNodeID, databaseId, databaseTypeId, host, inputData); 
  }
  
  /**
   * Генерация запроса и возврат его в виде объекта GeneratedSql.
   * @param tableId идентификатор таблицы
   * @param userNodeID идентификатор нода запроса
   * @param databaseId идентификатор базы данных (используется для хранимых процедур,
   * в иных случаях должен быть равен 0).
   * @param databaseTypeId тип базы данных (при отрицательном значении определяется базой из дескриптора таблицы)
   * @param host хост запроса
   * @param inputData данные входящего параметра
   * @return сгенерированный запрос с параметрами
   * @exception java.io.IOException
   */
  public GeneratedSql createGeneratedSql(double tableId, double userNodeID, double databaseId,  
    int databaseTypeId, SqlGenerator host, byte[] inputData
    ) throws IOException
  {
    // The generated bytes are handed straight to SearchGeneratedSql, which parses the tag layout
    // written at the end of generateContent.
    return new SearchGeneratedSql( generateContent( tableId, userNodeID, databaseId, databaseTypeId, host, inputData));
  }

  /**
   * Генерация запроса в виде тегового потока, который разбирает SearchGeneratedSql.
   */
  public byte[] generateContent(double tableId, double userNodeID, double databaseId,
    int databaseTypeId, SqlGenerator host, byte[] inputData
    ) throws IOException
  {
    constants = host.getConstants();
    // The request is read into the new root search before anything else, because the filter setup
    // below marks this same object with hasDataFilter.
    topSearch = new Search(constants, host.getServerSideHost(), host.getTimeZoneHost());
    topSearch.loadRequest( new TaggedReader( inputData));
    ExpressionFilterQuery filterQuery =  host.getExpressionFilterQuery();
    // Both a filter query and non-empty filter SQL are needed; otherwise filter stays null and the
    // query is not wrapped.
    if( filterQuery != null){
      String filterSql =  host.getExpressionFilter();
      if( !Strings.isVoid( filterSql)){
        filter = new Generate.Section();
        filter.sql.append( filterSql);
        QueryParameterList parameters = filterQuery.getSqlParameters();
        for( QueryParameter p: parameters.items()){
          // A null value keeps only its type, so the filter's placeholder count still matches its
          // parameter count.
          if( p.getIsNull()){
            filter.addNullParam( p.getType().toDataType());
          } else {
            // Each filter parameter adds exactly one value. DATE_TIME and TIMESTAMP both become
            // date-time numbers. INTEGER is truncated by the cast, e.g. 3.9 becomes 3. Any type
            // not listed is added as a typed null.
            switch( p.getType()){
              case STRING:
                filter.addStringParam( p.getStringValue());
                break;
              case UNICODE:
                filter.addUnicodeParam( p.getStringValue());
                break;          
              case DATE_TIME:
              case TIMESTAMP:
                filter.addDateTimeParam( p.getNumberValue());
                break;          
              case DOUBLE:
                filter.addDoubleParam( p.getNumberValue());
                break;          
              case INTEGER:
                filter.addIntegerParam((int) p.getNumberValue());
                break;          
              case BOOLEAN:
                filter.addBooleanParam( p.getBooleanValue());
                break;
              default:
                filter.addNullParam( p.getType().toDataType());
                break;
            } // case
          }
        } // for
        filterDirectories = host.JNI_ExpressionFilterGetDirectoriesSQL();
        filterFields = filterQuery.requiredFilterFields();
        // Turns on the wrapper in generateSql: "select * from (<query>) filter <directories> where
        // <filter>".
        topSearch.hasDataFilter( true);
      }
    }
    // beginGenerate is called outside the try, but the finally block below pairs it with
    // endGenerate for every outcome of the generation itself.
    topSearch.beginGenerate( this);
    try {
      // init must come before generateSql, because the builders read caps and databaseType.
      init( databaseId, databaseTypeId);
      Generate.Section section = generateSql( topSearch);
      // Parameters are written to their own buffer first, one tagged entry each in section order,
      // and embedded later under tag 202. The tag gives the value kind: 1 typed null, 2 integer, 3
      // double, 4 ANSI string, 5 blob, 6 date-time, 7 Unicode string, 8 boolean.
      ByteArrayOutputStream paramsContent = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter( paramsContent);
      for( SqlParameter p: section.sqlParameters){
        if( p.isNull()){
          // A null parameter is written as tag 1 carrying the DataType code; a type not listed
          // below stays NONE. DOUBLE maps to FLOAT.
          DataType dataType = DataType.NONE;
          switch( p.getType()){
            case STRING:
              dataType = DataType.STRING;
              break;
            case UNICODE:
              dataType = DataType.UNICODE;
              break;
            case DATE_TIME:
              dataType = DataType.DATE_TIME;
              break;
            case DOUBLE:
              dataType = DataType.FLOAT;
              break;
            case INTEGER:
              dataType = DataType.INTEGER;
              break;
            case BOOLEAN:
              dataType = DataType.BOOLEAN;
              break;
            case BLOB:
              dataType = DataType.BLOB;
              break;
          }
          out.putInt32( 1, dataType.toInt());
        } else {
          switch( p.getType()){
            case STRING:
              out.putAnsi( 4, p.getString());
              break;
            case UNICODE:
              out.putUnicode( 7, p.getString());
              break;          
            case DATE_TIME:
              out.putDouble( 6, p.getDouble());
              break;          
            case DOUBLE:
              out.putDouble( 3, p.getDouble());
              break;          
            case INTEGER:
              out.putInt32( 2, p.getInteger());
              break;          
            case BOOLEAN:
              // Booleans travel as 32-bit integers, 1 for true and 0 for false.
              out.putInt32( 8, p.getAsBoolean() ? 1 : 0);
              break;
            case BLOB:
              out.putRaw( 5, p.getBlob());
              break;
          }
        }
      }
      
      ByteArrayOutputStream generatedContent = new ByteArrayOutputStream();
      // The writer is pointed at a second buffer for the final stream; the parameter buffer filled
      // above stays intact for tag 202.
      out.reset( generatedContent);
      // With no FROM section, only the empty tag 4 is written: no SQL, no flags and no parameters.
      if( topSearch.hasFromSection()){
        // Capacity estimate for the final text: for a 1000-char query and a 200-char legend, 1000
        // + 64 + 200 + 32 = 1296 chars.
        int capacity = section.sql.length() + 64;
        if( !Strings.isVoid( aliasLegend)){
          capacity += aliasLegend.length() + 32;
        }
        StringBuilder sql = new StringBuilder( capacity);
        if( topSearch.searchNodeId != 0 && DatabaseCaps.canLogNodeID( databaseType)){
          sql.append( "/*").append("f:")
            .append( NumberConverter.doubleToString( topSearch.searchNodeId))
            .append( "*/").append( ' ');
        }
        sql.append( section.sql);
        if( topSearch.generateDebugInfo() && aliasLegend != null && aliasLegend.length() != 0){
          sql.append( "\r\n").append( "/*").append( "\r\n")
             .append( aliasLegend).append( "\r\n")
             .append( "*/");
        }
        // SQL goes under tag 2. The flags that follow are empty tags whose presence alone carries
        // the meaning, as noted on each line.
        out.putString( 2, sql.toString());
        if( topSearch.kind == Search.Kind.Advanced){
          out.putEmpty( 5); // aggregate
        }
        if( topSearch.disabledLockRecords()){
          out.putEmpty( 7); // disable record lock
        }
        // Tag 8 is written when the query has no blob fields or blobs may be selected; a distinct
        // standard query clears canSelectBlobs.
        if( !topSearch.hasBlobFields() || topSearch.canSelectBlobs()){
          out.putEmpty( 8); // can select blobs
        }
        if( topSearch.isSubject()){
          out.putEmpty( 9); // is subject
        }
        if( topSearch.hasPrimaryKeyExpression()){
          out.putEmpty( 11); // has PK expression
        }
        if( topSearch.failedSort()){
          out.putEmpty( 10); // failed sort
        }
        out.putEmpty( 3); // can fetch
        // The internal buffer may be larger than its content, so the byte count is passed
        // explicitly.
        out.putRaw( 202, paramsContent.internalBuffer(), paramsContent.size());
      } else {
        out.putEmpty( 4); // not has from section
      }
      out.flush();
      return generatedContent.toByteArray();
    } catch( Search.Exception exception){
      throw exception;
    } catch( Throwable exception){
      throw new Search.Exception( topSearch, InformException.getExceptionMessage( exception), exception);
    } finally {
      topSearch.endGenerate();
    }
  }
  
  /**
   * A non-zero databaseId selects the database directly (stored procedures); 0 takes it from the
   * root entry's table. A negative databaseTypeId takes the dialect from that database, while 0 or
   * more names it explicitly.
   */
  private void init( double databaseId, int databaseTypeId)
  {
    if( databaseId != 0){
      databaseDescriptor = DatabaseDescriptor.getDatabase( databaseId);
    } else {
      TableDescriptor tableDescriptor = topSearch.getRootEntry().getTableDescriptor();
      databaseDescriptor = tableDescriptor.getDatabaseDescriptor();
    }
    if( databaseTypeId < 0){
      databaseType = databaseDescriptor.getDatabaseType();
    } else {
      databaseType = DatabaseType.get( databaseTypeId);
    }
    caps = databaseType.caps();
    // A fresh legend per generation, so text from a previous run never reaches the debug comment.
    aliasLegend = new StringBuilder();
  }
  
  /**
   * Builds one search's full query: the kind-specific statement, then WITH sections in front, then
   * the data filter wrapper, then fetch limits. A null statement (a union with no items leaves the
   * section null) is returned before any of that.
   */
  Generate.Section generateSql( Search search) throws IOException
  {
    Generate.Section section = processGenerateSql( search);
    if( section == null){
      return section;
    }
    section = generateWithSections( search, section);
    // The WITH text added above ends up inside the filter sub-select. Only searches flagged with
    // hasDataFilter are wrapped; createHierarchicItem clears the flag, so hierarchic items are
    // never wrapped.
    if( search.hasDataFilter()){ 
      section.sql.insert( 0, "select * from (");
      section.sql.append( ") filter ");
      if( !Strings.isVoid( filterDirectories)){
        section.sql.append( filterDirectories);
      }
      section.sql.append( " where ");
      // The filter's parameters are appended after the query's own, matching the placeholder order
      // in the text.
      section.append( filter);
      if( !Strings.isVoid( search.dataFilterOrderBy)){ 
        section.sql.append( " order by ").append( search.dataFilterOrderBy);
      }
    }
    // With a positive fetchLimit, the dialect first gets to wrap the whole text and then to add a
    // trailing clause; the select builders also call fetchLimitTop. What each hook emits depends
    // on caps.
    if( search.fetchLimit > 0){
      caps.fetchLimitWrap( search.fetchLimit, section.sql);
    }
    if( search.fetchLimit > 0){
      caps.fetchLimitBottom( search.fetchLimit, section.sql);
    }
    return section;
  }
  
  /**
   * Генерация запроса поиска с родительским поиском, взятым из владельца секции.
   * @param entry секция, владелец которой на время генерации становится родительским поиском
   */
  Generate.Section generateEntrySql(  Search search, SearchEntry entry) throws IOException
  {
    // For the call, the entry's owner becomes the parent search, so the nested query resolves
    // parent references against it. The finally block restores the old parent even when generation
    // throws.
    Search parent = search.parentSearch;
    search.parentSearch = entry.owner;
    try {
      return generateSql( search);
    } finally {
      search.parentSearch = parent;
    }
  }
  
  @SuppressWarnings( "UnnecessaryBoxing")
  Generate.Section processGenerateSql( Search search) throws IOException
  {
    // Dispatch order matters. A stored procedure wins over unions, unions over hierarchy, and only
    // ANSI-syntax dialects take the hierarchic path; other dialects fall through to the plain
    // builders, which emit start with / connect by.
    search.initialize( caps);
    if( search.kind == Search.Kind.StoredProcedure){
      return generateStoredProcedureSql( search); // хранимая процедура
    }
    if( search.isUnions()){
      return generateUnionSql( search); // генерация нескольких запросов
    }
    // The entry check is told whether the search is of Standard kind; Advanced searches pass
    // false.
    search.rootEntry.checkEntry( search.kind == Search.Kind.Standard);
    // ANSI hierarchic queries drop periodic data and set the recursion flag, so
    // generateWithSections opens a "with" clause for the recursive CTE. They also get empty
    // collections for the additional fields the CTE columns are built from.
    if( search.isHierarchic() && caps.isAnsiHierarchicSyntax()){
      search.rootEntry.excludePeriodicDataRecursive();
      search.hasRecursionWithSection( true); 
      search.additionalFields = new ArrayList<SearchField>();
      search.additionalFieldNames = new HashSet<String>();
      search.additionalFieldIds = new IntegerSet();
      if( search.kind == Search.Kind.Advanced){
        return generateAdvancedHierarchicSql( search); // расширенный иерархический
      } else {
        return generateStandardHierarchicSql( search); // стандартный иерархический
      }
    }
    if( search.kind == Search.Kind.Advanced){
      return generateAdvancedSql( search); // расширенный
    } else {
      return generateStandardSql( search); // стандартный
    }
  }
  
  /**
   * Lets callers pass optional conditions without null checks; each condition is adjusted to the
   * dialect before sections are built from it.
   */
  private void adjustCondition( Condition condition)
  {
    if( condition != null){
      condition.adjust( caps);
    }
  }
  
  private boolean beginOracleOptiomizer( Generate.Section section, boolean optimized)
  {
    if( !optimized){
      section.sql.append( "/*+");
    }
    return true;
  }
  
  /**
   * Closes the hint comment only if a hint opened it, so a search with no effective hints adds
   * nothing.
   */
  private boolean endOracleOptiomizer( Generate.Section section, boolean optimized)
  {
    if( optimized){
      section.sql.append( " */ ");
    }
    return true;
  }
  
  private void generateSelectSectionOptimizer( final Search search, Generate.Section section)
  {
    switch( databaseType){
      case ORACLE_ODBC:
      case ORACLE:
        if( !search.hasOptimizer()){
          break;
        }
        boolean optimized = false;
        if( !Strings.isVoid( search.oracleOptimizerIndexCaching)){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( " opt_param('optimizer_index_caching' ")
            .append( search.oracleOptimizerIndexCaching)
            .append( ')');
        }
        if( !Strings.isVoid( search.oracleOptimizerIndexCostAdj)){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( " opt_param('optimizer_index_cost_adj' ")
            .append( search.oracleOptimizerIndexCostAdj)
            .append( ')');
        }
        if( !Strings.isVoid( search.oracleHint)){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( ' ').append( search.oracleHint);
        }
        // Slot indexes into hints. A slot's builder stays null until some entry contributes to it,
        // so hint groups with no members are never emitted.
        final int leadingHint = 0;
        final int indexHint = 1;
        final int jnlHint = 2;
        final int jhashHint = 3;
        final int jMergeHint = 4;
        final StringBuilder[] hints = new StringBuilder[]{null, null, null, null, null};
        // Walks the entry tree once and collects per-entry aliases into the slots; ignored entries
        // contribute nothing.
        search.rootEntry.process( new SearchEntry.Process(){
          @Override
          public void processEntry( SearchEntry entry)
          {
            if( entry.ignored()){
              return;
            }
            // Each entry with an index hint adds " index(<alias> <index>)"; these are concatenated
            // and emitted as they are, without an enclosing group.
            if( !Strings.isVoid( entry.oracleHint_Index)){
              StringBuilder sql = hints[ indexHint];
              if( sql == null){
                sql = hints[indexHint] = new StringBuilder();
              }
              sql.append( " index(");
              entry.generateAlias( sql);
              sql.append( ' ').append( entry.oracleHint_Index).append( ')');
            }
            // Join codes: 1 nested loop, 2 hash, 3 merge. Any other value adds no join hint for
            // the entry.
            switch( entry.oracleHint_JoinType){
              case 1: // nested loop
                StringBuilder sql = hints[ jnlHint];
                if( sql == null){
                  sql = hints[jnlHint] = new StringBuilder();
                }
                sql.append( ' ');
                entry.generateAlias( sql);
                break;
              case 2: // hash join
                sql = hints[ jhashHint];
                if( sql == null){
                  sql = hints[jhashHint] = new StringBuilder();
                }
                sql.append( ' ');
                entry.generateAlias( sql);
                break;
              case 3: // merge join
                sql = hints[ jMergeHint];
                if( sql == null){
                  sql = hints[jMergeHint] = new StringBuilder();
                }
                sql.append( ' ');
                entry.generateAlias( sql);
                break;
            }
            // Entries listed in oracleLeading are added in traversal order, which sets their order
            // inside leading(...).
            if( search.oracleLeading != null && search.oracleLeading.contains( entry.entryId)){
              StringBuilder sql = hints[ leadingHint];
              if( sql == null){
                sql = hints[leadingHint] = new StringBuilder();
              }
              sql.append( ' ');
              entry.generateAlias( sql);
            }
          }
        });
        // Hints are emitted in a fixed order: parameter settings and the free-form hint first,
        // then leading, USE_NL, USE_HASH, USE_MERGE and index hints.
        if( hints[leadingHint] != null){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( " leading(")
            .append( hints[ leadingHint])
            .append( ')');
        }
        if( hints[jnlHint] != null){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( " USE_NL(")
            .append( hints[ jnlHint])
            .append( ')');
        }
        if( hints[jhashHint] != null){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( " USE_HASH(")
            .append( hints[ jhashHint])
            .append( ')');
        }
        if( hints[jMergeHint] != null){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( " USE_MERGE(")
            .append( hints[ jMergeHint])
            .append( ')');
        }
        if( hints[indexHint] != null){
          optimized = beginOracleOptiomizer( section, optimized);
          section.sql.append( hints[ indexHint]);
        }
        endOracleOptiomizer( section, optimized);
        break;
    }
  }
  
  private Generate.Section generateStandardSql( Search search) throws IOException
  {
    // A union item whose parent sorts records its selected columns in select order.
    // generateUnionSql maps sort fields to column positions through this list, and a null element
    // marks a column that cannot be sorted on.
    if( search.isUnionItem() && 
      search.parentSearch != null &&
      search.parentSearch.sorting != null &&
      !search.parentSearch.sorting.isEmpty()
    ){
      // список выбираемых полей для сортировки объединения
      search.sortableFields = new ArrayList<FieldDescriptor>();
    }
    // Blob and file columns go into a separate list, appended after the regular and sorting
    // columns.
    StringBuilder blobs = null;
    SearchEntry fieldsEntry; 
    SearchEntry rootEntry;
    adjustCondition( search.where);
    adjustCondition( search.relations);
    adjustCondition( search.hierarchyRoot);
    adjustCondition( search.hierarchyConnection);
    Generate.OrderBy sorting = null;
    // Normal ordering applies only without a data filter and without paged fetch. Otherwise
    // non-union searches use the data-filter variant, and union items in that mode get no sorting
    // at all.
    if( !search.hasDataFilter() && !search.pagedFetch()){
      sorting = Generate.generateStandardOrderBy( search, caps);
    } else if( !search.isUnionItem()){
      sorting = Generate.generateStandardDataFilterOrderBy( search, caps);
    }
    Generate.Section where = GenerateCondition.createSection( this, search.where);
    Generate.Section relations = GenerateCondition.createSection( this, search.relations);
    Generate.Section hierarchyRoot = GenerateCondition.createSection( this, search.hierarchyRoot);
    Generate.Section hierarchyConnection = GenerateCondition.createSection( this, search.hierarchyConnection);
    // Relations are merged into where as "(<where>)<AND><relations>", with relation parameters
    // placed after the where parameters. E.g. where "a=?" [x] and relations "b=?" [y] give "(a=?)
    // and b=?" with [x, y].
    if( relations != null){
      if( where == null){
        where = relations;
      } else {
        where.addParameters( relations.sqlParameters);
        where.sql.insert( 0, '(').append( ')').append( Condition.LogicalOperator.AND.sql)
          .append( relations.sql);
      }
    }
    // Relations are adjusted to the dialect before the exclusion passes read them.
    search.rootEntry.adjustRelations( caps);
    for( int i=0; i < 2; ++i){
      search.rootEntry.excludeByRelations();
    }
    search.rootEntry.excludeIfExcludedFromConditions( false);
    fieldsEntry = rootEntry = search.rootEntry;
    // A union item with children selects from its first child, which is forced non-excludable.
    // fieldsEntry stays the item's root, so the column list still comes from the root table while
    // aliases come from the child.
    if( search.isUnionItem() && !rootEntry.isEmpty()){
      // для элемента объединения выборка идет от первой подчиненной секции
      rootEntry = rootEntry.children.get( 0);
      rootEntry.excludeIfExcludedFromConditions( false);
      rootEntry.excludable( false);
    }
    rootEntry.checkIgnored();
    rootEntry.ignored( false);
    // The periodicInitialized flag keeps significant-field detection and periodic table expansion
    // to a single run per Search object.
    if( !search.periodicInitialized()){
      search.periodicInitialized( true);
      // предварительное определение используемых полей
      search.fillSignificantFields();
      rootEntry.expandPeriodicTables();
    }
    // FROM is built before the select list, because whether the query has a FROM section depends
    // only on its text.
    Generate.Section from = Generate.generateFrom( search, this);
    search.hasFromSection( from.sql.length() != 0);
    Generate.Section section = new Generate.Section();
    section.sql.append( "select ");
    generateSelectSectionOptimizer( search, section);
    // Relations and distinct relations force distinct. A distinct result disables record locks and
    // blob selection, which later drops tag 8 and adds tag 7 for the top search.
    boolean distinct = search.distinct() || 
      (search.relations != null && !search.relations.isEmpty()) ||
      search.rootEntry.hasDistinctRelations();
    if( distinct){
      search.disabledLockRecords( true); // при distinct блокировки отключить
      search.canSelectBlobs( false); 
      section.sql.append( " distinct ");
    }
    if( search.fetchLimit > 0){
      caps.fetchLimitTop( search.fetchLimit, section.sql);
    }
    // для подчиненного поиска выбирается только поле subject
    if( search.isSubject()){
      Generate.fieldWithModificator( caps, rootEntry, 
        search.subjectFieldId, search.subjectFieldModificator,
        section.sql, "подчиненном поиске", "entryId поиска", search.parentEntry.entryId
      );
      if( search.sortableFields != null){
        search.sortableFields.add( null);
      }
    } else {
      char separator = ' ';
      TableDescriptor table = fieldsEntry.getTableDescriptor();
      // Internal tables get the column for pseudo-field -1 first, so every regular column after it
      // is preceded by a comma.
      if( table.getKind() == TableDescriptor.Kind.INTERNAL){
        rootEntry.generateFieldAlias( -1, section.sql);
        separator = ',';
        if( search.sortableFields != null){
          search.sortableFields.add( rootEntry.getValidFieldDescriptor( -1));
        }
      }
      for( FieldDescriptor f: table.getFields()){
        // Fields already in the sorting column list are skipped here because that list is appended
        // after the regular columns; this avoids duplicates.
        if( 
          sorting != null && sorting.fieldIds != null &&
          sorting.fieldIds.contains( f.getId()) 
        ){
          continue;
        }
        // Abstract fields, and periodic-storage fields when the root excludes periodic data, are
        // dropped unless null fields are requested; in that case they become null columns below.
        if( 
          !search.generateNullFields() && (
            f.isAbstract() || 
            (rootEntry.excludePeriodicData() && f.hasPeriodicStorage())
          )
        ){
          continue;
        }
        boolean required = false;
        // Regular columns are those that are not BLOB, and not FILE unless file blobs are
        // generated; the rest go to the blob branch.
        if( f.getType() != DataType.BLOB && (search.generateFileBlobs() || f.getType() != DataType.FILE) || required){
          // An abstract or insignificant field is either skipped or, with generateNullFields,
          // selected as "null <name>". The second form keeps column positions and names the same
          // across union items.
          boolean null_field = f.isAbstract() || !search.rootEntry.isFieldSignificant( f.getId());
          if( null_field && !search.generateNullFields() && !required){
            continue;
          }
          section.sql.append( separator);
          if( null_field){
            // незначимое поле выбирается как null
            section.sql.append( "null").append( ' ').append( f.getRawName());
          } else {
            // A periodic-storage field is selected as null while the root's periodic tables are
            // not expanded, since no joined table supplies its value.
            if( f.hasPeriodicStorage() && !rootEntry.periodicExpanded()){
              section.sql.append( "null").append( ' ').append( f.getRawName());
            } else {
              // BIG_NUMBER columns are selected through a cast and need an explicit column name
              // after it.
              if( f.getType() != DataType.BIG_NUMBER){
                rootEntry.generateFieldAlias( f, section.sql);
              } else {
                rootEntry.generateFieldAliasCasted( f, section.sql);
                section.sql.append( ' ').append( f.getRawName());
              }
            }
          }
          separator = ',';
          if( search.sortableFields != null){
            // Right-padded fields are recorded as null, so a union sort on them is reported as
            // failed.
            search.sortableFields.add( f.isRightPadded() ? null : f);
          }
        } else {
          search.hasBlobFields( true);
          // Length mode selects "length(<field>) as <name>" for blobs. File fields fall through to
          // Content mode and select their content. Any other receive mode leaves the field out of
          // the select list.
          switch( search.receiveBlobType){
            case Length:
              if( f.getType() != DataType.FILE){
                if( blobs == null){
                  blobs = new StringBuilder();
                }
                blobs.append( ", length(");
                rootEntry.generateFieldAlias( f, blobs);
                blobs.append( ")").append( " as ").append( f.getRawName());
                break;
              }
              // для файловых полей выбирается содержимое
            case Content:
              if( blobs == null){
                blobs = new StringBuilder();
              }
              blobs.append( ',');
              rootEntry.generateFieldAlias( f, blobs);
              break;
          }
        }
      }
      if( sorting != null && !Strings.isVoid( sorting.fields)){
        section.sql.append( ',').append( sorting.fields);
      } 
      if( blobs != null){
        section.sql.append( blobs);
      } 
    }
    // When the FROM section is empty, the bare " from " keyword is appended instead.
    section.append( " from ", from);
    if( from.isEmpty()){
      section.sql.append( " from ");
    }
    section.append( " where ", where);
    section.append( " start with ", hierarchyRoot);
    section.append( " connect by ", hierarchyConnection);
    // "order siblings by" is used only for siblings sorting on dialects without ANSI hierarchic
    // syntax, that is, the start with / connect by form.
    if( !search.skipOrderBy() && !search.excludeOrderBy()){
      if( sorting != null && sorting.orderBy != null){
        section.sql.append( 
          (search.siblingsSort() && !caps.isAnsiHierarchicSyntax()
          ? " order siblings by "
          : " order by ")
        ).append( sorting.orderBy);
      }
    }
    // Union generation reads this flag from each item to set its own.
    search.hasFieldsSection( true); // используется в generateUnionSql
    return section;
  }
  
  private Generate.Section generateAdvancedSql( Search search) throws IOException
  {
    // Used fields are cleared and the root marked selected before the select list is built,
    // because field generation records which entries and fields it uses.
    search.rootEntry.clearUsedFields();
    search.rootEntry.selected( true); 
    search.applyIneffictiveFields();
    
    adjustCondition( search.where);
    adjustCondition( search.having);
    adjustCondition( search.relations);
    adjustCondition( search.hierarchyRoot);
    adjustCondition( search.hierarchyConnection);
    // Fields come before ordering, because the advanced ORDER BY is built against the generated
    // fields section.
    Generate.Section fields = Generate.generateFields( search, this);
    StringBuilder orderBy = null;
    // Non-union searches are always ordered. Union items are ordered only without a data filter
    // and without paged fetch.
    if( !search.isUnionItem() || (!search.hasDataFilter() && !search.pagedFetch())){
      orderBy = Generate.generateAdvancedOrderBy( search, this, fields);
    }
    Generate.Section where = GenerateCondition.createSection( this, search.where);
    Generate.Section relations = GenerateCondition.createSection( this, search.relations);
    Generate.Section hierarchyRoot = GenerateCondition.createSection( this, search.hierarchyRoot);
    Generate.Section hierarchyConnection = GenerateCondition.createSection( this, search.hierarchyConnection);
    if( relations != null){
      if( where == null){
        where = relations;
      } else {
        where.addParameters( relations.sqlParameters);
        where.sql.insert( 0, '(').append( ')').append( Condition.LogicalOperator.AND.sql)
          .append( relations.sql);
      }
    }
    search.rootEntry.adjustRelations( caps);
    for( int i=0; i < 2; ++i){
      search.rootEntry.excludeByRelations();
    }
    search.rootEntry.excludeIfExcludedFromConditions( false);
    search.rootEntry.checkIgnored(); 
    search.rootEntry.ignored( false);
    // Used fields are filled only after the relation and ignore passes, so excluded entries
    // contribute nothing.
    search.rootEntry.fillUsedFieldsAdvanced( search);
    if( !search.periodicInitialized()){
      search.periodicInitialized( true);
      // Under ANSI hierarchic syntax, periodic tables stay unexpanded, matching the periodic-data
      // exclusion done before the recursive query is built.
      if( search.isHierarchic() && caps.isAnsiHierarchicSyntax()){
        // при ANSI иерархическом периодические таблицы не раскрываются
      } else {
        search.rootEntry.expandPeriodicTables();
      }
    }
    search.hasFieldsSection( fields != null && fields.sql.length() != 0);
    Generate.Section from = Generate.generateFrom( search, this);
    search.hasFromSection( from.sql.length() != 0);
    // With neither columns nor a FROM section, an empty section is returned, not null, so callers
    // can still append to it.
    if( !search.hasFromSection() && !search.hasFieldsSection()){
      return new Generate.Section(); 
    }
    Generate.Section having = GenerateCondition.createSection( this, search.having);
    Generate.Section groupBy = null;
    if( Generate.needGroupBy( search, this)){
      groupBy = Generate.generateGroupBy( search, this);
      // Extra grouping text produced while the fields were generated is appended to GROUP BY,
      // after ", " when a group list already exists.
      if( fields != null && fields.extra != null){
        // заполняется при генерации полей.
        if( groupBy == null){
          groupBy = new Generate.Section();
        } else {
          groupBy.sql.append( ", ");
        }
        groupBy.sql.append( fields.extra);
      }
    } else {
      // без группировки условия having переносятся в where под and
      if( having != null){
        // Without grouping, having moves into where as "(<where>)<AND>(<having>)", with having
        // parameters placed after where parameters, and having is cleared so it is not emitted
        // again.
        if( where == null || where.sql.length() == 0){
          where = having;
        } else {
          where.sql.insert( 0, '(').append( ')').append( Condition.LogicalOperator.AND).append( '(')
            .append( having.sql).append( ')');
          where.addParameters( having.sqlParameters);
        }
        having = null;
      }
    }
    Generate.Section section = new Generate.Section();
    section.sql.append( "select ");
    generateSelectSectionOptimizer( search, section);
    if( search.distinct()){
      section.sql.append( " distinct ");
    }
    if( search.fetchLimit > 0){
      caps.fetchLimitTop( search.fetchLimit, section.sql);
    }
    if( search.hasFieldsSection()){
      section.append( fields);
    }
    section.append( " from ", from);
    section.append( " where ", where);
    section.append( " start with ", hierarchyRoot);
    section.append( " connect by ", hierarchyConnection);
    section.append( " group by ", groupBy);
    section.append( " having ", having);
    // Only excludeOrderBy is checked here; skipOrderBy plays no part for advanced queries.
    if( !search.excludeOrderBy()){
      if( orderBy != null && orderBy.length() != 0){
        section.sql.append( 
          (search.siblingsSort() && !caps.isAnsiHierarchicSyntax()
          ? " order siblings by "
          : " order by ")
        ).append( orderBy);
      }
    }
    search.hasFieldsSection( true); // используется в generateUnionSql
    return section;
  }
  
  @SuppressWarnings( "UnnecessaryBoxing")
  private Generate.Section generateUnionSql( Search search) throws IOException
  {
    // Each union item is generated through generateSql with the parent's subject field. Items are
    // joined as "(q1)\r\nunion all\r\n(q2)", or with "union" when the parent is distinct. Only the
    // first item's sortableFields list is kept.
    Generate.Section section = null;
    ArrayList<FieldDescriptor> sortableFields = null;
    for( Search union: search.unions){
      union.subjectFieldId = search.subjectFieldId;
      Generate.Section unionSection = generateSql( union);
      if( section == null){
        section = unionSection;
        section.sql.insert( 0, '(');
        sortableFields = union.sortableFields;
      } else {
        if( search.distinct()){
          section.sql.append( "\r\nunion\r\n");
        } else {
          section.sql.append( "\r\nunion all\r\n");
        }
        section.sql.append( '(');
        section.append( unionSection);
      }
      section.sql.append( ')');
      // Record lock, primary-key-expression and fields-section flags are raised on the union when
      // any single item raises them.
      if( union.disabledLockRecords()){
        search.disabledLockRecords( true);
      }
      if( union.hasPrimaryKeyExpression()){
        search.hasPrimaryKeyExpression( true);
      }
      if( union.hasFieldsSection()){
        search.hasFieldsSection( true);
      }
    }
    // A union always reports a FROM section, whatever its items produced.
    search.hasFromSection( true);
    // With a data filter or paged fetch, the union is not sorted here: the sort is flagged as
    // failed and the filter is told to use all fields.
    if( search.hasDataFilter() || search.pagedFetch()){
      // сортировка объединения не генерируется
      search.failedSort( true);
      search.useDataFilterAllFields( true);
    } else if( !search.excludeOrderBy() && search.sorting != null && !search.sorting.isEmpty()){
      if( sortableFields != null){
        StringBuilder orderBy = null;
        // Each sort field must belong to a top-level entry and appear in the first item's
        // sortableFields. Its 1-based position counts null slots too. E.g. list [null, A, B] and
        // sort by B descending: Standard emits "B desc ", Advanced emits "3 desc ".
        for( SearchSorting.Field sf: search.sorting.fields()){
          if( sf.entry.parentEntry != null){
            search.failedSort( true);
            break;
          }
          FieldDescriptor field = null;
          int index = 0;
          for( FieldDescriptor f: sortableFields){
            ++index;
            if( f != null && f.getId() == sf.fieldId){
              field = f;
              break;
            }
          }
          // An unmatched field marks the sort as failed and stops. The partly built ORDER BY is
          // then dropped by the check below.
          if( field == null){
            search.failedSort( true);
            break;
          }
          if( orderBy == null){
            orderBy = new StringBuilder();
          } else {
            orderBy.append( ", ");
          }
          if( search.kind == Search.Kind.Standard){
            orderBy.append( field.getRawName());
          } else {
            orderBy.append( index);
          }
          orderBy.append( sf.ascending ? " asc " : " desc ");
        }
        if( !search.failedSort() && !search.excludeOrderBy()){
          if( orderBy != null && orderBy.length() != 0){
            section.sql.append( 
              (search.siblingsSort() && !caps.isAnsiHierarchicSyntax()
              ? " order siblings by "
              : " order by ")
            ).append( orderBy);
          }
        }
      }
    }
    return section;
  }
  
  /**
   * Turns a standard hierarchic search into an Advanced one. The original root is wrapped in a new
   * entry with a fresh id, and every root-table column is listed as an explicit field. The result
   * goes through the ANSI hierarchic builder, and its flags are copied back.
   */
  private Generate.Section generateStandardHierarchicSql( Search search) throws IOException
  {
    Search hierarchic = new Search( search);
    // The new root id is taken before lastEntryId is copied to the new search, so the ids cannot
    // collide.
    int rootId = ++search.lastEntryId;
    hierarchic.searchNodeId = search.searchNodeId;
    hierarchic.assignProps( search);
    hierarchic.kind = Search.Kind.Advanced;
    hierarchic.parameters = search.parameters;
    hierarchic.subjects = search.subjects;
    hierarchic.subjectList = search.subjectList;
    if( hierarchic.subjectList != null){
      // Subjects are shared, not copied, and registered as entries of the new search.
      for( SubjectEntry subject: hierarchic.subjectList){
        hierarchic.entries.add( subject);
      }
    }
    hierarchic.entryExclusionMethod = search.entryExclusionMethod;
    hierarchic.parentEntry = search.parentEntry;
    hierarchic.lastEntryId = search.lastEntryId;
    hierarchic.returnedFields = search.returnedFields;
    hierarchic.subjectFieldId = search.subjectFieldId;
    hierarchic.subjectFieldModificator = search.subjectFieldModificator;
    // Conditions are copied bound to the new search, leaving the original search's conditions
    // untouched.
    if( search.where != null){
      hierarchic.where = new Condition( hierarchic, search.where);
    }
    if( search.having != null){
      hierarchic.having = new Condition( hierarchic, search.having);
    }
    if( search.relations != null){
      hierarchic.relations = new Condition( hierarchic, search.relations);
    }
    if( search.hierarchyRoot != null){
      hierarchic.hierarchyRoot = new Condition( hierarchic, search.hierarchyRoot);
    }
    if( search.hierarchyConnection != null){
      hierarchic.hierarchyConnection = new Condition( hierarchic, search.hierarchyConnection);
    } 
    if( search.isSubject()){
      hierarchic.deepSearch = search.getDeepParent();
    } else {
      hierarchic.deepSearch = search.getDeepSearch();
    }
    
    // корневая entry
    hierarchic.rootEntry = search.rootEntry;
    HierarchicEntry rootEntry;
    { HierarchicEntry entry = new HierarchicEntry( rootId, hierarchic, false, null);
      entry.addEntry( search.rootEntry);
      hierarchic.rootEntry = rootEntry = entry;
    }
    rootEntry.fillEntries( hierarchic.entries);
    hierarchic.rootEntry.excludePeriodicDataRecursive();
    hierarchic.additionalFields = new ArrayList<SearchField>();
    hierarchic.additionalFieldNames = new HashSet<String>();
    hierarchic.additionalFieldIds = new IntegerSet();
    TableDescriptor table = rootEntry.getTableDescriptor();
    hierarchic.fields = new SearchFields( table, false);
    int skipFieldId = 0;
    // With a standard primary key, the record id field goes first, so it becomes the first column,
    // and the loop below skips its id to avoid listing it twice.
    if( table.hasStandartPrimaryKey()){
      FieldDescriptor recordId = table.getRecordIdField();
      skipFieldId = recordId.getId();
      SearchField field = new SearchField( skipFieldId);
      field.dataType = recordId.getType();
      field.proxyField = recordId;
      field.expression = new FieldExpression();
      field.expression.newField( search.rootEntry.entryId, skipFieldId);
      field.source = "выражении поля " + recordId.getCaption() + " [" + skipFieldId + "]";
      field.line = "номер поля ";
      hierarchic.fields.items.add( field);
    } 
    List<FieldDescriptor> fields = table.getFields();
    for( FieldDescriptor descriptor: fields){
      int fieldId = descriptor.getId();
      if( fieldId == skipFieldId){
        continue;
      }
      SearchField field = new SearchField( fieldId);
      field.proxyField = descriptor;
      field.dataType = descriptor.getType();
      field.source = "выражении поля " + field.proxyField.getCaption() + " [" + fieldId + "]";
      field.line = "номер поля ";
      // Virtual fields get no column expression; all others point at the original root entry.
      if( !descriptor.isVirtual()){
        field.expression = new FieldExpression();
        field.expression.newField( search.rootEntry.entryId, field.id);
      }
      hierarchic.fields.items.add( field);
    }
    // Sorting survives only as siblings sort. Any other requested sort is marked failed on the
    // original search and not passed on.
    if( !search.siblingsSort() && search.sorting != null && !search.sorting.isEmpty()){
      search.failedSort( true);
    } else {
      hierarchic.sorting = search.sorting;
      hierarchic.nullSortKind = search.nullSortKind;
    }
    // The original search's alias counter is moved on by one, and the base alias is copied to the
    // new search.
    search.maxAlias++;
    hierarchic.baseAlias = search.baseAlias;
    Generate.Section section = generateAdvancedHierarchicSql( hierarchic);
    search.hasFieldsSection( hierarchic.hasFieldsSection());
    search.hasFromSection( hierarchic.hasFromSection());
    if( hierarchic.failedSort()){
      search.failedSort( hierarchic.failedSort());
    }
    return section;
  }

  private Search createHierarchicItem( Search search)
  {
    return createHierarchicItem( search, false);
  }
  
  /**
   * Builds a helper Advanced search that shares the given search's root entry, parameters and
   * returned fields. It clears the flags that would make it hierarchic, a union item, filtered,
   * paged, nested or debug-annotated, so generateSql treats it as a plain query.
   */
  @SuppressWarnings( "UnnecessaryBoxing")
  private Search createHierarchicItem( Search search, boolean isHierarchicBody)
  {
    // Without a parent search, the new search is built from topSearch's constants and hosts.
    Search hierarchicItemSearch = 
      search.parentSearch == null 
      ? new Search( topSearch.constants, topSearch.ssHost, topSearch.timeZoneHost)
      : new Search( search.parentSearch);
    hierarchicItemSearch.rootEntry = search.rootEntry;
    if( search.fields != null){
      hierarchicItemSearch.fields = new SearchFields( 
        search.fields, isHierarchicBody
      );
    }
    hierarchicItemSearch.searchNodeId = search.searchNodeId;
    hierarchicItemSearch.kind = Search.Kind.Advanced;
    hierarchicItemSearch.assignProps( search);
    hierarchicItemSearch.isFilterPreset( true);
    hierarchicItemSearch.isHierarchic( false);
    hierarchicItemSearch.isHierarchicBody( isHierarchicBody);
    hierarchicItemSearch.hasRecursionWithSection( false);
    hierarchicItemSearch.isUnionItem( false);
    hierarchicItemSearch.hasDataFilter( false);
    hierarchicItemSearch.pagedFetch( false);
    hierarchicItemSearch.generateDebugInfo( false);
    hierarchicItemSearch.isNested( false);
    hierarchicItemSearch.distinct( search.distinct());
    // Non-body items select null fields too and are never subjects. The body keeps the subject
    // field and the parent entry, so it can still serve as a subject query.
    if( !isHierarchicBody){
      hierarchicItemSearch.generateNullFields( true);
      hierarchicItemSearch.isSubject( false);
    } else {
      hierarchicItemSearch.subjectFieldId = search.subjectFieldId; 
      hierarchicItemSearch.subjectFieldModificator = search.subjectFieldModificator;
      hierarchicItemSearch.parentEntry = search.parentEntry;
    }
    hierarchicItemSearch.parameters = search.parameters;
    hierarchicItemSearch.returnedFields = search.returnedFields;
    // Subjects are cloned for the new search and registered in both subject collections and its
    // entry list, so later rebinding of their parameters leaves the originals untouched.
    if( search.subjects != null && !search.subjects.empty()){
      hierarchicItemSearch.subjects = new IntegerHash<SubjectEntry>();
      hierarchicItemSearch.subjectList = new ArrayList<SubjectEntry>();
      for( SubjectEntry subject: search.subjectList){
        SubjectEntry s = new SubjectEntry( hierarchicItemSearch, subject);
        hierarchicItemSearch.subjects.add( s);
        hierarchicItemSearch.subjectList.add( s);
        hierarchicItemSearch.entries.add( s);
      }
    }
    return hierarchicItemSearch;
  }
  
  /**
   * Emits "with [recursive] <name>(<cols>) as ((<root rows>) union all (<recursive step>))
   * <body>". The "with " keyword, or ", " after other CTEs, comes from generateWithSections
   * because processGenerateSql set the recursion flag. The body then selects from the CTE.
   */
  private Generate.Section generateAdvancedHierarchicSql( Search search) throws IOException
  {
    // The suffix comes from nextWithId, and incWithId is called after the CTE text is built, so
    // each recursive CTE name differs.
    String recursionName = "RecursionEntry_" + NumberConverter.doubleToString( search.rootTableId()) + "_" + search.nextWithId();
    // Every field id of the search is registered as an additional field id, so the CTE can carry
    // these columns.
    for( SearchField field: search.fields.items){
      search.additionalFieldIds.add( field.id);
    }
    // Two new entry ids: hierarchicId refers to the CTE itself, priorId to the prior row joined in
    // the recursive step. Where is rebound to the first, the connection condition to the second.
    int hierarchicId = ++search.lastEntryId;
    int priorId = ++search.lastEntryId;
    ArrayList<Generate.Section> unions = new ArrayList<Generate.Section>();
    if( search.where != null){
      search.where.adjustAnsiHierarchic( hierarchicId, caps, true);
    }
    if( search.hierarchyConnection != null){
      search.hierarchyConnection.adjustAnsiHierarchic( priorId, caps, false);
    }
    search.newAdditionalFieldId( "R", -10, 1, DataType.INTEGER, 0, false);
    SearchField sortField = null;
    // For non-distinct siblings sort, only the first sort field is carried through the CTE as an
    // extra column, so the body can order by its position. A sort entry of null marks the sort as
    // failed.
    if( search.siblingsSort() && search.sorting != null && !search.sorting.isEmpty() && !search.distinct()){
      SearchSorting.Field sf = search.sorting.fields().get( 0);
      if( sf.entry == null){
        search.failedSort( true);
      } else {
        FieldDescriptor fieldDescriptor = sf.entry.getValidFieldDescriptor( sf.fieldId,
          "сортировке", "элемент сортировки", 1);
        sortField = search.createAdditionalFieldId( "R", sf.entry.entryId, sf.fieldId, fieldDescriptor.getType(),
          fieldDescriptor.getSize(), fieldDescriptor.isNullable());
        sortField.hierarchicSort( true);
      }
    }
    // hierarchySearch is the union container whose two items become the CTE's body.
    Search hierarchySearch = createHierarchicItem( search);
    hierarchySearch.unions = new ArrayList<Search>();
    
    // begin item
    hierarchySearch.rootEntry.reset();
    // Alias numbering continues from the enclosing hierarchic body, if there is one, or from
    // topSearch. topSearch.maxAlias is advanced, so later searches do not reuse these aliases.
    if( search.parentSearch != null && 
      search.parentSearch.isHierarchicBody()
    ){
      hierarchySearch.baseAlias = search.parentSearch.maxAlias;
    } else {
      hierarchySearch.baseAlias = topSearch.maxAlias;
    }
    hierarchySearch.maxAlias = topSearch.maxAlias = 
      hierarchySearch.initEntryAlias( hierarchySearch.baseAlias);
    // end item
    
    // SQL-запрос для root-записи объединения union
    Search hierarchyRootSearch = createHierarchicItem( hierarchySearch);
    hierarchyRootSearch.deepSearch = search.getDeepSearch();
    hierarchyRootSearch.setSubjectsDeepParent();
    hierarchyRootSearch.isHierarchicRootSection( true);
    // Anchor member: it reads the hierarchy entry, and the hierarchyRoot condition, if present,
    // becomes its where.
    SearchEntry hierarchyRootEntry = new HierarchicEntry( hierarchicId, hierarchyRootSearch, true, recursionName);
    hierarchyRootSearch.rootEntry = hierarchyRootEntry;
    hierarchyRootSearch.fields.addAdditionalFields( caps, search, hierarchyRootSearch, hierarchicId);
    if( sortField != null){
      hierarchyRootSearch.fields.addAdditionalField( caps, search, hierarchyRootSearch, hierarchicId, sortField);
    }
    if( search.hierarchyRoot != null && !search.hierarchyRoot.isEmpty()){
      hierarchyRootSearch.where = new Condition( hierarchyRootSearch, search.hierarchyRoot);
    }
    hierarchyRootEntry.fillEntries( hierarchyRootSearch.entries);
    hierarchySearch.unions.add( hierarchyRootSearch);

    // SQL-запрос для рекурсивной части объединения union
    Search hierarchyConnectionSearch = createHierarchicItem( hierarchySearch);
    hierarchyConnectionSearch.deepSearch = search.getDeepSearch();
    hierarchyConnectionSearch.setSubjectsDeepParent();
    hierarchyConnectionSearch.isHierarchicConditionSection( true);
    // Recursive member: the CTE entry is joined to the prior-row entry through the
    // hierarchyConnection condition as explicit relations. Its columns come from the prior row,
    // while the sort column is taken from the CTE entry.
    SearchEntry hierarchyConnectionRootEntry = new HierarchicEntry( hierarchicId, hierarchyConnectionSearch, true, recursionName);
    hierarchyConnectionSearch.rootEntry = hierarchyConnectionRootEntry;
    {
      DataEntry hierarchyConnectionEntry = new HierarchicEntry( priorId, hierarchyConnectionSearch, false, recursionName);
      if( search.hierarchyConnection != null && !search.hierarchyConnection.isEmpty()){
        hierarchyConnectionEntry.fieldBindings = new Condition( hierarchyConnectionSearch, search.hierarchyConnection);
        hierarchyConnectionEntry.hasExplicitRelations( true);
      }
      hierarchyConnectionRootEntry.addEntry( hierarchyConnectionEntry);
      hierarchyConnectionRootEntry.addRelated( hierarchyConnectionEntry);
    }
    hierarchyConnectionSearch.fields.addAdditionalFields( caps, search, hierarchyConnectionSearch, priorId);
    if( sortField != null){
      hierarchyConnectionSearch.fields.addAdditionalField( caps, search, hierarchyConnectionSearch, hierarchicId, sortField);
    }
    hierarchyConnectionRootEntry.fillEntries( hierarchyConnectionSearch.entries);
    hierarchySearch.unions.add( hierarchyConnectionSearch);

    // begin item
    hierarchySearch.distinct( false);
    hierarchySearch.rootEntry.reset();
    hierarchySearch.maxAlias = hierarchySearch.initEntryAlias( hierarchySearch.baseAlias);
    // end item
    
    Generate.Section section = generateUnionSql( hierarchySearch);
    search.hasFieldsSection( hierarchySearch.hasFieldsSection());
    search.hasFromSection( hierarchySearch.hasFromSection());
    search.hasPrimaryKeyExpression( hierarchySearch.hasPrimaryKeyExpression());
    StringBuilder with = new StringBuilder();
    // Only PostgreSQL-style syntax needs the "recursive" keyword.
    if( caps.isPostgreSqlHierarchicSyntax()){
      with.append( "recursive ");
    }
    with.append( recursionName).append( "(");
    char with_comma = ' ';
    // The CTE column list is built from the anchor's generated fields, with no leading comma
    // before the first name.
    for( SearchField f: hierarchyRootSearch.fields.items){
      if( f.generated()){
        with.append( with_comma).append( f.proxyField.getRawName());
        with_comma = ',';
      }
    }
    with.append( ")")
      .append( " as ")
      .append( "(").append( "\r\n");
    section.sql.insert( 0, with);
    section.sql.append( "\r\n")
      .append( ")")
      .append( "\r\n");
    search.incWithId();
    
    // Body query: its root keeps the original root entry id and has the CTE as its only child
    // entry, which carries the additional fields and the sort field.
    Search body = createHierarchicItem( search, true);
    body.generateNullFields( search.generateNullFields());
    HierarchicEntry bodyRootEntry = new HierarchicEntry( search.rootEntry.entryId, body, false, recursionName);
    body.rootEntry = bodyRootEntry;
    HierarchicEntry bodyEntry = new HierarchicEntry( hierarchicId, body, false, recursionName);
    bodyRootEntry.addEntry( bodyEntry);
    bodyRootEntry.setAdditionalFields( search.additionalFields);
    bodyEntry.setAdditionalFields( search.additionalFields);
    if( sortField != null){
      bodyEntry.additionalFields.add( sortField);
    }
    
    if( search.where != null){
      body.where = new Condition( body, search.where);
    }
    if( search.having != null){
      body.having = new Condition( body, search.having);
    }
    if( search.relations != null){
      body.relations = new Condition( body, search.relations);
    }
    // поля тела запроса берутся из рекурсивной секции
    for( SearchField field: body.fields.items){
      if( field.hasExpression()){
        field.expression = new FieldExpression();
        field.expression.newField( hierarchicId, field.id);
      }
    }
    // The sort column is added as the last body field; its position is used in the ORDER BY below.
    if( sortField != null){
      SearchField field = new SearchField( sortField.id);
      field.proxyField = sortField.proxyField;
      field.expression = new FieldExpression();
      field.expression.newField( hierarchicId, field.id);
      body.fields.items.add( field);
      sortField = field;
    }
    bodyRootEntry.fillEntries( body.entries);
    // Subject parameters bound to the original root's first child are rebound to the CTE entry,
    // because that table is now read only through the CTE.
    if( search.subjects != null && !search.subjects.empty() && !search.rootEntry.isEmpty()){
      // привязки параметров подчиненных поисков переносятся на рекурсивную секцию
      int replaceEntryId = search.rootEntry.children.get( 0).entryId;
      for( SubjectEntry subject: body.subjectList){
        ParametersList parameters = subject.parameters();
        if( parameters == null){
          continue;
        }
        for( Parameter parameter: parameters.values()){
          int bindintEntryId = parameter.getDatasourceBinding();
          if( bindintEntryId == replaceEntryId){
            parameter.setDatasourceBinding( hierarchicId);
          }
        }
      }
    }
    if( search.isSubject()){
      body.deepSearch = search.getDeepSearch();
    } else {
      body.deepSearch = body;
    }
    body.setSubjectsDeepParent();
    body.rootEntry.reset();
    body.maxAlias = body.initEntryAlias( search.baseAlias);
    // The body goes through the full generateSql pipeline, including its own WITH sections and
    // fetch limits.
    Generate.Section bodySection = generateSql( body);
    // Ordering uses the sort column's position and the direction of the first sort field.
    if( sortField != null && !search.excludeOrderBy()){        
      SearchSorting.Field sf = search.sorting.fields().get( 0);
      bodySection.sql.append( 
        (search.siblingsSort() && !caps.isAnsiHierarchicSyntax()
        ? " order siblings by "
        : " order by ")
      ).append( sortField.position).append( sf.ascending ? " asc " : " desc ");
    }
    section.append( bodySection);
    return section;
  }
  
  private Generate.Section generateWithSections( Search search, Generate.Section section)
  {
    // A one-element array lets the anonymous visitor create and share the WITH builder.
    final Generate.Section[] withSections = new Generate.Section[]{ null};
    search.rootEntry.process( new SearchEntry.Process(){
      public @Override void processEntry( SearchEntry searchEntry)
      {
        if( !(searchEntry instanceof NestedEntry)){
          return;
        }
        NestedEntry entry = (NestedEntry) searchEntry;
        // Each selected nested entry with a CTE adds "<alias> as (\r\n<cte>\r\n)\r\n"; the first
        // one opens "\r\nwith " and later ones are preceded by ", ".
        if( entry.selected() && entry.cteSection != null){
          Generate.Section withSection;
          if( withSections[0] == null){
            withSection = withSections[0] = new Generate.Section();
            withSection.sql.append( "\r\n").append( "with ");
          } else {
            withSection = withSections[0];
            withSection.sql.append( ", ");
          }
          entry.generateCTEAlias( withSection.sql);
          withSection.sql.append( " as ").append( '(').append( "\r\n");
          withSection.append( entry.cteSection);
          withSection.sql.append( "\r\n").append( ')').append( "\r\n");
        }
      }
    });
    Generate.Section withSection = withSections[0];
    // For a recursive search, the recursive CTE text at the start of section must follow a "with "
    // keyword or a ", " separator, so one is added even when there are no nested CTEs.
    if( search.hasRecursionWithSection()){
      if( withSection == null){
        withSection = new Generate.Section();
        withSection.sql.append( "\r\n").append( "with ");
      } else {
        withSection.sql.append( ", ");
      }
    }
    if( withSection == null){
      return section;
    }
    // The CTEs go before the main query, and their parameters precede its parameters, matching the
    // text order.
    withSection.append( section);
    return withSection;
  }
  
  private Generate.Section generateStoredProcedureSql( Search search)
  {
    // A missing procedure name fails at once with a Search.Exception.
    if( Strings.isVoid( search.storedProcedureName)){
      throw new Search.Exception( search, 
        "Не задано имя сохраненной процедуры"
      );
    }
    // Stored procedure calls never lock records and always report a FROM section.
    search.disabledLockRecords( true);
    search.hasFromSection( true);
    Generate.Section section = null;
    // Arguments follow parameter iteration order. Ignored parameters become "null". Every other
    // parameter must carry exactly one value, otherwise a Search.Exception is thrown. E.g. an
    // ignored p1 and p2 with one value give "null, <p2 value>".
    if( search.parameters != null){
      for( Parameter p: search.parameters.values()){
        if( p.getIsIgnored()){
          if( section == null){
            section = new Generate.Section();
          } else {
            section.sql.append( ", ");
          }
          section.sql.append( "null");
          continue;
        }
        if( p.getValueCount() != 1){
          String msg = "Число значений параметра " + p.getCaption() + "[" + p.getId() + "]"
            + " в сохраненной процедуре должно равняться 1";
          throw new Search.Exception( search, msg);
        }
        if( section == null){
          section = new Generate.Section();
        } else {
          section.sql.append( ", ");
        }
        Generate.parameterValues( search, caps, section, p.getDataType(), p);
      }
    }
    if( section == null){
      section = new Generate.Section();
    }
    StringBuilder spName = new StringBuilder();
    StringBuilder fields = null;
    DatabaseDescriptor databaseDescriptor = null;
    TableDescriptor table = null;
    // The procedure name is qualified through the root table's database descriptor when there is
    // one. Otherwise the bare name is used and no column list is built.
    if( search.rootEntry != null){
      table = search.rootEntry.getTableDescriptor();
      if( table != null){
        databaseDescriptor = table.getDbDescIfExists();
      }
    }
    if( databaseDescriptor == null){
      spName.append( search.storedProcedureName);
    } else {
      databaseDescriptor.appendTableRawName( search.storedProcedureName, spName);
      // A subject search lists only the subject field. Otherwise internal tables start with "ID",
      // followed by every column that is not BLOB, FILE or virtual.
      if( search.isSubject()){
        FieldDescriptor field = table.getExistingFieldDescriptor( search.subjectFieldId);
        fields = new StringBuilder();
        fields.append( field.getRawName());
      } else {
        if( table.getKind() == TableDescriptor.Kind.INTERNAL){
          fields = new StringBuilder();
          fields.append( "ID");
        }
        for( FieldDescriptor field: table.getFields()){
          switch( field.getType()){
            case BLOB:
            case FILE:
              continue;
          };
          if( field.isVirtual()){
            continue;
          }
          if( fields == null){
            fields = new StringBuilder();
          } else {
            fields.append( ", ");
          }
          fields.append( field.getRawName());
        }
      }
    }
    // The argument list is taken out of the section and passed to the dialect, which writes the
    // full execute statement back; the collected parameters stay on the section.
    StringBuilder sql = section.sql;
    section.sql = new StringBuilder();
    caps.g_storedProcedureExecuteSql( sql, spName, fields, section.sql);
    return section;
  }
}
