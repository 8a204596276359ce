package callara.client.android.library.bean;

public class PictureTextInfoBean {
    public String title;
    public String icon;
    public String url;
    public int openType;
}
