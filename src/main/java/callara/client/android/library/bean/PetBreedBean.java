package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PetBreedBean implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose
    public long id;
    @Expose
    public String name;
    @Expose
    public String icon;
    @Expose
    public String color;
    @Expose
    public int raceId;
    @Expose
    public int sterilization;
    @Expose
    public int notice;

    public boolean hasSterilization() {
        return sterilization == 1;
    }

    public boolean hasNotice() {
        return notice == 1;
    }
}
