/*
 * Tag accumulator for received bytes, sending its warnings to Core.logger.
 */
package inform.agent.net;

import inform.adt.taggedio.InOutMemory;
import inform.agent.Core;

public class IoMemory extends InOutMemory {

    @Override
    protected void warn(String format, Object arg) {
        Core.logger.warn(format, arg);
    }

}
