package inform.agent.mtd.obj;

/**
 * Id of the security component that guards the owner. It is written in scripts as the id, since
 * datasources that use it are read before the components.
 */
public class DPropertySecurity extends DPropertyComponent {

  public DPropertySecurity ( DProperty object, String name ) {
    super(object, name, 0x8002 | PO_DSL_ID); }

  @Override
  protected DComponent getComponent() {
    DComponentContainer container= value != 0? getComponentContainer() : null;
    // Only a DSecurityComponent with this id counts; a component of another kind gives null.
    return container != null? container.findComponent(value, DSecurityComponent.class) : null;
  }
}
