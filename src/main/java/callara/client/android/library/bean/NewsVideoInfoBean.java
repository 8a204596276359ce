package callara.client.android.library.bean;

public class NewsVideoInfoBean {
    public long newsId;
    public String title;
    public String summary;
    public String icon;
    public String htmlUrl;
    public NewsVideoBean video;
    public int reviewNum;
    public int isCollected;

    public boolean isCollected() {
        return isCollected == 1;
    }
}
