package callara.client.android.library.http.bean;

import callara.client.android.library.bean.PetNoticeBean;

import java.util.List;

public class GetPetNoticesBean {
    public List<PetNoticeBean> notices;
}
