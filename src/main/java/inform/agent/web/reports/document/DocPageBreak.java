/*
 * Section element that marks a page break and holds no data of its own; it reports the PageBreak
 * type and class name.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Because store and load are overridden with empty bodies, none of DocElement's style
 * registration, font and color tags or beforeLoad and afterLoad hooks run for a page break, and
 * load reads nothing from the reader it is given.
 */
public class DocPageBreak
extends SectionElement
{
    // ---------------------------------------------------------------------
    //   constructor
    // ---------------------------------------------------------------------

    protected DocPageBreak(DocSection section)
    {
        super(section);
    }

    // ---------------------------------------------------------------------
    //   getClassName()
    // ---------------------------------------------------------------------

    public String getClassName() { return "PageBreak"; }

    // ---------------------------------------------------------------------
    //   getType()
    // ---------------------------------------------------------------------

    public @Override
    Type getType() { return Type.PageBreak; }

    // ---------------------------------------------------------------------
    //   store()
    // ---------------------------------------------------------------------

    public @Override
    void store(TaggedWriter out)
    throws InformException, IOException
    {
    }

    // ---------------------------------------------------------------------
    //   load()
    // ---------------------------------------------------------------------

    public @Override
    void load(TaggedReader in)
    throws InformException, IOException
    {
    }
}
