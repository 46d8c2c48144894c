package app.media;

/**
 * The fields of one ApplicationExitInfo that the exit report shows, copied so the report can be
 * built without the platform object. Memory sizes are in kB.
 */
public final class ExitRecord {
    public final int pid;
    public final long timestamp;
    /** Null when the exit carries no session. */
    public final String session;
    public final int reason;
    public final int status;
    public final int importance;
    public final String description;
    public final long pss;
    public final long rss;

    public ExitRecord(int pid, long timestamp, String session, int reason, int status, int importance,
                      String description, long pss, long rss) {
        this.pid = pid;
        this.timestamp = timestamp;
        this.session = session;
        this.reason = reason;
        this.status = status;
        this.importance = importance;
        this.description = description;
        this.pss = pss;
        this.rss = rss;
    }
}
