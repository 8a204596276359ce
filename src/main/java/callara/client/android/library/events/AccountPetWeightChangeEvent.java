package callara.client.android.library.events;

public class AccountPetWeightChangeEvent {
    public long petId;
    public int weight;

    public AccountPetWeightChangeEvent(long petId, int weight) {
        this.petId = petId;
        this.weight = weight;
    }
}
