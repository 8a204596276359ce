package callara.client.android.library.bean;

public class AppBean {
    public String name;
    public String icon;
    public String summary;
    public String introduce;
    public String developer;
    public String url;
    public String packageName;
    public int downloadType;
    public boolean isInstall;
}
