package callara.client.android.library.events.hardware;

import callara.client.android.library.http.bean.PetLocationListBean;

public class DevicesInfoUpdateEvent {
    public PetLocationListBean petLocationListBean;

    public DevicesInfoUpdateEvent(PetLocationListBean petLocationListBean) {
        this.petLocationListBean = petLocationListBean;
    }
}
