package callara.client.android.library.bean;

public class NoticeAddFriendBean {
    public String content;
}
