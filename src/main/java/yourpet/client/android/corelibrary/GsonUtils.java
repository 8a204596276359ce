package yourpet.client.android.corelibrary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * JSON through Gson. parse writes no null fields; parseIfNull writes them too (as null). Reading is
 * the same for both: null or empty text gives null.
 */
public class GsonUtils {
    private static final GsonUtils INSTANCE = new GsonUtils();

    private final Gson mGson = new Gson();
    private final Gson mGsonWithNulls = new GsonBuilder().serializeNulls().create();

    public static GsonUtils getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return mGson;
    }

    public String parse(Object object) {
        return mGson.toJson(object);
    }

    public <T> T parse(Class<T> clazz, String json) {
        return mGson.fromJson(json, clazz);
    }

    public <T> T parse(Type type, String json) {
        return mGson.fromJson(json, type);
    }

    public String parseIfNull(Object object) {
        return mGsonWithNulls.toJson(object);
    }

    public <T> T parseIfNull(Class<T> clazz, String json) {
        return mGsonWithNulls.fromJson(json, clazz);
    }

    public <T> T parseIfNull(Type type, String json) {
        return mGsonWithNulls.fromJson(json, type);
    }
}
