/*
 * Result set for ODBC that remembers the last column read so wasNull can be answered for a cached
 * double. The first getDouble in a row reads the value and its null flag from the driver and
 * stores them. Later reads of that index return the stored value. next clears all of this before
 * moving on.
 */
package inform.agent.db.connect.odbc;

import inform.agent.db.connect.AbstractStatement;

import java.sql.SQLException;
import java.sql.Timestamp;

public class ResultSet extends inform.agent.db.connect.ResultSet {

    private double pkValue;
    private int pkIndex;
    private boolean pkWasNull;
    /**
     * -1 means no column has been read in the current row; pkIndex 0 means nothing is cached,
     * since JDBC columns start at 1.
     */
    private int lastIndex = -1;

    public ResultSet(final java.sql.ResultSet result, final AbstractStatement statement, final long startTime) {
        super(result, statement, startTime);
    }

    @Override
    public boolean getBoolean(final int idx) throws SQLException {
        lastIndex = idx;
        return result.getBoolean(idx);
    }

    @Override
    public int getInt(final int idx) throws SQLException {
        lastIndex = idx;
        return result.getInt(idx);
    }

    @Override
    public long getLong(final int idx) throws SQLException {
        lastIndex = idx;
        return result.getLong(idx);
    }

    @Override
    public Timestamp getTimestamp(final int idx) throws SQLException {
        lastIndex = idx;
        return result.getTimestamp(idx);
    }

    @Override
    public double getDouble(final int index) throws SQLException {
        lastIndex = index;
        // the first double read in a row is cached so it can be read again
        if (pkIndex == 0) {
            pkValue = result.getDouble(index);
            pkWasNull = result.wasNull();
            pkIndex = index;
            return pkValue;
        }
        if (index == pkIndex) {
            // E.g. getDouble(1) reads from the driver, and a second getDouble(1) returns the
            // cached value without touching the driver.
            return pkValue;
        }
        return result.getDouble(index);
    }

    @Override
    public String getString(final int idx) throws SQLException {
        lastIndex = idx;
        return result.getString(idx);
    }

    @Override
    public boolean wasNull() throws SQLException {
        // E.g. after getDouble(2) then getString(3), lastIndex is 3 and the driver answers;
        // reading getDouble(2) again makes the stored null flag answer.
        if (lastIndex == pkIndex) {
            return pkWasNull;
        }
        return result.wasNull();
    }

    @Override
    public boolean next() throws SQLException {
        // State is reset before advancing so no value cached from one row leaks into the next.
        pkValue = 0.;
        pkIndex = 0;
        pkWasNull = false;
        lastIndex = -1;
        return super.next();
    }

}
