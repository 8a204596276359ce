package callara.client.android.library.bean;

public class NoticeSystemUserBean {
    public String content;
    public String imageUrl;
    public int openType;
    public String redirectUrl;
}
