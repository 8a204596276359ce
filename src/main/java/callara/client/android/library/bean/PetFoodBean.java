package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PetFoodBean implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose
    public int id;
    @Expose
    public String name;
}
