package callara.client.android.library.bean;

public class StatisticsResultBean {
    public int status;
}
