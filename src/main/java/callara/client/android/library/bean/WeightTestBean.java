package callara.client.android.library.bean;

public class WeightTestBean {
    public String result;
}
