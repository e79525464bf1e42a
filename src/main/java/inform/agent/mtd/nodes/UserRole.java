/*
 * Maps user roles to stored integer ids; get reads the obsolete observer id 2 as DEFAULT and
 * returns null for any unknown id.
 */
package inform.agent.mtd.nodes;

public enum UserRole {

    DEFAULT(0),
    ADMIN(1),
    OBSERVER_OBSOLETE(2),;

    private int roleId;

    private UserRole(int roleId) {
        this.roleId = roleId;
    }

    public int toInt() {
        return roleId;
    }

    public static UserRole get(int roleId) {
        if (roleId == OBSERVER_OBSOLETE.roleId) {
            roleId = DEFAULT.roleId;
        }
        for(UserRole t: values()) {
            if (t.roleId == roleId)
                return t;
        }
        return null;
    }

}
