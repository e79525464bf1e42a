/*
 * Publishes font constants to scripts and creates Font objects. The constructor defines each
 * FontStyle and FontName entry as a constant property named after the entry and holding its id,
 * and createFont returns a new Font in the library's parent scope. FontSize and the FONT_BOLD and
 * FONT_ITALIC fields are not published as properties.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.web.utils.Font;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

public class FontsLibrary extends SmartScriptableObject {

    public static final int FONT_BOLD = 1;
    public static final int FONT_ITALIC = 2;

    private final ServerSideHost ssHost;

    FontsLibrary(Scriptable scope, ServerSideHost ssHost){
        this.ssHost = ssHost;
        this.setParentScope(scope);
        for (FontStyle e : FontStyle.values())
        {
            putConstProperty(this, e.name(), e.id);
        }
        for (FontName e : FontName.values())
        {
            putConstProperty(this, e.name(), e.id);
        }
    }

    @Override
    public String getClassName() {
        return "Fonts";
    }

    @FunctionTag
    public Font createFont(){
        return new Font(this.getParentScope());
    }

    public enum FontStyle{
        /**
         * Ids reuse java.awt.Font PLAIN 0, BOLD 1 and ITALIC 2, and UNDERLINE 4 and STRIKEOUT 8
         * are further distinct bits, so BOLD and UNDERLINE together give 5.
         */
        DEFAULT_FONT_STYLE(java.awt.Font.PLAIN),
        BOLD(java.awt.Font.BOLD),
        ITALIC(java.awt.Font.ITALIC),
        UNDERLINE(4),
        STRIKEOUT(8);

        public final int id;

        FontStyle(int id) { this.id = id; }
    }

    public enum FontName{
        /**
         * Default and serif resolve to the same family name.
         */
        DEFAULT_FONT_NAME("Times New Roman"),
        SANS_SERIF_FONT_NAME("Arial"),
        SERIF_FONT_NAME("Times New Roman"),
        MONOSPACE_FONT_NAME("Courier New");

        public final String id;

        FontName(String id) { this.id = id; }
    }

    public enum FontSize{
        DEFAULT_FONT_SIZE(10);

        public final int id;

        FontSize(int id) { this.id = id; }
    }
}
