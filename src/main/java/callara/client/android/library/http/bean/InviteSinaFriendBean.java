package callara.client.android.library.http.bean;

public class InviteSinaFriendBean {
}
