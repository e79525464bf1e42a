/*
 * Maps double keys to rows, tagged with the cache key it was built for; fullyFilled is a one-way
 * mark that filling completed.
 */
package inform.agent.db;

import inform.adt.collections.DoubleHash;
import inform.agent.db.utils.DirectoryRowsetCacheKey;

public class DirectoryRowset
  extends DoubleHash<Row>
{
  public final DirectoryRowsetCacheKey cacheKey;
  private boolean fullyFilled;
  
  public DirectoryRowset(DirectoryRowsetCacheKey cacheKey)
  {
    this.cacheKey = cacheKey;
  }
  
  public boolean isFullyFilled()
  {
    return fullyFilled;
  }
  
  public void setFullyFilled()
  {
    this.fullyFilled = true;
  }
}
