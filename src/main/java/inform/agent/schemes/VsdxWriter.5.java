package inform.agent.schemes;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import java.util.HashMap;

public class VsdxWriter {
    private SchemePage _currentPage = null;
    private boolean _isHidden = false;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 6;
    private int _pageMasterDefID = 0;
    PhxGraphicInsert _curInsert = null;
    private String _beginXYEndXYDef = "";
    private boolean _isDynamicLine = false;
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();
    private final HashMap<Double, MasterHashEntry> _hashTable = new HashMap<Double, MasterHashEntry>();

    /**
     * Table entry for one master: its id, starting id, relationship index, target name, and
     * whether it has been referenced.
     */
    private static class MasterHashEntry {
        public int _masterId;
        public int _masterIdStart;
        public boolean _used;
        public int _relIndex;
        public String _targetName;

        public MasterHashEntry(int masterId, int masterIdStart, int relIndex, String targetName) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }
    }

    /**
     * Writes one polygon-like shape as XML into the current page or master part, or into the
     * page-master definition; pts holds x,y pairs in millimetres and counts splits them into
     * geometry sections.
     */
    private void writeAsPolygon(BaseShape shape, double[] pts, int[] counts, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff, double orgAngle) {
        int xLayerIndex = this.getLayerIndex(shape);
        ShapeStyle xShapeStyle = new ShapeStyle();
        this.fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, orgAngle, pts);
        boolean xIsLine = shape instanceof Polyline && !(shape instanceof Region) && !(shape instanceof Polygon);
        // In page-master definition mode only the base shape and optional gradient are written;
        // text, arrows, glue points, relationships and geometry are all skipped.
        if (this._curInsert != null && this._usePageMasterDefMode) {
            this._pageMasterDef.append(String.format(this.getShapeMasterShapeBaseTemplate(), this._shapeCount, this._pageMasterDefID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            // Gradient is on only for the string "1", compared without case.
            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                if (xIsLine) {
                    this._pageMasterDef.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                } else {
                    this._pageMasterDef.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
            }
            this._pageMasterDef.append("</Shape>");
            return;
        }
        String xCustomTagsContent = "";
        if (xIsLine) {
            xCustomTagsContent = this.getArrowsContent((Polyline)shape);
        }
        // Arrow content applies only to open polylines, not regions or polygons.
        xCustomTagsContent = xCustomTagsContent + this._beginXYEndXYDef + this.getGluePointsContent(shape, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);
        StringBuilder xCurrentPart = null;
        if (this._useMasterPart) {
            xCurrentPart = this._visioMastersMasterPart;
            // Master shapes always go on layer 0 and get no relationship content.
            xLayerIndex = 0;
        } else {
            xCurrentPart = this._visioPagesPage1Part;
        }
        if (this._isDynamicLine) {
            // master entry used for dynamic connector lines
            MasterHashEntry xMasterHashEntry = this._hashTable.get(-1000.0);
            int xMasterID = xMasterHashEntry._masterId;
            xCurrentPart.append(String.format(this.getShapePageShapeDynamicLineTemplate(), this._shapeCount, xMasterID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparentBorder));
        } else {
            xCurrentPart.append(String.format(this.getShapePageShapeBaseTemplate(), this._shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
        }
        if (shape.emText()) {
            // Inscribed text is written inside this shape; other text becomes a separate text
            // shape.
            if (shape.EmbeddedText.Inscribe) {
                this.fillEmStyle(shape.EmbeddedText, xCurrentPart);
            } else {
                this.writeTextShape(shape, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
            }
        }
        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
            if (xIsLine) {
                xCurrentPart.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            } else {
                xCurrentPart.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            }
        }
        if (!this._useMasterPart) {
            xCurrentPart.append(this.getShapeRelationshipContent(shape));
        }
        xCurrentPart.append(xCustomTagsContent);
        int pCount = pts != null ? pts.length / 2 : 0;
        // With fewer than two points no geometry section is written and the shape is closed at
        // once.
        if (pCount < 2) {
            xCurrentPart.append("</Shape>");
            // _isDynamicLine is reset on every exit that writes a closing tag, so it only applies
            // to the one shape it was set for.
            this._isDynamicLine = false;
            return;
        }
        double xWidth = xShapeStyle.widthN;
        double xHeight = xShapeStyle.heightN;
        // A null counts array means all points form one section.
        int sectCount = counts != null ? counts.length : 1;
        int vCount = pCount;
        int counter = 0;
        double mx = 0.0;
        double my = 0.0;
        int rowIndex = 1;
        boolean isDynamicLineWithJump = false;
        if (this._isDynamicLine && shape instanceof Polyline) {
            Polyline polyline = (Polyline)shape;
            // Jump geometry is used only when the page allows line jumps and the jump point list
            // is longer than the plain one, meaning jumps were actually inserted.
            isDynamicLineWithJump = this._currentPage != null && this._currentPage.LineJumpEnable && polyline.PointsWithJump != null && polyline.Points != null && polyline.PointsWithJump != null && polyline.PointsWithJump.length > polyline.Points.length;
            if (isDynamicLineWithJump) {
                DoubleList points = new DoubleList(polyline.PointsWithJump.length);
                IntegerList segments = new IntegerList(3);
                if (this.getSegmentsWithJump(polyline, points, segments)) {
                    xCurrentPart.append(String.format(this.getShapePageShapeGeometryHeaderTemplate(), 0, xShapeStyle.noFill, this._isHidden ? 1 : 0));
                    double[] ptsJumps = points.toArray();
                    vCount = ptsJumps.length / 2;
                    int segmentIdx = 0;
                    // segments holds alternating lengths: even entries are plain runs, odd entries
                    // are jump runs; endSegment is the index where the current run ends.
                    int endSegment = segments.get(segmentIdx);
                    boolean isJump = false;
                    int rowIdx = 1;
                    for (int i = 0; i < vCount; ++i) {
                        if (i >= endSegment) {
                            ++segmentIdx;
                            assert (segmentIdx >= 0 && segmentIdx < segments.size());
                            int cntSegment = segments.get(segmentIdx);
                            endSegment += cntSegment;
                            // Odd segment indexes are jumps, which are written as one row by
                            // createJumpRow; their points are then skipped by advancing i.
                            isJump = segmentIdx % 2 == 1;
                            if (isJump) {
                                String s = this.createJumpRow(xShapeStyle, this._currentPage.LineJumpType, ptsJumps, i, cntSegment, rowIdx, xWidth, xHeight, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
                                if (s != null && !s.isEmpty()) {
                                    xCurrentPart.append(s);
                                    // The row index advances only when a jump row was actually
                                    // produced.
                                    ++rowIdx;
                                }
                                i += cntSegment - 1;
                                if (this._currentPage.LineJumpType != 1 || i + 1 >= vCount) continue;
                                int idx = i + i;
                                // After a type-1 jump, a following point that repeats the jump's
                                // last point is skipped so no zero-length LineTo row is written.
                                if (!SchemeUtils.isEqual(ptsJumps[idx], ptsJumps[idx + 2]) || !SchemeUtils.isEqual(ptsJumps[idx + 1], ptsJumps[idx + 3])) continue;
                                ++i;
                                continue;
                            }
                        }
                        if (isJump) continue;
                        int idx = i + i;
                        // Points are converted from millimetres to inches, scaled by the parent
                        // coefficients, and shifted from the parent centre into the shape's local
                        // frame around its pin.
                        double x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(ptsJumps[idx]) * parentWidthCoeff + parentWidth / 2.0;
                        double y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(ptsJumps[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                        if (i == 0) {
                            xCurrentPart.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", rowIdx++));
                        } else {
                            xCurrentPart.append(String.format("<Row T=\"LineTo\" IX=\"%d\">", rowIdx++));
                        }
                        xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                    }
                    xCurrentPart.append("</Section>");
                    counter += vCount;
                } else {
                    // If the jump segments cannot be built, the plain geometry below is written
                    // instead.
                    isDynamicLineWithJump = false;
                }
            }
        }
        if (!isDynamicLineWithJump) {
            for (int i = 0; i < sectCount; ++i) {
                if (sectCount > 1) {
                    // With several sections, each takes its count from counts, clipped so the
                    // running counter never passes the real point count; e.g. counts {3,5} with 6
                    // points gives sections of 3 and 3.
                    vCount = counter + counts[i] <= pCount ? counts[i] : pCount - counter;
                }
                xCurrentPart.append(String.format(this.getShapePageShapeGeometryHeaderTemplate(), i, xShapeStyle.noFill, this._isHidden ? 1 : 0));
                if (shape instanceof Spline) {
                    // A spline section is written only when its point count is 1 + 3n (start point
                    // plus n cubic segments of two control points and an end point), e.g. 7 points
                    // give 2 RelCubBezTo rows; other counts leave the section with only its
                    // header.
                    if (vCount > 0 && (vCount - 4) % 3 == 0) {
                        int ns = (vCount - 1) / 3;
                        for (int k = 0; k < ns; ++k) {
                            int i0 = 2 * (counter + k * 3);
                            int i1 = i0 + 2;
                            int i2 = i0 + 4;
                            int i3 = i0 + 6;
                            if (k == 0) {
                                double x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i0]) * parentWidthCoeff + parentWidth / 2.0;
                                double y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i0 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                                xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", rowIndex));
                                // Sizes at or below 1e-5 are not divided by, so a zero-width or
                                // zero-height shape keeps unscaled coordinates instead of
                                // producing infinities.
                                if (xWidth > 1.0E-5) {
                                    x /= xWidth;
                                }
                                if (xHeight > 1.0E-5) {
                                    y /= xHeight;
                                }
                                xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                                ++rowIndex;
                            }
                            double A = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i1]) * parentWidthCoeff + parentWidth / 2.0;
                            double B = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i1 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                A /= xWidth;
                            }
                            if (xHeight > 1.0E-5) {
                                B /= xHeight;
                            }
                            double C = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i2]) * parentWidthCoeff + parentWidth / 2.0;
                            double D = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i2 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                C /= xWidth;
                            }
                            if (xHeight > 1.0E-5) {
                                D /= xHeight;
                            }
                            double x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i3]) * parentWidthCoeff + parentWidth / 2.0;
                            double y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i3 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                x /= xWidth;
                            }
                            if (xHeight > 1.0E-5) {
                                y /= xHeight;
                            }
                            xCurrentPart.append(String.format("<Row T=\"RelCubBezTo\" IX=\"%d\">", rowIndex++));
                            xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append(String.format("<Cell N=\"A\" V=\"%s\"/>", this.getTrueFloatValStr(A))).append(String.format("<Cell N=\"B\" V=\"%s\"/>", this.getTrueFloatValStr(B))).append(String.format("<Cell N=\"C\" V=\"%s\"/>", this.getTrueFloatValStr(C))).append(String.format("<Cell N=\"D\" V=\"%s\"/>", this.getTrueFloatValStr(D))).append("</Row>");
                        }
                    }
                } else {
                    // The loop runs one step past the last point (j == vCount) to close a filled
                    // outline back to the first point saved in mx/my; for unfilled shapes that
                    // extra step is skipped.
                    for (int j = 0; j <= vCount; ++j) {
                        double x;
                        double y;
                        if (j == vCount && xShapeStyle.noFill.equalsIgnoreCase("1")) continue;
                        int idx = 2 * (counter + j);
                        if (j == vCount) {
                            x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(mx) * parentWidthCoeff + parentWidth / 2.0;
                            y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(my) * parentHeightCoeff + parentHeight / 2.0;
                        } else {
                            x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[idx]) * parentWidthCoeff + parentWidth / 2.0;
                            y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                        }
                        if (j == 0) {
                            // The section's first point is kept in raw millimetres because the
                            // closing step converts it again like any other point.
                            mx = pts[2 * counter];
                            my = pts[2 * counter + 1];
                            if (!this._isDynamicLine) {
                                xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", j + 1));
                            } else {
                                xCurrentPart.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", j + 1));
                            }
                        } else if (!this._isDynamicLine) {
                            xCurrentPart.append(String.format("<Row T=\"RelLineTo\" IX=\"%d\">", j + 1));
                        } else {
                            xCurrentPart.append(String.format("<Row T=\"LineTo\" IX=\"%d\">", j + 1));
                        }
                        // Dynamic lines use absolute MoveTo/LineTo rows, so their coordinates stay
                        // in inches; other shapes use Rel rows and are divided by the shape size
                        // to get a fraction of width or height.
                        if (xWidth > 1.0E-5 && !this._isDynamicLine) {
                            x /= xWidth;
                        }
                        if (xHeight > 1.0E-5 && !this._isDynamicLine) {
                            y /= xHeight;
                        }
                        xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                    }
                }
                xCurrentPart.append("</Section>");
                counter += vCount;
            }
        }
        // Inscribed text content is added after geometry so it stays inside this shape's element.
        if (shape.emText() && shape.EmbeddedText.Inscribe) {
            this.addEm(shape.EmbeddedText, xCurrentPart);
        }
        xCurrentPart.append("</Shape>");
        this._isDynamicLine = false;
    }
}
