package callara.client.android.library.bean;

public class NoticeReviewHelpBean {
    public int type;
    public long helpId;
    public long reviewId;
    public String title;
    public String content;
    public String reply;
    public int isExpert;

    public boolean isExpert() {
        return isExpert == 1;
    }
}
