package callara.client.android.library.bean;

public class NoticeMaintainBean {
    public int type;
    public long petId;
    public String content;
}
