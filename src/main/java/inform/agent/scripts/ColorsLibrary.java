/*
 * Exposes a named-color table and small color helpers to Rhino scripts under the class name
 * Colors. The constructor publishes every Colors enum constant as a read-only property holding its
 * integer id, and binds blend, colorName, fromString and fromRgb as script functions. Colors are
 * packed integers with red in the low byte, green in the next and blue in the third, the layout
 * that fromRgb builds and blend reads back.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

public class ColorsLibrary extends SmartScriptableObject {
   
    private final ServerSideHost ssHost;

    /**
     * Properties are defined on this instance, and putConstProperty makes Colors.Red and the rest
     * read-only to scripts. defineFunctionProperties looks up each name in availJSFunctionsNames
     * as a public method of this class.
     */
    ColorsLibrary(Scriptable scope, ServerSideHost ssHost) {
        this.ssHost = ssHost;
        setParentScope(scope);
        for (Colors e : Colors.values())
            putConstProperty(this, e.name(), e.id);
        defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
    }

    @Override
    public String getClassName() {
        return "Colors";
    }
    
    /**
     * Mixes two colors channel by channel as color2 + (color1 - color2) * alpha / 256, after
     * dropping any bits above the low 24. Alpha 0 gives color2's channels and alpha 256 gives
     * color1's. Example: blend(255, 0, 128) gives red (255 - 0) * 128 / 256 = 127, so the result
     * is 127. Integer division truncates toward zero, so blend(0, 255, 128) gives -127 + 255 =
     * 128.
     */
    public int blend(int color1, int color2, int alpha) {
        int c1 = color1 & 0xFFFFFF;
        int c2 = color2 & 0xFFFFFF;
        int v1, v2, r, g, b;
        v1 = (c1 & 0x000000FF);
        v2 = (c2 & 0x000000FF);
        r = ((v1 - v2) * alpha / 256) + v2;
        v1 = (c1 >>> 8) & 0xFF;
        v2 = (c2 >>> 8) & 0xFF;
        g = ((v1 - v2) * alpha / 256) + v2;
        v1 = (c1 >>> 16) & 0xFF;
        v2 = (c2 >>> 16) & 0xFF;
        b = ((v1 - v2) * alpha / 256) + v2;
        return (b << 16) + (g << 8) + r;
    }
    
    /**
     * Scans the enum in declaration order and returns the first matching name, so an id shared by
     * several constants resolves to the earliest one: 12632256 yields "Silver", not "LtGray" or
     * "WebSilver". Returns an empty string when no constant matches.
     */
    public String colorName(int color) {
        for (Colors c : Colors.values()) {
            if (c.id == color) return c.toString();
        }
        return "";
    }
    
    /**
     * Tries the exact, case-sensitive name first and then the name with a "Web" prefix, so "Snow"
     * finds WebSnow while "Red" finds the plain Red constant. Returns -1 when neither exists. A
     * null text is not caught, because Enum.valueOf throws NullPointerException for it.
     */
    public int fromString(String text) {
        try {
            return Colors.valueOf(text).id;
        } catch (IllegalArgumentException e) {
            try {
                return Colors.valueOf("Web" + text).id;
            } catch (IllegalArgumentException ex) {
                return -1;
            }
        }
    }
    
    /**
     * Components are not masked, so a value above 255 spills into the next channel. Example:
     * fromRgb(1, 2, 3) = 1 + 512 + 196608 = 197121.
     */
    public int fromRgb(int r,int g,int b) {
        return r | (g << 8) | (b << 16);
    }
   
    
    private final static String[] availJSFunctionsNames = new String[] {
        "blend", "colorName", "fromString", "fromRgb"
    };

    /**
     * Several constants share one id, which decides what colorName returns for that id.
     */
    public static enum Colors {
        Black(0), Maroon(128), Green(32768), Olive(32896), Navy(8388608), Purple(8388736), Teal(8421376), Gray(8421504),
        Silver(12632256), Red(255), Lime(65280), Yellow(65535), Blue(16711680), Fuchsia(16711935), Aqua(16776960), LtGray(12632256),
        DkGray(8421504), White(16777215), MoneyGreen(12639424), SkyBlue(15780518), Cream(15793151), MedGray(10789024),
        None(536870911), Default(536870912),
        // HTML colors
        WebSnow(16448255),
        WebFloralWhite(15792895),
        WebLavenderBlush(16118015),
        WebOldLace(15136253),
        WebIvory(15794175),
        WebCornSilk(14481663),
        WebBeige(14480885),
        WebAntiqueWhite(14150650),
        WebWheat(11788021),
        WebAliceBlue(16775408),
        WebGhostWhite(16775416),
        WebLavender(16443110),
        WebSeashell(15660543),
        WebLightYellow(14745599),
        WebPapayaWhip(14020607),
        WebNavajoWhite(11394815),
        WebMoccasin(11920639),
        WebBurlywood(8894686),
        WebAzure(16777200),
        WebMintcream(16449525),
        WebHoneydew(15794160),
        WebLinen(15134970),
        WebLemonChiffon(13499135),
        WebBlanchedAlmond(13495295),
        WebBisque(12903679),
        WebPeachPuff(12180223),
        WebTan(9221330),
        WebYellow(65535),
        WebDarkOrange(36095),
        WebRed(255),
        WebDarkRed(139),
        WebMaroon(128),
        WebIndianRed(6053069),
        WebSalmon(7504122),
        WebCoral(5275647),
        WebGold(55295),
        WebTomato(4678655),
        WebCrimson(3937500),
        WebBrown(2763429),
        WebChocolate(1993170),
        WebSandyBrown(6333684),
        WebLightSalmon(8036607),
        WebLightCoral(8421616),
        WebOrange(42495),
        WebOrangeRed(17919),
        WebFirebrick(2237106),
        WebSaddleBrown(1262987),
        WebSienna(2970272),
        WebPeru(4163021),
        WebDarkSalmon(8034025),
        WebRosyBrown(9408444),
        WebPaleGoldenrod(11200750),
        WebLightGoldenrodYellow(13826810),
        WebOlive(32896),
        WebForestGreen(2263842),
        WebGreenYellow(3145645),
        WebChartreuse(65407),
        WebLightGreen(9498256),
        WebAquamarine(13959039),
        WebSeaGreen(5737262),
        WebGoldenRod(2139610),
        WebKhaki(9234160),
        WebOliveDrab(2330219),
        WebGreen(32768),
        WebYellowGreen(3329434),
        WebLawnGreen(64636),
        WebPaleGreen(10025880),
        WebMediumAquamarine(11193702),
        WebMediumSeaGreen(7451452),
        WebDarkGoldenRod(755384),
        WebDarkKhaki(7059389),
        WebDarkOliveGreen(3107669),
        WebDarkgreen(25600),
        WebLimeGreen(3329330),
        WebLime(65280),
        WebSpringGreen(8388352),
        WebMediumSpringGreen(10156544),
        WebDarkSeaGreen(9419919),
        WebLightSeaGreen(11186720),
        WebPaleTurquoise(15658671),
        WebLightCyan(16777184),
        WebLightBlue(15128749),
        WebLightSkyBlue(16436871),
        WebCornFlowerBlue(15570276),
        WebDarkBlue(9109504),
        WebIndigo(8519755),
        WebMediumTurquoise(13422920),
        WebTurquoise(13688896),
        WebCyan(16776960),
        WebAqua(16776960),
        WebPowderBlue(15130800),
        WebSkyBlue(15453831),
        WebRoyalBlue(14772545),
        WebMediumBlue(13434880),
        WebMidnightBlue(7346457),
        WebDarkTurquoise(13749760),
        WebCadetBlue(10526303),
        WebDarkCyan(9145088),
        WebTeal(8421376),
        WebDeepskyBlue(16760576),
        WebDodgerBlue(16748574),
        WebBlue(16711680),
        WebNavy(8388608),
        WebDarkViolet(13828244),
        WebDarkOrchid(13382297),
        WebMagenta(16711935),
        WebFuchsia(16711935),
        WebDarkMagenta(9109643),
        WebMediumVioletRed(8721863),
        WebPaleVioletRed(9662683),
        WebBlueViolet(14822282),
        WebMediumOrchid(13850042),
        WebMediumPurple(14381203),
        WebPurple(8388736),
        WebDeepPink(9639167),
        WebLightPink(12695295),
        WebViolet(15631086),
        WebOrchid(14053594),
        WebPlum(14524637),
        WebThistle(14204888),
        WebHotPink(11823615),
        WebPink(13353215),
        WebLightSteelBlue(14599344),
        WebMediumSlateBlue(15624315),
        WebLightSlateGray(10061943),
        WebWhite(16777215),
        WebLightgrey(13882323),
        WebGray(8421504),
        WebSteelBlue(11829830),
        WebSlateBlue(13458026),
        WebSlateGray(9470064),
        WebWhiteSmoke(16119285),
        WebSilver(12632256),
        WebDimGray(6908265),
        WebMistyRose(14804223),
        WebDarkSlateBlue(9125192),
        WebDarkSlategray(5197615),
        WebGainsboro(14474460),
        WebDarkGray(11119017),
        WebBlack(0)
        ;
        
        /**
         * Packed color value in fromRgb's layout, seen by scripts as the constant's property
         * value.
         */
        public final int id;
        
        Colors(int id) {
            this.id = id;
        }
        
    }
}
