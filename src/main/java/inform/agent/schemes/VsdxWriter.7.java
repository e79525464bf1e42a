package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;

import java.awt.Color;

public class VsdxWriter {

  private double _schemeScale = 1.0;
  private boolean _isHidden = false;
  private double _currentHeadingId = 0;
    
  private boolean _useMasterPart = false;
  private boolean _usePageMasterDefMode = false;
  private int _shapeCount = 6;
  private boolean _relationshipTestMode = false;

  PhxGraphicInsert _curInsert = null;

  private StringBuilder _visioPagesPage1Part = new StringBuilder();
  private StringBuilder _visioMastersMasterPart = new StringBuilder();
  private StringBuilder _pageMasterDef = new StringBuilder();

  private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

  private static byte getVisioHAlign(byte align) {
    switch (align) {
      case 1: 
        return 2;
      case 2: 
        return 1;
      case 3: 
        return 3;
      default: 
        return 0;
    }
  }

  private static int getVisioVAlign(int align) {
    switch (align) {
      case 1: 
        return 2;
      case 2: 
        return 1;
      default: 
        return 0;
    }
  }

  private static String repairFontName(String fontName) {
    String result = fontName.trim().replaceAll(" Cyr", "");
    if (result.length() == 0 || result.equalsIgnoreCase("txt"))
      result = "Arial";
    return result;
  }

  private static String correctText(String text) {
    if (Strings.isVoid(text)) return " ";
    StringBuilder tmp = new StringBuilder();

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': tmp.append("&lt;"); break;
        case '>': tmp.append("&gt;"); break;
        case '&': tmp.append("&amp;"); break;
        case '"': tmp.append("&quot;"); break;
        case (char) 0x2028:
          tmp.append('\n');
          break;
        default:
          tmp.append(c);
      }
    }
    return tmp.toString();
  }

  private void writeParagraph(Paragraph paragraph, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
    // In relationship test mode only the shape id of a contained paragraph is recorded
    if (_relationshipTestMode) {
      if (paragraph.ContainerID != 0.0)
        _relationshipHashTable.put(paragraph.ID, _shapeCount);
      return;
    }

    // Margins, indents and font sizes arrive in millimetres and are emitted in inches times the
    // scheme scale; 25.4 is folded in here so that after mmToInch the net factor in page mode is
    // mm times _schemeScale, e.g. 10 mm at scale 1 gives 10 * 25.4 / 25.4 = 10.
    double xSchemeScale = _schemeScale * 25.4;
    // Master shapes are written unscaled, so the factor is reset to exactly 1 and only mmToInch
    // applies.
    if (_useMasterPart) xSchemeScale = 1.0;

    // A paragraph with no lines writes nothing at all, not even an empty shape; the first line is
    // required below for the font and size.
    if ((paragraph.Lines == null) || (paragraph.Lines.isEmpty())) return;

      RectTextLine line = (RectTextLine) paragraph.Lines.get(0);
      // Paragraphs whose first line uses the Symbol font are dropped entirely.
      if (line.FontName.equalsIgnoreCase("symbol")) return;

      int xLayerIndex = getLayerIndex(paragraph);
      ShapeStyle xShapeStyle = new ShapeStyle();

      // Without an explicit font height, the size is derived from the first line's height: two
      // thirds of SideY split over the line count, e.g. SideY 9 with 3 lines gives 2.
      String xFontSize = getTrueFloatValStr(mmToInch((paragraph.lfHeight < 1e-12) ?
            2.0 * line.SideY / 3.0 / paragraph.Lines.size() : paragraph.lfHeight) * xSchemeScale);

      double angle = paragraph.TransProps == null ? 0.0 : paragraph.TransProps.Angle;
      fillShapeStyle(paragraph, xShapeStyle, parentId, parentWidth, parentHeight,
                     parentWidthCoeff, parentHeightCoeff, angle, null);

      if (!paragraph.ShowBackground) {
        xShapeStyle.fillPattern = "0";
        xShapeStyle.linePattern = "0";
      }

      // The target buffer decides which part receives the shape; master output also forces layer 0
      // regardless of the paragraph's layer.
      StringBuilder xCurrentPart;
      if (_useMasterPart) {
        xCurrentPart = _visioMastersMasterPart;
        xLayerIndex = 0;
      } else if (_curInsert != null && _usePageMasterDefMode) {
        xCurrentPart = _pageMasterDef;
      } else {
        xCurrentPart = _visioPagesPage1Part;
      }

      xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(),
          _shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY,
          xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr,
          xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX,
          xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
          xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor,
          xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern,
          xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent,
          xShapeStyle.transparentBorder));

      xCurrentPart.append(String.format(getMargnsTemplate(),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.LeftMargin) * xSchemeScale),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.RightMargin) * xSchemeScale),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.TopMargin) * xSchemeScale),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.BottomMargin) * xSchemeScale)));

      int visioVertAlign;
      if (!_useMasterPart) {
        // Inscribed auto-sized attributes inside a non-layer parent get no VerticalAlign cell,
        // leaving vertical placement to the default.
        if (!((paragraph instanceof Attribute) && ((Attribute) paragraph).Inscribe && (paragraph.AutoSize) &&
            (paragraph.ParentGB != null) && !SchemeObjectsTypes.ObjTypeIsLayer(paragraph.ParentGB.shapeType()))) {
          // While a heading is being written, every paragraph is vertically aligned with value 1
          // instead of its own VertAlign.
          if (_currentHeadingId != 0.0) {
            visioVertAlign = 1;
          } else {
            visioVertAlign = getVisioVAlign(paragraph.VertAlign);
          }
          xCurrentPart.append(String.format("<Cell V=\"%d\" N=\"VerticalAlign\"/>", visioVertAlign));
        }

        xCurrentPart.append(getShapeRelationshipContent(paragraph));
      }
      if (_isHidden) {
        xCurrentPart.append("<Cell V=\"1\" N=\"HideText\"/>");
      }

      if (paragraph.isPart() && paragraph.isFontBgColorSetted && paragraph.fontBgColor != null) {
        xCurrentPart.append(String.format("<Cell N=\"TextBkgnd\" V=\"%s\"/>", getColorCode(paragraph.fontBgColor)));
      }

      // The double-click text window is only attached to child shapes on the page, never in master
      // or page-master output.
      if (!_useMasterPart && !_usePageMasterDefMode && parentId != 0) {
        xCurrentPart.append("<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>");
      }
      if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1") && paragraph.ShowBackground) {
        xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
            xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0,
            xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
      }

      // The geometry is a fixed unit rectangle in relative coordinates
      // (0,0)-(1,0)-(1,1)-(0,1)-(0,0), so it follows whatever width and height the shape has.
      xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(),
          0, xShapeStyle.noFill, _isHidden ? 1 : 0));
      xCurrentPart.append("<Row IX=\"1\" T=\"RelMoveTo\">").append(" <Cell V=\"0\" N=\"X\"/>").append(" <Cell V=\"0\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"2\" T=\"RelLineTo\">").append(" <Cell V=\"1\" N=\"X\"/>").append(" <Cell V=\"0\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"3\" T=\"RelLineTo\">").append(" <Cell V=\"1\" N=\"X\"/>").append(" <Cell V=\"1\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"4\" T=\"RelLineTo\">").append(" <Cell V=\"0\" N=\"X\"/>").append(" <Cell V=\"1\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"5\" T=\"RelLineTo\">").append(" <Cell V=\"0\" N=\"X\"/>").append(" <Cell V=\"0\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("</Section>");

      // Plain paragraphs use a single character row from the first line; part-based paragraphs get
      // one character row per text part further down.
      if (!paragraph.isPart()) {
        String xFontName = repairFontName(line.FontName);
        Color fontColor = line.FontColor;
        String xFontColor = xShapeStyle.fontColor;

        int xBuffInt = 0;
        // Only the bold, italic and underline bits (1, 2, 4) are copied into the style; bit 8
        // becomes the separate strikethrough cell.
        if ((line.FontStyle & 1) != 0)
          xBuffInt = xBuffInt | 1;
        if ((line.FontStyle & 2) != 0)
          xBuffInt = xBuffInt | 2;
        if ((line.FontStyle & 4) != 0)
          xBuffInt = xBuffInt | 4;
        String xFontStyle = String.valueOf(xBuffInt);

        String xFontStrikethru = "0";
        if ((line.FontStyle & 8) != 0)
          xFontStrikethru = "1";
        String xFontScale = getTrueFloatValStr(paragraph.WidthScale);

        xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\"/></Section>");

        xCurrentPart.append("<Section N=\"Character\">")
            .append(String.format(getAttribChrSectnTemplate(), 0, xFontName,
              xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize,
              xFontStrikethru, xFontScale, 0,
              getTrueFloatValStr(paragraph.TransparentText / 255.0)))
            .append("</Section>");
      } else {
        xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\">");
        xCurrentPart.append(String.format("<Cell N=\"Position0\" V=\"%s\"/><Cell N=\"Alignment0\" V=\"0\"/>",
          getTrueFloatValStr(mmToInch(paragraph.TabStopPosition) * xSchemeScale)));
        xCurrentPart.append("</Row></Section>");
      }

      xCurrentPart.append("<Section N=\"Paragraph\">");

      int counter = 0;
      int cnt = paragraph.Lines.size();
      RectTextLine rtl;
      for(int i = 0; i < cnt; i++) {
        rtl = (RectTextLine) paragraph.Lines.get(i);
        if (rtl.Text == null || rtl.Text.isEmpty()) continue;

        // Consecutive lines that share a paragraph line produce one paragraph row, so counter
        // counts rows written, not lines.
        if (i != 0) {
          RectTextLine rtl2 = (RectTextLine) paragraph.Lines.get(i-1);
          if (rtl.samePL(rtl2)) continue;
        }

        if (rtl.paragraphLine == null) {
          // SpLine is written as a negative value, which Visio reads as a multiple of the font
          // size; Math.abs keeps the sign fixed whatever the stored spacing.
          String sectRowIX = "<Row IX=\"%d\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/></Row>";
          xCurrentPart.append(String.format(
            sectRowIX, counter, getTrueFloatValStr(Math.abs(paragraph.LineSpacing)),
            getVisioHAlign(paragraph.Align)));
        } else {
          RectTextLine.ParagraphLine pLine = rtl.paragraphLine;
          String sectRowIX = "<Row IX=\"%d\"><Cell N=\"SpLine\" V=\"-%s\"/><Cell N=\"HorzAlign\" V=\"%d\"/><Cell N=\"IndFirst\" V=\"%s\"/><Cell N=\"IndLeft\" V=\"%s\"/><Cell N=\"IndRight\" V=\"%s\"/><Cell N=\"SpBefore\" V=\"%s\"/><Cell N=\"SpAfter\" V=\"%s\"/></Row>";

          xCurrentPart.append(String.format(sectRowIX, counter,
            getTrueFloatValStr(Math.abs(pLine.lineSpacing)), getVisioHAlign(pLine.align),
            getTrueFloatValStr(mmToInch(pLine.firstIndent) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.leftIndent) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.rightIndent) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.spaceBefore) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.spaceAfter) * xSchemeScale)));
        }
        counter++;
      }
      xCurrentPart.append("</Section>");

      counter = 0;
      RectTextLine.PartTextLine part;
      if (!paragraph.isPart()) {
        xCurrentPart.append("<Text>");
        StringBuilder xText = new StringBuilder("");

        // Lines are joined into one text run per paragraph; a line carrying its own paragraphLine
        // closes the current run and starts a new one whose pp index is the next counter.
        for (int i = 0; i < paragraph.Lines.size(); i++) {
          rtl = (RectTextLine) paragraph.Lines.get(i);
          if (rtl.Text == null || rtl.Text.isEmpty()) continue;

          String correctedText = correctText(rtl.Text);
          // The first non-empty line only starts the buffer; if line 0 is empty, the first text
          // found later is treated by the else branch instead.
          if (i == 0) {
            xText = new StringBuilder(correctedText);
          } else {
            if (rtl.paragraphLine != null) {
              xCurrentPart.append(String.format(getAttribTextCellTemplate(), 0, 0, counter++, xText));
              xText = new StringBuilder("");
            }
            xText.append(correctedText);
          }
          // Every line, including the last, ends with a newline in the emitted text.
          xText.append("\n");
        }

        xCurrentPart.append(String.format(getAttribTextCellTemplate(), 0, 0, counter, xText));
        xCurrentPart.append("</Text>");
      } else {
        xCurrentPart.append("<Section N=\"Character\">");
        int idx = 0;
        // idx numbers character rows in the same order as the text loop below, so each text cell's
        // cp index matches the row holding its formatting; both loops must skip the same empty
        // parts.
        for (int i = 0; i < paragraph.Lines.size(); i++) {
          line = (RectTextLine) paragraph.Lines.get(i);
          if (line == null) continue;
          for (int j = 0; j < line.Parts.size(); j++) {
            part = line.Parts.get(j);
            if (part == null || Strings.isVoid(part.text)) continue;
            String xFontName = repairFontName(part.fontName);
            String xFontColor = getColorCode(part.fontColor);
            xFontSize = getTrueFloatValStr(mmToInch(part.fontHeight) * xSchemeScale);
            int xBuffInt = 0;
            if ((part.fontStyle & 1) != 0)
              xBuffInt = xBuffInt | 1;
            if ((part.fontStyle & 2) != 0)
              xBuffInt = xBuffInt | 2;
            if ((part.fontStyle & 4) != 0)
              xBuffInt = xBuffInt | 4;
            String xFontStyle = String.valueOf(xBuffInt);

            String xFontStrikethru = "0";
            if ((part.fontStyle & 8) != 0)
              xFontStrikethru = "1";
            String xFontScale = getTrueFloatValStr(paragraph.WidthScale);
            int pos = 0;
            // ssScript 1 maps to position 2 and 2 maps to 1 in the character Pos cell.
            if (part.ssScript == 1) pos = 2;
            if (part.ssScript == 2) pos = 1;

            Color fontColor = part.fontColor;
            xCurrentPart.append(String.format(getAttribChrSectnTemplate(), idx,
              xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle,
              xFontSize, xFontStrikethru, xFontScale, pos,
              getTrueFloatValStr(paragraph.TransparentText / 255.0)));
            idx++;
          }
        }
        xCurrentPart.append("</Section>");

        xCurrentPart.append("<Text>");
        idx = 0;
        for (int i = 0; i < paragraph.Lines.size(); i++) {
          line = (RectTextLine) paragraph.Lines.get(i);
          if (line == null) continue;
          // Line breaks are inserted between lines even when a line's parts are all empty.
          if (i > 0)
            xCurrentPart.append("\n");
          for (int j = 0; j < line.Parts.size(); j++) {
            part = line.Parts.get(j);
            if (part == null || Strings.isVoid(part.text)) continue;
            // The paragraph index of each part is the source line index i, not a count of written
            // paragraph rows.
            xCurrentPart.append(String.format(getAttribTextCellTemplate(), idx, 0, i, correctText(part.text)));
            idx++;
          }
        }
        xCurrentPart.append("</Text>");
      }
      xCurrentPart.append("</Shape>");
      // The angle read at the start is written back to the transform properties when it is
      // non-zero.
      if (angle != 0.0) paragraph.TransProps.Angle = angle;
  }
}
