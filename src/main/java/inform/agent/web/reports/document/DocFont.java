/*
 * Font that also carries a fixed integer id, the value DocElement.store writes under tag 8 for an
 * element's registered style; the package-private constructor fills the font's attributes from
 * another font through actualize.
 */
package inform.agent.web.reports.document;

import inform.agent.web.utils.Font;

public class DocFont
extends Font
{
    // ---------------------------------------------------------------------
    //   properties
    // ---------------------------------------------------------------------

    public int id() { return id; }

    // ---------------------------------------------------------------------
    //   data members
    // ---------------------------------------------------------------------

    private final int id;

    // ---------------------------------------------------------------------
    //   constructor
    // ---------------------------------------------------------------------

    DocFont(int id, Font font)
    {
        this.id = id;
        actualize(font);
    }
}
