/*
 * Read-only view shared by document elements: kind, parent link, own and effective font, width,
 * color and owning document.
 */
package inform.agent.web.reports.document;

import inform.agent.web.utils.Font;

public interface IDocumentElement {

    Type getType();
    IDocumentElement getParent();
    Font getFont();
    Font getEffectiveFont();
    double getWidth();
    int getEffectiveColor();
    Document getDocument();
    
}
