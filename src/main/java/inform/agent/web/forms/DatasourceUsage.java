/*
 * Collects which fields of which datasources and referenced tables a form uses. Implementers of
 * the interface push their bindings into a Scanner. The Scanner records field ids per datasource
 * in datasources and per referenced table in directories. It follows each field path hop by hop
 * through each field's reference table and recurses into multi-lookup paths. Failures to look up a
 * field are rethrown with the chain of owning controls and components, so they can be traced.
 */
package inform.agent.web.forms;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerDoubleMap;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.web.forms.components.WebComponent;

import java.io.IOException;

public interface DatasourceUsage
{
    /**
     * Implementers report the datasources and tables they use into the given scanner.
     */
    void appendUsedDirectoriesTo(Scanner scanner) throws IOException;
    public static class Scanner
    {
        /**
         * Holds a set of field ids keyed either by a datasource id (Ds, int key) or by a
         * referenced table id (Dir, double key).
         */
        public static abstract class Fields
        {
            public static class Ds extends Fields implements IntegerHash.Entry
            {
                final int id;

                Ds(int id)
                {
                    this.id = id;
                }

                @Override
                public int key()
                {
                    return id;
                }
            }

            static class Dir extends Fields implements DoubleHash.Entry
            {
                final double id;

                Dir(double id)
                {
                    this.id = id;
                }

                @Override
                public double key()
                {
                    return id;
                }
            }

            /**
             * Field ids recorded for this datasource or table.
             */
            public final IntegerSet fields = new IntegerSet();
        }

        private final ParametersList parameters;
        /**
         * Maps datasource ids to table ids; it is package-visible and empty at construction. The
         * public three-argument append ignores any datasource this map does not contain.
         */
        IntegerDoubleMap dsmap = new IntegerDoubleMap();
        public final IntegerHash<Fields.Ds> datasources = new IntegerHash<>();
        final DoubleHash<Fields.Dir> directories = new DoubleHash<>();

        public Scanner(ParametersList parameters)
        {
            this.parameters = parameters;
        }

        /**
         * Adds the given field ids to a datasource's set, creating the set on first use. Unlike
         * the three-argument append, it neither checks dsmap nor follows references.
         */
        public void append(int ds, Iterable<Cursor.Integer> fields)
        {
            Fields.Ds d = datasources.get(ds);
            if (d == null)
            {
                datasources.add(d = new Fields.Ds(ds));
            }
            for (Cursor.Integer i : fields)
                d.fields.add(i.value);
        }

        /**
         * Walks a field path that starts at table ref. fpath[0] is skipped because callers already
         * handled it, and ref is the table that field references. Each later field is recorded
         * under the current table, its multi-lookup paths are followed, and ref moves on to that
         * field's reference table. For example, path {a,b,c} records b under ref, then c under b's
         * referenced table.
         */
        private void append(Object owner, double ref, int... fpath)
        {
            for (int i = 1; i < fpath.length; i++)
            {
                // The Dir entry for the table is created before the field lookup, so it remains
                // even if that lookup throws.
                Fields.Dir dr = directories.get(ref);
                if (dr == null)
                {
                    directories.add(dr = new Fields.Dir(ref));
                }
                FieldDescriptor fd;
                try
                {
                    fd = TableDescriptor.get(ref).getValidFieldDescriptor(fpath[i], null);
                } catch (Exception e)
                {
                    // Describe the owner chain to make the failure traceable
                    StringBuilder detail = new StringBuilder();
                    // Walks up through the parents of WebControl and WebComponent owners, dropping
                    // a leading "Web" from each class name. The result reads like
                    // Name(id=..,name=..) < ParentName(id=..,title=..).
                    while (owner != null)
                    {
                        if (detail.length() > 0)
                            detail.append(" < ");
                        String cname = owner.getClass().getSimpleName();
                        if (cname.startsWith("Web"))
                            cname = cname.substring(3);
                        detail.append(cname);
                        if (owner instanceof WebControl)
                        {
                            WebControl wc = (WebControl) owner;
                            detail.append("(id=").append(wc.id);
                            appendStringPropertyIf(detail, "name", ((WebControl) owner).name());
                            detail.append(')');
                            owner = wc.parent;
                            continue;
                        }
                        if (owner instanceof WebComponent)
                        {
                            WebComponent wc = (WebComponent) owner;
                            detail.append("(id=").append(wc.id);
                            appendStringPropertyIf(detail, "name", wc.name());
                            appendStringPropertyIf(detail, "title", wc.title());
                            detail.append(')');
                            owner = wc.parent;
                            continue;
                        }
                        // An owner of any other type ends the chain after its class name.
                        owner = null;
                    }
                    throw InformException.detail(e, detail.toString());
                }
                dr.fields.add(fpath[i]);
                for (FieldDescriptor.LookupField lf : fd.multiLookupFields())
                {
                    // The first field of each multi-lookup path belongs to the current table as
                    // well.
                    dr.fields.add(lf.path[0]);
                    // Multi-lookup fields are followed recursively from the table their first field references.
                    if (lf.path.length > 1)
                    {
                        // getFieldDescriptor can return null here, and a null or non-referencing
                        // first field leaves that lookup path unexpanded.
                        FieldDescriptor lfd = TableDescriptor.get(ref).getFieldDescriptor(lf.path[0]);
                        if (lfd != null && lfd.getReferenceId() != 0)
                            append(owner, lfd.getReferenceId(), lf.path);
                    }
                }
                // Move on to the table this field references, ready for the next element of the
                // path.
                ref = fd.getReferenceId();
            }
        }

        /**
         * Appends ",name=value" only when Strings.isVoid rejects the value.
         */
        private static void appendStringPropertyIf(StringBuilder out, String pname, String pvalue)
        {
            if (Strings.isVoid(pvalue))
                return;
            out.append(',').append(pname).append('=').append(pvalue);
        }

        /**
         * Records one binding. A ds of 0 or a null path is ignored. A ds of -1 means the path
         * starts at a script parameter, and that parameter's referenced table becomes the start.
         * Any other ds must be in dsmap; its first field is recorded, that field's multi-lookup
         * paths are expanded against the same datasource, and walking continues from the field's
         * reference table. The rest of the path is walked only when ref is nonzero.
         */
        public void append(Object owner, int ds, int... fpath)
        {
            if (ds == 0 || fpath == null)
                return;
            double ref;
            if (ds == -1)
            {
                // For parameters, fpath[0] is a parameter id and is not recorded as a field.
                if (fpath.length == 0)
                    return;
                Parameter p = parameters.get(fpath[0]);
                if (p == null)
                    return;
                ref = p.refTableId();
            } else
            {
                if (!dsmap.contains(ds))
                    return;
                // The datasource entry is created even when fpath is empty, so the datasource
                // still counts as used.
                Fields.Ds d = datasources.get(ds);
                if (d == null)
                {
                    datasources.add(d = new Fields.Ds(ds));
                }
                if (fpath.length == 0)
                    return;
                d.fields.add(fpath[0]);
                // The table is taken from dsmap.lget(), which is called directly after
                // dsmap.contains(ds) for the same id.
                TableDescriptor td = TableDescriptor.get(dsmap.lget());
                FieldDescriptor fd = td.getFieldDescriptor(fpath[0]);
                if (fd != null)
                {
                    for (FieldDescriptor.LookupField lf : fd.multiLookupFields())
                    {
                        // Each multi-lookup path is handled as a fresh path from the same
                        // datasource, going through this same method again.
                        append(owner, ds, lf.path);
                    }
                    ref = fd.getReferenceId();
                } else
                {
                    ref = 0;
                }
            }
            if (ref != 0)
                append(owner, ref, fpath);
        }

        /**
         * Tag 21 sets the current datasource id. Tag 22 binds a single field against the most
         * recent datasource id; other tags are skipped. A tag 22 that comes before any tag 21 uses
         * datasource 0, so append drops it.
         */
        public void appendPBindings(Object owner, TaggedReader reader) throws IOException
        {
            int dsid = 0;
            while (reader.next())
            {
                switch (reader.getCurrentTag())
                {
                    case 21:
                        dsid = reader.getInt();
                        break;
                    case 22:
                        append(owner, dsid, reader.getInt());
                }
            }
        }
    }
}
