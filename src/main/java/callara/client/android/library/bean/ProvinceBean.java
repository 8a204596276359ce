package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class ProvinceBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int provinceID;
    public String provinceName;
    private String pinyin;
    public List<CityBean> citys;

    public String getPinyin() {
        return pinyin;
    }
}
