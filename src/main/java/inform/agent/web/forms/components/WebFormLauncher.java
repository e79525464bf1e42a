/*
 * Adds form-specific settings to the launcher: a numeric mode, a target-to-source datasource map
 * and a list of field mappings, all read from the tagged stream by loadTag. After the base
 * properties, WebLauncher.generate calls appendExtraProperties, which writes these settings into
 * the JavaScript object. appendUsedDirectoriesTo uses the same datasource map. It loads the
 * launched form, scans it, and reports that form's datasource fields under this form's source
 * datasource ids, so the base node tag must already be loaded.
 */
package inform.agent.web.forms.components;

import inform.adt.LittleEndian;
import inform.adt.collections.IntegerIntegerMap;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.web.JSON;
import inform.agent.web.forms.DatasourceUsage;
import inform.agent.web.forms.WebForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class WebFormLauncher extends WebLauncher {

    // Tag definitions:
    private static final int
        TAG_WEB_FORM_LAUNCHER_MODE        =43,
        TAG_WEB_FORM_LAUNCHER_DS_MAP      =44,
        TAG_WEB_FORM_LAUNCHER_FIELD_MAP   =45;
    private static final int
        TAG_SS_FIELD_MAP_ITEM             =1;

    /**
     * Written as a bare number after "mode:"; it stays 0 when the mode tag is absent.
     */
    private int mode;

    /**
     * One field mapping, copying a source datasource field path into a target datasource field.
     */
    private static class FieldMapEntry {
        final int dsid;
        final int[] field;
        final int dtid;
        final int tfield;
        FieldMapEntry(TaggedReader reader) throws IOException {
            // Tags not present leave the defaults of 0 and null, and unknown tags are skipped; the
            // source field is a path of ints decoded from little-endian raw bytes.
            int _dsid=0,_dtid=0,_tfield=0; int[] _field=null;
            while (reader.next()) switch (reader.getCurrentTag()) {
                case TAG_SS_FIELD_MAP_SOURCE_DATASOURCE: _dsid=reader.getInt(); break;
                case TAG_SS_FIELD_MAP_SOURCE_FIELD: _field=LittleEndian.toIntArray(reader.getRaw()); break;
                case TAG_SS_FIELD_MAP_TARGET_DATASOURCE: _dtid=reader.getInt(); break;
                case TAG_SS_FIELD_MAP_TARGET_FIELD: _tfield=reader.getInt(); break;
            }
            // Assigned only after the loop because the fields are final and a tag may appear in
            // any order.
            dsid=_dsid; field=_field; dtid=_dtid; tfield=_tfield;
        }
        static final int
            TAG_SS_FIELD_MAP_SOURCE_DATASOURCE    =1,
            TAG_SS_FIELD_MAP_SOURCE_FIELD         =2,
            TAG_SS_FIELD_MAP_TARGET_DATASOURCE    =3,
            TAG_SS_FIELD_MAP_TARGET_FIELD         =4;
    }

    /**
     * Keyed by target datasource id, with the source datasource id as the value.
     */
    private final IntegerIntegerMap dsmap=new IntegerIntegerMap();
    private final Collection<FieldMapEntry> fmap=new ArrayList<>();

    public WebFormLauncher(int id, int options, WebComponentContainer parent) {
        super(id,parent);
    }

    @Override
    protected void loadTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case TAG_WEB_FORM_LAUNCHER_MODE:
                mode = reader.getInt();
                break;
            case TAG_WEB_FORM_LAUNCHER_DS_MAP:
                TaggedReader rr=reader.getSubStreamReader();
                while (rr.next()) {
                    // Each entry holds two ints, read in order: source first, then target.
                    int src=rr.getInt(), tgt=rr.getInt();
                    dsmap.put(tgt,src);
                }
                break;
            case TAG_WEB_FORM_LAUNCHER_FIELD_MAP:
                TaggedReader rrr=reader.getSubStreamReader();
                // Only sub-items with the item tag become entries; other tags in the stream are
                // ignored.
                while (rrr.next())
                    if (rrr.getCurrentTag()==TAG_SS_FIELD_MAP_ITEM)
                        fmap.add(new FieldMapEntry(rrr.getSubStreamReader()));
                break;
            default:
                super.loadTag(reader);
                break;
        }
    }

    @Override
    protected boolean needAllParameterValues() { return false; }

    @Override
    protected void appendExtraProperties(Appendable out, String pad) throws IOException {
        out.append('\n').append(pad).append("\t,type:\"form\",mode:").append(Integer.toString(mode));
        // The else branch runs only while nc is false, so appendtods gets just the first entry the
        // cursor yields. For {5→2, 7→3} in that order, this gives dsmaps
        // "5:datamodel._datasources[2],7:datamodel._datasources[3]" and aptods
        // "datamodel._datasources[2]".
        boolean nc=false; StringBuilder dsmaps=new StringBuilder(),aptods=new StringBuilder();
        for (IntegerIntegerMap.Cursor c:dsmap) {
            if (nc)
                dsmaps.append(',');
            else
                aptods.append("\n\t\t").append(pad).append("datamodel._datasources[").append(c.value).append(']');
            dsmaps.append("\n\t\t").append(pad).append(c.key).append(":datamodel._datasources[").append(c.value).append(']');
            nc=true;
        }
        StringBuilder dfmaps=new StringBuilder();
        nc=false;
        for (FieldMapEntry e:fmap) {
            if (nc) dfmaps.append(',');
            // Each entry becomes
            // {ds:srcId,sf:[path],target:datamodel._datasources[dtid]._fbyid[tfield]}.
            dfmaps
                .append("\n\t\t").append(pad).append("{ds:").append(e.dsid).append(",sf:").append(JSON.toString(e.field))
                .append(",target:").append("datamodel._datasources[").append(e.dtid).append("]._fbyid[").append(e.tfield).append("]}");
            nc=true;
        }
        // A block is written only when it has content, so an empty map or list adds no key.
        if (dsmaps.length()>0)
            out.append('\n').append(pad).append("\t,dsmappings:{")
                .append(dsmaps)
                .append('\n').append(pad).append("\t}");
        if (dfmaps.length()>0)
            out.append('\n').append(pad).append("\t,dfmappings:[")
                .append(dfmaps)
                .append('\n').append(pad).append("\t]");
        if (aptods.length() > 0)
            out.append('\n').append(pad).append("\t,appendtods:[")
                    .append(aptods)
                    .append('\n').append(pad).append("\t]");
    }

    public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
        super.appendUsedDirectoriesTo(out);

        // The launched form is loaded and scanned only when there is a mapping to report.
        if (!dsmap.empty()) {
            WebForm form=WebForm.load(MtdEngine.getValidNode(node.id).getRealNode());
            DatasourceUsage.Scanner scanner=form.scan();
            for (IntegerIntegerMap.Cursor c:dsmap) {
                // Looks up the target id in the launched form's scan and reports its fields
                // against the source id; targets the scan does not know are skipped.
                DatasourceUsage.Scanner.Fields ds=scanner.datasources.get(c.key); if (ds==null) continue;
                out.append(c.value, ds.fields);
            }
        }
    }

}
