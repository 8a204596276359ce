package yourpet.client.android.corelibrary;

public class GsonUtils {
    private static final GsonUtils INSTANCE = new GsonUtils();

    public static GsonUtils getInstance() {
        return INSTANCE;
    }
}
