package inform.agent.schemes.converters.vsdx.themes.types.simple;

/**
 * Alignment of a rectangle relative to the shape (ST_RectAlignment of DrawingML), e.g. the anchor
 * of a reflection or an outer shadow.
 */
public enum RectAlignment {
  TOP_LEFT("tl"),
  TOP("t"),
  TOP_RIGHT("tr"),
  LEFT("l"),
  CENTER("ctr"),
  RIGHT("r"),
  BOTTOM_LEFT("bl"),
  BOTTOM("b"),
  BOTTOM_RIGHT("br");

  private final String code;

  RectAlignment(String code) {
    this.code = code;
  }

  /**
   * @param value The attribute value, one of tl, t, tr, l, ctr, r, bl, b, br.
   */
  public static RectAlignment parseRectAlignment(String value) {
    // Codes are compared case-sensitively; a null value matches nothing and also ends in the
    // exception.
    for (RectAlignment alignment : values()) {
      if (alignment.code.equals(value)) {
        return alignment;
      }
    }
    throw new IllegalArgumentException("value " + value + " is not a valid rectangle alignment");
  }
}
