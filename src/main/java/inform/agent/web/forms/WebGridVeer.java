/*
 * Holds the settings of a grid veer, which are ids and field paths for the veer and its data, plus
 * a caption field path with its format id and format options. An instance is built empty, filled
 * from a TaggedReader tag by tag, or copied from another instance. The copy constructor assigns
 * the source's array references. The getters hand out copies of the arrays, so callers cannot
 * change the stored paths.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;
import java.util.Arrays;

public class WebGridVeer {
    public WebGridVeer() {

    }

    /**
     * Consumes tags until next() returns false, handing each current tag to loadTag.
     */
    public WebGridVeer(TaggedReader reader) throws IOException {
        while (reader.next()) {
            loadTag(reader);
        }
    }

    public WebGridVeer(WebGridVeer key) {
        this.veerId = key.veerId;
        this.veerFieldPath = key.veerFieldPath;
        this.dataId = key.dataId;
        this.dataFieldPath = key.dataFieldPath;
        this.captionDataFieldPath = key.captionDataFieldPath;
        this.captionFormatId = key.captionFormatId;
        this.captionFormatOptions = key.captionFormatOptions;
    }

    /**
     * Tags with no matching case are skipped silently, since there is no default branch.
     */
    protected void loadTag(TaggedReader reader) throws IOException, TaggedReaderException {
        switch(reader.getCurrentTag()) {
            case TAG_WEB_VEER_VEER_ID:
                veerId = reader.getInt();
                break;
            case TAG_WEB_VEER_VEER_FIELD:
                // Field paths come as raw bytes and are read as little-endian int arrays.
                veerFieldPath = LittleEndian.toIntArray(reader.getRaw());
                break;
            case TAG_WEB_VEER_DATA_ID:
                dataId = reader.getInt();
                break;
            case TAG_WEB_VEER_DATA_FIELD:
                dataFieldPath = LittleEndian.toIntArray(reader.getRaw());
                break;
            case TAG_WEB_VEER_CAPTION_FORMAT:
                captionFormatId = reader.getInt();
                break;
            case TAG_WEB_VEER_CAPTION_FORMAT_OPTIONS:
                captionFormatOptions = reader.getRaw();
                break;
            case TAG_WEB_VEER_CAPTION_DATA_FIELD:
                captionDataFieldPath = LittleEndian.toIntArray(reader.getRaw());
                break;
        }
    }

    public int getVeerId() {
        return veerId;
    }

    /**
     * Returns null when the tag was never read, otherwise a fresh copy.
     */
    public int[] getVeerFieldPath() {
        if (veerFieldPath == null) return null;
        return Arrays.copyOf(veerFieldPath, veerFieldPath.length);
    }

    public int getDataId() {
        return dataId;
    }

    public int[] getDataFieldPath() {
        if (dataFieldPath == null) return null;
        return Arrays.copyOf(dataFieldPath, dataFieldPath.length);
    }

    public int[] getCaptionDataFieldPath() {
        if (captionDataFieldPath == null) return null;
        return Arrays.copyOf(captionDataFieldPath, captionDataFieldPath.length);
    }

    public int getCaptionFormatId() {
        return captionFormatId;
    }

    public byte[] getCaptionFormatOptions() {
        if (captionFormatOptions == null) return null;
        return Arrays.copyOf(captionFormatOptions, captionFormatOptions.length);
    }

    /**
     * Zero and null mark settings whose tag was absent from the stream.
     */
    private int veerId = 0;
    private int veerFieldPath[] = null;
    private int dataId = 0;
    private int dataFieldPath[] = null;
    private int captionFormatId = 0;
    private byte captionFormatOptions[] = null;
    private int captionDataFieldPath[] = null;

    private static final int TAG_WEB_VEER_VEER_ID = 0x01;
    private static final int TAG_WEB_VEER_VEER_FIELD = 0x02;
    private static final int TAG_WEB_VEER_DATA_ID = 0x03;
    private static final int TAG_WEB_VEER_DATA_FIELD = 0x04;
    private static final int TAG_WEB_VEER_CAPTION_FORMAT = 0x05;
    private static final int TAG_WEB_VEER_CAPTION_FORMAT_OPTIONS = 0x06;
    private static final int TAG_WEB_VEER_CAPTION_DATA_FIELD = 0x07;
}
