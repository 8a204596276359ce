package callara.client.android.library.statistics;

/** A crash to report: who, when, and what happened. */
public class CrashStatistics extends BaseStatistics {
    public long uid;
    public long time;
    public String title;
    public String describ;
    public String trace;
}
