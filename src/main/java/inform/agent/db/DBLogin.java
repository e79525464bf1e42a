/*
 * Holds a database id plus either a login and password or raw serialized database content. It
 * reads them from a tagged stream and writes them back. adjust() builds a DatabaseDescriptor on
 * first use and caches it under the object's lock; close() invalidates that cached descriptor and
 * drops it, so the next adjust() builds a new one.
 */
package inform.agent.db;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;
import java.sql.SQLException;

public class DBLogin
{
    public DBLogin()
    {

    }

    /**
     * Copies only the saved fields, not the cached descriptor, so the copy builds its own on its
     * first adjust().
     */
    public DBLogin(DBLogin dbl)
    {
        databaseId = dbl.databaseId;
        login = dbl.login;
        password = dbl.password;

        databaseContent = dbl.databaseContent;
    }

    public double getDatabaseId()
    {
        return databaseId;
    }

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Raw content takes precedence. Without it, an empty login reuses the given descriptor.
     * Otherwise the descriptor is re-read from the given node's content and gets this login and
     * password.
     */
    public DatabaseDescriptor adjust(DatabaseDescriptor descriptor) throws SQLException
    {
        synchronized (this)
        {
            // Once cached, the argument is ignored until close() clears the cache.
            if (this.databaseDescriptor == null)
            {
                if (databaseContent!=null)
                {
                    // The raw content is kept, so save() still writes it and the next adjust()
                    // after close() parses it again.
                    this.databaseDescriptor = DatabaseDescriptor.getDatabase(new TaggedReader(databaseContent));
                }
                else if (login==null || login.isEmpty()) this.databaseDescriptor = descriptor;
                else
                {
                    this.databaseDescriptor = DatabaseDescriptor.getDatabase(
                        new TaggedReader(MtdEngine.getNodeContent(descriptor.getNodeId())));
                    this.databaseDescriptor.setDBLogin(login, password);
                }
            }
            return this.databaseDescriptor;
        }
    }

    public void close() throws SQLException
    {
        synchronized (this)
        {
            if (databaseDescriptor != null)
            {
                // Invalidated before it is dropped, so a caller still holding it cannot keep using
                // it as valid.
                databaseDescriptor.invalidate();
                databaseDescriptor = null;
            }
        }
    }

    /**
     * Handles tags 1, 3, 4 and 5 only; any other tag, including the 2 that save() writes, is
     * ignored.
     */
    public void loadTag(TaggedReader in) throws IOException, TaggedReaderException
    {
        switch (in.getCurrentTag())
        {
            case 1:
                databaseId = in.getDouble();
                break;
            case 3:
                login = in.getAnsi();
                break;
            case 4:
                password = in.getAnsi();
                break;
            case 5:
                databaseContent = in.getRaw();
                break;
        }
    }

    public void save(TaggedWriter out) throws IOException
    {
        out.putDouble(1, databaseId);
        // Raw content, when present and non-empty, is written instead of the login and password,
        // matching the order adjust() follows.
        if (databaseContent == null || databaseContent.length==0)
        {
            out.putAnsi(3, login);
            out.putAnsi(4, password);
        }
        else out.putRaw(5, databaseContent);
        // Written after the data tags, with no value.
        out.putEmpty(2);
    }

    private double databaseId = 0;
    private String login = null;
    private String password = null;

    private byte[] databaseContent = null;
    /**
     * Package-visible cache, read and written under this object's lock in adjust() and close().
     */
    DatabaseDescriptor databaseDescriptor = null;
}
