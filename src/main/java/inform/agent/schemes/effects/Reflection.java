/*
 * Holds reflection transparency, size, blur and offset, and writes them as tagged fields 1 to 4,
 * each only when its condition holds.
 */
package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class Reflection {

  public static final Reflection NO_EFFECT = new Reflection(0, 0, 0D, 0D);

  /**
   * A transparency value in the range [0, 100], where 0 means fully opaque and 100 means fully transparent.
   */
  private final int transparency;
  private final int size;
  private final double blurSize;
  private final double offset;


  public Reflection(int transparency, int size, double blurSize, double offset) {
    this.transparency = transparency;
    this.size = size;
    this.blurSize = blurSize;
    this.offset = offset;
  }

  public boolean isEnabled() {
    return (transparency != 0 || size != 0 || blurSize >= 0D || offset >= 0D);
  }

  public synchronized void writeTaggedData(TaggedWriter writer) throws IOException {

    // The transparency percent is scaled to 0 to 255; 50 gives 127.5, which the cast truncates to
    // 127.
    if (transparency != 0) { writer.putInt08(1, (byte) ((transparency / (double) 100 ) * (double) 255)); }
    if (size != 0) { writer.putInt32(2, size); }
    // Blur and offset are written whenever they are non-negative, zero included, while
    // transparency and size are skipped at zero.
    if (blurSize >= 0D) { writer.putDouble(3, blurSize); }
    if (offset >= 0D) { writer.putDouble(4, offset); }
  }
}
