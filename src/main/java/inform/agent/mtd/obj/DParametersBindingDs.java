/*
 * Keeps a list of binder parameter records. Each record holds a name, a caption, datasource and
 * field IDs, a binding value, positioning and hinting strings, and an action. Loading takes each
 * record from its own nested stream under tag 75. Storing writes each record into its own buffer,
 * wraps it in tag 75, and wraps the whole set in tag 69. Nothing is written for records, or a
 * whole set, that produce no bytes.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Binder Parameters collection.
 * 
 */
@SuppressWarnings("serial")
public class DParametersBindingDs extends DArray
{
    public DParametersBindingDs(DProperty parent)
    {
        super(parent, "bindingDsParameters", 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Only tag 75 is read, and each one holds one record in a nested stream. Any other tag is
        // skipped.
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case 75:
                    DParameterBindingDs item = new DParameterBindingDs(this);
                    item.loadTaggedContent(in.getStreamReader());
                    properties.add(item);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * One binder parameter record, stored with tags 70 to 78 and 87.
     */
    public static class DParameterBindingDs extends DObject
    {
        public DParameterBindingDs(DProperty object)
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
                    case 70:
                        name.loadTaggedContent(in);
                        break;

                    case 71:
                        caption.loadTaggedContent(in);
                        break;

                    case 72:
                        datasource.loadTaggedContent(in);
                        break;

                    case 73:
                        datafield.loadTaggedContent(in);
                        break;

                    case 76:
                        binding.loadTaggedContent(in);
                        break;

                    case 77:
                        action.loadTaggedContent(in);
                        break;

                    case 78:
                        positioning.loadTaggedContent(in);
                        break;

                    case 87:
                        hinting.loadTaggedContent(in);
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException
        {
            // Tags 78 and 87 are written before tag 77. The loader matches fields by tag, so the
            // order does not affect reading them back.
            name.storeTaggedContentAs(70, out);
            caption.storeTaggedContentAs(71, out);
            datasource.storeTaggedContentAs(72, out);
            datafield.storeTaggedContentAs(73, out);
            binding.storeTaggedContentAs(76, out);
            positioning.storeTaggedContentAs(78, out);
            hinting.storeTaggedContentAs(87, out);
            action.storeTaggedContentAs(77, out);
        }

        /**
         * Binder name.
         */
        protected final DPropertyString name
            = new DPropertyString(
                this, "name", 2097154);

        /**
         * Binder caption.
         */
        protected final DPropertyString caption
            = new DPropertyString(this, "caption", 2097154);

        protected final DPropertyInt datasource
            = new DPropertyInt(this, "datasourceID", 32770);

        protected final DPropertyInt datafield
            = new DPropertyInt(this, "datafieldID", 32770);

        /**
         * The binding value is held as a double.
         */
        protected final DPropertyDouble binding
            = new DPropertyDouble(this, "binding", 2);

        protected final DPropertyString positioning
            = new DPropertyString(this, "positioning", 2097154);

        protected final DPropertyString hinting
            = new DPropertyString(this, "hinting", 2097154);

        protected final DPropertyAction action
            = new DPropertyAction(this, "action");

    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // Each script object becomes a new record owned by this collection.
        DParameterBindingDs item = new DParameterBindingDs(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source)
    {
        // Deep-copies each source record into a new record owned by this collection and appends
        // the copies. Items of any other type are skipped.
        if (checkAssignType(source, getClass()))
        {
            for (DProperty sourceProperty : ((DParametersBindingDs) source).properties)
            {
                if (checkAssignType(sourceProperty, DParameterBindingDs.class))
                {
                    DParameterBindingDs sourceDs = (DParameterBindingDs) sourceProperty;

                    DParameterBindingDs ds = new DParameterBindingDs(this);
                    ds.assign(sourceDs);

                    properties.add(ds);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter writer) throws IOException
    {
        // The records are collected in a buffer first, so that the tag 69 wrapper can be left out
        // when there is nothing to write.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);

        for (DProperty p : properties)
        {
            if ( ! (p instanceof DParameterBindingDs))
            {
                continue;
            }
            ByteArrayOutputStream subData = new ByteArrayOutputStream();
            TaggedWriter subOut = new TaggedWriter(subData);

            DParameterBindingDs bindingDs = (DParameterBindingDs) p;
            // Each record goes into its own buffer so that it can be wrapped as one raw tag 75
            // payload, or dropped if it is empty.
            bindingDs.storeTaggedContent(subOut);

            // The writer is flushed before the size check so that any buffered bytes are counted.
            subOut.flush();

            if (subData.size() != 0)
            {
                out.putRaw(75, subData);
            }
        }

        out.flush();

        // An empty collection, or one whose records all wrote nothing, puts no tag 69 into the
        // output.
        if (data.size() != 0)
        {
            writer.putRaw(69, data);
        }
    }

    @Override
    public DProperty getDefaultArrayItem()
    {
        return new DParameterBindingDs(this);
    }

}
