/*
 * Keeps a list of field control binder records, each holding a binding node, a data cluster ID, a
 * caption, a name and a frame. Loading takes each record from its own nested stream under tag 85.
 * Storing writes each record into its own buffer, wraps it in tag 85, and wraps the whole set in
 * tag 79. Records and sets that produce no bytes are left out.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 *  Field Control Binder Parameters collection.
 *  
 */
@SuppressWarnings("serial")
public class DParametersFcBinding extends DArray
{
    public DParametersFcBinding(DProperty parent)
    {
        super(parent, "fcBindingParameters", 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Only tag 85 is read, and each one holds one record in a nested stream. Any other tag is
        // skipped.
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case 85:
                    DParameterFcBinding item = new DParameterFcBinding(this);
                    item.loadTaggedContent(in.getStreamReader());
                    properties.add(item);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * One field control binder record, stored with tags 80 to 84.
     */
    public static class DParameterFcBinding extends DObject
    {
        public DParameterFcBinding(DProperty object)
        {
            super(object, null, 32);
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException
        {
            int tag;
            // Reads until tag 0, sending each known tag to its field. Unknown tags are ignored.
            while ((tag = in.getNextTag()) != 0)
            {
                switch (tag)
                {
                    case 80:
                        bindingNode.loadTaggedContent(in);
                        break;

                    case 81:
                        datacluster.loadTaggedContent(in);
                        break;

                    case 82:
                        caption.loadTaggedContent(in);
                        break;

                    case 83:
                        name.loadTaggedContent(in);
                        break;

                    case 84:
                        frame.loadTaggedContent(in);
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException
        {
            bindingNode.storeTaggedContentAs(80, out);
            datacluster.storeTaggedContentAs(81, out);
            caption.storeTaggedContentAs(82, out);
            name.storeTaggedContentAs(83, out);
            frame.storeTaggedContentAs(84, out);
        }

        /**
         * Held as a double.
         */
        protected final DPropertyDouble bindingNode
            = new DPropertyDouble(this, "bindingNodeID", 2);

        protected final DPropertyInt datacluster
            = new DPropertyInt(this, "dataclusterID", 32770);

        protected final DPropertyString caption
            = new DPropertyString(this, "caption", 2097154);

        protected final DPropertyString name
            = new DPropertyString(this, "name", 2097154);

        protected final DPropertyInt frame
            = new DPropertyInt(this, "frame", 32770);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // Each script object becomes a new record owned by this collection.
        DParameterFcBinding item = new DParameterFcBinding(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    public void doAssign(DItem source)
    {
        // Deep-copies each source record into a new record owned by this collection and appends
        // the copies. Items of any other type are skipped.
        if (checkAssignType(source, getClass()))
        {
            for (DProperty sourceProperty : ((DParametersFcBinding) source).properties)
            {
                if (checkAssignType(sourceProperty, DParameterFcBinding.class))
                {
                    DParameterFcBinding sourceFb = (DParameterFcBinding) sourceProperty;

                    DParameterFcBinding fb = new DParameterFcBinding(this);
                    fb.assign(sourceFb);

                    properties.add(fb);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter writer) throws IOException
    {
        // The records are collected in a buffer first, so that the tag 79 wrapper can be left out
        // when there is nothing to write.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);

        for (DProperty p : properties)
        {
            if ( ! (p instanceof DParameterFcBinding))
            {
                continue;
            }
            ByteArrayOutputStream subData = new ByteArrayOutputStream();
            TaggedWriter subOut = new TaggedWriter(subData);

            DParameterFcBinding fcBinding = (DParameterFcBinding) p;
            // Each record goes into its own buffer so that it can be wrapped as one raw tag 85
            // payload, or dropped if it is empty.
            fcBinding.storeTaggedContent(subOut);

            // The writer is flushed before the size check so that any buffered bytes are counted.
            subOut.flush();

            if (subData.size() != 0)
            {
                out.putRaw(85, subData);
            }
        }

        out.flush();

        // An empty collection, or one whose records all wrote nothing, puts no tag 79 into the
        // output.
        if (data.size() != 0)
        {
            writer.putRaw(79, data);
        }
    }

    @Override
    public DProperty getDefaultArrayItem()
    {
        // The default item is a new record owned by this collection, with every field at its
        // default.
        return new DParameterFcBinding(this);
    }

}
