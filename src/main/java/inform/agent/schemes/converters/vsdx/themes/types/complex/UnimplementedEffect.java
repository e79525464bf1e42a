/*
 * Records an effect name; applying it leaves shapes unchanged through Effect's default.
 */
package inform.agent.schemes.converters.vsdx.themes.types.complex;

public class UnimplementedEffect implements Effect {

    private final String effectName;

    public UnimplementedEffect(String effectName) {
        this.effectName = effectName;
    }

}
