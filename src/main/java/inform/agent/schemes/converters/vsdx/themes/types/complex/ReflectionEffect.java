/*
 * Applies a reflection's theme values to a shape, replacing only the four reflection properties
 * still set to "Themed". It carries no color, so it implements Effect directly rather than
 * extending the colored effect base.
 */
package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.types.simple.FixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.Percentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedPercentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.RectAlignment;

public class ReflectionEffect implements Effect {

    private final RectAlignment reflectionAlignment;
    private final PositiveCoordinate blurRadius;
    private final PositiveFixedAngle direction;
    private final PositiveCoordinate distance;
    private final PositiveFixedAngle fadeDirection;
    private final PositiveFixedPercentage startOpacity;
    private final PositiveFixedPercentage startPosition;
    private final PositiveFixedPercentage endOpacity;
    private final PositiveFixedPercentage endPosition;
    private final boolean rotateWithShape;
    private final FixedAngle horizontalSkew;
    private final FixedAngle verticalSkew;
    private final Percentage horizontalRatio;
    private final Percentage verticalRatio;

    /**
     * Every geometry and fade parameter is kept as given, with no validation or defaults here, so
     * a null in a field that applyToShape reads fails only when that shape property is "Themed".
     */
    public ReflectionEffect(RectAlignment reflectionAlignment,
                            PositiveCoordinate blurRadius,
                            PositiveFixedAngle direction,
                            PositiveCoordinate distance,
                            PositiveFixedAngle fadeDirection,
                            PositiveFixedPercentage startOpacity,
                            PositiveFixedPercentage startPosition,
                            PositiveFixedPercentage endOpacity,
                            PositiveFixedPercentage endPosition,
                            boolean rotateWithShape,
                            FixedAngle horizontalSkew,
                            FixedAngle verticalSkew,
                            Percentage horizontalRatio,
                            Percentage verticalRatio
    ) {
        this.reflectionAlignment = reflectionAlignment;
        this.blurRadius = blurRadius;
        this.direction = direction;
        this.distance = distance;
        this.fadeDirection = fadeDirection;
        this.startOpacity = startOpacity;
        this.startPosition = startPosition;
        this.endOpacity = endOpacity;
        this.endPosition = endPosition;
        this.rotateWithShape = rotateWithShape;
        this.horizontalSkew = horizontalSkew;
        this.verticalSkew = verticalSkew;
        this.horizontalRatio = horizontalRatio;
        this.verticalRatio = verticalRatio;
    }

    @Override
    public void applyToShape(VsdxShape shape) {
        // Each property is checked separately, so a shape with some explicit reflection values
        // keeps those and receives theme values only for the rest.
        if ("Themed".equals(shape.getReflectionTrans()))
            shape.setReflectionTrans(String.valueOf(1 - startOpacity.getFraction()));
        // Blur and distance are written in inches from their coordinate values.
        if ("Themed".equals(shape.getReflectionBlur()))
            shape.setReflectionBlur(String.valueOf(blurRadius.getInches()));
        // Size is the end position's fraction; start position, end opacity and fade direction play
        // no part in the result.
        if ("Themed".equals(shape.getReflectionSize()))
            shape.setReflectionSize(String.valueOf(endPosition.getFraction()));
        if ("Themed".equals(shape.getReflectionDist()))
            shape.setReflectionDist(String.valueOf(distance.getInches()));
    }

}
