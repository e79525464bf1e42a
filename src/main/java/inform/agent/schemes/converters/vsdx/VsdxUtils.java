/*
 * Turns raw string cell values of shapes and geometry rows into the numbers, enum-like codes,
 * transforms and sizes that the scheme model uses. Numeric parsing goes through convertDouble,
 * which maps empty or "Themed" values to 0 and sets the shape's InvalidConverting flag for
 * out-of-range numbers. The style, arrow, cap and paper-size mappers read an integer code with
 * SchemeUtils.convertInt and translate it through a switch table. getTransformPropsMM builds a
 * VsdxTransformProps from a shape's pin, local pin, flips and angle, and genTransform turns that
 * into an AffineTransform. calcEllipseRow checks an Ellipse geometry row and fills an
 * EllipseRowInfo. All methods are static, and the only state they change is the passed shape's
 * flag or the passed info object.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.VsdxReader;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class VsdxUtils {
    public static final int ELLIPSE_POINTS_COUNT = 60;
    public static final int ARC_POINTS_COUNT = 90;
    public static final int ARC_POINTS_MIN = 8;
    public static final int CALC_ARC_MAX = 10;

    /**
     * Upper bound on the magnitude convertDouble accepts; anything beyond plus or minus 1e12,
     * including infinities, is treated as a failed conversion and becomes 0.
     */
    private static final double MAX_CONVERT_NUMBER = 1_000_000_000_000d;

    /**
     * Mutable holder for a shape's line and fill style; colours are already resolved to Color
     * while pattern, width and transparency stay as the raw cell strings.
     */
    public static class VsdxShapeStyle
    {
        public String LinePattern;
        public Color pColor;
        public String lWidth;
        public String LineTransp;
        public String FillPattern;
        public String Transp;
        public Color Color;
        public Color BkColor;
    }

    /**
     * Placement parameters of a shape in the parent's frame: Org is where the shape's centre
     * lands, Center shifts shape-local points, Scale carries flips as plus or minus 1, and Angle
     * is in degrees, as genTransform's degree-to-radian factor shows.
     */
    public static class VsdxTransformProps
    {
        public double OrgX;
        public double OrgY;
        public double CenterX;
        public double CenterY;
        public double ScaleX;
        public double ScaleY;
        public double Angle;

        /**
         * Each AffineTransform call appends on the right, so a point goes through the Center shift
         * first, then scale, then rotation, then the Org shift; for Org (10,0), Angle 90 and
         * Center (1,0), point (0,0) becomes (1,0), then (0,1), then (10,1). The flags let callers
         * leave out any stage, and a stage whose values are neutral is never appended, so
         * all-default props give the identity.
         */
        public AffineTransform genTransform(boolean calcOrg, boolean calcAngle, boolean calcScale, boolean calcCenter)
        {
            AffineTransform Transform = new AffineTransform ();

            if (calcOrg && (OrgX != 0 || OrgY != 0))
                Transform.translate(OrgX, OrgY);

            // Angle is stored in degrees, so it is multiplied by pi/180 before the rotate call,
            // which expects radians.
            double gradToRad = Math.PI / 180;

            if (calcAngle && Angle != 0)
                Transform.rotate(Angle*gradToRad);

            if (calcScale && (ScaleX != 1 || ScaleY != 1))
                Transform.scale( ScaleX, ScaleY);

            if (calcCenter && (CenterX != 0 || CenterY != 0))
                Transform.translate( CenterX, CenterY);

            return Transform;
        }
    }

    /**
     * Output of calcEllipseRow: the ellipse centre's offset from the shape centre and the two
     * semi-axis lengths, all in converted units, plus the tilt angle of the first axis.
     */
    public static class EllipseRowInfo
    {
        public double offsetX;
        public double offsetY;
        public double radiusX;
        public double radiusY;
        public double angle;
    }

    /**
     * Returns 0 without parsing for null, empty or "Themed" input; anything else is trimmed and
     * parsed, so a whitespace-only or non-numeric string makes Double.parseDouble throw
     * NumberFormatException to the caller. The shape may be null, in which case an out-of-range
     * value still returns 0 but nothing is flagged.
     */
    public static double convertDouble (String v, final VsdxShape shape) {
        if (v == null || v.isEmpty() || isThemed(v))
            return 0;

        final double val = Double.parseDouble (v.trim());
        // NaN fails both comparisons and is returned as parsed, while "1e13" or "Infinity" is over
        // the bound and gives 0 with the flag set.
        if (val > MAX_CONVERT_NUMBER || val < -MAX_CONVERT_NUMBER) {
            if (shape != null)
                shape.InvalidConverting = true;
            return 0;
        }

        return val;
    }

    /**
     * Multiplies the parsed fraction by 100, so "0.25" gives 25.0 and an empty or out-of-range
     * value gives 0.
     */
    public static double convertFromRealToPercent (String v, final VsdxShape shape) {
        return convertDouble(v, shape) * 100;
    }

    public static int convertLineStyle (String v) {
        return convertLineStyle(v, false);
    }

    /**
     * The noLine flag and a null value both short-circuit to 5, which is also what code 0 maps to.
     * "Themed" and any code outside 0..23 give 0, and the 24 accepted codes collapse into the five
     * results 0..4, for example 10 gives 2 and 21 gives 3.
     */
    public static int convertLineStyle (String v, final boolean noLine)
    {
        if (noLine)
            return 5;
        if (v == null)
            return 5;
        if (isThemed(v))
            return 0;

        // Parsing of the code is left to SchemeUtils.convertInt, so how malformed text is handled
        // depends on that method.
        final int style = SchemeUtils.convertInt (v);
        switch (style) {
            case 0:
                return 5;
            case 1:
                return 0;
            case 2:
            case 9:
            case 16:
                return 1;
            case 3:
            case 10:
            case 17:
            case 23:
                return 2;
            case 4:
            case 7:
            case 11:
            case 14:
            case 18:
            case 21:
                return 3;
            case 5:
            case 8:
            case 12:
            case 15:
            case 19:
                return 4;
            case 6:
            case 13:
            case 20:
            case 22:
                return 4;
            default:
                return 0;
        }
    }

    public static int convertFillStyle (String v) {
        return convertFillStyle(v, false);
    }

    /**
     * The noFill flag, a null value and code 0 all give 1, "Themed" gives 0, and the switch maps
     * codes 2..40 one by one; code 1 and every code above 40 fall through to the final return 0.
     */
    public static int convertFillStyle (String v, final boolean noFill)
    {
        if (noFill)
            return 1;
        if (v == null)
            return 1;
        if (isThemed(v))
            return 0;

        final int style = SchemeUtils.convertInt (v);
        switch (style) {
            case 0:
                return 1;
            case 2:
                return 26;
            case 3:
                return 3;
            case 4:
                return 2;
            case 5:
                return 31;
            case 6:
                return 7;
            case 7:
                return 6;
            case 8:
                return 10;
            case 9:
                return 11;
            case 10:
                return 12;
            case 11:
                return 13;
            case 12:
                return 14;
            case 13:
                return 18;
            case 14:
                return 23;
            case 15:
                return 33;
            case 16:
                return 28;
            case 17:
                return 43;
            case 18:
                return 55;
            case 19:
                return 17;
            case 20:
                return 22;
            case 21:
                return 32;
            case 22:
                return 27;
            case 23:
                return 37;
            case 24:
                return 42;
            case 25:
                // Codes 25..40 map into a separate range starting at 10001, and several of them
                // share a result, for example 31 and 36 both give 10008 and 32 and 37 both give
                // 10005.
                return 10001;
            case 26:
                return 10011;
            case 27:
                return 10002;
            case 28:
                return 10003;
            case 29:
                return 10013;
            case 30:
                return 10004;
            case 31:
                return 10008;
            case 32:
                return 10005;
            case 33:
                return 10006;
            case 34:
                return 10007;
            case 35:
                return 10019;
            case 36:
                return 10008;
            case 37:
                return 10005;
            case 38:
                return 10006;
            case 39:
                return 10007;
            case 40:
                return 10019;
        }
        // Reached for code 1 and for any code without a case, since this switch has no default
        // branch.
        return 0;
    }

    /**
     * Swaps codes 0 and 1, keeps 2, and returns 0 for null, "Themed" or any other code.
     */
    public static int convertLineCap (String v) {
        if (v == null)
            return 0;
        if (isThemed(v))
            return 0;
        final int cap = SchemeUtils.convertInt (v);
        switch (cap) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    // Remaps contact indices 0, 1, 2; other values pass through unchanged
    public static int convertContactNumber (String v) {
        // Goes through convertDouble, so null, empty or "Themed" input yields 0 and therefore maps
        // to 1, and the cast truncates toward zero, so "2.7" becomes 2 and then 0.
        final int n = (int) convertDouble(v, null);
        switch (n) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 0;
            default:
                return n;
        }
    }

    /**
     * Null, "Themed" and the literal "0" give 0 before any parsing, and the non-numeric value
     * "Composite" is caught by string match and gives 21.
     */
    public static int convertArrowType (String v) {
        if (v == null || isThemed(v) || "0".equals(v))
            return 0;
        if ("Composite".equals(v))
            return 21;

        // Several codes share a result, for example 3, 7, 8, 44 and 45 all give 16; codes with no
        // case, such as 16 to 19 and 23, fall to the default 18 rather than to 0.
        int arrowType = SchemeUtils.convertInt (v);
        switch (arrowType) {
            case 1:
                return 5;
            case 2:
                return 14;
            case 3:
            case 7:
            case 8:
            case 44:
            case 45:
                return 16;
            case 4:
            case 5:
            case 6:
                return 17;
            case 9:
                return 9;
            case 10:
            case 35:
            case 36:
            case 37:
            case 42:
                return 7;
            case 11:
                return 10;
            case 12:
                return 2;
            case 13:
                return 3;
            case 14:
                return 1;
            case 15:
                return 15;
            case 20:
            case 31:
            case 32:
            case 33:
            case 41:
                return 8;
            case 21:
                return 11;
            case 22:
                return 22;
            case 24:
            case 26:
                return 19;
            case 25:
                return 25;
            case 27:
            case 28:
                return 20;
            case 29:
                return 27;
            case 30:
                return 26;
            case 34:
                return 24;
            case 38:
                return 23;
            case 39:
                return 30;
            case 40:
                return 31;
            case 43:
                return 29;
            default:
                return 18;
        }
    }

    /**
     * Builds the size in three stages: a base from the size code (0.25 up to 6.75, 0 for unknown
     * codes), times the page scale, times a factor chosen by arrowType, plus twice the line width
     * when it is positive. For code "2", page scale 2, arrowType 16 and line width 0.5: 0.75, then
     * 1.5, then 3.0, then 3.0 + 1.0 = 4.0. An unknown size code leaves only the line-width term.
     */
    public static double convertArrowSize (String v, final int arrowType, final double lineWidth,
                                           final double currentPageScale) {
        double sz = 0.0;
        // "Themed" picks the same base size as code 0; other text, null included, goes to
        // SchemeUtils.convertInt.
        final int szType = isThemed(v) ? 0 : SchemeUtils.convertInt (v);
        switch (szType) {
            case 0:
                sz = 0.25;
                break;
            case 1:
                sz = 0.5;
                break;
            case 2:
                sz = 0.75;
                break;
            case 3:
                sz = 1.0;
                break;
            case 4:
                sz = 1.25;
                break;
            case 5:
                sz = 3.25;
                break;
            case 6:
                sz = 6.75;
                break;
            default:
                break;
        }

        // General
        sz *= currentPageScale;

        // Per arrow type
        switch (arrowType) {
            case 1:
            case 2:
            case 3:
            case 21:
            case 22:
                sz *= 3.0;
                break;
            case 7:
            case 8:
            case 10:
            case 11:
                sz *= 1.2;
                break;
            case 9:
            case 19:
            case 20:
                sz *= 1.5;
                break;
            case 16:
            case 18:
                sz *= 2.0;
                break;
            case 17:
                sz *= 1.65;
                break;
        }

        // Line size
        if (lineWidth > 0.0)
            sz += (2 * lineWidth);

        return sz;
    }

    /**
     * These row-type predicates call equals on the literal, so a null type simply returns false.
     * RelLineTo, RelMoveTo and RelEllipticalArcTo each satisfy more than one predicate, so callers
     * get overlapping answers.
     */
    public static boolean isLineRow(String T) {
        return "RelLineTo".equals(T) || "PolylineTo".equals(T) || "LineTo".equals(T);
    }

    public static boolean isMoveToRow(String T) {
        return "RelMoveTo".equals(T) || "MoveTo".equals(T);
    }

    /**
     * Relative row types are the ones whose coordinates callers must treat as relative; plain
     * LineTo, MoveTo, ArcTo and EllipticalArcTo are not in this set.
     */
    public static boolean isRelRow(String T) {
        return  "RelLineTo".equals(T) || "RelMoveTo".equals(T) ||
                "RelEllipticalArcTo".equals(T) ||
                "RelQuadBezTo".equals(T) || "RelCubBezTo".equals(T);
    }

    public static boolean isRelMoveToRow(String T) { return "RelMoveTo".equals(T); }

    public static boolean isRelLineRow(String T) { return "RelLineTo".equals(T); }

    public static boolean isNURBSToRow(String T) {
        return "NURBSTo".equals(T);
    }

    public static boolean isArcRow(String T) {
        return "ArcTo".equals(T) || "EllipticalArcTo".equals(T) || "RelEllipticalArcTo".equals(T);
    }

    public static boolean isEllipticalArcRow(String T) {
        return "EllipticalArcTo".equals(T) || "RelEllipticalArcTo".equals(T);
    }

    public static boolean isRelQuadBezToRow(String T) { return "RelQuadBezTo".equals(T); }

    public static boolean isRelCubBezToRow(String T) {
        return "RelCubBezTo".equals(T);
    }

    public static boolean isEllipse(String T) {
        return "Ellipse".equals(T);
    }

    public static boolean isSplineStartRow(String T) {
        return "SplineStart".equals(T);
    }

    public static boolean isSplineKnotRow(String T) {
        return "SplineKnot".equals(T);
    }

    public static boolean isInfiniteLine(String T) {
        return "InfiniteLine".equals(T);
    }

    /**
     * Builds transform parameters from the shape's pin, local pin, flips and angle; the vertical
     * axis is reversed and both parent and own sizes are optional. Passing a null parentSizeMM
     * leaves Org relative to the parent origin instead of its centre, and a null sizeMM leaves
     * Center at the negated local pin.
     */
    public static VsdxTransformProps getTransformPropsMM (
            final VsdxShape shape, final BaseGraphic.RealPoint sizeMM, final BaseGraphic.RealPoint parentSizeMM,
            boolean isText)
    {
        // Получение данных для трансформации объекта
        VsdxTransformProps props = new VsdxTransformProps();

        BaseGraphic.RealPoint pin = shape.getPinMM();
        BaseGraphic.RealPoint locPin = shape.getLocPinMM();

        // Точка вращения
        props.OrgX = pin.getX();
        // Y is negated and the parent half-size is subtracted, giving coordinates around the
        // parent centre: pin (30,20) in a 100 by 80 parent gives Org (-20,20).
        props.OrgY = -pin.getY();
        if (parentSizeMM != null) {
            props.OrgX += -0.5 * parentSizeMM.getX();
            props.OrgY += 0.5 * parentSizeMM.getY();
        }

        // Точка смещения
        props.CenterX = -locPin.getX();
        // Center moves the shape's local pin to the shape centre with the same Y reversal: local
        // pin (5,5) in a 10 by 10 shape gives Center (0,0), while local pin (0,0) gives (5,-5).
        props.CenterY = locPin.getY();
        if (sizeMM != null) {
            props.CenterX += 0.5 * sizeMM.getX();
            props.CenterY += -0.5 * sizeMM.getY();
        }

        // Flips are expressed as negative scale so genTransform mirrors the shape around its
        // centre after the Center shift.
        props.ScaleX = shape.isFlipX() ? -1.0 : 1.0;
        props.ScaleY = shape.isFlipY() ? -1.0 : 1.0;

        props.Angle = SchemeUtils.convertAngle(shape.getAngleValue());
        if (isText && !SchemeUtils.isEmpty(shape.getTxtAngle())) {
            double angle = convertDouble(shape.getTxtAngle(), shape);
            if (shape.isFlipX() ^ shape.isFlipY())
                angle *= -1.0;
            props.Angle += SchemeUtils.convertAngle(angle);
        }

        // For text, the text angle is added to the shape angle, negated when exactly one axis is
        // flipped, since a single mirror reverses the turning direction; two flips cancel out. The
        // sum is converted once by SchemeUtils.convertAngle.
        double angle = shape.getAngleValue();
        if (isText && !SchemeUtils.isEmpty(shape.getTxtAngle())) {
            angle += (shape.isFlipX() ^ shape.isFlipY() ? -1.0 : 1.0) * convertDouble(shape.getTxtAngle(), shape);
        }
        props.Angle = SchemeUtils.convertAngle(angle);

        return props;
    }

    /**
     * Returns false, leaving info untouched, for rows whose type is not "Ellipse" or whose two
     * axis points do not lie at right angles from the centre (X, Y). When it returns true, radii,
     * offsets and, for non-circles, the angle have been written into info. Failed number
     * conversions inside count as 0 and set the shape's flag.
     */
    public static boolean calcEllipseRow(
            final VsdxShape shape, final VsdxGeometryRow row, EllipseRowInfo info)
    {
        // These checks only run when the JVM has assertions enabled; otherwise a null argument
        // fails later with NullPointerException.
        assert(row != null);
        assert(shape != null);
        assert(info != null);

        // проверка на эллипс
        if (VsdxUtils.isEllipse(row.T) == false)
            return false;

        // сокращения
        double rowX = convertDouble(row.X, shape);
        double rowY = convertDouble(row.Y, shape);

        double rowA = convertDouble(row.A, shape);
        double rowB = convertDouble(row.B, shape);
        double rowC = convertDouble(row.C, shape);
        double rowD = convertDouble(row.D, shape);

        // угол направления от центра к точке (A, B)
        final double shiftX = rowA - rowX;
        final double shiftY = rowB - rowY;
        final double angle1 = SchemeUtils.calcAngle(shiftX, shiftY);

        // угол направления от центра к точке (C, D)
        double shiftX2 = rowC - rowX;
        double shiftY2 = rowD - rowY;
        double angle2 = SchemeUtils.calcAngle(shiftX2, shiftY2);

        // оси эллипса должны быть перпендикулярны
        double angle90 = Math.PI / 2;
        double angle180 = Math.PI;
        // The direction difference is folded into 0..pi by whole steps of pi, so axis pairs
        // pointing in opposite half-planes compare the same as their mirror images.
        double angleDelta = angle2 - angle1;
        while (angleDelta < 0)
            angleDelta += angle180;
        while (angleDelta > angle180)
            angleDelta -= angle180;
        // The fold makes a difference of -pi/2 become pi/2 and 3pi/2 become pi/2, so only a right
        // angle, as judged by SchemeUtils.isEqual, passes.
        if (!SchemeUtils.isEqual(angleDelta, angle90))
            return false;

        // длины полуосей
        double distance1 = SchemeUtils.distance(rowX, rowY, rowA, rowB);
        double distance2 = SchemeUtils.distance(rowX, rowY, rowC, rowD);

        // в мм
        info.radiusX = SchemeUtils.inchToMM(distance1);
        info.radiusY = SchemeUtils.inchToMM(distance2);

        // принадлежность к окружности
        if (!SchemeUtils.isEqual(distance1, distance2)) {
            // Set only for a true ellipse; for a circle the rotation has no effect and info.angle
            // keeps whatever value the caller put there.
            info.angle = angle1;
        }

        // смещение точки от центра Shape до центра эллипса
        info.offsetX = - VsdxReader.inchToMM(shape.Width, shape) / 2 + SchemeUtils.inchToMM(rowX);
        // The ellipse centre is re-expressed around the shape centre with Y reversed: half the
        // width is subtracted from X and Y is subtracted from half the height, so for a shape 4
        // wide and rowX 1 the X offset is the converted value of -2 + 1.
        info.offsetY = VsdxReader.inchToMM(shape.Height, shape) / 2 - SchemeUtils.inchToMM(rowY);

        return true;
    }

    /**
     * "Themed" marks a value taken from the theme rather than given literally; every converter
     * above returns its neutral code for it.
     */
    public static boolean isThemed(String v) {
        return "Themed".equals(v);
    }


    /**
     * Returns the trimmed formula text, or null when the input is null, blank, or either
     * placeholder "Inh" or "No Formula" in any letter case.
     */
    public static String validateFunction (String function) {
        if (function == null)
            return null;
        function = function.trim ();
        if (function.equals("") || function.equalsIgnoreCase("Inh") || function.equalsIgnoreCase("No Formula"))
            return null;
        return function;
    }

    // Serial day number counted from 1899-12-30; 25569 days is the Unix epoch
    public static String doubleToDateFormat (double time_d)
    {
        // Days are shifted to the Unix epoch and multiplied by the milliseconds in a day; the cast
        // drops any fraction of a millisecond. For example 25569.5 gives 43200000 ms, printed as
        // 1970-01-01T12:00:00.
        long time_ms = (long) ((time_d - 25569) * 86400000);

        Date date = new Date (time_ms);
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between callers; UTC keeps the output independent of the JVM's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }

    /**
     * Immutable polar coordinate holding a length and an angle in radians; ZERO is a shared origin
     * instance.
     */
    public static class PolarPoint {
        public static final PolarPoint ZERO = new PolarPoint(0, 0);

        private final double length;
        private final double rad;

        public PolarPoint(double length, double rad) {
            this.length = length;
            this.rad = rad;
        }

        public double getLength() {
            return length;
        }

        /**
         * Converts the stored radians on each call, so pi/2 reads as 90.0.
         */
        public double getDegrees() {
            return 180 * rad / Math.PI;
        }

        @Override
        public String toString() {
            // The printed angle is the stored radian value, not the degree value that getDegrees
            // returns.
            return "PolarPoint{" +
                    "length=" + length +
                    ", angle=" + rad +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PolarPoint)) return false;
            PolarPoint that = (PolarPoint) o;
            // Double.compare makes NaN equal to NaN and tells 0.0 apart from -0.0, which matches
            // Objects.hash in hashCode.
            return Double.compare(that.length, length) == 0 &&
                    Double.compare(that.rad, rad) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(length, rad);
        }
    }

    /**
     * Length is the Euclidean norm and the angle comes from getPolarAngle, so (3,4) gives length
     * 5.
     */
    public static PolarPoint convertCartesianToPolar(double x, double y) {
        double angle = getPolarAngle(x, y);
        double length = Math.sqrt(x * x + y * y);
        return new PolarPoint(length, angle);
    }

    /**
     * First finds the counterclockwise angle in 0..2pi from the quadrant of (x, y), using atan
     * plus pi or 2pi where needed. The origin gets 0.
     */
    private static double getPolarAngle(double x, double y) {
        double angle = 0.0D;
        if (x > 0 && y >= 0) {
            angle = Math.atan(y / x);
        } else if (x > 0 && y < 0) {
            angle = Math.atan(y / x) + 2 * Math.PI;
        } else if (x < 0) {
            angle = Math.atan(y / x) + Math.PI;
        } else if (x == 0 && y > 0) {
            angle = Math.PI / 2;
        } else if (x == 0 && y < 0) {
            angle = 3 * Math.PI / 2;
        }
        // The angle is then mirrored: 2pi minus it, with the modulo turning a full 2pi back into
        // 0. So (1,1) at pi/4 yields 7pi/4, (0,1) yields 3pi/2, and (1,0) or (0,0) yields 0.
        return (2 * Math.PI - angle) % (2 * Math.PI);
    }

    /**
     * Each code returns a fixed pair as the RealPoint's two coordinates, with a new object on each
     * call. Codes 0, 48, 49 and anything outside 1..118 yield null, so callers must allow for a
     * missing size. Several codes share the same pair, for example 1, 2, 18 and 54.
     */
    public static BaseGraphic.RealPoint convertPaperSize (String paperSize) {
        int ps = SchemeUtils.convertInt(paperSize);
        switch (ps) {
            case 0:
                return null;
            case 1:
                return new BaseGraphic.RealPoint(215.9, 279.4);
            case 2:
                return new BaseGraphic.RealPoint(215.9, 279.4);
            case 3:
                return new BaseGraphic.RealPoint(279.4, 431.8);
            case 4:
                return new BaseGraphic.RealPoint(279.4, 431.8);
            case 5:
                return new BaseGraphic.RealPoint(215.9, 355.6);
            case 6:
                return new BaseGraphic.RealPoint(139.7, 215.9);
            case 7:
                return new BaseGraphic.RealPoint(184.1, 266.7);
            case 8:
                return new BaseGraphic.RealPoint(297, 420);
            case 9:
                return new BaseGraphic.RealPoint(210, 297);
            case 10:
                return new BaseGraphic.RealPoint(210, 297);
            case 11:
                return new BaseGraphic.RealPoint(148, 210);
            case 12:
                return new BaseGraphic.RealPoint(257, 364);
            case 13:
                return new BaseGraphic.RealPoint(182, 257);
            case 14:
                return new BaseGraphic.RealPoint(215.9, 330.2);
            case 15:
                return new BaseGraphic.RealPoint(215, 275);
            case 16:
                return new BaseGraphic.RealPoint(254, 355.6);
            case 17:
                return new BaseGraphic.RealPoint(279.4, 431.8);
            case 18:
                return new BaseGraphic.RealPoint(215.9, 279.4);
            case 19:
                return new BaseGraphic.RealPoint(98.4, 225.4);
            case 20:
                return new BaseGraphic.RealPoint(104.7, 241.3);
            case 21:
                return new BaseGraphic.RealPoint(114.3, 263.5);
            case 22:
                return new BaseGraphic.RealPoint(120.6, 279.4);
            case 23:
                return new BaseGraphic.RealPoint(127, 292.1);
            case 24:
                return new BaseGraphic.RealPoint(431.8, 558.8);
            case 25:
                return new BaseGraphic.RealPoint(558.8, 863.6);
            case 26:
                return new BaseGraphic.RealPoint(863.6, 1117.6);
            case 27:
                return new BaseGraphic.RealPoint(110, 220);
            case 28:
                return new BaseGraphic.RealPoint(162, 229);
            case 29:
                return new BaseGraphic.RealPoint(324, 458);
            case 30:
                return new BaseGraphic.RealPoint(229, 324);
            case 31:
                return new BaseGraphic.RealPoint(114, 162);
            case 32:
                return new BaseGraphic.RealPoint(114, 229);
            case 33:
                return new BaseGraphic.RealPoint(250, 353);
            case 34:
                return new BaseGraphic.RealPoint(176, 250);
            case 35:
                return new BaseGraphic.RealPoint(176, 125);
            case 36:
                return new BaseGraphic.RealPoint(110, 230);
            case 37:
                return new BaseGraphic.RealPoint(98.425, 190.5);
            case 38:
                return new BaseGraphic.RealPoint(92.075, 165.1);
            case 39:
                return new BaseGraphic.RealPoint(377.825, 279.4);
            case 40:
                return new BaseGraphic.RealPoint(215.9, 304.8);
            case 41:
                return new BaseGraphic.RealPoint(215.9, 330.2);
            case 42:
                return new BaseGraphic.RealPoint(250, 353);
            case 43:
                return new BaseGraphic.RealPoint(100, 148);
            case 44:
                return new BaseGraphic.RealPoint(228.6, 279.4);
            case 45:
                return new BaseGraphic.RealPoint(254, 279.4);
            case 46:
                return new BaseGraphic.RealPoint(381, 279.4);
            case 47:
                return new BaseGraphic.RealPoint(220, 220);
            case 48:
                return null;
            case 49:
                return null;
            case 50:
                return new BaseGraphic.RealPoint(241.3, 304.8);
            case 51:
                return new BaseGraphic.RealPoint(241.3, 681);
            case 52:
                return new BaseGraphic.RealPoint(296.926, 457.2);
            case 53:
                return new BaseGraphic.RealPoint(235.458, 322.326);
            case 54:
                return new BaseGraphic.RealPoint(215.9, 279.4);
            case 55:
                return new BaseGraphic.RealPoint(210, 297);
            case 56:
                return new BaseGraphic.RealPoint(241.3, 304.8);
            case 57:
                return new BaseGraphic.RealPoint(227, 356);
            case 58:
                return new BaseGraphic.RealPoint(305, 487);
            case 59:
                return new BaseGraphic.RealPoint(215.9, 322.326);
            case 60:
                return new BaseGraphic.RealPoint(210, 330);
            case 61:
                return new BaseGraphic.RealPoint(148, 210);
            case 62:
                return new BaseGraphic.RealPoint(182, 257);
            case 63:
                return new BaseGraphic.RealPoint(322, 445);
            case 64:
                return new BaseGraphic.RealPoint(174, 235);
            case 65:
                return new BaseGraphic.RealPoint(201, 276);
            case 66:
                return new BaseGraphic.RealPoint(420, 594);
            case 67:
                return new BaseGraphic.RealPoint(297, 420);
            case 68:
                return new BaseGraphic.RealPoint(322, 445);
            case 69:
                return new BaseGraphic.RealPoint(200, 148);
            case 70:
                return new BaseGraphic.RealPoint(105, 148);
            case 71:
                return new BaseGraphic.RealPoint(240, 332);
            case 72:
                return new BaseGraphic.RealPoint(216, 277);
            case 73:
                return new BaseGraphic.RealPoint(120, 235);
            case 74:
                return new BaseGraphic.RealPoint(90, 205);
            case 75:
                return new BaseGraphic.RealPoint(420, 297);
            case 76:
                return new BaseGraphic.RealPoint(420, 297);
            case 77:
                return new BaseGraphic.RealPoint(297, 210);
            case 78:
                return new BaseGraphic.RealPoint(210, 148);
            case 79:
                return new BaseGraphic.RealPoint(364, 257);
            case 80:
                return new BaseGraphic.RealPoint(257, 182);
            case 81:
                return new BaseGraphic.RealPoint(148, 100);
            case 82:
                return new BaseGraphic.RealPoint(148, 200);
            case 83:
                return new BaseGraphic.RealPoint(148, 105);
            case 84:
                return new BaseGraphic.RealPoint(332, 240);
            case 85:
                return new BaseGraphic.RealPoint(277, 216);
            case 86:
                return new BaseGraphic.RealPoint(235, 120);
            case 87:
                return new BaseGraphic.RealPoint(205, 90);
            case 88:
                return new BaseGraphic.RealPoint(128, 182);
            case 89:
                return new BaseGraphic.RealPoint(182, 128);
            case 90:
                return new BaseGraphic.RealPoint(304.8, 279.4);
            case 91:
                return new BaseGraphic.RealPoint(105, 235);
            case 92:
                return new BaseGraphic.RealPoint(235, 105);
            case 93:
                return new BaseGraphic.RealPoint(146, 215);
            case 94:
                return new BaseGraphic.RealPoint(97, 151);
            case 95:
                return new BaseGraphic.RealPoint(97, 151);
            case 96:
                return new BaseGraphic.RealPoint(102, 165);
            case 97:
                return new BaseGraphic.RealPoint(102, 176);
            case 98:
                return new BaseGraphic.RealPoint(125, 176);
            case 99:
                return new BaseGraphic.RealPoint(110, 208);
            case 100:
                return new BaseGraphic.RealPoint(110, 220);
            case 101:
                return new BaseGraphic.RealPoint(120, 230);
            case 102:
                return new BaseGraphic.RealPoint(160, 230);
            case 103:
                return new BaseGraphic.RealPoint(120, 309);
            case 104:
                return new BaseGraphic.RealPoint(229, 324);
            case 105:
                return new BaseGraphic.RealPoint(324, 458);
            case 106:
                return new BaseGraphic.RealPoint(215, 146);
            case 107:
                return new BaseGraphic.RealPoint(151, 97);
            case 108:
                return new BaseGraphic.RealPoint(151, 97);
            case 109:
                return new BaseGraphic.RealPoint(165, 102);
            case 110:
                return new BaseGraphic.RealPoint(176, 102);
            case 111:
                return new BaseGraphic.RealPoint(176, 125);
            case 112:
                return new BaseGraphic.RealPoint(208, 110);
            case 113:
                return new BaseGraphic.RealPoint(220, 110);
            case 114:
                return new BaseGraphic.RealPoint(230, 120);
            case 115:
                return new BaseGraphic.RealPoint(230, 160);
            case 116:
                return new BaseGraphic.RealPoint(309, 120);
            case 117:
                return new BaseGraphic.RealPoint(324, 229);
            case 118:
                return new BaseGraphic.RealPoint(458, 324);
            default:
                return null;
        }
    }
}
