package inform.agent.schemes;
import inform.adt.collections.DoubleIntegerMap;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import java.awt.geom.AffineTransform;

public class VsdxWriter {

    private String _beginXYEndXYDef = "";

    private SchemePage _currentPage = null;
    private boolean _isHidden = false;

    /*Called for each JumpRow for polyline.*/
    private String createJumpRow(ShapeStyle style, int jumpType, double[] points, int startPoint, int cntPoint, int rowIdx,
                                 double width, double height, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        // A null result means no row is written; callers must skip it.
        if (height == 0 || width == 0) return null;

        int idx;
        double x, y;

        StringBuilder sb = new StringBuilder();
        StringBuilder func = new StringBuilder();
        switch (jumpType) {
            case 0:
                sb.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", rowIdx));
                break;
            case 1:
                sb.append(String.format("<Row T=\"ArcTo\" IX=\"%d\">", rowIdx));
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                sb.append(String.format("<Row T=\"PolylineTo\" IX=\"%d\">", rowIdx));
                func.append("POLYLINE(0, 0");
                // A PolylineTo needs at least one intermediate point besides its end point, so
                // runs of one point or fewer produce no row.
                if (cntPoint <= 1)
                    return null;
                for (int i = 0; i < cntPoint - 1; i++) {
                    idx = (startPoint + i) * 2;
                    // Each point is mapped from parent millimetres to inches, scaled by the parent
                    // coefficients, and then shifted into this shape's local frame; the same
                    // formula is used for every point in this method so the rows line up.
                    x = -style.pinXN + width / 2.0 - style.locPinXOffsetN + mmToInch(points[idx]) * parentWidthCoeff + parentWidth / 2.0;
                    y = -style.pinYN + height / 2.0 + style.locPinYOffsetN + mmToInch(points[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                    // POLYLINE coordinates are written as fractions of the shape width and height,
                    // which is why zero width or height returns null at the top instead of
                    // dividing by zero.
                    func.append(", ").append(getTrueFloatValStr(x / width)).append(", ").append(getTrueFloatValStr(y / height));
                }
                func.append(")");
                break;
        }

        // The end point of a row is the last point of its run (startPoint + cntPoint - 1); an
        // ArcTo instead ends one point further on, at startPoint + cntPoint, so its run covers the
        // arc's control span.
        idx = (jumpType == 1 ? (startPoint + cntPoint) : (startPoint + cntPoint - 1)) * 2;
        x = -style.pinXN + width / 2.0 - style.locPinXOffsetN + mmToInch(points[idx]) * parentWidthCoeff + parentWidth / 2.0;
        y = -style.pinYN + height / 2.0 + style.locPinYOffsetN + mmToInch(points[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
        sb.append(String.format("<Cell N=\"X\" V=\"%s\"/>", getTrueFloatValStr(x)))
                .append(String.format("<Cell N=\"Y\" V=\"%s\"/>", getTrueFloatValStr(y)));

        String strFunc = func.toString();
        if (!strFunc.isEmpty()) sb.append(String.format("<Cell N=\"A\" F=\"%s\"/>", strFunc));
        else if (jumpType == 1) {
            // An ArcTo takes its start from the point just before the run, so startPoint must be
            // at least 1 for arcs; the assert checks that this pair lies inside the array.
            idx = (startPoint - 1) * 2;
            assert (idx >= 0 && idx < (points.length - 1));
            double x0 = -style.pinXN + width / 2.0 - style.locPinXOffsetN + mmToInch(points[idx]) * parentWidthCoeff + parentWidth / 2.0;
            double y0 = -style.pinYN + height / 2.0 + style.locPinYOffsetN + mmToInch(points[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
            // The bow A is half the chord length: for endpoints 2 inches apart the bow is 1 inch.
            // Its sign picks the side the arc bulges to, negated when the chord runs left to
            // right, or straight up when x is equal, so jumps keep one orientation.
            double r = SchemeUtils.distance(x0, y0, x, y) / 2;
            if (x0 < x) r = -r;
            else if (x0 == x && y0 < y) r = -r;
            sb.append(String.format("<Cell N=\"A\" V=\"%s\"/>", getTrueFloatValStr(r)));
        }

        sb.append("</Row>");
        return sb.toString();
    }

    PhxGraphicInsert _curInsert = null;

    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private boolean _useMasterPart = false;
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private boolean _usePageMasterDefMode = false;
    private StringBuilder _pageMasterDef = new StringBuilder();
    private int _shapeCount = 6;
    private int _pageMasterDefID = 0;
    private boolean _relationshipTestMode = false;
    private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

    /**
     * Fills points (with y negated) and segments (point counts per run) for a line with jumps, and
     * returns true only when there is something more than the leading segment to write. Both lists
     * are cleared first, so on a false return they may hold partial data.
     */
    private boolean getSegmentsWithJump(Polyline line, DoubleList points, IntegerList segments) {
        assert ((points != null));
        assert ((segments != null));
        assert ((line != null));
        points.clear();
        segments.clear();

        if (_currentPage == null || line.Points == null || line.PointsWithJump == null)
            return false;

        int idx;
        // With jump type 1 the stored points and counts are used unchanged; only y is flipped.
        if (_currentPage.LineJumpType == 1) {    // points with jumps are taken as they are
            idx = 0;
            while (idx < (line.PointsWithJump.length - 1)) {
                double x = line.PointsWithJump[idx++];
                double y = line.PointsWithJump[idx++];
                points.add(x);
                points.add(-y);
            }

            for (int v : line.PointsCounts)
                segments.add(v);

            return true;
        }
        // Every other jump type is split into alternating runs: segmentJumpLen points for the jump
        // itself, then one point of straight line after it. Unknown types give false.
        int segmentAfterJumpLen = 1;
        int segmentJumpLen;
        switch (_currentPage.LineJumpType) {
            case 0:
                segmentJumpLen = 1;
                break;
            case 2:
                segmentJumpLen = 3;
                break;
            case 3:
                segmentJumpLen = 2;
                break;
            case 4:
                segmentJumpLen = 3;
                break;
            case 5:
                segmentJumpLen = 4;
                break;
            case 6:
                segmentJumpLen = 5;
                break;
            case 7:
                segmentJumpLen = 6;
                break;
            case 8:
                segmentJumpLen = 7;
                break;
            default:
                return false;
        }

        AffineTransform tm = SchemeEngine.GenTransform(line);
        double[] transformPoints = SchemeEngine.MulPointsTM(tm, line.Points);
        BaseGraphic.RealPoint p1 = new BaseGraphic.RealPoint();
        BaseGraphic.RealPoint p2 = new BaseGraphic.RealPoint();

        int i = 0, j = 0;
        int segmentLen = 0;
        // Walks the transformed original points and the points with jumps together; the leading
        // segment ends at the first point where they differ, which is where the first jump starts,
        // and that differing point is included in it.
        while ((i < (transformPoints.length - 1)) && (j < (line.PointsWithJump.length - 1))) {
            p1.X = transformPoints[i++];
            p1.Y = transformPoints[i++];
            p2.X = line.PointsWithJump[j++];
            p2.Y = line.PointsWithJump[j++];
            segmentLen++;
            points.add(p2.X);
            points.add(-p2.Y);
            if (!SchemeUtils.isEqual(p1, p2, 1e-9))        // searching first different point for jump segment
                break;
        }

        // If the very first points differ there is no leading straight part, and the line is not
        // written with jumps.
        if (segmentLen == 1)
            return false;

        segments.add(segmentLen);
        assert (points.size() == segmentLen + segmentLen);
        double lastX = p2.X, lastY = p2.Y;

        // Continues after the leading segment, dropping a point equal to the one before it so that
        // zero-length steps do not shift the run lengths.
        idx = segmentLen + segmentLen;      // adding all intermediate points except duplicates
        while (idx < (line.PointsWithJump.length - 1)) {
            double x = line.PointsWithJump[idx++];
            double y = line.PointsWithJump[idx++];
            if (SchemeUtils.isEqual(lastX, x) && SchemeUtils.isEqual(lastY, y))
                continue;
            points.add(x);
            points.add(-y);
            lastX = x;
            lastY = y;
        }

        i = segmentLen;         // correcting segments structure
        int totalPoints = points.size() / 2;
        // Adds whole jump/after-jump pairs while a full pair still fits. For example, with a
        // leading segment of 3, segmentJumpLen 3 and 10 points in total, max is 6, so one pair is
        // added (i becomes 7) and the loop stops.
        int max = totalPoints - segmentJumpLen - segmentAfterJumpLen;
        while (i <= max) {
            segments.add(segmentJumpLen);
            i += segmentJumpLen;
            segments.add(segmentAfterJumpLen);
            i += segmentAfterJumpLen;
        }

        // Leftover points are folded into the last after-jump run: in the example above, 10 - 7 +
        // 1 gives that run 4 points instead of 1.
        if (i < totalPoints)
            segments.set(segments.size() - 1, totalPoints - i + segmentAfterJumpLen);

        // More than two segments means at least one jump pair was found beyond the leading one.
        return (segments.size() > 2);
    }

    private String getShapePageShapeDynamicLineTemplate() {
        StringBuilder template = new StringBuilder();
        template.append("<Shape ID=\"%d\" NameU=\"Dynamic connector\" Name=\"Динамическая соединительная линия\" Type=\"Shape\" Master=\"%d\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   <Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("   <Cell N=\"FillBkgnd\" V=\"%s\"/>")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>")
                .append("   <Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%d\"/>")
                .append("   <Cell N=\"FillPattern\" V=\"%s\"/>")
                .append("   %s");

        return template.toString();
    }

    private void writePolygon(Polygon polygon, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        // In relationship test mode nothing is written; only shapes inside a container are mapped
        // from their ID to the shape number they would get. The same rule holds in each write
        // method below.
        if (_relationshipTestMode) {
            if (polygon.ContainerID != 0)
                _relationshipHashTable.put(polygon.ID, _shapeCount);
            return;
        }

        double[] points = polygon.Points;
        double angle = polygon.TransProps == null ? 0 : polygon.TransProps.Angle;
        // The rotation angle is cleared before the transform so that the points come out unrotated
        // and the angle is written as a separate shape cell; it is put back after writing, so the
        // object is unchanged afterwards. Every exit path must restore it.
        if (angle != 0) polygon.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polygon), points);
        // Odd indices hold y values; they are negated because the drawing's y axis points the
        // other way from the schemes' one.
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(polygon, pts, polygon.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) polygon.TransProps.Angle = angle;
    }

    private void writeRegion(Region region, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (region.ContainerID != 0)
                _relationshipHashTable.put(region.ID, _shapeCount);
            return;
        }

        // Fewer than two coordinate pairs cannot form a region, so nothing is written.
        if (region.Points == null || region.Points.length <= 2)
            return;

        double angle = region.TransProps == null ? 0 : region.TransProps.Angle;
        if (angle != 0) region.TransProps.Angle = 0;
        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(region), region.Points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(region, pts, region.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) region.TransProps.Angle = angle;
    }

    private void writeSpline(Spline spline, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (spline.ContainerID != 0)
                _relationshipHashTable.put(spline.ID, _shapeCount);
            return;
        }

        double angle = spline.TransProps == null ? 0 : spline.TransProps.Angle;
        if (angle != 0) spline.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(spline), spline.Points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(spline, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) spline.TransProps.Angle = angle;
    }

    private void writePolyline(Polyline polyline, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (polyline.ContainerID != 0)
                _relationshipHashTable.put(polyline.ID, _shapeCount);
            return;
        }

        double[] points = polyline.Points;
        double angle = polyline.TransProps == null ? 0 : polyline.TransProps.Angle;
        if (angle != 0) polyline.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(polyline, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) polyline.TransProps.Angle = angle;
    }

    private void writePie(Pie pie, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (pie.ContainerID != 0)
                _relationshipHashTable.put(pie.ID, _shapeCount);
            return;
        }

        byte pieType = pie.PieType;

        double sideX = Math.abs(pie.SideX);
        double sideY = Math.abs(pie.SideY);

        // Slices + 1 points are generated, and the start and end angles are negated and swapped to
        // match the flipped y axis.
        double[] points = SchemeEngine.SidesToPie(sideX, sideY, pie.Slices + 1, pieType, -pie.EndAngle, -pie.StartAngle);
        double angle = pie.TransProps == null ? 0 : pie.TransProps.Angle;
        if (angle != 0) pie.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(pie), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(pie, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) pie.TransProps.Angle = angle;
    }

    /**
     * An Ellipse geometry row can only describe a plain axis-aligned ellipse around its pin, so
     * any scale other than 1, any skew or any shifted centre forces a polygon. A missing
     * TransProps counts as a plain ellipse.
     */
    private boolean isNeedWriteEllipseAsPolygon(Ellipse ellipse) {
        double skewX = ellipse.TransProps == null ? 0 : ellipse.TransProps.SkewX;
        double skewY = ellipse.TransProps == null ? 0 : ellipse.TransProps.SkewY;
        double scaleX = ellipse.TransProps == null ? 1 : ellipse.TransProps.ScaleX;
        double scaleY = ellipse.TransProps == null ? 1 : ellipse.TransProps.ScaleY;
        double cx = ellipse.TransProps == null ? 0 : ellipse.TransProps.CenterX;
        double cy = ellipse.TransProps == null ? 0 : ellipse.TransProps.CenterY;
        return scaleX != 1 || scaleY != 1 || skewX != 0 || skewY != 0 || cx != 0 || cy != 0;
    }

    private void writeEllipse(Ellipse ellipse, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (ellipse.ContainerID != 0)
                _relationshipHashTable.put(ellipse.ID, _shapeCount);
            return;
        }

        double[] points = SchemeEngine.SidesToEllipse(ellipse.SideX, ellipse.SideY, ellipse.Slices);
        double angle = ellipse.TransProps == null ? 0 : ellipse.TransProps.Angle;
        if (angle != 0) ellipse.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(ellipse), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        // Scaled, skewed or off-center ellipses are written as polygons instead of an Ellipse row.
        if (isNeedWriteEllipseAsPolygon(ellipse)) {
            writeAsPolygon(ellipse, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);
            if (angle != 0) ellipse.TransProps.Angle = angle;
            return;
        }

        int xLayerIndex = getLayerIndex(ellipse);
        final ShapeStyle xShapeStyle = new ShapeStyle();

        fillShapeStyle(ellipse, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        // In page master definition mode, inside an insert, the shape goes only into the master
        // definition with no text, relationships or glue points, and the method returns early
        // after restoring the angle.
        if (_curInsert != null && _usePageMasterDefMode) {
            _pageMasterDef.append(String.format(getShapeMasterShapeBaseTemplate(),
                    _shapeCount, _pageMasterDefID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr,
                    xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr,
                    xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                    xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight,
                    xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));

            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                _pageMasterDef.append(String.format(getShapeFillGradientPartTempalte(),
                        xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0,
                        xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            }

            //---- Write Geometry section --
            _pageMasterDef.append(String.format(getEllipseGeomTemplate(),
                    xShapeStyle.locPinX, xShapeStyle.locPinY, xShapeStyle.width, xShapeStyle.locPinY,
                    xShapeStyle.locPinX, xShapeStyle.height
            ));
            _pageMasterDef.append("</Shape>");

            if (angle != 0) ellipse.TransProps.Angle = angle;
            return;
        }

        String xCustomTagsContent = _beginXYEndXYDef +
                getGluePointsContent(ellipse, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);

        StringBuilder xCurrentPart;
        // Shapes written into the master part always use layer 0 and get no relationship content.
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = _visioPagesPage1Part;
        }

        xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(),
                _shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr,
                xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern,
                xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));

        if (ellipse.emText()) {
            if (ellipse.EmbeddedText.Inscribe)
                fillEmStyle(ellipse.EmbeddedText, xCurrentPart);
            else
                writeTextShape(ellipse, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
        }


        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
            xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
                    xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0,
                    xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
        }

        if (!_useMasterPart)
            xCurrentPart.append(getShapeRelationshipContent(ellipse));

        xCurrentPart.append(xCustomTagsContent);

        xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(), 0, xShapeStyle.noFill, _isHidden ? 1 : 0));

        // The Ellipse row is given by its centre (X, Y) plus a point on each axis: (A, B) at the
        // right edge middle and (C, D) at the top middle, all tied to Width and Height by formulas
        // so the ellipse follows resizing.
        xCurrentPart.append("<Row T=\"Ellipse\" IX=\"1\">")
                .append(String.format("<Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>", xShapeStyle.width))
                .append(String.format("<Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>", xShapeStyle.height));

        xCurrentPart.append("</Row>");
        xCurrentPart.append("</Section>");

        // Inscribed text is added after the geometry section closes and before the shape closes;
        // text that is not inscribed was already written as a separate text shape above.
        if (ellipse.emText() && ellipse.EmbeddedText.Inscribe)
            addEm(ellipse.EmbeddedText, xCurrentPart);

        xCurrentPart.append("</Shape>");

        if (angle != 0) ellipse.TransProps.Angle = angle;
    }

}
