/*
 * Adds a release channel string and an update number to the tagged version number and parses all
 * of them from text. parse strips a product prefix and suffix, or the leading non-digits when no
 * product is given, and hands the rest to parseVersionString. That method fills a
 * VersionComponents holder, and parse maps two or three of its numbers onto major, minor and
 * release. parseRange does the same but uses defaults given by the caller for missing parts.
 * Ordering uses the packed version and the update; equality also compares the channel.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.TagVersionInfo;
import inform.agent.db.sql.ParserStringReader;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Продуктовые версии ИНФОРМ.
 */
public final class VersionInfo extends TagVersionInfo {
    public VersionInfo() {
        super();
    }

    public VersionInfo(VersionInfo v) {
        super(v.toNumber());
        channel = v.channel;
        update = v.update;
    }

    public VersionInfo(long major, long minor, long release) {
        super(major, minor, release);
    }

    public void assign(VersionInfo v) {
        super.assign(v);
        channel = v.channel;
        update = v.update;
    }

    @Override
    public void clear() {
        super.clear();
        channel = ProductInfo.DEFAULT_CHANNEL;
        update = 0;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getUpdate() {
        return update;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

/////////////////////
// private level

    private String channel = ProductInfo.DEFAULT_CHANNEL;

    private int update = 0;


/////////////////////////////////////////////////////////////////////////////
// VERSION PARSING

    public static class VersionComponents {
        /**
         * Slots for major, minor and release, filled in order by parseVersionString; numberCount
         * tells how many were read, and the other slots keep the constructor values.
         */
        public final int[] numbers;
        public int numberCount = 0;
        public String channel;
        public int update;

        public VersionComponents(int major, int minor, int release, String channel, int update) {
            numbers = new int[]{major, minor, release};
            this.channel = channel;
            this.update = update;
        }
    }

    /**
     * Dots and dashes become spaces so the tokenizer sees separate numbers, and lowercasing makes
     * a..z the only letters that start a word. At most three numbers are taken and the first word
     * ends parsing. Example: "4.8.2-rc3" gives the numbers 4, 8 and 2, channel "rc" and update 3.
     * Empty input leaves v unchanged.
     */
    public static void parseVersionString(String version, VersionComponents v) throws IOException {
        if (Strings.isVoid(version))
            return;

        String str = version.replace('.', ' ').replace('-', ' ');

        ParserStringReader reader = new ParserStringReader(str.toLowerCase());
        StreamTokenizer parser = new StreamTokenizer(reader);
        parser.parseNumbers();
        parser.wordChars('a', 'z');
        String channel = null;
        int tokenType = 0;
        while (tokenType != StreamTokenizer.TT_EOF) {
            tokenType = parser.nextToken();
            if (tokenType == StreamTokenizer.TT_NUMBER && v.numberCount < v.numbers.length) {
                v.numbers[v.numberCount] = (int) parser.nval;
                v.numberCount++;
                continue;
            }
            if (tokenType == StreamTokenizer.TT_WORD) {
                int letters;
                for (letters = 0; letters < parser.sval.length(); letters++) {
                    char ch = parser.sval.charAt(letters);
                    if (!('a' <= ch) || !(ch <= 'z'))
                        break;
                }
                channel = parser.sval.substring(0, letters);
                // With two numbers, the update is read only when the first number is above 5:
                // "6.1rc2" sets update 2, while "4.8rc2" keeps the update already in v.
                if ((v.numberCount == 2 && v.numbers[0] > 5) || (v.numberCount == 3)) {
                    // digits after the channel letters give the update
                    String updateText = parser.sval.substring(letters);
                    if (!Strings.isVoid(updateText)) {
                        try {
                            v.update = Integer.parseInt(updateText);
                        } catch (Throwable e) {
                            Core.logger.error(null, e);
                        }
                    }
                }
                break;
            }
        }
        // The channel is replaced only when letters were found, so the default from the caller is
        // kept otherwise.
        if (!Strings.isVoid(channel))
            v.channel = channel;
    }

    /**
     * Returns false, with the numeric fields unchanged, when nothing is left after trimming or
     * fewer than two numbers were read. Two numbers are taken as major and release with minor 0,
     * so "4.8" becomes 4.0.8.
     */
    public boolean parse(String v, ProductInfo productInfo) throws IOException {
        String channel;
        if (productInfo == null) {
            channel = ProductInfo.DEFAULT_CHANNEL;
            for (int index = 0; index < v.length(); index++) {
                char ch = v.charAt(index);
                if ('0' <= ch && ch <= '9') {
                    v = v.substring(index);
                    break;
                }

            }
        } else {
            channel = productInfo.channel();
            String prefix = productInfo.prefix();
            String suffix = productInfo.suffix();
            // Prefix and suffix are removed only when both are present; otherwise the whole string
            // is parsed.
            if (v.startsWith(prefix) && v.endsWith(suffix)) {
                v = v.substring(prefix.length(), v.length() - suffix.length());
            }
        }
        if (Strings.isVoid(v))
            return false;

        VersionComponents vc = new VersionComponents(0, 0, 0, channel, 0);
        parseVersionString(v, vc);
        if (vc.numberCount == 3)
            set(vc.numbers[0], vc.numbers[1], vc.numbers[2]);
        else if (vc.numberCount == 2)
            set(vc.numbers[0], 0, vc.numbers[1]);
        else
            return false;
        this.channel = vc.channel;
        this.update = vc.update;
        return true;
    }

    /**
     * Unlike parse, always returns a version and uses the arguments for missing parts. With two
     * numbers, the second number means the minor when the major is 5 and the release otherwise.
     * With zero or one number the three-slot branch is taken, and the defaults fill the rest.
     */
    public static VersionInfo parseRange(String v, int major, int minor, int release, String channel, int update) throws IOException {
        VersionComponents vc = new VersionComponents(major, minor, release, channel, update);
        parseVersionString(v, vc);

        VersionInfo version = new VersionInfo();
        if (vc.numberCount == 2) {
            if (vc.numbers[0] == 5) {
                // 5.13
                version.set(vc.numbers[0], vc.numbers[1], release);
            } else {
                // 4.8
                version.set(vc.numbers[0], minor, vc.numbers[1]);
            }
        } else
            version.set(vc.numbers[0], vc.numbers[1], vc.numbers[2]);
        version.channel = vc.channel;
        version.update = vc.update;
        return version;
    }

    @Override
    public String toString() {
        String str = super.toString();
        if (Strings.isVoid(channel))
            return str;
        // The update is appended even when it is 0, as long as a channel is set.
        return str + channel + update;
    }

    public boolean lessThen(VersionInfo v) {
        // Orders by the packed version, and by the update only when the versions are equal; the
        // channel plays no part.
        return (version == v.version) ? update < v.update : version < v.version;
    }

    public boolean equals(VersionInfo v) {
        return (version == v.version) && Strings.equalsEmpty(channel, v.channel) && update == v.update;


    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VersionInfo)
            return equals((VersionInfo)obj);
        // Objects that are not VersionInfo fall back to the base class comparison.
        return super.equals(obj);
    }
}
