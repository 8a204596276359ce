package callara.client.android.library.bean;

public class SettingNoticeBean {
    public String buyUrl;
    public String aboutUrl;
}
