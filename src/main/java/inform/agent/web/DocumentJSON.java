/*
 * Converts a tagged binary document stream into JSON: the result is an object whose "content" is
 * an array of text items and whose "styles" holds "text" and "para" style arrays. Each method
 * opens a JSON container, loops over the tags of its own reader, skips tags it does not know and
 * then closes the container with end, so the nesting of JsonWriter calls follows the nesting of
 * the sub-streams. Style arrays are indexed by style id, and missing ids are filled with null.
 */
package inform.agent.web;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.forms.JsonWriter;
import inform.agent.web.utils.ClientFont;

import java.io.IOException;

/**
 * Описатель сериализации документа в JSON формат.
 * Класс на вход подаёт в метод write поток с документом и на вых пишет в JsonWriter.
 */
public class DocumentJSON {
    public static void write(TaggedReader reader, JsonWriter out) throws IOException {
        out.object();
        while(reader.next())
            switch(reader.getCurrentTag()) {
                case 1:
                    // Top-level tag 1 holds the document body and tag 2 holds the style tables;
                    // any other top-level tag is skipped.
                    writeDocData(reader.getSubStreamReader(), out.prop("content"));
                    break;
                case 2:
                    readStyles(reader.getSubStreamReader(), out.prop("styles"));
                    break;
                default:
                    break;
            }
        out.end();
    }
    private static void readStyles(TaggedReader reader, JsonWriter out) throws IOException {
        out.object();
        while(reader.next())
            switch(reader.getCurrentTag()) {
                case 1:
                    readTextStyles(reader.getStreamReader(), out.prop("text"));
                    break;
                case 2:
                    readParaStyles(reader.getStreamReader(), out.prop("para"));
                    break;
                default:
                    break;
            }
        out.end();
    }
    private static void writeDocData(TaggedReader reader, JsonWriter out) throws IOException {
        out.array();
        while(reader.next())
            switch(reader.getCurrentTag()) {
                case 1:
                    // prop() with no name adds an array element, so each tag-1 sub-stream becomes
                    // one text-item object in the order it is read.
                    writeTextItem(reader.getSubStreamReader(), out.prop());
                    break;
                default:
                    break;
            }
        out.end();
    }
    /**
     * Tag 4 starts a new style object and tags 1, 2, 5 and 7 add properties to the object opened
     * most recently. For example, ids 0 then 3 give [{...}, null, null, {...}]: id 0 opens index 0
     * and sets length to 1, then id 3 closes it, pads indexes 1 and 2 with null and opens index 3.
     * An id below length, as with a repeat or a descending id, gets no padding, and its object is
     * added at index length instead.
     */
    private static void readTextStyles(TaggedReader reader, JsonWriter out) throws IOException {
        out.array();
        int length = 0;
        while(reader.next())
            switch(reader.getCurrentTag()) {
                case 1:
                    ClientFont f = new ClientFont();
                    // The font is decoded from the raw bytes of the tag and written as a nested
                    // "font" object.
                    f.load(reader.getRaw());
                    out.prop("font").object()
                            .prop("name").val(f.getName())
                            .prop("size").val(f.getSize())
                            .prop("color").val(f.getColor())
                            .prop("style").val(f.getStyle())
                            .end();
                    break;
                case 2:
                    out.prop("background").val(reader.getInt());
                    break;
                case 4:
                    // The previous object has to be closed before the nulls are written, so that
                    // the padding lands in the array and not inside that object.
                    if (length>0) out.end(); // close the previous style object
                    int id = reader.getInt();
                    while (length<id) {
                        out.prop().val(null);
                        ++length;
                    }
                    out.prop().object();
                    ++length;
                    break;
                case 5:
                    out.prop("super").val(reader.getInt());
                    break;
                case 7:
                    out.prop("hyper").val(true);
                    break;
                default:
                    break;
            }
        // Closes the last style object. When no tag 4 arrived, nothing is open and the array stays
        // empty.
        if (length>0) out.end();
        out.end();
    }
    /**
     * Follows the same id and padding scheme as readTextStyles, with tag 9 opening a style and tag
     * 1 setting its alignment.
     */
    private static void readParaStyles(TaggedReader reader, JsonWriter out) throws IOException {
        out.array();
        int length = 0;
        while(reader.next())
            switch(reader.getCurrentTag()) {
                case 1:
                    out.prop("align").val(reader.getInt());
                    break;
                case 9:
                    if (length>0) out.end(); // close the previous style object
                    int id = reader.getInt();
                    while (length<id) {
                        out.prop().val(null);
                        ++length;
                    }
                    out.prop().object();
                    ++length;
                    break;
                default:
                    break;
            }
        if (length>0) out.end();
        out.end();
    }
    private static void writeTextItem(TaggedReader reader, JsonWriter out) throws IOException {
        // Each item starts with an "@" property whose value is "text", ahead of any fields read
        // from the stream.
        out.object().prop("@").val("text");
        while(reader.next())
            switch (reader.getCurrentTag()) {
                case 1:
                    out.prop("text").val(reader.getString());
                    break;
                case 2:
                    out.prop("tstyle").val(reader.getInt());
                    break;
                case 3:
                    out.prop("pstyle").val(reader.getInt());
                    break;
                case 4:
                    out.prop("last").val(true);
                default:
                    break;
            }
        out.end();
    }
}
