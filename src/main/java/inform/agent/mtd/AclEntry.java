/*
 * Holds one ACL record: an id that also serves as its hash key, an allow mask and a deny mask. The
 * stream constructor and store use the same layout of a double followed by two ints, so store's
 * output can be read back by the stream constructor.
 */
package inform.agent.mtd;

import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;

import java.io.IOException;

public class AclEntry implements DoubleHash.Entry {
    private final double userId;
    private int allowMask;
    private int denyMask;

    public AclEntry(double userId, int allowMask, int denyMask) {
        this.userId = userId;
        this.allowMask = allowMask;
        this.denyMask = denyMask;
    }

    public AclEntry(LittleEndianDataInputStream stream) throws IOException {
        this.userId = stream.readDouble();
        this.allowMask = stream.readInt();
        this.denyMask = stream.readInt();
    }

    public void store(LittleEndianDataOutputStream stream) throws IOException {
        stream.writeDouble(this.userId);
        stream.writeInt(this.allowMask);
        stream.writeInt(this.denyMask);
    }

    public double getUserId() {
        return userId;
    }

    public boolean isAllUser() {
        return userId == Acl.USER_ID_ALL;
    }

    public static AclEntry createAllFullControl() {
        return new AclEntry(Acl.USER_ID_ALL, AccessMask.ALL, AccessMask.NONE);
    }

    /**
     * ORs both masks into the accumulator, so a right denied by any entry stays denied in its
     * final mask.
     */
    public void updateAccessMask(CalculateAccessMask masks) {
        masks.allowed |= allowMask;
        masks.denied |= denyMask;
    }

    /**
     * Deny overrides allow: allow 0xC0000000 with deny 0x40000000 gives 0x80000000.
     */
    public int getMask() {
        return allowMask & ~denyMask;
    }

    @Override
    public double key() {
        return this.userId;
    }
}
