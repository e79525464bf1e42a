package inform.common;

import inform.adt.InformException;

// abstract template ID generator

public abstract class TemplateIDGenerator {

    /**
     * Produces a new template ID as a number; implementations may fail with InformException.
     */
    public abstract double generateTemplate() throws InformException;

}
