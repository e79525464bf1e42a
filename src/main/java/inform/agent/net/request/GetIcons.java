/*
 * Returns icon bytes for each id listed in the request, read from the .ico and .svg resources
 * under /WEB-ROOT/images/icons on the classpath. execute passes every icon-id tag to
 * putIconContent, which writes the id followed by whichever of the two files exist. Ids that are
 * not positive, or that have neither file, produce nothing, so the reply can hold fewer icons than
 * were asked for.
 */
package inform.agent.net.request;

import inform.adt.IO;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.web.IconServlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Запрос контента для иконок.
 */
public class GetIcons extends Request {

    public GetIcons(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }


    @Override
    public void execute() throws Throwable {

        TaggedReader reader = createRequestContentReader();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_ICON_ID:
                    int iconId = reader.getInt();

                    putIconContent(iconId, out);
                    break;
            }
        }

        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }
    
    private void putIconContent(int iconId, TaggedWriter out) throws IOException {
        // Ids of 0 or below are skipped; for id 12 the resources img12.ico and img12.svg are
        // tried.
        if (iconId <= 0) return;
        
        final String icoName = "/WEB-ROOT/images/icons/img"+iconId+".ico";
        final String svgName = "/WEB-ROOT/images/icons/img"+iconId+".svg";
        
        final InputStream icoIn = IconServlet.class.getResourceAsStream(icoName);
        final InputStream svgIn = IconServlet.class.getResourceAsStream(svgName);

        if (icoIn == null && svgIn == null)
            return;

        try {
            // The id tag is written only when at least one resource exists and always precedes its
            // content tags; a reader must treat both content tags as optional.
            out.putInt32(TAG_ICON_ID, iconId);
            
            if (icoIn != null) {
                final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
                IO.transfer(icoIn, data);

                out.putRaw(TAG_ICON_CONTENT, data.toByteArray());
            }

            if (svgIn != null) {
                final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
                IO.transfer(svgIn, data);

                out.putRaw(TAG_ICON_SVG_CONTENT, data.toByteArray());
            }

        } finally {
            // Both streams were opened before the try, so both are closed here even if a transfer
            // fails.
            if (svgIn != null) svgIn.close();
            if (icoIn != null) icoIn.close();
        }
    }

    private static final int TAG_ICON_ID = 1;
    private static final int TAG_ICON_CONTENT = 2;
    private static final int TAG_ICON_SVG_CONTENT = 3;
}
