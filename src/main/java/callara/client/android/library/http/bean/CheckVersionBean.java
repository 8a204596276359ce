package callara.client.android.library.http.bean;

public class CheckVersionBean {
    public int flag;
    public String title;
    public String content;
    public String url;
    public int openType;
}
