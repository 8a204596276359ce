package callara.client.android.library.bean;

import java.io.Serializable;

public class WeatherBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String cityName;
    public String temperature;
    public int walkIndex;
}
