package inform.agent.db.connect;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Lets a processor read rows from a ResultSet and expose them through the multitype getters.
 */
public interface ResultSetPostProcess extends MultitypeArrayGetter {
    /**
     * @param rs
     *            ResultSet для обработки
     */
    public void setResultSet(ResultSet rs, boolean seq) throws SQLException;

    /**
     * @return true if have data
     */
    public boolean next() throws IOException, SQLException;
}
