/*
 * Oracle geometry values in two shapes, both feeding a JGeometry into the shared static toWKB. Old
 * holds the decomposed type, SRID, element info, ordinates and optional point, taken either from a
 * tagged stream or from a JGeometry, and rebuilds a JGeometry from them. New holds the raw bytes
 * and lets JGeometry.load parse them. Old passes 0 and New passes 1 as the version to the parent
 * constructor. In both classes apply always throws, and Old also refuses store, so Old can be read
 * but never written back.
 */
package inform.agent.db.connect.oracle;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;

public abstract class Geometry extends inform.agent.db.types.Geometry {
    @SuppressWarnings("deprecation")
    public static class Old extends Geometry {
        private static final int TAG_GEOM_TYPE = 2;
        private static final int TAG_GEOM_SRID = 3;
        private static final int TAG_GEOM_ORDS = 4;
        private static final int TAG_GEOM_ELEM = 5;
        private static final int TAG_GEOM_POINT = 6;

        private final int type;
        private final int srid;
        private final int linfo;
        private final int dim;
        private final double[] cords;
        private final int[] elems;
        private final double[] point;

        @SuppressWarnings("WeakerAccess")
        public Old(TaggedReader reader) throws IOException, TaggedReaderException {
            super(0);
            // Tags 2 to 5 are read in this order; the point (tag 6) is read only when the reader
            // reports a further entry, and is left null otherwise.
            type = reader.getInt(TAG_GEOM_TYPE);
            srid = reader.getInt(TAG_GEOM_SRID);
            cords = LittleEndian.toDoubleArray(reader.getRaw(TAG_GEOM_ORDS));
            elems = LittleEndian.toIntArray(reader.getRaw(TAG_GEOM_ELEM));
            point = reader.next() ? LittleEndian.toDoubleArray(reader.getRaw(TAG_GEOM_POINT)) : null;
            // A tagged stream carries no dimension or LRS data, so both stay 0 and add nothing to
            // the type code that toGeometry builds.
            dim = 0;
            linfo = 0;
        }

        public Old(JGeometry g) throws IOException, TaggedReaderException {
            super(0);
            type = g.getType();
            srid = g.getSRID();
            cords = g.getOrdinatesArray();
            elems = g.getElemInfo();
            point = g.getPoint();
            // Unlike the tagged constructor, this keeps the LRS dimension and dimension count, so
            // toGeometry rebuilds the full type code.
            linfo = g.getLRMDimension();
            dim = g.getDimensions();
        }

        private static void checkLRS(int dim, double[]... ords) {
            int step = dim + 1;
            double sign = 0;
            double lm = Double.NaN;
            double llm = Double.NaN;
            for (int l = 0; l < ords.length; l++) {
                double[] o = ords[l];
                int p = dim;
                for (int i = 0; p < o.length; i++, p += step) {
                    double m = o[p];
                    double s = m - lm;
                    if (s * sign < 0)
                        throw new InformException("Значения пикетов не монотонны(" + llm + "," + lm + "," + m + ") (линия:" + l + ",вершина:" + i + ")");
                    llm = lm;
                    lm = m;
                    if (s != 0)
                        sign = s;

                }
            }
        }

        @Override
        protected void store(TaggedWriter out) throws IOException {
            throw new UnsupportedOperationException("Формат геометрии GeometryOld является устаревшим");
        }

        @Override
        protected void apply(Connection connection, java.sql.PreparedStatement ps, int parameterIndex) throws SQLException {
            throw new InformException("Тип поля \"Геометрия\" не поддерживается сервером (начиная с версии 5.2.2001)");
        }

        private JGeometry toGeometry() {
            // The code is type plus the LRS dimension in the hundreds and the dimension count in
            // the thousands; for example type 2, linfo 0 and dim 2 give 2002.
            int typ = type + (linfo * 100) + (dim * 1000);

            // A point given with fewer than three values has the missing ones filled with 0; for
            // example {10, 20} becomes x=10, y=20, z=0.
            if (point == null)
                return new JGeometry(typ, srid, elems, cords);
            else
                return new JGeometry(typ, srid,
                        point.length > 0 ? point[0] : 0,
                        point.length > 1 ? point[1] : 0,
                        point.length > 2 ? point[2] : 0,
                        elems, cords);
        }

        @Override
        public byte[] toWKB() throws SQLException {
            try {
                JGeometry g = toGeometry();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                LittleEndianDataOutputStream s = new LittleEndianDataOutputStream(out);
                Geometry.toWKB(g, s);
                s.flush();
                return out.toByteArray();

            } catch (IOException e) {
                // Only stream failures reach here; they are rethrown unchecked as InformException.
                throw InformException.wrap(e);
            }
        }
    }

    public static class New extends Geometry {
        private final byte[] data;

        /**
         * Package-private; ResultSet.getGeometry uses it to wrap column bytes directly.
         */
        New(byte[] data) {
            super(1);
            this.data = data;
        }

        @SuppressWarnings("WeakerAccess")
        public New(TaggedReader reader) throws IOException, TaggedReaderException {
            super(1);
            // When the stream has no further entry, data becomes the shared empty array rather
            // than null, so store and toWKB never see null.
            data = reader.next() ? reader.getRaw(2) : Empty.byteArray;
        }

        @Override
        protected void store(TaggedWriter out) throws IOException {
            // Empty data writes no tag, which the reading constructor turns back into an empty
            // array.
            if (data.length != 0)
                out.putRaw(2, data);
        }

        @Override
        protected void apply(Connection connection, java.sql.PreparedStatement ps, int parameterIndex) throws SQLException {
            throw new InformException("Тип поля \"Геометрия\" не поддерживается сервером (начиная с версии 5.2.2001)");
        }

        @Override
        public byte[] toWKB() throws SQLException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                LittleEndianDataOutputStream s = new LittleEndianDataOutputStream(out);
                // Parsing happens here; any non-IO failure from load is turned into SQLException
                // by the second catch.
                JGeometry g = JGeometry.load(data);
                Geometry.toWKB(g, s);
                s.flush();
                return out.toByteArray();

            } catch (IOException e) {
                throw InformException.wrap(e);
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    public Geometry(int version) {
        super(version);
    }

    /**
     * Package-private binding hook; both shown subclasses implement it by throwing
     * InformException.
     */
    abstract void apply(Connection connection, java.sql.PreparedStatement ps, int parameterIndex) throws SQLException;

    private static void toWKB(JGeometry g, LittleEndianDataOutputStream s) throws IOException {
        throw new InformException("Тип поля \"Геометрия\" не поддерживается сервером (начиная с версии 5.2.2001)");
    }
}
