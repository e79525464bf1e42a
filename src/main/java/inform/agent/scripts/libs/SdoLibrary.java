/*
 * Reads, builds and writes geometries in well-known binary (WKB) form and exposes them to scripts.
 * Decoding reads the first byte to choose a big- or little-endian reader, then
 * `createGeometryObject(DataInput)` reads the type word and optional SRID and builds a point, line
 * string, single-ring polygon, multi-line string or collection. It then calls that object's
 * `loadWkbData`, which recurses for collection members. Encoding runs the other way: `toWKB`
 * writes the header and each subclass's `storeWkbData` writes the body. Scripts build empty
 * objects through the `create*` functions and the dimension constants that the constructor
 * publishes.
 */
package inform.agent.scripts.libs;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.agent.db.types.Geometry;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

/**
 * Работа с геометрием в подмножестве форматов, используемых oracle.
 */
public class SdoLibrary extends SmartScriptableObject {
  
  /**
   * Byte-order marker that opens every WKB geometry, nested ones included: 0 is read with
   * `DataInputStream`, 1 with `LittleEndianDataInputStream`.
   */
  private static final int BO_BIG_ENDIAN = 0x00;
  private static final int BO_LITTLE_ENDIAN = 0x01;
  
  private static final int GT_POINT = 0x01;
  private static final int GT_LINESTRING = 0x02;
  private static final int GT_POLYGON = 0x03;
  private static final int GT_MULTILINE = 0x05;
  private static final int GT_COLLECTION = 0x07;
  
  /**
   * High bits of the type word: Z and M say which extra ordinates each point carries, and S says
   * an SRID int follows the type word. S is added only on write and stripped on read, so an
   * object's `type` field never holds it.
   */
  private static final int GTM_Z = Integer.MIN_VALUE;
  private static final int GTM_M = 0x40000000;
  private static final int GTM_S = 0x20000000;
  
  /**
   * Dimension codes that scripts pass to the `create*` functions; `dim2flags` turns them into the
   * Z/M bits.
   */
  private static final int D_XY = 0x02;
  private static final int D_XYZ = 0x03;
  private static final int D_XYM = 0x12;

  public static abstract class GeoObject extends SmartScriptableObject {
    /**
     * The low four bits give the kind, which `type()` returns. The bits above them are the flags
     * that decide which ordinates `loadWkbData` and `storeWkbData` handle. An SRID of 0 means none
     * is written.
     */
    final int type;
    final int srid;
    GeoObject(int type, int srid) {
      this.type = type;
      this.srid = srid;
    }

    @Override
    @FunctionTag public String toString() {
      return this.getClassName();
    }
    
    @PropertyTag public int type() {
      return type & 0x0F;
    }
    
    /**
     * Always writes byte-order marker 0, because `DataOutputStream` writes big-endian. The flush
     * passes through to the caller's stream.
     */
    public void toWKB(OutputStream out) throws IOException {
      DataOutputStream dout = new DataOutputStream(out);
      toWKB(dout,0);
      dout.flush();
    }

    public Geometry toGeometry() throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      toWKB(buffer);
      return new Geometry.WkbGeometry(buffer.toByteArray());
    }

    /**
     * Layout is the order byte, the type word, an optional SRID, then the body. For example, a
     * point with SRID 4326 writes 0, then 0x20000001, then 4326.
     */
    protected void toWKB(DataOutput out,int byteOrder) throws IOException {
      out.writeByte(byteOrder);
      if (srid!=0) {
        out.writeInt(type | GTM_S);
        out.writeInt(srid);
      } else {
        out.writeInt(type);
      }
      storeWkbData(out,byteOrder);
    }    
    
    protected abstract void loadWkbData(DataInput in) throws IOException;
    protected abstract void storeWkbData(DataOutput out, int byteOrder) throws IOException;
    
  }
  
  private static class GeoPoint extends GeoObject {
    /**
     * `z` and `m` are read and written only when the matching flag is set; otherwise they stay 0.
     */
    double x,y,z,m;

    GeoPoint(int flags,int srid) {
      super(GT_POINT+flags,srid);
    }
    
    @PropertyTag public double x() {
      return x;
    }
    
    public void x(double v) {
      x = v;
    }
    
    @PropertyTag public double y() {
      return y;
    }
    
    public void y(double v) {
      y = v;
    }
    
    @PropertyTag public double z() {
      return z;
    }
    
    public void z(double v) {
      z = v;
    }
    
    @PropertyTag public double m() {
      return m;
    }
    
    public void m(double v) {
      m = v;
    }
    
    @Override
    protected void loadWkbData(DataInput in) throws IOException {
      x = in.readDouble();
      y = in.readDouble();
      if ((type & GTM_Z)!=0) {
        z = in.readDouble();
      }
      if ((type & GTM_M)!=0) {
        m = in.readDouble();
      }
    }
    
    @Override
    public void storeWkbData(DataOutput out, int byteOrder) throws IOException {
      out.writeDouble(x);
      out.writeDouble(y);
      if ((type & GTM_Z)!=0) {
        out.writeDouble(z);
      }
      if ((type & GTM_M)!=0) {
        out.writeDouble(m);
      }
    }
  }
  
  private static class GeoLineString extends GeoObject {
    static final class P {
      double x,y,z,m;
    };
    /**
     * Vertices in file order. An ordinate whose flag is absent stays 0 in every `P`.
     */
    final List<P> points = new ArrayList();
    
    GeoLineString(int flags,int srid) {
      this(GT_LINESTRING,flags,srid);
    }
    
    protected GeoLineString(int type, int flags,int srid) {
      super(type|flags,srid);
    }

    @Override
    protected void loadWkbData(DataInput in) throws IOException {
      int pc = in.readInt();
      points.clear();
      for(int i=0; i<pc; ++i) {
        P p = new P();
        p.x = in.readDouble();
        p.y = in.readDouble();
        if ((type & GTM_Z)!=0) {
          p.z = in.readDouble();
        }
        if ((type & GTM_M)!=0) {
          p.m = in.readDouble();
        }
        points.add(p);
      }
    }

    @Override
    protected void storeWkbData(DataOutput out, int byteOrder) throws IOException {
      out.writeInt(points.size());
      for(P p : points) {
        out.writeDouble(p.x);
        out.writeDouble(p.y);
        if ((type & GTM_Z)!=0) {
          out.writeDouble(p.z);
        }
        if ((type & GTM_M)!=0) {
          out.writeDouble(p.m);
        }
      }
    }

    
    /**
     * For an XY line, `addPoint(1,2,3,4)` stores `z=0` and `m=0`, because the z and m arguments
     * are dropped unless the flags allow them.
     */
    @FunctionTag public void addPoint(double x, double y, double z, double m) {
      P p = new P();
      p.x = x;
      p.y = y;
      if ((type & GTM_Z)!=0) {
        p.z = z;
      }
      if ((type & GTM_M)!=0) {
        p.m = m;
      }
      points.add(p);
    }
    
    /**
     * This and the next three functions are combined getter and setter: NaN reads the ordinate,
     * and any other value writes it and returns NaN. A NaN therefore cannot be stored this way,
     * and a bad index throws from `List.get`.
     */
    @FunctionTag public double x(int idx,double v) {
      P p = points.get(idx);
      if (Double.isNaN(v)) {
        return p.x;
      }
      p.x = v;
      return Double.NaN;
    }
    
    @FunctionTag public double y(int idx,double v) {
      P p = points.get(idx);
      if (Double.isNaN(v)) {
        return p.y;
      }
      p.y = v;
      return Double.NaN;
    }
    
    @FunctionTag public double z(int idx,double v) {
      P p = points.get(idx);
      if (Double.isNaN(v)) {
        return p.z;
      }
      p.z = v;
      return Double.NaN;
    }
    
    @FunctionTag public double m(int idx,double v) {
      P p = points.get(idx);
      if (Double.isNaN(v)) {
        return p.m;
      }
      p.m = v;
      return Double.NaN;
    }
    
    @PropertyTag public int length() {
      return points.size();
    }
  }
  
  /**
   * Reuses the line string's point list as the one and only ring. The body is a ring count of 1
   * followed by the points.
   */
  private static class GeoPolygon extends GeoLineString {
    
    GeoPolygon(int flags, int srid) {
      super(GT_POLYGON,flags,srid);
    }

    @Override
    protected void loadWkbData(DataInput in) throws IOException {
      int rc = in.readInt();
      // Polygons with holes, or with no ring at all, are refused rather than truncated.
      if (rc!=1) {
        throw new UnsupportedOperationException("rings count="+rc+"<>1");
      }
      super.loadWkbData(in);
    }

    @Override
    protected void storeWkbData(DataOutput out, int byteOrder) throws IOException {
      out.writeInt(1);
      super.storeWkbData(out, byteOrder);
    }

  }
  
  private static class GeoCollection extends GeoObject {
    final List<GeoObject> geometries = new ArrayList();

    GeoCollection(int flags, int srid) {
      this(GT_COLLECTION, flags, srid);
    }

    protected GeoCollection(int type, int flags, int srid) {
      super(type | flags, srid);
    }
    
    /**
     * Compares the top four bits, so Z and M must agree. For example, an XYZ collection
     * (0x80000007) rejects an XY point (0x00000001).
     */
    protected void checkItemType(GeoObject g) {
      if ((type & 0xF0000000)!=(g.type & 0xF0000000)) {
        throw new IllegalArgumentException("argument dimension is wrong");
      }
    }
    
    @FunctionTag public void addGeometry(GeoObject g) {
      checkItemType(g);
      geometries.add(g);
    }
    
    @FunctionTag public GeoObject geometry(int idx) {
      return geometries.get(idx);
    }
    
    @PropertyTag public int count() {
      return geometries.size();
    }

    /**
     * Each member carries its own order byte. That byte must match the reader picked once for the
     * whole buffer, and nested collections recurse through here.
     */
    @Override
    protected void loadWkbData(DataInput in) throws IOException {
      geometries.clear();
      int gc = in.readInt();
      for(int i=0; i<gc; ++i) {
        SdoLibrary.readAndCheckByteOrder(in);
        GeoObject g = SdoLibrary.createGeometryObject(in);
        geometries.add(g);
      }
    }

    @Override
    protected void storeWkbData(DataOutput out, int byteOrder) throws IOException {
      out.writeInt(geometries.size());
      for(GeoObject g : geometries) {
        // Members get the same order marker, and each writes its own SRID when nonzero.
        g.toWKB(out,byteOrder);
      }
    }
    
  }
  
  private static class GeoMultiLineString extends GeoCollection {
 
    GeoMultiLineString(int flags, int srid) {
      super(GT_MULTILINE,flags,srid);
    }
    
    @Override
    protected void checkItemType(GeoObject g) {
      // `GeoPolygon` subclasses `GeoLineString`, so this test admits it too.
      if (!(g instanceof GeoLineString)) {
        throw new IllegalArgumentException("is not line string");
      }
      super.checkItemType(g);
    }
    
    @FunctionTag public void addLine(GeoLineString g) {
      addGeometry(g);
    }
    
    @FunctionTag public GeoLineString line(int idx) {
      return (GeoLineString) geometry(idx);
    }
    
  }
  
  public static GeoObject createGeometryObject(Geometry g) throws IOException, SQLException {
    // A null `Geometry` yields null; otherwise decoding goes through its WKB bytes.
    return (g==null) ? null : createGeometryObject(g.toWKB());
  }

  /**
   * The first byte fixes the reader's endianness for the entire buffer, and nested markers are
   * checked against it later.
   */
  public static GeoObject createGeometryObject(byte[] wkb) throws IOException {
    if (wkb.length==0)
      throw new IllegalArgumentException("Пустая геометрия");
    InputStream in = new ByteArrayInputStream(wkb);
    int bo = in.read();
    DataInput din;
    switch (bo) {
      case BO_BIG_ENDIAN:
        din = new DataInputStream(in);
        break;
      case BO_LITTLE_ENDIAN:
        din = new LittleEndianDataInputStream(in);
        break;
      default:
        throw new IllegalArgumentException("Неподдерживаемый порядок("+bo+") байт");
    }
    return createGeometryObject(din);
  }

  /**
   * Passes only when the marker agrees with the reader's class, since one stream cannot switch
   * byte order partway through.
   */
  private static void readAndCheckByteOrder(DataInput in) throws IOException {
    byte bo = in.readByte();
    boolean ok = false;
    switch (bo) {
      case BO_BIG_ENDIAN:
        ok = (in instanceof DataInputStream);
        break;
      case BO_LITTLE_ENDIAN:
        ok = (in instanceof LittleEndianDataInputStream);
        break;
      default:
        throw new IllegalArgumentException("Неподдерживаемый порядок("+bo+") байт");
    }
    if (!ok) {
      throw new IllegalArgumentException("Неверный порядок("+bo+") байт для "+in.getClass().getName());
    }
  }
  
  /**
   * Example: type word 0xA0000002 has S set, so an SRID is read next. Clearing S leaves
   * 0x80000002, which gives flags 0x80000000 and kind 2, a line string with Z.
   */
  private static GeoObject createGeometryObject(DataInput in) throws IOException {
    int type = in.readInt();
    int srid = 0;
    if ((type & GTM_S)!=0) {
      srid = in.readInt();
    }
    type &= 0xDFFFFFFF; // isolate type and GTM_Z,GTM_M
    // Every bit above the low four is kept as flags, not just Z and M.
    int flags = type & (~0x0F);
    type &= 0x0F;
    GeoObject geo;
    switch (type) {
      case GT_POINT:
        geo = new GeoPoint(flags,srid);
        break;
      case GT_LINESTRING:
        geo = new GeoLineString(flags,srid);
        break;
      case GT_POLYGON:
        geo = new GeoPolygon(flags,srid);
        break;
      case GT_MULTILINE:
        geo = new GeoMultiLineString(flags,srid);
        break;
      case GT_COLLECTION:
        geo = new GeoCollection(flags,srid);
        break;
      default:
        throw new IllegalArgumentException("Неподдерживаемый тип("+type+") геометрии");
    }
    // The body is parsed with the flags just stored, so the reader knows how many doubles each
    // vertex has.
    geo.loadWkbData(in);
    return geo;
  }

  /**
   * Publishes the dimension and kind codes as script constants, which scripts pass back to the
   * `create*` functions.
   */
  public SdoLibrary(Scriptable scope) {
    this.setParentScope(scope);
    putConstProperty(this,"XY",D_XY);
    putConstProperty(this,"XYM",D_XYM);
    putConstProperty(this,"XYZ",D_XYZ);
    putConstProperty(this,"POINT",GT_POINT);
    putConstProperty(this,"LINESTRING",GT_LINESTRING);
    putConstProperty(this,"POLYGON",GT_POLYGON);
    putConstProperty(this,"MULTILINE",GT_MULTILINE);
    putConstProperty(this,"COLLECTION",GT_COLLECTION);
  }
  
  /**
   * XY maps to no flag, XYZ to Z and XYM to M; any other code throws.
   */
  private static int dim2flags(int dim) {
    switch (dim) {
      case D_XY: return 0;
      case D_XYZ: return GTM_Z;
      case D_XYM: return GTM_M;
      default: throw new IllegalArgumentException("Неподдерживаемая размерность("+dim+")");
    }
  }
  
  /**
   * Returns an empty object. An SRID of 0 leaves the SRID out of the WKB.
   */
  @FunctionTag public GeoObject createPoint(int dim, int srid) {
    return new GeoPoint(dim2flags(dim),srid);
  }

  @FunctionTag public GeoObject createLineString(int dim, int srid) {
    return new GeoLineString(dim2flags(dim),srid);
  }

  @FunctionTag public GeoObject createPolygon(int dim, int srid) {
    return new GeoPolygon(dim2flags(dim),srid);
  }

  @FunctionTag public GeoObject createMultiLineString(int dim, int srid) {
    return new GeoMultiLineString(dim2flags(dim),srid);
  }

  @FunctionTag public GeoObject createCollection(int dim, int srid) {
    return new GeoCollection(dim2flags(dim),srid);
  }

}
