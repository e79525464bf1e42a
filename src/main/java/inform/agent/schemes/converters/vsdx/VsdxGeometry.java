/*
 * Turns the rows of one VSDX geometry section into a flat list of points, in the shape's inch
 * units, and serves them in millimetres, either as plain vertices or as cubic Bezier triplets.
 * Parsing is lazy: the public getters call initInfo. It walks the rows once. It scales relative
 * rows by the shape size and tessellates arcs, quadratic and cubic Bezier curves, NURBS and
 * splines into polylines. It also records each contour start in moveArr, the row indices of each
 * kind, the detected closures, and the Bezier replacements keyed by point index. Ellipse rows are
 * kept aside and tessellated in millimetres by initEllipsePoints, then appended after the main
 * points. The points field doubles as the "already parsed" flag, so the cached state is built on
 * the first getter call and reused afterwards.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.InformException;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic.RealPoint;
import inform.agent.schemes.BaseGraphic.RealPoints;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.VsdxReader;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import static inform.agent.schemes.BaseGraphic.FloatTolerance;
import static inform.agent.schemes.SchemeUtils.calcCircle;
import static inform.agent.schemes.SchemeUtils.calcEllipse;
import static inform.agent.schemes.SchemeUtils.distance;
import static inform.agent.schemes.SchemeUtils.isEqual;
import static inform.agent.schemes.SchemeUtils.sidesToArc;
import static inform.agent.schemes.SchemeUtils.sidesToCubeBezArc;
import static inform.agent.schemes.SchemeUtils.sidesToEllipse;
import static inform.agent.schemes.SchemeUtils.sidesToEllipseArc;
import static inform.agent.schemes.SchemeUtils.sidesToQuadBezArc;

/**
 * Класс VSDX геометрии содержит данные отдельной геометрии.
 */
public class VsdxGeometry {

    // Общие свойства геометрии - NoFill, NoLine, NoShow
    void applyProperties(VsdxGeometry props) {
        // Overlays props onto this geometry. Each flag that is non-null in props replaces the
        // local one, and each props row is merged into the local row with the same ID or appended
        // as a new row.
        if (props == null)
            return;
        if (props.NoFill != null)
            NoFill = props.NoFill;
        if (props.NoLine != null)
            NoLine = props.NoLine;
        if (props.NoShow != null)
            NoShow = props.NoShow;

        // The flags above are applied even when props carries no rows.
        if (props.rows == null || props.rows.isEmpty())
            return;
        if (rows == null)
            rows = new ArrayList<>();

        // Captured once before the loop. When this geometry starts with no rows, every props row
        // is appended without lookup, so duplicate IDs in props give separate rows. Otherwise the
        // lookup also sees rows appended earlier in this loop.
        boolean isEmpty = rows.isEmpty();
        for (VsdxGeometryRow row : props.rows) {
            // findRowById returns null for a null ID, so a props row without an ID is always
            // appended.
            VsdxGeometryRow r = isEmpty ? null : findRowById(row.ID);
            if (r == null) {
                r = new VsdxGeometryRow();
                r.ID = row.ID;
                rows.add(r);
            }
            // The cells of the props row are merged through the row's own applyProperties, both
            // for a matched row and for a freshly created one.
            r.applyProperties(row);
        }
    }

    /**
     * Linear search by exact string equality; the first row with the ID wins. It returns null when
     * id is null or there are no rows.
     */
    public VsdxGeometryRow findRowById(String id) {
        if (id != null && rows != null)
            for (VsdxGeometryRow r : rows)
                if (id.equals(r.ID))
                    return r;
        return null;
    }

    /**
     * The flags are kept as raw strings, and only the exact text "1" counts as set; null, "0" or
     * any other text reads as unset.
     */
    public boolean isNoFill() {
        return "1".equals(NoFill);
    }

    public boolean isNoLine() {
        return "1".equals(NoLine);
    }

    public boolean isNoShow() {
        return "1".equals(NoShow);
    }

    /**
     * Forces parsing first. The value is a count of detected closures, not a boolean: 0 means
     * open, and anything above 0 means at least one contour was found closed.
     */
    public int getClosed() {
        initInfo();
        return closed;
    }

    /**
     * Defaults to an empty string rather than null.
     */
    String ID = "";

    String NoFill;
    String NoLine;
    String NoShow;

    /**
     * Raw geometry rows. initInfo replaces this list with a copy that has the deleted rows
     * removed, so every row index stored in lineArr, arcArr, splineArr, ellipseArr, rowMoves and
     * duplicates refers to that filtered list.
     */
    List<VsdxGeometryRow> rows;

    /**
     * Numeric copy of one kept row, with relative rows already scaled to shape units. A to D are
     * filled only for arc, Bezier, ellipse, NURBS and SplineStart rows and stay 0 otherwise.
     */
    private static class RowPoint {
        String T;
        double X;
        double Y;
        double A;
        double B;
        double C;
        double D;
    }

    /**
     * One entry per row that passed the skip checks, plus one per SplineKnot row consumed by a
     * SplineStart. Because skipped rows add nothing, positions here can differ from row indices.
     */
    private List<RowPoint> rowPoints;
    // промежуточные точки геометрии
    private RealPoints points;
    // места установки позиции в массиве точек (параметр MoveTo)
    private IntegerList moveArr;
    // индексы строк линий
    private IntegerList lineArr;
    // индексы строк дуг и кривых Безье
    private IntegerList arcArr;
    // индексы строк сплайнов
    private IntegerList splineArr;
    // индексы строк эллипсов
    private IntegerList ellipseArr;
    // список точек эллипсов
    private RealPoints ellipsePoints;
    /**
     * Start offset of each ellipse's contour inside ellipsePoints, filled in step with it.
     */
    private IntegerList ellipseMoveArr;
    // индексы строк перемещений (MoveTo)
    private IntegerList rowMoves;
    // индексы строк, дублирующих предыдущую строку
    private IntegerList duplicates;
    // количество найденных замыканий контура
    private int closed;
    // блокировка построения безье-кривых
    private boolean disableBezier;
    // список кривых Безье, получаемых из безье-кривых и NURBS
    private List<BezierData> bezierData;

    /**
     * Source of the size, pins, angle, page and format settings; initInfo asserts it is non-null.
     */
    private final VsdxShape shape;

    /**
     * One cubic segment: two control points followed by the end point. The start point is
     * implicit: it is the previous end point in the output.
     */
    private static class BezierPoints {
        double X1;   // 1 вспомогательная точка
        double Y1;
        double X2;   // 2 вспомогательная точка
        double Y2;
        double X;    // основная точка
        double Y;
    }

    /**
     * A run of cubic segments that stands in for cnt consecutive entries of points, starting at
     * index idx, when points are requested as Bezier.
     */
    private static class BezierData {
        public BezierData() {
            bezierPoints = new ArrayList<>();
        }

        /**
         * Segments are emitted later in the order they are added here.
         */
        public void addPoints(double x1, double y1, double x2, double y2, double x, double y) {
            BezierPoints bezierPoints = new BezierPoints();
            bezierPoints.X1 = x1;
            bezierPoints.Y1 = y1;
            bezierPoints.X2 = x2;
            bezierPoints.Y2 = y2;
            bezierPoints.X = x;
            bezierPoints.Y = y;
            this.bezierPoints.add(bezierPoints);
        }

        public List<BezierPoints> bezierPoints;    // список вспомогательных точек и основной для кривых Безье
        public int idx;            // ссылка на основную точку в списке точек
        public int cnt;            // кол-во точек, заменяемых данной кривой
    }

    /**
     * Nothing is parsed here; rows are read on the first getter call.
     */
    public VsdxGeometry(VsdxShape shape) {
        this.shape = shape;
    }

    /**
     * Returns the live list; after parsing it is the filtered list without deleted rows.
     */
    public List<VsdxGeometryRow> getRows() {
        return rows;
    }

    // Признак инициализации информации о геометрии
    private boolean isInitInfo() {
        // createBorderGeometry fills points directly, so for such a geometry initInfo returns at
        // once and rows stay null.
        return points != null;
    }

    private void initInfo() {
        if (isInitInfo())
            return;

        assert shape != null;

        // All lists are created before the empty-rows check, so an empty geometry yields empty
        // lists rather than nulls, and closed stays 0.
        rowPoints = new ArrayList<>();

        points = new RealPoints();
        moveArr = new IntegerList(2);
        lineArr = new IntegerList(2);
        arcArr = new IntegerList(2);
        splineArr = new IntegerList(2);
        //ellipseArr - создается только при наличии эллипсов

        duplicates = new IntegerList(2);
        rowMoves = new IntegerList(2);

        // Returning here skips checkFillClosed, which would find nothing anyway.
        if (rows == null || rows.isEmpty())
            return; // геометрия будет пустая

        // параметры для определения замкнутости
        String moveX = null;
        // moveX and moveY keep the raw text of the last MoveTo, so the closure test compares
        // strings exactly and "1" differs from "1.0". linePoint records that some row since that
        // MoveTo ended elsewhere.
        String moveY = null;
        boolean linePoint = false;

        // Type and raw coordinates of the last kept row, used for the duplicate and redundant-move
        // checks. They start empty so the first row is compared against "".
        String lastT = "";
        String lastX = "";
        String lastY = "";

        // Width and height used to scale rows whose coordinates are fractions of the shape.
        RealPoint shapeSize = shape.getShapeSize();

        // пропуск линий разрыва (LineJump)
        String lineJumpFuncion = null;
        // Applies only to routed connectors that are not curved and whose page has a line-jump
        // code above 0. The page jump type picks the row type that follows a line row to form a
        // jump: 1 gives ArcTo, 0 gives MoveTo, and any other value gives PolylineTo.
        if (shape.isLineRoute() && !shape.isCurveLineRoute() && shape.page != null && shape.page.getLineJumpCodeValue() > 0) {
            switch (shape.page.getLineJumpType()) {
                case 1: {
                    lineJumpFuncion = "ArcTo";
                    break;
                }
                case 0: {
                    lineJumpFuncion = "MoveTo";
                    break;
                }
                default: {
                    lineJumpFuncion = "PolylineTo";
                }
            }
        }


        // The field itself is replaced, so later lookups by stored index use the filtered list.
        rows = rows.stream().filter(r -> !r.isDel()).collect(Collectors.toList());
        int cnt = rows.size();

        int r = 0;
        while (r < cnt) {
            VsdxGeometryRow row = rows.get(r);
            assert row != null;

            // Once a kept row has a null type, X or Y, these values are never updated again and
            // every later row is skipped. Duplicates found just below are only recorded for
            // isRect; they still produce points.
            if (lastT == null || lastX == null || lastY == null) {
                r++;
                continue;
            }

            // проверяем на дублирующие строки
            if (r > 0 && lastT.equals(row.T) && lastX.equals(row.X) && lastY.equals(row.Y))
                duplicates.add(r);

            // проверяем на присутствие Move, дублирующего без смещения предыдущий элемент
            if (r > 0 && isRedundantMove(row, lastX, lastY)) {
                // A MoveTo to the previous row's exact raw coordinates adds no point, rowPoint or
                // move entry, and the last-row values stay as they were.
                r++;
                continue;
            }

            // обход для линий разрыва
            if (lineJumpFuncion != null && VsdxUtils.isLineRow(row.T) && r + 1 < cnt) {
                // The guard r + 1 < cnt keeps the final row from being paired. The skipped pair
                // leaves lastT, lastX and lastY unchanged, so the next row is compared with the
                // row before the jump.
                VsdxGeometryRow nextRow = rows.get(r + 1);
                if (lineJumpFuncion.equals(nextRow.T)) {
                    // текущая и следующая строки не учитываются
                    r += 2;
                    continue;
                }
            }

            // сохранение последнего тега геометрии
            lastT = row.T;
            lastX = row.X;
            lastY = row.Y;

            // convertDouble passes the shape along with the text.
            RowPoint rowPoint = new RowPoint();
            rowPoint.T = row.T;
            rowPoint.X = convertDouble(row.X);
            rowPoint.Y = convertDouble(row.Y);
            // A to D are parsed only for these row types. PolylineTo keeps its formula in A, and
            // NURBSTo keeps its formula in E; both are read as text further down.
            if (VsdxUtils.isArcRow(row.T) ||
                    VsdxUtils.isRelQuadBezToRow(row.T) ||
                    VsdxUtils.isRelCubBezToRow(row.T) ||
                    VsdxUtils.isEllipse(row.T) ||
                    VsdxUtils.isNURBSToRow(row.T) ||
                    VsdxUtils.isSplineStartRow(row.T)) {
                rowPoint.A = convertDouble(row.A);
                rowPoint.B = convertDouble(row.B);
                rowPoint.C = convertDouble(row.C);
                rowPoint.D = convertDouble(row.D);
            }
            // The row point is stored before dispatch so the curve branches find this row at the
            // last index and the previous row's end point just before it.
            rowPoints.add(rowPoint);

            // The RowPoint object is already in the list, so scaling it here also changes the
            // stored entry. Example: X = 0.5 on a 2-inch-wide shape becomes 1. A and B are scaled
            // as a point, and for cubic rows C and D are scaled as the second control point.
            if (VsdxUtils.isRelRow(row.T)) {
                // пересчитываем в абсолютную величину
                rowPoint.X *= shapeSize.getX();
                rowPoint.Y *= shapeSize.getY();
                if (VsdxUtils.isArcRow(row.T) || VsdxUtils.isRelQuadBezToRow(row.T)) {
                    rowPoint.A *= shapeSize.getX();
                    rowPoint.B *= shapeSize.getY();
                } else if (VsdxUtils.isRelCubBezToRow(row.T)) {
                    rowPoint.A *= shapeSize.getX();
                    rowPoint.B *= shapeSize.getY();
                    rowPoint.C *= shapeSize.getX();
                    rowPoint.D *= shapeSize.getY();
                }
            }

            // An ellipse turns Bezier output off for the whole geometry and drops any Bezier data
            // already collected. Its points are built later by initEllipsePoints from ellipseArr,
            // not added here.
            if (VsdxUtils.isEllipse(row.T)) {
                disableBezier = true;
                bezierData = null;

                if (ellipseArr == null)
                    ellipseArr = new IntegerList(2);
                ellipseArr.add(r);
                // эллипсы всегда закрытые
                closed++;
            } else if (VsdxUtils.isMoveToRow(row.T)) {
                // moveArr stores where this contour starts in points, and rowMoves stores the row
                // index. Example: a second MoveTo after five points stores 5 in moveArr.
                int size = points.size();
                moveArr.add(size);
                moveX = row.X;
                moveY = row.Y;
                linePoint = false;
                points.add(new RealPoint(rowPoint.X, rowPoint.Y));
                rowMoves.add(r);
            } else {
                // для определения закрытой геометрии

                if (moveX != null && moveY != null) {
                    // A row ending exactly on the MoveTo text, after some row has left it, counts
                    // as one closure. linePoint is not reset, so each later return to the same
                    // point counts again.
                    if (moveX.equals(row.X) && moveY.equals(row.Y)) {
                        // возврат в точку перемещения, считаем путь закрытым
                        if (linePoint)
                            closed++;
                    } else
                        linePoint = true;
                }

                if (VsdxUtils.isLineRow(row.T)) {
                    lineArr.add(r);

                    if ("PolylineTo".equals(row.T) && row.A != null) {
                        // A содержит формулу POLYLINE(xType, yType, x1, y1, ...)
                        // xType, yType: 0 - относительные координаты
                        String s = row.A.trim().toUpperCase();
                        // The text between the first "(" and the first ")" is split on commas. The
                        // first two items are the X and Y coordinate types, and the rest are x, y
                        // pairs.
                        if (s.startsWith("POLYLINE")) {
                            double shapeSizeX = convertDouble(shape.Width);
                            double shapeSizeY = convertDouble(shape.Height);

                            int idx1 = s.indexOf("(");
                            int idx2 = s.indexOf(")");

                            if (idx1 >= 0 && idx2 >= 0) {
                                String[] arr = s.substring(idx1 + 1, idx2).split(",");
                                if (arr != null && arr.length > 2) {
                                    boolean relX = "0".equals(arr[0].trim());
                                    boolean relY = "0".equals(arr[1].trim());
                                    RealPoints linePoints = new RealPoints();

                                    // Number of pairs to read. For POLYLINE(0,0,0.2,0.3,0.5,0.5)
                                    // the six items give 2 pairs, read from index 2: (0.2,0.3) and
                                    // (0.5,0.5). With seven items the unpaired last item is
                                    // ignored.
                                    int i = arr.length / 2 - 1;
                                    int j = 2;
                                    while (i > 0) {
                                        double x = convertDouble(arr[j++]);
                                        double y = convertDouble(arr[j++]);

                                        // A coordinate type of "0" marks a fraction, scaled by the
                                        // width and height converted from shape.Width and
                                        // shape.Height.
                                        if (relX)
                                            x *= shapeSizeX;
                                        if (relY)
                                            y *= shapeSizeY;

                                        linePoints.add(new RealPoint(x, y));
                                        i--;
                                    }

                                    // последняя точка
                                    linePoints.add(new RealPoint(rowPoint.X, rowPoint.Y));

                                    // Tested only while no closure has been found and the polyline
                                    // has at least 3 points. The start defaults to the first
                                    // polyline point and is replaced by the rowPoints entry at the
                                    // position last stored in moveArr, when that position is in
                                    // range. Any later polyline point equal to it within tolerance
                                    // counts as one closure.
                                    if (closed == 0 && linePoints.size() > 2) {
                                        RealPoint p0 = linePoints.get(0);
                                        double x0 = p0.getX();
                                        double y0 = p0.getY();
                                        // Ищем начало контура - последнее перемещение
                                        int lastM = moveArr.empty() ? -1 : moveArr.get(moveArr.size() - 1);
                                        if (lastM >= 0 && lastM < rowPoints.size()) {
                                            RowPoint rp0 = rowPoints.get(lastM);
                                            x0 = rp0.X;
                                            y0 = rp0.Y;
                                        }

                                        int cntl = linePoints.size();
                                        for (int l = 1; l < cntl; l++) {
                                            RealPoint p = linePoints.get(l);
                                            if (isEqual(x0, p.getX()) && isEqual(y0, p.getY())) {
                                                closed++;
                                                break;
                                            }
                                        }
                                    }
                                    // размещаем точки полилинии в массив
                                    points.addAll(linePoints);
                                }
                            }
                        }
                    } else
                        // размещаем координаты в массив
                        points.add(new RealPoint(rowPoint.X, rowPoint.Y));
                } else if (VsdxUtils.isArcRow(row.T)) {

                    // Circular and elliptical arcs also turn Bezier output off and drop the
                    // collected Bezier data.
                    disableBezier = true;
                    bezierData = null;

                    arcArr.add(r);

                    VsdxGeometryRow arcRow = rows.get(r);

                    assert r > 0;
                    // The previous row point is the arc's start, which requires an earlier kept
                    // row (asserted). Example: MoveTo (0,0) then ArcTo to (2,0) gives p1 = (0,0)
                    // and p2 = (2,0).
                    int lastRP = rowPoints.size() - 1;
                    RowPoint moveP = rowPoints.get(lastRP - 1);
                    RowPoint arcP = rowPoints.get(lastRP);

                    RealPoint p1 = new RealPoint(moveP.X, moveP.Y);
                    RealPoint p2 = new RealPoint(arcP.X, arcP.Y);

                    // A zero-length arc is not tessellated. Its end point, preceded by the control
                    // point for elliptical arcs, is added so the contour still gets a vertex.
                    if (isEqual(p1, p2)) {
                        if (VsdxUtils.isEllipticalArcRow(row.T)) {
                            // добавляем контрольную точку
                            RealPoint controlPoint = new RealPoint(arcP.A, arcP.B);
                            points.add(controlPoint);
                        }
                        // отображаем точку
                        points.add(p2);
                    } else {
                        if (VsdxUtils.isEllipticalArcRow(row.T)) {
                            // контрольная точка дуги задается в A, B
                            RealPoint controlPoint = new RealPoint(arcP.A, arcP.B);
                            // For EllipticalArcTo, C holds the angle and D the axis ratio, both
                            // read directly from the row text.
                            double angle = convertDouble(arcRow.C);
                            double D = convertDouble(arcRow.D);
                            RealPoint center = new RealPoint();
                            RealPoint raduis = new RealPoint();
                            // calcEllipse fills center and raduis from start, control and end
                            // points, ratio and angle. When it returns false, only the end point
                            // is drawn.
                            if (calcEllipse(p1, controlPoint, p2, D, angle, center, raduis)) {
                                // добавляем точки с заданым шагом
                                int cntPoints = 90;
                                RealPoints sidesToArc = sidesToEllipseArc(center, p1, p2, controlPoint, raduis, angle, cntPoints);
                                int i = 0;
                                while (i < 10 && sidesToArc.size() < 8) {
                                    cntPoints *= 2;
                                    sidesToArc = sidesToEllipseArc(center, p1, p2, controlPoint, raduis, angle, cntPoints);
                                    i++;
                                }
                                // An empty result falls back to the control point and then the end
                                // point.
                                if (sidesToArc.isEmpty()) {
                                    points.add(controlPoint);
                                    // отображаем точку
                                    points.add(p2);
                                } else
                                    points.addAll(sidesToArc);
                            } else {
                                // отображаем точку
                                points.add(p2);
                            }

                        } else {
                            // The arc's A value feeds calcCircle for the centre, and its sign
                            // chooses the sweep direction passed as A < 0. When no centre is
                            // found, only the end point is drawn.
                            double A = convertDouble(arcRow.A);
                            RealPoint center = new RealPoint();
                            if (calcCircle(p1, p2, A, center)) {
                                int cntPoints = 90;
                                RealPoints sidesToArc = sidesToArc(center, p1, p2, A < 0, cntPoints);
                                int i = 0;
                                while (i < 10 && sidesToArc.size() < 8) {
                                    cntPoints *= 2;
                                    sidesToArc = sidesToArc(center, p1, p2, A < 0, cntPoints);
                                    i++;
                                }
                                if (sidesToArc.isEmpty())
                                    // отображаем точку
                                    points.add(p2);
                                else
                                    points.addAll(sidesToArc);
                            } else
                                // отображаем точку
                                points.add(p2);
                        }
                    }
                } else if (VsdxUtils.isRelQuadBezToRow(row.T)) {

                    // Quadratic rows are registered in arcArr as well, so isEllipse and isRect
                    // treat them like arcs.
                    arcArr.add(r);

                    VsdxGeometryRow arcRow = rows.get(r);

                    assert r > 0;
                    int lastRP = rowPoints.size() - 1;
                    RowPoint moveP = rowPoints.get(lastRP - 1);
                    RowPoint arcP = rowPoints.get(lastRP);

                    RealPoint p1 = new RealPoint(moveP.X, moveP.Y);
                    // A and B give the single control point, and X and Y give the end point.
                    RealPoint p2 = new RealPoint(arcP.A, arcP.B);
                    RealPoint p3 = new RealPoint(arcP.X, arcP.Y);
                    double d1 = distance(p1, p2);
                    double d2 = distance(p2, p3);
                    double d3 = distance(p1, p3);

                    // пропускаем короткие сегменты
                    if (d1 + d2 + d3 > FloatTolerance) {
                        // Skipped entirely, adding no points, when the control polygon plus chord
                        // is shorter than FloatTolerance. Segment count is the chord's share of
                        // that perimeter times 90, truncated. Example: d1 = d2 = 5 and d3 = 8 give
                        // 90 / 18 · 8 = 40.
                        int sides = (int) (90 / (d1 + d2 + d3) * d3);

                        RealPoints sidesToArc = sidesToQuadBezArc(p1, p2, p3, sides);
                        // вспомогательные точки для Безье кривой
                        double cx1 = p1.getX() + 2 * (p2.getX() - p1.getX()) / 3;
                        // Degree elevation: the equivalent cubic has its control points two thirds
                        // of the way from each end toward the quadratic control point. Example: p1
                        // (0,0), p2 (3,3), p3 (6,0) give (2,2) and (4,2).
                        double cy1 = p1.getY() + 2 * (p2.getY() - p1.getY()) / 3;
                        double cx2 = p3.getX() + 2 * (p2.getX() - p3.getX()) / 3;
                        double cy2 = p3.getY() + 2 * (p2.getY() - p3.getY()) / 3;
                        // Called before addAll, so idx is where the tessellated points begin and
                        // cnt is how many they are. The call does nothing once Bezier output is
                        // off or when fewer than 2 points were produced.
                        addBezierPoints(cx1, cy1, cx2, cy2, p3.getX(), p3.getY(), points.size(), sidesToArc.size());
                        points.addAll(sidesToArc);
                    }
                } else if (VsdxUtils.isRelCubBezToRow(row.T)) {

                    arcArr.add(r);

                    assert r > 0;
                    int lastRP = rowPoints.size() - 1;
                    RowPoint moveP = rowPoints.get(lastRP - 1);
                    RowPoint arcP = rowPoints.get(lastRP);

                    RealPoint p1 = new RealPoint(moveP.X, moveP.Y);
                    RealPoint p2 = new RealPoint(arcP.A, arcP.B);
                    RealPoint p3 = new RealPoint(arcP.C, arcP.D);
                    RealPoint p4 = new RealPoint(arcP.X, arcP.Y);

                    double d1 = distance(p1, p2);
                    double d2 = distance(p2, p3);
                    double d3 = distance(p3, p4);
                    double d4 = distance(p1, p4);

                    // пропускаем короткие сегменты
                    if (d1 + d2 + d3 > FloatTolerance) {
                        // The length guard uses only the control polygon, while the segment count
                        // uses d2 plus the chord. Example: d1 = d2 = d3 = 2 and d4 = 5 give 90 /
                        // 11 · 7, truncated to 57.
                        int sides = (int) (90 / (d1 + d2 + d3 + d4) * (d2 + d4));
                        // The cubic row's own control points are reused unchanged for the Bezier
                        // form.
                        RealPoints sidesToArc = sidesToCubeBezArc(p1, p2, p3, p4, sides);
                        // вспомогательные точки для Безье кривой
                        addBezierPoints(p2.getX(), p2.getY(), p3.getX(), p3.getY(), p4.getX(), p4.getY(), points.size(), sidesToArc.size());
                        points.addAll(sidesToArc);
                    }
                } else if (VsdxUtils.isNURBSToRow(row.T) && row.E != null) {
                    // NURBSTo(X, Y, A, B, C, D, E)
                    // X, Y - конечная точка, A - последний узел, B - вес последней точки,
                    // C - первый узел, D - вес первой точки,
                    // E - формула NURBS(lastKnot, degree, xType, yType, x, y, knot, weight, ...)
                    String s = row.E.trim().toUpperCase();
                    // A NURBSTo row without an E formula, or whose formula lacks parentheses, adds
                    // no points and no splineArr entry.
                    if (s.startsWith("NURBS")) {
                        int idx1 = s.indexOf("(");
                        int idx2 = s.indexOf(")");

                        if (idx1 >= 0 && idx2 >= 0) {

                            assert r > 0;
                            splineArr.add(r);

                            int lastRP = rowPoints.size() - 1;
                            RowPoint moveP = rowPoints.get(lastRP - 1);
                            RowPoint arcP = rowPoints.get(lastRP);

                            String[] arr = s.substring(idx1 + 1, idx2).split(",");
                            // At least five items are needed: last knot, degree, X type and Y
                            // type, then groups of four (x, y, knot, weight).
                            if (arr != null && arr.length > 4) {
                                double lastKnot = convertDouble(arr[0]);
                                int degree = SchemeUtils.convertInt(arr[1]);
                                boolean relX = "0".equals(arr[2].trim());
                                boolean relY = "0".equals(arr[3].trim());

                                // lastIdx counts groups of four including the header group, so the
                                // loop reads lastIdx − 1 interior points starting at item 4.
                                // Example: 12 items give lastIdx 3 and points at items 4–7 and
                                // 8–11. For documents from the older format, the degree is lowered
                                // to lastIdx.
                                int lastIdx = arr.length / 4;
                                if (lastIdx < degree && shape.vsdx.isFromOldFormat()) {
                                    degree = lastIdx;
                                }

                                DoubleList X = new DoubleList(0);
                                DoubleList Y = new DoubleList(0);
                                DoubleList Knot = new DoubleList(0);
                                DoubleList Weigth = new DoubleList(0);

                                // Control point order: the previous row's end point with this
                                // row's knot C and weight D, then the formula points, then this
                                // row's end point with knot A and weight B.
                                X.add(moveP.X);
                                Y.add(moveP.Y);
                                Knot.add(arcP.C);
                                Weigth.add(arcP.D);

                                int j = 4;
                                for (int i = 1; i < lastIdx; i++) {
                                    double x = convertDouble(arr[j++]);
                                    double y = convertDouble(arr[j++]);

                                    if (relX)
                                        x *= shapeSize.getX();
                                    if (relY)
                                        y *= shapeSize.getY();

                                    X.add(x);
                                    Y.add(y);
                                    Knot.add(convertDouble(arr[j++]));
                                    Weigth.add(convertDouble(arr[j++]));
                                }

                                X.add(arcP.X);
                                Y.add(arcP.Y);
                                Knot.add(arcP.A);
                                Weigth.add(arcP.B);

                                // размер узлового вектора: число точек + степень + 1
                                Knot = repairKnots(Knot, lastKnot, X.size() + degree + 1);

                                // Samples t from 0 in steps of 0.010, about a hundred points, in
                                // the same units as the control points.
                                RealPoints nurbsPoints = calcNURBSPoints(X, Y, Knot, Weigth, degree, 0.010);
                                // Called before addAll so the Bezier entry's idx is the index of
                                // the first sampled point. It may also count a closure or turn
                                // Bezier output off.
                                addNurbsAsBezier(X, Y, Weigth, Knot, degree, points.size(), nurbsPoints);

                                points.addAll(nurbsPoints);
                            }
                        }
                    }
                } else if (VsdxUtils.isSplineStartRow(row.T)) {
                    // SplineStart(X, Y, A, B, C, D): A - узел текущей точки, B - узел начальной точки,
                    // C - последний узел, D - степень сплайна; далее следуют строки SplineKnot
                    assert r > 0;

                    // A SplineStart row is registered in splineArr together with the knot rows it
                    // consumes.
                    splineArr.add(r);

                    DoubleList X = new DoubleList(0);
                    DoubleList Y = new DoubleList(0);
                    DoubleList Knot = new DoubleList(0);
                    DoubleList Weigth = new DoubleList(0);

                    int lastRP = rowPoints.size() - 1;
                    RowPoint moveP = rowPoints.get(lastRP - 1);
                    RowPoint arcP = rowPoints.get(lastRP);

                    // D holds the degree as a number and is truncated by the cast.
                    int degree = (int) arcP.D;
                    double lastKnot = arcP.C;

                    // стартовая точка
                    X.add(moveP.X);
                    Y.add(moveP.Y);
                    Knot.add(arcP.B);

                    // Knot order: the start point takes B, this row takes A, and each following
                    // SplineKnot row takes its own A.
                    X.add(arcP.X);
                    Y.add(arcP.Y);
                    Knot.add(arcP.A);

                    // добавляем строки SplineKnot
                    int j = r + 1;
                    // Consumes the following SplineKnot rows. r advances with j so the main loop
                    // does not visit them again; their row points skip the duplicate, move and
                    // closure checks.
                    while (j < cnt) {
                        VsdxGeometryRow splineRow = rows.get(j);
                        if (!VsdxUtils.isSplineKnotRow(splineRow.T))
                            break;
                        RowPoint splinePoint = new RowPoint();
                        splinePoint.T = splineRow.T;
                        splinePoint.X = convertDouble(splineRow.X);
                        splinePoint.Y = convertDouble(splineRow.Y);
                        splinePoint.A = convertDouble(splineRow.A);
                        rowPoints.add(splinePoint);

                        X.add(splinePoint.X);
                        Y.add(splinePoint.Y);
                        Knot.add(splinePoint.A);

                        r++;
                        j++;
                    }

                    // одинаковые веса
                    int i = X.size();
                    // Every weight is 1, so the spline qualifies for Bezier decomposition when its
                    // degree is 2 or 3.
                    while (i > 0) {
                        Weigth.add(1.0);
                        i--;
                    }

                    // The knot vector is padded with lastKnot up to number of points + degree + 1
                    // entries and scaled to 0..1.
                    Knot = repairKnots(Knot, lastKnot, X.size() + degree + 1);
                    RealPoints nurbsPoints = calcNURBSPoints(X, Y, Knot, Weigth, degree, 0.010);
                    addNurbsAsBezier(X, Y, Weigth, Knot, degree, points.size(), nurbsPoints);
                    points.addAll(nurbsPoints);
                }
            }
            // Advances past the current row; a SplineStart has already moved r past its knot rows.
            r++;
        }

        // проверка на замкнутость геометрии
        checkFillClosed();
    }

    // Является ли строка геометрии повторяющимся Move без смещения
    private boolean isRedundantMove(VsdxGeometryRow row, String lastX, String lastY) {
        // Compares raw text, so equal values written differently do not count as redundant.
        return VsdxUtils.isMoveToRow(row.T) && lastX.equals(row.X) && lastY.equals(row.Y);
    }

    // Инициализация списка точек эллипсов
    private void initEllipsePoints() {
        // Built once. ellipseArr holds indices into the filtered rows.
        if (ellipsePoints != null)
            return;

        ellipsePoints = new RealPoints();
        ellipseMoveArr = new IntegerList(2);

        // Without ellipse rows the lists stay empty but non-null, which marks the work as done.
        if (ellipseArr == null || rows.size() <= 0)
            return;

        int cnt = ellipseArr.size();
        for (int i = 0; i < cnt; i++) {
            VsdxGeometryRow row = rows.get(ellipseArr.get(i));
            // Ellipse coordinates go straight to millimetres, unlike points, which stay in inches
            // until getPoints.
            double ellipseCenterX = inchToMM(row.X);
            double ellipseCenterY = inchToMM(row.Y);

            double ellipseMajorX = inchToMM(row.A);
            double ellipseMajorY = inchToMM(row.B);

            double ellipseMinorX = inchToMM(row.C);
            double ellipseMinorY = inchToMM(row.D);

            // X, Y is the centre; A, B and C, D are the ends of the two axes. The axis end farther
            // from the centre horizontally sets the width, and the other end's vertical offset
            // sets the height. Example: centre (10,10), A,B = (15,10) and C,D = (10,13) give 10 by
            // 6 before conversion.
            double deltaMajorX = Math.abs(ellipseMajorX - ellipseCenterX);
            double deltaMinorX = Math.abs(ellipseMinorX - ellipseCenterX);

            double ellipseSizeX, ellipseSizeY;
            if (deltaMajorX > deltaMinorX) {
                ellipseSizeX = 2 * deltaMajorX;
                ellipseSizeY = 2 * Math.abs(ellipseMinorY - ellipseCenterY);
            } else {
                ellipseSizeX = 2 * deltaMinorX;
                ellipseSizeY = 2 * Math.abs(ellipseMajorY - ellipseCenterY);
            }

            // 60 points around the origin. Copying the first point to the end closes the ring.
            RealPoints sidesToEllipse = sidesToEllipse(ellipseSizeX, ellipseSizeY, 60);
            // последняя точка
            sidesToEllipse.add(new RealPoint(sidesToEllipse.get(0)));
            sidesToEllipse.forEach(p -> {
                // координаты в MM
                p.setX(p.getX() + ellipseCenterX);
                // The centre's Y enters negated, matching the Y inversion applied to the main
                // points in getPoints.
                p.setY(p.getY() - ellipseCenterY);
            });

            // The offset is recorded before appending, so it points at this ellipse's first point.
            ellipseMoveArr.add(ellipsePoints.size());
            ellipsePoints.addAll(sidesToEllipse);
        }
    }

    /**
     * Получить точки VSDX геометрии в миллиметрах
     *
     * @param local    true - точки в локальных координатах фигуры
     * @param asBezier true - кривые передаются точками Безье
     * @return массив вершин {@link RealPoints}
     */
    public RealPoints getPoints(boolean local, boolean asBezier) {
        // Shorthand with no mirroring on either axis.
        return getPoints(local, asBezier, false, false);
    }

    /**
     * Получить точки VSDX геометрии в миллиметрах с учетом трансформации (отражения и вращения)
     *
     * @param local    true - точки в локальных координатах фигуры
     * @param asBezier true - кривые передаются точками Безье
     * @return массив вершин {@link RealPoints}
     */
    public RealPoints getPoints(boolean local, boolean asBezier, boolean flipX, boolean flipY) {
        // Parsing must come first; ellipse points are then built from the parsed ellipseArr.
        initInfo();

        RealPoints result = new RealPoints();

        initEllipsePoints();

        // Local mode only converts inches to millimetres and negates Y. It applies no pin offset,
        // rotation or flip, and the ellipse points are appended after the main points.
        if (local) {
            RealPoints srcPoints = asBezier ? pointsAsBezier(points, moveArr, bezierData) : points;
            for (RealPoint p : srcPoints)
                result.add(new RealPoint(SchemeUtils.inchToMM(p.getX()), SchemeUtils.inchToMM(-p.getY())));
            if (ellipsePoints != null && !ellipsePoints.isEmpty())
                result.addAll(asBezier ? pointsAsBezier(ellipsePoints, ellipseMoveArr, null) : ellipsePoints);
            // The trailing-point removal applies only to plain output; Bezier triplets keep their
            // last point.
            if (!asBezier)
                fixLastPoint(result);
            return result;
        }

        // The pin minus the local pin moves shape-local coordinates into the parent's frame. The Y
        // difference is reversed because Y is inverted below.
        RealPoint pin = shape.getPin();
        RealPoint locPin = shape.getLocPin();
        double deltaX = pin.getX() - locPin.getX();
        double deltaY = locPin.getY() - pin.getY();

        double angle = shape.getAngleValue();
        // The angle is used in radians. Points are mirrored about the local pin and then rotated
        // around it.
        boolean hasAngle = Math.abs(angle) > FloatTolerance;
        double cos = 1, sin = 0;
        if (hasAngle) {
            cos = Math.cos(angle);
            sin = Math.sin(angle);
        }

        RealPoints arrPoints = new RealPoints();
        arrPoints.addAll(asBezier ? pointsAsBezier(points, moveArr, bezierData) : points);
        if (hasAngle || flipX || flipY) {
            for (RealPoint p : arrPoints) {
                // Example: local pin (1,1), point (2,1), flipX set, angle 0: dx = −1, so x = 0
                // before the pin offset.
                double dx = flipX ? (locPin.getX() - p.getX()) : (p.getX() - locPin.getX());
                double dy = flipY ? (locPin.getY() - p.getY()) : (p.getY() - locPin.getY());
                double x = locPin.getX() + dx * cos - dy * sin;
                double y = locPin.getY() + dx * sin + dy * cos;

                x = deltaX + x;
                // Example: pin (5,5) and local pin (1,1) give deltaX 4 and deltaY −4, so the point
                // (1,1) maps to (5,−5) before conversion to millimetres.
                y = deltaY - y;

                result.add(new RealPoint(SchemeUtils.inchToMM(x), SchemeUtils.inchToMM(y)));
            }
        } else {
            for (RealPoint p : arrPoints) {
                double x = deltaX + p.getX();
                double y = deltaY - p.getY();
                result.add(new RealPoint(SchemeUtils.inchToMM(x), SchemeUtils.inchToMM(y)));
            }
        }

        if (ellipsePoints != null && !ellipsePoints.isEmpty()) {
            // координаты эллипсов уже в миллиметрах - нужна только трансформация
            RealPoint pt = new RealPoint();
            // Ellipse points are already in millimetres, so they get a matrix from VsdxUtils built
            // from the shape rather than the inline math above.
            VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(shape, pt, pt, false);
            AffineTransform TM = props.genTransform(true, true, true, true);

            RealPoints srcPoints = asBezier ? pointsAsBezier(ellipsePoints, ellipseMoveArr, null) : ellipsePoints;
            int cnt = srcPoints.size();
            for (int i = 0; i < cnt; i++) {
                double[] point = srcPoints.get(i).getPoint();
                point = SchemeEngine.MulPointsTM(TM, point);
                result.add(new RealPoint(point[0], point[1]));
            }
        }

        // Works on the combined list, main and ellipse points together.
        if (!asBezier)
            fixLastPoint(result);

        return result;
    }


    /**
     * Удаление последней точки, совпадающей с первой, для закрытых путей с одним перемещением
     */
    private RealPoints fixLastPoint(RealPoints arrPoints) {
        // Lists of up to two points are returned untouched.
        if (arrPoints == null || arrPoints.size() <= 2)
            return arrPoints;
        // Only for a geometry with a detected closure and a single contour: a last point equal to
        // the first within tolerance is removed in place, and the same list is returned.
        if (closed > 0 && moveArr != null && moveArr.size() == 1) {
            int last = arrPoints.size() - 1;
            if (SchemeUtils.isEqual(arrPoints.get(0), arrPoints.get(last)))
                arrPoints.remove(last);
        }
        return arrPoints;
    }

    // Преобразование точек в последовательность точек Безье
    private RealPoints pointsAsBezier(RealPoints srcPoints, IntegerList srcMoveArr, List<BezierData> beziers) {
        // Output is the contour start followed by three points per segment: control 1, control 2,
        // end. A straight segment becomes a flat cubic of previous point, end, end. Example: move
        // A, then B, then C gives A, A,B,B, B,C,C — seven points.
        assert beziers == null || !beziers.isEmpty();

        RealPoints result = new RealPoints();
        assert !srcMoveArr.empty();

        int moveIdx = 0;
        int movePoint = srcMoveArr.get(moveIdx);
        int idxBezier = 0;
        BezierData bezier;
        bezier = beziers == null || beziers.isEmpty() ? null : beziers.get(idxBezier);
        RealPoint lastP = null;
        boolean isMove = false;
        int i = 0;
        int cnt = srcPoints.size();
        while (i < cnt) {
            RealPoint p = srcPoints.get(i);
            // The first move of a run is appended. Consecutive moves with no segment between them
            // overwrite that last point, so only the final move survives.
            if (i == movePoint) {
                if (!isMove)
                    result.add(p);
                else if (!result.isEmpty())
                    result.set(result.size() - 1, p);
                moveIdx++;
                if (moveIdx < srcMoveArr.size())
                    movePoint = srcMoveArr.get(moveIdx);
                isMove = true;
            } else {
                // bezier.idx is the index of a curve's first tessellated point. There the whole
                // segment list replaces bezier.cnt source points, and lastP becomes the curve's
                // end because continue skips the update below.
                if (bezier != null && i == bezier.idx) {
                    for (BezierPoints bezierPoints : bezier.bezierPoints) {
                        result.add(new RealPoint(bezierPoints.X1, bezierPoints.Y1));
                        result.add(new RealPoint(bezierPoints.X2, bezierPoints.Y2));
                        lastP = new RealPoint(bezierPoints.X, bezierPoints.Y);
                        result.add(lastP);
                    }
                    i += bezier.cnt;
                    idxBezier++;
                    bezier = beziers == null || idxBezier >= beziers.size() ? null : beziers.get(idxBezier);
                    isMove = false;
                    continue;
                }

                // Straight segment: both control points sit on its ends.
                assert lastP != null;
                result.add(lastP);
                result.add(p);
                result.add(p);
                isMove = false;
            }

            lastP = p;
            i++;
        }

        return result;
    }

    /**
     * Получить массив перемещений в геометрии
     *
     * @param asBezier true - индексы для точек в виде Безье
     * @return индексы начала контуров {@link IntegerList}
     */
    public IntegerList getMoveArr(boolean asBezier) {
        // Returns contour start offsets that match getPoints with the same asBezier flag, ellipse
        // contours included.
        initInfo();

        int index = 0;
        IntegerList result;

        // In Bezier mode each segment takes three entries, so the offsets must be recounted to
        // match pointsAsBezier.
        if (asBezier && !moveArr.empty()) {
            // конечные точки перемещений
            int cntMove = moveArr.size();
            // endMove[i] is where contour i ends: the next contour's start, or points.size() for
            // the last one.
            IntegerList endMove = new IntegerList(cntMove);
            for (int i = 1; i < cntMove; i++)
                endMove.add(moveArr.get(i));
            endMove.add(points.size());

            result = new IntegerList(cntMove);

            int idxBezier = 0;
            BezierData bezier = bezierData == null ? null : bezierData.get(idxBezier);
            for (int i = 0, cnt = moveArr.size(); i < cnt; i++) {
                int move = moveArr.get(i);
                int endmove = endMove.get(i);

                // Contours with fewer than two points get no start offset and add nothing to
                // index. This matches pointsAsBezier, where a lone move point is overwritten by
                // the next move.
                if (endmove - move >= 2) {
                    result.add(index);

                    // Количество кривых в диапазоне
                    int cntBz = 0;
                    int cntPointsBz = 0;
                    int sumPointsBz = 0;
                    // Bezier entries whose idx lies strictly inside this contour are consumed in
                    // order, counting the source points they replace and the cubic segments they
                    // emit.
                    while (bezier != null && move < bezier.idx && bezier.idx < endmove) {
                        cntBz++;
                        cntPointsBz += bezier.cnt;
                        sumPointsBz += bezier.bezierPoints.size();
                        idxBezier++;
                        bezier = (idxBezier < bezierData.size()) ? bezierData.get(idxBezier) : null;
                    }

                    // One entry for the start point plus three per segment. Plain segments are the
                    // contour's remaining points minus those replaced by curves. Example: a
                    // contour of 5 points with one curve at idx 1 covering 3 points and holding 1
                    // segment gives (5 − 0 − 3 − 1 + 1) · 3 = 6, so index grows by 7.
                    index += 1 + ((endmove - move - cntPointsBz - 1 + sumPointsBz) * 3);
                }

            }

        } else
            result = new IntegerList(moveArr);

        // Ellipse contours follow the main points: their offsets are added to index in Bezier
        // mode, or to points.size() in plain mode.
        initEllipsePoints();
        if (ellipseMoveArr != null && !ellipseMoveArr.empty()) {
            int cntMove = asBezier ? index : points.size();
            int cnt = ellipseMoveArr.size();

            for (int i = 0; i < cnt; i++)
                result.add(cntMove + ellipseMoveArr.get(i));
        }

        return result;
    }

    /**
     * Получить массив дуг в геометрии
     *
     * @return индексы строк дуг {@link IntegerList}
     */
    public IntegerList getArcArr() {
        // Row indices in the filtered rows; quadratic and cubic Bezier rows are included.
        initInfo();
        return arcArr;
    }

    /**
     * True for a single Ellipse row. Otherwise it requires exactly two arc rows of the same type,
     * with no line or spline rows (MoveTo rows are not in lineArr), mirrored about a shared X or
     * Y, and spanning the shape's width and height.
     */
    public boolean isEllipse() {
        initInfo();
        if (rows == null)
            return false;

        if (rows.size() == 1) {
            return VsdxUtils.isEllipse(rows.get(0).T);
        }

        // проверим наличие только двух дуг
        if (arcArr.size() != 2 || !lineArr.empty() || !splineArr.empty())
            // линии и сплайны не участвуют в формировании эллипса
            return false;

        RealPoint size = shape.getShapeSize();
        if (size.getX() <= 0 || size.getY() <= 0)
            return false;

        VsdxGeometryRow row1 = rows.get(arcArr.get(0));
        String rowType1 = row1.T;
        double sx1 = convertDouble(row1.X);
        double sy1 = convertDouble(row1.Y);
        double sbow1 = convertDouble(row1.A);
        double scx1 = convertDouble(row1.A);
        double scy1 = convertDouble(row1.B);
        double sd1 = convertDouble(row1.D);

        VsdxGeometryRow row2 = rows.get(arcArr.get(1));
        String rowType2 = row2.T;
        double sx2 = convertDouble(row2.X);
        double sy2 = convertDouble(row2.Y);
        double sbow2 = convertDouble(row2.A);
        double scx2 = convertDouble(row2.A);
        double scy2 = convertDouble(row2.B);
        double sd2 = convertDouble(row2.D);

        if (rowType1 == null || !rowType1.equals(rowType2))
            return false;

        // Both axis ratios must be positive, and each end point's |x − cx| / |y − cy| must equal
        // its ratio D. Example: end (2,0) with control (1,1) needs D = 1. An end point level with
        // its control point is rejected.
        if ("EllipticalArcTo".equals(rowType1)) {
            // проверяем соотношение осей
            if (sd1 <= 0 || sd2 <= 0)
                return false;

            double dy = Math.abs(sy1 - scy1);
            if (dy == 0)
                return false;
            if (sy1 != scy1 && !isEqual(Math.abs(sx1 - scx1) / dy, sd1))
                return false;

            dy = Math.abs(sy2 - scy2);
            if (dy == 0)
                return false;
            if (sy2 != scy2 && !isEqual(Math.abs(sx2 - scx2) / dy, sd2))
                return false;
        }

        boolean result = false;
        // Example for ArcTo: ends (1,0) and (1,2), both with A = 1, on a 2 by 2 shape pass, since
        // the Y values sum to 2·A and the size works out to 2 by 2. For EllipticalArcTo the
        // controls must share Y and mirror about the common X, such as 0 and 2 around 1.
        if (isEqual(sx1, sx2)) {
            if ("ArcTo".equals(rowType1))
                // проверяем симметричность дуг
                result = !isEqual(sy1, sy2) &&
                           isEqual(sx1 - sbow1, sx1 - sbow2) &&
                           isEqual(sy1 - sbow1, -1 * (sy2 - sbow1)) &&
                           isEqual(sy1 - sbow2, -1 * (sy2 - sbow2));
            else
                // проверяем симметричность дуг
                result = !isEqual(sy1, sy2) &&
                           isEqual(scy1, scy2) &&
                           !isEqual(scx1, scx2) &&
                           isEqual(scx1 - sx1, -1 * (scx2 - sx1));
        } else if (isEqual(sy1, sy2)) {
            if ("ArcTo".equals(rowType1))
                // проверяем симметричность дуг
                result = !isEqual(sx1, sx2) &&
                        isEqual(sy1 - sbow1, sy1 - sbow2) &&
                        isEqual(sx1 - sbow1, -1 * (sx2 - sbow1)) &&
                        isEqual(sx1 - sbow2, -1 * (sx2 - sbow2));
            else
                // проверяем симметричность дуг
                result = !isEqual(sx1, sx2) &&
                        isEqual(scx1, scx2) &&
                        !isEqual(scy1, scy2) &&
                        isEqual(scy1 - sy1, -1 * (scy2 - sy1));
        }

        // The reconstructed width and height must match the shape size within isEqual's tolerance.
        if (result) {
            double newSizeX, newSizeY;
            if (isEqual(sx1, sx2)) {
                newSizeX = "ArcTo".equals(rowType1) ? (2 * sbow1) : Math.abs(scx2 - scx1);
                newSizeY = Math.abs(sy2 - sy1);
            } else {
                newSizeX = Math.abs(sx2 - sx1);
                newSizeY = "ArcTo".equals(rowType1) ? (2 * sbow1) : Math.abs(scy2 - scy1);
            }

            // Размеры соответствуют ширине/высоте
            if (!isEqual(size.getX(), newSizeX) || !isEqual(size.getY(), newSizeY))
                result = false;
        }

        return result;
    }

    public boolean isRect() {
        initInfo();

        // Ellipse points are checked only if they have already been built; parsing alone leaves
        // them null.
        if (!(moveArr.size() == 1 && moveArr.get(0) == 0 && (ellipsePoints == null || ellipsePoints.isEmpty()) && (arcArr == null || arcArr.empty())))
            // допускается только одно перемещение в начале, без эллипсов и дуг
            return false;

        RealPoints pts = new RealPoints();
        pts.add(points.get(0));

        // Line row indices are used directly as point indices. This lines up when a single MoveTo
        // at row 0 gives point 0 and each line row adds one point. Duplicate indices are recorded
        // in ascending order and walked in step to drop repeated corners.
        int j = 0;
        int cnti = lineArr.size();
        int cntj = duplicates == null ? 0 : duplicates.size();
        for (int i = 0; i < cnti; i++) {
            int idx = lineArr.get(i);
            if (j < cntj && idx == duplicates.get(j)) {
                j++;
            } else {
                // A line index outside points rejects the shape.
                if (idx < 0 || idx >= points.size())
                    return false;
                pts.add(points.get(idx));
            }
        }

        // The corner list, starting with the move point, and the shape size are judged by
        // SchemeUtils.isRect.
        return SchemeUtils.isRect(pts, shape.getShapeSize());
    }

    /**
     * Evaluates the rational B-spline at t = 0, dt, 2·dt and so on while t ≤ 1, expecting knots
     * already scaled to 0..1 by repairKnots. Points with infinite or NaN coordinates are dropped.
     */
    private RealPoints calcNURBSPoints(DoubleList X, DoubleList Y, DoubleList Knot, DoubleList Weight, int degree, double dt) {
        assert X != null;
        assert Y != null;
        assert Weight != null;
        assert Knot != null;
        assert X.size() == Y.size();
        assert X.size() == Weight.size();

        // возвращает значение базисной функции NURBS N(i, degree) в точке t1
        BiFunction<Integer, Double, Double> Nip = (i, t1) -> {
            // Cox–de Boor recursion in triangular form for basis i. Each call allocates its own
            // work array of degree + 1 values.
            double[] N = new double[degree + 1];
            int m = Knot.size() - 1;

            // Endpoint cases: at the first knot only basis 0 is 1, and at the last knot only basis
            // m − degree − 1 is 1. This makes the curve hit the end control points at t = 0 and t
            // = 1.
            if ((i == 0 && t1 == Knot.get(0)) || (i == m - degree - 1 && t1 == Knot.get(m)))
                    return 1.0;

            // Local support: the basis is zero outside [Knot(i), Knot(i + degree + 1)).
            if ((t1 < Knot.get(i)) || (t1 >= Knot.get(i + degree + 1)))
                    return 0.0;

            // Degree-0 values for the degree + 1 spans starting at Knot(i).
            for (var j = 0; j <= degree; j++) {
                if (t1 >= Knot.get(i + j) && t1 < Knot.get(i + j + 1))
                    N[j] = 1.0;
                else
                    N[j] = 0.0;
            }

            // Raises the degree one step per pass, with saved carrying the left-hand term into the
            // next slot.
            for (var k = 1; k <= degree; k++) {
                double saved;
                // A non-zero N[0] means t lies in a non-empty span starting at Knot(i), so the
                // divisor below is positive.
                if (N[0] == 0)
                    saved = 0.0;
                else
                    saved = ((t1 - Knot.get(i)) * N[0]) / (Knot.get(i + k) - Knot.get(i));

                for (var j = 0; j < degree - k + 1; j++) {
                    double Uleft = Knot.get(i + j + 1);
                    double Uright = Knot.get(i + j + k + 1);
                    if (N[j + 1] == 0) {
                        N[j] = saved;
                        saved = 0.0;
                    } else {
                        double temp;
                        // A zero-length span uses divisor 1 instead of 0.
                        double kf = Uright != Uleft ? (Uright - Uleft) : 1;
                        temp = N[j + 1] / kf;
                        N[j] = saved + (Uright - t1) * temp;
                        saved = (t1 - Uleft) * temp;
                    }
                }
            }

            return N[0];
        };

        // t1 - значение параметра кривой
        Function<Double, RealPoint> CalcPoint = (t1) -> {
            // Point = Σ N·w·P / Σ N·w, computed with two passes over the basis values.
            double x = 0, y = 0;

            // сумма взвешенных базисных функций
            double rationalWeight = 0;

            int cnt = X.size();
            for (int i = 0; i < cnt; i++) {
                Double nip = Nip.apply(i, t1);
                double nipdbl = nip == null ? 0 : nip;
                double temp = nipdbl * Weight.get(i);
                rationalWeight += temp;
            }

            // When every basis value is zero, the divisor becomes 1 and the point collapses to
            // (0,0).
            if (rationalWeight == 0)
                // защита от деления на ноль
                rationalWeight = 1;

            for (int i = 0; i < cnt; i++) {
                Double temp = Nip.apply(i, t1);
                double tempdbl = temp == null ? 0 : temp;
                double koef = (Weight.get(i) * tempdbl / rationalWeight);
                x += X.get(i) * koef;
                y += Y.get(i) * koef;
            }

            return new RealPoint(x, y);
        };

        RealPoints result = new RealPoints();

        double t = 0;

        // With dt = 0.010 this yields about a hundred samples; the step is added repeatedly rather
        // than recomputed from a counter.
        while (t <= 1) {
            RealPoint p = CalcPoint.apply(t);
            if (!Double.isInfinite(p.getX()) && !Double.isInfinite(p.getY()) && !Double.isNaN(p.getX()) && !Double.isNaN(p.getY()))
                result.add(p);
            t += dt;
        }

        return result;
    }

    // отражение по оси X для указанных точек
    private void reverseX(RealPoints points) {
        // Maps each X to the local pin's X minus X in place. Example: pin X 1 and X 0.25 give
        // 0.75.
        if (points == null || points.isEmpty())
            return;

        double pX = shape.getLocPin().getX();
        points.forEach(p -> p.setX(pX - p.getX()));
    }

    // отражение по оси Y для указанных точек
    private void reverseY(RealPoints points) {
        if (points == null)
            return;

        // Maps each Y to twice LocPinY minus Y in place. Example: LocPinY 0.5 and Y 0.2 give 0.8.
        double dy = 2d * convertDouble(shape.LocPinY);
        points.forEach(p -> p.setY(dy - p.getY()));
    }

    // погрешность замыкания контура пути
    private double getPathTolerance(int partIdx) {
        // partIdx selects the rowMoves entry that starts the following contour; 0 or an
        // out-of-range value means the end of all rows. The rowPoints entry just before that
        // position is taken as the contour's last row: a NURBSTo there gets 0.002 and any other
        // row 0.001, in the units of points.
        assert rowMoves != null;
        assert rowPoints != null;
        // индекс строки, следующей за концом контура
        int idx = partIdx > 0 && partIdx < rowMoves.size() ? rowMoves.get(partIdx) : rowPoints.size();
        if (idx > 0 && idx <= rowPoints.size()) {
            RowPoint row = rowPoints.get(idx - 1);
            if (VsdxUtils.isNURBSToRow(row.T))
                // для сплайнов допуск больше
                return 0.002;
        }
        return 0.001;
    }

    // проверка на закрытую геометрию
    private void checkFillClosed() {
        // Fallback for when parsing found no closure: it compares the first and last point of each
        // contour.
        if (closed > 0)
            // уже определено
            return;

        // Fewer than three kept rows, spline knot rows included, never count as closed.
        int size = rowPoints.size();

        // при числе строк меньше 3 замкнутые фигуры исключаются
        if (size < 3)
            return;

        if (points == null || moveArr == null)
            return;

        int lastPoint = points.size() - 1;
        int cntMoves = moveArr.size();
        // At least four points and one contour are required.
        if (lastPoint < 3 || cntMoves < 1)
            return;

        int idx1 = moveArr.get(0);
        int idx2 = 0;

        for (int i = 1; i < cntMoves; i++) {
            int idx = moveArr.get(i);
            // Contour i − 1 spans idx1 to idx − 1. The first such contour found closed sets closed
            // to 1 and returns, skipping the fill step below. Example: moves [0, 5] with point 4
            // within tolerance of point 0.
            idx2 = idx - 1;
            // предыдущий путь замкнут
            if (idx1 < idx2 && distance(points.get(idx1), points.get(idx2)) < getPathTolerance(i)) {
                closed++;
                return;
            }
            idx1 = idx;
        }

        // A last contour starting past the final point has no end point to test.
        if (idx1 > lastPoint)
            return;

        // The last contour is tested against the final point. The fill step below runs whether or
        // not this matched, and only for geometry with fill whose line is off or empty.
        if (distance(points.get(idx1), points.get(lastPoint)) < getPathTolerance(cntMoves))
            closed++;

        // замыкание нужно только для заливаемой геометрии без линии
        if (isNoFill() || shape.checkEmptyFill() || (!isNoLine() && !shape.checkEmptyLine()))
            return;

        // добавляем копию последней точки в конец списка точек
        points.add(new RealPoint(points.get(lastPoint)));
        // closed can reach 2 here when the test above also matched.
        closed++;

        // удаляем перемещения, указывающие на конец списка точек
        while (cntMoves > 1) {
            // Walking back from the end, moves that start at or after the old last point index are
            // removed. lastPoint drops with each removal, the first move is never removed, and the
            // walk stops at the first earlier move.
            cntMoves--;
            int idx = moveArr.get(cntMoves);
            if (idx < lastPoint)
                return;
            moveArr.remove(cntMoves);
            lastPoint--;
        }
    }

    /**
     * Конвертировать строковое значение в double
     */
    private double convertDouble(String s) {
        // Delegates to VsdxUtils with this geometry's shape.
        return VsdxUtils.convertDouble(s, shape);
    }

    /**
     * Преобразовать строку в мм из дюймов
     */
    private double inchToMM(String value) {
        // Delegates to VsdxReader with this geometry's shape.
        return VsdxReader.inchToMM(value, shape);
    }

    // Количество Безье кривых
    public int countBezier() {
        // −1 means Bezier output is off (ellipse, arc, unequal weights or degree above 3), 0 means
        // no curves, and otherwise it is the number of entries. Each entry may hold several
        // segments.
        if (disableBezier)
            return -1;

        return bezierData == null ? 0 : bezierData.size();
    }

    private BezierData addBezier(int idx, int cnt) {
        // Returns an entry with no segments for the caller to fill, or null when output is off or
        // fewer than two points would be replaced.
        if (disableBezier || (cnt < 2))
            return null;

        if (bezierData == null)
            bezierData = new ArrayList<>();

        BezierData bezier = new BezierData();
        bezier.idx = idx;
        bezier.cnt = cnt;
        bezierData.add(bezier);

        return bezier;
    }

    private void addBezierPoints(double cx1, double cy1, double cx2, double cy2, double x, double y, int idx, int cnt) {
        // Same guards as addBezier, but stores a single ready-made segment.
        if (disableBezier || (cnt < 2))
            return;

        if (bezierData == null)
            bezierData = new ArrayList<>();

        BezierData bezier = new BezierData();
        bezier.addPoints(cx1, cy1, cx2, cy2, x, y);
        bezier.idx = idx;
        bezier.cnt = cnt;
        bezierData.add(bezier);
    }

    private DoubleList repairKnots(DoubleList knot, double lastKnot, int cntKnot) {
        // Works on a copy: it pads to cntKnot with lastKnot, forces the values to be
        // non-decreasing, then scales them to 0..1. Example: [0,0,0,1,2] with lastKnot 3 and
        // cntKnot 7 becomes [0,0,0,1,2,3,3], then [0,0,0,⅓,⅔,1,1].
        DoubleList knotVector = new DoubleList(knot);

        // дополняем последним значением
        int i = knot.size();
        while (i < cntKnot) {
            knotVector.add(lastKnot);
            i++;
        }

        // проверяем на упорядоченность
        i = 1;
        while (i < cntKnot) {
            // A knot smaller than its predecessor is raised to it; for example [0, 0.5, 0.3]
            // becomes [0, 0.5, 0.5].
            if (knotVector.get(i) < knotVector.get(i - 1))
                knotVector.set(i, knotVector.get(i - 1));
            i++;
        }

        // нормализуем в диапазон 0..1
        double firstKnot = knotVector.get(0);
        // A range under 1e-6 is replaced by 1e-6 so the division stays finite.
        lastKnot = knotVector.get(knotVector.size() - 1) - firstKnot;
        if (SchemeUtils.isEqual(lastKnot, 0d, 0.000001))
            lastKnot = 0.000001;

        i = 0;
        while (i < cntKnot) {
            double v = knotVector.get(i);
            v -= firstKnot;
            v /= lastKnot;
            knotVector.set(i, v);
            i++;
        }

        return knotVector;
    }

    /**
     * Разложение NURBS-кривой на кривые Безье вставкой узлов
     * (только для степени 2 и 3 с одинаковыми весами).
     */
    private void addNurbsAsBezier(DoubleList x, DoubleList y, DoubleList weigth, DoubleList knot, int degree, int idx, RealPoints linePoints) {
        // Splits a NURBS into cubic segments by knot insertion and stores them as one Bezier entry
        // covering the sampled points that begin at idx. The closure check runs first, even when
        // no Bezier entry follows.
        int cntLinePoints = linePoints.size();
        if (disableBezier || (cntLinePoints < 2))
            return;

        RealPoint p0 = null;
        // p0 keeps the first sampled point for the end-point check after decomposition.
        if (closed == 0 && cntLinePoints > 3) {
            p0 = linePoints.get(0);
            RealPoint p = linePoints.get(linePoints.size() - 1);
            // совпадение первой и последней точки - кривая замкнута
            if (isEqual(p0.getX(), p.getX()) && isEqual(p0.getY(), p.getY()))
                closed++;
        }

        // Polynomial cubic segments cannot represent a rational curve, so any weight that differs
        // from the first one turns Bezier output off.
        if (degree <= 3) {
            // при неодинаковых весах кривые Безье не строятся
            assert weigth != null && !weigth.empty();
            double w = weigth.get(0);
            int cnti = weigth.size();
            for (int i = 0; i < cnti; i++) {
                if (!isEqual(w, weigth.get(i))) {
                    disableBezier = true;
                    break;
                }
            }
        } else {
            // для степени выше 3 кривые Безье не строятся
            disableBezier = true;
        }

        // Turning output off here also drops entries made for earlier curves, so the whole
        // geometry falls back to plain points.
        if (disableBezier) {
            bezierData = null;
            return;
        }

        // Degree 0 or 1 creates no entry, so pointsAsBezier emits these samples as straight
        // segments.
        if (degree < 2)
            return;

        BezierData bezier = addBezier(idx, cntLinePoints);
        if (bezier == null)
            return;

        assert x != null;
        assert y != null;
        assert x.size() == y.size();

        // обмен значениями двух списков одинакового размера
        BiConsumer<DoubleList, DoubleList> Swap = (list1, list2) -> {
            // Swaps the contents element by element; the lists must be the same size.
            assert list1 != null;
            assert list2 != null;
            assert list1.size() == list2.size();
            int cntli = list1.size();
            for (int li = 0; li < cntli; li++) {
                double v = list1.get(li);
                list1.set(li, list2.get(li));
                list2.set(li, v);
            }
        };

        // knotLeft and knotRight bracket the current interior knot. pX and pY hold the current
        // segment's degree + 1 control points, and nextX and nextY collect the start of the next
        // segment.
        int knotLeft = degree;
        int knotRight = degree + 1;
        // Last knot index implied by the point count and degree, clamped to the actual knot
        // vector.
        int m = x.size() - 1 + degree + 1; // последний индекс в knot
        if (m > knot.size() - 1)
            m = knot.size() - 1;

        // контрольные точки текущего и следующего сегментов
        DoubleList pX = new DoubleList(0);
        DoubleList pY = new DoubleList(0);
        DoubleList nextX = new DoubleList(0);
        DoubleList nextY = new DoubleList(0);
        int i;
        // Four lists of degree + 1 zero slots.
        for (i = 0; i < knotRight; i++) {
            pX.add(0.0);
            pY.add(0.0);
            nextX.add(0.0);
            nextY.add(0.0);
        }

        // The first segment starts from the first degree + 1 control points, or fewer if the curve
        // has fewer.
        int maxi = x.size() <= degree ? x.size() - 1 : degree;
        for (i = 0; i <= maxi; i++) {
            pX.set(i, x.get(i));
            pY.set(i, y.get(i));
        }

        while (knotRight < m) {
            i = knotRight;
            // Advances knotRight past knots equal to the one at i; the run length is the knot's
            // multiplicity.
            while (knotRight < m && isEqual(knot.get(knotRight + 1), knot.get(i)))
                knotRight++;
            // кратность узла
            int mult = knotRight - i + 1;
            // The multiplicity is capped at the degree.
            if (mult > degree)
                mult = degree;

            if (mult < degree) {
                // alphas are the blending ratios for inserting this knot. Example at degree 3 with
                // knots 0,0,0,0,0.5,1,1,1,1: the knot 0.5 has multiplicity 1, numer is 0.5, and
                // both alphas are 0.5.
                double numer = knot.get(knotRight) - knot.get(knotLeft);
                DoubleList alphas = new DoubleList(degree - 1);
                for (int j = degree; j > mult && j < knot.size() - knotLeft; j--)
                    alphas.set(j - mult - 1, numer / (knot.get(knotLeft + j) - knot.get(knotLeft)));

                // вставка узла до кратности, равной степени
                int r = degree - mult;
                // Inserts the knot degree − mult times. Each pass replaces control points from the
                // back with convex blends, and the last point of each pass is saved as a start
                // point for the next segment.
                for (int j = 1; j <= r; j++) {
                    int save = r - j;
                    int s = mult + j;
                    for (int k = degree; k >= s; k--) {
                        double alpha = alphas.get(k - s);
                        pX.set(k, alpha * pX.get(k) + (1.0 - alpha) * pX.get(k - 1));
                        pY.set(k, alpha * pY.get(k) + (1.0 - alpha) * pY.get(k - 1));
                    }
                    if (knotRight < knot.size() - 1) {
                        nextX.set(save, pX.get(degree));
                        nextY.set(save, pY.get(degree));
                    }
                }
            }

            // Emits the current segment. Degree 3 uses points 1 to 3, since point 0 is the
            // previous end. Degree 2 is raised to a cubic with the same two-thirds rule as
            // quadratic rows. Lists that are too short throw InformException.
            switch (degree) {
                case 2:
                    if (pX.size() > 2 && pY.size() > 2) {
                        // квадратичная кривая преобразуется в кубическую
                        double x1 = pX.get(0);
                        double y1 = pY.get(0);
                        double x2 = pX.get(1);
                        double y2 = pY.get(1);
                        double x3 = pX.get(2);
                        double y3 = pY.get(2);
                        double cx1 = x1 + 2.0 * (x2 - x1) / 3.0;
                        double cy1 = y1 + 2.0 * (y2 - y1) / 3.0;
                        double cx2 = x3 + 2.0 * (x2 - x3) / 3.0;
                        double cy2 = y3 + 2.0 * (y2 - y3) / 3.0;
                        bezier.addPoints(cx1, cy1, cx2, cy2, x3, y3);
                        break;
                    }
                    throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0441\u0447\u0435\u0442\u0430 \u043a\u0440\u0438\u0432\u044b\u0445 \u0434\u043b\u044f NURBS 2 \u0441\u0442\u0435\u043f\u0435\u043d\u0438 ");
                case 3:
                    if (pX.size() > 3 && pY.size() > 3) {
                        bezier.addPoints(pX.get(1), pY.get(1), pX.get(2), pY.get(2), pX.get(3), pY.get(3));
                        break;
                    }
                    throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0441\u0447\u0435\u0442\u0430 \u043a\u0440\u0438\u0432\u044b\u0445 \u0434\u043b\u044f NURBS 3 \u0441\u0442\u0435\u043f\u0435\u043d\u0438 ");
                default:
                    break;
            }

            // The collected next-segment points become current; the old values left in nextX and
            // nextY are overwritten later.
            Swap.accept(pX, nextX);
            Swap.accept(pY, nextY);

            // The remaining slots are loaded from the original control points, and the bracket
            // moves to the next knot.
            if (knotRight < m) {
                for (i = degree - mult; i <= degree && knotRight - degree + i < x.size(); i++) {
                    pX.set(i, x.get(knotRight - degree + i));
                    pY.set(i, y.get(knotRight - degree + i));
                }
                knotLeft = knotRight;
                knotRight++;
            }
        }

        // When no closure was counted yet and the last segment ends on the first sampled point, a
        // closure is counted. That point is appended to linePoints, which the caller adds to
        // points, and cnt grows so the entry covers it.
        if (closed == 0 && bezier.bezierPoints != null && !bezier.bezierPoints.isEmpty()) {
            assert p0 != null;
            BezierPoints p = bezier.bezierPoints.get(bezier.bezierPoints.size() - 1);
            if (isEqual(p0.getX(), p.X) && isEqual(p0.getY(), p.Y)) {
                closed++;
                linePoints.add(new RealPoint(p.X, p.Y));
                bezier.cnt++;
            }
        }
    }

    /**
     * Создать прямоугольную границу фигуры
     */
    public static VsdxGeometry createBorderGeometry(VsdxShape shape, double x, double y, double w, double h) {
        // Builds a closed rectangle directly, without rows. w and h are used as the far corner's
        // coordinates, not as sizes added to x and y. Because points is set, initInfo never runs
        // for this object, so rows stay null.
        VsdxGeometry geom = new VsdxGeometry(shape);
        geom.points = new RealPoints();
        geom.points.add(new RealPoint(x, y));
        geom.points.add(new RealPoint(x, h));
        geom.points.add(new RealPoint(w, h));
        geom.points.add(new RealPoint(w, y));
        geom.points.add(new RealPoint(x, y));

        // A single contour starting at point 0. Line indices 1 to 4 match the point indices, which
        // is the layout isRect expects.
        geom.moveArr = new IntegerList(1);
        geom.moveArr.add(0);

        geom.lineArr = new IntegerList(4);
        geom.lineArr.add(1);
        geom.lineArr.add(2);
        geom.lineArr.add(3);
        geom.lineArr.add(4);

        // Marked as unfilled and closed once.
        geom.NoFill = "1";
        geom.closed = 1;

        return geom;
    }
}
