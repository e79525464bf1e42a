package inform.agent.mtd.obj;

/**
 * Id of a control of the form, written in scripts as the control's name unless option 0x400 asks
 * for the plain id.
 */
public class DPropertyControl extends DPropertyComponent {

  public DPropertyControl ( DProperty object, String name ) {
    this(object, name, 0x8002); }

  public DPropertyControl ( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }

  @Override
  protected DComponent getComponent() {
    DComponentContainer container= value != 0? getComponentContainer() : null;
    // Only controls are searched, so the id of a non-visual component gives null here and the
    // plain id is scripted.
    return container != null? container.findControl(value) : null;
  }
}
