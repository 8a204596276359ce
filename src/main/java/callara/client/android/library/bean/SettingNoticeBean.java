package callara.client.android.library.bean;

public class SettingNoticeBean {
    public int notice;
    public String buyUrl;
    public String aboutUrl;
}
