/*
 * Publishes every page format's id to scripts as a constant named after the format. It also maps
 * ids or exact dimensions back to formats, with CustomPageFormat as the fallback when nothing
 * matches.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

public class PageFormatLibrary extends SmartScriptableObject {
    public PageFormatLibrary(Scriptable scope) {
        setParentScope(scope);
        for(PageFormat e: PageFormat.values())
            putConstProperty(this, e.name(), e.id);
    }

    public static PageFormat pageFormat(int id) {
        for(PageFormat e: PageFormat.values()) {
            if (e.id == id)
                return e;
        }
        return PageFormat.CustomPageFormat;
    }

    /**
     * A match needs exact equality of all three values: (210, 297, false) gives A4, but (210, 297,
     * true) or (210.5, 297, false) gives CustomPageFormat.
     */
    public static PageFormat pageFormat(double width, double height, boolean landscape) {
        for(PageFormat e: PageFormat.values()) {
            if (e.width == width && e.height == height && e.landscape == landscape)
                return e;
        }
        return PageFormat.CustomPageFormat;
    }

    public enum PageFormat {
        /**
         * Widths and heights match the ISO A sizes in millimetres, and -1 marks the custom
         * format's unset size.
         */
        CustomPageFormat(0, -1.0, -1.0, false),
        A5(1, 148.0, 210.0, false),
        A5Landscape(2, 210.0, 148.0, true),
        A4(3, 210.0, 297.0, false),
        A4Landscape(4, 297.0, 210.0, true),
        A3(5, 297.0, 420.0, false),
        A3Landscape(6, 420.0, 297.0, true);

        PageFormat(int id, double width, double height, boolean landscape) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.landscape = landscape;
        }

        public final int id;
        public final double width;
        public final double height;
        public final boolean landscape;
    }
}
