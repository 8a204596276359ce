package callara.client.android.library.http.bean;

import java.util.List;

public class ConfigureBean {
    public List<String> ads;
    public String redirectUrl;
}
