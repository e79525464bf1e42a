/*
 * Keeps a per-table record of which rows are being processed, keyed by a double table node id.
 * Numeric row ids go into a DoubleHash of TableRows sets, and each newly accepted pair is also
 * appended to the tableRows list, which holds them in insertion order without repeats. Composite
 * byte-array keys go into a separate hash of self-mapping HashMaps, compared by content, and never
 * appear in tableRows. clear resets all three structures together, and isEmpty reports on both
 * hashes.
 */
package inform.agent.db.utils;

import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProcessingTableRowList
{
  public static class TableRow
  {
    public final double table;
    public final double row;

    public TableRow(double table, double row)
    {
      this.table = table;
      this.row = row;
    }
  }

  /**
   * Row-id set for one table, found in the hash through key(), which returns the table node id.
   */
  public static class TableRows extends DoubleSet implements DoubleHash.Entry
  {
    public final double tableNodeId;

    TableRows(double tableNodeId)
    {
      this.tableNodeId = tableNodeId;
    }

    @Override
    public double key()
    {
      return tableNodeId;
    }
  }

  /**
   * Ключ, содержащий несколько составных полей.
   */
  public static class IntricateKey
  {
    /**
     * Составной ключ хранится в массиве.
     */
    byte[] key;

    public IntricateKey(byte[] key)
    {
      this.key = key;
    }

    /**
     * Equality is by array content, so two distinct arrays holding the same bytes are the same
     * key; two null arrays are also equal.
     */
    @Override public boolean equals(Object o)
    {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      IntricateKey that = (IntricateKey) o;

      if (!Arrays.equals(key, that.key))
        return false;

      return true;
    }

    /**
     * Kept consistent with equals by hashing content; a null array hashes to 0.
     */
    @Override public int hashCode()
    {
      return key != null ? Arrays.hashCode(key) : 0;
    }
  }

  /**
   * Used as a set of composite keys: each key maps to itself.
   */
  private static class IntricateRows extends HashMap<IntricateKey,IntricateKey> implements DoubleHash.Entry
  {
    final double tableNodeId;

    IntricateRows(double tableNodeId)
    {
      this.tableNodeId = tableNodeId;
    }

    @Override public double key()
    {
      return tableNodeId;
    }
  }

  public final DoubleHash<TableRows> hash = new DoubleHash<TableRows>();
  private final DoubleHash<IntricateRows> intricate = new DoubleHash<IntricateRows>();
  public final ArrayList<TableRow> tableRows = new ArrayList<TableRow>();

  /**
   * Creates and registers an empty set on first use, so every later hash.get for this table finds
   * it.
   */
  private TableRows rowsForTable(double tableNodeId)
  {
    TableRows d = hash.get(tableNodeId);
    if (d == null)
    {
      d = new TableRows(tableNodeId);
      hash.add(d);
    }
    return d;
  }

  /**
   * When the set's add returns false, tableRows is left alone and false is returned, so the list
   * never gets a repeated pair.
   */
  public boolean add(double tableNodeId, double rowId)
  {
    TableRows d = rowsForTable(tableNodeId);
    if (!d.add(rowId))
      return false;
    tableRows.add(new TableRow(tableNodeId, rowId));
    return true;
  }

  /**
   * An empty rowIds array still registers the table with an empty set, so hasTables becomes true
   * and getTables lists it while getRows returns an empty array.
   */
  public void addAll(double tableNodeId, double[] rowIds)
  {
    TableRows d = rowsForTable(tableNodeId);
    for (double rowId: rowIds)
    {
      if (d.add(rowId))
        tableRows.add(new TableRow(tableNodeId, rowId));
    }
  }

  /**
   * Возвращает - есть ли в списке переданные данные
   */
  public boolean contains(double tableNodeId, double rowId)
  {
    TableRows d = hash.get(tableNodeId);
    if (d == null)
      return false;
    return d.contains(rowId);
  }

  /**
   * Возвращает записи таблицы, которые есть в списке
   */
  public double[] getRows(double tableNodeId)
  {
    // An unknown table yields null, not an empty array.
    TableRows d = hash.get(tableNodeId);
    if (d == null)
      return null;
    return d.toArray();
  }

  public double[] getTables()
  {
    double[] t = new double[hash.size()];
    int i = 0;
    for (TableRows r: hash)
      t[i++] = r.tableNodeId;
    return t;
  }

  public boolean isEmpty()
  {
    return hash.empty() && intricate.empty();
  }

  public boolean hasTables()
  {
    return !hash.empty();
  }

  public boolean hasIntricateTables()
  {
    return !intricate.empty();
  }

  public void clear()
  {
    hash.clear();
    intricate.clear();
    tableRows.clear();
  }

  /**
   * The stored key keeps a reference to pk, so later changes to that array change the stored key.
   * A key already present by content is not replaced.
   */
  public void add(double tableNodeId, byte[] pk)
  {
    IntricateRows d = intricate.get(tableNodeId);
    if (d == null)
    {
      d = new IntricateRows(tableNodeId);
      intricate.add(d);
    }

    IntricateKey key = new IntricateKey(pk);
    if (!d.containsKey(key))
      d.put(key, key);
  }

  /**
   * Lookup key reused by every contains call; its array is swapped in place instead of allocating
   * a new key each time.
   */
  private IntricateKey tempKey = null;
  public boolean contains(double tableNodeId, byte[] pk)
  {
    IntricateRows d = intricate.get(tableNodeId);
    if (d == null)
      return false;

    if (tempKey == null)
      tempKey = new IntricateKey(pk);
    else
      tempKey.key = pk;

    return d.containsKey(tempKey);
  }

  public boolean isIntricateTable(double tableNodeId)
  {
    return intricate.get(tableNodeId) != null;
  }

  /**
   * Returns the stored arrays themselves, in HashMap iteration order, or null for a table with no
   * composite keys.
   */
  public byte[][] getIntricateRows(double tableNodeId)
  {
    IntricateRows d = intricate.get(tableNodeId);
    if (d == null)
      return null;
    byte[][] r = new byte[d.size()][];
    int index = 0;
    for (IntricateKey key: d.keySet())
    {
      r[index++] = key.key;
    }
    return r;
  }

  public double[] getIntricateTables()
  {
    double[] t = new double[intricate.size()];
    int i = 0;
    for (IntricateRows r: intricate)
      t[i++] = r.tableNodeId;
    return t;
  }
}
