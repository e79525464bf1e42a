/*
 * One row or column entry of a layout: ranging, size, gap and minimum size, plus an autoSize flag
 * that records whether an explicit size was loaded. The entry is loaded from and stored to a
 * tagged stream, and its properties can also be rendered as comma-separated text. Size uses two
 * tags. Tag 3 is chosen when ranging is 1 and tag 2 otherwise, and only tag 2 clears autoSize.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DLayoutItem extends DObject {
    /** Constructs new layout item. */
    public DLayoutItem(DProperty object) {
        super(object, null, 32);
    }
    
    /** Loads layout item from a tagged IO stream. */
    @Override
    public void loadTaggedContent(TaggedReader in)
                                   throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    ranging.loadTaggedContent(in);
                    break;
                case 2:
                    size.loadTaggedContent(in);
                    // Tag 2 marks the size as explicit, so storeTaggedContent writes it back under
                    // tag 2. Tag 3 fills the same field but leaves autoSize untouched.
                    autoSize = false;
                    break;
                case 3:
                    size.loadTaggedContent(in);
                    break;
                case 4:
                    gap.loadTaggedContent(in);
                    break;
                case 5:
                    minSize.loadTaggedContent(in);
                    break;
            }
        }
    }
    
    /** Saves layout item to a tagged IO stream. */
    @Override
    public void storeTaggedContent(TaggedWriter out)
                                    throws IOException {
        ranging.storeTaggedContentAs(1, out);
        // With ranging 1, size is always written under tag 3. With any other ranging, size is
        // written under tag 2 only once autoSize is false, so an auto-sized item leaves size out.
        if (ranging.value == 1) {
            size.storeTaggedContentAs(3, out);
        } else if (!autoSize) {
            size.storeTaggedContentAs(2, out);
        }
        
        gap.storeTaggedContentAs(4, out);
        minSize.storeTaggedContentAs(5, out);
    }
    
    @Override
    public int storeTextContentProperties(int textOptions,
                                           StringBuilder out,
                                           int level) {
        // The incoming options are dropped: 0 is passed to every nested call and is also the
        // return value.
        textOptions = 0;
        // hasItems records whether anything has been written yet, so a comma precedes every
        // property except the first.
        boolean hasItems = false;

        if (!ranging.isDefault() && ranging.isStorable()) {
            if (ranging.scriptable()) {
                if (hasItems) {
                    out.append(',');
                } else {
                    hasItems = true;
                }
                ranging.storeTextContent(textOptions, out, level, false);
            }
        }

        // With ranging 1, size goes out under the text name "presize", and only when it is
        // non-default, storable and scriptable. With other rangings it goes out under its own name
        // whenever autoSize is false, with no default or scriptable check.
        if (ranging.value == 1) {
            if (!size.isDefault() && size.isStorable()) {
                if (size.scriptable()) {
                    if (hasItems) {
                        out.append(',');
                    } else {
                        hasItems = true;
                    }
                    textContentAddProp(textOptions, out, level, "presize", size.value);
                }
            }
        } else {
            if (!autoSize) {
                if (hasItems) {
                    out.append(',');
                } else {
                    hasItems = true;
                }
                size.storeTextContent(textOptions, out, level, false);
            }
        }

        // Gap starts at -1, so it appears only once it is set to zero or more. For example, a gap
        // of -1 is omitted and a gap of 0 is written.
        if (gap.value >= 0) {
            if (hasItems) {
                out.append(',');
            } else {
                hasItems = true;
            }
            gap.storeTextContent(textOptions, out, level, false);
        }

        // minSize is always passed to storeTextContent, with a comma first if any earlier property
        // was emitted.
        if (hasItems) {
            out.append(',');
        } else {
            hasItems = true;
        }

        minSize.storeTextContent(textOptions, out, level, false);
        
        return textOptions;
    }
    
    /** Ranging type. */
    protected final DPropertyEnum ranging = new DPropertyEnum(this, "ranging", 32770, 0, LAYOUT_RANGING_NAMES);
    /** Auto size mode. */
    protected boolean autoSize = true;
    /** Size. */
    protected final DPropertyInt size = new DPropertyInt(this, "size", 32770, 0);
    /** Minimal size. */
    protected final DPropertyInt minSize = new DPropertyInt(this, "minSize", 32770, 0);
    /** Gap size. */
    protected final DPropertyInt gap = new DPropertyInt(this, "gap", 32770, -1);
};
