package callara.client.android.library.bean;

public class MedicineBean {
    public long id;
    public String name;
    public String icon;
    public String summary;
}
