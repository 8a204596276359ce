package callara.client.android.library.events;

public class PetNoticeChangeEvent {
    public int mode;
    public long petId;
    public int noticeType;
    public long nextTime;

    public PetNoticeChangeEvent(int mode, long petId, int noticeType, long nextTime) {
        this.mode = mode;
        this.petId = petId;
        this.noticeType = noticeType;
        this.nextTime = nextTime;
    }
}
