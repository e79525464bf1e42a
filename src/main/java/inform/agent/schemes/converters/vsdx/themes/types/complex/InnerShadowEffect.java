/*
 * Applies an inner shadow's theme values to a shape, overwriting only shadow properties whose
 * current value is the string "Themed", so explicit values survive. Color and transparency come
 * from the stored color modifications; blur comes from the blur radius.
 */
package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.VsdxColorProperties;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;

public class InnerShadowEffect extends ColorEffect  {
    private final PositiveFixedAngle shadowDirection;
    private final PositiveCoordinate shadowOffsetDistance;
    private final PositiveCoordinate blurRadius;

    public InnerShadowEffect(PositiveFixedAngle shadowDirection, PositiveCoordinate shadowOffsetDistance, PositiveCoordinate blurRadius, VsdxColorProperties shadowColor) {
        super(shadowColor);
        this.shadowDirection = shadowDirection;
        this.shadowOffsetDistance = shadowOffsetDistance;
        this.blurRadius = blurRadius;
    }

    @Override
    public void applyToShape(VsdxShape shape, String resolvedColor) {
        // The shadow color is the caller's resolved color with this effect's modifications merged
        // in.
        if ("Themed".equals(shape.getShdwForegnd()))
            shape.setShdwForegnd(effectColor.mergeColorWithStyles(resolvedColor));
        // Transparency is 1 minus the alpha fraction, or 0 when there is no alpha entry.
        if ("Themed".equals(shape.getShdwForegndTrans()))
            shape.setShdwForegndTrans(String.valueOf(effectColor.getAlpha()));
        // Blur radius is written in inches.
        if ("Themed".equals(shape.getShapeShdwBlur()))
            shape.setShapeShdwBlur(String.valueOf(blurRadius.getInches()));
        // The remaining properties receive fixed codes, with scale 1.0 and zero offsets.
        if ("Themed".equals(shape.getShdwPattern())) shape.setShdwPattern("1");
        if ("Themed".equals(shape.getShapeShdwShow())) shape.setShapeShdwShow("2");
        if ("Themed".equals(shape.getShapeShdwType())) shape.setShapeShdwType("3");
        if ("Themed".equals(shape.getShapeShdwObliqueAngle())) shape.setShapeShdwObliqueAngle("0");
        if ("Themed".equals(shape.getShapeShdwScaleFactor())) shape.setShapeShdwScaleFactor("1.0");
        if ("Themed".equals(shape.getShapeShdwOffsetX())) shape.setShapeShdwOffsetX("0");
        if ("Themed".equals(shape.getShapeShdwOffsetY())) shape.setShapeShdwOffsetY("0");
    }
}
