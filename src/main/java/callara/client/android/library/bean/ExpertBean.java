package callara.client.android.library.bean;

public class ExpertBean {
    public long uid;
    public String name;
    public String icon;
    public String title;
    public int gender;

    public boolean isBoy() {
        return gender == 1;
    }
}
