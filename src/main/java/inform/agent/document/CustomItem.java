package inform.agent.document;

import inform.adt.taggedio.TaggedWriter;

/** Abstract data element */
public abstract class CustomItem {

    /** Belonging paragraph number */
    public int paraNo = 0;

    /** Item option flags: #IO_SAME_AS_PREV, #IO_PAGE_BREAK_BEFORE, #IO_BR */
    protected int options = 0;

    /**
     * Returns item style No
     * @return style No
     */
    public abstract int styleNo();

    /**
     * Set/unset #IO_SAME_AS_PREV flag
     * @param val true to set the flag
     */
    public void sameAsPrev(boolean val) {
        // IO_SAME_AS_PREV excludes IO_PAGE_BREAK_BEFORE and IO_BR, so setting it clears both. An
        // item joined to the previous one never carries a break.
        if(val) { options &= ~Consts.IO_PAGE_BREAK_BEFORE; options &= ~Consts.IO_BR; options |= Consts.IO_SAME_AS_PREV; } else options &= ~Consts.IO_SAME_AS_PREV;
    }

    /**
     * Returns #IO_SAME_AS_PREV flag
     * @return true - sameAsPrev
     */
    public boolean sameAsPrev() {
        return (options & Consts.IO_SAME_AS_PREV) != 0; 
    }

    /**
     * Set/unset #IO_BR flag
     * @param val true to set the flag
     */
    public void br(boolean val) { 
        // Setting a line break clears same-as-previous but leaves any page break flag as it is.
        if(val) { options &= ~Consts.IO_SAME_AS_PREV; options |= Consts.IO_BR; } else options &= ~Consts.IO_BR;
    }

    /**
     * True when IO_BR is set.
     */
    public boolean br() {
        return (options & Consts.IO_BR) != 0; 
    }

    /**
     * Setting a page break clears both same-as-previous and line break. Clearing it touches no
     * other flag.
     */
    public void pageBreakBefore(boolean val) { 
        if(val) { options &= ~Consts.IO_SAME_AS_PREV; options &= ~Consts.IO_BR; options |= Consts.IO_PAGE_BREAK_BEFORE; } else options &= ~Consts.IO_PAGE_BREAK_BEFORE;
    }

    /**
     * Data.store checks this to write a page break tag before the item's own record.
     */
    public boolean pageBreakBefore() {
        return (options & Consts.IO_PAGE_BREAK_BEFORE) != 0; 
    }

    /**
     * Stores content
     * @param out where to store
     */
    public void store(TaggedWriter out) throws Throwable {        
    }
}
