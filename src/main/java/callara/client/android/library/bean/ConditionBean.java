package callara.client.android.library.bean;

public class ConditionBean {
    public int id;
    public String condition;
    public String content;
    public String icon;
    public int status;

    public boolean isAuth() {
        return status == 1;
    }
}
