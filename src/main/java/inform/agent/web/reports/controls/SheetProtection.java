/*
 * Holds sheet protection settings, made up of an enabled flag, a numeric option value and a
 * password, and reads and writes them as tagged streams. Reading either tag switches protection
 * on. storeAs writes nothing while protection is disabled; otherwise it writes an empty marker
 * under the given tag, followed by the stored fields as a raw block under tag 202.
 */
package inform.agent.web.reports.controls;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Globalni nastaveni proteci listu.
 */
public class SheetProtection {

    public SheetProtection(Scriptable parentScope) {
    }

    /**
     * Copies enabled, options and password from other, which must not be null.
     */
    public void assign(SheetProtection other) {
        this.enabled = other.enabled;
        this.options = other.options;
        this.password = other.password;
    }

    /**
     * Tags other than 1 and 2 are skipped; if neither appears, the current settings stay as they
     * are.
     */
    public void load(TaggedReader in) throws IOException {
        while (in.next()) {
            switch(in.getCurrentTag()) {
                case TAG_WEB_PROTECTION_OPTIONS:
                    this.enabled = true;
                    this.options = in.getShort();
                    break;
                case TAG_WEB_PROTECTION_PASSWORD:
                    this.enabled = true;
                    this.password = in.getAnsi();
                    break;
            }
        }
    }
    
    
    public void store(TaggedWriter out) throws IOException {
        // Options are narrowed to 16 bits, matching the getShort read in load.
        out.putInt16(TAG_WEB_PROTECTION_OPTIONS, (short)this.options);
        out.putAnsi(TAG_WEB_PROTECTION_PASSWORD, this.password);
    }

    public void storeAs(int tag, TaggedWriter out) throws IOException {
        if (!enabled) {
            return;
        }
        // Fields are first written to a separate buffer, and the writer is flushed before that
        // buffer is copied out, so the raw block holds everything store wrote.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(data);
        store(writer);

        out.putEmpty(tag);
        writer.flush();
        out.putRaw(202, data.internalBuffer(), data.size());
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOptions() {
        return this.options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static final int TAG_WEB_PROTECTION_OPTIONS = 1;
    public static final int TAG_WEB_PROTECTION_PASSWORD = 2;

    private boolean enabled = false;
    private int options = 0;
    private String password = "";
}
