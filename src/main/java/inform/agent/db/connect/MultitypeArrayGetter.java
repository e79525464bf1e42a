/*
 * Reads one row's values by column index as typed Java values, geometry, BLOB bytes or streams. It
 * also gives the column count and labels. The getAs methods read a column as an integer or a
 * double, and getDateTime returns a date-time as a double.
 */
package inform.agent.db.connect;

import inform.agent.db.types.Geometry;

import java.sql.SQLException;
import java.sql.Timestamp;

public interface MultitypeArrayGetter
{
    int getColumnCount() throws SQLException;
    String getColumnLabel( int i) throws SQLException;
    boolean getBoolean( int i ) throws SQLException;
    int getInt( int i ) throws SQLException;
    long getLong( int i ) throws SQLException;
    double getDouble( int i ) throws SQLException;
    Timestamp getTimestamp( int i ) throws SQLException;
    String getString( int i ) throws SQLException;
    Geometry getGeometry( int i ) throws SQLException;
    byte [] getBlobBytes( int i ) throws SQLException;
    BlobStream getBlobStream( int i ) throws SQLException;
    double getDateTime( int i ) throws SQLException;
    boolean wasNull() throws SQLException;
    int getAsInteger( int i ) throws SQLException;
    double getAsDouble( int i ) throws SQLException;
}
