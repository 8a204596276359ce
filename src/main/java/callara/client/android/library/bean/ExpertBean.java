package callara.client.android.library.bean;

import java.util.List;

public class ExpertBean {
    public long uid;
    public String name;
    public String icon;
    public String title;
    public int gender;
    /** The questions the expert answered, the latest answer first (the expert's space). */
    public List<ExpertHelpBean> helps;

    public boolean isBoy() {
        return gender == 1;
    }
}
