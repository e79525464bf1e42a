/*
 * Turns a comments XML document into VsdxComment objects. parseComments first builds an author ID
 * to name map from the AuthorEntry elements under AuthorList elements. It then walks the
 * CommentEntry elements under CommentList elements and resolves each entry's AuthorID through that
 * map. Each entry's edit date text is parsed into a number.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.DateTime;
import inform.agent.Core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VsdxCommentsParser {

    private final VsdxParser vsdxParser;

    private final Document document;

    public VsdxCommentsParser(VsdxParser vsdxParser, Document document) {
        this.vsdxParser = vsdxParser;
        this.document = document;
    }

    /**
     * Returns null when there is no CommentList or no CommentEntry in it; otherwise returns one
     * comment per entry, in document order.
     */
    public List<VsdxComment> parseComments() {
        Map<String, String> autors = new HashMap<>();
        List<Element> autorList = VsdxParser.getElementsByLocalName(document.getDocumentElement(), "AuthorList");
        if (autorList != null && !autorList.isEmpty()) {
            for (Element autor : autorList) {
                List<Element> authorEntryList = VsdxParser.getElementsByLocalName(autor, "AuthorEntry");
                // An entry must have both Name and ID to be kept. If an ID repeats, the name seen
                // last wins.
                if (authorEntryList != null && !authorEntryList.isEmpty())
                    for (Element autorEntry : authorEntryList)
                        if (autorEntry.hasAttribute("Name") && autorEntry.hasAttribute("ID"))
                            autors.put(autorEntry.getAttribute("ID"), autorEntry.getAttribute("Name"));
            }
        }

        List<Element> commentList = VsdxParser.getElementsByLocalName(document.getDocumentElement(), "CommentList");

        if (commentList == null || commentList.isEmpty())
            return null;

        List<VsdxComment> result = new ArrayList<>();

        for (Element comment : commentList) {
            List<Element> commentEntryList = VsdxParser.getElementsByLocalName(comment, "CommentEntry");
            if (commentEntryList != null && !commentEntryList.isEmpty()) {
                for (Element commentEntry : commentEntryList) {
                    VsdxComment vsdxComment = new VsdxComment();

                    // DOM getAttribute gives an empty string, not null, for a missing attribute,
                    // so these IDs may be empty.
                    vsdxComment.PageID = commentEntry.getAttribute("PageID");
                    vsdxComment.ShapeID = commentEntry.getAttribute("ShapeID");
                    vsdxComment.Text = commentEntry.getTextContent();

                    // Autor stays null when the ID has no entry in the author map.
                    String autorID = commentEntry.getAttribute("AuthorID");

                    if (autorID != null)
                        vsdxComment.Autor = autors.get(autorID);

                    final String editDate = commentEntry.getAttribute("EditDate");
                    if (editDate != null && !editDate.isEmpty()) {
                        // The pattern has no zone part, so the text is read in the JVM default
                        // time zone. Text that does not start with this pattern fails to parse and
                        // is logged as a warning, and EditDate then stays 0.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            Date d = format.parse(editDate);
                            if (d != null)
                                vsdxComment.EditDate = DateTime.fromUnixTime(d.getTime());
                        } catch (ParseException ex) {
                            Core.logger.warn("Parse comments.xml", ex);
                        }
                    }

                    result.add(vsdxComment);
                }
            }
        }

        if (result.isEmpty())
            return null;

        return result;
    }
}
