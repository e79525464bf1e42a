/*
 * Contract for color-free effects; the default apply leaves shapes unchanged.
 */
package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;

public interface Effect {
    default void applyToShape(VsdxShape shape){

    }
}
