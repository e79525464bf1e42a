/*
 * Applies an outer shadow's theme values to a shape, touching only properties still set to
 * "Themed". Color, transparency and blur are set as for the inner shadow; the shadow type, oblique
 * angle and scale factor depend on the horizontal skew, and the X and Y offsets are derived from
 * the direction and offset distance.
 */
package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.VsdxColorProperties;
import inform.agent.schemes.converters.vsdx.themes.types.simple.FixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.Percentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.RectAlignment;

public class OuterShadowEffect extends ColorEffect {

    private final RectAlignment shadowAlignment;
    private final PositiveFixedAngle shadowDirection;
    private final PositiveCoordinate shadowOffsetDistance;
    private final FixedAngle horizontalSkew;
    private final FixedAngle verticalSkew;
    private final Percentage horizontalScalingFactor;
    private final Percentage verticalScalingFactor;
    private final PositiveCoordinate blurRadius;
    private final boolean rotateWithShape;

    public OuterShadowEffect(RectAlignment shadowAlignment, PositiveFixedAngle shadowDirection, PositiveCoordinate shadowOffsetDistance, FixedAngle horizontalSkew, FixedAngle verticalSkew, Percentage horizontalScalingFactor, Percentage verticalScalingFactor, PositiveCoordinate blurRadius, boolean rotateWithShape, VsdxColorProperties shadowColor) {
        super(shadowColor);
        this.shadowAlignment = shadowAlignment;
        this.shadowDirection = shadowDirection;
        this.shadowOffsetDistance = shadowOffsetDistance;
        this.horizontalSkew = horizontalSkew;
        this.verticalSkew = verticalSkew;
        this.horizontalScalingFactor = horizontalScalingFactor;
        this.verticalScalingFactor = verticalScalingFactor;
        this.blurRadius = blurRadius;
        this.rotateWithShape = rotateWithShape;
    }

    @Override
    public void applyToShape(VsdxShape shape, String resolvedColor) {
        if ("Themed".equals(shape.getShdwForegnd()))
            shape.setShdwForegnd(effectColor.mergeColorWithStyles(resolvedColor));
        if ("Themed".equals(shape.getShdwForegndTrans()))
            shape.setShdwForegndTrans(String.valueOf(effectColor.getAlpha()));
        if ("Themed".equals(shape.getShapeShdwBlur()))
            shape.setShapeShdwBlur(String.valueOf(blurRadius.getInches()));
        if ("Themed".equals(shape.getShdwPattern())) shape.setShdwPattern("1");
        if ("Themed".equals(shape.getShapeShdwShow())) shape.setShapeShdwShow("2");
        // Type is "1" for an unskewed shadow and "2" once any horizontal skew is present.
        if ("Themed".equals(shape.getShapeShdwType())) {
            if (horizontalSkew.isZeroAngle())
                shape.setShapeShdwType("1");
            else
                shape.setShapeShdwType("2");
        }
        if ("Themed".equals(shape.getShapeShdwObliqueAngle())) {
            if (horizontalSkew.isZeroAngle())
                shape.setShapeShdwObliqueAngle("0");
            else {
                // A skewed shadow's oblique angle is minus atan(tan(skew) / vertical scale). If
                // getRadians gives π/4 and the vertical fraction is 0.5: tan = 1, 1 / 0.5 = 2,
                // atan(2) ≈ 1.107, so the angle is about -1.107 radians.
                double rads = -Math.atan(Math.tan(horizontalSkew.getRadians()) / verticalScalingFactor.getFraction());
                shape.setShapeShdwObliqueAngle(String.valueOf(rads));
            }
        }
        if ("Themed".equals(shape.getShapeShdwScaleFactor())) {
            if (horizontalSkew.isZeroAngle())
                shape.setShapeShdwScaleFactor("1.0");
            else {
                // The same angle is recomputed here so the scale matches the oblique angle above;
                // continuing the example, 0.5 / cos(-1.107) ≈ 0.5 / 0.447 ≈ 1.118.
                double rads = -Math.atan(Math.tan(horizontalSkew.getRadians()) / verticalScalingFactor.getFraction());
                double scale = verticalScalingFactor.getFraction() / Math.cos(rads);
                shape.setShapeShdwScaleFactor(String.valueOf(scale));
            }
        }
        if ("Themed".equals(shape.getShapeShdwOffsetX())) {
            // Offsets split the direction and distance into components in inches; a right angle
            // writes an exact 0 rather than a cosine that floating point leaves slightly off zero.
            if (shadowDirection.isRightAngle())
                shape.setShapeShdwOffsetX("0");
            else {
                double distX = Math.cos(shadowDirection.getRadians()) * shadowOffsetDistance.getInches();
                shape.setShapeShdwOffsetX(String.valueOf(distX));
            }
        }
        if ("Themed".equals(shape.getShapeShdwOffsetY())) {
            // A zero direction writes an exact 0 in place of a sine computation.
            if (shadowDirection.isZeroAngle())
                shape.setShapeShdwOffsetY("0");
            else {
                // Y is negated, so a direction with positive sine yields a negative offset; if
                // getRadians gives π/2 for a distance of 0.1 inches, Y is -0.1.
                double distY = -Math.sin(shadowDirection.getRadians()) * shadowOffsetDistance.getInches();
                shape.setShapeShdwOffsetY(String.valueOf(distY));
            }
        }
    }

}
