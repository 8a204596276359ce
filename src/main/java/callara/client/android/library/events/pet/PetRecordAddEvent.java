package callara.client.android.library.events.pet;

import callara.client.android.library.bean.PetRecordBean;

public class PetRecordAddEvent {
    public long petId;
    public PetRecordBean petRecordBean;

    public PetRecordAddEvent(long petId, PetRecordBean petRecordBean) {
        this.petId = petId;
        this.petRecordBean = petRecordBean;
    }
}
