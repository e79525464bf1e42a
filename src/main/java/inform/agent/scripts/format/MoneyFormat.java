/*
 * Money formatting as a FloatFormat with fixed presentation settings.
 */
package inform.agent.scripts.format;

import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;

public class MoneyFormat extends FloatFormat {
    protected MoneyFormat(int id) {
        super(id);
    };

    /**
     * Whatever the options say, both parts are shown with trailing zeros and a separator, and an
     * unset scale of -1 becomes two decimals.
     */
    protected MoneyFormat(int id, byte[] options) throws IOException, TaggedReaderException {
        super(id, options);
        hideInts = false;
        hideFrcs = false;
        keep_tail_zero = true;
        with_separator = true;
        if (-1 == scale)
            scale = 2;
    };
};
