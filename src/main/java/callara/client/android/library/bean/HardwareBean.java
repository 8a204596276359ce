package callara.client.android.library.bean;

public class HardwareBean {
    public PetBean pet;
    public DeviceInfoBean deviceInfo;
    public HealthListBean healthInfo;
}
