package callara.client.android.library.bean;

public class TallyReportBean {
    public String name;
    public long money;
    public float percent;
}
