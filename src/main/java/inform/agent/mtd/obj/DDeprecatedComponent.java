/*
 * Stands in for component types that are no longer supported: copying from another item or loading
 * from a script throws an InformException naming the component type. Every addUnhandled overload
 * returns one shared Unhandled object whose load and store methods do nothing. As a result, tagged
 * content this component does not handle is dropped and never written back.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DDeprecatedComponent extends NonVisualComponent
{

	public DDeprecatedComponent(int type, int id, int options)
    {
        super(type, id, options);
    }

    private void deprecate()
    {
        // The message gives the type's title, mapped from its value through COMPONENT_VALUES and
        // COMPONENT_TITLES, and says the component is deprecated and no longer supported.
        throw new InformException("Компонент " + DPropertyEnum.mapValue(type.value, COMPONENT_VALUES, COMPONENT_TITLES) + " устарел и теперь не поддерживается");
    }

    @Override
    protected void doAssign(DItem source)
    {
        deprecate();
    }

    @Override
    public void loadScriptContent(ScriptableObject obj)
    {
        deprecate();
    }

    // Placeholder that silently discards any unhandled content
    static class Unhandled extends RawObject
    {
        /**
         * Left empty so nested content handed to this sink is not kept.
         */
        @Override
        public void loadChildrenTaggedContent(TaggedReader in) throws IOException
        {
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException
        {
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException
        {
        }

        /**
         * Appends no text and returns 0.
         */
        @Override
        public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
        {
            return 0;
        }
    }

    /**
     * All three overloads ignore tag and data and return the same shared instance, so nothing is
     * stored per component.
     */
    @Override
    public RawObject addUnhandled()
    {
        return unhandled;
    }

    @Override
    public RawObject addUnhandled(int tag)
    {
        return unhandled;
    }

    @Override
    public RawObject addUnhandled(int tag, byte[] data)
    {
        return unhandled;
    }
    /**
     * One instance serves every deprecated component and DDeprecatedControl; it has no fields, so
     * nothing passes between them.
     */
    static Unhandled unhandled = new Unhandled();

}
