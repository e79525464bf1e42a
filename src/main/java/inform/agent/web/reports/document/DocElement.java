/*
 * Base for document elements that keeps each element's font and color in one of two forms: a local
 * TextStyle being edited, or a DocTextStyle registered in the document's text style table. Setters
 * go through createStyle to get a local style. actualizeStyle later registers the font and
 * effective color in the table, keeps the result in docStyle and drops the local style. Loading
 * runs beforeLoad, then readTag for each tag, then afterLoad, which either inherits the parent's
 * effective font or registers the font read from the stream. Storing writes the registered font's
 * id and the color.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.web.reports.style.DocTextStyle;
import inform.agent.web.reports.style.TextStyle;
import inform.agent.web.utils.Font;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public abstract class DocElement
implements IDocumentElement
{
    // ---------------------------------------------------------------------
    //   properties
    // ---------------------------------------------------------------------

    public @Override Document getDocument() { return document; }
    public @Override IDocumentElement getParent() { return parent; }

    // ---------------------------------------------------------------------
    //   constructor
    // ---------------------------------------------------------------------

    protected DocElement(Document document)
    {
        this.document = document;
    }

    // ---------------------------------------------------------------------
    //   createStyle()
    // ---------------------------------------------------------------------

    protected void createStyle()
    {
        // Builds a local style only when none exists, so repeated setters edit the same one; it
        // starts from the registered style's font and color when there is one, otherwise from the
        // document default.
        if ( style == null )
        {
            if ( docStyle != null )
                style = new TextStyle(docStyle.getFont(), docStyle.getColor());
            else
                style = document.createDefaultTextStyle();
        }
    }

    // ---------------------------------------------------------------------
    //   prepareStore()
    // ---------------------------------------------------------------------

    public void prepareStore() { actualizeStyle(); }
    /**
     * No-op hook for elements without children.
     */
    public void finalizeDocument() {}

    // ---------------------------------------------------------------------
    //   store()
    // ---------------------------------------------------------------------

    public void store(TaggedWriter out)
    throws InformException, IOException
    {
        // Registers pending local edits, or a first style when nothing is registered yet, before
        // writing, so the font id written below comes from the document's style table.
        if ( style != null || docStyle == null )
            actualizeStyle();
        if ( docStyle != null )
        {
            DocFont font = docStyle.getFont();
            // Tag 8 carries the registered font's id, and the empty tag 10 is added when that font
            // reports isParent.
            out.putInt32(8, font.id());
            if ( font.isParent() )
                out.putEmpty(10);
        }
        // Tag 9 is always written, with the color read through getColor.
        out.putInt32(9, getColor());
    }

    // ---------------------------------------------------------------------
    //   load()
    // ---------------------------------------------------------------------

    public void beforeLoad()
    throws InformException, IOException
    {
        IDocumentElement parent = getParent();
        // Links this element's font to the parent's font before any tag is read; getFont may
        // create a local style here.
        if ( parent != null )
        {
            Font font = getFont();
            font.setParent(parent.getFont());
        }
    }

    public void load(TaggedReader in)
    throws InformException, IOException
    {
        // beforeLoad must come before the tags so the font has its parent, and afterLoad after
        // them, because it checks useParentFont, which tag 8 clears.
        beforeLoad();
        while ( in.next() )
            readTag(in.getCurrentTag(), in);
        afterLoad();
    }

    public @Override Font getEffectiveFont()
    {
        Font font = getFont();
        IDocumentElement parent = getParent();
        // Recurses up the parent chain while elements still use the parent font; the first element
        // that read its own font, or the root, supplies it.
        if ( useParentFont && parent != null )
            font = parent.getEffectiveFont();
        return font;
    }

    public void afterLoad()
    throws InformException, IOException
    {
        // No tag 8 was read, so the inherited effective font is registered with this element's
        // color and any local style is dropped; the actualizeStyle call below then finds docStyle
        // set and returns at once.
        if ( useParentFont )
        {
            Font font = getEffectiveFont();
            docStyle = document.textStyles().add(document, font, getEffectiveColor());
            style = null;
        }

        // When tag 8 was read, this registers the local style that readTag filled.
        actualizeStyle();
    }

    public void readTag(int tag, TaggedReader in)
    throws IOException, InformException
    {
        switch ( tag )
        {
        // Tag 8 holds a font sub-stream loaded into this element's font; from then on the element
        // no longer inherits the parent's font.
        case 8:
            TaggedReader reader = in.getSubStreamReader();
            Font font = getFont();
            font.load(reader);
            useParentFont = false;
            setFont(font);
            break;
        // Tag 9 is the color; other tags are ignored here.
        case 9:
            setColor(in.getInt());
            break;
        }
    }

    public boolean getUseParentFont()
    {
        return useParentFont;
    }

    public DocTextStyle textStyle()
    {
        // Same rule as store: pending edits are registered first, then the registered style is
        // returned.
        if ( style != null || docStyle == null )
            actualizeStyle();
        return docStyle;
    }

    public @Override Font getFont()
    {
        // Pending local edits win over the registered style; with neither, a local style is
        // created from the document default.
        if ( style != null )
            return style.getFont();
        if ( docStyle != null )
            return docStyle.getFont();
        createStyle();
        return style.getFont();
    }

    public void setFont(Font font)
    {
        createStyle();
        style.setFont(font);
    }

    public int getColor()
    {
        if ( style != null )
            return style.getColor();
        if ( docStyle != null )
            return docStyle.getColor();
        createStyle();
        return style.getColor();
    }

    public @Override int getEffectiveColor()
    {
        return getColor();
    }

    public void setColor(int color)
    {
        createStyle();
        style.setColor(color);
    }

    protected void actualizeStyle()
    {
        actualizeStyle(document);
    }

    protected void actualizeStyle(Document document)
    {
        // Nothing pending and already registered: docStyle stays as it is.
        if ( style == null && docStyle != null )
            return;
        Font font = getFont();
        // The registered style for this font and color replaces any earlier docStyle, and clearing
        // style marks the element as having no pending edits.
        docStyle = document.textStyles().add(document, font, getEffectiveColor());
        style = null;
    }

    public double getHeight()
    {
        return height;
    }

    public void setHeight(double height)
    {
        this.height = height;
    }

    public @Override double getWidth()
    {
        return width;
    }

    public void setWidth(double width)
    {
        this.width = width;
    }

    protected void applyStyle(String name, Object value)
    {
        // Property names match case-insensitively; unknown names and a font value that isn't a
        // Font are ignored.
        if ( name.equalsIgnoreCase("font") )
        {
            if ( !(value instanceof Font) )
                return;
            Font f = (Font)value;
            setFont(f);
        }
        else if ( name.equalsIgnoreCase("fontName") )
        {
            String fn = ValueCaster.toString(value);
            // createStyle runs first so getFont returns the local style's font and the change goes
            // through the pending style rather than through docStyle.
            createStyle();
            Font f = getFont();
            f.setName(fn);
        }
        else if ( name.equalsIgnoreCase("fontStyle") )
        {
            int fs = ValueCaster.toInt(value);
            createStyle();
            Font f = getFont();
            f.setStyle(fs);
        }
        else if ( name.equalsIgnoreCase("fontSize") )
        {
            int fs = ValueCaster.toInt(value);
            // Sizes of zero or less are ignored.
            if ( fs <= 0 )
                return;
            createStyle();
            Font f = getFont();
            f.setSize(fs);
        }
        else if ( name.equalsIgnoreCase("fontColor") )
        {
            int color = ValueCaster.toInt(value);
            // Colors of zero or less are ignored here, unlike the color property below, which
            // passes any value to setColor.
            if ( color <= 0 )
                return;
            createStyle();
            Font f = getFont();
            f.setColor(color);
        }
        else if ( name.equalsIgnoreCase("color") )
        {
            int color = ValueCaster.toInt(value);
            setColor(color);
        }
    }

    public static Object applyStyle(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    throws IOException
    {
        return null;
    }

    // ---------------------------------------------------------------------
    //   data members
    // ---------------------------------------------------------------------

    protected final Document document;
    /**
     * Pending local edits; null once actualizeStyle has registered them.
     */
    protected TextStyle style = null;
    /**
     * Style registered in the document's text style table; its font carries the id that store
     * writes.
     */
    protected DocTextStyle docStyle = null;
    protected IDocumentElement parent = null;
    protected double width = 0F;
    protected double height = 0F;
    /**
     * True until tag 8 loads a font of the element's own; while true, the effective font comes
     * from the parent.
     */
    protected boolean useParentFont = true;
}
