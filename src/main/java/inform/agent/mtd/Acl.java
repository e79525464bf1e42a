/*
 * Holds an access-control list of entries keyed by user or role id, and reads and writes it as a
 * packed sequence of little-endian records. Each record is a double id followed by an int allow
 * mask and an int deny mask, 16 bytes in all. The static helpers parse or rewrite that same byte
 * format directly without building an Acl. The instance methods fold matching entries into a
 * CalculateAccessMask accumulator.
 */
package inform.agent.mtd;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;

public class Acl {
    /**
     * Special ids: USER_ID_ALL keys an entry that applies to every user, and USER_ID_OWNER is a
     * second reserved negative id.
     */
    public static final double USER_ID_ALL = -1.0;
    public static final double USER_ID_OWNER = -2.0;

    private DoubleHash<AclEntry> list = new DoubleHash<>();

    public AclEntry get(double id) {
        return list.get(id);
    }

    public void replace(AclEntry entry) {
        list.add(entry);
    }

    public boolean isEmpty() {
        return list.empty();
    }

    /**
     * Scans every entry against every listed id, costing entries × users comparisons. Because
     * masks are combined with OR, an id listed twice changes nothing.
     */
    public void updateAccessMasks(CalculateAccessMask masks, double... users) {
        for (AclEntry entry : list) {
            for (double userId : users) {
                if (entry.getUserId() == userId) {
                    entry.updateAccessMask(masks);
                }
            }
        }
    }

    /**
     * Looks each cursor value up by key rather than scanning; ids with no entry are ignored.
     */
    public void updateAccessMasks(CalculateAccessMask masks, Iterable<Cursor.Double> users) {
        for (Cursor.Double c : users) {
            AclEntry entry = list.get(c.value);
            if (entry != null) {
                entry.updateAccessMask(masks);
            }
        }
    }

    /**
     * Reads whole records until no bytes remain. Existing entries are not cleared first.
     */
    public void load(byte[] data) throws IOException {
        LittleEndianDataInputStream stream = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
        while (stream.available() > 0) {
            AclEntry entry = new AclEntry(stream);
            list.add(entry);
        }
    }

    public void load(TaggedReader reader) throws IOException, TaggedReaderException {
        load(reader.getRaw());
    }

    public byte[] getContent() throws IOException {
        // An empty list serializes to the shared empty array rather than a new buffer.
        if (isEmpty()) {
            return Empty.byteArray;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(content);
        for (AclEntry entry : list) {
            entry.store(stream);
        }
        stream.flush();
        return content.toByteArray();
    }

    /**
     * Discards every existing entry and leaves a single entry that allows all rights to all users
     * and denies none.
     */
    public void setAllUserFullControl() {
        if (!list.empty()) {
            list = new DoubleHash<>();
        }
        list.add(new AclEntry(USER_ID_ALL, AccessMask.ALL, AccessMask.NONE));
    }

    /**
     * Collects only the ids; the two mask ints of each record are read just to advance to the next
     * record. Null or empty data leaves the set untouched.
     */
    public static void loadRoles(byte[] data, DoubleSet set) throws IOException, SQLException, InterruptedException {
        if (data == null || data.length == 0) {
            return;
        }
        LittleEndianDataInputStream stream = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
        while (stream.available() > 0) {
            double roleId = stream.readDouble();
            stream.readInt(); // allow
            stream.readInt(); // deny
            set.add(roleId);
        }
    }

    /**
     * Same walk as loadRoles, but an EOFException is logged instead of thrown. Ids read before it
     * stay in the set.
     */
    public static void tryLoadRoles(byte[] data, DoubleSet set) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }
        try {
            LittleEndianDataInputStream stream = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
            while (stream.available() > 0) {
                double roleId = stream.readDouble();
                stream.readInt(); // allow
                stream.readInt(); // deny
                set.add(roleId);
            }
        }
        catch (EOFException ex) {
            Core.logger.error( null, ex);
        }
    }

    /**
     * Copies every record unchanged except that ids equal to sourceRole become replaceRole. For
     * example, records [5, a, d] and [7, a, d] with 5 → 9 become [9, a, d] and [7, a, d].
     */
    public static byte[] replaceRole(byte[] data, double sourceRole, double replaceRole) throws IOException {
        if (data == null || data.length == 0) {
            return Empty.byteArray;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(result);
        LittleEndianDataInputStream stream = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
        while (stream.available() > 0) {
            double roleId = stream.readDouble();
            int d1 = stream.readInt(); // = allow
            int d2 = stream.readInt(); // = deny
            if (roleId == sourceRole) {
                roleId = replaceRole;
            }
            out.writeDouble(roleId);
            out.writeInt(d1);
            out.writeInt(d2);
        }
        out.flush();
        return result.toByteArray();
    }

    /**
     * Stops at the first matching id; the masks of non-matching records are skipped to reach the
     * next id.
     */
    public static boolean containRole(byte[] data, double nodeId) throws IOException, SQLException, InterruptedException {
        if (data == null || data.length == 0) {
            return false;
        }
        LittleEndianDataInputStream stream = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
        while (stream.available() > 0) {
            double roleId = stream.readDouble();
            if (roleId == nodeId) {
                return true;
            }
            stream.readInt(); // allow
            stream.readInt(); // deny
        }
        return false;
    }


    /**
     * Returns an effective mask only when the list is exactly one all-users entry, where one mask
     * covers everyone; any other shape returns null.
     */
    public Integer simpleAccess() {
        if (list.size() != 1) {
            return null;
        }
        AclEntry entry = list.iterator().next();
        if (entry == null || !entry.isAllUser()) {
            return null;
        }
        return entry.getMask();
    }
}
