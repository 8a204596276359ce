package callara.client.android.library.bean;

public class PetIntroduceBean {
    public String introduceUrl;
}
