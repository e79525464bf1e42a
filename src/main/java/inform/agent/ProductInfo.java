/*
 * Holds a product's name, platform, architecture, release channel and update number, and derives
 * from them a folder name plus the prefix and suffix that identify update zip files. Values come
 * in through the constructors, set, or load from a tagged stream; storeTo writes them back under
 * tags 1 to 5. The derived strings are rebuilt only inside set, so the name-based accessors call
 * init first to fill in a default product when nothing has been set.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class ProductInfo {
    /**
     * Reads tags until the stream ends and ignores unknown ones; a missing tag 4 keeps
     * DEFAULT_CHANNEL, a missing tag 5 keeps 0, and a missing name, platform or architecture stays
     * null and fails set's assertions when they are enabled.
     */
    public void load(TaggedReader in) throws IOException {
        String name = null;
        String platform = null;
        String architecture = null;
        String channel = DEFAULT_CHANNEL;
        int update = 0;
        while (in.next()) {
            switch (in.getCurrentTag()) {
            case 1:
                name = in.getAnsi();
                break;
            case 2:
                platform = in.getAnsi();
                break;
            case 3:
                architecture = in.getAnsi();
                break;
            case 4:
                channel = in.getAnsi();
                break;
            case 5:
                update = in.getInt();
                break;
            }
        }
        set(name, platform, architecture, channel, update);
    }

    /**
     * Serialises the fields into a separate buffer and embeds that buffer as one raw entry under
     * the caller's tag.
     */
    public void storeTo(final int tag, TaggedWriter out) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        stream.putAnsi(1, name);
        stream.putAnsi(2, platform);
        stream.putAnsi(3, architecture);
        stream.putAnsi(4, channel);
        stream.putInt32(5, update);
        // Flushing first ensures every field has reached data before it is copied out.
        stream.flush();
        out.putRaw(tag, data);
    }

    public ProductInfo() {
    }

    public ProductInfo(String name, String platform, String architecture, String channel, int update) {
        set(name, platform, architecture, channel, update);
    }

    public ProductInfo(ProductInfo other, int update) {
        this(other.name, other.platform, other.architecture, other.channel, update);
    }

    public void set(String name, String platform, String architecture, String channel, int update) {
        assert name != null;
        assert platform != null;
        assert architecture != null;
        this.name = name;
        this.platform = platform;
        this.architecture = architecture;
        // A void channel becomes DEFAULT_CHANNEL and a negative update is clamped to 0, so -3 is
        // stored as 0.
        this.channel = !Strings.isVoid(channel)? channel: DEFAULT_CHANNEL;
        this.update = Math.max(update, 0);
        // For name a, platform b and architecture c this gives prefix "a-", suffix "-b-c.zip" and
        // folder "a-b-c".
        prefix = this.name + "-";
        suffix = "-" + this.platform + "-" + this.architecture + ".zip";
        folder = this.name + "-" + this.platform + "-" + this.architecture;
    }

    public String folder() {
        init();
        return folder;
    }

    public String name() {
        init();
        return name;
    }

    public String prefix() {
        init();
        return prefix;
    }

    public String suffix() {
        init();
        return suffix;
    }

    /**
     * Channel and update skip init, so an unset instance reports DEFAULT_CHANNEL and 0.
     */
    public String channel() {
        return channel;
    }


    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int update() {
        return update;
    }

    public FilenameFilter filenameFilter() {
        init();
        return filenameFilter;
    }
    
    // Falls back to the default product when nothing has been set yet
    private void init() {
        // A null name means set has never run, since set asserts name is non-null.
        if (name == null) {
            set("phx", "windows", "x32", null, 0);
        }
    }

    /**
     * Reads prefix and suffix from the owning instance on each call, so a later set changes what
     * it matches; it relies on filenameFilter having run init.
     */
    private static class UpdateFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(info.prefix) && name.endsWith(info.suffix);
        }

        private UpdateFilter(ProductInfo info) {
            this.info = info;
        }

        final ProductInfo info;
    }

    private String name = null;
    private String platform = null;
    private String architecture = null;
    private String channel = DEFAULT_CHANNEL;
    int update = 0;
    private String folder = null;
    private String prefix = null;
    private String suffix = null;
    private final FilenameFilter filenameFilter = new UpdateFilter(this);

    public static String DEFAULT_CHANNEL = "r";
}
