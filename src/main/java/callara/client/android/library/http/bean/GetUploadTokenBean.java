package callara.client.android.library.http.bean;

public class GetUploadTokenBean {
    public String fileId;
    public String token;
    public String url;
}
