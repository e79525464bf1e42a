/*
 * Reads a list of parameter sync entries from a tagged stream. The constructor scans the reader
 * for item tags and parses each item's substream into an Entry. Each Entry holds a name, a
 * datasource id and a field path decoded from raw bytes. Other tags are skipped, and entries are
 * kept in read order for iteration.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ParameterSyncs implements Iterable<ParameterSyncs.Entry>
{
        private static final int TAG_SS_SYNC_PARAM_ITEM  = 1;

        public static class Entry
        {
                /**
                 * These tag numbers apply inside an entry's substream, so they can reuse 1
                 * alongside the outer item tag.
                 */
                static final int TAG_SS_SYNC_PARAM_NAME       = 1;
                static final int TAG_SS_SYNC_PARAM_DATASOURCE = 2;
                static final int TAG_SS_SYNC_PARAM_FIELD      = 3;
                public final String name;
                public final int dsid;
                public final int[] fpath;

                Entry(TaggedReader r) throws IOException
                {
                // Fields absent from the substream stay null or 0, and a repeated tag keeps its
                // last value.
                String _name = null;
                int _dsid = 0;
                int[] _fpath = null;
                        while (r.next()){
                                switch (r.getCurrentTag())
                                {
                                        case TAG_SS_SYNC_PARAM_NAME:
                                                _name = r.getString();
                                                break;
                                        case TAG_SS_SYNC_PARAM_DATASOURCE:
                                                _dsid = r.getInt();
                                                break;
                                        case TAG_SS_SYNC_PARAM_FIELD:
                                                // LittleEndian.toIntArray turns the raw bytes into
                                                // the int field path.
                                                _fpath = LittleEndian.toIntArray(r.getRaw());
                                                break;
                                }
                        }
                        name = _name;
                        dsid = _dsid;
                        fpath = _fpath;
                }
        }

        private final Collection<Entry> entries = new ArrayList<>();

        public ParameterSyncs(TaggedReader reader) throws IOException
        {
                while (reader.next()){
                        if (reader.getCurrentTag() == TAG_SS_SYNC_PARAM_ITEM)
                        {
                                entries.add(new Entry(reader.getSubStreamReader()));
                        }
                }
        }

        @Override
        public Iterator<Entry> iterator()
        {
                // This is the list's own iterator, so calling its remove changes the stored
                // entries.
                return entries.iterator();
        }
}
