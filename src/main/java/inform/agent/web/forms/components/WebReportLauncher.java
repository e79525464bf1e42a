package inform.agent.web.forms.components;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * Launcher that marks its JavaScript object as type "report" and can carry an output document
 * choice.
 */
public class WebReportLauncher extends WebLauncher {

    private static final int
            TAG_WEB_REPORT_LAUNCER_OUTPUTDOCUMENT =46;

    /**
     * Stored one-based, with 0 meaning not set.
     */
    int outdoc;

    public WebReportLauncher(int id, int options, WebComponentContainer parent) { super(id,parent); }

    @Override
    protected void loadTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case TAG_WEB_REPORT_LAUNCER_OUTPUTDOCUMENT:
                outdoc=reader.getInt();
                break;
            default:
                super.loadTag(reader);
                break;
        }
    }

    @Override
    protected void appendExtraProperties(Appendable out, String pad) throws IOException {
        out.append('\n').append(pad).append("\t,type:\"report\"");
        // Written zero-based, so a stored 3 becomes output:2, and 0 writes no output key.
        if (outdoc!=0)
            out.append(",output:").append(Integer.toString(outdoc-1));
    }
}
