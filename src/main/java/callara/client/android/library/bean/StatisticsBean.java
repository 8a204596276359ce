package callara.client.android.library.bean;

public class StatisticsBean {
    public long ycid;
    public long uid;
    public int plat;
    public int packetId;
    public int appVersion;
    public long time;
    public String openUuid;
    public int eventId;
    public String title;
    public String describ;
    public String trace;
}
