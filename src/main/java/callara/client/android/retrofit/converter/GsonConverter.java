package callara.client.android.retrofit.converter;

import callara.client.android.retrofit.mime.TypedByteArray;
import callara.client.android.retrofit.mime.TypedInput;
import callara.client.android.retrofit.mime.TypedOutput;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/** JSON bodies in UTF-8. */
public class GsonConverter implements Converter {
    private final Gson mGson;

    public GsonConverter(Gson gson) {
        mGson = gson;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            return mGson.fromJson(new InputStreamReader(body.in(), StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        return new TypedByteArray("application/json; charset=UTF-8", mGson.toJson(object).getBytes(StandardCharsets.UTF_8));
    }
}
