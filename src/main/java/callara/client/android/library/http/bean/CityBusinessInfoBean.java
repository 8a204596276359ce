package callara.client.android.library.http.bean;

public class CityBusinessInfoBean {
    public BusinessInfoBean businessInfo;
}
