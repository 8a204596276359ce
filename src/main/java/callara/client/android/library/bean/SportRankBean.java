package callara.client.android.library.bean;

public class SportRankBean {
    public PetBean pet;
    public int rank;
    public int score;
}
