/*
 * Holds a layout's type, gaps, margins, alignments, row and column lists and horizontal ranging,
 * and moves them to and from a tagged stream. The layout type does not travel in the body:
 * storeTaggedContentStreamPrefix writes it as the stream prefix, and loadLayoutType reads it back.
 * The other fields are written as body tags. When isDefault holds, the body is skipped entirely.
 * Rows and columns are stored only for layout type 2, and ranging only for type 3, but loading
 * accepts whatever tags are present.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Layout variants. */
public class DLayout extends DObject {

    /** Creates LAYOUT object. */
    public DLayout(DProperty object, String name) {
        // Passes options 2, the same value isDefault later checks with checkPropOptions.
        super(object, name, 2);
    }
    
    public DLayout(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }
    
    @Override
    public boolean isDefault() {
        // Only the type is consulted, not gaps, margins or alignments. A type-0 layout with, say,
        // horzGap 5 still counts as default, and storeTaggedContent writes nothing for it.
        return checkPropOptions(2) &&
               layoutType.value == 0;
    }
    
    /** Loads LAYOUT type from tagged IO stream. */
    public void loadLayoutType(TaggedReader in)
                                   throws IOException {
        // The type is not among the body tags handled by loadTaggedContent. The caller reads it
        // from the stream prefix with this method, mirroring storeTaggedContentStreamPrefix.
        layoutType.loadTaggedContent(in);
    }
    
    /** Loads LAYOUT from tagged IO stream. */
    @Override
    public void loadTaggedContent(TaggedReader in)
                                   throws IOException {
        // Tag 3 and any unlisted tag fall through the switch and are skipped. layoutType is not
        // checked here, so rows, columns or ranging are loaded whenever their tags appear.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    horzGap.loadTaggedContent(in);
                    break;
                case 2:
                    vertGap.loadTaggedContent(in);
                    break;
                case 4:
                    horzAlign.loadTaggedContent(in);
                    break;
                case 5:
                    vertAlign.loadTaggedContent(in);
                    break;
                case 6:
                    leftMargin.loadTaggedContent(in);
                    break;
                case 7:
                    rightMargin.loadTaggedContent(in);
                    break;
                case 8:
                    topMargin.loadTaggedContent(in);
                    break;
                case 9:
                    bottomMargin.loadTaggedContent(in);
                    break;
                case 10: {
                    // Columns and rows arrive as nested streams, so their items are parsed from a
                    // sub-stream reader, not from the current reader.
                    columns.loadTaggedContent(in.getSubStreamReader());
                    break;
                }
                case 11: {
                    rows.loadTaggedContent(in.getSubStreamReader());
                    break;
                }
                case 12:
                    horzRanging.loadTaggedContent(in);
                    break;
            }
        }
    }
    
    /** Stores LAYOUT to tagged IO stream. */
    @Override
    public void storeTaggedContent(TaggedWriter out)
                                    throws IOException {
        if (isDefault()) {
            return;
        }
        
        horzGap.storeTaggedContentAs(1, out);
        vertGap.storeTaggedContentAs(2, out);
        horzAlign.storeTaggedContentAs(4, out);
        vertAlign.storeTaggedContentAs(5, out);
        leftMargin.storeTaggedContentAs(6, out);
        rightMargin.storeTaggedContentAs(7, out);
        topMargin.storeTaggedContentAs(8, out);
        bottomMargin.storeTaggedContentAs(9, out);

        // Example: type 2 writes tags 1, 2 and 4 to 9, then 10 and 11 through the non-empty-stream
        // call. Type 3 writes tags 1, 2, 4 to 9 and then 12. Any other type writes only tags 1, 2
        // and 4 to 9.
        if (layoutType.value == 2) {
            columns.storeTaggedContentAsNonEmptyStream(10, out);
            rows.storeTaggedContentAsNonEmptyStream(11, out);
        }
        
        if (layoutType.value == 3) {
            horzRanging.storeTaggedContentAs(12, out);
        }
    }
    
    @Override
    protected void storeTaggedContentStreamPrefix(int tag, TaggedWriter out)
                                                   throws IOException {
        // The caller's tag is reused for the type value written ahead of the body, which is where
        // loadLayoutType expects to find it.
        layoutType.storeTaggedContentAs(tag, out);
    }
    
    /** Layout type. */
    protected DPropertyEnum layoutType = new DPropertyEnum(this, "layoutType", 32768, 0, LAYOUT_TYPE_NAMES);

    /** Horizontal gap. */
    protected DPropertyInt horzGap = new DPropertyInt(this, "horzGap", 32770, 0);
    /** Vertical gap. */
    protected DPropertyInt vertGap = new DPropertyInt(this, "vertGap", 32770, 0);
    
    /** Left margin. */
    protected DPropertyInt leftMargin = new DPropertyInt(this, "leftMargin", 32770, 0);
    /** Right margin. */
    protected DPropertyInt rightMargin = new DPropertyInt(this, "rightMargin", 32770, 0);
    /** Top margin. */
    protected DPropertyInt topMargin = new DPropertyInt(this, "topMargin", 32770, 0);
    /** Bottom margin. */
    protected DPropertyInt bottomMargin = new DPropertyInt(this, "bottomMargin", 32770, 0);
    
    /** Horiz alignment. */
    protected DPropertyEnum horzAlign = new DPropertyEnum(this, "horzAlign", 32770, 0, LAYOUT_ALIGN);
    /** Vertical alignment. */
    protected DPropertyEnum vertAlign = new DPropertyEnum(this, "vertAlign", 32770, 1, LAYOUT_ALIGN);
    
    /** Columns. */
    protected DLayoutItems columns = new DLayoutItems(this, "columns");
    /** Rows. */
    protected DLayoutItems rows = new DLayoutItems(this, "rows");

    /** Horizontal ranging. */
    protected DPropertyEnum horzRanging = new DPropertyEnum(this, "horzRanging", 32770, 0, LAYOUT_RANGING_NAMES);
};
