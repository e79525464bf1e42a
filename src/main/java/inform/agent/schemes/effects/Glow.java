/*
 * Holds a glow color, size and transparency, and writes the ones that are set as tagged fields 12
 * to 14.
 */
package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.Objects;

public class Glow {

  public static Glow NO_EFFECT = new Glow(SchemeUtils.Colors.NONE, 0.0, 0);

  private final Color color;
  private final double size;
  private final int transparency;


  public Glow(Color color, double size, int transparency) {
    this.color = Objects.requireNonNull(color);
    this.size = size;
    this.transparency = transparency;
  }
  public boolean isEnabled() {
    // Reports disabled only when the color is NONE and neither size nor transparency is positive,
    // as for NO_EFFECT.
    return (!color.equals(SchemeUtils.Colors.NONE) || size > 0 || transparency > 0);
  }

  /**
   * Writes the glow's properties to a TaggedWriter.
   */
  public synchronized void writeTaggedData(TaggedWriter writer) throws IOException {
    if (!color.equals(SchemeUtils.Colors.NONE)) { SchemeUtils.writeColor(writer, 12, color); }

    if (size >= 0D) { writer.putDouble(13, size); }
    // Transparency from 0 to 100 is scaled to 0 to 255; 40 gives 102.
    if (transparency != 0) { writer.putInt08(14, (byte) (((double) transparency / 100D) * ((double) 255))); }
  }


}
