package callara.client.android.library.bean;

import java.util.List;

public class LoginStatisticsResultBean {
    public int status;
    public long ycid;
    public List<Integer> disabled;
}
