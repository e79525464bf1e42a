/*
 * Collects the settings for what a replication download carries, read from a tagged stream. parse
 * goes through the tags and sets one or more fields per tag. Fields whose tags are absent keep
 * their declared defaults. The getters only expose the parsed state, so parse has to run before
 * they mean anything.
 */
package inform.agent.replication;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;

/**
 * Параметры что и как заливать в репликацию
 * @category Репликации
 */
public class DownloadParams {
    /**
     * TAG_* are tag numbers in the stream. dd* are the values of processData. TAG_DNL_FIND_PARAMS
     * has no case in parse, so that tag is ignored.
     */
    public static final int     // поля тегового лога
        TAG_DNL_ALL_DATA = 1,
        TAG_DNL_ETALON_DB = 2,
        TAG_DNL_DATA_ONLY = 3,
        TAG_DNL_FIND_PARAMS = 4,
        TAG_DNL_INCLUDE_FIND_ID = 5,
        TAG_DNL_EXCLUDE_FIND_ID = 6,
        TAG_DNL_SOURCE_DB_NAME = 7,
        TAG_DNL_DATA_OPERATION = 8,
        TAG_DNL_CHUNKED_DATA = 9,
        TAG_DNL_FIELD_FILTER = 10,
    // режимы заливки данных
        ddNone = 0,
        ddAll = 1,
        ddByEtalonDB = 2,
        ddFiltered = 3;

    // операции с данными
    public static final int DO_DEFAULT = 0, DO_REFRESH = 1, DO_REPLACE = 2;

    /**
     * Разбор тегового лога
     */
    public void parse( TaggedReader in ) throws IOException, TaggedReaderException {
        // The mode tags overwrite processData, so the last one wins. Example: ALL_DATA followed by
        // INCLUDE_FIND_ID ends in ddFiltered, and the reverse order ends in ddAll.
        while( in.next() ) {
            switch( in.getCurrentTag() ) {
            case TAG_DNL_ALL_DATA:
                processData = ddAll;
                break;

            case TAG_DNL_ETALON_DB:
                processData = ddByEtalonDB;
                // Besides setting the mode, this tag carries the reference database name.
                etalonDB = in.getString();
                break;

            case TAG_DNL_DATA_ONLY:
                processAttributes = false;
                break;

            case TAG_DNL_INCLUDE_FIND_ID:
                // The include and exclude tags both switch to ddFiltered. Each stores a search ID
                // and the raw bytes read with argument 4 of the same tag.
                processData = ddFiltered;
                includeSearchId = in.getDouble();
                includeSearchParams = in.getRaw( 4 );
                break;

            case TAG_DNL_EXCLUDE_FIND_ID:
                processData = ddFiltered;
                excludeSearchId = in.getDouble();
                excludeSearchParams = in.getRaw( 4 );
                break;

            case TAG_DNL_SOURCE_DB_NAME:
                sourceDB = in.getString();
                break;

            case TAG_DNL_DATA_OPERATION:
                dataOperation = in.getInt();
                break;

            case TAG_DNL_CHUNKED_DATA:
                chunkedData = true;
                break;

            case TAG_DNL_FIELD_FILTER:
                // The raw bytes are decoded as little-endian ints; for example, 8 bytes give a
                // filter of two field numbers.
                fieldFilter = LittleEndian.toIntArray( in.getRaw() );
                break;
            }
        }
    }

    public int getDataOperation() {
        return dataOperation;
    }

    public String getEtalonDB() {
        return etalonDB;
    }

    /**
     * Whether a filter is present is judged by a nonzero search ID, not by processData.
     */
    public boolean hasExcludeFilter() {
        return excludeSearchId != 0;
    }

    public double getExcludeSearchId() {
        return excludeSearchId;
    }

    public byte[] getExcludeSearchParams() {
        return excludeSearchParams;
    }

    public boolean hasIncludeFilter() {
        return includeSearchId != 0;
    }

    public double getIncludeSearchId() {
        return includeSearchId;
    }

    public byte[] getIncludeSearchParams() {
        return includeSearchParams;
    }

    public boolean isProcessAttributes() {
        return processAttributes;
    }

    public int getProcessData() {
        return processData;
    }

    public String getSourceDB() {
        return sourceDB;
    }

    public boolean isChunkedData() {
        return chunkedData;
    }

    public int[] getFieldFilter() {
        return fieldFilter;
    }

    /**
     * Defaults used when a tag is absent: attributes are processed, no data mode is set, no
     * filters, the default operation and no chunking.
     */
    private boolean processAttributes = true;
    private int processData = ddNone;
    private String etalonDB = null;
    private double includeSearchId = 0;
    private byte[] includeSearchParams = null;
    private double excludeSearchId = 0;
    private byte[] excludeSearchParams = null;
    private int[] fieldFilter = null;
    private String sourceDB = null;
    private int dataOperation = DO_DEFAULT;
    private boolean chunkedData = false;
}
