package callara.client.android.utils;

public class ActivitiesHelper {
    private static final ActivitiesHelper INSTANCE = new ActivitiesHelper();

    public static ActivitiesHelper getInstance() {
        return INSTANCE;
    }
}
