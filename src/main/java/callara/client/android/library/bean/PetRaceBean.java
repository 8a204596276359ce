package callara.client.android.library.bean;

public class PetRaceBean {
    public long id;
    public String name;
    public String icon;
}
