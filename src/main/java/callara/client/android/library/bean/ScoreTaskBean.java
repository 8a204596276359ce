package callara.client.android.library.bean;

import java.io.Serializable;

public class ScoreTaskBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public int taskType;
    public String taskName;
    public String icon;
    public int coinCount;
    public int finishCount;
    public int limit;
    public int todayFinish;
}
