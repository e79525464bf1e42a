/*
 * Defines access rights as single bits in the high byte and a half of an int, with composite masks
 * built from them. It also exposes a name table and a value table for scripts, and it turns a set
 * of rights into a user-facing message in Russian. accessDenied tests a held mask against the
 * rights being requested.
 */
package inform.agent.mtd;

public class AccessMask {
    public static final int READ =   0x80000000;
    public static final int WRITE =  0x40000000;
    public static final int DELETE = 0x20000000;
    public static final int ADD =    0x10000000;
    public static final int EXECUTE =0x08000000;
    public static final int READ_DATA =   0x04000000;
    public static final int ADD_DATA =    0x02000000;
    public static final int MODIFY_DATA = 0x01000000;
    public static final int DELETE_DATA = 0x00800000;

    /**
     * ALL sets every bit, including bits that no named right uses.
     */
    public static final int ALL =   0xffffffff;
    public static final int NONE =  0x00000000;
    /**
     * Equals READ | WRITE | ADD | EXECUTE (0x80 + 0x40 + 0x10 + 0x08 = 0xd8); DELETE and the data
     * rights are not part of it.
     */
    public static final int ADMIN = 0xd8000000;

    /**
     * Parallel to jsConstantValues by index; the two arrays must keep the same order and length.
     * NONE and ADMIN are not included.
     */
    public static final String[] jsConstantNames = {
            "ALL",
            "READ",
            "WRITE",
            "DELETE",
            "ADD",
            "EXECUTE",
            "READ_DATA",
            "ADD_DATA",
            "MODIFY_DATA",
            "DELETE_DATA",
    };

    public static int[] jsConstantValues = {
            ALL,
            READ,
            WRITE,
            DELETE,
            ADD,
            EXECUTE,
            READ_DATA,
            ADD_DATA,
            MODIFY_DATA,
            DELETE_DATA
    };

    /**
     * Denies only when permission and mask share no bit, so holding any one requested right is
     * enough. For example, permission READ with mask READ | WRITE gives 0x80000000 != 0, which is
     * allowed.
     */
    public static boolean accessDenied(int permission, int mask) {
        return (permission & mask) == 0;
    }

    /**
     * Lists every right set in permission, in bit order, joined by " или " (or). Unnamed bits add
     * nothing, so permission 0 yields the prefix alone.
     */
    public static String deniedMessage(int permission) {
        StringBuilder msg = new StringBuilder();
        msg.append( "Вам запрещено " /*[user not allow]*/);
        String sep = "";
        if ((permission & READ) != 0) {
            msg.append(sep).append("чтение" /*[read]*/);
            sep = " или ";
        }
        if ((permission & WRITE) != 0) {
            msg.append(sep).append("запись" /*[write]*/);
            sep = " или ";
        }
        if ((permission & DELETE) != 0) {
            msg.append(sep).append("удаление" /*[delete]*/);
            sep = " или ";
        }
        if ((permission & ADD) != 0) {
            msg.append(sep).append("добавление" /*[add]*/);
            sep = " или ";
        }
        if ((permission & EXECUTE) != 0) {
            msg.append(sep).append("запуск" /*[execute]*/);
            sep = " или ";
        }
        if ((permission & READ_DATA) != 0) {
            msg.append(sep).append("чтение данных" /*[read data]*/);
            sep = " или ";
        }
        if ((permission & ADD_DATA) != 0) {
            msg.append(sep).append("добавление данных" /*[add data]*/);
            sep = " или ";
        }
        if ((permission & MODIFY_DATA) != 0) {
            msg.append(sep).append("изменение данных" /*[update data]*/);
            sep = " или ";
        }
        if ((permission & DELETE_DATA) != 0) {
            msg.append(sep).append("удаление данных" /*[delete data]*/);
        }
        return msg.toString();
    }
}
