package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class DeviceInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose
    public long id;
    @Expose
    public String name;
    @Expose
    public String mac;
    @Expose
    public int electricity;
    @Expose
    public int onlineStatus;
    @Expose
    public int onoff;
    @Expose
    public String lasetFlux;
}
