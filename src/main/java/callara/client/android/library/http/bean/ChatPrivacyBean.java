package callara.client.android.library.http.bean;

public class ChatPrivacyBean {
    public int privacy;
}
