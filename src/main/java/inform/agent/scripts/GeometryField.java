package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.Geometry;
import inform.agent.scripts.libs.SdoLibrary;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;

/**
 * GeometryField provides access to the geometry data of the field,
 * corresponding to the SQL field.
 */
public class GeometryField extends DatasourceField {

    protected GeometryField(final FieldDescriptor desc, final RowsetAccessor ra) {
        super(desc, ra);
        // Exposes asGeometry to scripts through getAsGeometry and setAsGeometry.
        defineProperty("asGeometry", GeometryField.class, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getAsDateValue() {
        // A geometry field supports only geometry access. Every scalar getter and setter below
        // throws.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsDateValue(final double value) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAsString() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsString(final String value) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getAsNumber() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsNumber(final Double value) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Scriptable getAsDate() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsDate(final Scriptable value) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getAsBoolean() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsBoolean(final boolean value) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void assignNotNullValue(final Object value) {
        // Called for non-null values. Values that are neither null, a Geometry nor a GeoObject are
        // ignored by setAsGeometry.
        setAsGeometry(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCompatibleValue(final Object value) {
        // Both the stored Geometry type and the script-side GeoObject count as compatible.
        return (value instanceof Geometry) || (value instanceof SdoLibrary.GeoObject);
    }

    /**
     * @return geometry value of the current row, or null if there is no current row
     */
    Object getObject() {
    	// Guards getCurrentRow, so reading without a current row yields null instead of failing.
    	if (!ra.isCurrentRowAvailable()) {
    		return null;
    	}
		return ra.getCurrentRow().getComplex(getDescriptor().getIndex());
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() throws Exception
    {
        if (getIsNull())
            return null;

        // Only the GEOMETRY type returns the raw stored object; other types fall back to the base
        // conversion.
        switch (desc.getType()) {

            case GEOMETRY:
                return getObject();

            default:
                return super.getValue();

        }
    }

	/**
	 * Provides the read/write access to the geometry value of the field.
	 * The value is returned as a geometry object created from the WKB data,
	 * and can be set with a {@link SdoLibrary.GeoObject} or null.
	 */
    public Object getAsGeometry() throws SQLException, IOException
	{
		// The cast assumes the complex slot of this column holds a Geometry.
		Geometry g = (Geometry)getObject();
        // Each read builds a new script object from WKB, so changes to it are not written back
        // until they are assigned.
        return g == null? null : SdoLibrary.createGeometryObject(g.toWKB());
	}
    public void setAsGeometry(Object value)
	{
        boolean modified;
        if (value == null) {
            // Null clears the value. Unlike getObject, this requires a current row.
            modified = ra.getCurrentRow().setComplex(getDescriptor().getIndex(), value);
        }
        else if (value instanceof SdoLibrary.GeoObject) {
            try {
                modified = ra.getCurrentRow().setComplex(getDescriptor().getIndex(), ((SdoLibrary.GeoObject)value).toGeometry());
            }
            catch (Throwable t) {
                // Any failure while converting the GeoObject is wrapped, errors included.
                throw InformException.wrap(t);
            }
        }
        else if (value instanceof Geometry) {
            modified = ra.getCurrentRow().setComplex(getDescriptor().getIndex(), value);
        }
        else {
            // Unsupported values are ignored silently and raise no modification notice.
            modified = false;
        }

		// Listeners are notified only when setComplex reports an actual change.
		if (modified) {
			notifyModified();
        }
    }

}
