package callara.client.android.library.bean;

public class FaceBean {
    public long id;
    public String name;
    public String icon;
    public String image;
    public String content;
    public String downloadUrl;
    public String authorName;
    public String authorIcon;
    public String authorContent;
    public int download;
    public int type;
    public int status;
    public int gold;
    public int oldGold;
    public int buyStatus;
    public long buyTime;
}
