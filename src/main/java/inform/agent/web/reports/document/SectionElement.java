/*
 * Base for elements held in a section. It takes its document from the section, reports the section
 * as its parent, and by default adds nothing to the cell positions.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.agent.web.utils.CellPositions;

public abstract class SectionElement extends DocComponent {

    protected final DocSection section;

    protected SectionElement(DocSection section) {
        super(section.document);
        this.section = section;
    }

    public void calculate(CellPositions positions) throws InformException {
    }

    @Override
    public DocElement getParent() {
        return section;
    }
}
