/*
 * Reads a node's constant records, each a header tag whose first little-endian int is the
 * constant's ID, followed by further tags. getActualContstants copies constants whose IDs are not
 * already in a set into a writer, each as an ID tag, an empty inherited tag and its first value
 * tag. applicationName scans the node's own content for the header with ID -1 and returns an ANSI
 * string found three tags after it.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CoreConsts;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;

/**
 * Узел, содержащий константы.
 */
public class ConstantsNode extends BasicNode {

    /**
     * Tag numbers identify each field of a constant record in the tagged stream; the static copier
     * and applicationName branch on them.
     */
    public static final int TAG_CONST_HEADER = 10;
    public static final int TAG_CONST_NAME = 11;
    public static final int TAG_CONST_TITLE = 12;
    public static final int TAG_CONST_VALUE_INT = 13;
    public static final int TAG_CONST_VALUE_DOUBLE = 14;
    public static final int TAG_CONST_VALUE_STRING = 15;
    public static final int TAG_CONST_VALUE_DATETIME = 16;
    public static final int TAG_CONST_VALUE_NULL = 17;
    public static final int TAG_CONST_ID = 19;
    public static final int TAG_CONST_INHERITED = 20;
    public static final int TAG_CONST_VALUE_DIRECTORY = 22;

    public static final int TAG_CONST_DIRECTORY_FIELD = 23;
    public static final int TAG_CONST_SELECT_DIRECTORY = 24;
    public static final int TAG_CONST_SELECT_FIELD = 25;
    public static final int TAG_CONST_VALUE_IGNORE = 26;
    public static final int TAG_CONST_VALUE_FUNCTION = 27;
    public static final int TAG_CONST_VALUE_PRIMARY_KEY = 28;
    public static final int TAG_CONST_TABLE_ID = 29;
    public static final int TAG_CONST_COMMENT = 30;
    public static final int TAG_CONST_DATA_TYPE = 31;

    public static final int TAG_CONST_ASSOCIATE_FORM = 32;
    public static final int TAG_CONST_DISPLAY_FIELD = 33;

    public static final int TAG_CONST_VALUE_UNICODE = 34;
    public static final int TAG_CONST_ACCESS = 35;
    public static final int TAG_CONST_FORMAT = 36;

    public ConstantsNode(NodeRecord record) {
        super(record);
    }

    /**
     * Извлечь данные о константах, кроме тех, чьи идентификаторы уже есть в complete
     */
    public static void getActualContstants(byte rawContent[], TaggedWriter out, IntegerSet complete) throws InformException, IOException, TaggedReaderException {
        // Null or empty content writes nothing to out, so callers may pass a node with no stored
        // content.
        if (rawContent == null || rawContent.length == 0) {
            return;
        }
        TaggedReader in = new TaggedReader(rawContent);
        // Holds the header of the constant being copied; null means value tags are dropped until
        // the next header that is not skipped.
        int[] header = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
            case TAG_CONST_HEADER:
                header = LittleEndian.toIntArray(in.getRaw());
                // Header must hold at least one int. A constant whose ID is already in complete is
                // skipped, and clearing header also drops its value tags.
                if (complete.contains(header[0])) {
                    header = null;
                    continue;
                }
                out.putInt32(TAG_CONST_ID, header[0]);
                // Every copied constant gets an empty inherited marker right after its ID, before
                // its value.
                out.putEmpty((TAG_CONST_INHERITED));
                break;

            case TAG_CONST_VALUE_INT:
            case TAG_CONST_VALUE_DOUBLE:
            case TAG_CONST_VALUE_STRING:
            case TAG_CONST_VALUE_DATETIME:
            case TAG_CONST_VALUE_NULL:
            case TAG_CONST_VALUE_DIRECTORY:
            case TAG_CONST_VALUE_IGNORE:
            case TAG_CONST_VALUE_FUNCTION:
            case TAG_CONST_VALUE_PRIMARY_KEY:
            case TAG_CONST_VALUE_UNICODE:
                // Only the first value tag after a kept header is transferred. Resetting header
                // ignores any later value tags until another header arrives, so each constant
                // yields at most one value.
                if (header != null) {
                    in.transferTag(out);
                    header = null;
                }
                break;

            }
        }
    }

    public static void getActualContstants(TaggedWriter out, IntegerSet complete) throws InformException, IOException, TaggedReaderException {
        // 3.0 - идентификатор узла констант
        getActualContstants(MtdEngine.getNodeContent(CoreConsts.CONSTANTS_NODE_ID), out, complete);
    }

    /**
     * Ищет в константах имя конфигурации
     * 
     * @return имя конфигурации либо null если не найдено
     */
    public String applicationName() throws InformException, IOException, TaggedReaderException {
        TaggedReader reader = new TaggedReader(getContent());
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
            case TAG_CONST_HEADER:
                int[] header = LittleEndian.toIntArray(reader.getRaw());
                // -1 is the ID this method treats as the constant that holds the application name;
                // headers with other IDs are passed over.
                if (header[0] != -1) {
                    continue;
                }
                // Three takeNextTag calls step from that header to the tag whose ANSI text is
                // returned, so this depends on a fixed tag order after the header.
                reader.takeNextTag();
                reader.takeNextTag();
                reader.takeNextTag();
                return reader.getAnsi();
            }
        }
        // Reached when no header carries ID -1.
        return null;
    }
}
