/*
 * Describes a shadow effect and writes it to a TaggedWriter; apart from NO_EFFECT, instances come
 * from the outer, inner and perspective factory methods. The private constructors copy the values
 * as given, and for a perspective shadow they also turn the oblique angle into a
 * PerspectivePosition, while every other type gets NONE. writeTaggedData always writes the type
 * and the color, then each numeric field only when it is non-zero.
 */
package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.io.IOException;

public class Shadow {

  public static final Shadow NO_EFFECT = new Shadow(ShadowType.NONE, SchemeUtils.Colors.BLACK, 0, 0, 0D, 0D,
          0D);

  /**
   * The int values are the codes written under tag 5.
   */
  private enum ShadowType {

    NONE(0), OUTER(1), INNER(2), PERSPECTIVE(3);

    private final int value;

    ShadowType(int value) {
      this.value = value;
    }

    int value() {
      return this.value;
    }
  }

  private enum PerspectivePosition {

    /**
     * These are the codes written under tag 17; NONE (-1) marks a non-perspective shadow and is
     * never written.
     */
    NONE(-1), BEHIND_LEFT(0), BEHIND_RIGHT(1), BELOW(2), FRONT_LEFT(3), FRONT_RIGHT(4);

    private final int value;

    PerspectivePosition(int value) {
      this.value = value;
    }

    int value() {
      return this.value;
    }

    /**
     * Rounds the angle, shifts a negative result up by 360 once, then picks a range; the 170 to
     * 190 band is tested first, so 175 gives BELOW rather than FRONT_RIGHT, and -45 becomes 315
     * and gives BEHIND_LEFT.
     */
    static PerspectivePosition determinePositionByAngle(double angle) {

      int intAngle = (int) Math.round(angle);
      // Only one shift is applied, so -400 becomes -40 and falls through to BEHIND_RIGHT.
      if (intAngle < 0) {
        intAngle += 360;
      }

      if (intAngle >= 170 && intAngle <= 190) {
        return BELOW;
      } else if (intAngle <= 90) {
        return BEHIND_RIGHT;
      } else if (intAngle <= 180) {
        return FRONT_RIGHT;
      } else if (intAngle <= 270) {
        return FRONT_LEFT;
      } else {
        return BEHIND_LEFT;
      }
    }
  }

  private final ShadowType type;
  private final Color color;
  /**
   * A transparency value in the range [0, 100], where 0 means fully opaque and 100 means fully transparent.
   */
  private final int transparency;
  private final int size;
  private final double blurSize;
  private final double angle;
  private final double offset;

  private final PerspectivePosition perspectivePosition;

  public static Shadow createOuterShadow(Color color, int transparency, int size, double blurSize,
                                         double angle, double offset) {
    return new Shadow(ShadowType.OUTER, color, transparency, size, blurSize, angle
            , offset);
  }

  public static Shadow createInnerShadow(Color color, int transparency, double blurSize, double angle,
                                         double offset) {
    // Inner shadows carry no size; it is fixed at 0 and so never written.
    return new Shadow(ShadowType.INNER, color, transparency, 0, blurSize, angle, offset);
  }

  public static Shadow createPerspectiveShadow(Color color, int transparency, int size, double blurSize,
                                              double angle, double offset, double obliqueAngle) {
    return new Shadow(ShadowType.PERSPECTIVE, color, transparency, size, blurSize, angle, offset, obliqueAngle);
  }

  public boolean isEnabled() {
    return (transparency != 0 || size != 0 || blurSize >= 0D || angle >= 0D || offset >= 0D);
  }

  private Shadow(ShadowType type, Color color, int transparency, int size, double blurSize,
                 double angle, double offset) {
    this(type, color, transparency, size, blurSize, angle, offset, 0D);
  }

  private Shadow(ShadowType type, Color color, int transparency, int size, double blurSize, double angle
          , double offset, double obliqueAngle) {

    this.type = type;
    this.color = color;
    this.transparency = transparency;
    this.size = size;
    this.blurSize = blurSize;
    this.angle = angle;
    this.offset = offset;

    // obliqueAngle matters only here; the seven-argument constructor passes 0, which is ignored
    // for the other types.
    if (type == ShadowType.PERSPECTIVE) {
      perspectivePosition = PerspectivePosition.determinePositionByAngle(obliqueAngle);
    } else {
      perspectivePosition = PerspectivePosition.NONE;
    }
  }

  public synchronized void writeTaggedData(TaggedWriter writer) throws IOException {

    writer.putInt32(5, type.value());

    SchemeUtils.writeColor(writer, 6, color);
    if (transparency != 0) {
      // The transparency percent is scaled to 0 to 255; 100 gives 255, which the byte cast stores
      // as the bit pattern 0xFF.
      writer.putInt08(7, (byte) ((transparency / (double) 100) * (double) 255));
    }
    if (size != 0) { writer.putInt32(8, size); }
    if (blurSize != 0D) { writer.putDouble(9, blurSize); }
    if (angle != 0D) { writer.putDouble(10, angle); }
    if (offset != 0D) { writer.putDouble(11, offset); }
    if (perspectivePosition != PerspectivePosition.NONE) { writer.putInt32(17, perspectivePosition.value()); }
  }

}
