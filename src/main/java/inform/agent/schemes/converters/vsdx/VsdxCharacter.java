/*
 * A character-formatting row whose fields hold raw cell strings, identified by IX. applyProperties
 * copies non-null fields from another row, optionally skipping themed values, so rows can be
 * seeded from shape-level defaults. applyCase changes text according to the Case value.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxCharacter{
    /**
     * The fields are package-private, and VsdxCharacterParser writes them directly.
     */
    String IX;
    String Font;
    String Size;
    String Style;
    String Color;
    String Case;
    String Strikethru;
    String FontScale;
    String Pos;
    String DoubleULine;
    String DoubleStrikethrough;
    String ColorTrans;


    /**
     * Performs no themed check, so "Themed" values are copied like any other.
     */
    void applyProperties(VsdxCharacter props){
        applyProperties(props, false);
    }
    
    /**
     * IX is never copied, so the row keeps its own index. With checkThemed set, a themed source
     * value leaves the current field as it is.
     */
    void applyProperties(VsdxCharacter props, boolean checkThemed) {
        if (props == null) return;
        
        if(props.Font != null && (!checkThemed || !VsdxUtils.isThemed(props.Font))) {
            this.Font = props.Font;
        }            
        if(props.Size != null && (!checkThemed || !VsdxUtils.isThemed(props.Size))) {
            this.Size = props.Size;
        }            
        if(props.Style != null && (!checkThemed || !VsdxUtils.isThemed(props.Style))) {
            this.Style = props.Style;
        }            
        if(props.Color != null && (!checkThemed || !VsdxUtils.isThemed(props.Color))) {
            this.Color = props.Color;
        }            
        if(props.Case != null && (!checkThemed || !VsdxUtils.isThemed(props.Case))) {
            this.Case = props.Case;
        }            
        if(props.Strikethru != null && (!checkThemed || !VsdxUtils.isThemed(props.Strikethru))) {
            this.Strikethru = props.Strikethru;
        }            
        if(props.FontScale != null && (!checkThemed || !VsdxUtils.isThemed(props.FontScale))) {
            this.FontScale = props.FontScale;
        }            
        if(props.Pos != null && (!checkThemed || !VsdxUtils.isThemed(props.Pos))) {
            this.Pos = props.Pos;
        }            
        if(props.DoubleULine != null && (!checkThemed || !VsdxUtils.isThemed(props.DoubleULine))) {
            this.DoubleULine = props.DoubleULine;
        }            
        if(props.DoubleStrikethrough != null && (!checkThemed || !VsdxUtils.isThemed(props.DoubleStrikethrough))) {
            this.DoubleStrikethrough = props.DoubleStrikethrough;
        }            
        if(props.ColorTrans != null && (!checkThemed || !VsdxUtils.isThemed(props.ColorTrans))) {
            this.ColorTrans = props.ColorTrans;
        }            

    }


    /**
     * Case "1" upper-cases all the text, and "2" upper-cases only the first character: for
     * example, "hello" becomes "Hello". Any other value leaves the text unchanged. Null or empty
     * input returns "", never null.
     */
    public String applyCase(String text) {
        if((text == null) || text.isEmpty())      return "";        
        if ("1".equals(Case)) return text.toUpperCase();
        if ("2".equals(Case))    return text.substring(0,1).toUpperCase()+text.substring(1);
        return  text;
    }

    public String getIX() {
        return IX;
    }

    public String getFont() {
        return Font;
    }

    public String getSize() {
        return Size;
    }

    public String getStyle() {
        return Style;
    }

    public String getColor() {
        return Color;
    }

    public String getCase() {
        return Case;
    }

    public String getStrikethru() {
        return Strikethru;
    }

    public String getFontScale() {
        return FontScale;
    }

    public String getPos() {
        return Pos;
    }

    public String getDoubleULine() {
        return DoubleULine;
    }

    public String getDoubleStrikethrough() {
        return DoubleStrikethrough;
    }

    public String getColorTrans() {
        return ColorTrans;
    }

    public void setStyle(String Style) {
        this.Style = Style;
    }

    public void setColor(String Color) {
        this.Color = Color;
    }


}
