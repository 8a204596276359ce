package callara.client.android.library.bean;

public class HardwareWalkTimeIntervalBean {
    public int timeInterval;
    public int uploadTimeInterval;
}
