/*
 * Holds a soft-edge size, enabled only when positive, and writes it under tag 15.
 */
package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class SoftEdges {

  public static final SoftEdges NO_EFFECT = new SoftEdges(0D);

  private final double size;

  public SoftEdges(double size) {
    this.size = size;
  }
  public boolean isEnabled() {
    return (size > 0);
  }

  public synchronized void writeTaggedData(TaggedWriter writer) throws IOException {
    // Any non-zero size is written, negative ones included.
    if (size != 0D) { writer.putDouble(15, size); }
  }
}
