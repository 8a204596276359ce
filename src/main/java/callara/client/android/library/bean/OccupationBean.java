package callara.client.android.library.bean;

public class OccupationBean {
    public int id;
    public String name;
}
