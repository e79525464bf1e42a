/*
 * Stands in for oracle.spatial.geometry.JGeometry of the Oracle Spatial Java API (sdoapi.jar),
 * which is not served on Maven Central. Only the members the agent calls are here: the
 * MDSYS.SDO_GEOMETRY value (type, SRID, point, element info, ordinates), the factories for lines
 * and polygons, store() into an oracle.sql.STRUCT through ojdbc, and load() of the pickled
 * SDO_GEOMETRY image that the Oracle driver returns for a geometry column.
 */
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class JGeometry {

    private final int gtype;
    private final int linfo;
    private final int dim;
    private final int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    /**
     * gtype is SDO_GTYPE, either in the full DLTT form (2003, 3302) or the bare type TT; a missing
     * dimension counts as 2.
     */
    public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        this(gtype, srid, null, elemInfo, ordinates);
    }

    public JGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo, double[] ordinates) {
        this(gtype, srid, Double.isNaN(z) ? new double[] {x, y} : new double[] {x, y, z}, elemInfo, ordinates);
    }

    /**
     * A two-dimensional point geometry kept in SDO_POINT.
     */
    public JGeometry(double x, double y, int srid) {
        this(2001, srid, new double[] {x, y}, null, null);
    }

    private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype % 100;
        this.linfo = (gtype % 1000) / 100;
        int d = gtype / 1000;
        this.dim = d == 0 ? (point != null && point.length == 3 ? 3 : 2) : d;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    public static JGeometry createLinearLineString(double[] coords, int dim, int srid) {
        return new JGeometry(dim * 1000 + 2, srid, new int[] {1, 2, 1}, coords);
    }

    /**
     * A simple polygon without holes; an open ring is closed by repeating its first vertex.
     */
    public static JGeometry createLinearPolygon(double[] coords, int dim, int srid) {
        int n = coords.length;
        boolean closed = n >= 2 * dim;
        for (int i = 0; closed && i < dim; i++)
            closed = coords[i] == coords[n - dim + i];
        double[] ring = coords;
        if (!closed && n >= dim) {
            ring = new double[n + dim];
            System.arraycopy(coords, 0, ring, 0, n);
            System.arraycopy(coords, 0, ring, n, dim);
        }
        return new JGeometry(dim * 1000 + 3, srid, new int[] {1, 1003, 1}, ring);
    }

    /**
     * A line with a measure after the dim coordinates of each vertex. Gives null when the
     * ordinates do not make whole vertices or the measures neither only rise nor only fall.
     */
    public static JGeometry createLRSLinearLineString(double[] coords, int dim, int srid) {
        int step = dim + 1;
        if (coords == null || coords.length < 2 * step || coords.length % step != 0)
            return null;
        double sign = 0;
        for (int p = dim + step; p < coords.length; p += step) {
            double s = coords[p] - coords[p - step];
            if (s * sign < 0)
                return null;
            if (s != 0)
                sign = s;
        }
        return new JGeometry(step * 1000 + step * 100 + 2, srid, new int[] {1, 2, 1}, coords);
    }

    public int getType() {
        return gtype;
    }

    public int getSRID() {
        return srid;
    }

    public int getDimensions() {
        return dim;
    }

    public int getLRMDimension() {
        return linfo;
    }

    public double[] getPoint() {
        return point;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /**
     * Builds the MDSYS.SDO_GEOMETRY object of the geometry on the given Oracle connection.
     */
    public static STRUCT store(JGeometry geom, Connection conn) throws SQLException {
        Object pt = null;
        if (geom.point != null) {
            Object[] xyz = new Object[3];
            for (int i = 0; i < geom.point.length && i < 3; i++)
                xyz[i] = geom.point[i];
            pt = new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn), conn, xyz);
        }
        ARRAY elems = geom.elemInfo == null ? null :
                new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn), conn, geom.elemInfo);
        ARRAY ords = geom.ordinates == null ? null :
                new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn), conn, geom.ordinates);
        Object[] attrs = {geom.dim * 1000 + geom.linfo * 100 + geom.gtype, geom.srid == 0 ? null : geom.srid, pt, elems, ords};
        return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn), conn, attrs);
    }

    /**
     * Reads the pickled (linearized) image of an SDO_GEOMETRY: image header, then the attributes
     * SDO_GTYPE, SDO_SRID, SDO_POINT (embedded object), SDO_ELEM_INFO and SDO_ORDINATES
     * (collections), each value length-prefixed, with 0xFF for null and 0xFD for an atomic null.
     */
    public static JGeometry load(byte[] image) throws Exception {
        Image in = new Image(image);
        in.header(false);
        Double gtype = in.number();
        Double srid = in.number();
        double[] point = null;
        if (!in.atomicNull()) {
            Double x = in.number(), y = in.number(), z = in.number();
            if (x != null && y != null)
                point = z == null ? new double[] {x, y} : new double[] {x, y, z};
        }
        double[] elems = in.collection();
        double[] ords = in.collection();
        if (gtype == null)
            throw new SQLException("SDO_GTYPE is null");
        int[] info = null;
        if (elems != null) {
            info = new int[elems.length];
            for (int i = 0; i < elems.length; i++)
                info[i] = (int) elems[i];
        }
        return new JGeometry(gtype.intValue(), srid == null ? 0 : srid.intValue(), point, info, ords);
    }

    private static class Image {
        private final byte[] b;
        private int pos;

        Image(byte[] b) {
            this.b = b;
        }

        private int u8() throws SQLException {
            if (pos >= b.length)
                throw new SQLException("SDO_GEOMETRY image ends too early");
            return b[pos++] & 0xFF;
        }

        private int length() throws SQLException {
            int len = u8();
            if (len == 0xFE)
                len = (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
            return len;
        }

        /**
         * Flags, version, image length and, unless flag 0x04 says there is none, the prefix
         * segment; a collection image then holds its element count.
         */
        int header(boolean collection) throws SQLException {
            int flags = u8();
            u8(); // version
            length();
            if ((flags & 0x04) == 0) {
                int prefix = length();
                pos += prefix;
            }
            return collection ? length() : 0;
        }

        boolean atomicNull() throws SQLException {
            int c = b[pos] & 0xFF;
            if (c == 0xFD || c == 0xFF) {
                pos++;
                return true;
            }
            return false;
        }

        Double number() throws SQLException {
            int len = u8();
            if (len == 0xFF || len == 0xFD)
                return null;
            if (len == 0xFE) {
                pos--;
                len = length();
            }
            byte[] n = new byte[len];
            System.arraycopy(b, pos, n, 0, len);
            pos += len;
            return new NUMBER(n).doubleValue();
        }

        double[] collection() throws SQLException {
            if (pos >= b.length || atomicNull())
                return null;
            int count = header(true);
            List<Double> values = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Double v = number();
                values.add(v == null ? Double.NaN : v);
            }
            double[] res = new double[values.size()];
            for (int i = 0; i < res.length; i++)
                res[i] = values.get(i);
            return res;
        }
    }
}
