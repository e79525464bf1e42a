/*
 * Paragraph in a section that holds text and image components along with alignment, margins,
 * borders, line alignment, word wrap and height read from a tagged stream. Loading resets
 * alignment and the begin flag in beforeLoad, then readTag handles paragraph tags and hands
 * unknown ones to the superclass; components are created in stream order, and only after the begin
 * marker. Storing writes the superclass data followed by the components, and is skipped entirely
 * for invisible paragraphs. Components are added through addText and addImage, or from scripts
 * through appendText, with this paragraph as their parent.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.VerticalAlign;

import java.io.IOException;
import java.util.Collections;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class DocParagraph
extends SectionElement
implements Container
{
    // ---------------------------------------------------------------------
    //   line alignments
    // ---------------------------------------------------------------------

    public static final int LINE_ALIGN_PAGE_WIDTH  = 0;
    public static final int LINE_ALIGN_TABLE_WIDTH = 1;

    // ---------------------------------------------------------------------
    //   constructor
    // ---------------------------------------------------------------------

    public DocParagraph(DocSection section)
    {
        super(section);

        // setBorders passes new borders to assign on this instance rather than replacing it, so
        // the field can stay final.
        borders = new Borders(null);
    }

    // ---------------------------------------------------------------------
    //   getClassName()
    // ---------------------------------------------------------------------

    public String getClassName() { return "Paragraph"; }

    // ---------------------------------------------------------------------
    //   prepareStore()
    // ---------------------------------------------------------------------

    public @Override void prepareStore()
    {
        super.prepareStore();
        // Children are prepared after the paragraph's own style.
        components.prepareStore();
    }

    // ---------------------------------------------------------------------
    //   finalizeDocument()
    // ---------------------------------------------------------------------

    public @Override void finalizeDocument()
    {
        super.finalizeDocument();
        // The component list cleans up after the superclass step.
        components.cleanup();
    }

    // ---------------------------------------------------------------------
    //   store()
    // ---------------------------------------------------------------------

    public @Override void store(TaggedWriter out)
    throws InformException, IOException
    {
        // An invisible paragraph writes no tags at all, not even its own style.
        if ( !isVisible() )
            return;

        super.store(out);
        // Components follow the paragraph's own tags in the same stream.
        components.store(out, null);
    }

    // ---------------------------------------------------------------------
    //   load()
    // ---------------------------------------------------------------------

    public @Override void beforeLoad()
    throws InformException, IOException
    {
        super.beforeLoad();

        // Alignment resets to the defaults so only tags 3 and 4 can change it during a load, and
        // isBegin is cleared so components are accepted only after this stream's own tag 39.
        align(HorizontalAlign.DEFAULT);
        vAlign(VerticalAlign.DEFAULT);

        isBegin = false;
    }

    public @Override void readTag(int tag, TaggedReader in)
    throws IOException, InformException
    {
        switch ( tag )
        {
        case 3:
            // Tags 3 and 4 hold the integer codes handed to HorizontalAlign.create and
            // VerticalAlign.create.
            align = HorizontalAlign.create(in.getInt());
            break;
        case 4:
            vAlign = VerticalAlign.create(in.getInt());
            break;
        case 40:
        {
            TaggedReader reader = in.getSubStreamReader();
            // Tag 40 is a sub-stream with sub-tags 1 to 4 for the left, right, top and bottom
            // margins; sides not present keep their value.
            while ( reader.next() )
            {
                switch ( reader.getCurrentTag() )
                {
                case 1 :
                    marginLeft = reader.getDouble();
                    break;
                case 2 :
                    marginRight = reader.getDouble();
                    break;
                case 3 :
                    marginTop = reader.getDouble();
                    break;
                case 4 :
                    marginBottom = reader.getDouble();
                    break;
                }
            }
            break;
        }
        case 2  :
            // Tag 2 holds the borders' own stream.
            borders.load(in.getStreamReader());
            break;
        case 39 :
            isBegin = true;
            break;
        case 1 :
        {
            // components are only read after the begin marker
            if ( !isBegin )
                break;
            // Tag 1 starts a component: the integer gives its type and the component's data
            // follows in its own stream; only TEXT and IMAGE add a component, and other types add
            // nothing.
            Type type = Type.create(in.getInt());
            switch ( type )
            {
            case TEXT:
            {
                // The component joins the list before it is loaded, so components keep their
                // stream order.
                DocText text = addText();
                text.load(in.getStreamReader());
                break;
            }
            case IMAGE:
            {
                DocImage image = addImage();
                image.load(in.getStreamReader());
                break;
            }
            }
            break;
        }
        case 41 :
            // Stored as read; it stays LINE_ALIGN_PAGE_WIDTH until tag 41 appears.
            lineAlign = in.getInt();
            break;
        case 42 :
            // Tag 42's presence alone turns word wrap on.
            wordWrap = true;
            break;
        case 43 :
            height = in.getDouble();
            break;
        default :
            // Every other tag goes to SectionElement.readTag.
            super.readTag(tag, in);
            break;
        }
    }

    public int getLineAlign()
    {
        return lineAlign;
    }

    public void setBorders( Borders borders )
    {
        this. borders.assign(borders);
    }

    public Borders getBorders()
    {
        return borders;
    }

    public @Override Type getType()
    {
        return Type.PARAGRAPH;
    }

    // ---------------------------------------------------------------------
    //   addText()
    // ---------------------------------------------------------------------

    public @Override DocText addText()
    {
        // The new component gets this paragraph as its parent, so its inherited font and its
        // document are resolved through it.
        return (DocText)components.add(new DocText(this));
    }

    public @Override DocImage addImage()
    {
        return (DocImage)components.add(new DocImage(this));
    }

    public static Object appendText(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    throws InformException
    {
        // Script entry point in Rhino's static-function form: thisObj must be a DocParagraph, or
        // the cast throws ClassCastException; the script arguments go unchanged to the component
        // list's addText.
        DocParagraph p = (DocParagraph)thisObj;
        return p.components.addText(p.document, args);
    }

    public Iterable<DocComponent> components()
    {
        // Read-only view of the component list; callers can't add or remove through it.
        return Collections.unmodifiableCollection(components.elements);
    }

    public HorizontalAlign align()
    {
        return align;
    }

    public void align( HorizontalAlign align )
    {
        this.align = align;
    }

    public VerticalAlign vAlign()
    {
        return vAlign;
    }

    public void vAlign( VerticalAlign vAlign )
    {
        this.vAlign = vAlign;
    }

    public double marginTop()
    {
        return marginTop;
    }

    public double marginBottom()
    {
        return marginBottom;
    }

    public void marginTop( double marginTop )
    {
        this.marginTop  = marginTop;
    }
    public void marginBottom( double marginBottom )
    {
        this.marginBottom = marginBottom;
    }

    public double marginLeft()
    {
        return marginLeft;
    }

    public void marginLeft( double marginLeft )
    {
        this.marginLeft = marginLeft;
    }

    public double marginRight()
    {
        return marginRight;
    }

    public void marginRight( double marginRight )
    {
        this.marginRight = marginRight;
    }

    public boolean getWordWrap()
    {
        return this.wordWrap;
    }

    // ---------------------------------------------------------------------
    //   data members
    // ---------------------------------------------------------------------

    private final Components components = new Components();
    private HorizontalAlign align = HorizontalAlign.DEFAULT;
    private VerticalAlign vAlign = VerticalAlign.DEFAULT;
    /**
     * Margins start at -1 and keep that value for any side tag 40 doesn't set.
     */
    private double marginTop = -1F;
    private double marginBottom = -1F;
    private double marginLeft = -1F;
    private double marginRight = -1F;
    private final Borders borders;
    /**
     * Set by tag 39; until then, tag 1 components are not read.
     */
    private boolean isBegin;
    private int lineAlign = LINE_ALIGN_PAGE_WIDTH;
    private boolean wordWrap = false;
}
