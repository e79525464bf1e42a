/*
 * Base for controls that own an ordered list of child controls of one type. readTag builds each
 * child from a tagged stream: an id record, together with the type and options that follow it,
 * becomes a ComponentHeader. The subclass factory turns that header into a control, which loads
 * its own nested sub-stream before it is appended. Scripts reach children by name or by index.
 * Datamodel setup, afterLoad and beforeGenerate are passed down the list.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.utils.HorizontalAlign;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;

abstract public class WebControlContainer<T extends WebControl> extends WebControl {
    /**
     * Tag numbers used by readTag; an id record is read first, then its type and options tags are
     * read right after it.
     */
    public static final int TAG_WEB_CONTROL_ID = 1;
    public static final int TAG_WEB_CONTROL_TYPE = 2;
    public static final int TAG_WEB_CONTROL_OPTIONS = 3;

    public WebControlContainer(Task task, Scriptable scope, ComponentHeader header) {
        super(task, scope, header);
    }

    protected WebControlContainer(Task task, Scriptable scope, int id, String name) {
        super(task, scope, id, name);
    }

    /**
     * Called once per child record during readTag; returning null drops that record and adds no
     * child.
     */
    protected abstract T createElementControl(ComponentHeader header) throws IOException, InformException;

    @Override
    public void setupDatamodel(Datamodel datamodel) {
        // The datamodel is applied to this control first, then to each child in list order.
        super.setupDatamodel(datamodel);
        for (T control : controls)
            control.setupDatamodel(datamodel);
    }

    /**
     * A linear scan returns the first child whose name equals the argument, so with duplicate
     * names the earlier-loaded child wins; it returns null when none matches.
     */
    public WebControl getByName(String name) {
        if (controls != null) {
            for (T control : controls) {
                if (name.equals(control.getName()))
                    return control;
            }
        }
        return null;
    }

    /**
     * Also a first-match scan, so duplicate ids resolve to the child loaded first.
     */
    public T getByID(int id) {
        if (controls != null) {
            for (T control : controls) {
                if (id == control.getId())
                    return control;
            }
        }
        return null;
    }

    /**
     * True for 0 through size minus one; with three children, index 3 or -1 is rejected.
     */
    boolean validIndex(int index) {
        return 0 <= index && index < controls.size();
    }

    /**
     * Script property lookup by name; a name that is not a child control goes to the base lookup.
     */
    @Override
    public Object get(String name, Scriptable start) {
        // A child's name shadows any base property of the same name.
        Object obj = getByName(name);
        if (obj == null)
            return super.get(name, start);
        return obj;
    }

    @Override
    public Object get(int index, Scriptable start) {
        if (validIndex(index))
            return controls.get(index);
        // Rhino's marker for an absent property, so an out-of-range index is reported as missing
        // rather than throwing.
        return NOT_FOUND;
    }

    /**
     * getLength and size both report the child count.
     */
    public int getLength() {
        return controls.size();
    }

    @Override
    public int size() {
        return controls.size();
    }

    protected void registerControl(WebControl control) {
        control.getName();
    }

    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
        switch (tag) {
            // The header is built as (id, options, type), so the argument order differs from the
            // order the values are read in.
            case TAG_WEB_CONTROL_ID: {
                int id = in.getInt();
                int type = in.getInt(TAG_WEB_CONTROL_TYPE);
                int options = in.getInt(TAG_WEB_CONTROL_OPTIONS);
                ComponentHeader h = new ComponentHeader(id, options, type);
                T c = createElementControl(h);
                if (c != null) {
                    // The child reads its own properties from the nested sub-stream, so its tags
                    // are kept apart from this container's tags.
                    c.load(in.getSubStreamReader());
                    registerControl(c);
                    // Children keep stream order, and both index access and first-match name
                    // lookup depend on that order.
                    controls.add(c);
                }
                break;
            }
            // Tag 4 sets the container's horizontal alignment; it stays DEFAULT when the tag is
            // absent.
            case 4:
                align = HorizontalAlign.create(in.getInt());
                break;
            // Any other tag is handed to the base WebControl.
            default:
                super.readTag(tag, in);
        }
    }

    @Override
    public void afterLoad() throws InformException {
        // Every child gets afterLoad in load order, whether it is generated or not.
        Iterator<? extends WebControl> i = controls.iterator();
        while (i.hasNext())
            i.next().afterLoad();
    }

    @Override
    public void beforeGenerate() {
        // Only children that report isGenerated are prepared for generation.
        for (WebControl control : controls)
            if (control.isGenerated())
                control.beforeGenerate();
    }

    /**
     * Final and created with the instance, so the list is empty but never null before readTag
     * runs.
     */
    protected final ArrayList<T> controls = new ArrayList<>();
    protected HorizontalAlign align = HorizontalAlign.DEFAULT;
}
