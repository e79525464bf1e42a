/*
 * A security component kind that adds nothing to UnimplementedComponent and passes its arguments
 * straight through.
 */
package inform.agent.mtd.obj;

public class DComponentSecurity extends UnimplementedComponent {
    public DComponentSecurity(int typeId, int id, int options) {
        super(typeId, id, options);
    }
}
