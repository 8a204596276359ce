package callara.client.android.library.http.bean;

import callara.client.android.library.bean.WeatherBean;

import java.io.Serializable;

public class WeatherInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public WeatherBean weather;
}
