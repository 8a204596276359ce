package callara.client.android.library.bean;

public class UpdateResourceResultBean {
    public int type;
    public int status;
    public long updateTime;
}
