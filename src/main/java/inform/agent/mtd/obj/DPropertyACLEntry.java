package inform.agent.mtd.obj;

/**
 * One access-control entry: a user or group node with the allowed and denied rights masks. The
 * list that owns it stores the entries itself.
 */
public class DPropertyACLEntry extends DObject {

  public DPropertyACLEntry ( DProperty object ) {
    // No name is passed, because the owning list stores the entry itself rather than under a
    // property name.
    super(object, null, 32 | 256); }

  protected final DPropertyNodeRef user= new DPropertyNodeRef(this, "user", 0);
  protected final DPropertyInt allowed= new DPropertyInt(this, "allowed", 0x8000 | 0x4000);
  protected final DPropertyInt denied= new DPropertyInt(this, "denied", 0x8000 | 0x4000);
}
