package callara.client.android.library.http.bean;

public class CountBean {
    public long count;
}
