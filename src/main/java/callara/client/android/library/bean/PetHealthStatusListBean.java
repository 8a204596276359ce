package callara.client.android.library.bean;

import java.util.List;

public class PetHealthStatusListBean {
    public List<Long> days;
}
