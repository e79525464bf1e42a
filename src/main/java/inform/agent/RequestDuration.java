/*
 * Named request durations, each a fixed long value read through duration(), rising from SHORT to
 * COMPLEX.
 */
package inform.agent;

public enum RequestDuration {
    SHORT(30_000),
    NORMAL(120_000),
    MIDDLE(6 * 60_000),
    DATA_ACCESS(10 * 60_000),
    LONG(15 * 60_000),
    COMPLEX(30 * 60_000);

    public long duration() {
        return duration;
    }

    RequestDuration(long duration) {
        this.duration = duration;
    }

    private final long duration;
}
