/*
 * Adds five Gantt chart properties, four script-handler strings and a precision enum, to a
 * non-visual component and serializes them under tags 1 to 5. On store these tags are written
 * first and the superclass content follows. On load, loadTag acts on the tag the reader is already
 * positioned on, takes these five, and passes every other tag to the superclass.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

public class DGanttChartComponent extends NonVisualComponent {
    private static final int TAG_ON_GET_ROW_DATA = 1;
    private static final int TAG_ON_BAR_CREATE = 2;
    private static final int TAG_ON_BAR_MOVE = 3;
    private static final int TAG_ON_BAR_CLICK = 4;
    private static final int TAG_PRECISION_TYPE = 5;

    /**
     * Names for precisionType in index order. This field is declared before precisionType because
     * instance fields are initialized in textual order; placed below it, the array would still be
     * null when the enum is built.
     */
    private final String[] precisionTypeNames = 
    {
            "none",
            "second",
            "minute",
            "hour",
            "day"
    };
    
    protected final DPropertyString onBarClick = new DPropertyString(this, "onBarClick", 2097154);
    protected final DPropertyString onBarCreate = new DPropertyString(this, "onBarCreate", 2097154);
    protected final DPropertyString onBarMove = new DPropertyString(this, "onBarMove", 2097154);
    protected final DPropertyString onGetRowData = new DPropertyString(this, "onGetRowData", 2097154);
    protected final DPropertyEnum precisionType = new DPropertyEnum(this, "PrecisionType",32768, precisionTypeNames);
    
    public DGanttChartComponent(int componentId, int options) {
        super(11, componentId, options);
    }

    /**
     * header is only passed through to the superclass; this class adds its five entries ahead of
     * whatever the superclass writes.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws java.io.IOException {
                
        onGetRowData.storeTaggedContentAs(TAG_ON_GET_ROW_DATA, out);
        onBarCreate.storeTaggedContentAs(TAG_ON_BAR_CREATE, out);
        onBarMove.storeTaggedContentAs(TAG_ON_BAR_MOVE, out);
        onBarClick.storeTaggedContentAs(TAG_ON_BAR_CLICK, out);
        precisionType.storeTaggedContentAs(TAG_PRECISION_TYPE, out);
        super.storeTaggedContent(header, out);
    }

    /**
     * Each handled case hands the reader to the matching property, which reads the payload of the
     * current tag.
     */
    protected void loadTag(TaggedReader in) throws java.io.IOException {
        int tag = in.getCurrentTag();
        switch(tag) {
            case TAG_ON_GET_ROW_DATA: {
                onGetRowData.loadTaggedContent(in);
            } break;
            case TAG_ON_BAR_CREATE: {
                onBarCreate.loadTaggedContent(in);
            } break;
            case TAG_ON_BAR_MOVE: {
                onBarMove.loadTaggedContent(in);
            } break;
            case TAG_ON_BAR_CLICK: {
                onBarClick.loadTaggedContent(in);
            } break;
            case TAG_PRECISION_TYPE: {
                precisionType.loadTaggedContent(in);
            } break;
            default:
                super.loadTag(in);
                break;
        }
    }
}
