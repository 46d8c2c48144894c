package app.media;

/**
 * One parsed line of the status log, matched to an exit record by pid, session and time.
 */
public final class Breadcrumb {
    public final String tag;
    public final int pid;
    public final long timeMs;
    /** Null when the line had no session or "-". */
    public final String session;
    /** Shader switches, or null when the line did not carry both of them. */
    public final String switches;
    public final String text;

    public Breadcrumb(String tag, int pid, long timeMs, String session, String switches, String text) {
        this.tag = tag;
        this.pid = pid;
        this.timeMs = timeMs;
        this.session = session;
        this.switches = switches;
        this.text = text;
    }
}
