package callara.client.android.library.bean;

public class NearPetShareBean {
    public PetBean pet;
    public ShareBean share;
    public int distance;
}
