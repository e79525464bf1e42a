/*
 * Reads a text style and color for a function from optional tagged bytes. Null data keeps the
 * default values, and tags other than the two known ones are ignored. Read errors are rethrown
 * through InformException.wrap.
 */
package inform.agent.expr;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

public class FunctionArgs {

    public FunctionArgs(final byte[] data) throws IOException {
        if (data == null) {
            return;
        }

        TaggedReader r = new TaggedReader(data);
        try {

            while (r.next()) {

                switch (r.getCurrentTag()) {
                    case TAG_EXP_STYLE_FUNC_TEXT_STYLE:
                        this.style = r.getInt();
                        break;

                    case TAG_EXP_STYLE_FUNC_TEXT_COLOR:
                        this.color = r.getInt();
                        break;
                }
            }
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    public int style = 0;
    /**
     * Default that stays in place when the data has no color tag.
     */
    public int color = 536870911;
    protected static final int TAG_EXP_STYLE_FUNC_TEXT_STYLE = 1;
    protected static final int TAG_EXP_STYLE_FUNC_TEXT_COLOR = 3;
}
