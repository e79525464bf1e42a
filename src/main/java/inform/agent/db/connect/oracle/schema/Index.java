/*
 * Describes an Oracle index, adding a bitmap flag and a compressed-field count to the common index
 * data and reporting both features as supported.
 */
package inform.agent.db.connect.oracle.schema;

import inform.agent.db.IndexDescriptor;
import inform.agent.db.schema.DbIndex;

class Index extends DbIndex {
  private boolean bitmap;
  private int compressedFields;

  Index(Table table, String name, boolean unique, boolean bitmap, int compressedFields) {
    super(name, table);
    this.unique = unique;
    this.bitmap = bitmap;
    this.compressedFields = compressedFields;
  }
  //------------------------------------------------------------------------
  @Override
  public boolean equals(IndexDescriptor id) {
    // compressedFields is not compared, so two indexes that differ only in compression count as
    // equal.
    return (unique == id.isUnique()) && (bitmap == id.isBitmap()) && columnsEquals(id);
  }
  //------------------------------------------------------------------------
  @Override
  public boolean isBitmap() {
    return bitmap;
  }

  @Override
  public int getCompressedFields() {
    return compressedFields;
  }

  @Override
  public boolean isUsageBitmap() {
    return true;
  }

  @Override
  public boolean isUsageCompressedFields() {
    return true;
  }
  //------------------------------------------------------------------------
}
