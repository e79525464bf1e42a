package inform.agent.schemes.converters.vsdx;

/**
 * Paragraph formatting row; every value is kept as the raw cell string.
 */
public class VsdxParagraph {
    String IX;
    String IndFirst ; // Indentation of the first line of the paragraph.
    String IndLeft; // Indentation of all but the first line of the paragraph.
    String IndRight; // Indentation of the right edge of the paragraph from the right edge of the text block.
    String SpLine; // Spacing between lines.
    String SpBefore; // Space before each paragraph.
    String SpAfter; // Space after each paragraph.
    String HorzAlign; // Horizontal alignment of the paragraph.
    String Bullet; // Bullet style.
    String BulletStr;  // Text or numbers used as a bullet.
    String BulletFont; // Font of the bullet.
    String BulletFontSize; // Font size of the bullet.
    String TextPosAfterBullet; // Position of text after a bullet within a paragraph.
    String Flags; // Bits for special formatting cases.

    void applyProperties(final VsdxParagraph props) {
        applyProperties(props, false);
    }

    /**
     * Overlays the non-null values of props onto this object, and null values in props never clear
     * a field. With checkThemed set, themed values are skipped too, so the current value is kept.
     * IX is never copied, so a row keeps its own index.
     */
    void applyProperties(final VsdxParagraph props, boolean checkThemed) {
        if (props == null) return;
        if (props.IndFirst != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.IndFirst)) this.IndFirst = props.IndFirst;
        }
        if (props.IndLeft != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.IndLeft)) {
                this.IndLeft = props.IndLeft;
            }
        }
        if (props.IndRight != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.IndRight)) {
                this.IndRight = props.IndRight;
            }
        }
        if (props.SpLine != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.SpLine)) {
                this.SpLine = props.SpLine;
            }
        }
        if (props.SpBefore != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.SpBefore)) {
                this.SpBefore = props.SpBefore;
            }
        }
        if (props.SpAfter != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.SpAfter)) {
                this.SpAfter = props.SpAfter;
            }
        }
        if (props.HorzAlign != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.HorzAlign)) {
                this.HorzAlign = props.HorzAlign;
            }
        }
        if (props.Bullet != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.Bullet)) {
                this.Bullet = props.Bullet;
            }
        }
        if (props.BulletStr != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.BulletStr)) {
                this.BulletStr = props.BulletStr;
            }
        }
        if (props.BulletFont != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.BulletFont)) {
                this.BulletFont = props.BulletFont;
            }
        }
        if (props.BulletFontSize != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.BulletFontSize)) {
                this.BulletFontSize = props.BulletFontSize;
            }
        }
        if (props.TextPosAfterBullet != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.TextPosAfterBullet)) {
                this.TextPosAfterBullet = props.TextPosAfterBullet;
            }
        }
        if (props.Flags != null) {
            if (!checkThemed || !VsdxUtils.isThemed(props.Flags)) {
                this.Flags = props.Flags;
            }
        }
    }

    public String getIX() {
        return IX;
    }

    public String getIndFirst() {
        return IndFirst;
    }

    public String getIndLeft() {
        return IndLeft;
    }

    public String getIndRight() {
        return IndRight;
    }

    public String getSpLine() {
        return SpLine;
    }

    public String getSpBefore() {
        return SpBefore;
    }

    public String getSpAfter() {
        return SpAfter;
    }

    public String getHorzAlign() {
        return HorzAlign;
    }

    public String getBullet() {
        return Bullet;
    }

    public String getBulletStr() {
        return BulletStr;
    }

    public String getBulletFont() {
        return BulletFont;
    }

    public String getBulletFontSize() {
        return BulletFontSize;
    }

    public String getTextPosAfterBullet() {
        return TextPosAfterBullet;
    }

    public String getFlags() {
        return Flags;
    }
}
