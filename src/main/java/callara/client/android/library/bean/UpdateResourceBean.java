package callara.client.android.library.bean;

public class UpdateResourceBean {
    public int type;
    public long lastUpdateTime;
}
