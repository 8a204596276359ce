package callara.client.android.library.bean;

import java.io.Serializable;

public class CityBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cityID;
    public String name;
    private String pinyin;

    public String getPinyin() {
        return pinyin;
    }
}
