package inform.agent.schemes;

import inform.adt.Strings;
import inform.agent.Core;

import java.awt.Color;

public class VsdxWriter
{
  private final Scheme _scheme;
  private double _schemeScale = 1.0;
  private int _fillGradientDir = 0;
  private double _fillGradientAngle = 0.0;
  private boolean _useMasterPart = false;
  private boolean _usePageMasterDefMode = false;
  PhxGraphicInsert _curInsert = null;
  GraphicBlock _primBlock = null;
  private String _pinXStrDef = "";
  private String _pinYStrDef = "";
  private String _widthStrDef = "";
  private String _heightStrDef = "";
  private boolean _isDynamicLine = false;


  private int getPenPattern(BaseShape shape)
  {
    // PenPattern -1 means the pattern is inherited. The layer is chosen from the master block, the
    // page-master insert, the shape's own layer, the insert's layer, or the cosmetic layer, in
    // that order. If no layer is found, 0 is returned.
    if (shape.PenPattern == -1)
    {
      SchemeObject xObj;
      if (_useMasterPart && _primBlock != null) {
        xObj = _scheme.layerById(_primBlock.LayerID);
        if (xObj == null) xObj = _scheme.layerById(_curInsert.LayerID);

        return ((PhxLayer)xObj.BG).PenPattern;
      }
      if ((_usePageMasterDefMode) && (_curInsert != null)) {
        return ((PhxLayer)_scheme.layerById(_curInsert.LayerID).BG).PenPattern;
      }
      xObj = _scheme.layerById(shape.LayerID);

      if (xObj == null) {
        if (_curInsert != null) xObj = _scheme.layerById(_curInsert.LayerID); else
          xObj = getCosmeticLayer();
        if (xObj == null) return 0;
      }
      return ((PhxLayer)xObj.BG).PenPattern;
    }

    return shape.PenPattern;
  }

  private static class Sides
  {
    double SideX;
    double SideY;

    public Sides(double[] Points)
    {
      if (Points == null) { SideX = 0.0d; SideY = 0.0d; return; }

      // Fewer than two points give no extent, so both sides stay 0. An odd trailing coordinate is
      // ignored because the loop reads pairs.
      if (Points.length / 2 < 2) { SideX = 0.0d; SideY = 0.0d; return; }

      double xmin = Points[0];
      double ymin = Points[1];
      double xmax = Points[0];
      double ymax = Points[1];
      for (int i = 0; i < Points.length; i += 2)
      {
        if (xmin > Points[i]) xmin = Points[i];
        if (xmax < Points[i]) xmax = Points[i];
        if (ymin > Points[i + 1]) ymin = Points[i + 1];
        if (ymax < Points[i + 1]) ymax = Points[i + 1];
      }

      SideX = xmax - xmin;
      // SideY is ymin - ymax, so it is zero or negative; fillShapeStyle takes the absolute value
      // after converting to inches, so the sign never reaches the output.
      SideY = ymin - ymax;
    }
  }

  /**
   * Line cap 1 maps to 0 and 2 stays 2. Every other value, including 0, maps to 1.
   */
  private int convertLineCap(int lineCap)
  {
    switch (lineCap)
    {
    case 1:
      return 0;
    case 2:
      return 2;
    }
    return 1;
  }

  private void addEm(EmbeddedText et, StringBuilder xCurrentPart)
  {

    if ((et.Lines == null) || (et.Lines.isEmpty())) return;

    xCurrentPart.append("<Text>");
    int idx = 0;
    // In part mode, each non-empty text part gets its own index, and this index must match the idx
    // used in fillEmStyle so that text runs line up with character rows. Lines are separated by a
    // newline only when i > 0.
    if (et.isPart()) {
      int cnt = et.Lines.size();
      int cntj;
      for (int i = 0; i < cnt; i++) {
        RectTextLine line = (RectTextLine)et.Lines.get(i);
        if (line == null) continue;
        if (i > 0) xCurrentPart.append("\n");
        cntj = line.Parts.size();
        for (int j = 0; j < cntj; j++) {
          RectTextLine.PartTextLine part = line.Parts.get(j);
          if ((part == null) || (Strings.isVoid(part.text))) continue;
          xCurrentPart.append(String.format(getAttribTextCellTemplate(), new Object[] { Integer.valueOf(idx), Integer.valueOf(0), Integer.valueOf(0), correctText(part.text) }));

          idx++;
        }
      }
    }
    else
    {
      StringBuilder xText = new StringBuilder("");

      int count = et.Lines.size();
      // Lines are joined with newlines into a single text cell with index 0, matching the single
      // character row written by fillEmStyle.
      if (count > 1)
      {
        for (int i = 0; i < count; i++) {
          RectTextLine line = (RectTextLine)et.Lines.get(i);

          String text = correctText(line.Text);
          if (i == 0) {
            xText = new StringBuilder(text); continue;
          }
          xText.append("\n").append(text);
        }
      }
      else {
        RectTextLine line = (RectTextLine)et.Lines.get(0);
        String text = correctText(line.Text);
        xText = new StringBuilder(text);
      }
      xCurrentPart.append(String.format(getAttribTextCellTemplate(), new Object[] { Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), xText }));
    }

    xCurrentPart.append("</Text>");
  }

  private void fillEmStyle(EmbeddedText et, StringBuilder xCurrentPart)
  {
    // Outside master parts, sizes in millimetres are multiplied by schemeScale*25.4. Inside a
    // master part the scale is fixed at 1.
    double xSchemeScale = this._schemeScale * 25.4D;
    if (_useMasterPart) xSchemeScale = 1.0D;
    if ((et.Lines == null) || (et.Lines.isEmpty())) return;

    RectTextLine firstLine = (RectTextLine)et.Lines.get(0);
    // The Symbol font gets no paragraph or character section at all.
    if (firstLine.FontName.equalsIgnoreCase("symbol")) {
      return;
    }

    // Only vertical alignments 0..2 produce a VerticalAlign cell. Other values leave the default.
    switch (et.VertAlign)
    {
    case 0:
    case 1:
    case 2:
      String va = "<Cell N=\"VerticalAlign\" V=\"%d\"/>";
      xCurrentPart.append(String.format(va, new Object[] { Integer.valueOf(getVisioVAlign(et.VertAlign)) }));
    }

    String paragraphTemplate = getShapePageShapeParagraphHeaderTemplate();

    xCurrentPart.append(String.format(paragraphTemplate, new Object[] { getTrueFloatValStr(Math.abs(et.LineSpacing)), Byte.valueOf(getVisioHAlign(et.Align)) }));

    xCurrentPart.append("<Section N=\"Character\">");
    if (et.isPart()) {
      int idx = 0;
      int cnt = et.Lines.size();
      int cntj;
      for (int i = 0; i < cnt; i++) {
        RectTextLine line = (RectTextLine)et.Lines.get(i);
        if (line == null) continue;
        cntj = line.Parts.size();
        for (int j = 0; j < cntj; j++) {
          RectTextLine.PartTextLine part = line.Parts.get(j);
          if ((part == null) || (Strings.isVoid(part.text)))
          {
            continue;
          }String xFontName = repairFontName(part.fontName);

          String xFontColor = getColorCode(part.fontColor);

          String xFontSize = getTrueFloatValStr(mmToInch(part.fontHeight) * xSchemeScale);

          // Only the low three style bits (bold, italic, underline) are copied into the style
          // value. Bit 0x8 is emitted separately as strikethrough.
          int xBuffInt = 0;
          if ((part.fontStyle & 0x1) != 0) xBuffInt |= 1;
          if ((part.fontStyle & 0x2) != 0) xBuffInt |= 2;
          if ((part.fontStyle & 0x4) != 0) xBuffInt |= 4;
          String xFontStyle = String.valueOf(xBuffInt);

          String xFontStrikethru = "0";
          if ((part.fontStyle & 0x8) != 0) xFontStrikethru = "1";

          String xFontScale = getTrueFloatValStr(et.WidthScale);

          // ssScript 1 maps to position 2 and ssScript 2 maps to position 1. Any other value stays
          // 0.
          int pos = 0;
          if (part.ssScript == 1) pos = 2;
          if (part.ssScript == 2) pos = 1;
          Color fontColor = part.fontColor;
          xCurrentPart.append(String.format(getAttribChrSectnTemplate(), new Object[] { Integer.valueOf(idx), xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, Integer.valueOf(pos), getTrueFloatValStr(et.TransparentText / 255.0D) }));

          idx++;
        }
      }
    } else {
      String xFontName = repairFontName(firstLine.FontName);

      String xFontColor = getColorCode(firstLine.FontColor);

      // If lfHeight is effectively zero, the font height is estimated as two thirds of the first
      // line's height divided by the line count. For example, SideY 9 with 3 lines gives 2 mm.
      String xFontSize = getTrueFloatValStr(mmToInch(et.lfHeight < 1.0E-012D ? 2.0D * firstLine.SideY / 3.0D / et.Lines.size() : et.lfHeight) * xSchemeScale);

      int xBuffInt = 0;
      if ((firstLine.FontStyle & 0x1) != 0) xBuffInt |= 1;
      if ((firstLine.FontStyle & 0x2) != 0) xBuffInt |= 2;
      if ((firstLine.FontStyle & 0x4) != 0) xBuffInt |= 4;
      String xFontStyle = String.valueOf(xBuffInt);

      String xFontStrikethru = "0";
      if ((firstLine.FontStyle & 0x8) != 0) xFontStrikethru = "1";

      String xFontScale = getTrueFloatValStr(et.WidthScale);
      Color fontColor = firstLine.FontColor;
      xCurrentPart.append(String.format(getAttribChrSectnTemplate(), new Object[] { Integer.valueOf(0), xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, Integer.valueOf(0), getTrueFloatValStr(et.TransparentText / 255.0D) }));
    }

    xCurrentPart.append("</Section>");
  }

  private void fillShapeStyle(BaseShape shape, ShapeStyle shapeStyle, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff, double orgAngle, double[] pts)
  {
    double xSchemeScale = this._schemeScale * 25.4D;
    if (_useMasterPart) xSchemeScale = 1.0D;

    PhxLayer xLayer;
    if (!_useMasterPart && !_usePageMasterDefMode)
    {
      SchemeObject xObj = _scheme.layerById(shape.LayerID);

      if (xObj == null) {
        if (_curInsert != null) xObj = _scheme.layerById(_curInsert.LayerID); else
          xObj = getCosmeticLayer();
        // Without any layer the shape is logged and skipped, so the shapeStyle fields are left
        // unset.
        if (xObj == null) {
          Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
          return;
        }
      }
      xLayer = (PhxLayer)xObj.BG;
    }
    else if (_useMasterPart) {
      SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
      if (xObj == null) xObj = _scheme.layerById(_curInsert.LayerID);
      xLayer = (PhxLayer)xObj.BG;
    }
    else { xLayer = (PhxLayer)_scheme.layerById(_curInsert.LayerID).BG;
    }

    Color xColor;
    Color xPColor;
    if (shape.pColor == null) xPColor = xLayer.pColor; else
      xPColor = shape.pColor;

    int xBrushPattern = getBrushPattern(shape);

    Color xBkColor;
    // Open polylines and solid brushes (pattern 1) take both colours from the layer only when
    // BrushPattern is -1. Otherwise each null colour falls back to the layer separately.
    if (((shape instanceof Polyline)) && (!(shape instanceof Region)) && (!(shape instanceof Polygon)) || (xBrushPattern == 1))
    {
      if (shape.BrushPattern == -1) {
        xColor = xLayer.bColor;
        xBkColor = xLayer.BkColor;
      } else {
        xColor = shape.bColor;
        xBkColor = shape.BkColor;
      }
    }
    else
    {
      if (shape.bColor == null) xColor = xLayer.bColor; else
        xColor = shape.bColor;
      if (shape.BkColor == null) xBkColor = xLayer.BkColor; else
        xBkColor = shape.BkColor;
    }
    // Null colours default to white so that getColorCode always receives a value.
    if (xColor == null) xColor = Color.WHITE;
    if (xBkColor == null) xBkColor = Color.WHITE;

    Color xFontColor = Color.BLACK;
    if ((shape instanceof Paragraph)) {
      xFontColor = ((Paragraph)shape).getFontColor();
      if (xFontColor == null) xFontColor = xLayer.FontColor;
    }

    int xNoFill = 0;
    // Open polylines and pies of PieType 0 are written without a fill.
    if ((((shape instanceof Pie)) && (((Pie)shape).PieType == 0)) || (((shape instanceof Polyline)) && (!(shape instanceof Polygon)) && (!(shape instanceof Region)))) xNoFill = 1;

    int xLinePattern = convertLinePattern(getPenPattern(shape));

    int xLineCap = convertLineCap(shape.LineCap);

    shapeStyle.transparent = "";
    // Transparency comes from the layer when TransparentByLayer is set, otherwise from the shape.
    // It is written as a 0..1 fraction, so 255 becomes 1 and 128 becomes about 0.502.
    if ((shape.Transparent != 0) || ((shape.TransparentByLayer) && (xLayer.Transparent != 0)))
    {
      double transparent = shape.TransparentByLayer ? xLayer.Transparent : shape.Transparent;

      String transpVal = getTrueFloatValStr(transparent / 255.0D);
      shapeStyle.transparent = String.format("   <Cell N=\"FillForegndTrans\" V=\"%s\"/><Cell N=\"FillBkgndTrans\" V=\"%s\"/>", new Object[] { transpVal, transpVal });
    }

    shapeStyle.transparentBorder = "";
    if ((shape.TransparentBorder != 0) || ((shape.TransparentBorderByLayer) && (xLayer.TransparentBorder != 0)))
    {
      double transparent = shape.TransparentBorderByLayer ? xLayer.TransparentBorder : shape.TransparentBorder;

      String transpVal = getTrueFloatValStr(transparent / 255.0D);
      shapeStyle.transparentBorder = String.format("  <Cell N=\"LineColorTrans\" V=\"%s\"/>", new Object[] { transpVal });
    }

    int xFillPattern = convertFillPattern(xBrushPattern);

    int xFillGradientDir = this._fillGradientDir;
    double xFillGradientAngle = this._fillGradientAngle;
    int xFillGradientEnabled = 0;
    // Any brush pattern above 1000 enables the gradient fill.
    if (xBrushPattern > 1000) xFillGradientEnabled = 1;

    Color xColorRowIX0;
    Color xColorRowIX1;
    Color xColorRowIX2;
    String xStopPositionIX1;
    // Gradient codes choose the three colour stops. Odd codes 10011..10017 run
    // background-foreground-background, and even codes 10012..10018 run the reverse, both with the
    // middle stop at 0.5. Code 10020 runs background then foreground.
    switch (xBrushPattern)
    {
    case 10011:
    case 10013:
    case 10015:
    case 10017:
      xColorRowIX0 = xBkColor;
      xColorRowIX1 = xColor;
      xColorRowIX2 = xBkColor;
      xStopPositionIX1 = "0.5";
      break;
    case 10012:
    case 10014:
    case 10016:
    case 10018:
      xColorRowIX0 = xColor;
      xColorRowIX1 = xBkColor;
      xColorRowIX2 = xColor;
      xStopPositionIX1 = "0.5";
      break;
    case 10020:
      xColorRowIX0 = xBkColor;
      xColorRowIX1 = xColor;
      xColorRowIX2 = xColor;
      xStopPositionIX1 = "1";
      break;
    default:
      xColorRowIX0 = xColor;
      xColorRowIX1 = xBkColor;
      xColorRowIX2 = xBkColor;
      xStopPositionIX1 = "1";
    }

    double xLineWeight;
    // A line width of -1 means the width is taken from the layer.
    if (shape.lWidth == -1.0D) xLineWeight = mmToInch(xLayer.lWidth); else
      xLineWeight = mmToInch(shape.lWidth);
    xLineWeight *= xSchemeScale;

    double xPropCenterX = shape.TransProps == null ? 0.0D : shape.TransProps.CenterX;
    double xPropCenterY = shape.TransProps == null ? 0.0D : shape.TransProps.CenterY;
    double xPropScaleX = shape.TransProps == null ? 1.0D : shape.TransProps.ScaleX;
    double xPropScaleY = shape.TransProps == null ? 1.0D : shape.TransProps.ScaleY;

    // The angle is normalised, converted from degrees to radians and negated. For example, 90
    // becomes -pi/2.
    double xAngle = -SchemeEngine.NormAngle(orgAngle) * 3.141592653589793D / 180.0D;

    double xLocPinXOffset = mmToInch(xPropCenterX) * parentWidthCoeff * Math.abs(xPropScaleX);
    double xLocPinYOffset = mmToInch(xPropCenterY) * parentHeightCoeff * Math.abs(xPropScaleY);

    double xWidth;
    double xHeight;
    if ((shape instanceof Rectangle)) {
      double sideX = ((Rectangle)shape).SideX;
      if ((shape instanceof Paragraph))
      {
        Paragraph para = (Paragraph)shape;
        sideX = Math.max(sideX, para.exportSidesX);
      }
      xWidth = sideX * Math.abs(xPropScaleX);
      xHeight = ((Rectangle)shape).SideY * Math.abs(xPropScaleY);
    } else {
      VsdxWriter.Sides sides = new VsdxWriter.Sides(pts);
      xWidth = sides.SideX;
      xHeight = sides.SideY;
    }

    // When the points or rectangle sides give zero in both directions, the shape's
    // Left/Right/Top/Bottom bounds are used instead, taking the larger minus the smaller.
    if ((SchemeUtils.isEqual(xWidth, 0.0D)) && (SchemeUtils.isEqual(xHeight, 0.0D))) {
      xWidth = shape.Left > shape.Right ? shape.Left - shape.Right : shape.Right - shape.Left;
      xHeight = shape.Top > shape.Bottom ? shape.Top - shape.Bottom : shape.Bottom - shape.Top;
    }

    xWidth = Math.abs(mmToInch(xWidth)) * parentWidthCoeff;
    xHeight = Math.abs(mmToInch(xHeight)) * parentHeightCoeff;

    double xLocPinX = xWidth / 2.0D - xLocPinXOffset;
    double xLocPinY = xHeight / 2.0D + xLocPinYOffset;

    double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth / 2.0D;
    // OrgY is negated because the page Y axis runs the other way. Half the parent size is added so
    // the pin is measured from the parent's corner rather than its centre.
    double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight / 2.0D;

    // For dimension types 0 and 1, the pin of an open polyline is the midpoint of its first two
    // points. For example, (0,0) and (10,4) give an origin of (5,2) in millimetres before
    // conversion.
    if ((pts != null) && ((shape instanceof Polyline)) && (!(shape instanceof Region)) && (!(shape instanceof Polygon)) && ((shape.ParentGB instanceof Dimension)) && ((((Dimension)shape.ParentGB).getDimType() == 0) || (((Dimension)shape.ParentGB).getDimType() == 1)))
    {
      double xDimOrgX = (pts[0] + pts[2]) / 2.0D;
      double xDimOrgY = (pts[1] + pts[3]) / 2.0D;
      xPinX = mmToInch(xDimOrgX) * parentWidthCoeff + parentWidth / 2.0D;
      xPinY = mmToInch(xDimOrgY) * parentHeightCoeff + parentHeight / 2.0D;
    }

    if ((shape instanceof Attribute)) {
      Attribute att = (Attribute)shape;
      // An inscribed attribute inside a parent takes the parent's full size. Its local pin is set
      // to its own pin, and both offsets are cleared.
      if ((att.Inscribe) && (parentId != 0)) {
        xLocPinX = xPinX;
        xLocPinY = xPinY;
        xLocPinXOffset = 0.0D;
        xLocPinYOffset = 0.0D;

        xWidth = parentWidth;
        xHeight = parentHeight;
      }
    }
    shapeStyle.locPinXOffsetN = xLocPinXOffset;
    shapeStyle.locPinYOffsetN = xLocPinYOffset;

    shapeStyle.pinXFStr = "";
    shapeStyle.pinYFStr = "";
    shapeStyle.widthFStr = "";
    shapeStyle.heightFStr = "";

    shapeStyle.locPinXFStr = " F=\"Width*0.5\"";
    shapeStyle.locPinYFStr = " F=\"Height*0.5\"";
    // A proportional LocPin formula is written only when the centre offset is non-zero and the
    // width is above 1e-5, which also avoids dividing by zero. Otherwise the default Width*0.5 is
    // kept. For example, a width of 2 with LocPin 1.5 gives Width*0.75.
    if ((Math.abs(xLocPinXOffset) > 1.0E-012D) && (xWidth > 1.0E-005D)) shapeStyle.locPinXFStr = String.format(" F=\"Width*%s\"", new Object[] { getTrueFloatValStr(xLocPinX / xWidth) });
    if ((Math.abs(xLocPinYOffset) > 1.0E-012D) && (xHeight > 1.0E-005D)) { shapeStyle.locPinYFStr = String.format(" F=\"Height*%s\"", new Object[] { getTrueFloatValStr(xLocPinY / xHeight) });
    }
    // Inside a parent sheet, the pin and size are written as fractions of that sheet's width or
    // height. This only happens when the parent dimension exceeds 1e-5.
    if (parentId != 0) {
      if (parentWidth > 1.0E-005D) {
        shapeStyle.pinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xPinX / parentWidth) });

        shapeStyle.widthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xWidth / parentWidth) });
      }

      if (parentHeight > 1.0E-005D) {
        shapeStyle.pinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xPinY / parentHeight) });

        shapeStyle.heightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xHeight / parentHeight) });
      }
    }

    // Connection-point defaults take precedence over the parent-relative formulas computed above.
    // A dynamic line always drops the LocPin formulas.
    if (getConnPointDef(shape, -1)) {
      shapeStyle.pinXFStr = _pinXStrDef;
      shapeStyle.pinYFStr = _pinYStrDef;
      if (_isDynamicLine) {
        shapeStyle.locPinXFStr = "";
        shapeStyle.locPinYFStr = "";
      }
      shapeStyle.widthFStr = _widthStrDef;
      shapeStyle.heightFStr = _heightStrDef;
    } else if (_isDynamicLine) {
      shapeStyle.locPinXFStr = "";
      shapeStyle.locPinYFStr = "";
    }

    shapeStyle.pinXN = xPinX;
    shapeStyle.pinYN = xPinY;
    shapeStyle.locPinXN = xLocPinX;
    shapeStyle.locPinYN = xLocPinY;
    shapeStyle.widthN = xWidth;
    shapeStyle.heightN = xHeight;

    shapeStyle.pinX = getTrueFloatValStr(xPinX);
    shapeStyle.pinY = getTrueFloatValStr(xPinY);
    shapeStyle.width = getTrueFloatValStr(xWidth);
    shapeStyle.height = getTrueFloatValStr(xHeight);
    shapeStyle.locPinX = getTrueFloatValStr(xLocPinX);
    shapeStyle.locPinY = getTrueFloatValStr(xLocPinY);
    shapeStyle.angle = getTrueFloatValStr(xAngle);
    shapeStyle.color = getColorCode(xColor);
    shapeStyle.bkColor = getColorCode(xBkColor);
    shapeStyle.pColor = getColorCode(xPColor);
    shapeStyle.fontColor = getColorCode(xFontColor);
    shapeStyle.lineWeight = getTrueFloatValStr(xLineWeight);
    shapeStyle.linePattern = String.valueOf(xLinePattern);
    shapeStyle.lineCap = xLineCap;
    shapeStyle.fillPattern = String.valueOf(xFillPattern);
    shapeStyle.fillGradientDir = String.valueOf(xFillGradientDir);
    shapeStyle.fillGradientAngle = getTrueFloatValStr(xFillGradientAngle);
    shapeStyle.fillGradientEnabled = String.valueOf(xFillGradientEnabled);
    shapeStyle.colorRowIX0 = getColorCode(xColorRowIX0);
    shapeStyle.colorRowIX1 = getColorCode(xColorRowIX1);
    shapeStyle.stopPositionIX1 = xStopPositionIX1;
    shapeStyle.colorRowIX2 = getColorCode(xColorRowIX2);
    shapeStyle.noFill = String.valueOf(xNoFill);
  }
}
