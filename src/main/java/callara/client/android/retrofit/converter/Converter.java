package callara.client.android.retrofit.converter;

import callara.client.android.retrofit.mime.TypedInput;
import callara.client.android.retrofit.mime.TypedOutput;

import java.lang.reflect.Type;

/** Turns a request argument into a body and an answer body into the method's return type. */
public interface Converter {

    Object fromBody(TypedInput body, Type type) throws ConversionException;

    TypedOutput toBody(Object object);
}
