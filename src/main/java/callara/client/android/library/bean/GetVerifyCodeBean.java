package callara.client.android.library.bean;

public class GetVerifyCodeBean {
    public String sendPhone;
}
