/*
 * Base for effects that carry a color: subclasses merge the stored modifications into a resolved
 * color when applying themselves; the base apply does nothing.
 */
package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.VsdxColorProperties;

public class ColorEffect {
    protected final VsdxColorProperties effectColor;

    public ColorEffect(VsdxColorProperties effectColor){
        this.effectColor = effectColor;
    }

    public String colorLabel() {
        return effectColor.Color_2;
    }

    public void applyToShape(VsdxShape shape, String resolvedColor) {
    }
}
