/*
 * Static helpers for a scheme-graphics package, with no state of their own beyond constants. They
 * write numbers and colors as little-endian tagged fields, and convert and edit pixel data: 24-bit
 * row packing, plus crop, brightness/contrast and gamma passes that decode bytes with ImageIO and
 * re-encode them. Most of the code is plane geometry: angles, distances and point-on-line tests,
 * circle and ellipse fitting, and breaking ellipses, arcs and Bezier curves into point lists. The
 * arc builders rest on calcAngle, sidesToEllipse and isEqual, and glue-point lifting recurses
 * through nested blocks, composing their transforms. Small parsing, comparison and color helpers
 * fill out the rest.
 */
package inform.agent.schemes;

import static inform.agent.schemes.BaseGraphic.FloatTolerance;
import static inform.agent.schemes.SchemeEngine.MulPointsTM;
import static inform.agent.schemes.SchemeEngine.NormAngle;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.BaseGraphic.GluePoint;
import inform.agent.schemes.BaseGraphic.RealPoint;
import inform.agent.schemes.BaseGraphic.RealPoints;
import inform.agent.schemes.BaseGraphic.RealRect;
import inform.agent.schemes.BaseGraphic.ShapeClassInfo;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchemeUtils {

    /**
     * Used by checkEllipseOnLine as the largest distance a point may lie from the line through the
     * other two and still count as on it.
     */
    public static final double MIN_TOLERANCE = 0.000001;
    public static final double PATH_TOLERANCE = 0.001;
    /**
     * One full turn in radians; the arc builders add or subtract it to wrap angles into [0, 2π).
     */
    public static final double MAX_ANGLE = 2 * Math.PI;

    /**
     * All three are built through getColorFromInt's 0xAABBGGRR layout: NONE decodes to red, green
     * and blue 255 with alpha 0x1F (31), WHITE to 255, 255, 255 with alpha 0, and BLACK to zero in
     * every channel.
     */
    public static class Colors {
        public static final Color NONE = getColorFromInt(0x1FFFFFFF);
        public static final Color WHITE = getColorFromInt(0x00FFFFFF);
        public static final Color BLACK = getColorFromInt(0x00000000);
    }

    /**
     * Nothing is written when there is no writer, the tag is 0, there are no values, or every
     * value is zero. Otherwise each double takes 8 little-endian bytes at offset i*8, and the
     * whole array goes out as one raw field. For example, (1.0, 0.0) is written as 16 bytes
     * because one value is nonzero.
     */
    public static void writeDoubles(TaggedWriter writer, int tag, double... values) throws IOException {
        if (writer == null || tag == 0 || values == null || values.length == 0) {
            return;
        }
        boolean hasValues = false;
        // The scan stops at the first nonzero value; only an all-zero array skips the write.
        for (int i = 0; !hasValues && i < values.length; i++) {
            hasValues = values[i] != 0;
        }
        if (!hasValues) {
            return;
        }
        byte[] tmpBytes = new byte[8 * values.length];
        for (int i = 0; i < values.length; i++) {
            LittleEndian.setDouble(values[i], tmpBytes, i * 8);
        }
        writer.putRaw(tag, tmpBytes);
    }

    /**
     * Same rules as writeDoubles, but with 4 little-endian bytes per int. For example,
     * writeInts(w, 2, 3, 0) writes an 8-byte field, while writeInts(w, 2, 0, 0) writes nothing.
     */
    public static void writeInts(TaggedWriter writer, int tag, int... values) throws IOException {
        if (writer == null || tag == 0 || values == null || values.length == 0) {
            return;
        }
        boolean hasValues = false;
        for (int i = 0; !hasValues && i < values.length; i++) {
            hasValues = values[i] != 0;
        }
        if (!hasValues) {
            return;
        }
        byte[] tmpBytes = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++) {
            LittleEndian.setInteger(values[i], tmpBytes, i * 4);
        }
        writer.putRaw(tag, tmpBytes);
    }

    /**
     * Shape type and version go out as two ints under tag 2. Because writeInts skips all-zero
     * input, a shape info whose type and version are both 0 leaves no field at all.
     */
    public static void writeShapeClassInfo(TaggedWriter writer, ShapeClassInfo shapeInfo) throws IOException {
        if (writer == null || shapeInfo == null) {
            return;
        }
        // tag 2: shape class info
        writeInts(writer, 2, shapeInfo.shapeType, shapeInfo.version);
    }

    public static void writeColor(TaggedWriter writer, int tag, Color color) throws IOException {
        if (writer == null || color == null) {
            return;
        }
        // Packs the color as 0x00BBGGRR, red in the low byte, which is the layout getColorFromInt
        // reads back; alpha is dropped. For example, pure red (255, 0, 0) is written as 255.
        int iColor = color.getBlue() << 16 | color.getGreen() << 8 | color.getRed();
        writer.putInt32(tag, iColor);
    }

    /**
     * Big-endian split: for an ARGB pixel from getRGB, b[0] is alpha, b[1] red, b[2] green and
     * b[3] blue.
     */
    private static void intToBytes(int i, byte[] b) {
        assert b != null && b.length == 4;
        b[0] = (byte) (i >> 24);
        b[1] = (byte) (i >> 16);
        b[2] = (byte) (i >> 8);
        b[3] = (byte) (i);
    }

    /**
     * Produces rows of blue-green-red byte triplets ordered bottom row first, each row padded to a
     * multiple of 4 bytes. Returns null for a null image.
     */
    public static byte[] getImagePixels24(BufferedImage image) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Padding brings each row to a 4-byte boundary. For width 5 the row holds 15 bytes, 15 % 4
        // = 3, so 1 padding byte makes 16; for width 4 the row is 12 bytes and needs none.
        int empty = (w * 3) % 4;
        if (empty > 0) {
            empty = 4 - empty;
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        byte[] bytes = new byte[(w * 3 + empty) * h];
        byte[] b = new byte[4];
        int idx; // index

        idx = 0;
        // Walking y from the last row to the first puts the image's bottom row at the start of the
        // buffer.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int pixel = pixels[(y * w + x)];
                intToBytes(pixel, b);
                // A pixel whose alpha byte is 0, i.e. fully transparent, is written as white
                // regardless of its color bits.
                if (b[0] == 0) {
                    bytes[idx++] = (byte) 0xFF;
                    bytes[idx++] = (byte) 0xFF;
                    bytes[idx++] = (byte) 0xFF;
                } else {
                    bytes[idx++] = b[3];
                    bytes[idx++] = b[2];
                    bytes[idx++] = b[1];
                }
            }
            // Skipping the padding leaves those bytes at zero, as the array was allocated.
            idx += empty;
        }
        return bytes;
    }

    /**
     * Copies the pixels through the default ARGB getRGB/setRGB path into a new TYPE_4BYTE_ABGR
     * image. An image already of that type is returned as the same instance, so callers may
     * receive their own argument back.
     */
    public static BufferedImage transformImageToABGR(BufferedImage image) {
        if (image.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
            result.setRGB(0, 0, w, h, pixels, 0, w);
            return result;
        }
        return image;
    }

    /**
     * Convert inch to millimeter.
     *
     * @param value
     * @return result
     */
    public static double inchToMM(double value) {
        return value * 25.4;
    }

    /**
     * Inverse of inchToMM: 25.4 mm per inch.
     */
    public static double mmToInch(double value) {
        return value / 25.4;
    }

    /**
     * 72 points per inch, rounded to the nearest int; 0.5 inch gives 36.
     */
    public static int inchToPT(double value) {
        return (int) Math.round(value * 72);
    }

    /**
     * Null or empty gives 0. Other text is trimmed and parsed, so " 12 " gives 12, while
     * whitespace-only or non-numeric text makes parseInt throw NumberFormatException.
     */
    public static int convertInt(String s) {
        return (s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim()));
    }

    /**
     * Converts radians to degrees with the sign flipped, so π/2 becomes -90 before NormAngle is
     * applied. The last check folds a result of 360 or more down by one turn.
     */
    public static double convertAngle(double rad) {
        double result;
        result = -rad * 180 / Math.PI;
        result = NormAngle(result);
        if (result >= 360) {
            result -= 360;
        }
        return result;
    }

    /**
     * Needs exactly five points but reads only the first four as corners. It first requires the
     * squared diagonals d1 and d2 to differ by less than (0.001·d1)². For diagonals of length 10,
     * d1 = 100, s = 0.1, and the difference must stay under 0.01. It then checks the sides from
     * corner 0 to corners 1 and 3 against size, within 0.1% of each size component, in either
     * orientation, so a width/height swap is still accepted.
     */
    public static boolean isRect(RealPoints points, RealPoint size) {
        boolean result = false;
        if (null == points || null == size || 5 != points.size()) {
            return result;
        }
        double SizeTolerance = .001;
        double dx1 = points.get(0).X - points.get(2).X;
        double dy1 = points.get(0).Y - points.get(2).Y;
        double dx2 = points.get(1).X - points.get(3).X;
        double dy2 = points.get(1).Y - points.get(3).Y;
        double d1 = dx1 * dx1 + dy1 * dy1;
        double d2 = dx2 * dx2 + dy2 * dy2;
        double s = SizeTolerance * d1;
        result = Math.abs(d1 - d2) < s * s;
        if (result) {
            dx1 = points.get(0).X - points.get(1).X;
            dy1 = points.get(0).Y - points.get(1).Y;
            dx2 = points.get(0).X - points.get(3).X;
            dy2 = points.get(0).Y - points.get(3).Y;
            double calcSizeX = Math.sqrt(dx1 * dx1 + dy1 * dy1);
            double calcSizeY = Math.sqrt(dx2 * dx2 + dy2 * dy2);
            result = Math.abs(calcSizeX - size.X) < SizeTolerance * size.X && Math.abs(calcSizeY - size.Y) < SizeTolerance * size.Y
                    || Math.abs(calcSizeY - size.X) < SizeTolerance * size.X && Math.abs(calcSizeX - size.Y) < SizeTolerance * size.Y;
        }
        return result;
    }

    /**
     * Recursively copies the glue points of every descendant of currBlock onto topBlock. Each
     * point is mapped through the child's GenTransform concatenated with the transform accumulated
     * for currBlock.
     */
    private static void addGPOnBlock(GraphicBlock topBlock, GraphicBlock currBlock, AffineTransform TM) {
        assert currBlock != null && topBlock != null && TM != null;
        AffineTransform lTM = SchemeEngine.GenTransform(currBlock);
        // The top block's own transform is replaced by identity, so points stored on the top block
        // are not moved by its own placement; deeper blocks concatenate their transform with the
        // one passed down.
        if (currBlock.equals(topBlock)) {
            lTM.setToIdentity();
        } else {
            lTM.concatenate(TM);
        }
        // A null Objects list is treated as empty.
        int cnt = currBlock.Objects == null ? 0 : currBlock.Objects.size();
        for (int i = 0; i < cnt; i++) {
            BaseGraphic child = currBlock.Objects.get(i);
            assert child != null;
            AffineTransform lTM1 = SchemeEngine.GenTransform(child); // transform from the current object to the top block
            lTM1.concatenate(lTM);
            double[] lPt = new double[2];
            int cntj = child.GluePoints == null ? 0 : child.GluePoints.size();
            for (int j = 0; j < cntj; j++) {
                GluePoint point = child.GluePoints.get(j);
                assert point != null;
                lPt[0] = point.ptX; // Here we can add a child points to the topBlock.
                lPt[1] = point.ptY;
                lPt = MulPointsTM(lTM1, lPt);
                // The contact number and flags are copied onto the last entry of
                // topBlock.GluePoints. This relies on addGluePoint appending the new point at the
                // end of that list.
                topBlock.addGluePoint(lPt[0], lPt[1]);
                int gluePointsCount = topBlock.GluePoints == null ? 0 : topBlock.GluePoints.size();
                if (gluePointsCount > 0) {
                    GluePoint topBlockPoint = topBlock.GluePoints.get(gluePointsCount - 1);
                    GluePoint currBlockPoint = child.GluePoints.get(j);
                    topBlockPoint.contactNumber = currBlockPoint.contactNumber;
                    topBlockPoint.flags = currBlockPoint.flags;
                }
            }
            // Nested blocks recurse with lTM, so their children accumulate the transform of every
            // enclosing block below the top one.
            if (child instanceof GraphicBlock) {
                addGPOnBlock(topBlock, (GraphicBlock) child, lTM);
            }
        }
    }

    /**
     * Lifts glue points from all nested children onto the block itself. It does nothing for a null
     * or childless block, and it skips a non-insert block whose single child is exactly a Polyline
     * or Spline (not a subclass) that already has glue points.
     */
    public static void liftGluePoints(GraphicBlock block) {
        if (block == null || block.Objects == null || block.Objects.isEmpty()) {
            return;
        }
        boolean isUnGroup = false;
        if (!(block instanceof GraphicInsert) && block.Objects.size() == 1) {
            BaseGraphic child0 = block.Objects.get(0);
            if (child0 != null && child0.GluePoints != null && child0.GluePoints.size() > 0
                    && (child0.getClass().equals(Polyline.class) || child0.getClass().equals(Spline.class))) {
                isUnGroup = true;
            }
        }
        if (!isUnGroup) {
            // The identity made here only serves as the TM argument, which addGPOnBlock ignores
            // for the top block.
            AffineTransform tm = SchemeEngine.GenTransform(block);
            tm.setToIdentity();
            addGPOnBlock(block, block, tm);
        }
    }

    /**
     * Returns the direction of (dx, dy) in [0, 2π), counterclockwise from the +x axis. When dx is
     * 0 the result is π/2 for positive dy and 3π/2 otherwise, so (0, 0) gives 3π/2. For (-1, 1),
     * atan(-1) = -π/4, plus π gives 3π/4; for (1, -1), -π/4 plus 2π gives 7π/4.
     */
    public static double calcAngle(double dx, double dy) {
        double result;
        if (dx == 0) {
            return Math.PI / 2 + (dy > 0 ? 0 : Math.PI);
        }
        double a = dy / dx;
        result = Math.atan(a);
        if (dx < 0) {
            result += Math.PI; // 2 & 3 quarter
        } else {
            if (dy < 0 && result < 0) {
                result = 2 * Math.PI + result; // 4 quarter
            }
        }
        return result;
    }

    /**
     * Euclidean distance between the points; when the points share an x or a y, it returns the
     * other difference directly without a square root.
     */
    public static double mag2d(RealPoint pt1, RealPoint pt2) {
        double m2d;
        double dx, dy;
        dx = Math.abs(pt2.X - pt1.X);
        dy = Math.abs(pt2.Y - pt1.Y);
        if (dx == 0) {
            m2d = dy;
        } else if (dy == 0) {
            m2d = dx;
        } else {
            m2d = Math.sqrt(dx * dx + dy * dy);
        }
        return m2d;
    }

    /**
     * Perpendicular distance from p to the infinite line through p1 and p2, written as Ax + By + C
     * = 0, where C makes p1 satisfy the equation. When p1 and p2 coincide no line exists, and
     * Double.MAX_VALUE is returned so callers read the point as far away.
     */
    private static double infanityPtLineMag2D(RealPoint p1, RealPoint p2, RealPoint p) {
        double A = p2.Y - p1.Y;
        double B = p1.X - p2.X;
        if (A == 0 && B == 0) {
            return Double.MAX_VALUE;
        }
        double C = p2.X * p1.Y - p1.X * p2.Y;
        return Math.abs((A * p.X + B * p.Y + C) / Math.sqrt(A * A + B * B));
    }

    /**
     * Tests whether (x, y) lies on the segment, with a tolerance of 0.001. A match with either
     * endpoint returns true at once, and a segment whose ends coincide reduces to that endpoint
     * test.
     */
    public static boolean isPointOnLine(double x1, double y1, double x2, double y2, double x, double y) {
        double tol = 0.001; // Tolerance
        if ((isEqual(x1, x, tol)) && (isEqual(y1, y, tol))) {
            return true;
        }
        if ((isEqual(x2, x, tol)) && (isEqual(y2, y, tol))) {
            return true;
        }
        if ((isEqual(x1, x2, tol)) && (isEqual(y1, y2, tol))) {
            return (isEqual(x1, x, tol)) && (isEqual(y1, y, tol));
        }
        // Calculate
        if (!isEqual((x - x1) * (y2 - y1) - (y - y1) * (x2 - x1), 0, tol)) {
            return false;
        }
        // The range test is on x only, with tolerance, and accepts the segment in either
        // direction.
        return (isEqualOrMore(x, x1, tol) && isEqualOrMore(x2, x, tol))
                || (isEqualOrMore(x, x2, tol) && isEqualOrMore(x1, x, tol));
    }

    /**
     * True only when each point lies within MIN_TOLERANCE of the line through the other two, i.e.
     * the three are collinear. Any coincident pair gives a MAX_VALUE distance for the third test
     * and so returns false.
     */
    public static boolean checkEllipseOnLine(RealPoint p1, RealPoint p2, RealPoint p3) {
        // 1. R2 R3
        double r1 = infanityPtLineMag2D(p2, p3, p1);
        if (r1 > MIN_TOLERANCE) {
            return false;
        }
        // 2. R3 R1
        double r2 = infanityPtLineMag2D(p1, p3, p2);
        if (r2 > MIN_TOLERANCE) {
            return false;
        }
        // 3. R1 R2
        double r3 = infanityPtLineMag2D(p1, p2, p3);
        return r3 < MIN_TOLERANCE;
    }

    /**
     * Decides which way an arc bulges by comparing the direction from p1 to the control point with
     * the chord direction from p1 to p2. When either angle is exactly 0, it measures from p2
     * instead. The difference is wrapped into [0, 2π) and the result is true when it is at most π.
     * For p1 (0,0), p2 (2,0) and control (1,1), the p2-based angles are π and 3π/4, giving π/4 and
     * true; control (1,-1) gives 5π/4, a difference wrapping to 7π/4, and false.
     */
    private static boolean checkReverse(RealPoint p1, RealPoint p2, RealPoint controlPoint) {
        double angle1 = calcAngle(controlPoint.X - p1.X, controlPoint.Y - p1.Y);
        double angle2 = calcAngle(p2.X - p1.X, p2.Y - p1.Y);
        if (angle1 == 0 || angle2 == 0) {
            angle2 = calcAngle(controlPoint.X - p2.X, controlPoint.Y - p2.Y);
            angle1 = calcAngle(p1.X - p2.X, p1.Y - p2.Y);
        }
        angle1 = angle1 - angle2;
        while (angle1 < 0) {
            angle1 += MAX_ANGLE;
        }
        while (angle1 >= MAX_ANGLE) {
            angle1 -= MAX_ANGLE;
        }
        return angle1 <= (MAX_ANGLE / 2);
    }

    /**
     * Drops a point only when it equals the last kept point within FloatTolerance; equal points
     * that are not adjacent all stay. Kept points are copied, but null or empty input is returned
     * as the same object.
     */
    public static RealPoints removeDuplicatePoints(RealPoints src) {
        if (src == null || src.isEmpty()) {
            return src;
        }
        RealPoints dest = new RealPoints();
        RealPoint lastP = new RealPoint(src.get(0));
        dest.add(lastP);
        int cnt = src.size();
        for (int i = 1; i < cnt; i++) {
            RealPoint p = src.get(i);
            if (!isEqual(lastP, p)) {
                lastP = new RealPoint(p);
                dest.add(lastP);
            }
        }
        return dest;
    }

    /**
     * Finds the center of the circle through p1, p2 and a third point offset by a from the chord
     * midpoint, perpendicular to the chord. The center is written into center and true is
     * returned. It returns false, leaving center untouched, when |a| is within FloatTolerance or
     * the three points are collinear (G == 0). For p1 (0,0), p2 (2,0) and a = 1, the third point
     * is (1,-1) and the center comes out as (1,0).
     */
    public static boolean calcCircle(RealPoint p1, RealPoint p2, double a, RealPoint center) {
        if (Math.abs(a) <= FloatTolerance) {
            return false;
        }

        // Points x1<=>x2 === p1<=>p2
        double x1 = p1.X;
        double y1 = p1.Y;
        double x2 = p2.X;
        double y2 = p2.Y;
        double dx = (x2 - x1) / 2;
        double dy = (y2 - y1) / 2;
        double angle = calcAngle(dx, dy);
        // Point x3
        dx += x1;
        dy += y1;
        angle += Math.PI / 2;
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        if (angle >= 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        double x3 = dx - a * Math.cos(angle);
        double y3 = dy - a * Math.sin(angle);
        // Calculate
        double A = x2 - x1;
        double B = y2 - y1;
        double C = x3 - x1;
        double D = y3 - y1;
        // The center lies on the perpendicular bisectors of p1–p2 and p1–p3; E and F are those
        // bisector equations' right-hand sides, and G is twice their determinant.
        double E = A * (x1 + x2) + B * (y1 + y2);
        double F = C * (x1 + x3) + D * (y1 + y3);
        double G = 2 * (A * (y3 - y2) - B * (x3 - x2));

        if (G == 0) {
            return false;
        }
        center.X = (D * E - B * F) / G;
        center.Y = (A * F - C * E) / G;
        return true;
    }

    /**
     * Fits an ellipse through three points, given the ratio d of the X radius to the Y radius and
     * a rotation in radians. A·x² + B·xy + E·y² equals u² + d²·v², with u and v the offsets in the
     * rotated frame. Equating this quadratic form for p1, p2 and p3 about the center gives two
     * linear equations, solved by Cramer's rule. The radii are then sqrt(Q) for X and sqrt(Q)/d
     * for Y.
     */
    public static boolean calcEllipse(RealPoint p1, RealPoint p2, RealPoint p3, double d, double angle, RealPoint center, RealPoint radius) {
        double x1 = p1.X;
        double y1 = p1.Y;
        double x2 = p2.X;
        double y2 = p2.Y;
        double x3 = p3.X;
        double y3 = p3.Y;
        double C, S, A, B, E;
        double d0, dx, dy;
        double a11, a12, a21, a22, b1, b2;
        C = Math.cos(angle);
        S = Math.sin(angle);
        A = C * C + d * d * S * S;
        B = 2 * C * S - 2 * d * d * C * S;
        E = S * S + d * d * C * C;
        a11 = 2 * A * (x2 - x1) + B * (y2 - y1);
        a21 = 2 * A * (x2 - x3) + B * (y2 - y3);
        a12 = B * (x2 - x1) + 2 * E * (y2 - y1);
        a22 = B * (x2 - x3) + 2 * E * (y2 - y3);
        b1 = A * (x2 * x2 - x1 * x1) + B * (x2 * y2 - x1 * y1) + E * (y2 * y2 - y1 * y1);
        b2 = A * (x2 * x2 - x3 * x3) + B * (x2 * y2 - x3 * y3) + E * (y2 * y2 - y3 * y3);
        d0 = a11 * a22 - a12 * a21;
        // A near-zero determinant, as for collinear points, returns false with center unchanged.
        if (isEqual(d0, 0)) {
            return false;
        }
        dx = b1 * a22 - b2 * a12;
        dy = a11 * b2 - b1 * a21;
        double cx = dx / d0;
        double cy = dy / d0;
        center.X = cx;
        center.Y = cy;
        double xx = x1 - cx;
        double yy = y1 - cy;
        // With d equal to 0 the center has already been written, but the radius is left unchanged
        // and false is returned.
        if (d == 0) {
            return false;
        }
        double b = Math.sqrt(A * xx * xx + B * xx * yy + E * yy * yy) / (d);
        double a = b * d;
        radius.X = a;
        radius.Y = b;
        return true;
    }

    /**
     * Returns `slices` points on an origin-centered, axis-aligned ellipse, where the two sides are
     * full widths; the list is not closed. A non-positive count becomes 10. Points start at angle
     * 0 on +x and run counterclockwise: sides 4 by 2 with 4 slices give about (2,0), (0,1),
     * (-2,0), (0,-1).
     */
    public static RealPoints sidesToEllipse(double sidesX, double sidesY, int slices) {
        if (slices <= 0) {
            slices = 10;
        }
        RealPoints result = new RealPoints();

        double sliceAngle = MAX_ANGLE / slices;
        sidesX = Math.abs(sidesX / 2);
        sidesY = Math.abs(sidesY / 2);

        double Axe = Math.max(sidesX, sidesY);
        // When either half-size is within FloatTolerance, the points are spread along the
        // remaining axis from minus to plus the half-size, with the last one forced to the far
        // end. Sides 4 by 0 with 4 slices give x = -2, -1, 0, 2, and two zero sizes give points at
        // the origin.
        if (!(sidesX > FloatTolerance && sidesY > FloatTolerance)) {
            for (int i = 0; i < slices; i++) {
                double x = 0, y = 0;
                if (sidesY > FloatTolerance) {
                    x = 0;
                    y = i == slices - 1 ? sidesY : -sidesY + i * 2 * sidesY / slices;
                } else if (sidesX > FloatTolerance) {
                    x = i == slices - 1 ? sidesX : -sidesX + i * 2 * sidesX / slices;
                    y = 0;
                }
                result.add(new RealPoint(x, y));
            }
        } else {
            double lDx, lDy;
            // The circle of the larger half-axis is squashed along the shorter axis by the ratio
            // of the two.
            if (sidesX > sidesY) {
                lDy = sidesY / sidesX;
                lDx = 1;
            } else {
                lDx = sidesX / sidesY;
                lDy = 1;
            }
            for (int i = 0; i < slices; i++) {
                double x = Axe * Math.cos(sliceAngle * i);
                double y = Axe * Math.sin(sliceAngle * i);
                result.add(new RealPoint(x * lDx, y * lDy));
            }
        }
        return result;
    }

    /**
     * Samples a quadratic Bezier at t = 0, 1/n, …, (n-1)/n, with n at least 10, then appends p3 if
     * the last sample differs from it. The t = 0 sample already equals p1. An empty list is
     * returned when p1 equals the control point p2. Endpoints are added as the caller's own
     * objects, not copies.
     */
    public static RealPoints sidesToQuadBezArc(RealPoint p1, RealPoint p2, RealPoint p3, int sides) {
        RealPoints result = new RealPoints();
        if (isEqual(p1, p2)) {
            return result;
        }
        assert p1 != null;
        assert p2 != null;
        assert p3 != null;
        if (sides < 10) {
            sides = 10;
        }
        double x1 = p1.X;
        double y1 = p1.Y;
        double x2 = p2.X;
        double y2 = p2.Y;
        double x3 = p3.X;
        double y3 = p3.Y;
        double dt = 1.0 / sides;
        // t grows by repeated addition, so later samples carry accumulated floating-point error.
        double t = 0.0f;
        for (int i = 0; i < sides; i++) {
            double k = 1.0f - t;
            double x = k * k * x1 + 2 * k * t * x2 + t * t * x3;
            double y = k * k * y1 + 2 * k * t * y2 + t * t * y3;
            result.add(new RealPoint(x, y));
            t += dt;
        }
        if (result.isEmpty()) {
            return result;
        }
        RealPoint p;
        // InsertFirst
        p = result.get(0);
        if (!isEqual(p, p1)) {
            result.add(0, p1);
        }
        // Add last
        p = result.get(result.size() - 1);
        if (!isEqual(p, p3)) {
            result.add(p3);
        }
        return result;
    }

    /**
     * Same sampling as sidesToQuadBezArc, but for a cubic Bezier with at least 12 steps; it has no
     * early return for coincident points.
     */
    public static RealPoints sidesToCubeBezArc(RealPoint p1, RealPoint p2, RealPoint p3, RealPoint p4, int sides) {
        RealPoints result = new RealPoints();

        assert p1 != null;
        assert p2 != null;
        assert p3 != null;
        assert p4 != null;

        if (sides < 12) {
            sides = 12;
        }
        double x1 = p1.X;
        double y1 = p1.Y;
        double x2 = p2.X;
        double y2 = p2.Y;
        double x3 = p3.X;
        double y3 = p3.Y;
        double x4 = p4.X;
        double y4 = p4.Y;

        double dt = 1.0 / sides;

        double t = 0;
        for (int i = 0; i < sides; i++) {
            double k = 1f - t;
            double x = k * k * k * x1 + 3 * k * k * t * x2 + 3 * k * t * t * x3 + t * t * t * x4;
            double y = k * k * k * y1 + 3 * k * k * t * y2 + 3 * k * t * t * y3 + t * t * t * y4;

            result.add(new RealPoint(x, y));
            t += dt;
        }
        if (result.isEmpty()) {
            return result;
        }
        RealPoint p;
        // InsertFirst
        p = result.get(0);
        if (!isEqual(p, p1)) {
            result.add(0, p1);
        }
        // Add last
        p = result.get(result.size() - 1);
        if (!isEqual(p, p4)) {
            result.add(p4);
        }
        return result;
    }

    /**
     * Builds an elliptical arc from p1 to p2. It takes a closed polygon from sidesToEllipse, lets
     * checkReverse pick the direction, and keeps the polygon points whose angle lies between the
     * endpoints' angles. The endpoints' angles are measured about center, minus the rotation, and
     * wrapped into [0, 2π). The kept points are then rotated by angle, shifted to center and
     * bracketed by p1 and p2. With 4 slices and radius (2,1), the closed list holds (2,0), (0,1),
     * (-2,0), (0,-1), (2,0) at angles 0, π/2, π, 3π/2 and, for the closing copy, 2π.
     */
    public static RealPoints sidesToEllipseArc(RealPoint center, RealPoint p1, RealPoint p2, RealPoint controlPoint, RealPoint raduis, double angle, int slices) {
        if (slices <= 0) {
            slices = 10;
        }
        RealPoints result = new RealPoints();
        RealPoints sidesToEllipse = sidesToEllipse(raduis.X * 2, raduis.Y * 2, slices);
        if (sidesToEllipse.isEmpty()) {
            return result;
        }
        // The copy of the first point closes the polygon; the loops treat it as angle 2π so an arc
        // can end at the +x axis.
        sidesToEllipse.add(new RealPoint(sidesToEllipse.get(0)));
        boolean reverse = checkReverse(p1, p2, controlPoint);

        double angle1 = calcAngle(p1.X - center.X, p1.Y - center.Y) - angle;
        double angle2 = calcAngle(p2.X - center.X, p2.Y - center.Y) - angle;
        if (angle1 < 0) {
            angle1 += MAX_ANGLE;
        }
        if (angle2 < 0) {
            angle2 += MAX_ANGLE;
        }
        if (angle1 >= MAX_ANGLE) {
            angle1 -= MAX_ANGLE;
        }
        if (angle2 >= MAX_ANGLE) {
            angle2 -= MAX_ANGLE;
        }
        int cnt;
        // In reverse, the list is reversed so angles fall from the closing point (2π) downward.
        // Points above angle1 are skipped and the walk stops below angle2. When angle1 < angle2
        // the arc wraps past zero, so the whole tail is taken and a second pass continues from the
        // top down to angle2.
        if (reverse) {
            if (angle1 == 0) {
                angle1 = MAX_ANGLE;
            }
            boolean flag = angle1 < angle2; // Check for wrap angle2
            Collections.reverse(sidesToEllipse);
            cnt = sidesToEllipse.size();
            for (int i = 0; i < cnt; i++) {
                RealPoint p = sidesToEllipse.get(i);
                double t = i == 0 ? MAX_ANGLE : calcAngle(p.X, p.Y);
                if (t > angle1) {
                    continue;
                } else if (!flag && t < angle2) {
                    break;
                } else {
                    result.add(new RealPoint(p.X, p.Y));
                }
            }
            if (flag) {
                cnt = sidesToEllipse.size();
                for (int i = 0; i < cnt; i++) {
                    RealPoint p = sidesToEllipse.get(i);
                    double t = i == 0 ? MAX_ANGLE : calcAngle(p.X, p.Y);
                    if (t < angle2) {
                        break;
                    } else {
                        result.add(new RealPoint(p.X, p.Y));
                    }
                }
            }
        } else {
            // Forward walks up from angle1 and stops past angle2. When angle1 > angle2 the arc
            // wraps past 2π, so the first pass runs to the closing point and a second pass adds
            // points from the start up to angle2.
            if (angle2 == 0) {
                angle2 = MAX_ANGLE;
            }
            boolean flag = angle1 > angle2; // Check for wrap angle2
            cnt = sidesToEllipse.size();
            int last = cnt - 1;
            for (int i = 0; i < cnt; i++) {
                RealPoint p = sidesToEllipse.get(i);
                double t = i == last ? MAX_ANGLE : calcAngle(p.X, p.Y);
                if (t < angle1) {
                    continue;
                } else if (!flag && t > angle2) {
                    break;
                } else {
                    result.add(new RealPoint(p.X, p.Y));
                }
            }
            if (flag) {
                cnt = sidesToEllipse.size();
                last = cnt - 1;
                for (int i = 0; i < cnt; i++) {
                    RealPoint p = sidesToEllipse.get(i);
                    double t = i == last ? MAX_ANGLE : calcAngle(p.X, p.Y);
                    if (t > angle2) {
                        break;
                    } else {
                        result.add(new RealPoint(p.X, p.Y));
                    }
                }
            }
        }
        if (result.isEmpty()) {
            return result;
        }
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        result.forEach((RealPoint p) -> {
            double dx = p.X;
            double dy = p.Y;
            // angle is in radians here, unlike the degree-based rotatePoint helpers.
            if (angle != 0) {
                p.X = dx * cos - dy * sin;
                p.Y = dx * sin + dy * cos;
            }
            p.X += center.X;
            p.Y += center.Y;
        });
        RealPoint p;
        // InsertFirst
        p = result.get(0);
        if (!isEqual(p1, p)) {
            result.add(0, p1);
        }
        // Add last
        p = result.get(result.size() - 1);
        if (!isEqual(p2, p)) {
            result.add(p2);
        }
        return result;
    }

    /**
     * Builds a circular arc from p1 to p2 about center, with the radius taken from p1 only. The
     * arc runs counterclockwise, or clockwise when reverse is set. The step count is the arc
     * length divided by 2π/slices, rounded up, and the step is then evened out. With 4 slices and
     * a 3π/4 arc, 1.5 rounds up to 2 steps of 3π/8 each. p1 is stored itself, and p2 is appended
     * when the last computed point differs from it, e.g. when p2 is off the circle.
     */
    public static RealPoints sidesToArc(RealPoint center, RealPoint p1, RealPoint p2, boolean reverse, int slices) {
        if (slices <= 0) {
            slices = 10;
        }
        RealPoints result = new RealPoints();

        double dx1 = p1.X - center.X, dy1 = p1.Y - center.Y;
        double angle1 = calcAngle(dx1, dy1);

        double dx2 = p2.X - center.X, dy2 = p2.Y - center.Y;
        double angle2 = calcAngle(dx2, dy2);

        double R = Math.sqrt(dx1 * dx1 + dy1 * dy1);

        double sliceAngle = MAX_ANGLE / slices;
        double arcLen = reverse ? angle1 - angle2 : angle2 - angle1;
        if (arcLen < 0) {
            arcLen += MAX_ANGLE;
        }
        int cntSlices = (int) (arcLen / sliceAngle);
        if (arcLen % sliceAngle != 0) {
            cntSlices++;
        }
        // Endpoints in the same direction from center give a zero arc and an empty list, without
        // even p1.
        if (cntSlices == 0) {
            return result;
        }
        sliceAngle = arcLen / cntSlices;
        if (reverse) {
            sliceAngle = -sliceAngle;
        }
        result.add(p1);
        double angle = angle1;
        for (int i = 0; i < cntSlices; i++) {
            angle += sliceAngle;
            double x = R * Math.cos(angle);
            double y = R * Math.sin(angle);
            result.add(new RealPoint(x + center.X, y + center.Y));
        }
        RealPoint p = result.get(result.size() - 1);
        if (!isEqual(p, p2)) {
            result.add(p2);
        }
        return result;
    }

    public static double distance(RealPoint p1, RealPoint p2) {
        assert p1 != null;
        assert p2 != null;
        return distance(p1.X, p1.Y, p2.X, p2.Y);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Rotates about the origin by an angle in degrees, counterclockwise with y up; (1, 0) by 90
     * gives about (0, 1).
     */
    public static RealPoint rotatePoint(double x, double y, double angle) {
        double rad = Math.toRadians(angle);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);

        return new RealPoint(x * cos - y * sin, x * sin + y * cos);
    }

    /**
     * Same rotation, about o instead of the origin: shift to o, rotate, shift back.
     */
    public static RealPoint rotatePoint(RealPoint p, RealPoint o, double angleDegrees) {
        double radians = Math.toRadians(angleDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);

        double px = p.X - o.X;
        double py = p.Y - o.Y;

        double newX = px * cos - py * sin;
        double newY = px * sin + py * cos;

        newX += o.X;
        newY += o.Y;

        return new RealPoint(newX, newY);

    }

    /**
     * Returns v·tan(angle in degrees); v = 10 at 45 degrees gives about 10. An angle within
     * FloatTolerance of 0 gives 0, as does a NaN tangent, such as from a NaN or infinite angle.
     */
    public static double shiftSkew(double v, double angle) {
        if (isEqual(angle, 0)) {
            return 0;
        }
        double rad = Math.toRadians(angle);
        double tan = Math.tan(rad);
        if (Double.isInfinite(tan) || Double.isNaN(tan)) {
            return 0;
        }
        return v * tan;
    }

    public static boolean isEmpty(final String s) {
        return (s == null || s.isEmpty());
    }

    /**
     * Inclusive comparison: a difference of exactly FloatTolerance still counts as equal.
     */
    public static boolean isEqual(final double v1, final double v2) {
        return Math.abs(v1 - v2) <= FloatTolerance;
    }

    public static boolean isEqual(final double v1, final double v2, final double tolerance) {
        return Math.abs(v1 - v2) <= tolerance;
    }

    /**
     * True when v1 is greater than v2 or within tolerance of it.
     */
    public static boolean isEqualOrMore(final double v1, final double v2, final double tolerance) {
        return (Math.abs(v1 - v2) <= tolerance) || (v1 > v2);
    }

    public static boolean isEqual(final RealPoint v1, final RealPoint v2) {
        return isEqual(v1, v2, FloatTolerance);
    }

    /**
     * Two nulls are equal, and a null never equals a non-null point.
     */
    public static boolean isEqual(final RealPoint v1, final RealPoint v2, final double tolerance) {
        if (v1 == null) {
            return v2 == null;
        } else if (v2 == null) {
            return false;
        } else {
            return isEqual(v1.X, v2.X, tolerance)
                    && isEqual(v1.Y, v2.Y, tolerance);
        }
    }

    /**
     * Null and empty strings count as the same value.
     */
    public static boolean isEqual(final String v1, final String v2) {
        return (v1 == null || v1.isEmpty()) ? v2 == null || v2.isEmpty() : v1.equals(v2);
    }

    /**
     * getRGB includes alpha, so colors that share red, green and blue but differ in alpha are
     * unequal.
     */
    public static boolean isEqual(final Color c1, final Color c2) {
        if (c1 == null) {
            return c2 == null;
        }
        if (c2 == null) {
            return false;
        }
        return c1.getRGB() == c2.getRGB();
    }

    /**
     * Null and empty match each other; otherwise the text is parsed by VsdxUtils.convertDouble and
     * the values are compared within FloatTolerance rather than as text.
     */
    public static boolean isEqualAsDouble(final String v1, final String v2) {
        return (v1 == null || v1.isEmpty()) ? v2 == null || v2.isEmpty() : isEqual(VsdxUtils.convertDouble(v1, null), VsdxUtils.convertDouble(v2, null));
    }

    /**
     * Skips text, comment and other non-element nodes; returns null for a null list or when no
     * element is found.
     */
    public static Element getFirstElement(final NodeList nodes) {
        if (nodes == null) {
            return null;
        }
        int cnt = nodes.getLength();
        for (int i = 0; i < cnt; i++) {
            final Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Splits the input string into list of strings. Breaks lines are applied.
     *
     * @param text input text
     * @return list strings received from the input text.
     */
    public static List<String> getStrings(final String text) {
        if (text == null) {
            return new ArrayList<>();
        }
        try (final StringReader textReader = new StringReader(text); BufferedReader reader = new BufferedReader(textReader))
        {
            // BufferedReader.lines splits on \n, \r or \r\n and drops the terminators; null input
            // gives an empty list, and an IOException is logged and also gives an empty list.
            return reader.lines().collect(Collectors.toList());
        } catch (IOException ex) {
            Core.logger.error("getStrings() error", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Replaces U+2028 (line separator, code 8232) with '\n'. BufferedReader-based splitting such
     * as getStrings breaks only on \n and \r, so the character is mapped first.
     */
    public static String correctText(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder correctedText = new StringBuilder();
        for (final char symbol : text.toCharArray()) {
            if (symbol == 8232) {
                correctedText.append('\n');
            } else {
                correctedText.append(symbol);
            }
        }
        return correctedText.toString();
    }

    /**
     * Each crop percentage is a fraction of the width or height removed from that side, truncated
     * to an int. Width 200 with left 0.1 and right 0.25 removes 20 and 50 pixels, keeping 130.
     * Undecodable data, for which ImageIO.read returns null, raises NullPointerException, and
     * crops that sum to 1 or more leave a non-positive size that getSubimage rejects.
     */
    public static ByteArrayOutputStream cropImage(final byte[] imageData, final Image image, final String format) throws IOException {
        final BufferedImage bi = createImageFromBytes(imageData);
        if (bi == null) {
            throw new NullPointerException();
        }
        int left = (int) (bi.getWidth() * image.LeftCropPercentage);
        int right = (int) (bi.getWidth() * image.RightCropPercentage);
        int top = (int) (bi.getHeight() * image.TopCropPercentage);
        int bottom = (int) (bi.getHeight() * image.BottomCropPercentage);

        int width = bi.getWidth() - (left + right);
        int height = bi.getHeight() - (top + bottom);

        final BufferedImage sub = bi.getSubimage(left, top, width, height);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ImageIO.write returns false, writing nothing, when no writer handles the format; that
        // result is not checked here.
        ImageIO.write(sub, format, baos);
        return baos;
    }

    /**
     * Brightness 50 adds nothing, 100 adds 255 and 0 subtracts 255 per channel. Contrast scales
     * each channel's distance from 128 by tan(contrast/50 · π/4): 50 gives 1, i.e. unchanged, and
     * 0 collapses every channel to 128. At contrast 75 the factor is about 2.414, so red 200
     * becomes 128 + 2.414·72 ≈ 301 and is clamped to 255.
     */
    public static ByteArrayOutputStream adjustBrightnessContrast(final byte[] imageData, final PhxImage image, final String format) throws IOException {
        // Brightness and Contrast in range [0, 100], default 50
        final float brightness = (float) (image.Brightness - 50d) / 50f;
        final float contrast = (float) (image.Contrast / 50d);
        final float contrastFactor = (float) Math.tan(contrast * Math.PI / 4);
        final float brightnessOffset = brightness * 255;

        final BufferedImage src = createImageFromBytes(imageData);
        if (src == null) {
            throw new NullPointerException();
        }
        // The source type is reused. An image type of TYPE_CUSTOM is replaced by TYPE_4BYTE_ABGR,
        // which this constructor accepts.
        final BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_4BYTE_ABGR : src.getType());

        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                // Get the pixel rgb
                int rgb = src.getRGB(x, y);
                int a = (rgb >> 24) & 255;
                int r = (rgb >> 16) & 255;
                int g = (rgb >> 8) & 255;
                int b = rgb & 255;

                // Apply contrast
                r = (int) (128f + contrastFactor * (r - 128));
                g = (int) (128f + contrastFactor * (g - 128));
                b = (int) (128f + contrastFactor * (b - 128));

                // Apply brightness
                r = (int) (r + brightnessOffset);
                g = (int) (g + brightnessOffset);
                b = (int) (b + brightnessOffset);

                // Clamp to the range of 0-255
                r = Math.max(0, Math.min(255, r));
                g = Math.max(0, Math.min(255, g));
                b = Math.max(0, Math.min(255, b));

                // Put the modified pixel rgb back
                int newRgb = (a << 24) | (r << 16) | (g << 8) | b;
                dest.setRGB(x, y, newRgb);
            }
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(dest, format, baos);
        return baos;
    }

    /**
     * Maps every 8-bit sample v through round(255·(v/255)^(1/Gamma)), using a 256-entry table
     * built once. At Gamma 2, sample 64 becomes about 128. Every raster band is mapped, including
     * alpha where the image has one.
     */
    public static ByteArrayOutputStream adjustGamma(final byte[] imageData, final PhxImage image, final String format) throws IOException {
        final BufferedImage src = createImageFromBytes(imageData);
        if (src == null) {
            throw new NullPointerException();
        }
        final BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_4BYTE_ABGR : src.getType());
        // A TYPE_CUSTOM source is converted to 4-byte ABGR, so its band layout matches the
        // destination created the same way.
        final WritableRaster srcRaster = (src.getType() == BufferedImage.TYPE_CUSTOM ? transformImageToABGR(src) : src).getRaster();
        final WritableRaster destRaster = dest.getRaster();
        final int[] gammaLUT = new int[256];
        for (int i = 0; i < 256; i++) {
            final double normalized = i / 255.0d;
            final double corrected = Math.pow(normalized, 1.0 / image.Gamma);
            gammaLUT[i] = (int) Math.round(corrected * 255);
            if (gammaLUT[i] < 0) {
                gammaLUT[i] = 0;
            }
            if (gammaLUT[i] > 255) {
                gammaLUT[i] = 255;
            }
        }
        int[] pixel = new int[srcRaster.getNumBands()];
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                srcRaster.getPixel(x, y, pixel);
                for (int b = 0; b < pixel.length; b++) {
                    pixel[b] = gammaLUT[pixel[b]];
                }
                destRaster.setPixel(x, y, pixel);
            }
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(dest, format, baos);
        return baos;
    }

    /**
     * ImageIO.read returns null when no reader recognizes the bytes, and callers turn that into
     * NullPointerException. An IOException is wrapped in an unchecked RuntimeException.
     */
    private static BufferedImage createImageFromBytes(byte[] imageData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        try {
            return ImageIO.read(bais);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any nonzero side counts as a crop.
     */
    public static boolean hasCrop(final Image image) {
        return image.BottomCropPercentage != 0
                || image.LeftCropPercentage != 0
                || image.RightCropPercentage != 0
                || image.TopCropPercentage != 0;
    }

    /**
     * Only PhxImage has these settings, and 50 is their neutral value, matching
     * adjustBrightnessContrast.
     */
    public static boolean hasBrightnessContrast(final Image image) {
        if (image instanceof PhxImage) {
            final PhxImage phxImage = (PhxImage) image;
            return !isEqual(phxImage.Brightness, 50) || !isEqual(phxImage.Contrast, 50);
        }
        return false;
    }

    /**
     * The comparison is exact, so a Gamma merely close to 1 still triggers adjustGamma.
     */
    public static boolean hasGamma(final Image image) {
        if (image instanceof PhxImage) {
            final PhxImage phxImage = (PhxImage) image;
            return phxImage.Gamma != 1;
        }
        return false;
    }

    /**
     * Returns degrees measured from +Y toward +X: pt2 straight above gives 0, to the right 90,
     * below 180 and to the left 270. Results are not wrapped. pt2 above-left gives values in (-90,
     * 0), and below-right gives values in (-270, -180). For example, dx 1 and dy -1 gives -225,
     * which is 135 modulo 360.
     */
    public static double lineToAngle(RealPoint pt1, RealPoint pt2) {
        if (isEqual(pt1.X, pt2.X) && (pt1.Y <= pt2.Y)) {
            return 0;
        } else if (isEqual(pt1.X, pt2.X) && (pt1.Y > pt2.Y)) {
            return 180;
        } else if (isEqual(pt1.Y, pt2.Y) && (pt1.X < pt2.X)) {
            return 90;
        } else if (isEqual(pt1.Y, pt2.Y) && (pt1.X > pt2.X)) {
            return 270;
        }
        double res = (Math.atan((pt2.X - pt1.X) / (pt2.Y - pt1.Y)) / Math.PI) * 180;
        if (pt1.Y > pt2.Y && pt1.X > pt2.X) { // 2 quater
            res += 180;
        } else if (pt1.Y > pt2.Y && pt1.X < pt2.X) { // 3 quater
            res -= 180;
        }
        return res;
    }

    /**
     * @param points input points array [X1, Y1, X2, Y2...]
     * @return Minimal point of the input array
     */ 
    public static RealPoint getMinPts(double[] points) {
        // X and Y minima are tracked separately, so the result need not be an input point. An
        // empty array leaves both at Integer.MAX_VALUE, and an odd trailing element is ignored.
        RealPoint realPoint = new RealPoint(Integer.MAX_VALUE, Integer.MAX_VALUE);

        for (int i = 0; i < points.length - 1; i += 2) {
            if (realPoint.X >= points[i]) {
                realPoint.X = points[i];
            }
            if (realPoint.Y >= points[i + 1]) {
                realPoint.Y = points[i + 1];
            }
        }
        return realPoint;
    }

    /**
     *
     * @param points input points array [X1, Y1, X2, Y2...]
     * @return RealRect {Left, Top, Right, Bottom} values from the points
     */
    public static RealRect getMinMaxPts(double[] points) {
        // Top receives the smallest Y and Bottom the largest. An empty array leaves Left and Top
        // at Double.MAX_VALUE and Right and Bottom at its negative.
        RealPoint minPoint = new RealPoint(Double.MAX_VALUE, Double.MAX_VALUE);
        RealPoint maxPoint = new RealPoint(-Double.MAX_VALUE, -Double.MAX_VALUE);
        for (int i = 0; i < points.length - 1; i += 2) {
            if (minPoint.X >= points[i]){
                minPoint.X = points[i];
            }
            if (minPoint.Y >= points[i + 1]){
                minPoint.Y = points[i + 1];
            }
            if (maxPoint.X <= points[i]){
                maxPoint.X = points[i];
            }
            if (maxPoint.Y <= points[i + 1]){
                maxPoint.Y = points[i + 1];
            }
        }
        final RealRect rect = new RealRect();
        rect.Left = minPoint.X;
        rect.Right = maxPoint.X;
        rect.Top = minPoint.Y;
        rect.Bottom = maxPoint.Y;

        return rect;
    }

    /**
     * @param idx
     * @return true if the shape theme index refers to theme and not to explicit values
     * 
     */
    public static boolean isShapeInheritingThemeIdx(final String idx){
        // Compared as exact text, so only that spelling of the number matches; a padded form does
        // not.
        return idx == null || "65534".equals(idx);
    }

    /**
     * Converts an int laid out as 0xAABBGGRR to a Color.
     */
    public static Color getColorFromInt(int color) {
        final int RED_BITS = 0xFF;
        final int GREEN_BITS = 0xFF00;
        final int BLUE_BITS = 0xFF0000;
        final int ALPHA_BITS = 0xFF000000;
        int r = (color & RED_BITS);
        int g = (color & GREEN_BITS) >> 8;
        int b = (color & BLUE_BITS) >> 16;
        // The unsigned shift keeps alpha in 0–255. For example, 0x80FF0000 gives red 0, green 0,
        // blue 255 and alpha 128.
        int a = (color & ALPHA_BITS) >>> 24;
        return new Color(r, g, b, a);
    }
    /**
     * the function to round the value with tolerance for lineWidth with 0
     * @param value value to check
     * @param tol tolerance
     * @param isLineWidth this value associated with line width shape property
     * @return the rounded value
     */
    public static double roundWithTol(double value, double tol, boolean isLineWidth) {
        // Rounds |value| to the nearest multiple of tol, discarding the sign: -0.26 with tol 0.1
        // gives about 0.3. For a line width, anything below tol becomes 0, so 0.07 gives 0 instead
        // of the 0.1 it would otherwise round to.
        return isLineWidth && Math.abs(value) < tol ? 0.0 : tol * Math.round(Math.abs(value) / tol);
    }

    public static double asDouble(String value){
        if(null == value){
            return 0.0;
        }
        // Null gives 0. Malformed text makes parseDouble throw NumberFormatException, as do the
        // parsers in asInteger and asByte.
        return Double.parseDouble(value);
    }

    public static int asInteger(String value){
        if(null == value){
            return 0;
        }
        return Integer.parseInt(value);
    }

    public static byte asByte(String value){
        if(null == value){
            return 0;
        }
        return Byte.parseByte(value);
    }

    public static Color asColor(String value){
        if(null == value){
            return null;
        }
        // Color.decode accepts the forms Integer.decode does, such as "#RRGGBB", "0x…" or plain
        // decimal; alpha is always 255.
        return Color.decode(value);
    }

    /**
     * Calculates the angle (in radians) between a segment defined by two points and the horizontal axis.
     *
     * @param x1 The x-coordinate of the first point.
     * @param y1 The y-coordinate of the first point.
     * @param x2 The x-coordinate of the second point.
     * @param y2 The y-coordinate of the second point.
     * @return The angle in radians.
     */
    public static double calculateAngle(double x1, double y1, double x2, double y2) {
        // Calculate the differences in coordinates
        double dx = x2 - x1;
        // Unlike calcAngle's [0, 2π), atan2 returns a value in [-π, π], so a downward direction
        // comes out negative.
        double dy = y2 - y1;

        // Calculate the angle using arctangent (in radians)
        double angle = Math.atan2(dy, dx);

        return angle;
    }


    /**
     * Tries each start position from the last possible one down to 0 with a case-insensitive
     * regionMatches. An empty search string is always found, and a search string longer than str
     * is never found.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if(str == null || searchStr == null) return false;
        
        final int length = searchStr.length();
        if (length == 0)
            return true;
        
        for (int i = str.length() - length; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, length))
                return true;
        }
        return false;
    }


    /**
     * Null falls back to black, giving "#000000"; alpha is dropped. For example, (255, 128, 0)
     * gives "#FF8000".
     */
    public static String getColorCode(Color color) {

        if (color == null)
            color = Color.BLACK;
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // Returns the color in hex
        return String.format("#%02X%02X%02X", r, g, b);
    }
}
