package callara.client.android.library.bean;

public class UserCoinHistoryBean {
    public int timelineTpye;
    public int backgroundType;
    public String icon;
    public String taskName;
    public int coinCount;
    public long date;
    public boolean isDivider;
    public boolean isHaveLine;
}
