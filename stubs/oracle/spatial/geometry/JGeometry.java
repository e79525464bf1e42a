/*
 * Stands in for oracle.spatial.geometry.JGeometry of the Oracle Spatial Java API (sdoapi.jar),
 * which is not served on Maven Central. Only the members the agent calls are here: the
 * MDSYS.SDO_GEOMETRY value (type, SRID, point, element info, ordinates), the factories for lines
 * and polygons, store() into an oracle.sql.STRUCT through ojdbc, and load(), which
 * refuses the driver's linearized SDO_GEOMETRY image.
 */
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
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
     * The linearized image of an SDO_GEOMETRY that the Oracle driver returns is Oracle's own
     * format, which this stand-in does not read; its one caller then reports the geometry type as
     * unsupported, as it does for every geometry.
     */
    public static JGeometry load(byte[] image) throws Exception {
        throw new SQLException("SDO_GEOMETRY images are not read");
    }
}
