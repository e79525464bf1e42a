/*
 * Contract for an object that describes the current operation in log messages and gives access to
 * its client, request statistics and script context. CURRENT holds one such object per thread, and
 * Builder formats the name:value pairs that contextMessage appends.
 */
package inform.agent;

import inform.agent.net.Client;
import inform.agent.scripts.SSContext;

public interface LogContext
{
    /**
     * Interface fields are implicitly static and final, so this one ThreadLocal is shared by all
     * implementations, and each thread sees only its own value.
     */
    ThreadLocal<LogContext> CURRENT = new ThreadLocal<LogContext>();

    void contextMessage(Builder buffer);

    public static class Builder
    {
        private final StringBuilder buffer;
        private final boolean space;
        private int counter;

        public Builder(StringBuilder buffer, boolean space)
        {
            this.buffer = buffer;
            this.space = space;
        }

        public Builder()
        {
            this(new StringBuilder(), false);
        }

        /**
         * Puts ',' (plus a space when space is set) before every pair but the first. For example,
         * append("user", "a").append("id", 5) gives "user:a,id:5", or "user:a, id:5" with space. o
         * goes through StringBuilder.append(Object), so null prints as "null".
         */
        public Builder append(String name, Object o)
        {
            if (counter++ > 0)
            {
                buffer.append(',');
                if (space)
                    buffer.append(' ');
            }
            buffer.append(name).append(':').append(o);
            return this;
        }

        @Override
        public String toString()
        {
            return buffer.toString();
        }
    }

    Client client();

    RequestStatistics.Value rqstat();

    SSContext getSSContext();
}
