/*
 * Holds the payload of one SQL parameter in separate slots: flag, boolean, number, milliseconds,
 * string, blob and geometry. Each setter stores its slot and clears is_null. The package-private
 * fields are read directly by SqlParameter, for example msecs. The copy constructor copies the
 * fields one by one, so the copy shares the source's blob array and geometry object.
 */
package inform.agent.db.utils;

import inform.agent.db.types.Geometry;

public class SqlParameterValue {
    /**
     * Java's default makes this false, so a freshly built value reports non-null until setNull or
     * clear is called.
     */
    boolean is_null;
    boolean bool;
    double number;
    long msecs;
    String string;
    byte[] blob;
    private Geometry geom;

    public SqlParameterValue() {}

    SqlParameterValue(SqlParameterValue v) {
        this.is_null = v.is_null;
        this.bool = v.bool;
        this.number = v.number;
        this.msecs = v.msecs;
        this.string = v.string;
        this.blob = v.blob;
        this.geom = v.geom;
    }

    /**
     * Sets the null flag and resets the number, msecs, string and blob slots.
     */
    public void clear() {
        is_null = true;
        number = 0;
        msecs = 0;
        string = null;
        blob = null;
    }

    public boolean isNull() {
        return is_null;
    }

    public void setNull() {
        clear();
    }

    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        is_null = false;
        this.blob = blob;
    }

    public Geometry getGeom() {
        return geom;
    }

    public void setGeom(Geometry g) {
        is_null = false;
        geom = g;
    }

    public double getNumber() {
        return number;
    }

    public void setNumber(double number) {
        is_null = false;
        this.number = number;
    }

    public boolean getBoolean() {
        return bool;
    }

    public void setBoolean(boolean bool) {
        is_null = false;
        this.bool = bool;
    }

    public long getTimestamp() {
        return msecs;
    }

    public void setTimestamp(long msecs) {
        is_null = false;
        this.msecs = msecs;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        is_null = false;
        this.string = string;
    }

    /**
     * Treats a null value, a null array and a zero-length array alike as empty.
     */
    public boolean isBlobEmpty() {
        return is_null || blob == null || blob.length == 0;
    }
}
