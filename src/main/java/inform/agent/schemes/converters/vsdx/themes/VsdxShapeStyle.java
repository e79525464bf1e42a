/*
 * Groups the resolved style of a shape: fill, line, gradient and font colors, each paired with its
 * color modifications, plus raw property strings and the lists of effects to apply.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.schemes.converters.vsdx.themes.types.complex.ColorEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.Effect;

import java.util.ArrayList;
import java.util.List;

public class VsdxShapeStyle {

    VsdxColorProperties FillForegroundProperties;
    String FillForegroundColor;
    VsdxColorProperties FillBackgroundProperties;
    String FillBackgroundColor;
    String FillPattern;
    VsdxColorProperties LineProperties;
    String LineColor;
    String LineWeight;
    String LineCap;
    String Rounding;
    String BeginArrow;
    String BeginArrowSize;
    String EndArrow;
    String EndArrowSize;
    String LinePattern;
    /**
     * Unlike the two effect lists, the gradient lists start as null until assigned.
     */
    List<VsdxColorProperties> gradientStopsProperties;
    List<String> gradientStopColors;
    String FillGradientDir;
    String FillGradientAngle;
    String FillGradientEnabled;
    VsdxColorProperties FontProperties;
    String FontColor;

    List<ColorEffect> colorEffects = new ArrayList<>();
    List<Effect> effects = new ArrayList<>();

}
