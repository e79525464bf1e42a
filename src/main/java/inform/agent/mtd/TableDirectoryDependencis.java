/*
 * Keeps a process-wide reverse index from a referenced table node id to the ids of tables whose
 * directory fields point at it, and answers lookups from it in getReferencesToTable. The index is
 * rebuilt from every table node in the metabase when it is marked invalid, when at least
 * MAX_CHANGED_TABLES changes are pending, or when MAX_ERROR_COUNT errors were counted; otherwise
 * tables reported through invalidate are re-scanned and added to the index. The changedTables
 * monitor guards changedTables, errorCount and cacheIsValid, and the dependencies monitor guards
 * the index; when both are held, dependencies is always taken first.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

public class TableDirectoryDependencis
{
  public static final int MAX_ERROR_COUNT    =  8;
  public static final int MAX_CHANGED_TABLES = 16;
  
  
  /**
   * Set of referring table ids stored under the referenced id; add drops the cached array so the
   * next toArray copies again, and every caller of toArray receives the same array, which must not
   * be modified.
   */
  private static class TableReferences extends DoubleSet implements DoubleHash.Entry
  {
    public TableReferences(double id)
    {
      super();
      this.id = id;
    }
    
    @Override
    public double key()
    {
      return id;
    }
    
    final double id;

    @Override
    public boolean add(double v) {
      cacheArray = null;
      return super.add(v);
    }
    
    @Override
    public double[] toArray()
    {
      if (cacheArray == null)
        cacheArray = super.toArray();
      return cacheArray;
    }
    
    double cacheArray[];
  }
  
  
  /**
   * Node type filter passed to the metabase reader so a rebuild lists only table nodes.
   */
  private static final int[] TABLE_TYPES = new int[] { NodeType.TABLE };
  
  private static final DoubleHash<TableReferences> dependencies = new DoubleHash<TableReferences>();
  private static final DoubleSet changedTables = new DoubleSet();
  /**
   * Raised through incErrorCount and reset only by a full rebuild.
   */
  private static int errorCount = 0;
  /**
   * Starts false, so the first lookup always performs a full rebuild.
   */
  private static boolean cacheIsValid = false;
  
  
  /**
   * Only tables with integrity checking on that are operable contribute; each non-virtual
   * DIRECTORY field without the don't-check flag adds this table's id under the field's reference
   * id, creating the entry on first use. Entries are only added here; only a full rebuild drops
   * them.
   */
  private static void updateTableReferences(TableDescriptor td)
  {
    if (!td.isCheckReferringIntegrity() || !td.isOperableTable())
      return;
    
    for (FieldDescriptor fd : td.getFields())
    {
      if (fd.getType() == DataType.DIRECTORY)
      {
        if (!fd.isVirtual() && !fd.isDontCheckRefs())
        {
          final Double refId = fd.getReferenceId();
          TableReferences d = dependencies.get(refId);
          if (d == null)
          {
            d = new TableReferences(refId);
            dependencies.add(d);
          }
          d.add(td.getNodeId());
        }
      }
    }
  }

  
  /**
   * A tableNodeId of 0.0 returns an empty array without touching the cache; a null id fails when
   * it is unboxed for that comparison. Otherwise the cached entry is used, first updated
   * incrementally from pending changes, or the whole index is rebuilt, and the result is the
   * shared cached array of referring table ids.
   */
  public static double[] getReferencesToTable(Double tableNodeId, ServerSideHost ssHost) throws SQLException, IOException, InformException
  {
    long startNanoTime = System.nanoTime();
    boolean fullRebuild = false;
    
    if (tableNodeId == 0.0)
      return Empty.doubleArray;
    
    TableReferences deps = null;
    
    boolean needRebuild;
    synchronized (changedTables)
    {
      // For example, the sixteenth invalidate since the last rebuild, or the eighth counted error,
      // makes the next call rebuild.
      needRebuild = !cacheIsValid || changedTables.size() >= MAX_CHANGED_TABLES || errorCount >= MAX_ERROR_COUNT;
    }
    
    if (!needRebuild)
    {
      // Pending ids are drained under the lock before they are applied, so ids reported while this
      // scan runs wait for the next call.
      final double[] changedTables;
      synchronized (TableDirectoryDependencis.changedTables)
      {
        changedTables = TableDirectoryDependencis.changedTables.toArray();
        TableDirectoryDependencis.changedTables.clear();
      }
      synchronized (dependencies)
      {
        deps = dependencies.get(tableNodeId);
        // When the requested table has no entry, the drained ids are not applied here, because the
        // full rebuild below rescans every table anyway.
        if (deps == null || changedTables.length == 0)
          ;
        else
        {
          for (double t : changedTables)
          {
            TableReferences _deps = dependencies.get(t);
            if (_deps == null) {
              // A changed table gets its own entry so a later lookup of it answers from the index
              // instead of forcing a rebuild.
              dependencies.add(new TableReferences(t));
            }
            
            final Node node = MtdEngine.getNode(t);
            if (node == null || !(node instanceof TableNode))
              continue;
            
            // A changed table under a missing or trashed parent abandons the incremental update
            // and forces a full rebuild, the only path that removes its old references.
            if (!isValidParent(node.getParentId()))
            {
              needRebuild = true;
              deps = null;
              break;
            }
            
            final TableDescriptor tableDescriptor = ((TableNode)node).getDescriptor();
            if (tableDescriptor == null)
              continue;
            
            updateTableReferences(tableDescriptor);
          }
        }
      }
    }
    
    if (deps == null)
    {
      synchronized (dependencies)
      {
        // When a rebuild was forced, the existing entry is ignored even if present.
        TableReferences _deps = needRebuild ? null : dependencies.get(tableNodeId);
        
        if (_deps == null)
        {
          fullRebuild = true;
          // Marks the cache valid before loading; if loading throws, the finally block calls
          // clearCache to mark it invalid again so the next call retries the rebuild.
          internalClearCache();
          deps = new TableReferences(tableNodeId);
          dependencies.add(deps);
          
          boolean loaded = false;
          final DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("TableDirectoryDependencis::getReferencesToTable");
          try
          {
            final ClosableResult closableResult = MetadataNodeReader.getResultSetForTypedNode(null, TABLE_TYPES, connection, false);
            try
            {
              final ResultSet resultSet = closableResult.getResultSet();
              
              while (resultSet.next())
              {
                final MetadataNodeReader nodeReader = MetadataNodeReader.createNode(resultSet);
                
                // Every table gets an entry even with no referrers, so asking about an
                // unreferenced table later returns an empty array from the index.
                _deps = dependencies.get(nodeReader.getId());
                
                if (_deps == null)
                  dependencies.add(new TableReferences(nodeReader.getId()));
                
                // Tables under a missing or trashed parent keep their entry but contribute no
                // references.
                if (!isValidParent(nodeReader.getParentId()))
                  continue;
                
                final TableDescriptor td = new TableDescriptor(nodeReader.getId(), nodeReader.getName(),
                      nodeReader.getContent(), nodeReader.getDslContent());
                
                updateTableReferences(td);
                
              }
            }
            finally
            {
              closableResult.close();
            }
            loaded = true;
          }
          finally
          {
            if (!loaded)
              clearCache();
            connection.close();
          }
          assert deps != null;
        }
        else
          deps = _deps;
      }
    }
    
    // Elapsed time is logged in whole milliseconds only after a full rebuild, for example
    // 25,000,000 ns logs as 25 ms; ssHost receives the raw nanoseconds.
    long nanoTime = System.nanoTime() - startNanoTime;
    
    if (fullRebuild)
      Core.logger.info("rebuild TableDirectoryDependencis time: {} ms", nanoTime / 1000000);
    
    if (ssHost != null)
      ssHost.standing(nanoTime);
    
    synchronized (dependencies)
    {
      return deps.toArray();
    }
  }
  
  
  
  /**
   * A parent counts as valid only when the metadata cache holds it and isInTrashRecursive reports
   * false.
   */
  private static boolean isValidParent(double parentId) throws InformException {
    final MtdCache cache = MtdEngine.getMtdCache();
    final Node node = cache.getNode(parentId);
    if (node == null)
      return false;
    if (node.isInTrashRecursive(cache))
      return false;
    
    return true;
  }
  
  
  public static void incErrorCount()
  {
    synchronized (changedTables)
    {
      ++errorCount;
    }
  }
  
  
  /**
   * Only queues the id; the index is updated on the next lookup, or rebuilt once
   * MAX_CHANGED_TABLES ids are pending.
   */
  public static void invalidate(double modifiedTableId)
  {
    synchronized (changedTables)
    {
      changedTables.add(modifiedTableId);
    }
  }
  
  
  /**
   * Forces the next lookup to rebuild, leaving the current index in place until then.
   */
  public static void clearCache()
  {
    synchronized (changedTables)
    {
      cacheIsValid = false;
    }
  }
  
  /**
   * Empties pending changes, resets the error count, marks the cache valid, then empties the
   * index; callers fill the index again afterwards.
   */
  private static void internalClearCache()
  {
    synchronized (changedTables)
    {
      changedTables.clear();
      errorCount = 0;
      cacheIsValid = true;
    }
    synchronized (dependencies)
    {
      dependencies.clear();
    }
  }
}
