/*
 * Describes an extra query field read from a tagged stream: its id, caption, name and data type,
 * keyed by id for integer hash lookups. When a tag is missing, the type defaults to STRING and the
 * texts default to empty strings.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;

import java.io.IOException;

public class ExtraField implements IntegerHash.Entry {

    public DataType dataType = DataType.STRING;
    public String name = "";
    public String caption = "";
    private String rawName = null;

    /**
     * The name is built lazily from the id, so id 12 gives "E_12". Because id is final, the cached
     * value never goes stale.
     */
    public String getRawName() {
        if (rawName == null) {
            rawName = "E_" + id;
        }
        return rawName;
    }

    public final int id;

    public static final int TAG_QUERY_EXTRA_FIELD_ID = 1;
    public static final int TAG_QUERY_EXTRA_FIELD_CAPTION = 2;
    public static final int TAG_QUERY_EXTRA_FIELD_NAME = 3;
    public static final int TAG_QUERY_EXTRA_FIELD_DATATYPE = 4;

    public ExtraField(TaggedReader in) throws IOException {
        int id = 0;

        // Reads until the stream ends and ignores unknown tags. If the id tag is missing, the id
        // stays 0.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_QUERY_EXTRA_FIELD_ID:
                    id = in.getInt();
                    break;
                case TAG_QUERY_EXTRA_FIELD_CAPTION:
                    caption = in.getString();
                    break;
                case TAG_QUERY_EXTRA_FIELD_NAME:
                    name = in.getString();
                    break;
                case TAG_QUERY_EXTRA_FIELD_DATATYPE:
                    dataType = DataType.getDataTypeById(in.getInt());
                    break;
                default:
            }
        }
        this.id = id;
    }

    @Override
    public int key() {
        return id;
    }
}
