package callara.client.android.library.http.bean;

import callara.client.android.library.bean.PetNoticeBean;

public class GetPetNoticeHistoryBean {
    public PetNoticeBean notice;
}
