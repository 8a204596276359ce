package callara.client.android.library.bean;

public class GameBean {
    public long id;
    public String name;
    public String icon;
    public String introduce;
    public String url;
}
