package callara.client.android.library.events;

import callara.client.android.library.bean.PetFoodBean;

public class AccountPetFoodChangeEvent {
    public long petId;
    public PetFoodBean food;

    public AccountPetFoodChangeEvent(long petId, PetFoodBean food) {
        this.petId = petId;
        this.food = food;
    }
}
