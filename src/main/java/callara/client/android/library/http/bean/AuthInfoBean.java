package callara.client.android.library.http.bean;

import java.io.Serializable;
import java.util.List;

public class AuthInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String realName;
    public String phone;
    public String identityCard;
    public String company;
    public String occupation;
    public String authExplain;
    public List<String> images;
}
